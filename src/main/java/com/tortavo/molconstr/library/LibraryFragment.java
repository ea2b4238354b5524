/*
 * Builds in code a white panel that browses the app's readable storage from its root downward: a
 * way-up entry, then folders, then files with the app's extension. The mode from the arguments
 * adds a Save button and is passed with every file click to the host, whose answer decides whether
 * the panel closes. A long press opens a menu fragment for the entry, and enableMoving puts the
 * panel into a move state that Move here or Cancel ends. refresh rebuilds entries and the adapter
 * in the same order, so a list position indexes straight into entries; the shown folder and the
 * pending move are saved across recreation.
 */
package com.tortavo.molconstr.library;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tortavo.molconstr.R;
import com.tortavo.molconstr.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen over the host's content that lists the folders and molecule files of the app's storage;
 * the host activity must implement OnLibraryListener, which is told of every click on a file.
 */
public class LibraryFragment extends Fragment {

    /**
     * The panel itself only uses the mode to add the Save button; otherwise it is just forwarded
     * with each file click.
     */
    public enum Mode {
        LOAD, SAVE, INSERTION
    }

    /**
     * Must be implemented by the host activity; onAttach enforces this.
     */
    public interface OnLibraryListener {
        /**
         * Returns true when the library is done and closes.
         */
        boolean onFileClick(File file, Mode mode);
    }

    private static final String MODE = "MODE";
    private static final String FOLDER = "FOLDER";
    private static final String MOVING = "MOVING";

    /**
     * Taken from the host activity in onAttach and used by the item click handler.
     */
    private OnLibraryListener listener;
    private Mode mode;
    /**
     * The way-up entry is only offered while folder differs from root, so browsing never climbs
     * above root.
     */
    private File root;
    private File folder;
    /**
     * Null unless a move is pending; refresh uses it to pick the header text and to show or hide
     * the two move buttons.
     */
    private File moving;
    /**
     * Parallel to the adapter's names: the name at position i belongs to entries.get(i).
     */
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView header;
    private Button moveHere;
    private Button cancelMove;

    public LibraryFragment() {
        // Empty constructor
    }

