/*
 * A view that shows a source image and a movable shape. Through the shape one version of the image
 * shows; around it the other shows, blurred or pixelated. setSrcBitmap has to run before the first
 * layout. That layout scales the source to the measured size, builds an alpha mask and starts the
 * first blur. Touches move, pinch-scale and rotate the shape, and each one redraws the mask
 * through drawShapeMask. onDraw draws the full-size background, then fills the mask with mPaint's
 * shader. revertBlurMode swaps which image plays which role.
 */
package com.velvatia.blurimage.views.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.velvatia.blurimage.R;
import com.velvatia.blurimage.gestures.RotateGestureDetector;
import com.velvatia.blurimage.utils.AppUtils;
import com.velvatia.blurimage.utils.BitmapUtils;
import com.velvatia.blurimage.views.ProgressDialog;

public class ShapeBlurView extends View {

    private static final String TAG = ShapeBlurView.class.getSimpleName();

    /**
     * Fills the shape mask. Its shader, the sharp image or the blurred one, supplies the colours
     * drawn inside the shape.
     */
    private Paint mPaint;
    /**
     * Paints the border bitmap. setShapeStrokeColor tints it through a colour filter.
     */
    private Paint mStrokePaint;

    /**
     * Draws into mDrawingBitmap. Set up in createMaskLayer.
     */
    private Canvas mCanvas;
    private Bitmap mBlurBitmap;
    /**
     * ALPHA_8 mask holding only the transformed shape. Drawn with mPaint, so the shader shows
     * wherever the mask has alpha.
     */
    private Bitmap mDrawingBitmap;
    /**
     * Source image. After the first layout it is replaced by a copy scaled to mWidth x mHeight.
     */
    private Bitmap mClearlyBitmap;
    private Bitmap mShapeBitmap;
    private Bitmap mStrokeBitmap;

    private BitmapShader mShader;

    /**
     * Last touch point, used to turn each move into a delta.
     */
    private float mX = -1;
    private float mY = -1;

    /**
     * Translation applied after the shape is scaled and rotated about its own centre. The shape's
     * centre therefore sits at posX + width/2.
     */
    private float posX = 0;
    private float posY = 0;

    /**
     * Start as the source bitmap's size, then onMeasure overwrites them with the size fitted to
     * the view.
     */
    private int mWidth, mHeight;

    private int mBlurLevel, mMosaicLevel;
    /**
     * The level of the effect now shown. The other effect's level is set to -1, so choosing it
     * again always rebuilds even at an unchanged level.
     */
    private int currentBlurLevel = -1, currentMosaicLevel = -1;

    private boolean isInit = false;

    /**
     * When false, the sharp image shows inside the shape over a blurred background. When true, the
     * roles swap.
     */
    private boolean innerBlur = false;

    /**
     * Set when one finger of a two-finger gesture lifts, so the next single-finger move re-anchors
     * instead of jumping.
     */
    private boolean isSingleTap = false;

    private boolean isUseBorder = true;

    private ProgressDialog mDialog;

    private float mRotationDegree = 0.f;
    private RotateGestureDetector mRotateDetector;

    private float mScaleFactor = 0.5f;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Copies of the shape bitmap's size. width also sizes the border bitmap.
     */
    private int width, height;
    private Matrix matrix;

    public ShapeBlurView(Context context) {
        this(context, null);
    }

    public ShapeBlurView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShapeBlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mDialog = new ProgressDialog(context);
        isInit = false;

        mBlurLevel = 20;
        mMosaicLevel = 20;

