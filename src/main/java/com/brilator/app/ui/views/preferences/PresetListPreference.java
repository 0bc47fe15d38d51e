/*
 * Preference whose dialog, a PresetListDialogFragment, lists the stored scan presets and lets them
 * be deleted.
 */
package com.brilator.app.ui.views.preferences;

import android.content.Context;
import android.util.AttributeSet;

public class PresetListPreference extends CustomDialogPreference {

    /**
     * Inflation constructor that passes the XML attributes through unchanged.
     */
    public PresetListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public androidx.preference.PreferenceDialogFragmentCompat createDialogFragment() {
        // The fragment receives this preference's getKey() value under "key".
        return PresetListDialogFragment.newInstance(this);
    }
}
