package com.velvatia.blurimage.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * Decodes with the largest power-of-two sample size that keeps the result at least w by h;
     * null when the file can't be decoded.
     */
    public static Bitmap decodeScaleBitmapFromPath(String path, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(path, options);
        while (options.outWidth / (options.inSampleSize * 2) >= w
                && options.outHeight / (options.inSampleSize * 2) >= h) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getHDBitmap(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * A new bitmap where each pixel is the average of the pixels within radius of it.
     */
    public static Bitmap blurBitmapAverage(Bitmap src, int radius) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        // A square window is a row window then a column window.
        for (int y = 0; y < h; y++) {
            averageLine(pixels, y * w, 1, w, radius);
        }
        for (int x = 0; x < w; x++) {
            averageLine(pixels, x, w, h, radius);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Replaces the count pixels from start, step apart, by their moving average over radius.
     */
    private static void averageLine(int[] pixels, int start, int step, int count, int radius) {
        int[] line = new int[count];
        for (int i = 0; i < count; i++) {
            line[i] = pixels[start + i * step];
        }
        int[] sum = new int[4];
        int n = 0;
        for (int i = 0; i < Math.min(radius, count); i++) {
            add(sum, line[i], 1);
            n++;
        }
        for (int i = 0; i < count; i++) {
            if (i + radius < count) {
                add(sum, line[i + radius], 1);
                n++;
            }
            if (i - radius - 1 >= 0) {
                add(sum, line[i - radius - 1], -1);
                n--;
            }
            pixels[start + i * step] = sum[0] / n << 24 | sum[1] / n << 16 | sum[2] / n << 8 | sum[3] / n;
        }
    }

    private static void add(int[] sum, int color, int sign) {
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * (color >> 16 & 0xFF);
        sum[2] += sign * (color >> 8 & 0xFF);
        sum[3] += sign * (color & 0xFF);
    }

    /**
     * A new bitmap where each size by size block holds the average colour of that block.
     */
    public static Bitmap mosaicBitmapAverage(Bitmap src, int size) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int top = 0; top < h; top += size) {
            for (int left = 0; left < w; left += size) {
                int[] sum = new int[4];
                int n = 0;
                for (int y = top; y < Math.min(top + size, h); y++) {
                    for (int x = left; x < Math.min(left + size, w); x++) {
                        add(sum, pixels[y * w + x], 1);
                        n++;
                    }
                }
                int color = sum[0] / n << 24 | sum[1] / n << 16 | sum[2] / n << 8 | sum[3] / n;
                for (int y = top; y < Math.min(top + size, h); y++) {
                    for (int x = left; x < Math.min(left + size, w); x++) {
                        pixels[y * w + x] = color;
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * A small square thumbnail of the image's centre.
     */
    public static Bitmap getShapeToolIcon(Bitmap src) {
        int side = Math.min(src.getWidth(), src.getHeight());
        Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2,
                (src.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, 100, 100, true);
    }

    /**
     * A new w by h bitmap cut from the background, scaled up first when it is smaller than that.
     */
    public static Bitmap getCropBitmap(Bitmap background, int w, int h) {
        float scale = Math.max(1f, Math.max(w * 1f / background.getWidth(),
                h * 1f / background.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(background,
                Math.max(w, Math.round(background.getWidth() * scale)),
                Math.max(h, Math.round(background.getHeight() * scale)), true);
        return Bitmap.createBitmap(scaled, 0, 0, w, h);
    }
}
