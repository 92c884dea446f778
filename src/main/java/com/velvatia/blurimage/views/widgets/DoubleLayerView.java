/*
 * Shows a source image scaled to fit the view, with a transparent drawing layer on top where
 * finger strokes are painted. While a finger moves, the stroke is built as a smoothed Path and
 * previewed. On release it is committed with the current paint to the command manager, together
 * with the canvas backed by the drawing layer; undo and reset also go through that manager. In
 * blur or mosaic mode, a background thread builds a view-sized effect image, and the paint uses it
 * as a shader so strokes reveal the effect. setSrcBitmap must be called before the first layout,
 * because onLayout and onDraw read the bitmaps it creates.
 */
package com.velvatia.blurimage.views.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velvatia.blurimage.R;
import com.velvatia.blurimage.utils.AppUtils;
import com.velvatia.blurimage.utils.BitmapUtils;
import com.velvatia.blurimage.utils.Command;
import com.velvatia.blurimage.utils.CommandManager;
import com.velvatia.blurimage.views.ProgressDialog;

/**
 * When set displayed bitmap in this view you should pay attention to memory
 */

public class DoubleLayerView extends View {

    private static final String TAG = DoubleLayerView.class.getSimpleName();
    private ProgressDialog mDialog;

    /**
     * Display copy of the image; mBitmap is a second copy from the same call that serves as the
     * source for every effect and mask build.
     */
    private Bitmap mSrcBitmap;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mPaint;
    private Paint mPreviewPaint;
    private Paint mTouchPaint;
    /**
     * -1 means no touch has happened yet, and onDraw skips the cursor circle until both are at
     * least 0.
     */
    private float mX = -1, mY = -1;
    /**
     * Minimum movement in pixels on either axis before a move extends the path.
     */
    private static final float TOUCH_TOLERANCE = 1;
    private Bitmap mDrawingBitmap;
    private CommandManager mCommandManager;
    private boolean isPreview = true;
    /**
     * Each tool keeps its own size, but all of them write the single mPaint stroke width, so the
     * last size set applies to whatever tool is active.
     */
    private int mBlurSize, mMosaicSize, mEraseSize, mBrushSize;
    private int mBlurLevel, mMosaicLevel;
    /**
     * -1 marks the effect as not active, so the next addBlur or addMosaic call builds it again
     * even for the same level.
     */
    private int currentBlurLevel = -1, currentMosaicLevel = -1;
    private Rect mSrcRect, mViewRect;
    /**
     * These first hold the bitmap's pixel size from getSize, and onMeasure then overwrites them
     * with the size fitted to the view.
     */
    private int mWidth, mHeight;
    /**
     * Set by createMaskLayer so that onLayout builds the layers and the default blur only once.
     */
    private boolean isInit = false;
    private BitmapShader mShader;
    private Bitmap maskBitmap;
    private Bitmap mBitmap;
    /**
     * Stroke size in dp; onDraw halves it (integer division, so 25 gives 12) for the cursor circle
     * radius.
     */
    private int mRadius;


    public DoubleLayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public DoubleLayerView(Context context) {
        this(context, null);
    }

    public DoubleLayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * All size fields start at 20 and both levels at 5; the stroke width starts from the blur size
     * because the first layout selects blur mode.
     */
    private void initView(Context context) {
        mDialog = new ProgressDialog(context);

        isInit = false;
        mCommandManager = new CommandManager();
        mBlurSize = 20;
        mMosaicSize = 20;
        mEraseSize = 20;
        mBrushSize = 20;
        mRadius = 20;
        mBlurLevel = 5;
        mMosaicLevel = 5;
        mPath = new Path();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(getDp(mBlurSize));

        mPreviewPaint = new Paint();
        mPreviewPaint.setAntiAlias(true);
        mPreviewPaint.setDither(true);
        mPreviewPaint.setColor(getResources().getColor(R.color.color_preview));
        mPreviewPaint.setStyle(Paint.Style.STROKE);
        mPreviewPaint.setStrokeJoin(Paint.Join.ROUND);
        mPreviewPaint.setStrokeCap(Paint.Cap.ROUND);
        mPreviewPaint.setStrokeWidth(getDp(mBlurSize));

        // Outline paint for the cursor circle, with a 2 dp line.
        mTouchPaint = new Paint();
        mTouchPaint.setAntiAlias(true);
        mTouchPaint.setColor(getResources().getColor(R.color.color_paint));
        mTouchPaint.setStyle(Paint.Style.STROKE);
        mTouchPaint.setStrokeWidth(getDp(2));
    }

