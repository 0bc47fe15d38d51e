/*
 * Binds NewStudyFragment's annotated fields to views in the inflated layout and wires their
 * listeners to the fragment's handler methods. Each view is looked up by ID in source and cast to
 * its field type, and the description string goes into the error when a view is missing or of
 * another type. The five text fields with error marks get focus listeners, the exam description a
 * touch listener and the start button a click listener. The sex spinner, preset spinner and birth
 * date field get no listeners here; the fragment attaches those in onActivityCreated.
 */
package com.brilator.app.ui.fragments;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brilator.app.R;

public class NewStudyFragment_ViewBinding implements Unbinder {
    @SuppressLint("ClickableViewAccessibility")
    public NewStudyFragment_ViewBinding(final NewStudyFragment target, View source) {
        View view;
        view = Utils.findRequiredView(source, R.id.identification, "field 'idEditText' and method 'onErrorTextFocus'");
        target.idEditText = Utils.castView(view, R.id.identification, "field 'idEditText'", EditText.class);
        // The hasFocus flag is dropped, so onErrorTextFocus runs both on gaining and on losing
        // focus.
        view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v,boolean hasFocus) {
                target.onErrorTextFocus(v
                );
            }
        });

        view = Utils.findRequiredView(source, R.id.patientFirstName, "field 'firstNameEditText' and method 'onErrorTextFocus'");
        target.firstNameEditText = Utils.castView(view, R.id.patientFirstName, "field 'firstNameEditText'", EditText.class);
        view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v,boolean hasFocus) {
                target.onErrorTextFocus(v
                );
            }
        });

        view = Utils.findRequiredView(source, R.id.patientLastName, "field 'lastNameEditText' and method 'onErrorTextFocus'");
        target.lastNameEditText = Utils.castView(view, R.id.patientLastName, "field 'lastNameEditText'", EditText.class);
        view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v,boolean hasFocus) {
                target.onErrorTextFocus(v
                );
            }
        });

        target.sexSpinner = Utils.findRequiredViewAsType(source, R.id.sex_spinner, "field 'sexSpinner'", AppCompatSpinner.class);
        target.presetSpinner = Utils.findRequiredViewAsType(source, R.id.preset_spinner, "field 'presetSpinner'", AppCompatSpinner.class);
        // Bound without a listener, so the focus and click listeners set in onActivityCreated are
        // the only ones on this field.
        target.birthDateText = Utils.findRequiredViewAsType(source, R.id.dateText, "field 'birthDateText'", EditText.class);
        view = Utils.findRequiredView(source, R.id.referringPhysician, "field 'referringPhysicianEditText' and method 'onErrorTextFocus'");
        target.referringPhysicianEditText = Utils.castView(view, R.id.referringPhysician, "field 'referringPhysicianEditText'", EditText.class);
        view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v,boolean hasFocus) {
                target.onErrorTextFocus(v
                );
            }
        });

        view = Utils.findRequiredView(source, R.id.accessionNumber, "field 'accessionNumberEditText' and method 'onErrorTextFocus'");
        target.accessionNumberEditText = Utils.castView(view, R.id.accessionNumber, "field 'accessionNumberEditText'", EditText.class);
        view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v,boolean hasFocus) {
                target.onErrorTextFocus(v
                );
            }
        });

        view = Utils.findRequiredView(source, R.id.examDescription, "field 'examDescriptionEditText' and method 'onTouchMultilineText'");
        target.examDescriptionEditText = Utils.castView(view, R.id.examDescription, "field 'examDescriptionEditText'", EditText.class);
        // The handler's result is passed through; it returns false, so the EditText still gets the
        // touch.
        view.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(android.view.View v,android.view.MotionEvent event) {
                return target.onTouchMultilineText(v
                    ,event
                );
            }
        });

        view = Utils.findRequiredView(source, R.id.startStudyButton, "method 'onStartStudy'");
        // DebouncingOnClickListener ignores clicks that follow too closely after one it has just
        // handled, so a quick double tap reaches onStartStudy once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(android.view.View v) {
                target.onStartStudy();
            }
        });
    }

    @Override
    public void unbind() {}
}
