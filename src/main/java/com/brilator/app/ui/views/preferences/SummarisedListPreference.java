package com.brilator.app.ui.views.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.j;

@SuppressWarnings("unused")
public class SummarisedListPreference extends ListPreference {

    /**
     * Outside listener, consulted after the summary is updated; null means accept.
     */
    private d_2 changeListener;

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
        // Uses super.a so the override below keeps the built-in listener in place.
        super.a(new d_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                // d must give an index within L(), otherwise the array access below throws.
                int prefIndex = d((String) newValue);

                SummarisedListPreference.this.a(L()[prefIndex]);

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
            // set to the correct text for this index
            int prefIndex = d(storedValue);
            a(L()[prefIndex]);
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
