/*
 * Base for dialog preferences whose subclasses each build their own dialog fragment through
 * createDialogFragment.
 */
package com.brilator.app.ui.views.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public abstract class CustomDialogPreference extends DialogPreference {

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    CustomDialogPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public abstract androidx.preference.PreferenceDialogFragmentCompat createDialogFragment();
}
