/*
 * Tests the Model against the app's own config asset, covering legacy file loading, bonding rules,
 * hydrogen filling, saving and loading, file header checks, and undo and redo history. loadConfig
 * builds a fresh Model before each test, so no atoms, bonds or history carry over between tests.
 * The helper add selects an element and places one atom on the x axis. The helper write puts text
 * into a file in the per-test temporary folder.
 */
package com.tortavo.molconstr.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

/** The rules that building rests on, on a model of the app's own config. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so files written by
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Model model;

    @Before
    public void loadConfig() throws IOException {
        // The path is relative to the working directory, so these tests must run from the module
        // root.
        model = new Model(new FileInputStream("src/main/assets/config"));
    }

    /**
     * Returns the last atom in the list, so it relies on addAtom appending the new atom to the
     * end.
     */
    private Atom add(String element, float x) {
        model.setSelectedElement(model.findElementByName(element));
        model.addAtom(new float[]{x, 0, 0});
        return model.getAtoms().get(model.getAtoms().size() - 1);
    }

    private File write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void loadMoleculeLegacyReadsAtomsAndBonds() throws IOException {
        File coords = write("ethene.pdb", "HEADER    ETHENE\n"
                + "ATOM      1  C   MOL A   1       0.000   0.000   0.670\n"
                + "ATOM      2  C   MOL A   1       0.000   0.000  -0.670\n"
                + "ATOM      3  H   MOL A   1       0.000   0.920   1.240\n");
        // Atom indices are zero-based; the blank line yields no bond, since only two bonds are
        // expected.
        File bonds = write("ethene.bonds", "Bond 0 1 D\n\nBond 0 2\n");
        model.loadMoleculeLegacy(coords, bonds);
        assertArrayEquals(new String[]{"C", "C", "H"}, model.getElementsArray(null));
        assertEquals(-0.67f, model.getAtoms().get(1).getPosition().z, 1e-6);
        assertEquals(2, model.getBonds().size());
        // The formula lists C before H, and the mass 25.030 equals 2 × 12.011 + 1.008.
        assertEquals("C2H / 25.030, atoms 3, bonds 2", model.getInfo().toString());
    }

    @Test
    public void tryBondFollowsConfigAndValences() {
        Atom o1 = add("O", 0);
        Atom o2 = add("O", 2);
        // Repeating tryBond on a pair, in either argument order, raises its order step by step.
        // When the next order is not allowed, the bond is removed instead.
        assertEquals(Model.BondStatus.ADDED, model.tryBond(o1, o2));
        assertEquals(Model.BondStatus.DOUBLE, model.tryBond(o2, o1));
        // No O-O triple bond in the config
        assertEquals(Model.BondStatus.DELETED, model.tryBond(o1, o2));
        // No B-Br bond in the config
        assertEquals(Model.BondStatus.IMPOSSIBLE, model.tryBond(add("B", 4), add("Br", 6)));
        // A carbon with three hydrogens has room for a single bond only
        Atom c1 = add("C", 8);
        for (int i = 0; i < 3; i++) {
            assertEquals(Model.BondStatus.ADDED, model.tryBond(c1, add("H", 10 + i)));
        }
        // c1 already has three hydrogens, so only a single bond fits. Tapping again deletes it
        // rather than doubling it, a third tap restores it, and a fourth hydrogen no longer fits.
        Atom c2 = add("C", 20);
        assertEquals(Model.BondStatus.ADDED, model.tryBond(c1, c2));
        assertEquals(Model.BondStatus.DELETED, model.tryBond(c1, c2));
        assertEquals(Model.BondStatus.ADDED, model.tryBond(c1, c2));
        assertEquals(Model.BondStatus.IMPOSSIBLE, model.tryBond(c1, add("H", 30)));
    }

    @Test
    public void addHydrogensFillsOpenValencesOfCarbonNitrogenAndOxygen() {
        Atom c = add("C", 0);
        // The second tryBond on the same C–O pair makes it a double bond; getAtoms().get(1) is
        // that oxygen.
        model.tryBond(c, add("O", 2));
        model.tryBond(c, model.getAtoms().get(1));
        add("N", 4);
        add("Cl", 6);
        // two on the carbon of C=O, three on the nitrogen, none on O or Cl
        assertEquals(5, model.addHydrogens());
        // The counts are 4 + 5 = 9 atoms and 1 + 5 = 6 bonds; the C=O counts as one bond, not two.
        assertEquals("CClH5NO / 82.507, atoms 9, bonds 6", model.getInfo().toString());
        assertEquals(0, model.addHydrogens());
        // A single undo removes all five hydrogens, so addHydrogens records one history step for
        // the whole batch.
        model.undo();
        assertEquals(4, model.getAtoms().size());
    }

    @Test
    public void saveAndLoadKeepAtomsAndBondOrders() throws IOException {
        Atom c1 = add("C", 0.5f);
        Atom c2 = add("C", -0.75f);
        model.tryBond(c1, c2);
        // Three taps on the same pair give a C≡C triple bond; with the single C–H this makes the
        // order total of 4 checked below.
        model.tryBond(c1, c2);
        model.tryBond(c1, c2);
        model.tryBond(c1, add("H", 1.5f));
        File file = folder.newFile("ethyne.mc");
        model.saveMolecule(file);

        // A separate Model proves that loading does not depend on state left in the saving model.
        Model loaded = new Model(new FileInputStream("src/main/assets/config"));
        assertFalse(loaded.isFileInvalid(file));
        loaded.loadMolecule(file);
        assertArrayEquals(model.getPositionsArray(null), loaded.getPositionsArray(null));
        assertArrayEquals(model.getElementsArray(null), loaded.getElementsArray(null));
        assertEquals(model.getInfo().toString(), loaded.getInfo().toString());
        int orders = 0;
        // bond[2] holds the bond order.
        for (int[] bond : loaded.getBondsData(null, null)) {
            orders += bond[2];
        }
        assertEquals(4, orders);
    }

    @Test
    public void isFileInvalidRejectsForeignAndNewerFiles() throws IOException {
        assertTrue(model.isFileInvalid(write("notes.mc", "Shopping list\nmilk\n")));
        assertTrue(model.isFileInvalid(write("empty.mc", "")));
        // The first line must be the app name and the version must not be too new: version 2 is
        // rejected, version 1 is accepted.
        assertTrue(model.isFileInvalid(write("newer.mc", "MolecularConstructor\nFileFormatVersion 2\n")));
        assertFalse(model.isFileInvalid(write("older.mc", "MolecularConstructor\nFileFormatVersion 1\n")));
    }

    @Test
    public void newStepClearsRedoAndHistoryKeepsTwentySteps() {
        // Each state is remembered before its atom is added, so the saved states hold 0 to 24
        // atoms.
        for (int i = 0; i < 25; i++) {
            model.rememberState();
            add("C", i);
        }
        model.undo();
        assertTrue(model.isRedoable());
        // Remembering a new state after an undo clears the redo stack.
        model.rememberState();
        add("H", 0);
        assertFalse(model.isRedoable());
        // After the undo and the new step, the twenty kept states hold 5 to 24 atoms, so undoing
        // all of them ends at 5 atoms.
        while (model.isUndoable()) {
            model.undo();
        }
        // The five oldest steps, with 0 to 4 atoms, are gone
        assertEquals(5, model.getAtoms().size());
    }
}
