package com.tortavo.molconstr.extra;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pinch detector without touch slop: a pinch begins as soon as two fingers are down, its focus is
 * the mean of the pointers, each move reports the current span over the previous one as the scale
 * factor, and it ends when fewer than two fingers remain.
 */
public class ScaleGestureDetectorNoSlop {

    public interface OnScaleGestureListener {
        boolean onScaleBegin(ScaleGestureDetectorNoSlop detector);
        boolean onScale(ScaleGestureDetectorNoSlop detector);
        void onScaleEnd(ScaleGestureDetectorNoSlop detector);
    }

    public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetectorNoSlop detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetectorNoSlop detector) {
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetectorNoSlop detector) {
        }
    }

    private final OnScaleGestureListener listener;
    private boolean inProgress;
    private float focusX;
    private float focusY;
    private float span;
    private float previousSpan;

    public ScaleGestureDetectorNoSlop(Context context, OnScaleGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean up = action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL;
        // The pointer that goes up is still in its own event, but no longer counts.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        // ACTION_UP and ACTION_CANCEL end every pointer, so the count is 0. ACTION_POINTER_UP
        // drops one pointer. For example, three fingers with one lifting leaves 2, so the pinch
        // goes on.
        int count = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                ? 0 : event.getPointerCount() - (skip == -1 ? 0 : 1);
        boolean wasInProgress = inProgress;

        if (count < 2) {
            if (inProgress) {
                inProgress = false;
                listener.onScaleEnd(this);
            }
            // Returns true for the event that ends a pinch, so the caller still treats that event
            // as consumed.
            return wasInProgress;
        }

        float sumX = 0, sumY = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        // count is at least 2 here, so the division is never by zero.
        focusX = sumX / count;
        focusY = sumY / count;
        // Twice the mean distance from the focus: for two fingers, the distance between them.
        float sumDistance = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            sumDistance += (float) Math.hypot(event.getX(i) - focusX, event.getY(i) - focusY);
        }
        // Fingers at (0, 0) and (100, 0) give focus (50, 0), each 50 away, so span = 2 * 100 / 2 =
        // 100.
        span = 2 * sumDistance / count;

        if (up || action == MotionEvent.ACTION_POINTER_DOWN) {
            // A finger more or less starts a new baseline, so the factor does not jump.
            previousSpan = span;
            if (!inProgress) {
                inProgress = listener.onScaleBegin(this);
            }
        } else if (action == MotionEvent.ACTION_MOVE && inProgress) {
            // When onScale returns false, the baseline is kept, so the next factor is measured
            // from the last accepted span.
            if (listener.onScale(this)) {
                previousSpan = span;
            }
        }
        return inProgress || wasInProgress;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getScaleFactor() {
        // previousSpan is 0 before any baseline, or when the fingers touch one spot; the factor is
        // then 1.
        return previousSpan > 0 ? span / previousSpan : 1;
    }
}
