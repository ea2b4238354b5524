/*
 * Hosts the app's preference screen, inflated from the preferences XML into a fragment that fills
 * the content area. Colour preferences get their own dialog fragment, while other preference types
 * keep the default dialogs of the preference library.
 */
package com.tortavo.molconstr.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.tortavo.molconstr.R;

/**
 * Shows the app's preferences; MainActivity applies every change through its listener.
 */
public class SettingsActivity extends AppCompatActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only on first creation: after recreation the fragment manager restores the existing fragment
    // with its state, and a new one would replace it.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(android.R.id.content, new SettingsFragment())
          .commit();
    }
  }

  public static class SettingsFragment extends PreferenceFragmentCompat {

    private static final String DIALOG_TAG = "ColorPreferenceDialog";

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
      setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    /**
     * The fragment shows dialogs only for its own preference types, so the colour dialog is shown
     * here.
     */
    @Override
    public void onDisplayPreferenceDialog(final Preference preference) {
      if (preference instanceof ColorPreference) {
        // The dialog gets only the preference key, not the preference object.
        final ColorPreferenceDialogFragmentCompat fragment =
            ColorPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        // The target fragment links the dialog back to this screen, so it can reach the preference
        // by its key.
        fragment.setTargetFragment(this, 0);
        // The fixed tag names the shown dialog in the parent fragment manager.
        fragment.show(getParentFragmentManager(), DIALOG_TAG);
      } else {
        super.onDisplayPreferenceDialog(preference);
      }
    }
  }
}
