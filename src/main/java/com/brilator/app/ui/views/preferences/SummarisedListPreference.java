/*
 * List preference whose summary shows the entry label for the selected value, not the raw value.
 * Each constructor registers a built-in change listener that finds the entry for the new value,
 * sets it as the summary, then defers to any caller listener kept in changeListener. The summary
 * is also filled from the stored value when the preference is attached to the hierarchy, and again
 * on each bind.
 */
package com.brilator.app.ui.views.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

@SuppressWarnings("unused")
public class SummarisedListPreference extends ListPreference {

    /**
     * Caller's listener, set only through the override below and asked only after the summary has
     * been updated.
     */
    private OnPreferenceChangeListener changeListener;

    public SummarisedListPreference(Context context, AttributeSet attributeSet, int defStyleAttr,
                                    int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);

        initChangeListener();
    }

    public SummarisedListPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        initChangeListener();
    }

    public SummarisedListPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initChangeListener();
    }

    private void initChangeListener() {
        // Uses super.setOnPreferenceChangeListener so the override below keeps the built-in
        // listener in place.
        super.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue must give an index within getEntries(), otherwise the array access below
                // throws.
                int prefIndex = findIndexOfValue((String) newValue);

                // Example: with entries {"Low", "High"} and values {"1", "2"}, newValue "2" gives
                // index 1 and the summary "High".
                SummarisedListPreference.this.setSummary(getEntries()[prefIndex]);

                if (null != changeListener) {
                    // The caller's result decides whether the new value is stored.
                    return changeListener.onPreferenceChange(preference, newValue);
                }
                return true;
            }
        });
    }

    /** Sets the stored summary before the first bind: a change made while binding would stop the list. */
    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        String storedValue = getSharedPreferences().getString(getKey(), null);
        // With no stored value, the summary is left unchanged.
        if (storedValue != null) {
            setSummary(getEntries()[findIndexOfValue(storedValue)]);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        String storedValue = super.getSharedPreferences().getString(super.getKey(), null);
        if (storedValue != null) {
            // set to the correct text for this index
            int prefIndex = findIndexOfValue(storedValue);
            // Runs on every bind, so the label follows the stored value even if it was written
            // elsewhere.
            setSummary(getEntries()[prefIndex]);
        }
    }

    @Override
    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }
}
