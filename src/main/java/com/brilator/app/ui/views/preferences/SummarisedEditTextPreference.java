/*
 * Text preference that rejects empty input and shows its text as the summary. The constructor
 * registers one built-in change listener on the base class. setOnPreferenceChangeListener is
 * overridden to store a caller's listener in changeListener instead, and the built-in listener
 * passes a value to it only after the value passes its checks. On each bind the summary is reset
 * from the string stored under the key.
 */
package com.brilator.app.ui.views.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.brilator.app.R;

@SuppressWarnings("unused")
public class SummarisedEditTextPreference extends EditTextPreference {

    /**
     * Caller's listener; when null, any value that passes the checks is accepted.
     */
    private OnPreferenceChangeListener changeListener;

    public SummarisedEditTextPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initChangeListener();
    }

    private void initChangeListener() {
        // Uses super.setOnPreferenceChangeListener so the override below does not store the
        // built-in listener as changeListener.
        super.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A null value gets the same toast as an empty one.
                if (newValue == null) {
                    Toast.makeText(
                            getContext(),
                            R.string.preference_empty,
                            Toast.LENGTH_LONG)
                            .show();
                    return false;
                }

                String s = (String) newValue;
                if (s.equals("")) {
                    Toast.makeText(
                            getContext(),
                            R.string.preference_empty,
                            Toast.LENGTH_LONG)
                            .show();
                    return false;
                }

                // A value made only of spaces, such as "   ", splits to an empty array because
                // String.split drops trailing empty strings, so it is rejected below.
                String[] parts = s.split(" ");
                if (parts.length == 0) {
                    Toast.makeText(
                            getContext(),
                            R.string.preference_empty,
                            Toast.LENGTH_LONG)
                            .show();
                    return false;
                }

                // set the summary text
                SummarisedEditTextPreference.this.setSummary(s);

                if (null != changeListener) {
                    // The caller's result decides whether the value is stored.
                    return changeListener.onPreferenceChange(preference, newValue);
                }
                return true;
            }
        });
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // With no stored string, the summary is left unchanged.
        String storedValue = super.getSharedPreferences().getString(super.getKey(), null);
        if (storedValue != null) {
            super.setSummary(storedValue);
        }
    }

    @Override
    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }
}
