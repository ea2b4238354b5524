/*
 * Asks whether an existing file should be replaced by a renamed one. Yes resolves both names again
 * and calls Utils.renameFile. No reopens RenameFragment with the same location, old name and
 * rejected new name, so the user can edit that name instead.
 */
package com.tortavo.molconstr.library;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tortavo.molconstr.R;
import com.tortavo.molconstr.Utils;

import java.io.File;

public class RenameOverwriteFragment extends DialogFragment {

    private static final String LOCATION = "LOCATION";
    private static final String OLD_NAME = "OLD_NAME";
    private static final String NEW_NAME = "NEW_NAME";

    public RenameOverwriteFragment() {
        // Empty constructor
    }

    public static RenameOverwriteFragment newInstance(String location, String file, String newName) {
        RenameOverwriteFragment fragment = new RenameOverwriteFragment();
        Bundle args = new Bundle();
        args.putString(LOCATION, location);
        args.putString(OLD_NAME, file);
        args.putString(NEW_NAME, newName);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments are accepted
        if (getArguments() == null) return emptyDialog();

        // The three values are read once here and captured by both button listeners.
        final String location = getArguments().getString(LOCATION);
        final String oldName = getArguments().getString(OLD_NAME);
        final String newName = getArguments().getString(NEW_NAME);

        return new AlertDialog.Builder(requireContext())
                .setMessage("Overwrite " + newName + "?")
                .setTitle("Molecule already exists")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // Paths are resolved at click time, not when the prompt opened. A null from
                    // either lookup skips the rename without a message.
                    File oldFile = Utils.getFile(getContext(), location, oldName);
                    File newFile = Utils.getFile(getContext(), location, newName);
                    if (oldFile != null && newFile != null) {
                        Utils.renameFile(this, oldFile, newFile);
                    }
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> RenameFragment
                        .newInstance(location, oldName, newName)
                        .show(requireFragmentManager(), getString(R.string.rename)))
                .create();
    }

    @NonNull
    private Dialog emptyDialog() {
        // Turns off dialog display and dismisses when arguments are missing. It returns an unused
        // Dialog to satisfy the non-null return.
        setShowsDialog(false);
        dismiss();
        return new Dialog(requireContext());
    }
}
