package com.velvatia.blurimage.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.velvatia.blurimage.R;

import java.io.File;

public class AppUtils {

    /**
     * A file path is returned as it is; the path of a media-store Uri (.../images/media/ID) is
     * looked up in MediaStore for the file's path.
     */
    public static String getRealPath(Context context, String path) {
        if (path != null && path.contains("/images/media/")) {
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA},
                    MediaStore.Images.Media._ID + " = ?",
                    new String[]{path.substring(path.lastIndexOf('/') + 1)}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return path;
    }

    public static int getDp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The folder of edited images, made when missing; the result screen's title starts at its
     * "Blur".
     */
    public static String getDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "BlurImage");
        dir.mkdirs();
        return dir.getPath();
    }

    public static String getFilePath(String name) {
        return getDir() + File.separator + name + ".png";
    }

    /**
     * Renders the raw SVG resource width pixels wide, height by its aspect, turned by degrees about
     * its centre.
     */
    public static Bitmap svgToBitmap(Resources resources, int rawId, int width, float degrees) {
        try {
            SVG svg = SVG.getFromResource(resources, rawId);
            int height = Math.round(width * svg.getDocumentHeight() / svg.getDocumentWidth());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.rotate(degrees, width / 2f, height / 2f);
            svg.renderToCanvas(canvas, new RectF(0, 0, width, height));
            return bitmap;
        } catch (SVGParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void shareImage(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * Opens the store app on the package's page, or the store's web page where no app takes it.
     */
    public static void goToStore(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
