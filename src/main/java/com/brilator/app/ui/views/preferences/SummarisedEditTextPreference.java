package com.brilator.app.ui.views.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.j;

import com.brilator.app.R;

@SuppressWarnings("unused")
public class SummarisedEditTextPreference extends EditTextPreference {

    /**
     * Outside listener, consulted only after the built-in checks pass; null means accept.
     */
    private d_2 changeListener;

    public SummarisedEditTextPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initChangeListener();
    }

    private void initChangeListener() {
        // Uses super.a so the override below does not store the built-in listener as
        // changeListener.
        super.a(new d_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                if (newValue == null) {
                    Toast.makeText(
                            b(),
                            R.string.preference_empty,
                            Toast.LENGTH_LONG)
                            .show();
                    return false;
                }

                // newValue must be a String here; any other type throws ClassCastException.
                String s = (String) newValue;
                if (s.equals("")) {
                    Toast.makeText(
                            b(),
                            R.string.preference_empty,
                            Toast.LENGTH_LONG)
                            .show();
                    return false;
                }

                // An all-space value such as "   " splits into zero parts and is rejected.
                String[] parts = s.split(" ");
                if (parts.length == 0) {
                    Toast.makeText(
                            b(),
                            R.string.preference_empty,
                            Toast.LENGTH_LONG)
                            .show();
                    return false;
                }

                // set the summary text
                SummarisedEditTextPreference.this.a((CharSequence) s);

                if (null != changeListener) {
                    return changeListener.a(preference, newValue);
                }
                return true;
            }
        });
    }

    @Override
    public void a(j holder) {
        super.a(holder);

        String storedValue = super.n().getString(super.h(), null);
        if (storedValue != null) {
            super.a((CharSequence) storedValue);
        }
    }

    /**
     * Replaces only the outside listener; the built-in one stays installed.
     */
    @Override
    public void a(d_2 listener) {
        changeListener = listener;
    }
}
