/*
 * Robolectric tests of the background eraser. Each test opens the editor from the home screen with
 * the 320 by 240 striped picture and drags horizontal strokes across its drawing view. The first
 * test follows a stroke through to the saved PNG and to the intent that opens the result screen.
 * The second sets the stroke width from its bar, then checks what undo and reset bring back,
 * comparing the view as drawn before and after.
 */
package com.velvatia.blurimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import com.velvatia.blurimage.utils.AppUtils;
import com.velvatia.blurimage.views.activities.DeleteBackgroundActivity;
import com.velvatia.blurimage.views.activities.ShowResultImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeleteBackgroundActivityTest {

    /** The placeholder background that shows where the image is erased. */
    private static final int BACKGROUND = Color.rgb(204, 204, 204);

    /**
     * Goes through the launcher and the image picker, and returns once the editor's worker threads
     * have ended, so the view already shows the picture.
     */
    private DeleteBackgroundActivity open() throws Exception {
        return Screens.openFromHome(R.id.btn_delete_background, Screens.stripedImage("a.png"),
                DeleteBackgroundActivity.class);
    }

    @Test
    public void strokeErasesToTransparencyInTheSavedPng() throws Exception {
        DeleteBackgroundActivity erase = open();
        View view = erase.findViewById(R.id.view);
        Bitmap before = Screens.draw(view);
        // The stroke runs from x 20 to 300 on row 100, and the checks below look only at x 40 to
        // 279, well inside its two ends.
        Screens.stroke(view, 20, 100, 300, 100);
        erase.findViewById(R.id.btn_save).performClick();
        // Lets any worker that the save starts finish and runs what it posts, so the result intent
        // exists before it is read.
        Screens.settle();
        Intent result = shadowOf(erase).getNextStartedActivity();
        assertEquals(ShowResultImageActivity.class.getName(), result.getComponent().getClassName());
        String path = result.getStringExtra("path");
        // The file must lie in the app's folder and be a PNG.
        assertTrue(path.startsWith(AppUtils.getDir()) && path.endsWith(".png"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        for (int x = 40; x < 280; x++) {
            // Pixels under the stroke are saved fully transparent, not painted with the grey that
            // the view shows there.
            assertEquals(0, Color.alpha(saved.getPixel(x, 100)));
            // Row 20, 80 pixels above the stroke, keeps the colours the view showed before, which
            // also shows the saved image has the view's size.
            assertEquals(before.getPixel(x, 20), saved.getPixel(x, 20));
        }
    }

    @Test
    public void widthBarSetsTheNextStrokeAndUndoAndResetBringPixelsBack() throws Exception {
        DeleteBackgroundActivity erase = open();
        View view = erase.findViewById(R.id.view);
        Bitmap before = Screens.draw(view);
        SeekBar width = (SeekBar) erase.findViewById(R.id.sb_size);
        // Progress 0 is the narrowest width, and the editor reads it only when the finger lifts,
        // which slide imitates.
        Screens.slide(width, 0);
        Screens.stroke(view, 20, 100, 300, 100);
        Screens.stroke(view, 20, 180, 300, 180);
        // Undo removes only the later stroke, on row 180.
        erase.findViewById(R.id.btn_undo).performClick();
        Bitmap undone = Screens.draw(view);
        erase.findViewById(R.id.btn_reset).performClick();
        Bitmap reset = Screens.draw(view);
        for (int x = 40; x < 280; x++) {
            // The first stroke stays erased, and the view shows the grey placeholder where pixels
            // are transparent.
            assertEquals(BACKGROUND, undone.getPixel(x, 100));
            // Row 93, 7 pixels above the stroke's line, is untouched, so at width 0 the stroke is
            // less than 14 pixels wide.
            assertEquals(before.getPixel(x, 93), undone.getPixel(x, 93));
            assertEquals(before.getPixel(x, 180), undone.getPixel(x, 180));
            // Reset brings back even the stroke that undo left in place.
            assertEquals(before.getPixel(x, 100), reset.getPixel(x, 100));
        }
    }
}
