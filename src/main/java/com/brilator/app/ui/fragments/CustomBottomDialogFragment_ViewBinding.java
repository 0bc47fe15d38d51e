/*
 * Binds the bottom-sheet fragment's two buttons, heading and layout by id, and sends each button's
 * clicks to the fragment's press handlers.
 */
package com.brilator.app.ui.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brilator.app.R;

public class CustomBottomDialogFragment_ViewBinding implements Unbinder {
    public CustomBottomDialogFragment_ViewBinding(final CustomBottomDialogFragment target, View source) {
        View view;
        // One local is reused for both buttons, because only the listener setup needs the raw
        // View; nothing is kept for later.
        view = Utils.findRequiredView(source, R.id.btn_end, "field 'btnEnd' and method 'btnEndPress'");
        target.btnEnd = Utils.castView(view, R.id.btn_end, "field 'btnEnd'", AppCompatButton.class);
        // The listener is debounced, so a quick double tap calls btnEndPress only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnEndPress();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_start, "field 'btnStart' and method 'btnStartPress'");
        target.btnStart = Utils.castView(view, R.id.btn_start, "field 'btnStart'", AppCompatButton.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnStartPress();
            }
        });
        target.heading = Utils.findRequiredViewAsType(source, R.id.heading, "field 'heading'", TextView.class);
        target.layout = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_layout, "field 'layout'", ConstraintLayout.class);
    }

    /**
     * Empty, so the fields and click listeners set in the constructor stay in place after unbind.
     */
    @Override
    public void unbind() {
    }
}
