/*
 * The launcher: picks an image with the system picker for the blur editor, the shape-blur editor
 * or the background eraser, or opens the saved-photos grid.
 */
package com.velvatia.blurimage.views.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.velvatia.blurimage.R;
import com.velvatia.blurimage.ads.MyBaseActivityWithAds;

public class MainActivity extends MyBaseActivityWithAds implements View.OnClickListener {
    /**
     * Indexed by the picker's request code.
     */
    private static final Class<?>[] EDITORS = {
            BlurActivity.class, ShapeBlurActivity.class, DeleteBackgroundActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_blur_editor).setOnClickListener(this);
        findViewById(R.id.btn_shape_blur).setOnClickListener(this);
        findViewById(R.id.btn_delete_background).setOnClickListener(this);
        findViewById(R.id.btn_edited_photos).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Request codes 0, 1 and 2 are indexes into EDITORS, so each button's code must match that
        // array's order.
        switch (v.getId()) {
            case R.id.btn_blur_editor:
                pickImage(0);
                break;
            case R.id.btn_shape_blur:
                pickImage(1);
                break;
            case R.id.btn_delete_background:
                pickImage(2);
                break;
            case R.id.btn_edited_photos:
                // The saved-photos grid needs no image, so it opens directly without the picker.
                startActivity(new Intent(this, EditedPhotosActivity.class));
                break;
        }
    }

    private void pickImage(int editor) {
        // ACTION_PICK on the external images Uri asks for one image and returns its content Uri as
        // the result's data.
        startActivityForResult(new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI), editor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a Uri, starts nothing.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The request code picks the editor: code 1 from the shape-blur button opens
            // ShapeBlurActivity. The Uri goes in as a Parcelable under "path", and
            // DeleteBackgroundActivity reads it back with getParcelableExtra.
            Intent intent = new Intent(this, EDITORS[requestCode]);
            intent.putExtra("path", data.getData());
            startActivity(intent);
        }
    }
}
