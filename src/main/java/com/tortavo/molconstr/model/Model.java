/*
 * Holds an editable molecule as an ordered list of atoms and a set of bonds, together with
 * element, bond-length and stiffness tables that the constructor reads from a text config. Editing
 * calls such as tryBond, addHydrogens and removeSelectedAtom change the structure, while
 * rememberState, undo and redo move whole snapshots between two bounded stacks. nextStep makes one
 * random relaxation sweep: each atom gets a trial shift, which it keeps only if the summed bond,
 * angle, torsion and out-of-plane energies around it drop. Molecules are read from and written to
 * a text format of atom lines followed by index-based bond lines, and the primitive-array getters
 * and loaders flatten the current molecule and its history into arrays and rebuild them.
 */
package com.tortavo.molconstr.model;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.util.SparseArray;

import com.tortavo.molconstr.extra.FixedSizeArrayDeque;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

@SuppressWarnings("WeakerAccess")
public class Model {

    public static final float INITIAL_FLUCTUATION = 1f;

    /**
     * Capacity passed to both the undo and the redo FixedSizeArrayDeque.
     */
    private static final int HISTORY_SIZE = 20;
    /**
     * isFileInvalid requires the first line to equal the program tag exactly, and the second line
     * to be the version tag followed by an integer no greater than FILE_FORMAT_VERSION. So
     * "FileFormatVersion 1" is accepted and "FileFormatVersion 2" is rejected.
     */
    private static final String FILE_HEADER_PROGRAM = "MolecularConstructor";
    private static final String FILE_HEADER_VERSION = "FileFormatVersion";
    private static final int FILE_FORMAT_VERSION = 1;
    /**
     * Keywords that start each atom line and each bond line in the molecule format that
     * saveMolecule writes and insertMolecule reads.
     */
    private static final String FILE_FIELD_ATOM = "Atom";
    private static final String FILE_FIELD_BOND = "Bond";
    /**
     * List order matters: getSelectedElementId and loadMoleculeFromPrimitives use indices into it,
     * and the constructor makes the first entry the default selection. The config must therefore
     * define at least one Element.
     */
    private final List<Element> elements = new ArrayList<>(); // loaded from config
    /**
     * Elements whose angle type calcAngleEnergy forces to trigonal (3). Membership in alwaysSP4 is
     * checked afterwards and forces tetrahedral (4), so an element listed in both ends up
     * tetrahedral.
     */
    private final Set<Element> alwaysSP3 = new CopyOnWriteArraySet<>(); // loaded from config
    private final Set<Element> alwaysSP4 = new CopyOnWriteArraySet<>(); // loaded from config
    /**
     * Index order-1 holds a map from an element pair to its equilibrium bond length, and the
     * constructor creates three maps for orders 1 to 3. A pair missing from a map means bonds of
     * that order between those elements are refused and carry no stretch energy.
     */
    private final List<Map<UnorderedPair<Element>, Float>> bondTypes = new ArrayList<>(); // loaded from config
    /**
     * Only BALL_AND_STICK and STICKS get entries. For SPACE_FILLING, getSphereRadius falls back to
     * the element's own radius and getCylinderRadius returns null.
     */
    private final Map<MolModel, Float> sphereRadius = new HashMap<>();
    private final Map<MolModel, Float> cylinderRadius = new HashMap<>();
    /**
     * Keys read by the energy code are "Distance", "Angle", "OutOfPlane", "TorsionSp2Sp2" and
     * "TorsionSp3Sp3". When a key is missing, the matching energy term is always zero.
     */
    private final Map<String, Float> stiffness = new HashMap<>(); // loaded from config
    /**
     * Ideal bond angles in radians, indexed by angleType - 2: π for linear, 2π/3 for trigonal and
     * acos(-1/3) ≈ 1.911 for tetrahedral.
     */
    private final List<Float> angleTypes = new ArrayList<>(); // calculated
    /**
     * Each entry is a State snapshot. undo pops the newest entry and pushes the live state onto
     * redo, and redo does the reverse.
     */
    private final FixedSizeArrayDeque<State> undo; // the current state is not on the stack
    private final FixedSizeArrayDeque<State> redo;
    private final Random random;
    /**
     * Indices into this list are the atom ids used by bond lines in files, by the primitive arrays
     * and by getSelectedAtomId. undo, redo, addHydrogens and loadMoleculeFromPrimitives replace
     * the whole list object, so a reference obtained earlier from getAtoms keeps pointing at the
     * old list.
     */
    private List<Atom> atoms; // which must not contain duplicates
    /**
     * Bonds are looked up by comparing against a freshly built Bond(A, B) with equals, so the
     * set's duplicate check depends on Bond.equals.
     */
    private Set<Bond> bonds; // which must not contain duplicates
    private MolModel molModel; // user selection
    private Atom selectedAtom; // user selection
    private Element selectedElement; // user selection
    private File selectedMolecule; // user selection
    private boolean axesVisible; // user selection
    private boolean planeVisible; // user selection
    private boolean smallHydrogens = true; // user selection
    private int backgroundColor; // user selection

    /**
     * loadConfig must run before elements.get(0) so that the element list is filled. A
     * NumberFormatException or a missing field in the config propagates out of the constructor,
     * because loadConfig catches only IOException.
     */
    public Model(InputStream configStream) {
        atoms = new CopyOnWriteArrayList<>();
        bonds = new CopyOnWriteArraySet<>();
        loadConfig(configStream);
        undo = new FixedSizeArrayDeque<>(HISTORY_SIZE);
        redo = new FixedSizeArrayDeque<>(HISTORY_SIZE);
        // Insertion order is significant because calcAngleEnergy reads entry angleType - 2.
        angleTypes.add((float) Math.PI); // linear
        angleTypes.add((float) Math.PI * 2f / 3f); // trigonal
        angleTypes.add((float) Math.acos(-1 / 3.)); // tetrahedral
        // SPACE_FILLING is deliberately left out of both maps; see the radius getters.
        sphereRadius.put(MolModel.BALL_AND_STICK, 0.4f);
        sphereRadius.put(MolModel.STICKS, 0.3f);
        cylinderRadius.put(MolModel.BALL_AND_STICK, 0.1f);
        cylinderRadius.put(MolModel.STICKS, 0.3f);
        molModel = MolModel.BALL_AND_STICK;
        selectedAtom = null;
        // Throws IndexOutOfBoundsException when the config defined no Element line.
        selectedElement = elements.get(0);
        // The generator is unseeded, so the relaxation shifts and the added hydrogen directions
        // differ from run to run.
        random = new Random();
    }

