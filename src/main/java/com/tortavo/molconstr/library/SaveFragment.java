/*
 * Prompts for a file name and hands the resulting file to the host's OnSaveListener. The entered
 * name gets the app's extension appended if it is missing, is resolved with Utils.getFile and then
 * goes through Utils.createFile. Success calls onSave; a false result instead shows
 * SaveOverwriteFragment with restore set, so declining there reopens this dialog with the same
 * name. Typed text survives re-creation through onSaveInstanceState.
 */
package com.tortavo.molconstr.library;

import android.app.Dialog;
import android.content.Context;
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

public class SaveFragment extends DialogFragment {

    /**
     * Set from the host context in onAttach, which throws ClassCastException when the host does
     * not implement the interface, so the field is set before any click.
     */
    private OnSaveListener listener;

    private EditText edittext;

    private static final String LOCATION = "LOCATION";
    private static final String FILENAME = "FILENAME";

    /**
     * Receives the file chosen for saving; it is called from here and from SaveOverwriteFragment.
     */
    public interface OnSaveListener {
        void onSave(File file);
    }

    public SaveFragment() {
        // Empty constructor
    }

    /**
     * location is the folder later passed to Utils.getFile; filename is the text first shown in
     * the box.
     */
    public static SaveFragment newInstance(String location, String filename) {
        SaveFragment fragment = new SaveFragment();
        Bundle args = new Bundle();
        args.putString(LOCATION, location);
        args.putString(FILENAME, filename);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnSaveListener) {
            listener = (OnSaveListener) context;
        } else {
            throw new  ClassCastException(context.toString() + " must implement OnSaveListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments are accepted
        if (getArguments() == null) return emptyDialog();

        // Initialize editable text
        edittext = new EditText(getContext());
        edittext.setSingleLine();

        // Set previously used filename, if any
        if (savedInstanceState != null) {
            // After re-creation, the saved text takes priority over the name from the arguments.
            edittext.setText(savedInstanceState.getString(FILENAME));
        } else {
            edittext.setText(getArguments().getString(FILENAME));
        }

        // Place cursor at the end
        edittext.setSelection(edittext.getText().length());

        // Build save window
        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setMessage("Enter file name")
                .setTitle("Save molecule")
                .setView(edittext)
                .setPositiveButton("Save", null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Set positive button to save the file
        dialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> {
                String location = getArguments().getString(LOCATION);
                String filename = edittext.getText().toString().trim();
                // Blank or whitespace-only names are refused with a toast, and the dialog stays
                // open.
                if (filename.isEmpty()) {
                    Utils.toast(R.string.toast_no_filename);
                    return;
                }

                // Add file extension if missing
                String extension = "." + getString(R.string.file_extension);
                // Example with extension "ext": "caffeine" becomes "caffeine.ext", and
                // "caffeine.ext" is left as is. The check is case-sensitive, so "caffeine.EXT"
                // gains a second extension.
                if (!filename.endsWith(extension)) filename = filename + extension;

                // Get file at specified location with specified name
                File file = Utils.getFile(requireContext(), location, filename);
                // A null lookup leaves the dialog open with no message.
                if (file == null) return;
                // A false result from createFile leads to the overwrite prompt rather than onSave.
                // The prompt receives the name with its extension, so reopening shows the full
                // name.
                if (Utils.createFile(requireContext(), file)) {
                    listener.onSave(file);
                } else {
                    SaveOverwriteFragment.newInstance(location, filename, true)
                            .show(requireFragmentManager(), getString(R.string.overwrite));
                }
                // Dismissed after both outcomes, because the overwrite prompt is shown as a
                // separate dialog.
                dismiss();
            });
        });

        // Keyboard appears immediately
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Return save window
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(FILENAME, edittext.getText().toString());
    }

    @NonNull
    private Dialog emptyDialog() {
        setShowsDialog(false);
        dismiss();
        return new Dialog(requireContext());
    }
}
