/*
 * Shows a bottom sheet with a heading and two buttons. The caller sets the button texts, click
 * handlers, background colour and end-button visibility through package-private setters, after
 * newInstance and before the view is built. onViewCreated applies that configuration to the views
 * bound by ButterKnife, and when the fragment is recreated it first restores the plain values from
 * the saved state bundle. Once shown, the sheet is forced fully open and can neither be dragged
 * nor closed by tapping outside it. A button press runs the caller's listener and then dismisses,
 * or only dismisses when no listener was given.
 */
package com.brilator.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.brilator.app.R;

import java.util.Objects;

public class CustomBottomDialogFragment extends BottomSheetDialogFragment {

    @BindView(R.id.btn_end)
    AppCompatButton btnEnd;
    @BindView(R.id.btn_start)
    AppCompatButton btnStart;
    @BindView(R.id.heading)
    TextView heading;
    @BindView(R.id.bottom_sheet_layout)
    ConstraintLayout layout;

    //View click listeners for end and start button click
    @Nullable
    private View.OnClickListener endClickListener;
    /**
     * A null listener makes the matching button fall back to defaultClickListener, which only
     * dismisses.
     */
    @Nullable
    private View.OnClickListener startClickListener;
    /**
     * String resource ids that onViewCreated applies with setText. They start at 0, so the caller
     * has to set them before the view is created.
     */
    private int headingResId;
    private int endButtonTextResId;
    private int startButtonTextResId;
    private boolean endButtonEnabled = true;
    /**
     * -1 is the marker for keeping the layout's own background. Opaque white as an ARGB int is
     * 0xFFFFFFFF, which equals -1, so passing that colour is read as the marker.
     */
    private int backgroundColor = -1;

    static CustomBottomDialogFragment newInstance() {
        return new CustomBottomDialogFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        View v = inflater.inflate(R.layout.bottom_sheet, container, false);
        // Binding fills the @BindView fields and routes taps on the two buttons to btnEndPress and
        // btnStartPress.
        ButterKnife.bind(this, v);
        return v;
    }

    @OnClick(R.id.btn_end)
    void btnEndPress() {
        // A custom listener runs first and dismiss() follows. With no listener, only the default
        // listener's dismiss() runs.
        if (endClickListener != null) {
            endClickListener.onClick(btnEnd);
            dismiss();//close the dialog
        } else {
            defaultClickListener.onClick(btnEnd);
        }
    }

    @OnClick(R.id.btn_start)
    void btnStartPress() {
        // Follows the same rule as the end button: the caller's listener runs first, then dismiss.
        if (startClickListener != null) {
            startClickListener.onClick(btnStart);
            dismiss();//close the dialog
        } else {
            defaultClickListener.onClick(btnStart);
        }
    }

    //default listener for buttons click
    private View.OnClickListener defaultClickListener = view -> dismiss();//just closing the dialog

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        super.onSaveInstanceState(outState);
        // Only these plain values survive recreation. The two listeners are not saved, so after a
        // restore both buttons take the default path and just dismiss.
        outState.putInt("HK", headingResId);
        outState.putInt("EBK", endButtonTextResId);
        outState.putInt("SBK", startButtonTextResId);
        outState.putInt("BGCK", backgroundColor);
        outState.putBoolean("SOBK", endButtonEnabled);
    }

    void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    void setHeadingResId(int resId) {
        headingResId = resId;
    }

    void setEndButtonEnabled(boolean enabled) {
        endButtonEnabled = enabled;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Dialog bottomSheetDialog = super.onCreateDialog(savedInstanceState);
        // Runs when the dialog is shown, at which point the sheet's container views exist and can
        // be looked up.
        bottomSheetDialog.setOnShowListener(dialogInterface -> {

            View outsideView = Objects.requireNonNull(bottomSheetDialog.getWindow()).findViewById(R.id.touch_outside);
            // Removing the click listener that the bottom sheet dialog places on its outside-touch
            // area stops a tap outside the sheet from closing it.
            outsideView.setOnClickListener(null);

            FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            // from() needs the behaviour to be attached, so this call must come before
            // setBehavior(null) below; it is used here to open the sheet fully.
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
            // Detaching the behaviour leaves the sheet fixed in its expanded position, so drag
            // gestures no longer move it.
            layoutParams.setBehavior(null);
        });

        return bottomSheetDialog;
    }

    void setEndButton(int textResId, @Nullable View.OnClickListener clickListener) {
        endButtonTextResId = textResId;
        endClickListener = clickListener;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Restored values replace the field defaults of the recreated instance, whose setters were
        // never called.
        if (savedInstanceState != null) {
            headingResId = savedInstanceState.getInt("HK");
            endButtonTextResId = savedInstanceState.getInt("EBK");
            startButtonTextResId = savedInstanceState.getInt("SBK");
            backgroundColor = savedInstanceState.getInt("BGCK");
            endButtonEnabled = savedInstanceState.getBoolean("SOBK");
        }

        btnStart.setText(startButtonTextResId);
        btnEnd.setText(endButtonTextResId);

        // A disabled end button is also removed from the layout, which leaves only the start
        // button visible.
        if (!endButtonEnabled) {
            btnEnd.setEnabled(false);
            btnEnd.setVisibility(View.GONE);
        }

        heading.setText(headingResId);

        if (backgroundColor != -1) {
            layout.setBackgroundColor(backgroundColor);
        }
    }

    void setStartButton(int textResId, @Nullable View.OnClickListener clickListener) {
        startButtonTextResId = textResId;
        startClickListener = clickListener;
    }
}
