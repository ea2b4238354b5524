/*
 * Lets another activity pick a molecule file: it shows the library in load mode and, when a file
 * is clicked, returns a content URI with read access as the result, then closes.
 */
package com.tortavo.molconstr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.tortavo.molconstr.library.LibraryFragment;

import java.io.File;

/**
 * The file manager to share and attach MC files in MainActivity
 */
public class FileSelectActivity extends AppCompatActivity implements LibraryFragment.OnLibraryListener {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.createToast(this);

		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			// Tagged with the library string so Utils.getLibraryFragment can find it.
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, LibraryFragment.newInstance(LibraryFragment.Mode.LOAD),
					getString(R.string.library))
				.commit();
		}
	}

	@Override
	public boolean onFileClick(File file, LibraryFragment.Mode mode) {
		Intent intent = new Intent();
		Uri uri = null;

		// Supply a file uri to the calling activity
		try {
			// Throws IllegalArgumentException for a file outside the paths set up for this
			// authority; uri then stays null and RESULT_CANCELED is returned.
			uri = FileProvider.getUriForFile(this,
				"com.tortavo.molconstr.fileprovider", file);
		} catch (IllegalArgumentException ignored) {
			Log.e("File Selector", "The selected file can't be shared: " + file);
		}

		if (uri != null) {
			intent.setDataAndType(uri, getContentResolver().getType(uri));
			Utils.grantReadPermission(this, uri, intent);
			setResult(Activity.RESULT_OK, intent);
		} else {
			intent.setDataAndType(null, "");
			setResult(Activity.RESULT_CANCELED, intent);
		}

		finish();
		return true;
	}
}
