/*
 * Checks the app's first start under two storage states. With mounted storage, the example files
 * are copied out and the what's-new dialog appears. With unmounted storage, a message dialog
 * appears and its OK button finishes the activity. The empty launch override keeps the shared
 * setup from starting the activity, so each test sets the storage state and builds the activity
 * itself.
 */
package com.tortavo.molconstr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class StartTest extends ActivityTest {

    /**
     * Reads the text of the standard message view inside the fragment's dialog.
     */
    private String message(DialogFragment fragment) {
        return ((android.widget.TextView) fragment.requireDialog().findViewById(android.R.id.message))
                .getText().toString();
    }

    /** Each test starts the app itself, with its own storage state. */
    @Override
    public void launch() {
    }

    @Test
    public void firstLaunchInstallsExamplesAndShowsWhatsNew() {
        // Calls the inherited launch unchanged, since this test wants the default storage state.
        super.launch();
        File storage = activity.getExternalFilesDir(null);
        assertTrue(new File(storage, "water.mc").exists());
        assertTrue(new File(storage, "methane.mc").exists());
        assertTrue(message(dialog(R.string.whatsnew)).startsWith("Version 1.5.0"));
        assertEquals("Ready to build", text(R.id.status_info));
    }

    @Test
    public void unmountedStorageShowsMessageWhoseOkFinishes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work so that the storage dialog is shown.
        idle();
        DialogFragment storage = dialog(R.string.storage);
        assertEquals(activity.getString(R.string.storage_unavailable), message(storage));
        ((AlertDialog) storage.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before checking that the activity is finishing.
        idle();
        assertTrue(activity.isFinishing());
    }
}
