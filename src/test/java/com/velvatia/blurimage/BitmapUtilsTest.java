/*
 * Checks BitmapUtils on small grey bitmaps built pixel by pixel, reading only the blue channel,
 * which equals red and green for grey. The tests cover the box blur near the edges, the block
 * mosaic with a narrower edge block, and power-of-two decoding of a written PNG and of a missing
 * file.
 */
package com.velvatia.blurimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.velvatia.blurimage.utils.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    /**
     * Values fill the bitmap row by row, so index i lands at column i % w and row i / w.
     */
    private static Bitmap grey(int w, int h, int... values) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < values.length; i++) {
            bitmap.setPixel(i % w, i / w, Color.rgb(values[i], values[i], values[i]));
        }
        return bitmap;
    }

    private static int blue(Bitmap bitmap, int x, int y) {
        return Color.blue(bitmap.getPixel(x, y));
    }

    @Test
    public void blurAveragesTheSquareWithinTheRadius() {
        Bitmap src = grey(3, 3, 0, 0, 0, 0, 252, 0, 0, 0, 0);
        Bitmap blurred = BitmapUtils.blurBitmapAverage(src, 1);
        // With radius 1 on 3 by 3, the centre window covers 9 pixels, an edge window 6 and a
        // corner window 4. The row pass then the column pass give 28, 42 and 63 from the single
        // 252.
        assertEquals(252 / 9, blue(blurred, 1, 1));
        assertEquals(252 / 4, blue(blurred, 0, 0));
        assertEquals(252 / 6, blue(blurred, 1, 0));
        // The blur writes into a fresh pixel array, so the source keeps its 252.
        assertEquals(252, blue(src, 1, 1));
        Bitmap line = BitmapUtils.blurBitmapAverage(grey(5, 1, 0, 30, 60, 90, 120), 2);
        // With radius 2 on five pixels, each end averages three values and the centre averages all
        // five: (0+30+60)/3 is 30, 300/5 is 60 and (60+90+120)/3 is 90.
        assertEquals(30, blue(line, 0, 0));
        assertEquals(60, blue(line, 2, 0));
        assertEquals(90, blue(line, 4, 0));
    }

    @Test
    public void mosaicFillsEachBlockWithItsAverage() {
        Bitmap mosaic = BitmapUtils.mosaicBitmapAverage(grey(3, 2, 0, 40, 100, 80, 120, 200), 2);
        // Size 2 on 3 by 2 makes one full block of 0, 40, 80 and 120, averaging 60. The third
        // column forms a 1 by 2 edge block of 100 and 200, averaging 150.
        assertEquals(60, blue(mosaic, 0, 0));
        assertEquals(60, blue(mosaic, 1, 1));
        assertEquals(150, blue(mosaic, 2, 0));
        assertEquals(150, blue(mosaic, 2, 1));
    }

    @Test
    public void decodeSamplesByPowersOfTwoAndFailsWithNull() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "large.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(2400, 1300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap decoded = BitmapUtils.decodeScaleBitmapFromPath(file.getPath(), 600, 600);
        // Sample 2 gives 1200 by 650. Sample 4 would make the height 325, under 600, so the sample
        // stops at 2.
        assertEquals(1200, decoded.getWidth());
        assertEquals(650, decoded.getHeight());
        // A missing file gives no usable size, so no sampling step is taken and the decode returns
        // null.
        assertNull(BitmapUtils.decodeScaleBitmapFromPath(file.getPath() + ".missing", 600, 600));
    }
}