        // Must run before the border is built below, because svgToBitmap reads width, which this
        // call sets.
        setShapeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_1).copy(Bitmap.Config.ARGB_8888, true));

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setDither(true);
        mStrokePaint.setColor(Color.WHITE);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mRotateDetector = new RotateGestureDetector(context, new RotateListener());

        if (matrix == null) {
            matrix = new Matrix();
        }

        mStrokeBitmap = AppUtils.svgToBitmap(getContext().getResources(),
                R.raw.s_1,
                width,
                mRotationDegree);
    }

    private int getDp(int size) {
        return AppUtils.getDp(getContext(), size);
    }

    private class RotateListener extends
            RotateGestureDetector.SimpleOnRotateGestureListener {

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            // Subtracted, so the shape turns opposite to the sign of the detector's delta.
            mRotationDegree -= detector.getRotationDegreesDelta();

            return true;
        }
    }

    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale compounds across events. For example, 0.5 followed by factors 1.2 and 1.5
            // gives 0.9. The clamp then keeps it within 0.2 to 1.5.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.2f, Math.min(mScaleFactor, 1.5f));

            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        int pointerCount = event.getPointerCount();
        // Both detectors see every event, so pinching and rotating can happen together with the
        // drag logic below.
        mScaleDetector.onTouchEvent(event);
        mRotateDetector.onTouchEvent(event);
        if (pointerCount == 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!isSingleTap) {
                        touch_move(x, y);
                    } else {
                        // touch_start first resets mX and mY to this point, making the delta zero.
                        // The shape then stays put where the remaining finger lands.
                        touch_start(x, y);
                        touch_move(x, y);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    touch_up();
                    break;

                default:
                    break;
            }
        } else if (pointerCount == 2) {
            // Pointer up for pointer index 0 or 1, so lifting either of two fingers marks the
            // re-anchor.
            if (event.getAction() == MotionEvent.ACTION_POINTER_UP
                    || event.getAction() == MotionEvent.ACTION_POINTER_UP + (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)) {
                isSingleTap = true;
            }
        }

        // Redrawn after every event, including scale and rotate steps that do not move the shape.
        drawShapeMask();
        return true;
    }

    private void touch_start(float x, float y) {
        mX = x;
        mY = y;
        isSingleTap = false;
    }

    private void touch_move(float x, float y) {
        float dx = x - mX;
        float dy = y - mY;

        posX += dx;
        posY += dy;
        validNewShapePos();

        mX = x;
        mY = y;
    }

    /**
     * Keeps the shape's unscaled centre inside the view. With a 200-pixel-wide shape in a
     * 1080-pixel-wide view, posX is held between -100 and 980. w / 2 uses integer division, so an
     * odd width rounds down.
     */
    private void validNewShapePos() {
        int w = mShapeBitmap.getWidth();
        int h = mShapeBitmap.getHeight();

        if (posX + w / 2 < 0) {
            posX = -w / 2;
        }
        if (posX + w / 2 > getWidth()) {
            posX = getWidth() - w / 2;
        }
        if (posY + h / 2 < 0) {
            posY = -h / 2;
        }
        if (posY + h / 2 > getHeight()) {
            posY = getHeight() - h / 2;
        }
    }

    private void touch_up() {
        // do nothing
    }

    public void setShapeBitmap(Bitmap shapeBitmap) {
        mShapeBitmap = shapeBitmap;
        width = mShapeBitmap.getWidth();
        height = mShapeBitmap.getHeight();
    }

    /**
     * Resets scale and rotation, then rebuilds only the border from the given resource at the
     * current shape width. mShapeBitmap, the mask shape, is left as it is.
     */
    public void setShapeBitmapResource(int resourceId) {
        mScaleFactor = 0.5f;
        mRotationDegree = 0.f;
        mStrokeBitmap = AppUtils.svgToBitmap(getContext().getResources(),
                resourceId,
                width,
                mRotationDegree);
        drawShapeMask();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.e(TAG, "onLayout: " + mWidth + "==" + mHeight);
        // Only the first layout builds the mask and the first blur. createMaskLayer sets isInit,
        // so later layouts skip this. It assumes setSrcBitmap has already given mClearlyBitmap.
        if (!isInit) {
            createMaskLayer();
            addBlur(mBlurLevel);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (widthSize <= 0 || heightSize <= 0) {
            return;
        }
        // Fits the image's aspect ratio inside the offered size. For a 1000x2000 bitmap (ratio
        // 2.0) in a 1080x1920 space (ratio about 1.78), the height is bound: 1920 high by 960
        // wide.
        if (mWidth > 0 && mHeight > 0) {
            float bitmapRatio = mHeight * 1f / mWidth;
            float viewRatio = heightSize * 1f / widthSize;
            if (bitmapRatio > viewRatio) {
                mHeight = heightSize;
                mWidth = (int) (mHeight / bitmapRatio);
            } else {
                mWidth = widthSize;
                mHeight = (int) (bitmapRatio * mWidth);
            }
        }
        // With no source set, mWidth and mHeight are 0, so the view measures as 0 x 0.
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInit)
            return;
        if (mClearlyBitmap != null && mBlurBitmap != null) {
            if (!mClearlyBitmap.isRecycled() && !mBlurBitmap.isRecycled()) {
                // Full-size background: the blurred image normally, the sharp image when innerBlur
                // is set.
                canvas.drawBitmap(innerBlur ? mClearlyBitmap : mBlurBitmap, 0, 0, null);
            }
        }
        if (!mDrawingBitmap.isRecycled()) {
            // mDrawingBitmap is an alpha-only mask, so the picture drawn here comes from mPaint's
            // shader, limited to the shape.
            canvas.drawBitmap(mDrawingBitmap, 0, 0, mPaint);
            if (isUseBorder) {
                // matrix is built in drawShapeMask for mShapeBitmap's dimensions. The border
                // bitmap lines up with the shape only when its size matches.
                canvas.drawBitmap(mStrokeBitmap, matrix, mStrokePaint);
            }
        }
    }

    public void setSrcBitmap(Bitmap bm) {
        // A null source becomes a 100x100 bitmap of transparent pixels, so the sizing and layout
        // code always has a bitmap.
        if (bm == null) {
            bm = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        }
        this.mClearlyBitmap = BitmapUtils.getHDBitmap(bm);
        int w = mWidth, h = mHeight;
        getSize(mClearlyBitmap);
        // Only a change of size needs a new measure and layout pass.
        if (w != mWidth || h != mHeight) {
            requestLayout();
        }
        invalidate();
    }

    private void createMaskLayer() {
        isInit = true;
        // The source is rescaled to the fitted size, so shaders and the background line up with
        // the view's 0,0 origin.
        mClearlyBitmap = Bitmap.createScaledBitmap(mClearlyBitmap, mWidth, mHeight, true);
        mPaint.setShader(new BitmapShader(mClearlyBitmap, Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT));
        mDrawingBitmap = Bitmap.createBitmap(mWidth, mHeight,
                Bitmap.Config.ALPHA_8);
        mDrawingBitmap.setHasAlpha(true);
        mCanvas = new Canvas();
        mCanvas.drawColor(Color.GRAY);
        mCanvas.setBitmap(mDrawingBitmap);
        // Starts the shape centred in the view.
        posX = (getWidth() - mShapeBitmap.getWidth()) * 1.f / 2;
        posY = (getHeight() - mShapeBitmap.getHeight()) * 1.f / 2;
        drawShapeMask();
    }

    private void getSize(Bitmap src) {
        mWidth = src.getWidth();
        mHeight = src.getHeight();
    }

    public void addBlur(final int radius) {
        if (radius != currentBlurLevel) {
            mPaint.setColor(Color.BLACK);
            mBlurLevel = radius;
            currentBlurLevel = radius;
            // Resets the mosaic level so a later addMosaic at the same level rebuilds.
            currentMosaicLevel = -1;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.show();
                        }
                    });
                    // Runs off the UI thread on a bitmap of its own; onDraw reads mBlurBitmap and
                    // mPaint's shader, so they are replaced on the UI thread, and only while this
                    // level is still the chosen one. The dialog may show after this work has
                    // already finished.
                    Bitmap bitmap = Bitmap.createScaledBitmap(mClearlyBitmap, mWidth, mHeight, true);
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    // The radius is passed through getDp, which uses AppUtils.getDp, so the level
                    // is scaled for the screen density.
                    final Bitmap blurBitmap = BitmapUtils.blurBitmapAverage(bitmap, getDp(radius));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // A result is applied only if its level is still current. A slower
                            // thread from an earlier level then cannot overwrite a newer choice.
                            // The dialog is dismissed either way.
                            if (radius == currentBlurLevel) {
                                mBlurBitmap = blurBitmap;
                                mShader = new BitmapShader(mBlurBitmap, Shader.TileMode.REPEAT,
                                        Shader.TileMode.REPEAT);
                                if (innerBlur) {
                                    mPaint.setShader(mShader);
                                }
                            }
                            mDialog.dismiss();
                            invalidate();
                        }
                    });
                }
            });
            thread.start();
        }

    }

    public void addMosaic(final int radius) {
        if (radius != currentMosaicLevel) {
            mPaint.setColor(Color.BLACK);
            mMosaicLevel = radius;
            currentMosaicLevel = radius;
            // Clears the blur level so switching back to blur recomputes it.
            currentBlurLevel = -1;
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    post(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.show();
                        }
                    });

                    Bitmap bitmap = Bitmap.createScaledBitmap(mClearlyBitmap, mWidth, mHeight, true);
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    // Same flow as addBlur, but it builds a pixelated image with
                    // mosaicBitmapAverage. The result also goes into mBlurBitmap and mShader, so
                    // the two effects share the slot.
                    final Bitmap blurBitmap = BitmapUtils.mosaicBitmapAverage(bitmap, getDp(radius));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Discards a result whose level has since been superseded.
                            if (radius == currentMosaicLevel) {
                                mBlurBitmap = blurBitmap;
                                mShader = new BitmapShader(mBlurBitmap, Shader.TileMode.REPEAT,
                                        Shader.TileMode.REPEAT);
                                if (innerBlur) {
                                    mPaint.setShader(mShader);
                                }
                            }
                            mDialog.dismiss();
                            invalidate();
                        }
                    });
                }
            });
            thread.start();
        }

    }

    private void drawShapeMask() {
        if (!isInit) {
            return;
        }

        // Scale and rotation pivot on the shape's own centre, then the translation places it.
        // Changing the order would move the pivot.
        matrix.reset();
        float px = mShapeBitmap.getWidth() / 2;
        float py = mShapeBitmap.getHeight() / 2;
        matrix.postScale(mScaleFactor, mScaleFactor, px, py);
        matrix.postRotate(mRotationDegree, px, py);
        matrix.postTranslate(posX, posY);
        // Clearing first keeps the shape's previous position from remaining in the mask.
        mDrawingBitmap.eraseColor(Color.TRANSPARENT);
        mCanvas.drawBitmap(mShapeBitmap, matrix, null);
        invalidate();
    }

    public void revertBlurMode() {
        // The background in onDraw follows this flag directly. Only the shader has to be rebuilt
        // here.
        innerBlur = !innerBlur;
        if (innerBlur) {
            // mBlurBitmap is null until the first blur is built; that blur then sets the shader.
            if (mBlurBitmap != null && !mBlurBitmap.isRecycled()) {
                mPaint.setShader(new BitmapShader(mBlurBitmap, Shader.TileMode.REPEAT,
                        Shader.TileMode.REPEAT));
            }
        } else {
            // Back to the normal mode: the sharp image fills the shape again.
            if (!mClearlyBitmap.isRecycled()) {
                mPaint.setShader(new BitmapShader(mClearlyBitmap, Shader.TileMode.REPEAT,
                        Shader.TileMode.REPEAT));
            }
        }
        invalidate();
    }

    public boolean isInnerBlur() {
        return innerBlur;
    }

    public void changeUseBorder(boolean b) {
        this.isUseBorder = b;
        invalidate();
    }

    public boolean isUseBorder() {
        return isUseBorder;
    }

    public void setBlurLevel(int level) {
        addBlur(level);
    }

    public int getBlurLevel() {
        return mBlurLevel;
    }

    public void setMosaicLevel(int mosaicLevel) {
        addMosaic(mosaicLevel);
    }

    public int getMosaicLevel() {
        return mMosaicLevel;
    }

    public void release() {
        // After this, onDraw skips the recycled bitmaps. The view is not usable again until new
        // bitmaps are built.
        mClearlyBitmap.recycle();
        mDrawingBitmap.recycle();
    }

    public void setShapeStrokeColor(int color) {
        // SRC_ATOP replaces the border's colour while keeping its alpha, so the outline takes the
        // given colour.
        this.mStrokePaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        invalidate();
    }

}