    public static LibraryFragment newInstance(Mode mode) {
        LibraryFragment fragment = new LibraryFragment();
        Bundle args = new Bundle();
        args.putSerializable(MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnLibraryListener) {
            listener = (OnLibraryListener) context;
        } else {
            // Failing here reports a host without the listener at attach time rather than at the
            // first click.
            throw new ClassCastException(context.toString() + " must implement OnLibraryListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        mode = (Mode) requireArguments().getSerializable(MODE);
        // folder starts at root; if it ends this method null, nothing is listed and a toast is
        // shown instead.
        root = Utils.getReadableStorage(context);
        folder = root;
        // The shown folder and an entry being moved survive recreation
        if (savedInstanceState != null) {
            // A restored folder replaces the root start, so the user comes back to the folder they
            // had open.
            folder = (File) savedInstanceState.getSerializable(FOLDER);
            moving = (File) savedInstanceState.getSerializable(MOVING);
        }

        header = new TextView(context);
        header.setPadding(16, 16, 16, 16);

        LinearLayout buttons = new LinearLayout(context);
        // The lambda reads folder at click time, so the new folder goes into the folder shown
        // then.
        buttons.addView(createButton("New folder", v -> NewFolderFragment.newInstance(folder.getPath())
                .show(requireFragmentManager(), "New folder")));
        if (mode == Mode.SAVE) {
            // The save dialog starts with an empty name and targets the shown folder.
            buttons.addView(createButton(getString(R.string.save), v -> SaveFragment
                    .newInstance(folder.getPath(), "")
                    .show(requireFragmentManager(), getString(R.string.save))));
        }
        // The pending entry is copied and cleared before the move, so the refresh that follows
        // shows the normal header and hides the move buttons; the file keeps its name in the shown
        // folder.
        moveHere = createButton("Move here", v -> {
            File file = moving;
            moving = null;
            Utils.moveFile(this, file, new File(folder, file.getName()));
            refresh();
        });
        // Cancelling only drops the pending move; nothing on disk changes.
        cancelMove = createButton(getString(android.R.string.cancel), v -> {
            moving = null;
            refresh();
        });
        buttons.addView(moveHere);
        buttons.addView(cancelMove);

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        // A folder opens; a file goes to the listener
        listView.setOnItemClickListener((parent, view, position, id) -> {
            File file = entries.get(position);
            if (file.isDirectory()) {
                folder = file;
                refresh();
            } else if (listener.onFileClick(file, mode)) {
                close();
            }
        });
        // Share, Move, Rename and Delete for every entry but the way up
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            File file = entries.get(position);
            // Only the way-up entry equals the parent of the shown folder; returning false leaves
            // that long press unhandled. At the root no way-up entry exists, so nothing is
            // skipped.
            if (file.equals(folder.getParentFile())) return false;
            MoreFragment.newInstance(file.getPath()).show(requireFragmentManager(), "More");
            return true;
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // Touches stay on the library and do not reach the view below
        layout.setClickable(true);
        layout.addView(header);
        layout.addView(buttons);
        // Height 0 with weight 1 lets the list take all space left below the header and the
        // buttons.
        layout.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Without a folder the adapter and header stay empty, and refresh is not called because it
        // would dereference folder.
        if (folder == null) {
            Utils.toast(R.string.toast_storage_unavailable);
        } else {
            refresh();
        }
        return layout;
    }

    private Button createButton(String text, View.OnClickListener onClickListener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(onClickListener);
        return button;
    }

    /**
     * Lists the shown folder: the way up unless it is the storage root, then its folders and
     * molecule files by name, files without their extension.
     */
    public void refresh() {
        // Built from the resource, so with "mc" only names ending in ".mc" are listed as
        // molecules.
        String extension = "." + getString(R.string.file_extension);
        List<String> names = new ArrayList<>();
        entries.clear();
        // The way up is always the first entry when shown, shown as "..".
        if (!folder.equals(root)) {
            entries.add(folder.getParentFile());
            names.add("..");
        }
        // listFiles gives null when the folder cannot be read or is not a directory; the list then
        // holds only the way up.
        File[] files = folder.listFiles();
        if (files != null) {
            // Folders first, then files, each by name
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file);
                    names.add(file.getName() + "/");
                } else if (file.getName().endsWith(extension)) {
                    entries.add(file);
                    names.add(Utils.trimExtension(file.getName()));
                }
            }
        }
        // Refilled in the same order as entries, keeping positions aligned for the click handlers.
        adapter.clear();
        adapter.addAll(names);

        // The part of the path below root plus a slash: root itself gives "/", its subfolder stuff
        // gives "/stuff/".
        String path = folder.getPath().substring(root.getPath().length()) + "/";
        if (moving == null) {
            header.setText(getString(R.string.library) + " " + path);
        } else {
            header.setText("Move " + Utils.trimExtension(moving.getName()) + " to " + path);
        }
        // The move buttons show only while an entry is pending; cancel copies the visibility of
        // moveHere.
        moveHere.setVisibility(moving == null ? View.GONE : View.VISIBLE);
        cancelMove.setVisibility(moveHere.getVisibility());
    }

    /**
     * Switches to moving the entry: the user opens the target folder and confirms.
     */
    public void enableMoving(String folder, String name) {
        // Sets the pending entry from its folder and name; the header switches to the move text at
        // once.
        moving = new File(folder, name);
        refresh();
    }

    public void close() {
        // Pops the last back-stack transaction of the fragment manager.
        requireFragmentManager().popBackStack();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, so both fit the bundle; a null moving is saved as null and
        // restores as no pending move.
        outState.putSerializable(FOLDER, folder);
        outState.putSerializable(MOVING, moving);
    }
}
