package com.velvatia.blurimage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.velvatia.blurimage.views.activities.BlurActivity;
import com.velvatia.blurimage.views.activities.DeleteBackgroundActivity;
import com.velvatia.blurimage.views.activities.EditedPhotosActivity;
import com.velvatia.blurimage.views.activities.MainActivity;
import com.velvatia.blurimage.views.activities.ShapeBlurActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Also the app's start: writes a picture of the home screen to target/home.png.
     */
    @Test
    public void homeStartsEachScreenAndHandsThePickedUri() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = home.getWindow().getDecorView();
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            Screens.draw(decor).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        home.findViewById(R.id.btn_edited_photos).performClick();
        assertEquals(EditedPhotosActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        File image = Screens.stripedImage("home.png");
        BlurActivity blur = Screens.openFromHome(R.id.btn_blur_editor, image, BlurActivity.class);
        assertEquals(Uri.fromFile(image), blur.getIntent().getParcelableExtra("path"));
        Screens.openFromHome(R.id.btn_shape_blur, image, ShapeBlurActivity.class);
        Screens.openFromHome(R.id.btn_delete_background, image, DeleteBackgroundActivity.class);
    }
}
