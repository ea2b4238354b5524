/*
 * Prompts for a new name for a file in a folder, pre-filled with a suggested name and with the
 * cursor placed before the extension. On confirm it rejects a name equal to the old one, ignoring
 * case, and resolves both names through Utils.getFile. It then renames directly or, when the
 * target exists, passes the location, old name and entered name to RenameOverwriteFragment. That
 * fragment's No button reopens this dialog with the entered name, so the two dialogs can alternate
 * until the user picks a free name, cancels or overwrites.
 */
package com.tortavo.molconstr.library;

import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tortavo.molconstr.R;
import com.tortavo.molconstr.Utils;

import java.io.File;

public class RenameFragment extends DialogFragment {

    private EditText edittext;

    private static final String LOCATION = "LOCATION";
    private static final String OLD_NAME = "OLD_NAME";
    private static final String NEW_NAME = "NEW_NAME";

    public RenameFragment() {
        // Empty constructor
    }

    /**
     * file is the current name to rename; name is the text first shown in the box, which differs
     * from file when the dialog is reopened after a declined overwrite.
     */
    public static RenameFragment newInstance(String location, String file, String name) {
        RenameFragment fragment = new RenameFragment();
        Bundle args = new Bundle();
        args.putString(LOCATION, location);
        args.putString(OLD_NAME, file);
        args.putString(NEW_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments are accepted
        if (getArguments() == null) return emptyDialog();

        // Retrieve new name or old name
        String newName = null;
        // On re-creation, the saved typed text takes priority over the name from the arguments.
        if (savedInstanceState == null) {
            newName = getArguments().getString(NEW_NAME);
        } else {
            newName = savedInstanceState.getString(NEW_NAME);
        }
        if (newName == null) return emptyDialog();

        // Initialize editable text
        edittext = new EditText(getContext());
        edittext.setSingleLine();
        edittext.setText(newName);

        // Set cursor to position corresponding to name without file extension
        int position = edittext.getText().length();
        String extension = "." + getString(R.string.file_extension);
        if (newName.endsWith(extension)) position -= extension.length();
        edittext.setSelection(position);

        // Build dialog window
        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setMessage("Enter file name")
                .setTitle("Rename molecule")
                .setView(edittext)
                .setPositiveButton("Rename", null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Set positive button to rename the file
        dialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> {
                String location = getArguments().getString(LOCATION);
                String oldName = getArguments().getString(OLD_NAME);
                String enteredName = edittext.getText().toString().trim();

                // Case is ignored, so "Water" over "water" is refused with a toast and the dialog
                // stays open.
                if (enteredName.equalsIgnoreCase(oldName)) {
                    Utils.toast(R.string.toast_rename_same);
                    return;
                }

                // If either lookup returns null, nothing happens and the dialog stays open with no
                // message.
                File oldFile = Utils.getFile(getContext(), location, oldName);
                File newFile = Utils.getFile(getContext(), location, enteredName);

                if (oldFile != null && newFile != null) {
                    // This dialog is dismissed on both paths, including when the overwrite prompt
                    // takes over.
                    if (newFile.exists()) {
                        RenameOverwriteFragment.newInstance(location, oldName, enteredName)
                                .show(requireFragmentManager(), getString(R.string.overwrite));
                    } else {
                        Utils.renameFile(this, oldFile, newFile);
                    }
                    dismiss();
                }
            });
        });

        // Keyboard appears immediately
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Return edit window
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save new name before orientation change
        outState.putString(NEW_NAME, edittext.getText().toString());
    }

    @NonNull
    private Dialog emptyDialog() {
        // Used when required input is missing. Showing is turned off and the fragment is
        // dismissed; the bare Dialog is returned only because the method must return a non-null
        // value.
        setShowsDialog(false);
        dismiss();
        return new Dialog(requireContext());
    }
}
