/*
 * Static helpers shared by the activities and library fragments: one toast bound to the current
 * activity, external storage checks, and creating, deleting, renaming and moving files and
 * folders. File changes are synced with the media scanner and followed by a library refresh. It
 * also grants URI read access, saves a bitmap as PNG under DCIM, and finds fragments by their
 * string-resource tags. Most helpers report failure by toast instead of throwing.
 */
package com.tortavo.molconstr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tortavo.molconstr.dialog.AtomFragment;
import com.tortavo.molconstr.extra.CustomToast;
import com.tortavo.molconstr.library.LibraryFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Contains useful static methods
 */
public final class Utils {
	/**
	 * Set by createToast; the toast methods need it set first and show on the activity that set it
	 * last.
	 */
	private static CustomToast toast;

	/**
	 * Helpers / wrappers
	 */
	static void createToast(Activity a) {
		toast = new CustomToast(a);
	}

	public static void toast(String text) {
		toast.show(text);
	}

	public static void toast(int id) {
		toast.show(id);
	}

	public static File getReadableStorage(Context ctx) {
		String state = Environment.getExternalStorageState();
		// Read-only mounts count as readable but not as writable. Both checks return the
		// app-specific external folder, or null when storage is not mounted.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return ctx.getExternalFilesDir(null);
		}
		return null;
	}

	static File getWritableStorage(Context ctx) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return ctx.getExternalFilesDir(null);
		}
		return null;
	}

	/**
	 * Check an intended path, return the File object corresponding to it
	 * @param ctx Context
	 * @param folderPath Absolute path of the folder
	 * @param fileName Name of the file
	 * @return File
	 */
	public static File getFile(Context ctx, String folderPath, String fileName) {
		// Check the arguments
		if (folderPath == null || folderPath.isEmpty()) {
			// A missing folder returns null without a toast, unlike a missing name.
			return null;
		}
		if (fileName == null || fileName.isEmpty()) {
			toast(R.string.toast_no_filename);
			return null;
		}
		// Check, if there is a writable storage
		if (getWritableStorage(ctx) == null) {
			toast(R.string.toast_storage_unavailable);
			return null;
		}
		return new File(folderPath, fileName);
	}
	/**
	 * Create a file for a given file intent
	 * @param ctx Context
	 * @param newFile File to create
	 */
	public static boolean createFile(Context ctx, File newFile) {
		boolean createResult = false;
		try {
			// createNewFile returns false when the file already exists, so an existing name gives
			// false with no toast.
			createResult = newFile.createNewFile();
		} catch (IOException e) {
			toast(R.string.toast_cannot_create_file);
		}
		if (createResult) {
			// Sync with the media database
			syncWithDatabase(ctx, newFile);
		}
		return createResult;
	}
	static File createMCFile(Context ctx, String folderPath, String fileName) {
		// Get the intended path
		String extension = "." + ctx.getString(R.string.file_extension);
		// Example: "benzene" gets a dot and the extension resource appended; a name already ending
		// in it is left as is. fileName must be non-null.
		if (!fileName.endsWith(extension) ) {
			fileName += extension;
		}

		File newFile = getFile(ctx, folderPath, fileName);
		if (newFile == null) return null;

		boolean createResult = createFile(ctx, newFile);

		if (createResult) {
			return newFile;
		} else {
			return null;
		}
	}

	public static void deleteFile(Fragment f, File file) {
		List<String> deletedFiles = new ArrayList<>();

		// The path of each removed entry is rescanned so the media database drops it.
		if (deleteRecursively(file, deletedFiles)) {
			MediaScannerConnection.scanFile(f.requireContext(),
				deletedFiles.toArray(new String[0]), null, null);
			refreshLibrary(f);
			toast("Deleted " + trimExtension(file.getName()));
		} else {
			toast("Cannot delete " + trimExtension(file.getName()));
		}
	}

	public static void renameFile(Fragment f, File file, File newName) {
		if (file.renameTo(newName)){
			syncWithDatabase(f.requireContext(), file);
			refreshLibrary(f);
			toast("Renamed " + trimExtension(file.getName()));
		} else {
			toast("Cannot rename " + trimExtension(file.getName()));
		}
	}

	public static void moveFile(Fragment f, File file, File path) {
		if (file.renameTo(path)){
			syncWithDatabase(f.requireContext(), file);
			refreshLibrary(f);
			toast("Moved " + trimExtension(file.getName()));
		} else {
			toast("Cannot move " + trimExtension(file.getName()));
		}
	}

	private static boolean deleteRecursively(File file, List<String> deletedFiles) {
		if (file.isDirectory()) {
			// Children go first because a directory can only be deleted once empty. Only the top
			// entry's result is returned, so if a child stays, the parent's delete fails too.
			for (File child : file.listFiles()) {
				deleteRecursively(child, deletedFiles);
			}
		}
		boolean deleted = file.delete();
		if (deleted) {
			deletedFiles.add(file.getAbsolutePath());
		}

		return deleted;
	}

	public static int computeWidth(Adapter adapter) {
		int maxWidth = 0;
		View v;

		// Each item view is built fresh and measured with no constraints; an empty adapter gives
		// 0.
		for (int i = 0, count = adapter.getCount(); i < count; ++i) {
			v = adapter.getView(i, null, null);

			v.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);

			int itemWidth = v.getMeasuredWidth();

			if (itemWidth > maxWidth) {
				maxWidth = itemWidth;
			}
		}

		return maxWidth;
	}

	public static String trimExtension(String fileName) {
		// Only the last dot counts: "a.b.mc" gives "a.b", and ".mc" gives an empty string.
		int i = fileName.lastIndexOf('.');
		if (i == -1) {
			return fileName;	// without extension
		} else {
			return fileName.substring(0, i);
		}
	}

	public static void grantReadPermission(Context c, Uri uri, Intent intent) {
		// From Lollipop the flag on the intent is enough. Older versions need an explicit grant to
		// each package whose activity resolves the intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			List<ResolveInfo> resInfoList = c.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				c.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
	}

	public static void saveBitmapToGallery(Context ctx, Bitmap bm) {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/");
		if (!folder.exists()) {
			folder.mkdirs();
		}

		File photoFile;
		try {
			// createTempFile adds generated characters after the timestamp prefix, so two shots in
			// the same second get distinct names.
			photoFile = File.createTempFile(timeStamp, ".png", folder);
		} catch (IOException e) {
			toast(R.string.toast_photo_failed);
			return;
		}

		FileOutputStream fileOutputStream;
		try {
			fileOutputStream = new FileOutputStream(photoFile);
		} catch (FileNotFoundException e) {
			toast(R.string.toast_photo_failed);
			return;
		}
		// PNG is lossless, so the quality value 100 has no effect.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

		try {
			fileOutputStream.close();
		} catch (IOException e) {
			toast(R.string.toast_photo_failed);
			return;
		}
		// Scanning makes the new image visible to gallery apps.
		syncWithDatabase(ctx, photoFile);
	}

	private static void syncWithDatabase(Context ctx, File file) {
		MediaScannerConnection.scanFile(ctx, new String[]{file.getAbsolutePath()}, null, null);
	}

	public static void createFolder(Fragment f, String path, String name) {
		if (name.isEmpty()) {
			toast(R.string.toast_no_folder_name);
			return;
		}

		// Check, if there is a writable storage
		if (getWritableStorage(f.requireContext()) == null) {
			toast(R.string.toast_storage_unavailable);
			return;
		}

		// Checks run in order: empty name, storage, existing entry, then mkdir. Each failure shows
		// its own toast and stops.
		File newFolder = new File(path, name + '/');

		if (newFolder.exists()) {
			if (newFolder.isDirectory()) {
				toast(R.string.toast_folder_exists);
			} else {
				toast(R.string.toast_file_with_this_name);
			}
			return;
		}
		if (!newFolder.mkdir()) {
			toast(R.string.toast_cannot_create_folder);
			return;
		}

		syncWithDatabase(f.requireContext(), newFolder);
		refreshLibrary(f);

		toast("Created " + newFolder.getName() + " folder");
	}

	public static void refreshLibrary(Fragment f) {
		LibraryFragment libraryFragment = getLibraryFragment(f);
		if (libraryFragment != null) {
			libraryFragment.refresh();
		}
	}

	public static LibraryFragment getLibraryFragment(Fragment f) {
		// Null when no fragment carries the library tag; FileSelectActivity adds the library under
		// this tag.
		return (LibraryFragment) f.requireFragmentManager().findFragmentByTag(f.getString(R.string.library));
	}

	public static void dismissAtomFragments(Fragment f) {
		FragmentManager fragmentManager = f.requireFragmentManager();
		// Each of the two atom dialogs is looked up by its own tag and dismissed if present.
		AtomFragment atomFragment = (AtomFragment) fragmentManager.findFragmentByTag(f.getString(R.string.choose_element));
		if (atomFragment != null) {
			atomFragment.dismiss();
		}
		atomFragment = (AtomFragment) fragmentManager.findFragmentByTag(f.getString(R.string.change_atom));
		if (atomFragment != null) {
			atomFragment.dismiss();
		}
	}
}
