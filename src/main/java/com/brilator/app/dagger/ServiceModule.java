/*
 * Each method builds a new object on every call. Sharing comes from the DoubleCheck wrappers in
 * DaggerAppComponent, which call each method at most once per component.
 */
package com.brilator.app.dagger;

import android.content.Context;

import app.capture.BackupManager;
import app.capture.FrameCache;
import app.capture.ImageController;
import app.capture.MetricsRecorder;
import app.capture.ParameterManager;
import app.capture.ReportWriter;
import app.capture.StudyDraft;
import app.capture.TapSoundPlayer;

/**
 * Creates the shared services handed out by {@link DaggerAppComponent}.
 */
class ServiceModule {
    /**
     * The MetricsRecorder argument comes from the component's shared provider, so the StudyDraft
     * and the injected fragments use one recorder.
     */
    StudyDraft provideStudyDraft(Context ctx, MetricsRecorder metrics) {return new StudyDraft(ctx, metrics);}

    MetricsRecorder provideMetricsRecorder() { return new MetricsRecorder(); }

    ImageController provideImageController(Context ctx) { return new ImageController(ctx); }

    TapSoundPlayer provideTapSoundPlayer(Context ctx) { return new TapSoundPlayer(ctx); }

    FrameCache provideFrameCache(Context ctx) { return new FrameCache(ctx); }

    ReportWriter provideReportWriter(Context ctx) { return new ReportWriter(ctx); }

    ParameterManager provideParameterManager() { return new ParameterManager(); }

    BackupManager provideBackupManager() { return new BackupManager(); }
}
