/*
 * Drives BlurActivity, opened from the home screen's blur button, through the Screens helpers. The
 * tests stroke the drawing view, tap the tool strip by position, move the level and size bars, and
 * fill the colour and save-name dialogs. They then compare drawn or saved pixels with a capture
 * taken before the change. In these tests tool 1 gives mosaic, 2 pencil, 3 erase, 4 undo, 5 reset
 * and 6 save, as the assertions after each tap show.
 */
package com.velvatia.blurimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.velvatia.blurimage.views.activities.BlurActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import adnetwork.FullScreenAd;

@RunWith(RobolectricTestRunner.class)
public class BlurActivityTest {

    /**
     * Marks a pixel as changed by a blur stroke in these tests: red and blue both above 60.
     */
    private static boolean purple(int color) {
        return Color.red(color) > 60 && Color.blue(color) > 60;
    }

    private BlurActivity open() throws Exception {
        return Screens.openFromHome(R.id.btn_blur_editor, Screens.stripedImage("a.png"), BlurActivity.class);
    }

    private static void tap(BlurActivity blur, int tool) {
        Screens.tapItem((RecyclerView) blur.findViewById(R.id.rcv_tool), tool);
    }

    @Test
    public void blurStrokeChangesTheSavedPixelsUnderItOnlyAndBackAsksFirst() throws Exception {
        BlurActivity blur = open();
        View view = blur.findViewById(R.id.my_view);
        Bitmap before = Screens.draw(view);
        Screens.stroke(view, 20, 100, 300, 100);
        // The stroke is already committed when tool 6 saves, and the saved file must match the
        // view's width.
        tap(blur, 6);
        Bitmap saved = BitmapFactory.decodeFile(Screens.save(blur, "stroke"));
        assertEquals(view.getWidth(), saved.getWidth());
        // Only row 100 is stroked, so rows 20 and 200 must equal the earlier capture. x from 40 to
        // 279 stays clear of the stroke's ends at 20 and 300.
        for (int x = 40; x < 280; x++) {
            assertTrue("blurred at " + x, purple(saved.getPixel(x, 100)));
            assertEquals(before.getPixel(x, 20), saved.getPixel(x, 20));
            assertEquals(before.getPixel(x, 200), saved.getPixel(x, 200));
        }

        // Back asks first. The positive answer finishes the screen, and the ad network's text
        // appears as the latest toast.
        blur.onBackPressed();
        Screens.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(blur.isFinishing());
        assertEquals(FullScreenAd.TEXT, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void levelMosaicPencilColourSizeAndEraseStrokes() throws Exception {
        BlurActivity blur = open();
        View view = blur.findViewById(R.id.my_view);
        Bitmap before = Screens.draw(view);
        Screens.stroke(view, 20, 195, 300, 195);
        SeekBar level = (SeekBar) blur.findViewById(R.id.sb_level);
        Screens.slide(level, 20);
        // Settling lets the level-25 image finish before the stroke at 225, so that stroke uses
        // it, while the one at 195 kept the first level.
        Screens.settle();
        Screens.stroke(view, 20, 225, 300, 225);
        tap(blur, 1);
        // Tool 1 is mosaic. The stroke on row 40 must show one colour across each 5 by 5 cell,
        // which is checked below.
        Screens.stroke(view, 20, 40, 300, 40);
        tap(blur, 2);
        View colour = blur.findViewById(R.id.btn_pick_color);
        colour.performClick();
        // The dialog's view holds the swatch and then the red, green and blue bars, so children 1
        // to 3 set pure green.
        AlertDialog picker = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ViewGroup bars = (ViewGroup) shadowOf(picker).getView();
        ((SeekBar) bars.getChildAt(1)).setProgress(0);
        ((SeekBar) bars.getChildAt(2)).setProgress(255);
        ((SeekBar) bars.getChildAt(3)).setProgress(0);
        Screens.press(picker, DialogInterface.BUTTON_POSITIVE);
        // After OK, the colour button itself shows the picked colour.
        assertEquals(Color.GREEN, Screens.draw(colour).getPixel(5, 5));
        SeekBar size = (SeekBar) blur.findViewById(R.id.sb_size);
        Screens.slide(size, 0);
        Screens.stroke(view, 20, 150, 300, 150);
        // Tool 3 erases the green line from x 20 to 150. Below x 130 row 150 is back to the
        // original, while past x 170 the line remains.
        tap(blur, 3);
        Screens.stroke(view, 20, 150, 150, 150);
        Bitmap after = Screens.draw(view);
        // Level 25 (the bar at 20) blurs far more than the first level, 5.
        assertTrue(Screens.redRange(after, 195) > 3 * Screens.redRange(after, 225));
        for (int x = 40; x < 280; x += 5) {
            // cell rounds x down to a multiple of 5, for example 47 to 45, so cell and cell + 4
            // lie in one mosaic block.
            int cell = x / 5 * 5;
            assertEquals(after.getPixel(cell, 40), after.getPixel(cell + 4, 44));
            if (x < 130) {
                assertEquals(before.getPixel(x, 150), after.getPixel(x, 150));
            }
            if (x > 170) {
                // The size bar at 0 gives a 10 pixel wide line.
                assertEquals(Color.GREEN, after.getPixel(x, 147));
                // Row 142 is 8 pixels above the line's centre, outside a 10 pixel wide line, so it
                // stays as before, while row 147 is inside the line.
                assertEquals(before.getPixel(x, 142), after.getPixel(x, 142));
            }
        }
    }

    @Test
    public void quickLevelChangesEndAtTheLastLevel() throws Exception {
        BlurActivity blur = open();
        View view = blur.findViewById(R.id.my_view);
        Screens.stroke(view, 20, 60, 300, 60);
        SeekBar level = (SeekBar) blur.findViewById(R.id.sb_level);
        // From level 25 down to 5, one step at a time, each while the earlier ones are still built.
        for (int progress = 20; progress >= 0; progress--) {
            // Twenty-one slides are made without settling, so the last level, 5, must win over any
            // earlier image that finishes later.
            Screens.slide(level, progress);
        }
        Screens.settle();
        Screens.stroke(view, 20, 195, 300, 195);
        Bitmap after = Screens.draw(view);
        // Equal red ranges show that the second stroke used the same level as the first, which was
        // made at the default.
        assertEquals(Screens.redRange(after, 60), Screens.redRange(after, 195));
    }

    @Test
    public void undoTakesTheLastStrokeAwayAndResetClearsEveryStroke() throws Exception {
        BlurActivity blur = open();
        View view = blur.findViewById(R.id.my_view);
        Bitmap before = Screens.draw(view);
        // Undo with no strokes leaves the view unchanged.
        tap(blur, 4);
        assertTrue(before.sameAs(Screens.draw(view)));
        Screens.stroke(view, 20, 60, 300, 60);
        tap(blur, 2);
        Screens.stroke(view, 20, 150, 300, 150);
        // Undo removes only the pencil stroke at 150, so row 60 stays blurred. Reset and its
        // confirmation then restore row 60 as well.
        tap(blur, 4);
        Bitmap undone = Screens.draw(view);
        tap(blur, 5);
        Screens.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Bitmap reset = Screens.draw(view);
        for (int x = 40; x < 280; x++) {
            assertTrue(purple(undone.getPixel(x, 60)));
            assertEquals(before.getPixel(x, 150), undone.getPixel(x, 150));
            assertEquals(before.getPixel(x, 60), reset.getPixel(x, 60));
        }
    }

    @Test
    public void saveRefusesForbiddenCharactersAndAnEmptyName() throws Exception {
        BlurActivity blur = open();
        tap(blur, 6);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tool 6 opens a dialog whose view is an EditText already holding a name.
        EditText input = (EditText) shadowOf(dialog).getView();
        String name = input.getText().toString();
        // A slash is refused: the text stays the same and an error is set on the field.
        input.append("/");
        assertEquals(name, input.getText().toString());
        assertNotNull(input.getError());
        // A pasted word is refused when any of its characters is, and a deletion is no error.
        input.append("a/b");
        assertEquals(name, input.getText().toString());
        input.getText().delete(name.length() - 1, name.length());
        assertNull(input.getError());
        assertEquals(name.substring(0, name.length() - 1), input.getText().toString());
        // A name of only spaces counts as empty. The negative button then shows the invalid-name
        // toast and starts no activity.
        input.setText("   ");
        Screens.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(blur.getString(R.string.error_invalid_name), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(blur).getNextStartedActivity());
    }
}
