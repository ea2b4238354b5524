/*
 * Drives MainActivity through inherited touch, click and dialog helpers. It then asserts on the
 * model, the renderer's model matrix and volume size, view visibility and the status texts. Most
 * tests use the activity started by the shared setup. The frame test builds its own activity from
 * a file, swaps GLES20 for RecordingGles20, and checks each recorded square's winding with
 * facesTheCamera. Shaping runs on its own thread, so the shaping tests poll with short sleeps and
 * idle calls until the thread's posts reach the views.
 */
package com.tortavo.molconstr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.tortavo.molconstr.model.Atom;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

/** The live view: gestures, shaping, the tutorial, photos, menus and recreation. */
public class ViewTest extends ActivityTest {

    /**
     * Values passed as addAtom's first argument.
     */
    private static final int C = 0, H = 1, O = 3;

    /**
     * Robolectric's shadow of the drawable gives the resource id it was made from, so the icon can
     * be compared with item_shaping_on and item_shaping_off.
     */
    private int shapingIcon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.item_shaping_image)).getDrawable())
                .getCreatedFromResId();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for the shaping thread's posts until the status satisfies the test. */
    private String shapingStatus(boolean running) throws InterruptedException {
        // Polls at most 250 rounds of 20 ms, about 5 s. With running true it waits until the
        // status is non-empty, with false until it is empty. After the limit it returns whatever
        // text is shown.
        for (int i = 0; i < 250 && text(R.id.status_shaping).isEmpty() == running; i++) {
            Thread.sleep(20);
            idle();
        }
        return text(R.id.status_shaping);
    }

    @Test
    public void dragRotatesTheViewOrMovesTheTouchedAtom() {
        // The tap adds an atom at this point, so the drag that starts on it moves the atom one
        // unit along x and leaves the matrix unchanged.
        tap(200, 300);
        float[] identity = renderer.getMMatrix().clone();
        drag(200, 300, 60, 0);
        assertEquals(1f, model.getAtoms().get(0).getPosition().x, 0.01f);
        assertArrayEquals(identity, renderer.getMMatrix(), 0);
        // A drag that starts away from the atom turns the view instead, which changes element 5 of
        // the matrix.
        drag(100, 500, 0, -80);
        assertNotEquals(identity[5], renderer.getMMatrix()[5], 0.01f);
    }

    @Test
    public void pinchZoomsAndPansAndTwistRotatesInScreen() {
        touch(MotionEvent.ACTION_DOWN, 150, 300);
        // Two fingers 100 px apart, with their focus at (200, 300).
        touch(MotionEvent.ACTION_POINTER_DOWN, 150, 300, 250, 300);
        // The fingers spread to 200 px, doubling the span, after which the volume size reads 2.5.
        touch(MotionEvent.ACTION_MOVE, 110, 320, 310, 320);
        assertEquals(2.5f, renderer.getVolumeSize(), 0.01f);
        // The focus moved 10 px right and 20 px down: the scene follows it
        assertTrue(renderer.getMMatrix()[12] > 0);
        // Element 12 is the x translation and element 13 the y translation; screen y grows
        // downward, so a move down gives a negative scene y.
        assertTrue(renderer.getMMatrix()[13] < 0);
        // The fingers stayed level, so nothing has turned in the screen plane yet.
        assertEquals(0, renderer.getMMatrix()[1], 1e-6);
        // Same 200 px spread and same focus (210, 320), but the line between the fingers is now
        // vertical: a pure quarter turn with no zoom or pan.
        touch(MotionEvent.ACTION_MOVE, 210, 220, 210, 420);
        touch(MotionEvent.ACTION_POINTER_UP, 210, 220, 210, 420);
        touch(MotionEvent.ACTION_UP, 210, 220);
        // A quarter turn of the fingers turns the scene in the screen plane
        assertEquals(1, Math.abs(renderer.getMMatrix()[1]), 1e-3);
        // None of the pinch's downs and ups added an atom.
        assertTrue(model.getAtoms().isEmpty());
    }

    @Test
    public void shapingRelaxesUntilStopped() throws InterruptedException {
        tap(200, 300);
        tap(240, 300);
        tap(200, 300);
        tap(240, 300);
        // Energy before shaping starts, the baseline the running thread has to get below.
        float energy = model.getEnergy();
        click(R.id.item_shaping);
        assertEquals(R.drawable.item_shaping_on, shapingIcon());
        assertTrue(shapingStatus(true).startsWith("Energy: "));
        // The model is read directly, so no idle is needed; the loop gives up after about 5 s.
        for (int i = 0; i < 250 && model.getEnergy() >= energy; i++) {
            Thread.sleep(20);
        }
        assertTrue(model.getEnergy() < energy);
        click(R.id.item_shaping);
        assertEquals(R.drawable.item_shaping_off, shapingIcon());
        // Stopping clears the shaping status once the thread's last posts have run.
        assertEquals("", shapingStatus(false));
    }

    @Test
    public void tutorialLeadsToEtheneAndTurnsItselfOff() {
        // Each step below must show the next goal from this array.
        String[] goals = activity.getResources().getStringArray(R.array.tutorial);
        assertEquals(goals[0], text(R.id.status_tutor));
        tap(100, 300);
        assertEquals(goals[1], text(R.id.status_tutor));
        tap(300, 300);
        assertEquals(goals[2], text(R.id.status_tutor));
        tap(100, 300);
        assertEquals(goals[3], text(R.id.status_tutor));
        tap(300, 300);
        assertEquals(goals[4], text(R.id.status_tutor));
        tap(300, 300);
        assertEquals(goals[5], text(R.id.status_tutor));
        click(R.id.item_tools);
        // Choosing the hydrogens tool from the tools menu counts as a step on its own.
        click(R.id.item_tools_hydrogens);
        assertEquals(goals[6], text(R.id.status_tutor));
        // The last carbon ends the tutorial: it shows a dialog, turns the tutor preference off and
        // hides the tutor status.
        addAtom(C, 200, 100);
        assertTrue(dialog(R.string.tutorial).requireDialog().isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.pref_tutor), true));
        assertEquals(View.GONE, activity.findViewById(R.id.status_tutor).getVisibility());
    }

    @Test
    public void tutorLevelsNeedTheirOwnGoals() {
        // A separate Tutor on the same activity, driven by direct advance and setLevel calls.
        Tutor tutor = new Tutor(activity);
        tutor.advance();
        tutor.setActive(true);
        tap(100, 300);
        tap(300, 300);
        tutor.setLevel(3);
        // A carbon-hydrogen bond is no bond between carbon atoms
        addAtom(H, 100, 100);
        tap(100, 100);
        tap(100, 300);
        tutor.advance();
        // advance did not raise the level, since level 3's goal is still not met.
        assertEquals(3, tutor.getLevel());
        tap(200, 500);
        tap(100, 300);
        tap(300, 300);
        tap(300, 300);
        tutor.setLevel(5);
        click(R.id.item_tools);
        click(R.id.item_tools_hydrogens);
        model.setSelectedAtom(model.getAtoms().get(0));
        tap(100, 100);
        // With one hydrogen bond taken off again, one carbon has a single hydrogen
        tutor.advance();
        assertEquals(5, tutor.getLevel());
        tutor.setActive(false);
        // Turning the tutor off resets its level to 0.
        assertEquals(0, tutor.getLevel());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoAsksForPermissionThenSavesTheNextFrame() throws IOException {
        click(R.id.item_tools);
        click(R.id.item_tools_photo);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The photo action first asks for write access to external storage.
        assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Request code 1 with a denial only shows a failure toast; a grant shows the success toast
        // before anything is saved.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Cannot save the photo", toast());
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Photo saved", toast());
        // The photo is taken from the next frame drawn.
        renderer.onDrawFrame(null);
        File[] photos = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera").listFiles();
        assertEquals(1, photos.length);
        Bitmap photo = BitmapFactory.decodeStream(new FileInputStream(photos[0]));
        // The saved photo has the view's size.
        assertEquals(WIDTH, photo.getWidth());
        assertEquals(HEIGHT, photo.getHeight());
        renderer.onDrawFrame(null);
        // A second frame adds no file, so one request yields one photo.
        assertEquals(1, photos[0].getParentFile().listFiles().length);
    }

    /** Whether a triangle of the draw turns its front, counter-clockwise on the screen, to us. */
    private static boolean facesTheCamera(RecordingGles20.Draw draw) {
        // Indices are read three at a time, one triangle each.
        for (int t = 0; t < draw.count; t += 3) {
            float[][] p = new float[3][4];
            for (int k = 0; k < 3; k++) {
                // Vertex number times stride gives the float offset of that vertex's x; y and z
                // follow it.
                int v = draw.indices.get(t + k) * draw.stride;
                // Each position, with w = 1, is taken through the full matrix.
                Matrix.multiplyMV(p[k], 0, draw.matrix, 0, new float[]{draw.vertices.get(v),
                        draw.vertices.get(v + 1), draw.vertices.get(v + 2), 1}, 0);
            }
            // Sign of the 2D cross product of the two edges from p0: for p0 = (0, 0), p1 = (1, 0),
            // p2 = (0, 1) it is 1 * 1 - 0 * 0 = 1, which is counter-clockwise in y-up coordinates.
            if ((p[1][0] - p[0][0]) * (p[2][1] - p[0][1])
                    - (p[2][0] - p[0][0]) * (p[1][1] - p[0][1]) > 0) return true;
        }
        return false;
    }

    @Test
    @Config(shadows = RecordingGles20.class)
    public void aFrameDrawsLinearMoleculesAndThePlaneAndAxesFacingUs() throws IOException {
        // Carbon dioxide along z, and beside it along x
        File linear = new File(activity.getCacheDir(), "linear.mc");
        // Each carbon sits between two oxygens 1.16 away: one molecule lies along z at the origin,
        // the other along x at 3.
        Files.write(linear.toPath(), ("MolecularConstructor\nFileFormatVersion 1\n\nAtom C 0 0 0\n"
                + "Atom O 0 0 1.16\nAtom O 0 0 -1.16\nAtom C 3 0 0\nAtom O 4.16 0 0\n"
                + "Atom O 1.84 0 0\n\nBond 0 1 D\nBond 0 2 D\nBond 3 4 D\nBond 3 5 D\n").getBytes());
        // A VIEW intent carrying the file's URI makes the activity open that file at start.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(linear))).setup();
        attach();
        // Plane and axes are turned on after start; idle lets the change take effect before the
        // frame is drawn.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.pref_plane), true)
                .putBoolean(activity.getString(R.string.pref_axes), true).apply();
        idle();
        renderer.onDrawFrame(null);
        assertEquals(4, model.getBonds().size());
        // No matrix in the frame may hold NaN, for either orientation.
        for (float[] matrix : RecordingGles20.matrices) {
            for (float value : matrix) assertFalse(Float.isNaN(value));
        }
        int squares = 0;
        for (RecordingGles20.Draw draw : RecordingGles20.draws) {
            // Without mipmaps a texture samples only with a min filter that uses none
            if (draw.texture != 0) assertEquals(GLES20.GL_LINEAR, (int) RecordingGles20.minFilters
                    .getOrDefault(draw.texture, GLES20.GL_NEAREST_MIPMAP_LINEAR));
            // Six indices make two triangles, counted as one square.
            if (draw.count == 6) {
                squares++;
                assertTrue(facesTheCamera(draw));
            }
        }
        // The frame must contain exactly three such squares.
        assertEquals(3, squares);
    }

    @Test
    public void menusOpenOneAtATimeAndCloseOnTouchOrAction() {
        click(R.id.item_file);
        assertTrue(visible(R.id.menu_file));
        // Opening a second menu closes the first.
        click(R.id.item_tools);
        assertFalse(visible(R.id.menu_file));
        assertTrue(visible(R.id.menu_tools));
        tap(200, 300);
        assertFalse(visible(R.id.menu_tools));
        // The touch that closed the menu added no atom
        assertTrue(model.getAtoms().isEmpty());
        click(R.id.item_info);
        // Choosing a menu action also closes its menu.
        click(R.id.item_info_help);
        assertFalse(visible(R.id.menu_info));
    }

    @Test
    public void stateComesBackAfterRecreation() {
        addAtom(O, 100, 300);
        addAtom(H, 300, 300);
        tap(100, 100);
        tap(100, 300);
        tap(300, 300);
        // Undo, redo, undo leaves one step to redo, which must survive recreation.
        click(R.id.item_undo);
        click(R.id.item_redo);
        click(R.id.item_undo);
        tap(100, 300);
        drag(200, 500, 40, 0);
        // Zooming by 2 gives the volume size of 2.5 that is checked after recreation.
        renderer.zoom(2);
        // A running shaping and an open file menu are both state that must come back.
        click(R.id.item_shaping);
        click(R.id.item_file);
        float[] matrix = renderer.getMMatrix().clone();
        String info = text(R.id.status_info);
        String tutorial = text(R.id.status_tutor);
        Atom selected = model.getSelectedAtom();

        // Destroys and rebuilds the activity; attach runs again, as it does after any new
        // activity.
        controller.recreate();
        attach();

        assertEquals(info, text(R.id.status_info));
        assertEquals(tutorial, text(R.id.status_tutor));
        // The selected atom is restored as the first atom in the list.
        assertEquals(model.getAtoms().indexOf(model.getSelectedAtom()), 0);
        assertEquals(selected.getElement().getName(), model.getSelectedAtom().getElement().getName());
        assertEquals("H", model.getSelectedElement().getName());
        assertArrayEquals(matrix, renderer.getMMatrix(), 0);
        assertEquals(2.5f, renderer.getVolumeSize(), 0);
        assertTrue(visible(R.id.menu_file));
        assertEquals(R.drawable.item_shaping_on, shapingIcon());
        click(R.id.item_shaping);
        // With shaping off, the redo step kept across recreation brings back one bond, and three
        // undos leave one atom.
        click(R.id.item_redo);
        assertEquals(1, model.getBonds().size());
        click(R.id.item_undo);
        click(R.id.item_undo);
        click(R.id.item_undo);
        assertEquals(1, model.getAtoms().size());
    }
}
