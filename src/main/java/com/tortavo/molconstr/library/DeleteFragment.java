/*
 * Builds a yes/no dialog that asks whether to delete one library entry, a molecule file or a whole
 * folder. The folder path and the name travel in the fragment arguments, so the dialog can be
 * rebuilt after recreation; Yes hands the file and this fragment to Utils.deleteFile.
 */
package com.tortavo.molconstr.library;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tortavo.molconstr.Utils;

import java.io.File;

/**
 * Asks to delete a library entry; a folder goes with its contents.
 */
public class DeleteFragment extends DialogFragment {

    private static final String LOCATION = "LOCATION";
    private static final String NAME = "NAME";

    public DeleteFragment() {
        // Empty constructor
    }

    /**
     * Use this factory rather than the constructor: onCreateDialog reads both arguments back
     * through requireArguments, which throws when no arguments were set.
     */
    public static DeleteFragment newInstance(String location, String name) {
        DeleteFragment fragment = new DeleteFragment();
        Bundle args = new Bundle();
        args.putString(LOCATION, location);
        args.putString(NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rebuilt from the arguments on every creation; isDirectory is checked here, so the title
        // matches what is on disk when the dialog opens.
        final File file = new File(requireArguments().getString(LOCATION),
                requireArguments().getString(NAME));
        return new AlertDialog.Builder(requireContext())
                .setMessage("Delete " + Utils.trimExtension(file.getName()) + "?")
                .setTitle(file.isDirectory() ? "Delete folder" : "Delete molecule")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> Utils.deleteFile(this, file))
                .setNegativeButton(android.R.string.no, null)
                .create();
    }
}
