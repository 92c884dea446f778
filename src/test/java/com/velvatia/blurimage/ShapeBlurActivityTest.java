/*
 * Robolectric tests of the shape blur editor, all on the 320 by 240 striped picture. Since
 * blurring mixes red and blue, a pixel that is exactly red or blue counts as sharp, and any other
 * colour counts as blurred. The tests save images and draw the view to check which side of the
 * shape is sharp. They also cover dragging and reverting the shape, pinching and turning it with
 * two fingers, picking shapes, switching between mosaic and blur with a level bar, and the shape's
 * border. One test drives the rotation detector on its own with crafted two-finger events.
 */
package com.velvatia.blurimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.velvatia.blurimage.gestures.RotateGestureDetector;
import com.velvatia.blurimage.views.activities.ShapeBlurActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/**
 * The view is 320 by 240 and first shows a circle of radius 46 about its centre, (160, 120).
 */
@RunWith(RobolectricTestRunner.class)
public class ShapeBlurActivityTest {

    /**
     * Only a pure stripe colour passes, because any blur mixes red and blue.
     */
    private static boolean sharp(int color) {
        return color == Color.RED || color == Color.BLUE;
    }

    /**
     * Checks 21 pixels on one row, from cx minus 10 to cx plus 10, which cross several 4-pixel
     * stripes, and fails on the first mixed colour.
     */
    private static boolean sharpAround(Bitmap bitmap, int cx, int cy) {
        for (int x = cx - 10; x <= cx + 10; x++) {
            if (!sharp(bitmap.getPixel(x, cy))) {
                return false;
            }
        }
        return true;
    }

    private ShapeBlurActivity open() throws Exception {
        return Screens.openFromHome(R.id.btn_shape_blur, Screens.stripedImage("a.png"), ShapeBlurActivity.class);
    }

