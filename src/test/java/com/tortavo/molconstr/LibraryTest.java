/*
 * Exercises the library panel and the dialogs around it on the app's storage: saving with name and
 * overwrite checks, loading and inserting molecule files, creating folders, and renaming, moving,
 * deleting and sharing entries. It also exchanges files with other apps through a FileProvider and
 * the file-select activity. The library view is read by position: child 0 is the header, child 1
 * the button row and child 2 the list, the order in which LibraryFragment adds them. As the
 * listings show, the storage starts with water, methane and carbon_dioxide.
 */
package com.tortavo.molconstr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.tortavo.molconstr.library.LibraryFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The molecule library: save, load, insert, manage, browse and pick. */
public class LibraryTest extends ActivityTest {

    /**
     * Must match the authority given to the provider in registerFileProvider and used with
     * getUriForFile.
     */
    private static final String AUTHORITY = "com.tortavo.molconstr.fileprovider";

    /**
     * FileProvider keeps the folders it serves in a static cache, which would hold the storage of
     * an earlier test.
     */
    @Before
    public void forgetFileProviderFolders() throws ReflectiveOperationException {
        // The cache is a private static map, reachable only by reflection.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private File storage() {
        // The folder the library shows as its root in these tests, where saved files land.
        return activity.getExternalFilesDir(null);
    }

    private ViewGroup library(FragmentActivity host) {
        // Found under the library string as tag; null once the panel is closed, which tests use to
        // check closing.
        LibraryFragment fragment = (LibraryFragment) host.getSupportFragmentManager()
                .findFragmentByTag(host.getString(R.string.library));
        return fragment == null ? null : (ViewGroup) fragment.getView();
    }

    private ViewGroup library() {
        return library(activity);
    }

    private String header() {
        return ((TextView) library().getChildAt(0)).getText().toString();
    }

    private List<String> entries() {
        return entries(library());
    }

