/*
 * Declares one inject overload for each class whose fields the dependency graph fills.
 * DaggerAppComponent implements it, and MyApplication exposes the single instance through
 * getComponent. Java picks the overload from the argument's compile-time type, so a subclass with
 * no overload of its own gets only its parent's dependencies. Callers must wait until
 * MyApplication.onCreate has built the component.
 */
package com.brilator.app.dagger;

import app.capture.ImageController;

import com.brilator.app.ui.activities.AboutActivity;
import com.brilator.app.ui.activities.BackupAndRestoreActivity;
import com.brilator.app.ui.activities.HomeActivity;
import com.brilator.app.ui.adapters.ThumbnailAdapter;
import com.brilator.app.ui.fragments.AdvancedPanelFragment;
import com.brilator.app.ui.fragments.CaptureModeFragment;
import com.brilator.app.ui.fragments.FreezeModeFragment;
import com.brilator.app.ui.fragments.NewStudyFragment;
import com.brilator.app.ui.fragments.PatientListFragment;
import com.brilator.app.ui.fragments.ReviewModeFragment;
import com.brilator.app.ui.fragments.StartModeFragment;
import com.brilator.app.ui.fragments.StudyListFragment;
import com.brilator.app.ui.fragments.TgcAndPresetsPanelFragment;
import com.brilator.app.ui.fragments.ThumbnailsFragment;
import com.brilator.app.ui.views.button.VibrateButton;
import com.brilator.app.ui.views.button.VibrateFloatingActionButton;
import com.brilator.app.ui.views.preferences.PresetListDialogFragment;

public interface AppComponent {
    void inject(ThumbnailAdapter target);
    void inject(ThumbnailsFragment target);
    void inject(CaptureModeFragment target);
    void inject(PatientListFragment target);
    void inject(FreezeModeFragment target);
    void inject(StartModeFragment target);
    void inject(HomeActivity target);
    void inject(NewStudyFragment target);
    void inject(StudyListFragment target);
    void inject(VibrateButton target);
    void inject(VibrateFloatingActionButton target);
    void inject(ReviewModeFragment target);
    void inject(AboutActivity target);
    void inject(TgcAndPresetsPanelFragment target);
    void inject(AdvancedPanelFragment target);
    void inject(BackupAndRestoreActivity target);
    void inject(PresetListDialogFragment target);

    /**
     * Lets an ImageController created outside the component receive the shared MetricsRecorder and
     * ParameterManager.
     */
    void inject(ImageController imageController);
}
