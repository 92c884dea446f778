package com.velvatia.blurimage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.velvatia.blurimage.views.activities.MainActivity;
import com.velvatia.blurimage.views.activities.ShowResultImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Drives the app as a user does: starts it from the launcher, picks an image, touches views and
 * waits for the editors' worker threads.
 */
public class Screens {

    /**
     * The Uri of a real PNG file, as large as the editors show it: vertical stripes, 4 pixels each, red and
     * blue; blurring turns them purple.
     */
    public static Uri stripedImage(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 240; y++) {
                bitmap.setPixel(x, y, x / 4 % 2 == 0 ? Color.RED : Color.BLUE);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Starts the launcher, taps the button, answers the image picker with the picked Uri and
     * returns the editor that the launcher then starts, once its worker threads have ended.
     */
    public static <T extends Activity> T openFromHome(int buttonId, Uri picked, Class<T> editor) {
        T activity = startFromHome(buttonId, picked, editor);
        settle();
        return activity;
    }

    /**
     * As openFromHome, but returns while the editor's first worker threads may still run.
     */
    public static <T extends Activity> T startFromHome(int buttonId, Uri picked, Class<T> editor) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(buttonId).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent start = shadowOf(home).getNextStartedActivity();
        assertEquals(editor.getName(), start.getComponent().getClassName());
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drops the picker's intent, so a test sees only what the editor starts
        }
        return Robolectric.buildActivity(editor, start).setup().get();
    }

    /**
     * Waits until the app's worker threads end, then runs what they posted to the main thread.
     */
    public static void settle() {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= thread.isAlive() && thread.getName().startsWith("Thread-");
            }
            if (!busy) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("worker threads still running");
    }

    /**
     * A one-finger stroke along a straight line, in view coordinates.
     */
    public static void stroke(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the view shows, drawn into a bitmap of its size.
     */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Types the name into the editors' save dialog and presses its OK, then returns the file that
     * the result screen was opened with.
     */
    public static String save(Activity editor, String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        Intent result = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShowResultImageActivity.class.getName(), result.getComponent().getClassName());
        return result.getStringExtra("path");
    }

    /**
     * Taps an item of a horizontal strip, scrolling it into view first.
     */
    public static void tapItem(RecyclerView strip, int position) {
        strip.scrollToPosition(position);
        strip.measure(View.MeasureSpec.makeMeasureSpec(strip.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(strip.getHeight(), View.MeasureSpec.EXACTLY));
        strip.layout(strip.getLeft(), strip.getTop(), strip.getRight(), strip.getBottom());
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /**
     * Moves a bar to progress and lifts the finger, which is when the editors read it.
     */
    public static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Presses a dialog button; the dialog delivers the click through the main looper.
     */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        settle();
    }

    /**
     * A touch event of two fingers; action is a masked action, given for the second finger.
     */
    public static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] xy = {x0, y0, x1, y1};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * How far red varies along a row from x 40 to 100: the stronger a blur, the less.
     */
    public static int redRange(Bitmap bitmap, int y) {
        int min = 255;
        int max = 0;
        for (int x = 40; x < 100; x++) {
            min = Math.min(min, Color.red(bitmap.getPixel(x, y)));
            max = Math.max(max, Color.red(bitmap.getPixel(x, y)));
        }
        return max - min;
    }
}
