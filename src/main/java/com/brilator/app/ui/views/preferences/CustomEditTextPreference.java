package com.brilator.app.ui.views.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

public class CustomEditTextPreference extends CustomDialogPreference {

    public CustomEditTextPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public androidx.preference.PreferenceDialogFragmentCompat createDialogFragment() {
        // The fragment receives this preference's getKey() value in its arguments under "key".
        return EditTextDialogFragment.newInstance(this);
    }

    /** Sets the stored summary before the first bind: a change made while binding would stop the list. */
    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        String storedValue = getSharedPreferences().getString(getKey(), null);
        if (storedValue != null) {
            setSummary(storedValue);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // If getSharedPreferences() holds no string under getKey(), super.setSummary is not called
        // here.
        String storedValue = super.getSharedPreferences().getString(super.getKey(), null);
        if (storedValue != null) {
            super.setSummary(storedValue);
        }
    }
}
