/*
 * A ButterKnife binding for a TgcAndPresetsPanelFragment layout. On construction it looks up six
 * views into the fragment's fields, and it attaches click and long-click listeners to two buttons
 * that call the fragment's handlers. unbind reverses all of this. The constructor must run after
 * the layout is inflated, and unbind works only once per binding.
 */
package com.brilator.app.ui.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brilator.app.R;
import com.brilator.app.ui.views.seekbar.MinMaxSeekBar;

/**
 * ButterKnife binding for {@link TgcAndPresetsPanelFragment}: wires the three TGC
 * seek bars and their labels, and the select-preset / save-preset buttons to their
 * click and long-click handlers.
 */
public class TgcAndPresetsPanelFragment_ViewBinding implements Unbinder {
    private TgcAndPresetsPanelFragment target;
    /**
     * Kept only so that unbind can remove the listeners attached to these buttons.
     */
    private View selectPresetView, savePresetView;

    /**
     * Binds {@code target} to the panel's root {@code view}.
     */
    public TgcAndPresetsPanelFragment_ViewBinding(TgcAndPresetsPanelFragment target, View view) {
        this.target = target;
        // Each lookup throws if the id is missing or the view has another type. The quoted text
        // names the field in that error.
        target.tgcNearSeekbar = Utils.findRequiredViewAsType(view, R.id.tgcSeekBarNear, "field 'tgcNearSeekbar'", MinMaxSeekBar.class);
        target.tgcMiddleSeekbar = Utils.findRequiredViewAsType(view, R.id.tgcSeekbarMiddle, "field 'tgcMiddleSeekbar'", MinMaxSeekBar.class);
        target.tgcFarSeekbar = Utils.findRequiredViewAsType(view, R.id.tgcSeekbarFar, "field 'tgcFarSeekbar'", MinMaxSeekBar.class);
        target.tgcFarValueLabel = Utils.findRequiredViewAsType(view, R.id.tgcFarValueLabel, "field 'tgcFarValueLabel'", TextView.class);
        target.tgcMiddleValueLabel = Utils.findRequiredViewAsType(view, R.id.tgcMiddleValueLabel, "field 'tgcMiddleValueLabel'", TextView.class);
        target.tgcNearValueLabel = Utils.findRequiredViewAsType(view, R.id.tgcNearValueLabel, "field 'tgcNearValueLabel'", TextView.class);
        View view2;
        view2 = Utils.findRequiredView(view, R.id.selectPresetButton, "method 'onSelectPreset' and method 'onButtonLongClick'");
        selectPresetView = view2;
        // ButterKnife's debouncing listener ignores further clicks until a re-enable posted to the
        // main thread runs, so a rapid second tap does not call onSelectPreset again.
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSelectPreset();
            }
        });
        view2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View p0) {
                // castParam casts the pressed view to ImageButton and throws if it is not one. The
                // handler's result tells Android whether the long click was consumed; when it
                // returns true, no click follows.
                return target.onButtonLongClick(Utils.castParam(p0, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
            }
        });
        // Both buttons share onButtonLongClick, which receives the pressed button as its argument.
        view2 = Utils.findRequiredView(view, R.id.savePresetButton, "method 'onSavePreset' and method 'onButtonLongClick'");
        savePresetView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSavePreset();
            }
        });
        view2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View p0) {
                return target.onButtonLongClick(Utils.castParam(p0, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
            }
        });
    }

    @Override
    public void unbind() {
        TgcAndPresetsPanelFragment target = this.target;
        // target is cleared first, so a second unbind throws instead of nulling an already
        // released fragment's fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tgcNearSeekbar = null;
        target.tgcMiddleSeekbar = null;
        target.tgcFarSeekbar = null;
        target.tgcFarValueLabel = null;
        target.tgcMiddleValueLabel = null;
        target.tgcNearValueLabel = null;

        selectPresetView.setOnClickListener(null);
        selectPresetView.setOnLongClickListener(null);
        selectPresetView = null;
        savePresetView.setOnClickListener(null);
        savePresetView.setOnLongClickListener(null);
        savePresetView = null;
    }
}
