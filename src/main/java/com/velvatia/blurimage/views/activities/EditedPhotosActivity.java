/*
 * Shows the PNG files in the app's output folder as a three-column grid, rescanning the folder
 * every time the screen resumes so newly saved images appear.
 */
package com.velvatia.blurimage.views.activities;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;

import com.velvatia.blurimage.R;
import com.velvatia.blurimage.adapters.ImageAdapter;
import com.velvatia.blurimage.ads.MyBaseActivityWithAds;
import com.velvatia.blurimage.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class EditedPhotosActivity extends MyBaseActivityWithAds {
    private RecyclerView mRcv;
    private ImageAdapter mAdapter;
    /**
     * The list given to the adapter in onCreate; onResume clears and refills this same object
     * rather than replacing it.
     */
    private ArrayList<String> mPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edited_photos);
        mRcv = (RecyclerView) findViewById(R.id.rcv_image);
        mRcv.setLayoutManager(new GridLayoutManager(EditedPhotosActivity.this, 3, GridLayoutManager.VERTICAL, false));
        mAdapter = new ImageAdapter(this, mPaths);
        mRcv.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String path = AppUtils.getDir();
        // An empty folder path skips the scan entirely, leaving the previous contents in the list.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            mPaths.clear();
            // listFiles() is null when the folder does not exist yet
            File[] children = file.listFiles();
            if (children != null) {
                for (File fileChild : children) {
                    String pathChild = fileChild.getPath();
                    if (fileChild.isFile()) {
                        // Matches any file name containing ".png" anywhere, not only at the end;
                        // subfolders are skipped.
                        if (pathChild.contains(".png")) {
                            mPaths.add(pathChild);
                        }
                    }
                }
            }
            Log.e("size", "" + mPaths.size());
            // The adapter is notified even when no image was found, so removed images leave the grid.
            mAdapter.notifyDataSetChanged();
        }
    }
}
