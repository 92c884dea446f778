/*
 * An eraser view that lets the user wipe parts of a foreground bitmap with a finger, showing a
 * background bitmap from a drawable resource behind it. Touch events build a Path, and on lift a
 * Command pairing the CLEAR paint with that path is committed through CommandManager to mCanvas,
 * which draws into mDrawingBitmap. setForegroundBitmap must run before the first layout: onMeasure
 * fits the bitmap's aspect ratio into the layout, then createMaskLayer builds the scaled bitmap,
 * the drawing copy and the canvas once. undo and reset act through the command manager, and onSave
 * writes mDrawingBitmap as a PNG on a worker thread.
 */
package com.velvatia.blurimage.views.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.velvatia.blurimage.R;
import com.velvatia.blurimage.utils.AppUtils;
import com.velvatia.blurimage.utils.BitmapUtils;
import com.velvatia.blurimage.utils.Command;
import com.velvatia.blurimage.utils.CommandManager;
import com.velvatia.blurimage.views.ProgressDialog;
import com.velvatia.blurimage.views.activities.ShowResultImageActivity;

import java.io.FileOutputStream;
import java.io.IOException;

public class DeleteBackgroundLayerView extends View {
    private static final String TAG = DeleteBackgroundLayerView.class.getSimpleName();

    /**
     * Controls whether onDraw shows the finger circle; each touch down sets it, while reset and
     * onSave clear it.
     */
    private boolean isPreview = true;

    private CommandManager mCommandManager;

    /**
     * Source foreground bitmap, replaced by its scaled copy in createMaskLayer and used by reset
     * to rebuild the drawing copy.
     */
    private Bitmap mBitmap;
    /**
     * Editable copy that erase strokes are committed to; onDraw shows it and onSave writes it.
     */
    private Bitmap mDrawingBitmap;

    private Canvas mCanvas;
    private Path mPath;
    private Paint mPaint;
    private Paint mPreviewPaint;
    private Paint mTouchPaint;

    /**
     * Minimum move in pixels on either axis before a segment is added, so a move from (10,10) to
     * (10.5,10.4) is ignored.
     */
    private static final float TOUCH_TOLERANCE = 1;
    /**
     * Bitmap size from setForegroundBitmap, overwritten by onMeasure with the fitted size that
     * createMaskLayer scales to.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Last touch point; -1 means no touch yet, which keeps onDraw from drawing the finger circle.
     */
    private float mX = -1;
    private float mY = -1;

    /**
     * Stroke width in dp, converted to pixels through getDp wherever a paint uses it.
     */
    private int mStrokeWidth;

    private Bitmap mBackgroundBitmap;
    private boolean isInit = false;

    private ProgressDialog mDialog;

    public DeleteBackgroundLayerView(Context context) {
        this(context, null);
    }

    public DeleteBackgroundLayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeleteBackgroundLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        isInit = false;
        mDialog = new ProgressDialog(getContext(), getContext().getString(R.string.saving));
        mCommandManager = new CommandManager();
        mStrokeWidth = 20;
        mPath = new Path();

        mBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tranparent);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(getDp(mStrokeWidth));
        // CLEAR mode makes each committed stroke set the covered pixels of mDrawingBitmap to fully
        // transparent, so the green color never reaches the output.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Draws the in-progress path visibly on screen until touch_up commits it with the erasing
        // paint.
        mPreviewPaint = new Paint();
        mPreviewPaint.setAntiAlias(true);
        mPreviewPaint.setDither(true);
        mPreviewPaint.setColor(getResources().getColor(R.color.color_paint));
        mPreviewPaint.setStyle(Paint.Style.STROKE);
        mPreviewPaint.setStrokeJoin(Paint.Join.ROUND);
        mPreviewPaint.setStrokeCap(Paint.Cap.ROUND);
        mPreviewPaint.setStrokeWidth(getDp(mStrokeWidth));

        // Thin outline used for the circle marking the finger position.
        mTouchPaint = new Paint();
        mTouchPaint.setAntiAlias(true);
        mTouchPaint.setColor(getResources().getColor(R.color.color_paint));
        mTouchPaint.setStyle(Paint.Style.STROKE);
        mTouchPaint.setStrokeWidth(getDp(2));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Two-finger gestures are not handled
        if (event.getPointerCount() == 2) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new touch turns the finger circle back on after reset or onSave turned it off.
                isPreview = true;
                touch_start(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                touch_up();
                break;
        }
        invalidate();
        return true;
    }

    private void touch_start(float x, float y) {
        // mPath is empty here because touch_up rewinds it, so each stroke starts a fresh contour.
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Uses the previous point as the control point and ends at the midpoint, smoothing the
            // stroke; from (0,0) to (10,4) the curve ends at (5,2).
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
        Command command = new Command(mPaint, mPath);
        // The stroke is applied to mDrawingBitmap only now; until then it exists only as the
        // preview path.
        mCommandManager.commitCommand(command, mCanvas);
        // Clears the preview path so onDraw stops showing the committed stroke on top.
        mPath.rewind();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The mask is built only on the first layout, so setForegroundBitmap must run before that
        // layout. Later bitmaps or size changes do not rebuild the mask, drawing bitmap or canvas.
        if (!isInit) {
            createMaskLayer();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (w > 0 && h > 0) {
            if (mWidth > 0 && mHeight > 0) {
                // Example: a 1000x2000 bitmap (ratio 2.0) in a 1080x1920 layout (ratio about 1.78)
                // is taller than the layout, so it becomes 960x1920; otherwise width is fixed and
                // height follows.
                float ratioBitmap = mHeight * 1f / mWidth;
                float ratioLayout = h * 1f / w;
                if (ratioBitmap > ratioLayout) {
                    mHeight = h;
                    mWidth = (int) (mHeight / ratioBitmap);
                } else {
                    mWidth = w;
                    mHeight = (int) (mWidth * ratioBitmap);
                }
            }
            // With no bitmap set, mWidth and mHeight are still 0, so the view measures 0x0.
            setMeasuredDimension(mWidth, mHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background was cropped to the view size in createMaskLayer, so it fills the view
        // from the origin.
        canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);

        // Skips the drawing bitmap once release has recycled it.
        if (!mDrawingBitmap.isRecycled()) {
            canvas.drawBitmap(mDrawingBitmap, 0, 0, null);
        }

        if (mX >= 0 && mY >= 0 && isPreview) {
            // Integer division halves the stroke width before conversion, so a width of 25 gives a
            // 12 dp radius.
            canvas.drawCircle(mX, mY, getDp(mStrokeWidth / 2), mTouchPaint);
        }
        // Drawn last so the uncommitted stroke shows above the erased image.
        canvas.drawPath(mPath, mPreviewPaint);
    }

    public void setForegroundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            // A null argument is replaced by a blank 100x100 ARGB_8888 bitmap so later sizing and
            // scaling have a bitmap to work on.
            bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        }
        mBitmap = bitmap;

        int oldWidth = mWidth;
        int oldHeight = mHeight;
        getSize(bitmap);
        // Layout is requested only when the size changes; with the same size only a redraw is
        // asked for.
        if (oldWidth != mWidth || oldHeight != mHeight) {
            requestLayout();
        }

        invalidate();
    }

    private void createMaskLayer() {
        isInit = true;
        // Scales to the fitted size from onMeasure so bitmap pixels line up with view coordinates
        // used by touch points.
        mBitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight, true);
        mBackgroundBitmap = BitmapUtils.getCropBitmap(mBackgroundBitmap, mWidth, mHeight);

        mCommandManager.reset(mBitmap);
        mDrawingBitmap = BitmapUtils.getHDBitmap(mBitmap);
        // Alpha must be on so pixels cleared by CLEAR strokes render as transparent and reveal the
        // background.
        mDrawingBitmap.setHasAlpha(true);

        mCanvas = new Canvas();
        mCanvas.setBitmap(mDrawingBitmap);
    }

    private void getSize(Bitmap bitmap) {
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
    }

    public void setPaintWidth(int width) {
        this.mStrokeWidth = width;
        // Both paints change together so the preview matches what will be erased; only strokes
        // committed after this call use the new width.
        mPaint.setStrokeWidth(getDp(mStrokeWidth));
        mPreviewPaint.setStrokeWidth(getDp(mStrokeWidth));
        invalidate();
    }

    public int getPaintWidth() {
        return mStrokeWidth;
    }

    public void reset() {
        isPreview = false;
        // Clears the command history, then rebuilds the drawing copy from the scaled source so
        // every erase is discarded.
        mCommandManager.reset();
        mDrawingBitmap = BitmapUtils.getHDBitmap(mBitmap);
        mDrawingBitmap.setHasAlpha(true);
        // mCanvas must point at the new copy or later strokes would go to the old bitmap.
        mCanvas.setBitmap(mDrawingBitmap);
        invalidate();
    }

    public void undo() {
        // The command manager redraws on mCanvas, so the result lands in mDrawingBitmap before the
        // redraw is requested.
        mCommandManager.undoLast(mCanvas);
        invalidate();
    }

    public void onSave(final String filePath) {
        // Hides the finger circle on screen while saving; the file gets only mDrawingBitmap.
        isPreview = false;
        invalidate();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Dialog and toasts touch the UI, so they are posted to the main thread from
                    // this worker.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.show();
                        }
                    });
                    FileOutputStream out = new FileOutputStream(filePath);
                    // Quality 100 has no effect for PNG, which is lossless and keeps the
                    // transparency of erased pixels.
                    boolean saved = mDrawingBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    if (!saved) {
                        // A false return from compress is turned into an exception so the error
                        // toast path runs.
                        throw new IOException(filePath);
                    }

                    post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), getContext().getString(R.string.save_to) + filePath, Toast.LENGTH_SHORT).show();
                        }
                    });

                    Intent intent = new Intent(getContext(), ShowResultImageActivity.class);
                    intent.putExtra("path", filePath);
                    getContext().startActivity(intent);

                } catch (IOException | NullPointerException e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), R.string.error_save_image, Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // The finally block dismisses the dialog on both success and failure.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    public void release() {
        // Frees all three bitmaps; onDraw skips the drawing bitmap afterwards.
        mBackgroundBitmap.recycle();
        mDrawingBitmap.recycle();
        mBitmap.recycle();
    }

    private int getDp(int size) {
        // Converts dp to pixels through AppUtils with this view's context.
        return AppUtils.getDp(getContext(), size);
    }
}
