/*
 * Connects the capture-screen fragment to its inflated layout in the form that ButterKnife's
 * Unbinder contract expects. The constructor looks up each required view by id, casts it and
 * stores it in a field of the fragment. For seven buttons it also installs listeners that call
 * back into the fragment: a click listener on all seven and a long-click listener on six of them.
 * Those seven button views are also kept in this object, because unbind needs them to detach the
 * listeners after it has cleared the fragment's fields.
 */
package com.brilator.app.ui.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brilator.app.R;
import com.brilator.app.ui.panel.SlidingPanel;
import com.brilator.app.ui.views.measures.RuleView;
import com.brilator.app.ui.views.text.PrefixTextView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Implements Unbinder, so the owner can release these bindings through the same interface that
 * ButterKnife.bind returns.
 */
public class CaptureModeFragment_ViewBinding implements Unbinder {
    /**
     * The fragment being bound. unbind sets it to null, and that null is how a second unbind call
     * is detected.
     */
    private CaptureModeFragment target;
    /**
     * The seven buttons that received listeners, kept so unbind can remove them; each is assigned
     * in the constructor before its listener is attached.
     */
    private View view2, view3, view4, view5, view6, view7, view8;

    public CaptureModeFragment_ViewBinding(CaptureModeFragment target, View view) {
        this.target = target;
        // Each lookup throws an exception naming the quoted description when the id is missing
        // from the layout or the view has the wrong type, so a layout mismatch surfaces at bind
        // time rather than as a later null.
        target.ecographyImageView = Utils.findRequiredViewAsType(view, R.id.captureImageView, "field 'ecographyImageView'", ImageView.class);
        target.statsTextView = Utils.findRequiredViewAsType(view, R.id.statsTextView, "field 'statsTextView'", TextView.class);
        target.ruleView = Utils.findRequiredViewAsType(view, R.id.ruleView, "field 'ruleView'", RuleView.class);
        // Clickable views are looked up and cast in two steps because the raw View is needed
        // twice: once stored in view2 for unbind, and once as the host of the listener.
        View view2 = Utils.findRequiredView(view, R.id.captureButton, "field 'captureButton' and method 'onCapture'");
        this.view2 = view2;
        target.captureButton = Utils.castView(view2, R.id.captureButton, "field 'captureButton'", FloatingActionButton.class);
        // ButterKnife's debouncing listener ignores further clicks until the main thread has
        // handled the first, so a quick double tap calls onCapture only once.
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onCapture();
            }
        });
        target.indicatorBottomLeft = Utils.findRequiredViewAsType(view, R.id.indicatorBottomLeft, "field 'indicatorBottomLeft'", CircleImageView.class);
        target.indicatorBottomRight = Utils.findRequiredViewAsType(view, R.id.indicatorBottomRight, "field 'indicatorBottomRight'", CircleImageView.class);
        target.indicatorTopLeft = Utils.findRequiredViewAsType(view, R.id.indicatorTopLeft, "field 'indicatorTopLeft'", CircleImageView.class);
        target.indicatorTopRight = Utils.findRequiredViewAsType(view, R.id.indicatorTopRight, "field 'indicatorTopRight'", CircleImageView.class);
        target.probeNameTextView = Utils.findRequiredViewAsType(view, R.id.probeNameTextView, "field 'probeNameTextView'", PrefixTextView.class);
        target.probeDepthTextView = Utils.findRequiredViewAsType(view, R.id.probeDepthTextView, "field 'probeDepthTextView'", PrefixTextView.class);
        target.focusTextView = Utils.findRequiredViewAsType(view, R.id.focusTextView, "field 'focusTextView'", PrefixTextView.class);
        target.probeFrequencyTextView = Utils.findRequiredViewAsType(view, R.id.probeFrequencyTextView, "field 'probeFrequencyTextView'", PrefixTextView.class);
        target.probeFpsTextView = Utils.findRequiredViewAsType(view, R.id.probeFpsTextView, "field 'probeFpsTextView'", PrefixTextView.class);
        target.buttonFrameAvg = Utils.findRequiredViewAsType(view, R.id.btn_hq, "field 'buttonFrameAvg'", Button.class);
        // The freeze button has two handlers: a short tap goes to onPlayPause, and a long press
        // goes to the shared onButtonLongClick.
        View view3 = Utils.findRequiredView(view, R.id.freezeButton, "field 'playPauseButton', method 'onPlayPause', and method 'onButtonLongClick'");
        this.view3 = view3;
        target.playPauseButton = Utils.castView(view3, R.id.freezeButton, "field 'playPauseButton'", FloatingActionButton.class);
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onPlayPause();
            }
        });
        // castParam casts the pressed view to ImageButton for onButtonLongClick. This succeeds
        // even though the field is typed FloatingActionButton, because that class extends
        // ImageButton. The returned boolean tells Android whether the long press was consumed;
        // when it is false, lifting the finger still delivers the normal click.
        view3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return target.onButtonLongClick(Utils.castParam(view, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
            }
        }); 
        // This button and the ones after it follow the freeze-button pattern: one click handler of
        // their own plus the common onButtonLongClick, which receives the pressed button as its
        // argument.
        View view4 = Utils.findRequiredView(view, R.id.tgcButtonToolbar, "field 'tgcToolbarButton', method 'onChangeTGC', and method 'onButtonLongClick'");
        this.view4 = view4;
        target.tgcToolbarButton = Utils.castView(view4, R.id.tgcButtonToolbar, "field 'tgcToolbarButton'", ImageButton.class);
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onChangeTGC();
            }
        });
        view4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return target.onButtonLongClick(Utils.castParam(view, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
            }
        }); 
        // The seek bars and their labels are bound as fields only; no listener is attached to them
        // here.
        target.highVoltageSeekBar = Utils.findRequiredViewAsType(view, R.id.highVoltageSeekbar, "field 'highVoltageSeekBar'", AppCompatSeekBar.class);
        target.highVoltageLabel = Utils.findRequiredViewAsType(view, R.id.highVoltageLabel, "field 'highVoltageLabel'", TextView.class);
        target.freqLabel = Utils.findRequiredViewAsType(view, R.id.freqLabel, "field 'freqLabel'", TextView.class);
        target.freqSeekBar = Utils.findRequiredViewAsType(view, R.id.freqSeekBar, "field 'freqSeekBar'", AppCompatSeekBar.class);
        target.depthLabel = Utils.findRequiredViewAsType(view, R.id.depthLabel, "field 'depthLabel'", TextView.class);
        target.depthSeekBar = Utils.findRequiredViewAsType(view, R.id.depthSeekBar, "field 'depthSeekBar'", AppCompatSeekBar.class);
        View view5 = Utils.findRequiredView(view, R.id.advancedFeaturesButton, "field 'advancedFeaturesButton', method 'onAdvancedFeatures', and method 'onButtonLongClick'");
        this.view5 = view5;
        target.advancedFeaturesButton = Utils.castView(view5, R.id.advancedFeaturesButton, "field 'advancedFeaturesButton'", ImageButton.class);
        view5.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onAdvancedFeatures();
            }
        });
        view5.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return target.onButtonLongClick(Utils.castParam(view, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
            }
        }); 
        // The sliding toolbar panel and the view pager are plain field bindings with no handlers.
        target.slidingToolbar = Utils.findRequiredViewAsType(view, R.id.slidingToolbar, "field 'slidingToolbar'", SlidingPanel.class);
        target.capturePanelViewPager = Utils.findRequiredViewAsType(view, R.id.capturePanelViewPager, "field 'capturePanelViewPager'", ViewPager.class);
        View view6 = Utils.findRequiredView(view, R.id.freqButton, "field 'freqButton', method 'onFreqClick', and method 'onButtonLongClick'");
        this.view6 = view6;
        target.freqButton = Utils.castView(view6, R.id.freqButton, "field 'freqButton'", ImageButton.class);
        view6.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onFreqClick();
            }
        });
        view6.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return target.onButtonLongClick(Utils.castParam(view, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
            }
        }); 
        View view7 = Utils.findRequiredView(view, R.id.depthButton, "field 'depthButton', method 'onDepthClick', and method 'onButtonLongClick'");
        this.view7 = view7;
        target.depthButton = Utils.castView(view7, R.id.depthButton, "field 'depthButton'", ImageButton.class);
        view7.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onDepthClick();
            }
        });
        view7.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return target.onButtonLongClick(Utils.castParam(view, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
            }
        }); 
        View view8 = Utils.findRequiredView(view, R.id.highVoltageButton, "field 'highVoltageButton', method 'onHighVoltage', and method 'onButtonLongClick'");
        this.view8 = view8;
        target.highVoltageButton = Utils.castView(view8, R.id.highVoltageButton, "field 'highVoltageButton'", ImageButton.class);
        view8.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onHighVoltage();
            }
        });
        view8.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return target.onButtonLongClick(Utils.castParam(view, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
            }
        });
    }

    /**
     * Releases in three steps what the constructor set up. It first detaches this object from the
     * fragment, then nulls each bound field so the fragment holds no views from the discarded
     * layout. Last, it removes the listeners, whose anonymous classes capture the fragment through
     * the constructor's target parameter.
     */
    @Override
    public void unbind() {
        CaptureModeFragment target = this.target;
        // A second call finds target already null and throws here, instead of failing later on the
        // cleared view fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ecographyImageView = null;
        target.statsTextView = null;
        target.ruleView = null;
        target.captureButton = null;
        target.indicatorBottomLeft = null;
        target.indicatorBottomRight = null;
        target.indicatorTopLeft = null;
        target.indicatorTopRight = null;
        target.probeNameTextView = null;
        target.probeDepthTextView = null;
        target.focusTextView = null;
        target.probeFrequencyTextView = null;
        target.probeFpsTextView = null;
        target.buttonFrameAvg = null;
        target.playPauseButton = null;
        target.tgcToolbarButton = null;
        target.highVoltageSeekBar = null;
        target.highVoltageLabel = null;
        target.freqLabel = null;
        target.freqSeekBar = null;
        target.depthLabel = null;
        target.depthSeekBar = null;
        target.advancedFeaturesButton = null;
        target.slidingToolbar = null;
        target.capturePanelViewPager = null;
        target.freqButton = null;
        target.depthButton = null;
        target.highVoltageButton = null;

        // The capture button received only a click listener, so only that one is removed; the
        // other six buttons also lose their long-click listener. Nulling each view field drops
        // this object's own reference to the old layout.
        view2.setOnClickListener(null);
        view2 = null;
        view3.setOnClickListener(null);
        view3.setOnLongClickListener(null);
        view3 = null;
        view4.setOnClickListener(null);
        view4.setOnLongClickListener(null);
        view4 = null;
        view5.setOnClickListener(null);
        view5.setOnLongClickListener(null);
        view5 = null;
        view6.setOnClickListener(null);
        view6.setOnLongClickListener(null);
        view6 = null;
        view7.setOnClickListener(null);
        view7.setOnLongClickListener(null);
        view7 = null;
        view8.setOnClickListener(null);
        view8.setOnLongClickListener(null);
        view8 = null;
    }
}
