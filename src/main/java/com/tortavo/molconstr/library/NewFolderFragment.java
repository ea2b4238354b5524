/*
 * Prompts for a folder name and passes it to Utils.createFolder together with the parent path
 * given to newInstance. The positive button's click handler is replaced once the dialog is shown,
 * so the click runs the creation code, which then dismisses the dialog itself. The typed text is
 * kept across re-creation through onSaveInstanceState and put back in onCreateDialog.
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

import com.tortavo.molconstr.Utils;

public class NewFolderFragment extends DialogFragment {

    /**
     * Created in onCreateDialog and read again in onSaveInstanceState and in the button handler.
     */
    private EditText edittext;

    private static final String PATH = "PATH";
    private static final String NAME = "NAME";

    public NewFolderFragment() {
        // Empty constructor
    }

    public static NewFolderFragment newInstance(String path) {
        NewFolderFragment fragment = new NewFolderFragment();
        Bundle args = new Bundle();
        args.putString(PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Initialize editable text
        edittext = new EditText(getContext());
        edittext.setSingleLine();

        // Restore folder name in case of orientation change
        if (savedInstanceState != null) edittext.setText(savedInstanceState.getString(NAME));

        // Build dialog window
        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setMessage("Enter new folder name")
                .setTitle("New folder")
                .setView(edittext)
                .setPositiveButton("Create", null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Set positive button to create new folder
        dialog.setOnShowListener(dialogInterface -> {
            // The button exists only after the dialog is shown, so its listener is set here. A
            // listener passed to the builder would let the dialog close on its own before the
            // handler runs.
            Button positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> {
                // Without arguments the click does nothing and the dialog stays open.
                if (getArguments() == null) return;
                String parent = getArguments().getString(PATH);
                // Surrounding spaces are trimmed. The result, even if empty, is passed to
                // Utils.createFolder without a check here.
                String name = edittext.getText().toString().trim();
                Utils.createFolder(this, parent, name);
                dismiss();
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
        // Save folder name before orientation change
        outState.putString(NAME, edittext.getText().toString());
    }
}
