/*
 * Drives the real main and settings screens under Robolectric to check that each preference
 * changes the shared Model or the main views at once. openSettings clicks the settings item and
 * checks which activity the intent names. It then builds SettingsActivity directly and keeps its
 * preference fragment. The helpers idle the main looper after each click, so dialogs open and
 * listeners run before the test reads anything back. pickColour opens the colour dialog, sets its
 * slider and confirms it; the tests then read the result both from the Model and from the stored
 * preference.
 */
package com.tortavo.molconstr.settings;

import static org.junit.Assert.assertEquals;
import static com.tortavo.molconstr.ActivityTest.find;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.tortavo.molconstr.MainActivity;
import com.tortavo.molconstr.R;
import com.tortavo.molconstr.model.Model;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Settings change the main screen at once; the colour preferences pick along a gradient. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;
    private Model model;
    private SettingsActivity settings;
    private PreferenceFragmentCompat fragment;

    @Before
    public void openSettings() {
        // Set before MainActivity is built, so the activity sees external storage as mounted from
        // the start.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        main = Robolectric.setupActivity(MainActivity.class);
        model = main.getModel();
        main.findViewById(R.id.item_settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Robolectric only records the start intent, so the settings screen is created here by
        // hand.
        settings = Robolectric.setupActivity(SettingsActivity.class);
        ShadowLooper.idleMainLooper();
        // Idling first lets the fragment transaction commit; the preference fragment is expected
        // to be the first fragment.
        fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
    }

    private Preference preference(int key) {
        return fragment.findPreference(main.getString(key));
    }

    private void click(int key) {
        preference(key).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The dialog with this tag must already be showing; otherwise the lookup finds no fragment.
     */
    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(tag)).requireDialog();
    }

    /** Opens the colour preference, moves its slider and presses OK. */
    private void pickColour(int key, int progress) {
        click(key);
        AlertDialog dialog = dialog("ColorPreferenceDialog");
        find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(progress);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void everyPreferenceReachesTheMainScreen() {
        click(R.string.pref_small_hydrogens);
        // With small hydrogens on, a hydrogen in the default model gets radius 0.3.
        assertEquals(0.3f, model.getSphereRadius(model.findElementByName("H")), 1e-6);
        click(R.string.pref_model);
        // This is the tag that androidx uses for list preference dialogs; item 0 selects the
        // space-filling model.
        dialog("androidx.preference.PreferenceFragment.DIALOG").getListView()
                .performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(Model.MolModel.SPACE_FILLING, model.getMolModel());
        // In space-filling mode the same hydrogen gets radius 1.2.
        assertEquals(1.2f, model.getSphereRadius(model.findElementByName("H")), 1e-6);
        click(R.string.pref_axes);
        assertTrue(model.isAxesVisible());
        click(R.string.pref_plane);
        assertTrue(model.isPlaneVisible());
        click(R.string.pref_tutor);
        assertEquals(View.GONE, main.findViewById(R.id.status_tutor).getVisibility());
        // Progress 0 gives white and progress 100 gives black, the two ends of the gradient.
        pickColour(R.string.pref_bg_color, 0);
        assertEquals(0xffffffff, model.getBackgroundColor());
        pickColour(R.string.pref_statuses_color, 100);
        assertEquals(0xff000000, ((TextView) main.findViewById(R.id.status_info)).getCurrentTextColor());
    }

    @Test
    public void colourDialogPicksAlongTheGradientAndShowsTheSwatch() {
        pickColour(R.string.pref_bg_color, 50);
        // Halfway between green and cyan
        assertEquals("ff00ff7f", fragment.getPreferenceManager().getSharedPreferences()
                .getString(main.getString(R.string.pref_bg_color), null));
        assertEquals(0xff00ff7f, model.getBackgroundColor());
        // The list must be measured and laid out before its rows exist for findViewById to find
        // the swatch.
        fragment.getListView().measure(0, 0);
        fragment.getListView().layout(0, 0, 480, 2000);
        View swatch = fragment.getListView().findViewById(R.id.color_pref_view);
        assertEquals(0xff00ff7f, ((ColorDrawable) swatch.getBackground()).getColor());
    }
}
