/*
 * Builds an alert dialog with a colour swatch above three seek bars, one each for red, green and
 * blue. All three bars edit the single field mColor: each move rewrites that bar's byte of mColor
 * and repaints the swatch. The positive button passes the current mColor to the listener, and the
 * negative button only closes the dialog. The alpha byte is forced to full at construction and no
 * bar touches it.
 */
package com.velvatia.blurimage.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.velvatia.blurimage.R;
import com.velvatia.blurimage.utils.AppUtils;

/**
 * Red, green and blue bars over a swatch of the result; OK hands the colour to the listener,
 * Cancel hands nothing.
 */
public class ColorPickerDialog extends AlertDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private int mColor;

    public ColorPickerDialog(Context context, int color, final OnColorSelectedListener listener) {
        super(context);
        // OR-ing in the alpha byte makes the colour opaque, so 0x00336699 starts as 0xFF336699.
        mColor = color | 0xFF000000;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final View swatch = new View(context);
        swatch.setBackgroundColor(mColor);
        layout.addView(swatch, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.getDp(context, 48)));
        // Bit shifts of red, green and blue in the colour, one bar each.
        for (final int shift : new int[]{16, 8, 0}) {
            SeekBar bar = new SeekBar(context);
            bar.setMax(255);
            // The shift and mask pull out this bar's channel byte. For 0xFF336699 with shift 8
            // this is 0x66, which is 102.
            bar.setProgress(mColor >> shift & 0xFF);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Clears this channel's byte and ORs in the new value. With shift 8 and
                    // progress 255, 0xFF336699 becomes 0xFF33FF99. Each listener captures its own
                    // shift from the loop variable.
                    mColor = mColor & ~(0xFF << shift) | progress << shift;
                    swatch.setBackgroundColor(mColor);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The bars are added after the swatch, so child 0 is the swatch and children 1 to 3
            // are red, green and blue. BlurActivityTest relies on this order.
            layout.addView(bar);
        }
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onColorSelected(mColor);
            }
        });
        // With a null listener, Cancel only dismisses the dialog and never reaches the colour
        // listener.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }
}