    @Test
    public void savedImageIsSharpInsideTheShapeAndBlurredOutsideThenTheReverse() throws Exception {
        ShapeBlurActivity shape = open();
        View view = shape.findViewById(R.id.view);
        shape.findViewById(R.id.btn_save).performClick();
        // The save button opens the name dialog, and Screens.save fills it in and returns the
        // saved file's path.
        Bitmap saved = BitmapFactory.decodeFile(Screens.save(shape, "shape"));
        assertEquals(320, saved.getWidth());
        assertTrue(sharpAround(saved, 160, 120));
        // (40, 120) lies 120 pixels left of the centre and (160, 20) lies 100 above it, both
        // outside the circle of radius 46.
        assertTrue(!sharp(saved.getPixel(40, 120)) && !sharp(saved.getPixel(160, 20)));

        // Revert swaps the sides, so the shape is blurred and the rest is sharp.
        shape.findViewById(R.id.btn_revert).performClick();
        // Dragging from the centre to x 240 moves the circle 80 pixels right. After that, x 160
        // lies outside it and is sharp, while 230 and 240 lie inside and are blurred.
        Screens.stroke(view, 160, 120, 240, 120);
        shape.findViewById(R.id.btn_save).performClick();
        saved = BitmapFactory.decodeFile(Screens.save(shape, "reverted"));
        assertTrue(sharpAround(saved, 40, 120));
        assertTrue(sharpAround(saved, 160, 120));
        assertTrue(!sharp(saved.getPixel(240, 120)) && !sharp(saved.getPixel(230, 120)));

        shape.onBackPressed();
        // Back asks for confirmation, and its positive button finishes the editor.
        Screens.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shape.isFinishing());
    }

    /**
     * First finger down at from[0..1], second at from[2..3], both moved in steps to to[].
     */
    private static void twoFingerGesture(View view, float[] from, float[] to) {
        // Lets earlier work end first, so the gesture acts on a settled view.
        Screens.settle();
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        // The second finger gets pointer index 1, as twoFingers sets it.
        view.dispatchTouchEvent(Screens.twoFingers(MotionEvent.ACTION_POINTER_DOWN, from[0], from[1], from[2], from[3]));
        float[] p = new float[4];
        for (int step = 1; step <= 10; step++) {
            for (int i = 0; i < 4; i++) {
                // Moves each coordinate a tenth of the way per step, so the last step lands
                // exactly on to[].
                p[i] = from[i] + (to[i] - from[i]) * step / 10;
            }
            view.dispatchTouchEvent(Screens.twoFingers(MotionEvent.ACTION_MOVE, p[0], p[1], p[2], p[3]));
        }
        view.dispatchTouchEvent(Screens.twoFingers(MotionEvent.ACTION_POINTER_UP, p[0], p[1], p[2], p[3]));
        // The gesture ends in order: the second finger lifts, then the first.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p[0], p[1], 0));
        Screens.settle();
    }

    @Test
    public void rotationDeltaIsMinusTheClockwiseTurnOfTheFingers() {
        final float[] delta = new float[1];
        RotateGestureDetector detector = new RotateGestureDetector(RuntimeEnvironment.getApplication(),
                new RotateGestureDetector.SimpleOnRotateGestureListener() {
                    @Override
                    public boolean onRotate(RotateGestureDetector detector) {
                        delta[0] = detector.getRotationDegreesDelta();
                        return true;
                    }
                });
        // The fingers start 100 pixels apart on a horizontal line, at angle 0.
        detector.onTouchEvent(Screens.twoFingers(MotionEvent.ACTION_POINTER_DOWN, 100, 100, 200, 100));
        // (86.6, 50) is a vector of length 100 at 30 degrees below horizontal, which on screen is
        // a clockwise turn, so the delta is -30.
        detector.onTouchEvent(Screens.twoFingers(MotionEvent.ACTION_MOVE, 100, 100, 186.6f, 150));
        assertEquals(-30, delta[0], 0.1);
        // From pointing left and a little down to left and a little up is 20 degrees clockwise.
        detector.onTouchEvent(Screens.twoFingers(MotionEvent.ACTION_MOVE, 100, 100, 0, 117.6f));
        detector.onTouchEvent(Screens.twoFingers(MotionEvent.ACTION_MOVE, 100, 100, 0, 82.4f));
        // The angle passes straight left between the two moves, and the delta must still be -20,
        // not a jump near 360.
        assertEquals(-20, delta[0], 0.2);
    }

    @Test
    public void pinchScalesWithinItsLimitsAndAPickedShapeTurnsWithTheFingers() throws Exception {
        ShapeBlurActivity shape = open();
        View view = shape.findViewById(R.id.view);
        // Past the detector's least span; five times wider would be 2.5, the limit is 1.5.
        twoFingerGesture(view, new float[]{70, 120, 250, 120}, new float[]{-290, 120, 610, 120});
        Bitmap big = Screens.draw(view);
        // The enlarged shape reaches past x 30, so x 30 to 50 is sharp, while x 2 stays outside
        // it.
        assertTrue(sharpAround(big, 40, 120));
        assertTrue(!sharp(big.getPixel(2, 120)));

        // Strip position 1 is a triangle pointing up, its base 37 pixels below the centre.
        Screens.tapItem((RecyclerView) shape.findViewById(R.id.rcv_shape), 1);
        Bitmap triangle = Screens.draw(view);
        // (160, 150) lies 30 pixels below the centre, inside the triangle near its base, while
        // (190, 120) lies beside the tip and outside it.
        assertTrue(sharpAround(triangle, 160, 150) && !sharp(triangle.getPixel(190, 120)));
        assertTrue(!sharp(triangle.getPixel(160, 162)));
        // Row 157 is the base itself, where the white border is drawn.
        assertEquals(Color.WHITE, triangle.getPixel(160, 157));

        // The line between the fingers turns from horizontal to vertical, a quarter turn. It keeps
        // its midpoint (160, 120) and its 100-pixel span, so the triangle turns without moving or
        // growing.
        twoFingerGesture(view, new float[]{110, 120, 210, 120}, new float[]{160, 70, 160, 170});
        Bitmap turned = Screens.draw(view);
        // After the quarter turn, the point below the centre is outside the triangle and the point
        // beside it is inside.
        assertTrue(!sharp(turned.getPixel(160, 150)) && sharp(turned.getPixel(190, 120)));
    }

    @Test
    public void mosaicMakesCellsAndTheLevelBarSetsTheStrength() throws Exception {
        ShapeBlurActivity shape = open();
        View view = shape.findViewById(R.id.view);
        // Row 10 is outside the circle, so it starts blurred with little spread of red.
        assertTrue(Screens.redRange(Screens.draw(view), 10) < 15);
        shape.findViewById(R.id.btn_mosaic).performClick();
        Screens.settle();
        Bitmap mosaic = Screens.draw(view);
        // Level 20: cells of 20 pixels, each the average of its stripes.
        assertEquals(mosaic.getPixel(0, 10), mosaic.getPixel(19, 10));
        assertNotEquals(mosaic.getPixel(19, 10), mosaic.getPixel(20, 10));
        // The selected mode's button takes the color_selected background.
        assertEquals(shape.getResources().getColor(R.color.color_selected),
                ((ColorDrawable) shape.findViewById(R.id.btn_mosaic).getBackground()).getColor());
        // Switching back to blur lets the level bar set the blur's strength.
        shape.findViewById(R.id.btn_blur).performClick();
        SeekBar level = (SeekBar) shape.findViewById(R.id.sb_level);
        Screens.slide(level, 0);
        Screens.settle();
        // At level 0 the stripes show through, so red varies by more than 15 along the row.
        assertTrue(Screens.redRange(Screens.draw(view), 10) > 15);
    }

    @Test
    public void revertBeforeTheFirstBlurIsBuiltAndQuickLevelChangesKeepTheLastChoice() throws Exception {
        ShapeBlurActivity shape;
        // The first blur's worker posts to the main queue before it builds anything, so holding
        // the queue's lock keeps the tap ahead of the blur.
        synchronized (Looper.getMainLooper().getQueue()) {
            // startFromHome does not settle, so the first blur may still be built.
            shape = Screens.startFromHome(R.id.btn_shape_blur, Screens.stripedImage("a.png"),
                    ShapeBlurActivity.class);
            shape.findViewById(R.id.btn_revert).performClick();
        }
        // Once the lock is released, the blur finishes after the revert.
        Screens.settle();
        View view = shape.findViewById(R.id.view);
        Bitmap reverted = Screens.draw(view);
        // Reverted, the area outside is sharp and the centre of the circle is blurred.
        assertTrue(sharpAround(reverted, 40, 120) && !sharp(reverted.getPixel(160, 120)));

        // A second revert restores the normal sides before the level is changed.
        shape.findViewById(R.id.btn_revert).performClick();
        SeekBar level = (SeekBar) shape.findViewById(R.id.sb_level);
        Screens.slide(level, 0);
        Screens.settle();
        // The image at the weakest level, built alone, serves as the reference.
        Bitmap weakest = Screens.draw(view);
        // From level 25 down to 5, one step at a time, each while the earlier ones are still built.
        for (int progress = 20; progress >= 0; progress--) {
            Screens.slide(level, progress);
        }
        Screens.settle();
        // The last level set, progress 0, wins over the builds still running, so the view matches
        // the reference exactly.
        assertTrue(weakest.sameAs(Screens.draw(view)));
    }

    @Test
    public void borderHidesAndTakesThePickedColour() throws Exception {
        ShapeBlurActivity shape = open();
        View view = shape.findViewById(R.id.view);
        // (160, 166) lies 46 pixels below the centre, on the circle's edge, where the white border
        // is drawn.
        assertEquals(Color.WHITE, Screens.draw(view).getPixel(160, 166));
        shape.findViewById(R.id.btn_pick_color).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup bars = (ViewGroup) shadowOf(picker).getView();
        ((SeekBar) bars.getChildAt(1)).setProgress(0);
        ((SeekBar) bars.getChildAt(3)).setProgress(0);
        // With the bars at children 1 and 3 set to 0, the picked colour comes out pure green.
        Screens.press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Color.GREEN, Screens.draw(view).getPixel(160, 166));
        shape.findViewById(R.id.checkbox).performClick();
        // Unchecking hides the border, so the picture's own sharp stripe shows through at the same
        // pixel.
        assertTrue(sharp(Screens.draw(view).getPixel(160, 166)));
    }
}
