/*
 * A dialog fragment that can be hidden and shown again without being dismissed, so its views and
 * state survive. Cancelling hides the dialog instead, and the hidden flag is saved and restored so
 * the dialog stays hidden after the fragment is recreated.
 */
package com.tortavo.molconstr.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class PromptDialogFragment extends DialogFragment {

    private static final String HIDDEN = "hidden";

    private boolean hidden;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new Dialog(requireContext(), getTheme()) {
            @Override
            public void cancel() {
                PromptDialogFragment.this.hide();
            }
        };
    }

    public void show() {
        if (getDialog() != null) {
            getDialog().show();
            hidden = false;
        }
    }

    void hide() {
        // Both methods do nothing before the dialog exists, and then they leave the flag
        // unchanged.
        if (getDialog() != null) {
            getDialog().hide();
            hidden = true;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(HIDDEN, hidden);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            hidden = savedInstanceState.getBoolean(HIDDEN);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // DialogFragment shows its dialog in onStart, so a dialog restored as hidden must be
        // hidden again here.
        if (hidden) {
            hide();
        }
    }
}
