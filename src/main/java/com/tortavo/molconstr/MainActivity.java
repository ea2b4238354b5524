/*
 * Runs the molecule editor's only screen. It builds a Model from the bundled config asset, feeds
 * touches on the render view to three gesture detectors, and sends each menu or toolbar click to
 * model, file, tutor or dialog actions. After each change it requests a frame and, where text or
 * icons depend on the model, calls updateUI to refresh the status line, element button and
 * undo/redo icons. It also receives callbacks from the library, atom and message fragments, saves
 * the model, undo/redo snapshots, view matrix and UI state in the instance-state bundle, and
 * reapplies the default preferences whenever one of them changes.
 */
package com.tortavo.molconstr;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.tortavo.molconstr.dialog.AboutFragment;
import com.tortavo.molconstr.dialog.AtomFragment;
import com.tortavo.molconstr.dialog.ElementView;
import com.tortavo.molconstr.dialog.MessageFragment;
import com.tortavo.molconstr.extra.RotationGestureDetector;
import com.tortavo.molconstr.extra.ScaleGestureDetectorNoSlop;
import com.tortavo.molconstr.library.LibraryFragment;
import com.tortavo.molconstr.library.SaveOverwriteFragment;
import com.tortavo.molconstr.model.Atom;
import com.tortavo.molconstr.model.Element;
import com.tortavo.molconstr.model.Model;
import com.tortavo.molconstr.render.MainRenderer;
import com.tortavo.molconstr.settings.SettingsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The overridden onFileClick, onSave, onAtom, onAtomDelete, onMolecule and onMessageClose are not
 * AppCompatActivity methods, so they come from onActivityListener.
 */
public class MainActivity extends AppCompatActivity implements onActivityListener {

    private static final String TAG = "MainActivity";
    /**
     * Request code for the chooser opened by browse; onActivityResult loads a file only when a
     * result comes back with this code and RESULT_OK.
     */
    private static final int BROWSE_REQUEST_CODE = 0;
    /**
     * Returned by readVersion when no version has ever been stored; onCreate takes that as a fresh
     * install and copies the examples.
     */
    private static final int NO_VERSION_CODE = -1;
    private static final String PREF_VERSION_CODE_KEY = "versionCode";
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; a key that differs
     * between the two reads back as null from getSerializable or 0 from getInt.
     */
    private static final String KEY_POSITIONS = "positions";
    private static final String KEY_ELEMENTS = "elements";
    private static final String KEY_BONDS = "bonds";
    private static final String KEY_SELECTED_ATOM_ID = "selectedAtomId";
    private static final String KEY_SELECTED_ELEMENT_ID = "selectedElementId";
    private static final String KEY_SELECTED_MOLECULE = "selectedMolecule";
    private static final String KEY_MODEL_MATRIX = "MMatrix";
    private static final String KEY_VOLUME_SIZE = "volumeSize";
    /**
     * The undo_ keys hold the model's undo snapshot slot 1 and the redo_ keys slot 2, matching the
     * slot numbers passed to the getUndo… and loadUndoFromPrimitives calls.
     */
    private static final String KEY_UNDO_POSITIONS = "undo_positions";
    private static final String KEY_UNDO_ELEMENTS = "undo_elements";
    private static final String KEY_UNDO_BONDS = "undo_bonds";
    private static final String KEY_REDO_POSITIONS = "redo_positions";
    private static final String KEY_REDO_ELEMENTS = "redo_elements";
    private static final String KEY_REDO_BONDS = "redo_bonds";
    /**
     * Holds the open menu's index in menus plus one, so 0 means no menu was open.
     */
    private static final String KEY_MENU_SHOWN = "menuShown";
    private static final String KEY_SHAPING = "shaping";
    private static final String KEY_SHAPING_FLUCTUATION = "shapingFluctuation";
    private static final String KEY_TUTOR_LEVEL = "tutorLevel";

    /**
     * Maps each top-bar item id to the id of the menu panel it opens. SparseIntArray keeps its
     * keys sorted, so the indices used by keyAt, valueAt and indexOfValue follow the order of the
     * resource id values, not the order of the put calls.
     */
    private final SparseIntArray menus = new SparseIntArray();
    /**
     * Screen x and y of the latest finger-down, kept so a later confirmed tap hit-tests and places
     * atoms at the down position.
     */
    private final float[] tap = new float[2];
    private MainView view;
    private MainRenderer renderer;
    private Model model;
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetectorNoSlop scaleGestureDetector;
    private RotationGestureDetector mRotationDetector;
    /**
     * True from onScaleBegin to onScaleEnd; while it is set, onScroll returns at once so a pinch
     * does not also rotate the scene or drag an atom.
     */
    private boolean scaling;
    private Tutor tutor;
    /**
     * Atom under the finger at the last onDown, or null over empty space. It decides whether a
     * drag moves an atom or rotates the scene, and whether a tap selects, bonds or adds.
     */
    private Atom touchedAtom;
    private Shaping shaping;
    private SharedPreferences defPref;
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // If the config asset cannot be opened, the trace is printed and Model is built from a
        // null stream.
        InputStream is = null;
        try {
            is = getAssets().open("config");
        } catch (IOException e) {
            e.printStackTrace();
        }
        model = new Model(is);

