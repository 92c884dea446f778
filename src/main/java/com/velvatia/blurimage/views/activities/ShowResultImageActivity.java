/*
 * Displays a saved image, given by a file path in the "path" string extra, in a zoomable view. It
 * titles the action bar with the part of the path starting at "Blur", and offers share and rate
 * buttons through one click listener.
 */
package com.velvatia.blurimage.views.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.velvatia.blurimage.R;
import com.velvatia.blurimage.ads.MyBaseActivityWithAds;
import com.velvatia.blurimage.utils.AppUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class ShowResultImageActivity extends MyBaseActivityWithAds {
    /**
     * The file path from the Intent. It is kept as a field because shareImage needs it later.
     */
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_result_image);
        ImageViewTouch image = (ImageViewTouch) findViewById(R.id.img);
        findViewById(R.id.btn_share).setOnClickListener(clickListener);
        findViewById(R.id.btn_rate).setOnClickListener(clickListener);
        path = getIntent().getStringExtra("path");
        if (!TextUtils.isEmpty(path)) {
            //cat lay chu sau BLur
            int index = path.indexOf("Blur");
            // indexOf is case-sensitive. An index of 0 or -1 keeps the default title. For example,
            // "/x/Blur/a.png" becomes "Blur/a.png".
            if (index > 0) {
                try {
                    String newTitle = path.substring(index);
                    // getSupportActionBar returns null when the theme has no action bar, and the
                    // resulting exception is caught here.
                    getSupportActionBar().setTitle(newTitle);
                } catch (NullPointerException e) {
                    Log.e("error", "setTitle: " + e.getMessage());
                }
            }
            try {
                // A full-size decode of a large file can run out of memory, which is caught and
                // reported with a toast.
                Bitmap bmTmp = BitmapFactory.decodeFile(path);
                image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
                image.setImageBitmap(bmTmp);
            } catch (OutOfMemoryError e) {
                Toast.makeText(this, R.string.cannot_load_image, Toast.LENGTH_SHORT).show();
            }

        }
    }

    private void shareImage() {
        // Sharing is skipped when no path arrived.
        if (!TextUtils.isEmpty(path)) {
            AppUtils.shareImage(this, path);
        }
    }

    private void rateApp() {
        AppUtils.goToStore(this, getPackageName());
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_share:
                    shareImage();
                    break;
                case R.id.btn_rate:
                    rateApp();
                    break;
            }
        }
    };
}
