/*
 * Runnable that replays a single stroke by drawing a stored path with a stored paint. It holds
 * copies of the paint and path, so later changes to the caller's objects do not alter it.
 */
package com.velvatia.blurimage.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class Command implements Runnable {

    private final Path cmdPath;
    private Paint  cmdPaint;
    private Canvas cmdCanvas;

    public Command(Paint paint , Path path) {
        cmdPaint = new Paint(paint);
        cmdPath = new Path(path);
    }

    public void setCanvas(Canvas canvas) {
        cmdCanvas = canvas;
    }

    /**
     * setCanvas must be called first, or cmdCanvas is still null.
     */
    @Override
    public void run() {
        cmdCanvas.drawPath(cmdPath, cmdPaint);
    }
}
