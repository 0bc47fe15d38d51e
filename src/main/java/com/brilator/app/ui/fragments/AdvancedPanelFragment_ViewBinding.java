/*
 * Connects AdvancedPanelFragment to its inflated layout. The constructor looks up six views by id,
 * checks their types and stores them in the fragment's fields. It then attaches click and
 * long-click listeners to the two flip buttons that forward to the fragment's handler methods.
 * unbind reverses this by clearing the fields and listeners, and it can run only once per binding.
 */
package com.brilator.app.ui.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brilator.app.R;
import com.brilator.app.ui.views.seekbar.MinMaxSeekBar;

/**
 * Each instance holds its target fragment until unbind clears it.
 */
public class AdvancedPanelFragment_ViewBinding implements Unbinder {
    private AdvancedPanelFragment target;
    /**
     * Kept so unbind can detach the listeners set on the two flip buttons.
     */
    private View flipHorizontalView, flipVerticalView;

    /**
     * @param target Fragment whose views are bound.
     * @param source View in which the target's views are looked up.
     */
    public AdvancedPanelFragment_ViewBinding(final AdvancedPanelFragment target, View source) {
        this.target = target;
        // findRequiredViewAsType fails with the quoted field name when the id is missing or the
        // view has another type.
        target.steeringSeekbar = Utils.findRequiredViewAsType(source,
                R.id.steeringSeekbar, "field 'steeringSeekbar'",
                MinMaxSeekBar.class
        );
        target.steeringValueLabel = Utils.findRequiredViewAsType(source, R.id.steeringValueLabel,
                "field 'steeringValueLabel'", TextView.class
        );
        target.focusValueLabel = Utils.findRequiredViewAsType(source, R.id.focusValueLabel,
                "field 'focusValueLabel'", TextView.class
        );
        target.focusSeekbar = Utils.findRequiredViewAsType(source, R.id.focusSeekbar,
                "field 'focusSeekbar'", AppCompatSeekBar.class
        );
        target.switchDoubler = Utils.findRequiredViewAsType(source,
                R.id.switchDoubler, "field 'switchDoubler'",
                Switch.class
        );
        target.switchShotNoiseFilter = Utils.findRequiredViewAsType(source, R.id.switchShotNoiseFilter,
                "field 'switchShotNoiseFilter'", Switch.class
        );

        // One lookup serves both the click and the long-click binding, so its description names
        // both methods.
        View onHorizontalFlip = Utils.findRequiredView(source, R.id.flipHorizontalButton,
                "method 'onHorizontalFlip' and method 'onButtonLongClick'"
        );
        flipHorizontalView = onHorizontalFlip;
        // DebouncingOnClickListener filters rapid repeat clicks before calling doClick.
        onHorizontalFlip.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onHorizontalFlip();
            }
        });
        onHorizontalFlip.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View p0) {
                // castParam casts the view to ImageButton for onButtonLongClick, and that method's
                // result becomes the long-click result.
                return target.onButtonLongClick(
                        Utils.castParam(p0, "onLongClick", 0, "onButtonLongClick", 0,
                                ImageButton.class
                        )
                );
            }
        });
        View onFlipVertical = Utils.findRequiredView(source, R.id.flipVerticalButton,
                "method 'onFlipVertical' and method 'onButtonLongClick'"
        );
        flipVerticalView = onFlipVertical;
        // Same wiring as the horizontal button, with onFlipVertical as the click handler.
        onFlipVertical.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFlipVertical();
            }
        });
        onFlipVertical.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View p0) {
                return target.onButtonLongClick(
                        Utils.castParam(p0, "onLongClick", 0, "onButtonLongClick", 0,
                                ImageButton.class
                        )
                );
            }
        });
    }

    @Override
    public void unbind() {
        AdvancedPanelFragment target = this.target;
        // target is nulled on the first call, so a second unbind throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the fragment's references to the bound views.
        target.steeringSeekbar = null;
        target.steeringValueLabel = null;
        target.focusValueLabel = null;
        target.focusSeekbar = null;
        target.switchDoubler = null;
        target.switchShotNoiseFilter = null;

        // The listeners are removed so the buttons no longer call back into the fragment.
        flipHorizontalView.setOnClickListener(null);
        flipHorizontalView.setOnLongClickListener(null);
        flipHorizontalView = null;
        flipVerticalView.setOnClickListener(null);
        flipVerticalView.setOnLongClickListener(null);
        flipVerticalView = null;
    }
}
