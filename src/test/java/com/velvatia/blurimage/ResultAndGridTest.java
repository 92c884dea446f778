/*
 * Robolectric tests of the grid of edited photos and of the result screen. PNG files are written
 * straight into the app's folder, and the grid opened from home must list only the PNGs, not other
 * files. It reloads the list on each resume, and tapping an item opens the result screen with that
 * file's path. The result screen shows the image and titles it with its folder and name. Its share
 * button starts a chooser around a send intent, and its rate button opens the store page, while a
 * screen opened without a path shows no image and shares nothing.
 */
package com.velvatia.blurimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.velvatia.blurimage.utils.AppUtils;
import com.velvatia.blurimage.views.activities.EditedPhotosActivity;
import com.velvatia.blurimage.views.activities.MainActivity;
import com.velvatia.blurimage.views.activities.ShowResultImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultAndGridTest {

    /**
     * Writes a blank 40 by 30 PNG under the given name in the app's folder and returns its path.
     * The name "one" comes back as one.png, as the later name checks show.
     */
    private static String savePng(String name) throws Exception {
        String path = AppUtils.getFilePath(name);
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }

    @Test
    public void gridListsTheAppFolderPngsRefreshedOnResumeAndATapOpensTheResult() throws Exception {
        List<String> pngs = Arrays.asList(savePng("one"), savePng("two"));
        // A file that is not a PNG, which the grid must leave out, so the count stays at two.
        new FileOutputStream(new File(AppUtils.getDir(), "notes.txt")).close();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_edited_photos).performClick();
        // The grid is built from the very intent that home started, so its extras match.
        ActivityController<EditedPhotosActivity> controller = Robolectric.buildActivity(
                EditedPhotosActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        RecyclerView grid = (RecyclerView) controller.get().findViewById(R.id.rcv_image);
        assertEquals(2, grid.getAdapter().getItemCount());

        savePng("three");
        // Pausing and resuming makes the grid read the folder again, which picks up the third
        // file.
        controller.pause().resume();
        assertEquals(3, grid.getAdapter().getItemCount());
        Screens.tapItem(grid, 0);
        Intent result = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ShowResultImageActivity.class.getName(), result.getComponent().getClassName());
        // The order of the items is not fixed here, so the tapped item may be any of the three
        // files.
        assertTrue(new File(result.getStringExtra("path")).getName().matches("(one|two|three).png"));

        // Empties the folder, so the next resume finds no files.
        for (File file : new File(AppUtils.getDir()).listFiles()) {
            assertTrue(file.delete());
        }
        controller.pause().resume();
        // Waits for any worker thread the reload starts and runs what it posts before the grid is
        // checked.
        Screens.settle();
        // The grid is checked by its child views, so it must have laid out no item at all.
        assertEquals(0, grid.getChildCount());
    }

    @Test
    public void resultShowsTheImageWithItsTitleAndSharesAndRates() throws Exception {
        String path = savePng("result");
        ShowResultImageActivity result = Robolectric.buildActivity(ShowResultImageActivity.class,
                new Intent().putExtra("path", path)).setup().get();
        // The title is the last folder and the file name, for example "BlurImage/result.png".
        assertEquals("BlurImage/result.png", result.getSupportActionBar().getTitle());
        ImageView image = (ImageView) result.findViewById(R.id.img);
        // Width 40 matches the bitmap that savePng writes.
        assertEquals(40, image.getDrawable().getIntrinsicWidth());

        result.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(result).getNextStartedActivity();
        // Sharing wraps a send intent in a chooser, and the chooser carries that intent in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The stream is a file Uri of the shown path, sent with the type image/png.
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        result.findViewById(R.id.btn_rate).performClick();
        Intent store = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rating opens the store page of the app's own package.
        assertEquals(Uri.parse("market://details?id=com.velvatia.blurimage"), store.getData());
    }

    @Test
    public void resultWithoutAPathShowsNothingAndDoesNotShare() {
        ShowResultImageActivity result = Robolectric.buildActivity(ShowResultImageActivity.class).setup().get();
        assertNull(((ImageView) result.findViewById(R.id.img)).getDrawable());
        result.findViewById(R.id.btn_share).performClick();
        // Without a path, the share button starts nothing.
        assertNull(shadowOf(result).getNextStartedActivity());
    }
}