    /**
     * Each non-empty line is a keyword followed by whitespace-separated fields. For example,
     * "Element X 1.5 FF0000 2 0.5" gives mass 1.5, colour 0xFF0000, max valence 2 and radius 0.5.
     * Names are resolved when their line is read, so Element lines must come before AlwaysSP3,
     * AlwaysSP4 and Bond lines that mention them. A duplicate element or bond ends the process,
     * and unknown keywords are ignored.
     */
    private void loadConfig(InputStream configStream) {
        BufferedReader br = null;
        try {
            // The three maps must exist before any Bond line is stored. A Bond line whose order is
            // outside 1..3 makes getBondTypes throw IndexOutOfBoundsException.
            bondTypes.add(new HashMap<>()); // single bond
            bondTypes.add(new HashMap<>()); // double bond
            bondTypes.add(new HashMap<>()); // triple bond
            String line;
            br = new BufferedReader(new InputStreamReader(configStream));
            while ((line = br.readLine()) != null) {
                // A whitespace-only line gets past this check, but trimming and splitting it
                // yields [""], which matches no case.
                if (line.length() == 0) continue;
                // The possessive "\\s++" splits on runs of one or more whitespace characters, so
                // columns may be aligned with several spaces.
                String[] words = line.trim().split("\\s++");
                switch (words[0]) {
                    case "Element":
                        String name = words[1];
                        // findElementByName ignores case, so "c" after "C" also counts as a
                        // duplicate.
                        if (findElementByName(name) != null) {
                            System.out.println("Element is already present: " + line);
                            System.exit(0);
                        }
                        float mass = Float.parseFloat(words[2]);
                        // The colour is read as hexadecimal, so "FF8000" gives 0xFF8000.
                        int color = Integer.parseInt(words[3], 16);
                        int maxValence = Integer.parseInt(words[4]);
                        float radius = Float.parseFloat(words[5]);
                        elements.add(new Element(name, radius, color, maxValence, mass));
                        break;
                    case "AlwaysSP3":
                        // Skips every token equal to the keyword and looks up each other token by
                        // element name.
                        for (String word : words) {
                            if (!word.equals(words[0])) {
                                alwaysSP3.add(findElementByName(word));
                            }
                        }
                        break;
                    case "AlwaysSP4":
                        for (String word : words) {
                            if (!word.equals(words[0])) {
                                alwaysSP4.add(findElementByName(word));
                            }
                        }
                        break;
                    case "Bond":
                        int bondsOrder = Integer.parseInt(words[1]);
                        Element elemA = findElementByName(words[2]);
                        Element elemB = findElementByName(words[3]);
                        float dist = Float.parseFloat(words[4]);
                        UnorderedPair<Element> bond = new UnorderedPair<>(elemA, elemB);
                        // Duplicates are checked only within one order's map with
                        // UnorderedPair.equals. The same pair may still appear at other orders,
                        // and that is how double and triple bonds become allowed.
                        for (UnorderedPair<Element> up : getBondTypes(bondsOrder).keySet()) {
                            if (up.equals(bond)) {
                                System.out.println("Bond is already present: " + line);
                                System.exit(0);
                            }
                        }
                        getBondTypes(bondsOrder).put(bond, dist);
                        break;
                    // HashMap.put lets a later line with the same name silently replace an earlier
                    // value, unlike duplicate elements and bonds.
                    case "Stiffness":
                        String word = words[1];
                        float st = Float.parseFloat(words[2]);
                        stiffness.put(word, st);
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isFileInvalid(File file) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            line = br.readLine();
            if (line == null || !line.equals(FILE_HEADER_PROGRAM)) return true;
            line = br.readLine();
            if (line == null) return true;
            // Only the first two tokens are read. A file whose version line lacks a number fails
            // at frags[1] with ArrayIndexOutOfBoundsException, which is not caught here.
            String[] frags = line.trim().split("\\s++");
            if (!frags[0].equals(FILE_HEADER_VERSION)) return true;
            int fileFormatVersion = Integer.parseInt(frags[1]);
            if (fileFormatVersion > FILE_FORMAT_VERSION) return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Replaces the molecule with the file's content at the origin. It records no undo state and
     * drops the atom selection through clear.
     */
    public synchronized void loadMolecule(File file) {
        clear();
        insertMolecule(file, new float[]{0, 0, 0});
    }

    /**
     * Appends the file's atoms after the existing ones and shifts the file's bond indices by the
     * old atom count. For example, with 5 atoms already present, "Bond 0 2" joins atoms 5 and 7.
     * Only IOException is caught, so a malformed number or an out-of-range index propagates to the
     * caller.
     */
    private synchronized void insertMolecule(File file, float[] offset) {
        BufferedReader br = null;
        int atomsOld = atoms.size();
        try {
            String line;
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            // The two header lines are read and discarded without checking; the header check lives
            // in isFileInvalid.
            line = br.readLine(); // program name
            line = br.readLine(); // file format version
            while ((line = br.readLine()) != null) {
                if (line.length() == 0) continue;
                String[] frags = line.trim().split("\\s++");
                switch (frags[0]) {
                    case FILE_FIELD_ATOM:
                        Element element = findElementByName(frags[1]);
                        // Atoms whose element is not in the config are skipped. This continue
                        // moves on to the next line of the file.
                        if (element == null) continue;
                        // Each coordinate gets the matching offset component, which is how
                        // insertSelectedMolecule places a fragment at a chosen point.
                        float xNew = offset[0] + Float.parseFloat(frags[2]);
                        float yNew = offset[1] + Float.parseFloat(frags[3]);
                        float zNew = offset[2] + Float.parseFloat(frags[4]);
                        addAtom(element, new float[]{xNew, yNew, zNew});
                        break;
                    case FILE_FIELD_BOND:
                        int indexA = Integer.parseInt(frags[1]);
                        int indexB = Integer.parseInt(frags[2]);
                        Atom atomA = atoms.get(indexA + atomsOld);
                        Atom atomB = atoms.get(indexB + atomsOld);
                        // Only the first letter of the optional fourth field counts, in either
                        // case: D gives order 2, T gives 3, and anything else, such as S, or no
                        // field gives 1.
                        int order = 1;
                        if (frags.length > 3) {
                            //noinspection ConstantConditions
                            if (frags[3].matches("[Dd].*")) order = 2;
                            //noinspection ConstantConditions
                            if (frags[3].matches("[Tt].*")) order = 3;
                        }
                        // Bonds that the config does not allow at that order, or that would exceed
                        // either atom's valence, are dropped without notice.
                        if (isBondPossible(atomA, atomB, order)) {
                            addBond(atomA, atomB, order);
                        }
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the file last set through setSelectedMolecule or loadMoleculeFromPrimitives and
     * records no undo state.
     */
    public synchronized void insertSelectedMolecule(float[] offset) {
        insertMolecule(selectedMolecule, offset);
    }

    /**
     * Writes atoms in list order and bonds as indices into that list, so the reader can rebuild
     * the bonds after all atoms are loaded. Numbers use Locale.US so the decimal separator is
     * always a dot. Returns false when the file could not be written.
     */
    public synchronized boolean saveMolecule(File file) {
        BufferedWriter bw = null;
        // Stays true unless a write or the final close throws.
        boolean saved = true;
        try {
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(FILE_HEADER_PROGRAM);
            bw.newLine();
            bw.write(FILE_HEADER_VERSION + " " + FILE_FORMAT_VERSION);
            bw.newLine();
            // The blank line separates the header from the atom lines; the reader skips empty
            // lines.
            bw.newLine();
            for (Atom atom : atoms) {
                String elemName = atom.getElement().getName();
                Vector3f pos = atom.getPosition();
                // Produces lines such as "Atom C    1.250   -0.500    0.000", with each coordinate
                // at width 8 and three decimals.
                bw.write(String.format(Locale.US, "%s %s %8.3f %8.3f %8.3f", FILE_FIELD_ATOM, elemName, pos.x, pos.y, pos.z));
                bw.newLine();
            }
            bw.newLine();
            // Indexed by order - 1, so a bond order outside 1..3 would throw here.
            Character[] bondChars = {'S', 'D', 'T'};
            for (Bond bond : bonds) {
                // Bond ends are located with indexOf, so the indices written match the order in
                // which atoms were just written.
                int indA = atoms.indexOf(bond.getA());
                int indB = atoms.indexOf(bond.getB());
                Character bondChar = bondChars[bond.getOrder() - 1];
                bw.write(String.format(Locale.US, "%s %d %d %c", FILE_FIELD_BOND, indA, indB, bondChar));
                bw.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        } finally {
            try {
                if (bw != null) bw.close();
            } catch (IOException e) {
                e.printStackTrace();
                saved = false;
            }
        }
        return saved;
    }

    /**
     * Reads atoms from fixed-column ATOM lines in coordsFile, then Bond lines from bondsFile whose
     * indices count only the atoms actually added. It records no undo state.
     */
    public synchronized void loadMoleculeLegacy(File coordsFile, File bondsFile) {
        clear();
        BufferedReader br = null;
        try {
            String line;
            br = new BufferedReader(new InputStreamReader(new FileInputStream(coordsFile)));
            while ((line = br.readLine()) != null) {
                if (!line.startsWith("ATOM")) continue;
                // Characters 12-13 hold the element symbol and 30-53 hold three 8-character
                // coordinates. A shorter ATOM line throws StringIndexOutOfBoundsException, which
                // is not caught.
                String symbol = line.substring(12, 14).trim();
                Element element = findElementByName(symbol);
                if (element == null) continue;
                float x = Float.parseFloat(line.substring(30, 38));
                float y = Float.parseFloat(line.substring(38, 46));
                float z = Float.parseFloat(line.substring(46, 54));
                addAtom(element, new float[]{x, y, z});
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Resetting the reader makes the second finally close only a reader opened for bondsFile,
        // not the already-closed coordinates reader.
        br = null;
        try {
            String line;
            br = new BufferedReader(new InputStreamReader(new FileInputStream(bondsFile)));
            while ((line = br.readLine()) != null) {
                if (line.length() == 0) continue;
                String[] frags = line.trim().split("\\s++");
                if (frags[0].equals("Bond")) {
                    int indexA = Integer.parseInt(frags[1]);
                    int indexB = Integer.parseInt(frags[2]);
                    int order = 1;
                    if (frags.length > 3) {
                        //noinspection ConstantConditions
                        if (frags[3].matches("[Dd].*")) order = 2;
                        //noinspection ConstantConditions
                        if (frags[3].matches("[Tt].*")) order = 3;
                    }
                    // Indices are absolute positions in the atom list; unlike insertMolecule, no
                    // offset is added.
                    Atom atomA = atoms.get(indexA);
                    Atom atomB = atoms.get(indexB);
                    if (isBondPossible(atomA, atomB, order)) {
                        addBond(atomA, atomB, order);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the current atom list and bond set in place. The undo and redo stacks and the other
     * selections stay as they are.
     */
    public synchronized void clear() {
        atoms.clear();
        bonds.clear();
        selectedAtom = null;
    }

    public Color3f getDefaultBondColor() {
        // A new object is built on each call, so callers may change it freely.
        return new Color3f(1, 1, 1);
    }

    /**
     * Uses the model's fixed radius, or the element's own radius when the model has none
     * (SPACE_FILLING). Hydrogen in ball-and-stick is then scaled by 0.75 when small hydrogens are
     * on, so 0.4 becomes 0.3.
     */
    public Float getSphereRadius(Element element) {
        Float radius = sphereRadius.get(molModel);
        if (radius == null) {
            radius = element.getRadius();
        }
        // Hydrogen is looked up by name on every call. If the config has no "H", the lookup
        // returns null and no atom is scaled.
        if (molModel == MolModel.BALL_AND_STICK && element.equals(findElementByName("H")) && isSmallHydrogens()) {
            radius *= 0.75f;
        }
        return radius;
    }

    public Float getCylinderRadius() {
        // Returns null for SPACE_FILLING, which has no cylinder entry.
        return cylinderRadius.get(molModel);
    }

    /**
     * Linear search that ignores case and returns the first match, or null when no element has
     * that name.
     */
    public Element findElementByName(String name) {
        for (Element element : elements) {
            if (element.getName().equalsIgnoreCase(name)) {
                return element;
            }
        }
        return null;
    }

    /**
     * A null argument means the live atom list. Row i receives a copy of atom i's x, y and z, so
     * later changes to the atoms do not reach the array.
     */
    public synchronized float[][] getPositionsArray(List<Atom> atoms) {
        if (atoms == null) atoms = this.atoms;
        float[][] data = new float[atoms.size()][3];
        for (int i = 0; i < atoms.size(); i++) {
            atoms.get(i).getPosition().get(data[i]);
        }
        return data;
    }

    public synchronized String[] getElementsArray(List<Atom> atoms) {
        if (atoms == null) atoms = this.atoms;
        String[] data = new String[atoms.size()];
        for (int i = 0; i < atoms.size(); i++) {
            data[i] = atoms.get(i).getElement().getName();
        }
        return data;
    }

    /**
     * Each row is {index of A, index of B, order}; for example, {0, 3, 2} is a double bond between
     * atoms 0 and 3. An end that is not in the given list gets index -1.
     */
    public synchronized int[][] getBondsData(Set<Bond> bonds, List<Atom> atoms) {
        if (bonds == null) bonds = this.bonds;
        if (atoms == null) atoms = this.atoms;
        int[][] data = new int[bonds.size()][3];
        Iterator<Bond> iterator = bonds.iterator();
        for (int i = 0; i < bonds.size(); i++) {
            Bond bond = iterator.next();
            data[i][0] = atoms.indexOf(bond.getA());
            data[i][1] = atoms.indexOf(bond.getB());
            data[i][2] = bond.getOrder();
        }
        return data;
    }

    /**
     * Returns -1 when nothing is selected or the selected atom is not in the current list.
     */
    public int getSelectedAtomId() {
        return atoms.indexOf(selectedAtom);
    }

    public int getSelectedElementId() {
        return elements.indexOf(selectedElement);
    }

    /**
     * Rebuilds the molecule from the arrays produced by getPositionsArray, getElementsArray and
     * getBondsData, with -1 meaning no selected atom or element. Bonds pass through a HashSet
     * first, so their order may differ from bondsData. Undo history is not touched.
     */
    public synchronized void loadMoleculeFromPrimitives(
                                                         float[][] matData, String[] elemData, int[][] bondsData, int atomId, int elemId, File selectedMolecule) {
        List<Atom> atoms = new ArrayList<>();
        for (int i = 0; i < matData.length; i++) {
            atoms.add(new Atom(findElementByName(elemData[i]), matData[i]));
        }
        this.atoms = new CopyOnWriteArrayList<>(atoms);
        Set<Bond> bonds = new HashSet<>();
        for (int[] bondData : bondsData) {
            bonds.add(new Bond(this.atoms.get(bondData[0]), this.atoms.get(bondData[1]), bondData[2]));
        }
        this.bonds = new CopyOnWriteArraySet<>(bonds);
        selectedAtom = atomId == -1 ? null : this.atoms.get(atomId);
        selectedElement = elemId == -1 ? null : elements.get(elemId);
        this.selectedMolecule = selectedMolecule;
    }

    /**
     * Neither addAtom overload records undo state; the public one uses the currently selected
     * element.
     */
    private synchronized void addAtom(Element element, float[] position) {
        atoms.add(new Atom(element, position));
    }

    public synchronized void addAtom(float[] position) {
        atoms.add(new Atom(selectedElement, position));
    }

    /**
     * A null order picks the lowest order the config defines for the element pair. For a pair
     * listed at orders 2 and 3, that gives 2.
     */
    private synchronized void addBond(Atom atomA, Atom atomB, Integer order) {
        Bond bond = new Bond(atomA, atomB);
        if (order == null) {
            UnorderedPair<Element> unordPair = new UnorderedPair<>(atomA.getElement(),
                    atomB.getElement());
            order = getLowestBondsOrder(unordPair);
        }
        bonds.add(bond);
        bond.setOrder(order);
    }

    /**
     * One call per tap cycles a pair through its bond states. No bond gives a new bond at the
     * lowest allowed order (ADDED). An existing bond is raised one order if allowed, returning
     * SINGLE, DOUBLE or TRIPLE through valueOf(order). Otherwise the bond is removed (DELETED).
     * IMPOSSIBLE leaves the model and history unchanged.
     */
    public synchronized BondStatus tryBond(Atom atomA, Atom atomB) {
        Bond bond = findBond(atomA, atomB);
        if (bond == null) {
            if (isBondPossible(atomA, atomB, null)) {
                rememberState();
                addBond(atomA, atomB, null);
                return BondStatus.ADDED;
            }
            return BondStatus.IMPOSSIBLE;
        }
        // The snapshot is taken before the existing bond is changed or removed, so undo returns to
        // the previous order.
        rememberState();
        int order = bond.getOrder();
        order++;
        if (isBondPossible(atomA, atomB, order)) {
            bond.setOrder(order);
            // The first three status codes equal bond orders 1 to 3, so the new order maps
            // straight to SINGLE, DOUBLE or TRIPLE.
            return BondStatus.valueOf(order);
        }
        bonds.remove(bond);
        return BondStatus.DELETED;
    }

    /**
     * Allowed when the pair is configured at that order (or at some order when order is null) and
     * each atom's other bonds plus the new order fit its max valence. For example, a valence-4
     * atom whose other bonds sum to 3 accepts order 1 (3+1=4) but rejects order 2 (3+2=5).
     */
    private boolean isBondPossible(Atom atomA, Atom atomB, Integer order) {
        UnorderedPair<Element> unordPair = new UnorderedPair<>(atomA.getElement(), atomB.getElement());
        if (order == null) {
            order = getLowestBondsOrder(unordPair);
            if (order == 0) return false;
        } else {
            // Catches orders above the configured range before getBondTypes would throw, which is
            // how tryBond deletes a bond after its highest order.
            if (order > bondTypes.size()) return false;
            if (!getBondTypes(order).containsKey(unordPair)) return false;
        }
        int mvA = atomA.getElement().getMaxValence();
        int mvB = atomB.getElement().getMaxValence();
        Bond possibleBond = new Bond(atomA, atomB);
        int currentBondSumA = 0;
        int currentBondSumB = 0;
        for (Bond iterBond : bonds) {
            // Skipping the bond between the same pair keeps its current order out of the sums, so
            // upgrading single to double compares the other bonds + 2 with the valence.
            if (iterBond.equals(possibleBond)) continue;
            Atom shared = possibleBond.getSharedElement(iterBond);
            if (shared == atomA) {
                currentBondSumA += iterBond.getOrder();
            } else if (shared == atomB) {
                currentBondSumB += iterBond.getOrder();
            } else {
                continue;
            }
            // Once an end's other bonds already fill its valence, any order of at least 1 would
            // exceed it, so the scan stops early.
            if (currentBondSumA == mvA) return false;
            if (currentBondSumB == mvB) return false;
        }
        return currentBondSumA + order <= mvA && currentBondSumB + order <= mvB;
    }

    /**
     * Tries orders 1, 2 and 3 in turn and returns the first one whose map holds the pair, or 0
     * when the pair is configured at no order.
     */
    private int getLowestBondsOrder(UnorderedPair<Element> pair) {
        int order = 1;
        while (true) {
            if (order > bondTypes.size()) return 0;
            if (getBondTypes(order).containsKey(pair)) return order;
            order++;
        }
    }

    private Bond findBond(Atom atomA, Atom atomB) {
        Bond bond = new Bond(atomA, atomB);
        for (Bond iterBond : bonds) {
            if (iterBond.equals(bond)) return iterBond;
        }
        return null;
    }

    /**
     * Looks at every other bond touching either end of the given bond and groups it by the element
     * of its far atom. Within a group, the last bond found wins. Carbon is preferred, then any
     * non-H, non-C element, then hydrogen. The result is null when no other bond touches the given
     * bond.
     */
    public Bond findConjugatedBond(Bond bond) {
        Bond singleH = null, singleC = null, singleO = null, doubleO = null;
        Bond chosen;
        Element hydrogen = findElementByName("H");
        Element carbon = findElementByName("C");
        for (Bond iterBond : bonds) {
            if (iterBond.equals(bond)) continue;
            Atom shared = iterBond.getSharedElement(bond);
            if (shared == null) continue;
            Atom exclusive = iterBond.getPartner(shared);
            Element elem = exclusive.getElement();
            if (elem == hydrogen) {
                singleH = iterBond;
            } else if (elem == carbon) {
                singleC = iterBond;
            } else {
                singleO = iterBond;
            }
        }
        if (singleC != null) {
            chosen = singleC;
        } else if (singleO != null) {
            chosen = singleO;
        } else if (singleH != null) {
            chosen = singleH;
        } else {
            chosen = doubleO;
        }
        return chosen;
    }

    /**
     * Bonds go first so that no bond keeps a reference to the removed atom. No undo state is
     * recorded here.
     */
    public synchronized void removeSelectedAtom() {
        removeSelectedAtomBonds();
        atoms.remove(selectedAtom);
        selectedAtom = null;
    }

    public synchronized void setSelectedAtomElement(Element element) {
        if (selectedAtom == null) return;
        // All bonds of the atom are dropped, since they may not suit the new element's valence or
        // configured pairs.
        removeSelectedAtomBonds();
        selectedAtom.setElement(element);
    }

    /**
     * Gathering the matches first lets removeAll rebuild the copy-on-write set once instead of
     * once per bond.
     */
    private void removeSelectedAtomBonds() {
        List<Bond> selectedBonds = new ArrayList<>();
        for (Bond iterBond : bonds) {
            if (iterBond.contains(selectedAtom)) {
                selectedBonds.add(iterBond);
            }
        }
        bonds.removeAll(selectedBonds);
    }

    /**
     * For each atom in list order, draws a shift with each component in [-step/2, step/2) and sums
     * every energy term that involves the atom, with and without the shift. The shift is applied
     * only if the total drops. Moves take effect at once, so later atoms see the updated
     * positions. For example, step 0.1 gives shift components in [-0.05, 0.05).
     */
    public synchronized void nextStep(float step) {
        Vector3f distortion = new Vector3f();
        for (Atom atom : this.atoms) {
            // nextFloat lies in [0, 1), so each component starts in [-0.5, 0.5) before scaling.
            distortion.set(random.nextFloat() - 0.5f, random.nextFloat() - 0.5f, random.nextFloat() - 0.5f);
            distortion.scale(step);
            float energyIfStays = 0; // the energy if the atom remains
            float energyIfMoves = 0; // the energy if the atom moves
            // Only bonds that contain the atom change length when it moves.
            for (Bond bond : bonds) {
                if (!bond.contains(atom)) continue;
                energyIfStays += calcBondEnergy(bond);
                energyIfMoves += calcBondEnergy(bond, atom, distortion);
            }
            // The neighbour count is the atom's coordination, which calcAngleEnergy turns into the
            // angle type.
            List<Atom> neighbours = findNeighbours(atom);
            // Each unordered pair of neighbours forms one angle centred on the atom, together with
            // the torsions through the bond from the atom to either neighbour.
            for (int i = 0; i < neighbours.size(); i++) {
                for (int j = i + 1; j < neighbours.size(); j++) {
                    List<Atom> atoms1 = new ArrayList<>();
                    atoms1.add(neighbours.get(i));
                    atoms1.add(atom);
                    atoms1.add(neighbours.get(j));
                    energyIfStays += calcAngleEnergy(atoms1, neighbours.size());
                    // The moved index picks which atom in the list gets the trial shift; here the
                    // centre atom is at index 1 of (neighbour i, atom, neighbour j).
                    energyIfMoves += calcAngleEnergy(atoms1, neighbours.size(), 1, distortion);
                    // torsions around the atom <-> neighbour j and atom <-> neighbour i bonds
                    atoms1.add(null);
                    // Builds (neighbour i, atom, neighbour j, k) for each neighbour k of neighbour
                    // j other than the atom; the atom stays at index 1.
                    for (Atom neighbourj : findNeighbours(neighbours.get(j))) {
                        if (neighbourj.equals(atom)) continue;
                        atoms1.set(3, neighbourj);
                        energyIfStays += calcTorsionEnergy(atoms1);
                        energyIfMoves += calcTorsionEnergy(atoms1, 1, distortion);
                    }
                    // Drops the fourth slot so the list can be reused for torsions in the other
                    // direction.
                    atoms1.remove(3);
                    // Prepends a slot so the list becomes (x, i, atom, j); the moved atom is now
                    // at index 2, which is why the moved id passed is 2.
                    atoms1.add(0, null);
                    for (Atom neighbouri : findNeighbours(neighbours.get(i))) {
                        if (neighbouri.equals(atom)) continue;
                        atoms1.set(0, neighbouri);
                        energyIfStays += calcTorsionEnergy(atoms1);
                        energyIfMoves += calcTorsionEnergy(atoms1, 2, distortion);
                    }
                }
            }
            // Second pass: angles where the atom is an end, (atom, neighbour i, j), scored with
            // neighbour i's coordination, and torsions (atom, i, j, next) where the atom is the
            // first atom.
            for (int i = 0; i < neighbours.size(); i++) {
                Atom neighbouri = neighbours.get(i);
                List<Atom> next = findNeighbours(neighbouri);
                for (int j = 0; j < next.size(); j++) {
                    Atom neighbourj = next.get(j);
                    if (neighbourj == atom) continue;
                    List<Atom> atoms1 = new ArrayList<>();
                    atoms1.add(atom);
                    atoms1.add(neighbouri);
                    atoms1.add(neighbourj);
                    energyIfStays += calcAngleEnergy(atoms1, next.size());
                    energyIfMoves += calcAngleEnergy(atoms1, next.size(), 0, distortion);
                    // rotation around neighbour i <-> neighbour j axis
                    atoms1.add(null);
                    for (Atom nextNeighbour : findNeighbours(neighbourj)) {
                        if (nextNeighbour.equals(neighbouri)) continue;
                        atoms1.set(3, nextNeighbour);
                        energyIfStays += calcTorsionEnergy(atoms1);
                        // The moved atom is first in (atom, i, j, next), hence moved id 0.
                        energyIfMoves += calcTorsionEnergy(atoms1, 0, distortion);
                    }
                }
            }
            // A trigonal carbon centre is scored by the distance of the atom from the plane of its
            // three neighbours; the atom is last in the list, so its index is 3.
            if (needsOutOfPlane(atom)) {
                List<Atom> atoms1 = new ArrayList<>(neighbours);
                atoms1.add(atom);
                energyIfStays += calcOutOfPlaneEnergy(atoms1);
                energyIfMoves += calcOutOfPlaneEnergy(atoms1, 3, distortion);
            }
            // The atom can also move a neighbouring trigonal carbon out of the plane its three
            // neighbours span, one of which is this atom.
            for (Atom neighbour : neighbours) {
                if (needsOutOfPlane(neighbour)) {
                    List<Atom> atoms1 = new ArrayList<>(findNeighbours(neighbour));
                    atoms1.add(neighbour);
                    energyIfStays += calcOutOfPlaneEnergy(atoms1);
                    // Here the moving atom is one of the neighbour's neighbours, so its own index
                    // in the list marks the moved atom.
                    energyIfMoves += calcOutOfPlaneEnergy(atoms1, atoms1.indexOf(atom), distortion);
                }
            }
            // Strictly lower only: equal energies keep the atom still, so when every stiffness is
            // missing nothing moves.
            if (energyIfMoves < energyIfStays) {
                moveAtom(atom, distortion);
            }
        }
    }

    /**
     * Total energy of the current molecule. Each bond adds its stretch and the torsions of every
     * neighbour pair across it, and each atom adds the angles between its neighbour pairs and any
     * out-of-plane term.
     */
    public synchronized float getEnergy() {
        float energy = 0;
        List<Atom> atoms1 = new ArrayList<>();
        for (Bond bond : bonds) {
            energy += calcBondEnergy(bond);
            Atom atomA = bond.getA();
            Atom atomB = bond.getB();
            List<Atom> neighboursA = findNeighbours(atomA);
            List<Atom> neighboursB = findNeighbours(atomB);
            for (Atom neighbourA : neighboursA) {
                if (neighbourA.equals(atomB)) continue;
                for (Atom neighbourB : neighboursB) {
                    if (neighbourB.equals(atomA)) continue;
                    atoms1.clear();
                    atoms1.add(neighbourA);
                    atoms1.add(atomA);
                    atoms1.add(atomB);
                    atoms1.add(neighbourB);
                    energy += calcTorsionEnergy(atoms1);
                }
            }
        }
        for (Atom atom : atoms) {
            List<Atom> neighbours = findNeighbours(atom);
            for (int i = 0; i < neighbours.size(); i++) {
                for (int j = i + 1; j < neighbours.size(); j++) {
                    atoms1.clear();
                    atoms1.add(neighbours.get(i));
                    atoms1.add(atom);
                    atoms1.add(neighbours.get(j));
                    energy += calcAngleEnergy(atoms1, neighbours.size());
                }
            }
            if (needsOutOfPlane(atom)) {
                // A new list is needed here because the out-of-plane list includes all neighbours;
                // the next atom's clear() empties this one.
                atoms1 = new ArrayList<>(neighbours);
                atoms1.add(atom);
                energy += calcOutOfPlaneEnergy(atoms1);
            }
        }
        return energy;
    }

    /**
     * Energy at the atoms' current positions, with no trial shift.
     */
    private float calcBondEnergy(Bond bond) {
        return calcBondEnergy(bond, null, null);
    }

    /**
     * Harmonic stretch energy k·(|AB| - r0)². movedAtom is either an end of the bond or, when
     * null, indexOf gives -1, which is harmless only because distortion is then also null.
     */
    private float calcBondEnergy(Bond bond, Atom movedAtom, Vector3f distortion) {
        // atoms will always be of length 2
        List<Atom> atoms = new ArrayList<>();
        atoms.add(bond.getA());
        atoms.add(bond.getB());
        List<Vector3f> pos = getPositionsFromAtomList(atoms, atoms.indexOf(movedAtom), distortion);
        Vector3f diff = new Vector3f();
        diff.sub(pos.get(0), pos.get(1));
        UnorderedPair<Element> unordPair = new UnorderedPair<>(bond.getA().getElement(),
                bond.getB().getElement());
        // The bond's own order selects the length table. A pair missing there, for instance from
        // loaded primitive data, contributes 0.
        Float eqLength = getBondTypes(bond.getOrder()).get(unordPair);
        if (eqLength == null) return 0;
        Float distanceStiffness = stiffness.get("Distance");
        if (distanceStiffness == null) return 0;
        // For example, stiffness 100, equilibrium length 1.54 and actual length 1.64 give 100 ·
        // 0.1² = 1.0.
        float dist = diff.length() - eqLength;
        return distanceStiffness * dist * dist;
    }

    /**
     * Valid for orders 1 to 3; any other order throws IndexOutOfBoundsException.
     */
    private Map<UnorderedPair<Element>, Float> getBondTypes(int order) {
        return bondTypes.get(order - 1);
    }

    /**
     * Energy of the angle at its current positions; the index 0 is ignored because no shift is
     * given.
     */
    private float calcAngleEnergy(List<Atom> atoms, int nNearest) {
        return calcAngleEnergy(atoms, nNearest, 0, null);
    }

    /**
     * The list is (A, B, C) with the angle at B. Both callers pass a coordination of at least 2,
     * because each angle has two distinct neighbours of its centre, so angleType - 2 is never
     * negative.
     */
    private float calcAngleEnergy(List<Atom> atoms, int nNearest, int movedId, Vector3f distortion) {
        List<Vector3f> pos = getPositionsFromAtomList(atoms, movedId, distortion);
        Atom atomChosen = atoms.get(1);
        Element elemChosen = atomChosen.getElement();
        Vector3f vAB = new Vector3f();
        Vector3f vBC = new Vector3f();
        vAB.sub(pos.get(0), pos.get(1));
        vBC.sub(pos.get(2), pos.get(1));
        vAB.normalize();
        vBC.normalize();

        // 2 for linear angle
        // 3 for trigonal angle
        // 4 for tetrahedral angle
        int angleType = nNearest > 4 ? 4 : nNearest;
        if (alwaysSP3.contains(elemChosen)) {
            angleType = 3;
        }
        if (alwaysSP4.contains(elemChosen)) {
            angleType = 4;
        }
        // Nitrogen is refined last, after any AlwaysSP3 or AlwaysSP4 override, using its
        // bond-order sum.
        if (elemChosen.equals(findElementByName("N"))) {
            angleType = getAngleTypeForNitrogen(angleType, atomChosen);
        }
        Float angleStiffness = stiffness.get("Angle");
        if (angleStiffness == null) return 0;
        // Vector3f.angle returns radians in [0, π]. For example, a trigonal centre measured at
        // 1.994 against ideal 2.094 gives diff -0.1 and energy stiffness · 0.01.
        float diffang = vAB.angle(vBC) - angleTypes.get(angleType - 2);
        return angleStiffness * diffang * diffang;
    }

    /**
     * Changes nothing unless the nitrogen's bond orders sum to 3. With two neighbours (one double
     * and one single bond), linear becomes trigonal. With three single bonds, trigonal becomes
     * tetrahedral unless the atom is in a small ring that contains a double bond.
     */
    private int getAngleTypeForNitrogen(int angleType, Atom atom) {
        int currentBondSum = 0;
        List<Bond> bonds = findBonds(atom);
        for (Bond bond : bonds) {
            currentBondSum += bond.getOrder();
        }
        if (currentBondSum == 3) {
            if (angleType == 2) {
                angleType = 3;
            } else if (angleType == 3 && !cycleWithDoubleBond(atom)) {
                angleType = 4;
            }
        }
        return angleType;
    }

    /**
     * Starts a bounded walk along each of the atom's bonds and reports whether any walk closes
     * back on the atom through a double bond.
     */
    private boolean cycleWithDoubleBond(Atom atom) {
        List<Bond> bonds = findBonds(atom);
        for (Bond bond : bonds) {
            if (tryNextBond(atom, atom, bond, new ArrayDeque<>())) return true;
        }
        return false;
    }

    /**
     * Depth-first walk that holds the bonds taken so far in the deque, except the one being
     * followed now. It succeeds when the walk reaches start again and a bond already on the path
     * is double. The check at size 6 means the closing step happens with at most 5 bonds pushed,
     * so only rings of up to six bonds are found.
     */
    private boolean tryNextBond(Atom start, Atom previous, Bond bond, Deque<Bond> bonds) {
        if (bonds.size() == 6) return false;
        Atom currentAtom = bond.getPartner(previous);
        if (currentAtom.equals(start)) {
            for (Bond b : bonds) {
                if (b.getOrder() == 2) return true;
            }
        } else {
            bonds.push(bond);
            List<Bond> bondsNext = findBonds(currentAtom);
            // findBonds returns a fresh list, so removing the incoming bond only stops the walk
            // from turning straight back along it.
            bondsNext.remove(bond);
            for (Bond bondNext : bondsNext) {
                if (tryNextBond(start, currentAtom, bondNext, bonds)) return true;
            }
            // Pops on backtrack so the deque again holds only the current path.
            bonds.pop();
        }
        return false;
    }

    /**
     * Only a carbon with exactly three bonded neighbours gets the out-of-plane term. Because of
     * that, the lists built for calcOutOfPlaneEnergy always hold four atoms.
     */
    private boolean needsOutOfPlane(Atom atom) {
        boolean trigonal = findNeighbours(atom).size() == 3;
        boolean carbon = atom.getElement().equals(findElementByName("C"));
        return trigonal && carbon;
    }

    private float calcOutOfPlaneEnergy(List<Atom> atoms) {
        return calcOutOfPlaneEnergy(atoms, 0, null);
    }

    /**
     * The list is (three neighbours, centre). The vectors from neighbour 0 to neighbours 1 and 2
     * span the plane, their normalized cross product is its normal, and the dot product with the
     * vector to the centre is the centre's signed height above the plane. The copied vectors are
     * reused in place. For example, height 0.2 and stiffness 10 give 0.4.
     */
    private float calcOutOfPlaneEnergy(List<Atom> atoms, int movedId, Vector3f distortion) {
        List<Vector3f> pos = getPositionsFromAtomList(atoms, movedId, distortion);
        Vector3f vCBmA = pos.get(1);
        vCBmA.sub(pos.get(0));
        Vector3f vCDmA = pos.get(2);
        vCDmA.sub(pos.get(0));
        Vector3f vCmA = pos.get(3);
        vCmA.sub(pos.get(0));
        pos.get(0).cross(vCBmA, vCDmA);
        pos.get(0).normalize();
        float diff = pos.get(0).dot(vCmA);
        Float outOfPlaneStiffness = stiffness.get("OutOfPlane");
        if (outOfPlaneStiffness == null) return 0;
        return outOfPlaneStiffness * diff * diff;
    }

    private float calcTorsionEnergy(List<Atom> atoms) {
        return calcTorsionEnergy(atoms, 0, null);
    }

    /**
     * Scored only when both middle atoms have 3 neighbours each, using k(1 - cos 2φ), or 4 each,
     * using k(1 + cos 3φ). φ is the angle between the normals of the planes (A,B,C) and (B,C,D). A
     * sp2 pair thus costs 0 at φ = 0 or π and 2k at φ = π/2. A sp3 pair costs 0 at φ = π/3 or π.
     * Any mixed pair contributes 0.
     */
    private float calcTorsionEnergy(List<Atom> atoms, int movedId, Vector3f distortion) {
        int nNearestB = findNeighbours(atoms.get(1)).size();
        int nNearestC = findNeighbours(atoms.get(2)).size();
        // sp2-sp2 or sp3-sp3
        int hybridization;
        if (nNearestB == 3 && nNearestC == 3) {
            hybridization = 3;
        } else if (nNearestB == 4 && nNearestC == 4) {
            hybridization = 4;
        } else {
            return 0; // any other combination
        }
        List<Vector3f> pos = getPositionsFromAtomList(atoms, movedId, distortion);
        Vector3f vAB = new Vector3f();
        Vector3f vBC = new Vector3f();
        Vector3f vCD = new Vector3f();
        Vector3f vNo1 = new Vector3f();
        Vector3f vNo2 = new Vector3f();
        vAB.sub(pos.get(1), pos.get(0));
        vBC.sub(pos.get(2), pos.get(1));
        vCD.sub(pos.get(3), pos.get(2));
        vNo1.cross(vAB, vBC);
        vNo2.cross(vBC, vCD);
        vNo1.normalize();
        vNo2.normalize();
        float angle = vNo1.angle(vNo2);
        float torsion;
        if (hybridization == 3) {
            Float torsionSp2Sp2Stiffness = stiffness.get("TorsionSp2Sp2");
            if (torsionSp2Sp2Stiffness == null) return 0;
            torsion = torsionSp2Sp2Stiffness * (1 - (float) Math.cos(2 * angle));
        } else {
            Float torsionSp3Sp3Stiffness = stiffness.get("TorsionSp3Sp3");
            if (torsionSp3Sp3Stiffness == null) return 0;
            torsion = torsionSp3Sp3Stiffness * (1 + (float) Math.cos(3 * angle));
        }
        return torsion;
    }

    /**
     * Returns copies of the positions so a trial distortion never touches the real atoms. Only the
     * entry at movedId is shifted.
     */
    private List<Vector3f> getPositionsFromAtomList(List<Atom> atoms, int movedId, Vector3f distortion) {
        // Copies come back in the same order as the atom list, so indices match the callers' atom
        // lists.
        List<Vector3f> positions = new ArrayList<>();
        for (Atom atom : atoms) {
            positions.add(new Vector3f(atom.getPosition()));
        }
        if (distortion != null) positions.get(movedId).add(distortion);
        return positions;
    }

    /**
     * Scans every bond, so each call costs time proportional to the bond count; nextStep calls it
     * many times per atom.
     */
    private List<Atom> findNeighbours(Atom atom) {
        List<Atom> neighbours = new ArrayList<>();
        for (Bond iterBond : bonds) {
            if (iterBond.contains(atom)) {
                neighbours.add(iterBond.getPartner(atom));
            }
        }
        return neighbours;
    }

    private List<Bond> findBonds(Atom atom) {
        List<Bond> bondsFound = new ArrayList<>();
        for (Bond iterBond : bonds) {
            if (iterBond.contains(atom)) {
                bondsFound.add(iterBond);
            }
        }
        return bondsFound;
    }

    /**
     * Called before an edit. Redo is cleared because the redo entries no longer follow from the
     * new state.
     */
    public synchronized void rememberState() {
        undo.push(State.create(atoms, bonds));
        redo.clear();
    }

    /**
     * The selection is cleared because the installed snapshot replaces the atom list, and the old
     * selected atom would not be in it. The current state goes to redo before the popped snapshot
     * is installed.
     */
    public synchronized void undo() {
        if (undo.isEmpty()) return;
        setSelectedAtom(null);
        redo.push(State.create(atoms, bonds));
        State top = undo.pop();
        top = top.copy();
        atoms = top.atoms;
        bonds = top.bonds;
    }

    /**
     * Mirror of undo: the current state goes onto the undo stack and a copy of the newest redo
     * snapshot becomes live.
     */
    public synchronized void redo() {
        if (redo.isEmpty()) return;
        setSelectedAtom(null);
        undo.push(State.create(atoms, bonds));
        State top = redo.pop();
        top = top.copy();
        atoms = top.atoms;
        bonds = top.bonds;
    }

    public boolean isUndoable() {
        return !undo.isEmpty();
    }

    public boolean isRedoable() {
        return !redo.isEmpty();
    }

    /**
     * id 1 selects the undo stack and any other value selects redo. Row k holds the k-th snapshot
     * in the deque's head-to-tail iteration order, which loadUndoFromPrimitives restores with
     * addLast.
     */
    public float[][][] getUndoPositionsArray(int id) {
        Deque<State> undoStack;
        if (id == 1) {
            undoStack = undo;
        } else {
            undoStack = redo;
        }
        float[][][] undoPositions = new float[undoStack.size()][][];
        int index = 0;
        for (State state : undoStack) {
            undoPositions[index++] = getPositionsArray(state.atoms);
        }
        return undoPositions;
    }

    /**
     * Same stack choice and order as getUndoPositionsArray, with each row listing the element
     * names of one snapshot.
     */
    public String[][] getUndoElementsArray(int id) {
        Deque<State> undoStack;
        if (id == 1) {
            undoStack = undo;
        } else {
            undoStack = redo;
        }
        String[][] undoElements = new String[undoStack.size()][];
        int index = 0;
        for (State state : undoStack) {
            undoElements[index++] = getElementsArray(state.atoms);
        }
        return undoElements;
    }

    /**
     * Bond rows index into each snapshot's own atom list, not the live one.
     */
    public int[][][] getUndoBondsData(int id) {
        Deque<State> undoStack;
        if (id == 1) {
            undoStack = undo;
        } else {
            undoStack = redo;
        }
        int[][][] undoBonds = new int[undoStack.size()][][];
        int index = 0;
        for (State state : undoStack) {
            undoBonds[index++] = getBondsData(state.bonds, state.atoms);
        }
        return undoBonds;
    }

    /**
     * Rebuilds one stack from the three parallel arrays, where index i of each array describes the
     * same snapshot. The stack is cleared first and refilled with addLast, so the head-to-tail
     * order matches the arrays.
     */
    public synchronized void loadUndoFromPrimitives(
                                                     int id, float[][][] matData, String[][] elemData, int[][][] bondsData) {
        Deque<State> undoStack;
        if (id == 1) {
            undoStack = undo;
        } else {
            undoStack = redo;
        }
        undoStack.clear();
        for (int i = 0; i < matData.length; i++) {
            State state = new State();
            List<Atom> atoms = new ArrayList<>();
            for (int j = 0; j < matData[i].length; j++) {
                atoms.add(new Atom(findElementByName(elemData[i][j]), matData[i][j]));
            }
            state.atoms = atoms;
            Set<Bond> bonds = new HashSet<>();
            for (int[] bondData : bondsData[i]) {
                bonds.add(new Bond(atoms.get(bondData[0]), atoms.get(bondData[1]), bondData[2]));
            }
            state.bonds = bonds;
            undoStack.addLast(state);
        }
    }

    public synchronized void moveAtom(Atom atom, Vector3f distortion) {
        // Changes the position vector in place; no undo state is recorded.
        atom.getPosition().add(distortion);
    }

    /**
     * Builds a formula with element names in String.compareTo order. Counts above 1 are
     * subscripted at 75% size, followed by mass, atom count and bond count. For example, 2 C, 6 H
     * and 1 O with masses 12.011, 1.008 and 15.999 give "C2H6O / 46.069, atoms 9, bonds 8",
     * subject to float rounding.
     */
    public synchronized SpannableStringBuilder getInfo() {
        if (atoms.isEmpty()) return new SpannableStringBuilder("Ready to build");
        SpannableStringBuilder compound = new SpannableStringBuilder("");
        float mass = 0;
        Map<Element, Integer> composition = new HashMap<>();
        for (Atom atom : atoms) {
            Element element = atom.getElement();
            mass += element.getMass();
            Integer amount = composition.get(element);
            if (amount == null) amount = 0;
            composition.put(element, amount + 1);
        }
        // Elements are sorted by name; since the config rejects duplicate names, no two elements
        // compare as equal here.
        SortedSet<Element> sortedComposition = new TreeSet<>((e1, e2) -> e1.getName().compareTo(e2.getName()));
        sortedComposition.addAll(composition.keySet());
        for (Element element : sortedComposition) {
            Integer amount = composition.get(element);
            if (amount == null) continue;
            compound.append(element.getName());
            int from = compound.length();
            compound.append(amount == 1 ? "" : amount.toString());
            int to = compound.length();
            // The range is empty for a count of 1, which is written without a digit and gets no
            // spans.
            if (from < to) {
                compound.setSpan(new SubscriptSpan(), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                compound.setSpan(new RelativeSizeSpan(.75f), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        compound.append(" / ").append(String.format(Locale.US, "%.3f", mass))
                .append(", atoms ").append(String.valueOf(atoms.size()))
                .append(", bonds ").append(String.valueOf(bonds.size()));
        return compound;
    }

    /**
     * Caps open valences on C, N and O with single-bonded hydrogens and returns how many were
     * added. Nitrogen is treated as trivalent whatever the config says. Over-bonded atoms get
     * none.
     */
    public synchronized int addHydrogens() {
        // Only these three elements get hydrogens. If a name is not configured, its lookup gives
        // null, and null matches no atom.
        Set<Element> doneElems = new HashSet<>(Arrays.asList(
                findElementByName("C"), findElementByName("N"), findElementByName("O")
        ));
        Map<Atom, Integer> radicals = new HashMap<>();
        for (Atom atom : atoms) {
            Element element = atom.getElement();
            if (!doneElems.contains(element)) continue;
            int maxValence = element.getMaxValence();
            if (element.equals(findElementByName("N"))) maxValence = 3;
            int valence = 0;
            List<Bond> bonds = findBonds(atom);
            for (Bond bond : bonds) {
                valence += bond.getOrder();
            }
            // Free valence is the max valence minus the sum of bond orders. Zero or negative
            // values add nothing.
            int num = maxValence - valence;
            if (num > 0) radicals.put(atom, num);
        }
        int numToAdd = 0;
        for (Integer radical : radicals.values()) {
            numToAdd += radical;
        }
        // Nothing is recorded in history when no hydrogen would be added.
        if (numToAdd == 0) return numToAdd;
        rememberState();
        Element hydrogen = findElementByName("H");
        // Hydrogens are added to a fresh State built from the current atoms and bonds. Each
        // original atom is mapped to its counterpart by list index, so the new bonds refer to that
        // State's atom objects.
        State top = State.create(atoms, bonds);
        for (Map.Entry<Atom, Integer> radical : radicals.entrySet()) {
            Atom atom1 = radical.getKey();
            int num = radical.getValue();
            Vector3f pos1 = atom1.getPosition();
            Atom atom2 = top.atoms.get(atoms.indexOf(atom1));
            for (int i = 0; i < num; i++) {
                float x = random.nextFloat() - 0.5f;
                float y = random.nextFloat() - 0.5f;
                float z = random.nextFloat() - 0.5f;
                Vector3f pos2 = new Vector3f(x, y, z);
                pos2.normalize();
                // A random unit vector added to the parent's position puts each hydrogen 1 unit
                // away; nextStep can then pull it toward the configured length.
                pos2.add(pos1);
                float[] posData = new float[3];
                pos2.get(posData);
                Atom atom3 = new Atom(hydrogen, posData);
                top.atoms.add(atom3);
                top.bonds.add(new Bond(atom2, atom3, 1));
            }
        }
        // The selection is remapped by index, because the installed list holds different atom
        // objects.
        if (selectedAtom != null) {
            selectedAtom = top.atoms.get(atoms.indexOf(selectedAtom));
        }
        atoms = top.atoms;
        bonds = top.bonds;
        return numToAdd;
    }

    /**
     * Returns the live list. It becomes stale once undo, redo, addHydrogens or
     * loadMoleculeFromPrimitives installs a new list.
     */
    public List<Atom> getAtoms() {
        return atoms;
    }

    public Set<Bond> getBonds() {
        return bonds;
    }

    public MolModel getMolModel() {
        return molModel;
    }

    /**
     * The drawing model decides which radii getSphereRadius and getCylinderRadius return.
     */
    public void setMolModel(MolModel molModel) {
        this.molModel = molModel;
    }

    public List<Element> getElements() {
        return elements;
    }

    public Atom getSelectedAtom() {
        return selectedAtom;
    }

    /**
     * An atom that is not in the current list makes getSelectedAtomId return -1.
     */
    public void setSelectedAtom(Atom selectedAtom) {
        this.selectedAtom = selectedAtom;
    }

    public Element getSelectedElement() {
        return selectedElement;
    }

    public void setSelectedElement(Element selectedElement) {
        this.selectedElement = selectedElement;
    }

    public File getSelectedMolecule() {
        return selectedMolecule;
    }

    public void setSelectedMolecule(File selectedMolecule) {
        this.selectedMolecule = selectedMolecule;
    }

    public boolean isAxesVisible() {
        return axesVisible;
    }

    public void setAxesVisible(boolean axesVisible) {
        this.axesVisible = axesVisible;
    }

    public boolean isPlaneVisible() {
        return planeVisible;
    }

    public void setPlaneVisible(boolean planeVisible) {
        this.planeVisible = planeVisible;
    }

    private boolean isSmallHydrogens() {
        return smallHydrogens;
    }

    public void setSmallHydrogens(boolean smallHydrogens) {
        this.smallHydrogens = smallHydrogens;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * SPACE_FILLING has no entry in the radius maps, so it uses element radii for spheres and no
     * cylinder radius.
     */
    public enum MolModel {
        SPACE_FILLING, BALL_AND_STICK, STICKS
    }

    @SuppressWarnings("unused")
    public enum BondStatus {
        /**
         * Codes 1 to 3 equal bond orders, which lets tryBond turn a new order straight into a
         * status.
         */
        SINGLE(1), DOUBLE(2), TRIPLE(3), ADDED(4), IMPOSSIBLE(5), DELETED(6);

        /**
         * Filled in the static block that follows; enum constants are created before static
         * fields, so values() is already complete there.
         */
        private static SparseArray<BondStatus> map = new SparseArray<>();

        static {
            for (BondStatus bondStatus : BondStatus.values()) {
                map.put(bondStatus.status, bondStatus);
            }
        }

        private int status;

        private BondStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        /**
         * Looks the code up in the SparseArray, which returns null for a code without a constant.
         * This overload takes an int and sits beside the enum's generated valueOf(String).
         */
        public static BondStatus valueOf(int status) {
            return map.get(status);
        }
    }
}
