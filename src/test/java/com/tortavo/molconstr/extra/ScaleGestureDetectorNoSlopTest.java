/*
 * Feeds the no-slop scale detector a scripted pinch built with pointers. Each listener callback is
 * logged into calls, with the focus at begin and the factor at each scale. The single assertion at
 * the end compares the whole log. The test therefore pins down both which events fire callbacks
 * and the values they report.
 */
package com.tortavo.molconstr.extra;

import static com.tortavo.molconstr.ActivityTest.pointers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScaleGestureDetectorNoSlopTest {

    private final List<String> calls = new ArrayList<>();
    private final ScaleGestureDetectorNoSlop detector = new ScaleGestureDetectorNoSlop(null,
            new ScaleGestureDetectorNoSlop.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetectorNoSlop d) {
                    calls.add("begin " + d.getFocusX() + " " + d.getFocusY());
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetectorNoSlop d) {
                    calls.add("scale " + d.getScaleFactor());
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetectorNoSlop d) {
                    calls.add("end");
                }
            });

    @Test
    public void pinchBeginsScalesAndEnds() {
        // One finger is not a gesture, so the detector reports false.
        assertFalse(detector.onTouchEvent(pointers(MotionEvent.ACTION_DOWN, 0, 0)));
        assertFalse(detector.onTouchEvent(pointers(MotionEvent.ACTION_MOVE, 1, 0)));
        // The second finger starts scaling at once, with no slop; the focus is the mean of (0, 0)
        // and (100, 20), which is (50, 10).
        assertTrue(detector.onTouchEvent(pointers(MotionEvent.ACTION_POINTER_DOWN, 0, 0, 100, 20)));
        // Both fingers' offsets from the focus double, so the factor is 2.0; moving back on the
        // next line gives 0.5.
        detector.onTouchEvent(pointers(MotionEvent.ACTION_MOVE, 0, 0, 200, 40));
        detector.onTouchEvent(pointers(MotionEvent.ACTION_MOVE, 0, 0, 100, 20));
        // A third finger sets a new baseline instead of a jump
        detector.onTouchEvent(pointers(MotionEvent.ACTION_POINTER_DOWN, 0, 0, 100, 20, 50, 10));
        // Across the third finger's arrival and departure, only one more scale is logged, with
        // factor 1.0.
        detector.onTouchEvent(pointers(MotionEvent.ACTION_MOVE, 0, 0, 100, 20, 50, 10));
        detector.onTouchEvent(pointers(MotionEvent.ACTION_POINTER_UP, 0, 0, 100, 20, 50, 10));
        assertTrue(detector.onTouchEvent(pointers(MotionEvent.ACTION_POINTER_UP, 0, 0, 100, 20)));
        // Lifting the last finger returns false, and end has been logged exactly once.
        assertFalse(detector.onTouchEvent(pointers(MotionEvent.ACTION_UP, 0, 0)));
        assertEquals(List.of("begin 50.0 10.0", "scale 2.0", "scale 0.5", "scale 1.0", "end"), calls);
    }
}
