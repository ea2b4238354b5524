/*
 * Shows a plain message dialog titled with the fragment's tag. When OK is pressed it passes that
 * same tag to the host's OnMessageListener, so one listener can tell several messages apart.
 */
package com.tortavo.molconstr.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class MessageFragment extends DialogFragment {

    private static final String MESSAGE = "MESSAGE";
    private static final String CANCELABLE = "CANCELABLE";

    private OnMessageListener listener;

    /**
     * The host must implement OnMessageListener, or attaching throws.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnMessageListener) {
            listener = (OnMessageListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OnMessageListener");
        }
    }

    public interface OnMessageListener {
        void onMessageClose(String tag);
    }

    /**
     * cancelable controls whether a back press can close the dialog without the listener being
     * called.
     */
    public static MessageFragment newInstance(String message, boolean cancelable) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putBoolean(CANCELABLE, cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() == null) {
            return emptyDialog();
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(getTag())
                .setMessage(getArguments().getString(MESSAGE))
                .setCancelable(getArguments().getBoolean(CANCELABLE))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onMessageClose(getTag()))
                .create();
    }

    @NonNull
    private Dialog emptyDialog() {
        setShowsDialog(false);
        dismiss();
        return new Dialog(requireContext());
    }
}
