package com.brilator.app.ui.views.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.brilator.app.R;

import java.util.Objects;

/**
 * Validates and saves the text itself; positive closes the dialog only when
 * onPreferenceChange(Preference, Object) returns true.
 */
public class EditTextDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat implements Preference.OnPreferenceChangeListener {

    private Preference preference;
    private EditText editText;

    static androidx.preference.PreferenceDialogFragmentCompat newInstance(Preference preference) {
        EditTextDialogFragment fragment = new EditTextDialogFragment();

        Bundle args = new Bundle(1);
        // Read back in onPrepareDialogBuilder as the SharedPreferences key for the prefilled text.
        args.putString("key", preference.getKey());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        preference = getPreference();
        preference.setOnPreferenceChangeListener(this);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) dialog;
                Button b = d.getButton(Dialog.BUTTON_POSITIVE);

                // override the positive action so that it only dismisses on success
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same check as onPreferenceChange(Preference, Object); on false the error
                        // is shown and the dialog stays open.
                        if (onPreferenceChange(preference, editText.getText().toString())) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    protected void onPrepareDialogBuilder(androidx.appcompat.app.AlertDialog.Builder builder) {
        View container = Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.edit_text_dialog, null);
        editText = container.findViewById(R.id.edit_text);

        final String key = Objects.requireNonNull(getArguments()).getString("key");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(getContext()));
        // A missing key prefills an empty field.
        String storedValue = sharedPreferences.getString(key, "");

        editText.setText(storedValue);
        // Cursor goes after the last character, e.g. 5 for "hello".
        editText.setSelection(editText.getText().length());

        builder.setView(container);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, (d, whichButton) -> {
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Left empty because the value is saved in onPreferenceChange(Preference, Object).
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue must be a String. Only "" is rejected; whitespace such as " " passes.
        String s = (String) newValue;
        if (s.isEmpty()) {
            editText.setError(getString(R.string.field_required));
            editText.requestFocus();
            return false;
        }

        // Uses the field set from getPreference(), not the preference parameter, which is ignored.
        this.preference.setSummary(s);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(getContext()));
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(this.preference.getKey(), s);

        // apply updates memory at once and writes to disk in the background.
        editor.apply();

        return true;
    }
}