    private static List<String> entries(ViewGroup library) {
        ListView list = (ListView) library.getChildAt(2);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add((String) list.getItemAtPosition(i));
        }
        return names;
    }

    private void clickEntry(ViewGroup library, String name) {
        ListView list = (ListView) library.getChildAt(2);
        // A click at the shown name's position runs the same handler as a tap on it.
        list.performItemClick(null, entries(library).indexOf(name), 0);
        idle();
    }

    private void more(String name, String item) {
        ListView list = (ListView) library().getChildAt(2);
        // Calls the long-click handler directly with the entry's position, which opens the More
        // menu; the item is then clicked by its text.
        list.getOnItemLongClickListener().onItemLongClick(list, null, entries().indexOf(name), 0);
        idle();
        ListView menu = (ListView) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("More")).requireView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).equals(item)) menu.performItemClick(null, i, 0);
        }
        idle();
    }

    private void libraryButton(String text) {
        ViewGroup buttons = (ViewGroup) library().getChildAt(1);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            // Matched by label; the move buttons are children of the row even when hidden.
            if (button.getText().toString().equals(text)) button.performClick();
        }
        idle();
    }

    /** Types into the dialog shown under the tag (null: none) and presses its button. */
    private void answer(Object tag, String text, int button) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(tag instanceof Integer ? activity.getString((Integer) tag) : (String) tag);
        Dialog dialog = fragment.requireDialog();
        // A null text leaves the field as it is, for dialogs that keep a name or have none.
        if (text != null) find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /** Asks the library for a new folder and returns the toast. */
    private String newFolder(String name) {
        libraryButton("New folder");
        answer("New folder", name, DialogInterface.BUTTON_POSITIVE);
        // The toast shows the result of the last answer.
        return toast();
    }

    /** The app's FileProvider, as Android creates it from the manifest. */
    private static void registerFileProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.grantUriPermissions = true;
        // Creating the provider with this info makes its content URIs openable through the content
        // resolver.
        Robolectric.buildContentProvider(FileProvider.class).create(info);
    }

    private static String read(Activity activity, Uri uri) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getContentResolver().openInputStream(uri)))) {
            // Only the first line, enough to check that the molecule file came through.
            return reader.readLine();
        }
    }

    @Test
    public void saveAsksForANameAndToOverwrite() throws IOException {
        // One atom, so there is something to save.
        tap(200, 300);
        click(R.id.item_file);
        click(R.id.item_file_save);
        libraryButton("Save");
        // A name of spaces counts as none, and the name dialog stays open for another try.
        answer(R.string.save, "  ", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a file name", toast());
        answer(R.string.save, "mine", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Saved mine", toast());
        // A successful save closes the library.
        assertNull(library());
        // The written file reads back as a valid molecule.
        assertFalse(model.isFileInvalid(new File(storage(), "mine.mc")));

        // A second atom, so the later overwrite can be seen in the file.
        tap(100, 100);
        click(R.id.item_file);
        click(R.id.item_file_save);
        libraryButton("Save");
        // water already exists, so an overwrite question follows.
        answer(R.string.save, "water", DialogInterface.BUTTON_POSITIVE);
        answer(R.string.overwrite, null, DialogInterface.BUTTON_NEGATIVE);
        // No reopens the name dialog, with the name
        answer(R.string.save, null, DialogInterface.BUTTON_NEGATIVE);
        // In save mode a click on an existing file asks to overwrite it.
        clickEntry(library(), "mine");
        answer(R.string.overwrite, null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Saved mine", toast());
        // now with two atoms
        assertEquals(6, Files.readAllLines(new File(storage(), "mine.mc").toPath()).size());

        // A folder under the name can't be written over
        new File(storage(), "stuff.mc").mkdir();
        click(R.id.item_file);
        click(R.id.item_file_save);
        libraryButton("Save");
        answer(R.string.save, "stuff", DialogInterface.BUTTON_POSITIVE);
        // Yes is given, but a folder holds the name, so the save fails.
        answer(R.string.overwrite, null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Cannot save stuff", toast());
    }

    @Test
    public void loadReplacesTheMoleculeUnlessTheFileIsInvalid() throws IOException {
        // One atom, then a drag on empty space changes the view's transform, which loading resets.
        tap(200, 300);
        drag(100, 500, 50, 0);
        // A file with the extension but no molecule in it.
        Files.write(new File(storage(), "bad.mc").toPath(), "no molecule".getBytes());
        click(R.id.item_file);
        click(R.id.item_file_library);
        clickEntry(library(), "bad");
        // An invalid file leaves the model alone and keeps the library open.
        assertEquals("Invalid molecule file", toast());
        assertEquals(1, model.getAtoms().size());
        clickEntry(library(), "water");
        assertEquals("Loaded water", toast());
        assertNull(library());
        assertTrue(text(R.id.status_info).startsWith("H2O / 18.015"));
        // The first element of the matrix is back to 1 after the load.
        assertEquals(1, renderer.getMMatrix()[0], 0);
        click(R.id.item_undo);
        // A load is one undo step back to the one-atom molecule.
        assertEquals(1, model.getAtoms().size());
    }

    @Test
    public void insertMoleculeAddsACopyWhereTapped() {
        click(R.id.item_add);
        // The element grid's first button opens the library for insertion.
        clickGridButton(R.string.choose_element);
        assertTrue(header().startsWith("Library"));
        clickEntry(library(), "water");
        // The status ends with the file to insert, and the add tile shows no element.
        assertTrue(text(R.id.status_info).endsWith("Adding water.mc"));
        ViewGroup tile = activity.findViewById(R.id.item_add_view);
        assertEquals("", ((TextView) tile.getChildAt(1)).getText().toString());
        // Each tap adds a copy: 2 × 3 atoms and 2 × 2 bonds.
        tap(100, 300);
        tap(300, 300);
        assertEquals("Added water", toast());
        assertEquals(6, model.getAtoms().size());
        assertEquals(4, model.getBonds().size());
        assertEquals(5f / 3, model.getAtoms().get(3).getPosition().x, 0.01f);
    }

    @Test
    public void foldersStayInsideTheStorageRoot() {
        click(R.id.item_file);
        click(R.id.item_file_library);
        // The root shows as "/" and offers no way up.
        assertEquals("Library /", header());
        assertFalse(entries().contains(".."));
        // An empty name, a name held by a file, a new folder, then the same folder again.
        assertEquals("Enter a folder name", newFolder(""));
        assertEquals("A file with this name exists", newFolder("water.mc"));
        assertEquals("Created stuff folder", newFolder("stuff"));
        assertEquals("The folder exists", newFolder("stuff"));
        // Folders come first, then files by name without their extension.
        assertEquals(List.of("stuff/", "carbon_dioxide", "methane", "water"), entries());
        clickEntry(library(), "stuff/");
        assertEquals("Library /stuff/", header());
        // An empty subfolder shows only the way up.
        assertEquals(List.of(".."), entries());
        clickEntry(library(), "..");
        assertEquals("Library /", header());
    }

    @Test
    public void renameMoveDeleteAndShareEntries() throws IOException {
        // Made straight on disk; the listing reads the disk, so it shows up.
        new File(storage(), "stuff").mkdir();
        click(R.id.item_file);
        click(R.id.item_file_library);
        more("water", "Rename");
        // A name differing only in case counts as the same name.
        answer(R.string.rename, "Water.mc", DialogInterface.BUTTON_POSITIVE);
        assertEquals("The name is the same", toast());
        // methane.mc exists, so the rename asks to overwrite it.
        answer(R.string.rename, "methane.mc", DialogInterface.BUTTON_POSITIVE);
        // A taken name asks to overwrite
        answer(R.string.overwrite, null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Renamed water", toast());
        // water is gone and methane now holds its content.
        assertEquals(List.of("stuff/", "carbon_dioxide", "methane"), entries());

        more("methane", "Move");
        // The header shows the move and the shown folder.
        assertEquals("Move methane to /", header());
        clickEntry(library(), "stuff/");
        // The move lands in stuff, and the library stays there out of move mode.
        libraryButton("Move here");
        assertEquals("Moved methane", toast());
        assertEquals(List.of("..", "methane"), entries());
        assertEquals("Library /stuff/", header());
        // A name that is the extension alone
        new File(storage(), ".mc").createNewFile();
        // Going up refreshes, so the new ".mc" file appears with an empty name.
        clickEntry(library(), "..");

        more("carbon_dioxide", "Share");
        // Sharing starts a chooser that wraps the SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The subject is the name without extension and with a capital first letter.
        assertEquals("Carbon_dioxide", share.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is the FileProvider URI of that file.
        assertEquals(FileProvider.getUriForFile(activity, AUTHORITY,
                new File(storage(), "carbon_dioxide.mc")), uri);
        more("", "Share");
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // An empty name gives an empty subject.
        assertEquals("", share.getStringExtra(Intent.EXTRA_SUBJECT));

        more("stuff/", "Delete");
        // Deleting stuff also removes the methane file moved into it.
        answer(R.string.delete, null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Deleted stuff", toast());
        // The empty-named entry sorts before the others.
        assertEquals(List.of("", "carbon_dioxide"), entries());
    }

    @Test
    public void menuOfAVanishedEntryRefreshesTheList() {
        click(R.id.item_file);
        click(R.id.item_file_library);
        // Deleted behind the library's back, so its list is stale.
        new File(storage(), "water.mc").delete();
        more("water", "Delete");
        // The menu action finds the file missing, says so and relists.
        assertEquals("The file no longer exists", toast());
        assertEquals(List.of("carbon_dioxide", "methane"), entries());
    }

    @Test
    public void browseAndViewLoadContentFromOtherApps() throws IOException {
        // Needed so the content URIs used below can be opened.
        registerFileProvider();
        Uri water = FileProvider.getUriForFile(activity, AUTHORITY, new File(storage(), "water.mc"));
        tap(200, 300);
        click(R.id.item_file);
        click(R.id.item_file_browse);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Browse wraps a GET_CONTENT request for any binary file in a chooser.
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        assertEquals("application/octet-stream", target.getType());
        // The result is fed back as if another app had picked water.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(water));
        idle();
        assertTrue(text(R.id.status_info).startsWith("H2O"));
        click(R.id.item_undo);
        // Loading a picked file is undoable like a library load.
        assertEquals(1, model.getAtoms().size());

        // A second activity started with a VIEW intent loads the file while it is created.
        MainActivity viewer = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, water)).setup().get();
        assertEquals(3, viewer.getModel().getAtoms().size());

        File bad = new File(storage(), "bad.mc");
        Files.write(bad.toPath(), "no molecule".getBytes());
        viewer = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                FileProvider.getUriForFile(activity, AUTHORITY, bad))).setup().get();
        // An invalid file leaves that activity's model empty and shows the message in its own
        // view.
        assertEquals(0, viewer.getModel().getAtoms().size());
        assertEquals("Invalid molecule file",
                ((TextView) viewer.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void browseThroughFileSelectActivityLoadsThePickAndMessagesComeBack() throws IOException {
        registerFileProvider();
        click(R.id.item_file);
        click(R.id.item_file_browse);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The main activity goes to the background, as when another app opens.
        controller.pause().stop();
        ActivityController<FileSelectActivity> picker = Robolectric.buildActivity(
                FileSelectActivity.class, chooser.getParcelableExtra(Intent.EXTRA_INTENT)).setup();
        idle();
        clickEntry(library(picker.get()), "methane");
        // A click on a file finishes the picker with that file as result.
        assertTrue(picker.get().isFinishing());
        Intent result = shadowOf(picker.get()).getResultIntent();
        // The result URI reads back the molecule file's first line.
        assertEquals("MolecularConstructor", read(picker.get(), result.getData()));
        picker.pause().stop().destroy();

        controller.restart();
        // The result arrives after restart and before resume, in the order Android delivers it.
        shadowOf(activity).receiveResult(chooser, shadowOf(picker.get()).getResultCode(), result);
        controller.resume();
        idle();
        assertTrue(text(R.id.status_info).startsWith("CH4"));
        // A tap on empty space adds C, so a message must show in the resumed activity.
        tap(40, 560);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The message view is the last child the app adds to the content.
        View shown = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals("Added C", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    }
}