        // Any stored version below 12 runs this block, and that includes NO_VERSION_CODE on a
        // fresh install. writeVersion then stores 12, so the block is skipped on later starts.
        int storedVersion = readVersion();

        if (storedVersion < 12) {
            File storage = Utils.getWritableStorage(this);
            if (storage == null) {
                showMessage(R.string.storage, getString(R.string.storage_unavailable), false);
            } else if (storedVersion == NO_VERSION_CODE) {
                installExamples(storage.getPath());
            }
            // Runs whether or not storage was found, so the version is recorded in both cases.
            writeVersion();
            showWhatsNew();
        }

        // The layout must be inflated before any of the findViewById calls below.
        setContentView(R.layout.activity_main);

        view = findViewById(R.id.mainView);
        renderer = view.getRenderer();
        // Binds the shared toast used by Utils.toast to this activity.
        Utils.createToast(this);

        gestureDetector = new GestureDetectorCompat(this, new GestureListener());
        scaleGestureDetector = new ScaleGestureDetectorNoSlop(this, new ScaleGestureListener());
        mRotationDetector = new RotationGestureDetector(new RotationGestureListener());

        // Each touch first closes any open menu. Otherwise it goes to all three detectors, and the
        // rotation and scale calls are made before the return so that the short-circuit || cannot
        // skip them.
        view.setOnTouchListener((v, event) -> {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Placed before the menu check, so a finger-up that only closes a menu is still
                // reported as a click on the view.
                v.performClick();
            }

            // While a menu is open, the event only hides it, and returning false keeps it from the
            // detectors, so it neither taps nor drags the molecule.
            if (hideShownMenu()) {
                return false;
            }

            boolean rotation = mRotationDetector.onTouch(event);
            boolean scale = scaleGestureDetector.onTouchEvent(event);

            return gestureDetector.onTouchEvent(event) || scale || rotation;

        });

        // Links each top-bar item to its menu panel.
        menus.put(R.id.item_file, R.id.menu_file);
        menus.put(R.id.item_tools, R.id.menu_tools);
        menus.put(R.id.item_info, R.id.menu_info);

        // Each top-bar item hides whatever menu is open and then shows its own, and every menu
        // panel starts hidden.
        for (int i = 0; i < menus.size(); i++) {
            findViewById(menus.keyAt(i))
                    .setOnClickListener(v -> {
                        hideShownMenu();
                        View menu = findViewById(menus.get(v.getId()));
                        menu.setVisibility(View.VISIBLE);
                        // Asks the menu's parent to recompute the transparent region over the
                        // render view now that the menu covers part of it.
                        menu.getParent().requestTransparentRegion(view);
                    });
            findViewById(menus.valueAt(i)).setVisibility(View.INVISIBLE);
        }

        // One handler for every menu and toolbar item. Whichever item was clicked, the open menu
        // is then closed and updateUI refreshes the icons and status, so undo/redo icons reflect
        // the action just taken.
        View.OnClickListener menuListener = v -> {

            switch (v.getId()) {
                case R.id.item_file_new:
                    // State is remembered before clearing, so New can be undone.
                    model.rememberState();
                    model.clear();
                    renderer.resetView();
                    view.requestRender();
                    break;
                case R.id.item_file_library:
                    showLibrary(LibraryFragment.Mode.LOAD);
                    break;
                case R.id.item_file_browse:
                    browse();
                    break;
                case R.id.item_file_save:
                    showLibrary(LibraryFragment.Mode.SAVE);
                    break;
                case R.id.item_tools_hydrogens:
                    // The count sets the plural: n = 1 shows "Added 1 hydrogen", and n = 3 shows
                    // "Added 3 hydrogens".
                    int n = model.addHydrogens();
                    Utils.toast("Added " + n + " hydrogen" + (n == 1 ? "" : "s"));
                    advanceTutor();
                    view.requestRender();
                    break;
                case R.id.item_tools_photo:
                    // Without permission, this only starts the request; the screenshot is then
                    // taken from onRequestPermissionsResult if the user grants it.
                    if (isStoragePermissionGranted()) {
                        takeScreenshot();
                    }
                    break;
                case R.id.item_add:
                    showAtomFragment(false);
                    break;
                case R.id.item_shaping:
                    // Toggles shaping. Only stopping advances the tutor, and starting always
                    // begins from the model's initial fluctuation rather than a saved one.
                    if (shaping.isRunning()) {
                        stopShaping();
                        advanceTutor();
                    } else {
                        startShaping(Model.INITIAL_FLUCTUATION);
                    }
                    break;
                case R.id.item_settings:
                    Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(i);
                    break;
                case R.id.item_info_new:
                    showWhatsNew();
                    break;
                case R.id.item_info_help:
                    showHelp();
                    break;
                case R.id.item_info_rate:
                    showRate();
                    break;
                case R.id.item_info_about:
                    AboutFragment.newInstance()
                            .show(getSupportFragmentManager(), getString(R.string.about));
                    break;
                case R.id.item_undo:
                    model.undo();
                    view.requestRender();
                    break;
                case R.id.item_redo:
                    model.redo();
                    view.requestRender();
                    break;
                default:
            }

            hideShownMenu();
            updateUI();

        };

        findViewById(R.id.item_file_new).setOnClickListener(menuListener);
        findViewById(R.id.item_file_library).setOnClickListener(menuListener);
        findViewById(R.id.item_file_browse).setOnClickListener(menuListener);
        findViewById(R.id.item_file_save).setOnClickListener(menuListener);
        findViewById(R.id.item_tools_hydrogens).setOnClickListener(menuListener);
        findViewById(R.id.item_tools_photo).setOnClickListener(menuListener);
        findViewById(R.id.item_add).setOnClickListener(menuListener);
        findViewById(R.id.item_shaping).setOnClickListener(menuListener);
        findViewById(R.id.item_settings).setOnClickListener(menuListener);
        findViewById(R.id.item_info_new).setOnClickListener(menuListener);
        findViewById(R.id.item_info_help).setOnClickListener(menuListener);
        findViewById(R.id.item_info_rate).setOnClickListener(menuListener);
        findViewById(R.id.item_info_about).setOnClickListener(menuListener);
        findViewById(R.id.item_redo).setOnClickListener(menuListener);
        findViewById(R.id.item_undo).setOnClickListener(menuListener);

        // Must be created before loadSettings, which sets the tutor's active flag.
        tutor = new Tutor(this);

        // Any change to any preference reloads all settings, not only the key that changed.
        onSharedPreferenceChangeListener = (sharedPreferences, key) -> loadSettings();
        defPref = PreferenceManager.getDefaultSharedPreferences(this);
        defPref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        loadSettings();

        // Created after loadSettings. The shaping menu item, onSaveInstanceState and
        // onRestoreInstanceState all use it without a null check.
        shaping = new Shaping(this);

        updateUI();

        Intent intent = getIntent();
        // A file opened from outside the app is loaded with remember false, so no undo step is
        // recorded for it.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            loadMolecule(intent, false);
        }

    }

    /**
     * Copies the content into a temporary cache file first, because isFileInvalid and loadMolecule
     * take a File and not a stream. The temporary file is deleted whether or not the content was
     * valid, or could be copied.
     */
    private void loadMolecule(Intent data, boolean remember) {
        // With no data URI nothing is loaded, but the view is still redrawn and the UI refreshed.
        Uri uri = data.getData();
        if (uri != null) {
            try {
                File temp = File.createTempFile("molconstr", null, getCacheDir());
                try (OutputStream out = new FileOutputStream(temp);
                     InputStream in = getContentResolver().openInputStream(uri)) {
                    // A null stream leaves the temp file empty, and that empty file is what the
                    // validity check below receives.
                    if (in != null) {
                        // Copies in 100 KiB chunks, i.e. 102400 bytes; a 250000-byte file takes
                        // three reads before read returns -1.
                        byte[] buffer = new byte[100 * 1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (IOException e) {
                    //noinspection ResultOfMethodCallIgnored
                    temp.delete();
                    // Rethrown to the outer catch, which only prints it, so the model stays as it
                    // was.
                    throw e;
                }
                if (model.isFileInvalid(temp)) {
                    Utils.toast(R.string.toast_storage_invalid);
                } else {
                    // remember is true for a file picked through browse and false for a view
                    // intent, so only a picked file can be undone.
                    if (remember) {
                        model.rememberState();
                    }
                    model.loadMolecule(temp);
                }
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        redraw(true);
    }

    /**
     * Uses this activity's private preferences, kept apart from the default preferences that hold
     * the settings.
     */
    private int readVersion() {
        SharedPreferences versionPreferences = getPreferences(MODE_PRIVATE);
        return versionPreferences.getInt(PREF_VERSION_CODE_KEY, NO_VERSION_CODE);
    }

    private void writeVersion() {
        SharedPreferences versionPreferences = getPreferences(MODE_PRIVATE);
        versionPreferences.edit()
                .putInt(PREF_VERSION_CODE_KEY, 12)
                .apply();
    }

    /**
     * Shaping start and stop also switch the toolbar icon, so the icon always matches the running
     * state.
     */
    private void startShaping(float fluctuation) {
        shaping.start(fluctuation);
        ((ImageView) findViewById(R.id.item_shaping_image))
                .setImageResource(R.drawable.item_shaping_on);
    }

    private void stopShaping() {
        shaping.stop();
        ((ImageView) findViewById(R.id.item_shaping_image))
                .setImageResource(R.drawable.item_shaping_off);
    }

    /**
     * Returns true when a menu was open and is now hidden; the touch listener uses this to swallow
     * the touch.
     */
    private boolean hideShownMenu() {
        View menu = getShownMenu();
        if (menu != null) {
            menu.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Returns the first visible menu in the array's index order, or null when all are hidden.
     */
    private View getShownMenu() {
        for (int i = 0; i < menus.size(); i++) {
            View menu = findViewById(menus.valueAt(i));
            if (menu.getVisibility() == View.VISIBLE) return menu;
        }
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The render view is paused with the activity and resumed in onResume.
        view.onPause();
    }

    /**
     * Another activity, such as the library picker or a second main window, may have taken the
     * toast while this one was stopped; the result of a pick arrives after this and before onResume.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Utils.createToast(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (view != null) view.onResume();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops shaping, then detaches the listener registered in onCreate, so preference changes
        // no longer call loadSettings on this destroyed activity.
        if (shaping != null) stopShaping();
        if (defPref != null) {
            defPref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }
    }

    /**
     * Refreshes the element button, picks active or inactive undo/redo icons from the model's
     * state, and sets the status text. When a molecule file is chosen for insertion, a new line
     * "Adding " plus its file name is appended to the model's info.
     */
    private void updateUI() {
        ((ElementView) findViewById(R.id.item_add_view)).setElement(model.getSelectedElement());
        int id = model.isUndoable() ? R.drawable.item_undo : R.drawable.item_undo_inactive;
        ((ImageView) findViewById(R.id.item_undo)).setImageResource(id);
        id = model.isRedoable() ? R.drawable.item_redo : R.drawable.item_redo_inactive;
        ((ImageView) findViewById(R.id.item_redo)).setImageResource(id);
        SpannableStringBuilder info = model.getInfo();
        File mol = model.getSelectedMolecule();
        if (mol != null) {
            info.append(System.getProperty("line.separator"))
                    .append("Adding ")
                    .append(mol.getName());
        }
        ((TextView) findViewById(R.id.status_info)).setText(info, TextView.BufferType.SPANNABLE);
    }

    /**
     * Saves the model as serializable primitive arrays, with undo in slot 1 and redo in slot 2,
     * plus the view, shaping and tutor state. The open menu is stored as its index plus one: for
     * example, the entry at index 1 open stores 2, and no menu stores 0.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_POSITIONS, model.getPositionsArray(null));
        outState.putSerializable(KEY_ELEMENTS, model.getElementsArray(null));
        outState.putSerializable(KEY_BONDS, model.getBondsData(null, null));
        outState.putInt(KEY_SELECTED_ATOM_ID, model.getSelectedAtomId());
        outState.putInt(KEY_SELECTED_ELEMENT_ID, model.getSelectedElementId());
        outState.putSerializable(KEY_SELECTED_MOLECULE, model.getSelectedMolecule());
        outState.putSerializable(KEY_UNDO_POSITIONS, model.getUndoPositionsArray(1));
        outState.putSerializable(KEY_UNDO_ELEMENTS, model.getUndoElementsArray(1));
        outState.putSerializable(KEY_UNDO_BONDS, model.getUndoBondsData(1));
        outState.putSerializable(KEY_REDO_POSITIONS, model.getUndoPositionsArray(2));
        outState.putSerializable(KEY_REDO_ELEMENTS, model.getUndoElementsArray(2));
        outState.putSerializable(KEY_REDO_BONDS, model.getUndoBondsData(2));
        outState.putFloatArray(KEY_MODEL_MATRIX, renderer.getMMatrix());
        outState.putFloat(KEY_VOLUME_SIZE, renderer.getVolumeSize());
        outState.putBoolean(KEY_SHAPING, shaping.isRunning());
        outState.putFloat(KEY_SHAPING_FLUCTUATION, shaping.getFluctuation());
        outState.putInt(KEY_TUTOR_LEVEL, tutor.getLevel());
        View menu = getShownMenu();
        outState.putInt(KEY_MENU_SHOWN, menu != null ? menus.indexOfValue(menu.getId()) + 1 : 0);
    }

    /**
     * Rebuilds the state in the same order it was saved. Serialized multi-dimensional arrays come
     * back as Object[], so the helpers below rebuild typed arrays before they are passed to the
     * model.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        float[][] positions = getFloat2DArray((Object[]) savedInstanceState
                .getSerializable(KEY_POSITIONS));
        String[] elements = (String[]) savedInstanceState.getSerializable(KEY_ELEMENTS);
        int[][] bonds = getInt2DArray((Object[]) savedInstanceState.getSerializable(KEY_BONDS));
        int selectedAtomId = savedInstanceState.getInt(KEY_SELECTED_ATOM_ID);
        int selectedElementId = savedInstanceState.getInt(KEY_SELECTED_ELEMENT_ID);
        File selectedMolecule = (File) savedInstanceState.getSerializable(KEY_SELECTED_MOLECULE);
        // The molecule and its selections are loaded first, then the undo slot 1 and redo slot 2
        // snapshots.
        model.loadMoleculeFromPrimitives(positions, elements, bonds, selectedAtomId,
                selectedElementId, selectedMolecule);
        float[][][] undo_positions = getFloat3DArray((Object[]) savedInstanceState
                .getSerializable(KEY_UNDO_POSITIONS));
        String[][] undo_elements = getString2DArray((Object[]) savedInstanceState
                .getSerializable(KEY_UNDO_ELEMENTS));
        int[][][] undo_bonds = getInt3DArray((Object[]) savedInstanceState
                .getSerializable(KEY_UNDO_BONDS));
        model.loadUndoFromPrimitives(1, undo_positions, undo_elements, undo_bonds);
        float[][][] redo_positions = getFloat3DArray((Object[]) savedInstanceState
                .getSerializable(KEY_REDO_POSITIONS));
        String[][] redo_elements = getString2DArray((Object[]) savedInstanceState
                .getSerializable(KEY_REDO_ELEMENTS));
        int[][][] redo_bonds = getInt3DArray((Object[]) savedInstanceState
                .getSerializable(KEY_REDO_BONDS));
        model.loadUndoFromPrimitives(2, redo_positions, redo_elements, redo_bonds);
        renderer.setMMatrix(savedInstanceState.getFloatArray(KEY_MODEL_MATRIX));
        renderer.setVolumeSize(savedInstanceState.getFloat(KEY_VOLUME_SIZE));
        // startShaping and stopShaping also set the toolbar icon, so it matches the restored
        // state.
        if (savedInstanceState.getBoolean(KEY_SHAPING)) {
            startShaping(savedInstanceState.getFloat(KEY_SHAPING_FLUCTUATION));
        } else {
            stopShaping();
        }
        tutor.setLevel(savedInstanceState.getInt(KEY_TUTOR_LEVEL));
        // Undoes the plus-one encoding: a stored 0 gives -1 and opens nothing, while a stored 3
        // reopens the panel at menus.valueAt(2).
        int index = savedInstanceState.getInt(KEY_MENU_SHOWN) - 1;
        if (index != -1) {
            findViewById(menus.valueAt(index)).setVisibility(View.VISIBLE);
        }
        updateUI();
        // The tutor's status is refreshed only when the tutor is active.
        if (tutor.isActive()) tutor.updateStatus();
    }

    /**
     * Returns null for null input, and otherwise builds an outer array of the same length with
     * each element cast to float[]; the other helpers follow the same rule for their types, the 3D
     * ones casting each element back through the 2D one.
     */
    private float[][] getFloat2DArray(Object array[]) {
        if (array == null) return null;
        float[][] to = new float[array.length][];
        for (int i = 0; i < array.length; i++) {
            to[i] = (float[]) array[i];
        }
        return to;
    }

    private float[][][] getFloat3DArray(Object array[]) {
        if (array == null) return null;
        float[][][] to = new float[array.length][][];
        for (int i = 0; i < array.length; i++) {
            to[i] = getFloat2DArray((Object[]) array[i]);
        }
        return to;
    }

    private int[][] getInt2DArray(Object array[]) {
        if (array == null) return null;
        int[][] to = new int[array.length][];
        for (int i = 0; i < array.length; i++) {
            to[i] = (int[]) array[i];
        }
        return to;
    }

    private String[][] getString2DArray(Object array[]) {
        if (array == null) return null;
        String[][] to = new String[array.length][];
        for (int i = 0; i < array.length; i++) {
            to[i] = (String[]) array[i];
        }
        return to;
    }

    private int[][][] getInt3DArray(Object array[]) {
        if (array == null) return null;
        int[][][] to = new int[array.length][][];
        for (int i = 0; i < array.length; i++) {
            to[i] = getInt2DArray((Object[]) array[i]);
        }
        return to;
    }

    /**
     * Copies every file in the examples asset folder into the given storage path. On the first
     * failure it shows a storage message and stops, leaving any files already copied in place.
     */
    private void installExamples(String storage) {

        AssetManager am = getAssets();
        String[] files;
        try {
            files = am.list("examples");
        } catch (IOException e) {
            showMessage(R.string.storage, getString(R.string.toast_cannot_install_examples), false);
            return;
        }

        // A null listing copies nothing and shows no message.
        if (files == null) return;

        for (String filename: files) {
            // If createMCFile returns null, copying stops with the same message as a read or write
            // failure.
            File out = Utils.createMCFile(this, storage, filename);
            if (out == null) {
                showMessage(R.string.storage, getString(R.string.toast_cannot_install_examples),
                    false);
                return;
            }
            try (InputStream in = am.open("examples/" + filename);
                 OutputStream fout = new FileOutputStream(out)) {
                byte[] buf = new byte[1024];
                int len;
                // in.read returns -1 at the end of the stream, so the > 0 test ends the loop
                // there.
                while ((len = in.read(buf)) > 0) {
                    fout.write(buf, 0, len);
                }
            } catch (IOException e) {
                showMessage(R.string.storage, getString(R.string.toast_cannot_install_examples),
                    false);
                return;
            }
        }

    }

    /**
     * Reads each setting from the default preferences and applies it to the model, the tutor and
     * the status line, then requests a frame. It runs once in onCreate and again on every
     * preference change.
     */
    private void loadSettings() {

        // The stored string must be the name of a Model.MolModel constant for valueOf to accept
        // it.
        model.setMolModel(Model.MolModel.valueOf(defPref.getString(getString(R.string.pref_model),
                getString(R.string.pref_def_model))));
        model.setAxesVisible(defPref.getBoolean(getString(R.string.pref_axes), false));
        model.setPlaneVisible(defPref.getBoolean(getString(R.string.pref_plane), false));
        model.setSmallHydrogens(defPref.getBoolean(getString(R.string.pref_small_hydrogens), false));

        tutor.setActive(defPref.getBoolean(getString(R.string.pref_tutor), true));
        // The tutor's status line takes no space when the tutor is off, because it is set to GONE
        // rather than INVISIBLE.
        findViewById(R.id.status_tutor).setVisibility(tutor.isActive() ?
                View.VISIBLE : View.GONE);

        String bgColor = defPref.getString(getString(R.string.pref_bg_color),
                getString(R.string.pref_def_bg_color));
        if (bgColor != null) {
            try {
                // Colors are stored as hex text and parsed as a long, then narrowed to int, so
                // values with the top bit set fit. For example, "ff000000" parses to 4278190080,
                // which narrows to -16777216, the int with bits 0xFF000000.
                model.setBackgroundColor((int) Long.parseLong(bgColor, 16));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Bad background color value", e);
            }
        }

        String statusesColor = defPref.getString(getString(R.string.pref_statuses_color),
                getString(R.string.pref_def_statuses_color));
        if (statusesColor != null) {
            try {
                setStatusesColor((int) Long.parseLong(statusesColor, 16));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Bad statuses color value", e);
            }
        }

        view.requestRender();

    }

    /**
     * Recolors only the TextView children directly inside the statuses layout; other views and
     * nested children keep their color.
     */
    private void setStatusesColor(int color) {
        LinearLayout statuses = findViewById(R.id.statuses);
        for (int i = 0; i < statuses.getChildCount(); i++) {
            View status = statuses.getChildAt(i);
            if (status instanceof TextView) {
                ((TextView) status).setTextColor(color);
            }
        }
    }

    /**
     * Writing false for the tutor preference also fires the registered listener, so loadSettings
     * then turns the tutor off and hides its status line.
     */
    void onTutorFinished() {
        defPref
                .edit()
                .putBoolean(getString(R.string.pref_tutor), false)
                .apply();
        showMessage(R.string.tutorial, getString(R.string.tutor_finished), true);
    }

    private void showWhatsNew() {
        showFile(R.string.whatsnew, "whatsnew.txt");
    }

    private void showHelp() {
        showFile(R.string.help, "help.txt");
    }

    /**
     * Reads a text asset line by line, ending each line with \n. On a read error the text gathered
     * so far, possibly empty, is still shown, and the reader is closed in every case.
     */
    private void showFile(int title, String filename) {

        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open(filename)));
            String s;
            while ((s = reader.readLine()) != null) {
                buffer.append(s).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        showMessage(title, buffer.toString(), true);

    }

    /**
     * The title string is also used as the fragment tag, and allowFinish is passed to
     * MessageFragment unchanged.
     */
    private void showMessage(int title, String message, boolean allowFinish) {
        MessageFragment.newInstance(message, allowFinish)
                .show(getSupportFragmentManager(), getString(title));
    }

    /**
     * Opens this app's page through a market: URI first. If no activity handles that URI, it opens
     * the store's web page instead. The NO_HISTORY and MULTIPLE_TASK flags are applied to the
     * first attempt only.
     */
    private void showRate() {

        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

        intent.addFlags(flags);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }

    }

    /**
     * Always requests a frame; when updateUI is true, it also refreshes the icons and status text.
     */
    public void redraw(boolean updateUI) {
        view.requestRender();
        if (updateUI) {
            updateUI();
        }
    }

    public Model getModel() {
        return model;
    }

    private void advanceTutor() {
        tutor.advance();
    }

    /**
     * Adds the library over the whole content root under the library tag, which getLibraryFragment
     * looks up. The transaction goes on the back stack, so Back removes the fragment.
     */
    private void showLibrary(LibraryFragment.Mode mode) {
        getSupportFragmentManager()
                .beginTransaction()
                .add(android.R.id.content, LibraryFragment.newInstance(mode),
                        getString(R.string.library))
                .addToBackStack(null)
                .commit();
    }

    /**
     * change true opens the dialog to change the selected atom's element, and false opens it to
     * choose the element for new atoms; each kind has its own tag. An existing fragment with that
     * tag is shown again instead of a second one being added.
     */
    private void showAtomFragment(boolean change) {
        String tag = getString(change ? R.string.change_atom : R.string.choose_element);
        AtomFragment fragment = (AtomFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(AtomFragment.newInstance(model.getElements(), change), tag)
                    .commitAllowingStateLoss();
        } else {
            fragment.show();
        }
    }

    private LibraryFragment getLibraryFragment() {
        return (LibraryFragment) getSupportFragmentManager().findFragmentByTag(
                getString(R.string.library));
    }

    /**
     * Returns false when the library should stay as it is: for an invalid file in LOAD or
     * INSERTION mode, and in SAVE mode, where the overwrite dialog takes over. Files in SAVE mode
     * are not checked for validity.
     */
    @Override
    public boolean onFileClick(File f, LibraryFragment.Mode mode) {

        if ((mode == LibraryFragment.Mode.LOAD || mode == LibraryFragment.Mode.INSERTION) &&
                model.isFileInvalid(f)) {
            Utils.toast(R.string.toast_storage_invalid);
            return false;
        }

        switch (mode) {
            case LOAD:
                model.rememberState();
                model.loadMolecule(f);
                // Only a full load resets the camera, so choosing a molecule to insert keeps the
                // current view.
                renderer.resetView();
                redraw(true);
                Utils.toast("Loaded " + Utils.trimExtension(f.getName()));
                break;
            case SAVE:
                SaveOverwriteFragment
                        .newInstance(f.getParent(), f.getName(), false)
                        .show(getSupportFragmentManager(), getString(R.string.overwrite));
                return false;
            case INSERTION:
                // Clearing the selected element makes a tap on empty space insert this file
                // instead of adding an atom; see onSingleTapConfirmed.
                model.setSelectedMolecule(f);
                model.setSelectedElement(null);
                updateUI();
                Utils.toast("Selected " + Utils.trimExtension(f.getName()));
        }

        return true;

    }

    @Override
    public void onSave(File f) {
        if (model.saveMolecule(f)) {
            Utils.toast("Saved " + Utils.trimExtension(f.getName()));
        } else {
            Utils.toast("Cannot save " + Utils.trimExtension(f.getName()));
        }
        // Closes the library whether or not the save succeeded.
        getLibraryFragment().close();
    }

    @Override
    public void onAtom(int i, boolean update) {
        Element element = model.getElements().get(i);
        if (update) {
            model.rememberState();
            // The toast reads the old element name, so it must come before setSelectedAtomElement.
            Utils.toast("Changed " + model.getSelectedAtom().getElement().getName() +
                    " to " + element.getName());
            model.setSelectedAtomElement(element);
        } else {
            model.setSelectedElement(element);
            model.setSelectedMolecule(null);
            Utils.toast("Selected " + element.getName());
        }
        advanceTutor();
        redraw(true);
    }

    @Override
    public void onAtomDelete() {
        model.rememberState();
        // The name is read before removeSelectedAtom, while the selected atom still exists.
        Utils.toast("Deleted " + model.getSelectedAtom().getElement().getName());
        model.removeSelectedAtom();
        redraw(true);
    }

    @Override
    public void onMolecule() {
        showLibrary(LibraryFragment.Mode.INSERTION);
    }

    /**
     * Finishes the activity when the given string equals the storage or upgrade string; any other
     * message is only dismissed.
     */
    @Override
    public void onMessageClose(String message) {
        if (message.equals(getString(R.string.storage)) || message.equals(
            getString(R.string.upgrade))) {
            finish();
        }
    }

    /**
     * Asks for any openable file reported as application/octet-stream, wrapped in a chooser. If
     * the chooser cannot be started, only a toast is shown.
     */
    private void browse() {
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        target.setType("application/octet-stream");
        target.addCategory(Intent.CATEGORY_OPENABLE);
        Intent intent = Intent.createChooser(target, getString(R.string.browse));
        try {
            startActivityForResult(intent, BROWSE_REQUEST_CODE);
        } catch (Exception e) {
            Utils.toast(R.string.toast_cannot_browse);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored; a picked file is loaded as an
        // undoable change.
        if (requestCode == BROWSE_REQUEST_CODE && resultCode == RESULT_OK) {
            loadMolecule(data, true);
        }
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it requests the
     * permission with code 1 and returns false, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private boolean isStoragePermissionGranted() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the only request made in this class, so the first grant result decides; an
        // empty result array counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takeScreenshot();
        } else {
            Utils.toast(R.string.toast_photo_failed);
        }
    }

    /**
     * Sets a flag on the renderer and requests a frame. The toast is shown at once, not after that
     * frame is drawn.
     */
    private void takeScreenshot() {
        renderer.setTakeScreenshot(true);
        view.requestRender();
        Utils.toast(R.string.toast_photo_taken);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            tap[0] = event.getX();
            tap[1] = event.getY();
            touchedAtom = renderer.getAtomFromTap(tap);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Atom selectedAtom = model.getSelectedAtom();
            if (selectedAtom == null) {
                if (touchedAtom == null) {
                    // State is saved before the branches below, so each addition can be undone.
                    model.rememberState();
                    if (model.getSelectedElement() == null) {
                        File f = model.getSelectedMolecule();
                        if (f.exists()) {
                            model.insertSelectedMolecule(renderer.getPositionFromTap(tap));
                            Utils.toast("Added " + Utils.trimExtension(f.getName()));
                        } else {
                            Element element = model.getElements().get(0);
                            model.setSelectedElement(element);
                            model.setSelectedMolecule(null);
                            updateUI();
                            Utils.toast("Selected " + element.getName());
                        }
                    } else {
                        model.addAtom(renderer.getPositionFromTap(tap));
                        Utils.toast("Added " + model.getSelectedElement().getName());
                    }
                } else {
                    model.setSelectedAtom(touchedAtom);
                    Utils.toast("Selected " + touchedAtom.getElement().getName());
                }
                advanceTutor();
            } else if (touchedAtom == null) {
                model.setSelectedAtom(null);
            } else if (touchedAtom == selectedAtom) {
                showAtomFragment(true);
            } else {
                Model.BondStatus status = model.tryBond(touchedAtom, selectedAtom);
                // The label names the selected atom first, then the touched one: selected C and
                // touched O give "C-O".
                String id = selectedAtom.getElement().getName() + "-" +
                        touchedAtom.getElement().getName();
                switch (status) {
                    case IMPOSSIBLE:
                        Utils.toast(R.string.toast_cannot_add_bond);
                        break;
                    case ADDED:
                        Utils.toast("Added " + id + " bond");
                        break;
                    case DELETED:
                        Utils.toast("Deleted " + id + " bond");
                        break;
                    default:
                        // Any status other than IMPOSSIBLE, ADDED or DELETED is reported through
                        // its getStatus value as the new bond order.
                        Utils.toast(id + " order changed to " + status.getStatus());
                }
                advanceTutor();
            }
            // Every confirmed tap ends with a redraw and UI refresh, including one that only
            // clears the selection.
            redraw(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            if (scaling) return false;
            float[] d = {-distanceX, -distanceY};
            if (touchedAtom == null) {
                renderer.rotate(d);
            } else {
                renderer.move(touchedAtom, d);
            }
            view.requestRender();
            return true;
        }

    }

    /**
     * A pinch zooms by the detector's scale factor and shifts the view by how far the pinch's
     * focus point moved since the last event.
     */
    private class ScaleGestureListener
            extends ScaleGestureDetectorNoSlop.SimpleOnScaleGestureListener {

        /**
         * Focus point from the previous scale event, used to turn absolute focus positions into
         * per-event deltas.
         */
        private float lastFocusX, lastFocusY;

        @Override
        public boolean onScaleBegin(ScaleGestureDetectorNoSlop detector) {
            // Blocks onScroll until onScaleEnd clears the flag.
            scaling = true;
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetectorNoSlop detector) {
            renderer.zoom(detector.getScaleFactor());
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            // For example, a focus moving from (100, 200) to (110, 195) gives d = {10, -5}. It is
            // passed to move with a null atom, unlike the atom drag in onScroll.
            float[] d = {focusX - lastFocusX, focusY - lastFocusY};
            renderer.move(null, d);
            lastFocusX = focusX;
            lastFocusY = focusY;
            view.requestRender();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetectorNoSlop detector) {
            // Lets one-finger drags rotate and move again.
            scaling = false;
        }

    }

    private class RotationGestureListener implements RotationGestureDetector.OnRotationListener {

        @Override
        public void onRotate(float deltaAngle, float focusX, float focusY) {
            // Passes the twist angle since the last event and the gesture's focus point to the
            // renderer's rotation within the screen plane.
            renderer.rotateInScreen(deltaAngle, focusX, focusY);
        }

    }

}
