/*
 * Shows a popup list of actions for one library entry given by its path: Share (only for regular
 * files), Move, Rename and Delete. A tap first checks that the entry still exists. If it does, the
 * popup shares it through a content URI and the system chooser, passes the parent folder and name
 * to the library fragment's enableMoving, or opens the rename or delete dialog. If not, it
 * refreshes the library and shows a toast. The popup dismisses itself after every tap, and
 * onResume widens the list built in onCreateView.
 */
package com.tortavo.molconstr.library;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.tortavo.molconstr.R;
import com.tortavo.molconstr.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MoreFragment extends DialogFragment {

    private ListView listView;

    /**
     * Bundle key under which newInstance stores the path, so the path survives when the system
     * re-creates the fragment.
     */
    private static final String FILE_PATH = "FILE_PATH";

    public MoreFragment() {
        // Empty constructor
    }

    /**
     * The path travels in the arguments bundle rather than a constructor parameter, because the
     * system rebuilds the fragment through the empty constructor.
     */
    public static MoreFragment newInstance(String filepath) {
        MoreFragment moreFragment = new MoreFragment();
        moreFragment.setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Dialog);
        Bundle args = new Bundle();
        args.putString(FILE_PATH, filepath);
        moreFragment.setArguments(args);
        return moreFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Arguments are accepted
        if (getArguments() == null) return null;

        // File path is retrieved
        String filepath = getArguments().getString(FILE_PATH);

        // File path is not null
        if (filepath == null) return null;

        final File file = new File(filepath);

        // Create list of options
        final List<String> items = new ArrayList<>();
        // Directories get no Share entry, so item positions differ between files and folders; the
        // click handler therefore matches on the item text, not on the position.
        if (file.isFile()) items.add("Share");
        items.add("Move");
        items.add("Rename");
        items.add("Delete");

        // Create ListView with the list of options
        listView = new ListView(getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireContext(), android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            final String name = file.getName();
            // The entry may have been removed since the popup opened, so existence is checked at
            // tap time rather than when the list was built.
            if (file.exists()) switch (items.get(position)) {
                case "Share":
                    Utils.dismissAtomFragments(this);
                    shareFile(file);
                    break;
                case "Move":
                    // Move changes nothing on disk here; it only hands the parent folder and name
                    // to the library fragment's enableMoving.
                    Utils.getLibraryFragment(this).enableMoving(file.getParent(), name);
                    break;
                case "Rename":
                    // The current name is passed both as the old name and as the initial text of
                    // the edit box.
                    RenameFragment.newInstance(file.getParent(), name, name)
                            .show(requireFragmentManager(), getString(R.string.rename));
                    break;
                case "Delete":
                    DeleteFragment.newInstance(file.getParent(), name)
                            .show(requireFragmentManager(), getString(R.string.delete));
                    break;
            } else {
                // For a missing entry the library is refreshed and a toast reports that the file
                // is gone.
                Utils.refreshLibrary(this);
                Utils.toast(R.string.toast_no_file);
            }
            // Runs after every branch, including the missing-file one, so the popup never stays
            // open after a tap.
            dismiss();
        });

        // Allow dismiss by touching outside
        if (getDialog() != null) getDialog().setCanceledOnTouchOutside(true);

        // Return ListView
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The width is computed from the adapter's items and stretched by 30%, so a computed 200
        // px becomes 260 px. This runs in onResume because a ListView created in code has layout
        // params only after it is attached.
        int listViewWidth = Utils.computeWidth(listView.getAdapter());
        listView.getLayoutParams().width = (int) (listViewWidth * 1.3);
    }

    // Share file via email, social media, etc.

    private void shareFile(File file) {

        // Construct content URI for a file using FileProvider
        Uri contentUri = null;
        try {
            // The authority string must match a FileProvider declared for the app. A file outside
            // the provider's configured paths makes getUriForFile throw IllegalArgumentException,
            // which is caught and reported by a toast, leaving contentUri null.
            contentUri = FileProvider.getUriForFile(requireContext(), "com.tortavo.molconstr.fileprovider", file);
        } catch (IllegalArgumentException e) {
            Utils.toast(R.string.toast_cannot_share);
        }

        // Construct subject for email and social media
        String subject = Utils.trimExtension(file.getName());
        // Capitalizes the first letter and lowercases the rest, so "BENZENE" becomes "Benzene"; an
        // empty name after trimming the extension stays empty.
        if (!subject.isEmpty()) {
            subject = subject.substring(0, 1).toUpperCase() + subject.substring(1).toLowerCase();
        }

        // Construct intent and launch Android chooser
        if (contentUri != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The MIME type comes from the content resolver for the URI, so the chooser offers
            // apps by file type.
            intent.setType(requireContext().getContentResolver().getType(contentUri));
            Utils.grantReadPermission(requireContext(), contentUri, intent);
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        }
    }
}
