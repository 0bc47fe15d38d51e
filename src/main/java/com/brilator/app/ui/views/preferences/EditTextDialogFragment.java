package com.brilator.app.ui.views.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.j;

import com.brilator.app.R;

import java.util.Objects;

/**
 * Validates and saves the text itself; positive closes the dialog only when a(Preference, Object)
 * returns true.
 */
public class EditTextDialogFragment extends androidx.preference.f implements Preference.d_2 {

    private Preference preference;
    private EditText editText;

    static androidx.preference.f newInstance(Preference preference) {
        EditTextDialogFragment fragment = new EditTextDialogFragment();

        Bundle args = new Bundle(1);
        // Read back in a(builder) as the SharedPreferences key for the prefilled text.
        args.putString("key", preference.h());
        fragment.m(args);
        return fragment;
    }

    @Override
    public Dialog n(Bundle savedInstanceState) {
        Dialog dialog = super.n(savedInstanceState);

        preference = r0();
        preference.a(this);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                androidx.appcompat.app.d_2 d = (androidx.appcompat.app.d_2) dialog;
                Button b = d.b(Dialog.BUTTON_POSITIVE);

                // override the positive action so that it only dismisses on success
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same check as a(Preference, Object); on false the error is shown and the
                        // dialog stays open.
                        if (a(preference, editText.getText().toString())) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    protected void a(androidx.appcompat.app.d_2.a_2 builder) {
        View container = Objects.requireNonNull(h()).getLayoutInflater().inflate(R.layout.edit_text_dialog, null);
        editText = container.findViewById(R.id.edit_text);

        final String key = Objects.requireNonNull(m()).getString("key");
        SharedPreferences sharedPreferences = j.a(Objects.requireNonNull(o()));
        // A missing key prefills an empty field.
        String storedValue = sharedPreferences.getString(key, "");

        editText.setText(storedValue);
        // Cursor goes after the last character, e.g. 5 for "hello".
        editText.setSelection(editText.getText().length());

        builder.b(container);
        builder.a(true);
        builder.a(R.string.cancel, (d, whichButton) -> {
        });
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
    }

    /**
     * Left empty because the value is saved in a(Preference, Object).
     */
    @Override
    public void l(boolean positiveResult) {
    }

    @Override
    public boolean a(Preference preference, Object newValue) {
        // newValue must be a String. Only "" is rejected; whitespace such as " " passes.
        String s = (String) newValue;
        if (s.isEmpty()) {
            editText.setError(c(R.string.field_required));
            editText.requestFocus();
            return false;
        }

        // Uses the field set from r0(), not the preference parameter, which is ignored.
        this.preference.a(s);

        SharedPreferences sharedPreferences = j.a(Objects.requireNonNull(o()));
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(this.preference.h(), s);

        // apply updates memory at once and writes to disk in the background.
        editor.apply();

        return true;
    }
}
