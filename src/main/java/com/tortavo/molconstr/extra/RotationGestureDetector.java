/*
 * Turns two-finger touch events into rotation steps: each event reports how far the line between
 * the pointers turned since the last event, plus their midpoint.
 */
package com.tortavo.molconstr.extra;

import android.view.MotionEvent;

public class RotationGestureDetector {

    private float angle;

    private OnRotationListener mListener;

    public interface OnRotationListener {
        void onRotate(float deltaAngle, float focusX, float focusY);
    }

    public RotationGestureDetector(OnRotationListener listener) {
        mListener = listener;
    }

    private float getAngle(MotionEvent event) {
        double deltaX = event.getX(0) - event.getX(1);
        double deltaY = event.getY(0) - event.getY(1);
        // Pointer 0 at (10,0) and pointer 1 at (0,0) give 0°. Moving pointer 0 to (0,10) gives
        // 90°, a delta of 90.
        double radians = Math.atan2(deltaY, deltaX);

        return (float) Math.toDegrees(radians);
    }

    public boolean onTouch(MotionEvent event) {
        // Other pointer counts are ignored and keep the stored angle.
        if (event.getPointerCount() != 2) {
            return false;
        }
        float deltaAngle;
        // The second pointer going down only sets the starting angle and reports zero.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            deltaAngle = 0;
            angle = getAngle(event);
        } else {
            float angle = getAngle(event);
            deltaAngle = angle - this.angle;
            this.angle = angle;
        }

        final float focusX = (event.getX(0) + event.getX(1)) / 2f;
        final float focusY = (event.getY(0) + event.getY(1)) / 2f;

        mListener.onRotate(deltaAngle, focusX, focusY);
        return true;
    }
}
