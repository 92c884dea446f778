/*
 * Hosts the background eraser: decodes the picked image like the other editors and drives the
 * DeleteBackgroundLayerView with a stroke width bar and undo, reset and save buttons.
 */
package com.velvatia.blurimage.views.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.velvatia.blurimage.R;
import com.velvatia.blurimage.ads.MyBaseActivityWithAds;
import com.velvatia.blurimage.utils.AppUtils;
import com.velvatia.blurimage.utils.BitmapUtils;
import com.velvatia.blurimage.views.widgets.DeleteBackgroundLayerView;

public class DeleteBackgroundActivity extends MyBaseActivityWithAds implements View.OnClickListener {
    private DeleteBackgroundLayerView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_background);
        mView = (DeleteBackgroundLayerView) findViewById(R.id.view);

        // The picked Uri arrives as a Parcelable under "path". getRealPath turns a media-store
        // path ending in /images/media/ID into that row's file path and returns any other path
        // unchanged.
        Uri uri = getIntent().getParcelableExtra("path");
        // Decoding keeps the image at least 600 by 600 where the file allows it. A 2400 by 1300
        // image decodes at sample 2 as 1200 by 650.
        Bitmap bitmap = BitmapUtils.decodeScaleBitmapFromPath(AppUtils.getRealPath(this, uri.getPath()), 600, 600);
        // The view receives the bitmap even when it is null. The dialog below then reports the
        // error.
        mView.setForegroundBitmap(bitmap);
        if (bitmap == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error).setMessage(R.string.mss_cannot_open_image);
            // OK both cancels the dialog and finishes this activity, so an image that can't be
            // decoded leaves no editor open.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();
                }
            });
            builder.show();
        }

        // Progress 0 to 30 maps to width 10 to 40, as in the other editors.
        SeekBar sbSize = (SeekBar) findViewById(R.id.sb_size);
        sbSize.setMax(30);
        // The bar starts at the view's current width less 10. A width of 20 sits at progress 10.
        sbSize.setProgress(mView.getPaintWidth() - 10);
        sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The width changes only when the thumb is released, so one drag sends a single
                // update. Progress 30 gives width 40.
                mView.setPaintWidth(seekBar.getProgress() + 10);
            }
        });
        findViewById(R.id.btn_undo).setOnClickListener(this);
        findViewById(R.id.btn_reset).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_undo:
                mView.undo();
                break;
            case R.id.btn_reset:
                mView.reset();
                break;
            case R.id.btn_save:
                // The millisecond time makes each name new. The file becomes delete_background_
                // followed by that time and .png, inside the BlurImage folder that getDir creates
                // when missing.
                mView.onSave(AppUtils.getFilePath("delete_background_" + System.currentTimeMillis()));
                break;
        }
    }
}
