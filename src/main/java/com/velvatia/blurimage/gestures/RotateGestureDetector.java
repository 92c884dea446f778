package com.velvatia.blurimage.gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the angle of the line between the first two fingers and reports, on each move, its change
 * in degrees. Turning the fingers clockwise on the screen gives a negative delta.
 */
public class RotateGestureDetector {

    public static class SimpleOnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final SimpleOnRotateGestureListener mListener;
    private boolean mRotating = false;
    private float mAngle;
    private float mDelta;

    public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                mRotating = event.getPointerCount() == 2;
                mAngle = angle(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mRotating && event.getPointerCount() >= 2) {
                    float angle = angle(event);
                    // Kept within -180..180 so crossing the atan2 seam is a small turn.
                    mDelta = ((mAngle - angle) % 360 + 540) % 360 - 180;
                    mAngle = angle;
                    mListener.onRotate(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mRotating = false;
                break;
        }
        return true;
    }

    private static float angle(MotionEvent event) {
        // Screen coordinates grow downwards, so a clockwise turn makes this angle larger.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
                event.getX(1) - event.getX(0)));
    }

    public float getRotationDegreesDelta() {
        return mDelta;
    }
}
