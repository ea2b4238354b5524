/*
 * Confirms overwriting a file when a save target could not be created fresh. Yes resolves the file
 * again and passes it to the host's onSave. No reopens SaveFragment with the same location and
 * name when the restore flag is set, or just closes the prompt otherwise. The host must implement
 * SaveFragment.OnSaveListener, which onAttach checks.
 */
package com.tortavo.molconstr.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tortavo.molconstr.R;
import com.tortavo.molconstr.Utils;

import java.io.File;

public class SaveOverwriteFragment extends DialogFragment {

    private SaveFragment.OnSaveListener listener;

    private static final String LOCATION = "LOCATION";
    private static final String FILENAME = "FILENAME";
    /**
     * Bundle key for whether declining returns to the save dialog; SaveFragment always sets it to
     * true.
     */
    private static final String RESTORE = "RESTORE";

    public SaveOverwriteFragment() {
        // Empty constructor
    }

    /**
     * restore chooses the No button's action: true reopens SaveFragment with filename pre-filled,
     * and false only dismisses.
     */
    public static SaveOverwriteFragment newInstance(String location, String filename, boolean restore) {
        SaveOverwriteFragment overwriteFragment = new SaveOverwriteFragment();
        Bundle args = new Bundle();
        args.putString(LOCATION, location);
        args.putString(FILENAME, filename);
        args.putBoolean(RESTORE, restore);
        overwriteFragment.setArguments(args);
        return overwriteFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof SaveFragment.OnSaveListener) {
            listener = (SaveFragment.OnSaveListener) context;
        } else {
            throw new  ClassCastException(context.toString() + " must implement OnSaveListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments are accepted
        if (getArguments() == null) return emptyDialog();

        // Retrieve file pathname, filename, and restore state
        final String location = getArguments().getString(LOCATION);
        final String filename = getArguments().getString(FILENAME);
        // getBoolean yields false when the key is absent, so a missing flag means No just closes
        // the prompt.
        final boolean restore = getArguments().getBoolean(RESTORE);

        // Pathname and filename are not null
        if (location == null || filename == null) return emptyDialog();

        // Listener to re-open save window
        final DialogInterface.OnClickListener reopen = (dialog, which) ->
                SaveFragment.newInstance(location, filename)
                .show(requireFragmentManager(), getString(R.string.save));

        // Listener to dismiss the dialog
        final DialogInterface.OnClickListener dismiss =
                (dialog, which) -> dismiss();

        // Build dialog window
        return new AlertDialog.Builder(requireContext()).setMessage("Overwrite " + filename + "?")
                .setTitle("Molecule already exists")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // The file is resolved at click time; a null lookup ends the click without
                    // saving.
                    File file = Utils.getFile(requireContext(), location, filename);
                    if (file == null) return;
                    // A file that vanished since the prompt appeared is created again, because
                    // onSave is given only an existing file; the save is skipped if that fails.
                    if (!file.exists() && !Utils.createFile(requireContext(), file)) return;
                    listener.onSave(file);
                })
                .setNegativeButton(android.R.string.no, restore ? reopen : dismiss)
                .create();
    }

    @NonNull
    private Dialog emptyDialog() {
        setShowsDialog(false);
        dismiss();
        return new Dialog(requireContext());
    }
}
