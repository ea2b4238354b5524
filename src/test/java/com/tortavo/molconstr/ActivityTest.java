package com.tortavo.molconstr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tortavo.molconstr.model.Model;
import com.tortavo.molconstr.render.MainRenderer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/**
 * Starts MainActivity with its storage mounted and plays the GL thread, so that taps land on the
 * surface as on a phone; the helpers drive the app as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTest {

    static final int WIDTH = 400;
    static final int HEIGHT = 600;

    ActivityController<MainActivity> controller;
    MainActivity activity;
    Model model;
    MainView view;
    MainRenderer renderer;

    @Before
    public void launch() {
        // Storage is marked as mounted so that the library and saving have a folder to work in.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        attach();
    }

    void attach() {
        activity = controller.get();
        model = activity.getModel();
        view = activity.findViewById(R.id.mainView);
        renderer = view.getRenderer();
        // Without a real surface, the renderer callbacks are called by hand with null GL objects,
        // so taps map onto a WIDTH x HEIGHT view.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        // Runs the tasks queued on the main looper by setup and by the renderer.
        idle();
    }

    /** The first view of the type in the tree under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // A depth-first search in which a parent is checked before its children.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An event of several pointers at x0, y0, x1, y1...; a POINTER_DOWN or POINTER_UP action
     * concerns the last of them.
     */
    public static MotionEvent pointers(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, 0 to count - 1.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // The action carries the index of the last pointer. For example, three pointers with
            // POINTER_UP give index 2.
            action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        long time = SystemClock.uptimeMillis();
        // The remaining arguments are meta state, button state, x and y precision, device, edge
        // flags, source and flags.
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    void touch(int action, float... xy) {
        touch(view, action, xy);
    }

    static void touch(View target, int action, float... xy) {
        MotionEvent event = pointers(action, xy);
        target.dispatchTouchEvent(event);
        // The event is no longer needed after dispatch, so it goes back to the pool.
        event.recycle();
    }

    /** A single tap, confirmed once the double-tap time has passed. */
    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // 400 ms passes the 300 ms double-tap wait, so the tap counts as a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Four moves in quarter steps; the last one lands on x + dx, y + dy, where the finger
        // lifts.
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
        }
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the app's toast, which it adds to the activity's content. */
    String toast() {
        // Works only while the app's message view sits in the activity's content.
        return text(android.R.id.message);
    }

    DialogFragment dialog(int tag) {
        return (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(tag));
    }

    /** Picks element i of the grid that item_add or a tap on the selected atom opens. */
    void pickElement(int tag, int i) {
        ViewGroup layout = (ViewGroup) dialog(tag).requireView();
        ((GridView) layout.getChildAt(0)).performItemClick(null, i, 0);
        idle();
    }

    /** The grid's first button: Molecule, or Delete when the grid changes an atom. */
    void clickGridButton(int tag) {
        ViewGroup layout = (ViewGroup) dialog(tag).requireView();
        ((ViewGroup) layout.getChildAt(1)).getChildAt(0).performClick();
        idle();
    }

    void addAtom(int element, float x, float y) {
        click(R.id.item_add);
        pickElement(R.string.choose_element, element);
        tap(x, y);
    }
}
