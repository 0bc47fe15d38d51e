package com.brilator.app.ui.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import app.navigation.NavigationListener;
import app.navigation.ToolbarHost;
import app.navigation.Screen;

import com.brilator.app.R;
import com.brilator.app.ui.views.preferences.CustomDialogPreference;

import java.util.Objects;

/**
 * Settings screen built from {@code preferences.xml}; its calibration-wizard
 * row navigates to the calibration screen.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

  /**
   * Both fields are set together in onAttach. onDetach clears callbacks but leaves context set.
   */
  private Context context;
  private ToolbarHost callbacks;

  @Override
  public void onDetach() {
    super.onDetach();
    callbacks = null;
  }

  /** Sets the title to "Settings" and hides the loading state. */
  @Override
  public void onResume() {
    super.onResume();

    // This is guarded because onDetach sets callbacks to null.
    if (callbacks != null) {
      callbacks.setTitle(R.string.title_settings);
      callbacks.showToolbar();
    }
  }

  /**
   * Inflates {@code preferences.xml} and wires the calibration-wizard
   * row to fire {@code NavigationListener.onNavigate(CALIBRATION, true,
   * false)}.
   */
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Load the Preferences from the XML resource
    addPreferencesFromResource(R.xml.preferences);

    // The key comes from context, so onAttach must have run first. The string must match the key
    // in preferences.xml.
    findPreference(context.getString(R.string.preference_calibration_wizard_name))
            .setOnPreferenceClickListener(preference -> {
              // Navigate to calibration screen
              if (getActivity() instanceof NavigationListener)
                ((NavigationListener) getActivity()).onNavigate(Screen.CALIBRATION, true, false);
              // The click is reported as handled even when the host is not a NavigationListener
              // and nothing navigates.
              return true;
            });
  }

  /** Captures {@code context} as {@link ToolbarHost} and keeps it. */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      this.callbacks = (ToolbarHost) context;
      this.context = context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement eventFragmentCallbacks");
    }
  }

  /**
   * Shows a custom dialog for {@link CustomDialogPreference}-typed rows,
   * falling through to {@code super} for every other
   * {@code Preference}.
   */
  @Override
  public void onDisplayPreferenceDialog(Preference preference) {
    if (preference instanceof CustomDialogPreference) {
      PreferenceDialogFragmentCompat dialogFragment = ((CustomDialogPreference) preference).createDialogFragment();
      // The dialog gets this fragment as its target with request code 0. requireNonNull throws if
      // getFragmentManager() yields null instead of passing null on.
      dialogFragment.setTargetFragment(this, 0);
      dialogFragment.show(Objects.requireNonNull(getFragmentManager()), null);
    } else {
      super.onDisplayPreferenceDialog(preference);
    }
  }
}
