/*
 * Drives the main screen through taps, drags and menu clicks as a user would, then checks the
 * model, the toast text, the status line and the undo and redo icons. As the taps here show, a tap
 * on empty space adds an atom of the selected element, C by default, and a tap on an atom selects
 * it. A tap on a second atom then adds a bond or raises its order, and a tap on empty space while
 * an atom is selected clears the selection.
 */
package com.tortavo.molconstr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortavo.molconstr.model.Atom;

import org.junit.Test;

import java.time.Duration;

/** Building a molecule on the main screen, as a user taps it. */
public class BuildTest extends ActivityTest {

    /**
     * Positions in the element grid that pickElement clicks.
     */
    private static final int C = 0, H = 1, N = 2, O = 3;

    /**
     * The resource id the icon's drawable was made from, which tells an active icon from an
     * inactive one.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void chooseElement() {
        click(R.id.item_add);
        pickElement(R.string.choose_element, O);
        assertEquals("Selected O", toast());
        assertEquals("O", model.getSelectedElement().getName());
        ViewGroup tile = activity.findViewById(R.id.item_add_view);
        // The add tile's second child shows the symbol of the chosen element.
        assertEquals("O", ((TextView) tile.getChildAt(1)).getText().toString());
    }

    @Test
    public void buildWater() {
        addAtom(O, 200, 300);
        assertEquals("Added O", toast());
        addAtom(H, 100, 300);
        addAtom(H, 300, 300);
        // A tap on an existing atom selects it instead of adding one.
        tap(200, 300);
        assertEquals("Selected O", toast());
        tap(100, 300);
        assertEquals("Added O-H bond", toast());
        // O stays selected after a bond, so this tap adds the second O-H bond.
        tap(300, 300);
        // Empty space while O is selected only clears the selection; the status still counts 3
        // atoms.
        tap(250, 500);
        assertNull(model.getSelectedAtom());
        // The mass is the sum of atomic weights: 15.999 + 2 × 1.008 = 18.015.
        assertEquals("H2O / 18.015, atoms 3, bonds 2", text(R.id.status_info));
    }

    @Test
    public void aMessageShownWhileTheLastFadesOutStays() {
        // Raw events instead of tap, so the clock can be advanced by exact amounts.
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_UP, 100, 300);
        // A tap is confirmed after 300 ms and its message fades out 2 s later, so the next tap is
        // confirmed during that fade
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_UP, 300, 300);
        // The first tap is confirmed at 300 ms and starts fading at 2300 ms; the second, at 2100
        // ms, is confirmed at 2400 ms during that fade, and by 3100 ms its message must still be
        // showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        View message = activity.findViewById(android.R.id.message);
        assertEquals(View.VISIBLE, ((View) message.getParent()).getVisibility());
        // Both taps hit empty space, so each added an atom.
        assertEquals(2, model.getAtoms().size());
    }

    @Test
    public void bondOrderCyclesAndValenceLimits() {
        // Two carbons, then select the first and tap the second to bond them.
        tap(100, 300);
        tap(300, 300);
        tap(100, 300);
        tap(300, 300);
        assertEquals("Added C-C bond", toast());
        // Tapping the bonded atom again raises the order: 1 to 2, then 2 to 3.
        tap(300, 300);
        assertEquals("C-C order changed to 2", toast());
        tap(300, 300);
        assertEquals("C-C order changed to 3", toast());
        // Past order 3 the next tap removes the bond.
        tap(300, 300);
        assertEquals("Deleted C-C bond", toast());
        // Oxygen takes two bonds only
        tap(250, 500);
        addAtom(O, 200, 100);
        tap(200, 100);
        tap(100, 300);
        tap(300, 300);
        tap(250, 500);
        addAtom(C, 200, 500);
        tap(200, 100);
        tap(200, 500);
        // Both of oxygen's bonds are taken, so a third is refused and the count stays at 2.
        assertEquals("Cannot add the bond", toast());
        assertEquals(2, model.getBonds().size());
    }

    @Test
    public void changeAndDeleteAtom() {
        tap(100, 300);
        tap(300, 300);
        tap(100, 300);
        tap(300, 300);
        tap(100, 300);
        // A tap on the selected atom opens the change grid, here choosing N.
        pickElement(R.string.change_atom, N);
        assertEquals("Changed C to N", toast());
        assertEquals("N", model.getAtoms().get(0).getElement().getName());
        // After the change the atom is left without bonds.
        assertTrue(model.getBonds().isEmpty());
        tap(100, 300);
        // In the change grid the first button deletes the selected atom.
        clickGridButton(R.string.change_atom);
        assertEquals("Deleted N", toast());
        assertEquals(1, model.getAtoms().size());
    }

    @Test
    public void addHydrogens() {
        // Adds one C; the tool then fills its four free valences.
        tap(200, 300);
        click(R.id.item_tools);
        click(R.id.item_tools_hydrogens);
        assertEquals("Added 4 hydrogens", toast());
        // 12.011 + 4 × 1.008 = 16.043, with 5 atoms and 4 bonds.
        assertEquals("CH4 / 16.043, atoms 5, bonds 4", text(R.id.status_info));
        for (Atom atom : model.getAtoms().subList(1, 5)) {
            assertEquals("H", atom.getElement().getName());
        }
    }

    @Test
    public void undoAndRedo() {
        // No history at start, so undo is inactive.
        assertEquals(R.drawable.item_undo_inactive, icon(R.id.item_undo));
        tap(200, 300);
        // Two added atoms make two undo steps.
        tap(100, 100);
        assertEquals(R.drawable.item_undo, icon(R.id.item_undo));
        assertEquals(R.drawable.item_redo_inactive, icon(R.id.item_redo));
        click(R.id.item_undo);
        assertEquals(1, model.getAtoms().size());
        // One undone step makes redo active.
        assertEquals(R.drawable.item_redo, icon(R.id.item_redo));
        click(R.id.item_undo);
        assertEquals(0, model.getAtoms().size());
        // Both steps undone: empty model and undo inactive again.
        assertEquals(R.drawable.item_undo_inactive, icon(R.id.item_undo));
        click(R.id.item_redo);
        click(R.id.item_redo);
        assertEquals(2, model.getAtoms().size());
        // Both steps redone, so nothing is left to redo.
        assertEquals(R.drawable.item_redo_inactive, icon(R.id.item_redo));
    }

    @Test
    public void newMoleculeIsUndoable() {
        tap(200, 300);
        click(R.id.item_file);
        click(R.id.item_file_new);
        assertEquals("Ready to build", text(R.id.status_info));
        // New is itself an undo step, bringing back the one atom.
        click(R.id.item_undo);
        assertEquals(1, model.getAtoms().size());
    }
}
