package com.tortavo.molconstr.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tortavo.molconstr.R;

import java.util.Calendar;

public class AboutFragment extends DialogFragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getString(R.string.about_description) + '\n' +
                getString(R.string.about_website) + '\n' +
                getString(R.string.about_version) + "1.5.0" + "\n\n" +
                "\u00a9" + ' ' + Calendar.getInstance().get(Calendar.YEAR) + ' ' + getString(R.string.about_author);

        final SpannableString messageSpannable = new SpannableString(message);
        // Linkify.ALL marks web addresses, email addresses and phone numbers in the text as URL
        // spans.
        Linkify.addLinks(messageSpannable, Linkify.ALL);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("About Molecular Constructor")
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(messageSpannable)
                .create();

        // The spans only respond to taps once the message view has a link movement method; the
        // view exists only once the dialog is shown.
        dialog.setOnShowListener(d -> {
            TextView textView = dialog.findViewById(android.R.id.message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        });

        return dialog;
    }
}
