/*
 * Builds StudyDraft objects for the injection graph by forwarding to
 * ServiceModule.provideStudyDraft. The factory holds the module plus providers for a Context and a
 * MetricsRecorder; get() passes them to the static provide(), which resolves both and calls
 * provideStudyDraft.
 */
package com.brilator.app.dagger;

import android.content.Context;

import app.capture.MetricsRecorder;
import app.capture.StudyDraft;

/**
 * Supplies the StudyDraft that ServiceModule.provideStudyDraft builds from a Context and a
 * MetricsRecorder.
 */
public final class ProvideStudyDraftFactory implements dagger.internal.Factory<StudyDraft> {
  private final ServiceModule module;

  private final javax.inject.Provider<Context> context;

  /**
   * A provider rather than an instance, so the recorder each draft gets is whatever this provider
   * yields at build time, shared or not depending on how MetricsRecorder is bound.
   */
  private final javax.inject.Provider<MetricsRecorder> metricsRecorder;

  public ProvideStudyDraftFactory(ServiceModule module, javax.inject.Provider<Context> context,
      javax.inject.Provider<MetricsRecorder> metricsRecorder) {
    this.module = module;
    this.context = context;
    this.metricsRecorder = metricsRecorder;
  }

  public static ProvideStudyDraftFactory create(ServiceModule module, javax.inject.Provider<Context> context,
      javax.inject.Provider<MetricsRecorder> metricsRecorder) {
    return new ProvideStudyDraftFactory(module, context, metricsRecorder);
  }

  public static StudyDraft provide(ServiceModule module, javax.inject.Provider<Context> context,
      javax.inject.Provider<MetricsRecorder> metricsRecorder) {
    // Both inputs are fetched on every call, Context first, and neither is kept. Each StudyDraft
    // gets whatever they supply at that moment.
    return provideStudyDraft(module, context.get(), metricsRecorder.get());
  }

  public static StudyDraft provideStudyDraft(ServiceModule instance, Context context,
      MetricsRecorder metricsRecorder) {
    // The Context and recorder go to the module in that order. A null draft makes checkNotNull
    // throw a NullPointerException with the message below.
    StudyDraft studyDraft = instance.provideStudyDraft(context, metricsRecorder);
    dagger.internal.Preconditions.checkNotNull(studyDraft, "Cannot return null from a non-@Nullable @Provides method");
    return studyDraft;
  }

  @Override
  public StudyDraft get() {
    return provide(module, context, metricsRecorder);
  }
}
