/*
 * Robolectric tests of the home screen. The edited photos button starts its screen directly, while
 * each editor button goes through the image picker and hands the picked Uri to the editor it
 * starts. A gallery Uri is resolved through a stub content provider registered under the media
 * store's authority. An unreadable file makes each of the three editors show the same error
 * dialog, and its positive button finishes the editor.
 */
package com.velvatia.blurimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
        // The path is relative to the working directory, so the target folder must already exist
        // or the stream cannot open.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            Screens.draw(decor).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Unlike the editor buttons, this one starts its screen without an image picker in
        // between.
        home.findViewById(R.id.btn_edited_photos).performClick();
        assertEquals(EditedPhotosActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Uri image = Screens.stripedImage("home.png");
        BlurActivity blur = Screens.openFromHome(R.id.btn_blur_editor, image, BlurActivity.class);
        // The editor receives the picked Uri as a Parcelable extra named "path", not as a file
        // path string.
        assertEquals(image, blur.getIntent().getParcelableExtra("path"));
        Screens.openFromHome(R.id.btn_shape_blur, image, ShapeBlurActivity.class);
        Screens.openFromHome(R.id.btn_delete_background, image, DeleteBackgroundActivity.class);
    }

    /**
     * Stands in for the media store, which the gallery's Uris point at; it knows image 7 only.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself, so the test sets the file path
         * before registering it. The value lasts across tests.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, and each added row holds a single value,
            // so it fits only a one-column projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The selection must be exactly "_id = ?" with argument "7". Any other id gives an
            // empty cursor, and a null selection would throw.
            if (selection.equals(MediaStore.Images.Media._ID + " = ?") && args[0].equals("7")) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining methods are required by ContentProvider, and the tests never reach
            // them.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aGalleryImageIsLookedUpInTheMediaStore() throws Exception {
        MediaStoreProvider.path = Screens.stripedImage("gallery.png").getPath();
        // Registered under the media store's authority, so queries for media Uris reach this stub
        // instead.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Builds the external images Uri with "7" as the last path segment, the only id the stub
        // answers.
        Uri gallery = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        BlurActivity blur = Screens.openFromHome(R.id.btn_blur_editor, gallery, BlurActivity.class);
        // No alert dialog means the editor loaded the file the stub pointed to.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // x 1 lies in the picture's first stripe, x 0 to 3, which is red.
        assertEquals(Color.RED, Screens.draw(blur.findViewById(R.id.my_view)).getPixel(1, 100));
    }

    @Test
    public void everyEditorShowsTheErrorDialogForAnUnreadableImage() throws Exception {
        // A file whose bytes are plain text, so it cannot be decoded as an image.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not an image".getBytes());
        }
        int[] buttons = {R.id.btn_blur_editor, R.id.btn_shape_blur, R.id.btn_delete_background};
        Class<?>[] editors = {BlurActivity.class, ShapeBlurActivity.class, DeleteBackgroundActivity.class};
        for (int i = 0; i < 3; i++) {
            Activity editor = Screens.openFromHome(buttons[i], Uri.fromFile(file), (Class<? extends Activity>) editors[i]);
            // Takes the latest dialog, so each pass checks the dialog that the editor just opened.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(editor.getString(R.string.mss_cannot_open_image), shadowOf(dialog).getMessage());
            Screens.press(dialog, DialogInterface.BUTTON_POSITIVE);
            // The positive button closes the dialog and also finishes the editor.
            assertTrue(editor.isFinishing());
        }
    }
}
