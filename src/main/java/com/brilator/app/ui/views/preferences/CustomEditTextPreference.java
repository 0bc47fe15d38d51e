package com.brilator.app.ui.views.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.j;

public class CustomEditTextPreference extends CustomDialogPreference {

    public CustomEditTextPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public androidx.preference.f createDialogFragment() {
        // The fragment receives this preference's h() value in its arguments under "key".
        return EditTextDialogFragment.newInstance(this);
    }

    @Override
    public void a(j holder) {
        super.a(holder);

        // If n() holds no string under h(), super.a(CharSequence) is not called here.
        String storedValue = super.n().getString(super.h(), null);
        if (storedValue != null) {
            super.a((CharSequence) storedValue);
        }
    }
}