    private int getDp(int size) {
        return AppUtils.getDp(getContext(), size);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Returning false for a two-pointer event leaves it unconsumed, so those events never
        // extend a stroke.
        boolean ignoreMove = false;
        if (event.getPointerCount() == 2)
            ignoreMove = true;
        if (!ignoreMove) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Turns the cursor circle back on after onSave hid it.
                    isPreview = true;
                    touch_start(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    touch_up();
                    break;
            }
            invalidate();
        }
        return !ignoreMove;
    }

    private void touch_start(float x, float y) {
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    /**
     * Uses the previous point as the control point and the midpoint as the end point, which
     * smooths the line. For example, from (10,10) to (20,14) it curves to (15,12). Moves under one
     * pixel on both axes are dropped without updating mX and mY, so small steps add up until they
     * cross the tolerance.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    /**
     * Commits the stroke with whatever paint mode is active (effect shader, colour or CLEAR).
     * Rewinding the path then clears the live preview drawn in onDraw, while mX and mY keep the
     * cursor circle at the last point.
     */
    private void touch_up() {
        Command topCommand = new Command(mPaint, mPath);
        mCommandManager.commitCommand(topCommand, mCanvas);
        mPath.rewind();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.e(TAG, "onLayout: ");
        if (!isInit) {
            mSrcRect = new Rect(0, 0, mSrcBitmap.getWidth(), mSrcBitmap.getHeight());
            mViewRect = new Rect(0, 0, mWidth, mHeight);
            createMaskLayer();
            addBlur(mBlurLevel);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (widthSize > 0 && heightSize > 0) {
            if (mWidth > 0 && mHeight > 0) {
                float scaleImage = mHeight * 1f / mWidth;
                float scaleView = heightSize * 1f / widthSize;
                if (scaleImage > scaleView) {
                    mHeight = heightSize;
                    mWidth = (int) (mHeight / scaleImage);

                } else {
                    mWidth = widthSize;
                    mHeight = (int) (mWidth * scaleImage);

                }
            }
            setMeasuredDimension(mWidth, mHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mSrcBitmap, mSrcRect, mViewRect, null);
        if (!mDrawingBitmap.isRecycled())
            canvas.drawBitmap(mDrawingBitmap, 0, 0, null);
        if (mX >= 0 && mY >= 0 && isPreview)
            canvas.drawCircle(mX, mY, getDp(mRadius / 2), mTouchPaint);
        canvas.drawPath(mPath, mPreviewPaint);
    }


    public void setSrcBitmap(Bitmap bm) {
        // A null input is replaced by a blank 100x100 bitmap, so later code always has bitmaps to
        // read.
        if (bm == null)
            bm = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        mSrcBitmap = BitmapUtils.getHDBitmap(bm);
        mBitmap = BitmapUtils.getHDBitmap(bm);
        int oldWidth = mWidth;
        int oldHeight = mHeight;
        getSize(mSrcBitmap);
        // Layout is requested only when the pixel size changed; otherwise a redraw is enough.
        if (oldWidth != mWidth || oldHeight != mHeight)
            requestLayout();
        invalidate();
    }

    /**
     * Builds a view-sized copy of the image for the command manager, plus a transparent drawing
     * layer of the same size that mCanvas draws onto.
     */
    private void createMaskLayer() {
        isInit = true;
        Bitmap bitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight, true).copy(Bitmap.Config.ARGB_8888, true);
        mCommandManager.reset(bitmap);
        mDrawingBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mDrawingBitmap.setHasAlpha(true);
        mDrawingBitmap.eraseColor(Color.TRANSPARENT);
        mCanvas = new Canvas();
        // This draws before any bitmap is attached; the drawing layer itself stays transparent
        // from eraseColor(Color.TRANSPARENT).
        mCanvas.drawColor(Color.GRAY);
        mCanvas.setBitmap(mDrawingBitmap);
    }


    private void getSize(Bitmap src) {
        mWidth = src.getWidth();
        mHeight = src.getHeight();
    }


    public void addBlur(final int level) {
        // A repeat of the current level returns early so the blur is not built again;
        // currentBlurLevel is -1 after a mosaic, pencil or erase selection, which forces a rebuild.
        if (level == currentBlurLevel)
            return;
        // SRC mode makes a stroke replace drawing-layer pixels with the shader's pixels instead of
        // blending with them.
        mPaint.setColor(Color.BLACK);
        mBlurLevel = level;
        currentBlurLevel = level;
        currentMosaicLevel = -1;
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The dialog must be shown from the UI thread, so it is posted from the worker.
                post(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.show();
                    }
                });
                Bitmap bitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight, true).copy(Bitmap.Config.ARGB_8888, true);
                // The blur is built on the view-sized copy so that a mask pixel at (x,y) lines up
                // with the image pixel drawn at (x,y), since both layers start at the view origin.
                final Bitmap mask = BitmapUtils.blurBitmapAverage(bitmap, getDp(level));
                // Only the scaled copy is recycled; the mask stays alive because the shader
                // draws from it.
                bitmap.recycle();
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Strokes draw with the mask on the UI thread, so it is swapped in here,
                        // and only while its level is still the chosen one.
                        if (level == currentBlurLevel) {
                            mPaint.setShader(null);
                            if (maskBitmap != null)
                                maskBitmap.recycle();
                            maskBitmap = mask;
                            Shader shader = new BitmapShader(maskBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                            mPaint.setShader(shader);
                        } else {
                            mask.recycle();
                        }
                        // The dialog is dismissed whether the result was used or thrown away, so
                        // each show is matched by one dismiss.
                        mDialog.dismiss();
                    }
                });
            }
        });
        thread.start();
    }


    /**
     * Mirrors addBlur with a mosaic filter; selecting it clears currentBlurLevel so a later blur
     * at the same level is built again.
     */
    public void addMosaic(final int level) {
        if (level == currentMosaicLevel)
            return;
        mPaint.setColor(Color.BLACK);
        mMosaicLevel = level;
        currentMosaicLevel = level;
        currentBlurLevel = -1;
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.show();
                    }
                });
                Bitmap bm = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight, true).copy(Bitmap.Config.ARGB_8888, true);
                final Bitmap mask = BitmapUtils.mosaicBitmapAverage(bm, getDp(level));
                bm.recycle();
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A result whose level was replaced while it was being built is recycled
                        // instead of being used.
                        if (level == currentMosaicLevel) {
                            mPaint.setShader(null);
                            if (maskBitmap != null)
                                maskBitmap.recycle();
                            maskBitmap = mask;
                            Shader shader = new BitmapShader(maskBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                            mPaint.setShader(shader);
                        } else {
                            mask.recycle();
                        }
                        mDialog.dismiss();
                    }
                });
            }
        });
        thread.start();
    }


    /**
     * Clears the shader so strokes use the plain paint colour in SRC mode.
     */
    public void addPencil() {
        currentMosaicLevel = -1;
        currentBlurLevel = -1;
        mPaint.setShader(null);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mPaint.setColor(getContext().getResources().getColor(R.color.color_paint));
    }

    /**
     * Clears the recorded commands and gives mCanvas a new blank layer of the fitted size.
     */
    public void reset() {
        mCommandManager.reset();
        mDrawingBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(mDrawingBitmap);
        invalidate();
    }


    /**
     * CLEAR mode empties the drawing layer under a stroke, showing the image beneath. The shader
     * is left as it is because CLEAR does not use it.
     */
    public void erase() {
        currentMosaicLevel = -1;
        currentBlurLevel = -1;
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Steps back one command on the drawing canvas, then redraws.
     */
    public void undo() {
        Log.e(TAG, "undo: ");
        mCommandManager.undoLast(mCanvas);
        invalidate();

    }


    /**
     * Hides the cursor circle until the next touch-down sets isPreview again.
     */
    public void onSave() {
        isPreview = false;
    }

    /**
     * After this only mDrawingBitmap has a recycled check in onDraw, so the view must not draw
     * again.
     */
    public void release() {
        mSrcBitmap.recycle();
        mDrawingBitmap.recycle();
        mBitmap.recycle();
    }

    public int getBlurSize() {
        return mBlurSize;
    }

    public int getMosaicSize() {
        return mMosaicSize;
    }

    public int getEraseSize() {
        return mEraseSize;
    }

    public int getBrushSize() {
        return mBrushSize;
    }

    public void setBlurSize(int size) {
        mBlurSize = size;
        changePaintSize(size);
    }

    public void setMosaicSize(int size) {
        mMosaicSize = size;
        changePaintSize(size);
    }

    public void setEraseSize(int size) {
        mEraseSize = size;
        changePaintSize(size);
    }

    public void setBrushSize(int size) {
        mBrushSize = size;
        changePaintSize(size);
    }

    /**
     * Updates the committed stroke, the preview stroke and the cursor radius together. For
     * example, setBlurSize(30) followed by setBrushSize(10) leaves every stroke at getDp(10).
     */
    private void changePaintSize(int size) {
        mPaint.setStrokeWidth(getDp(size));
        mPreviewPaint.setStrokeWidth(getDp(size));
        mRadius = size;
        invalidate();
    }

    public void setBlurLevel(int level) {
        addBlur(level);
    }

    public void setMosaicLevel(int level) {
        addMosaic(level);
    }

    public int getBlurLevel() {
        return mBlurLevel;
    }

    public int getMosaicLevel() {
        return mMosaicLevel;
    }

    /**
     * Drops any effect shader, because a shader would override the plain colour.
     */
    public void setBrushColor(int color) {
        mPaint.setShader(null);
        mPaint.setColor(color);
    }
}
