package com.brilator.app.dagger;

import android.content.Context;

import app.capture.MetricsRecorder;
import app.capture.StudyDraft;

/**
 * Supplies the StudyDraft that ServiceModule.providePresenter builds from a Context and a
 * MetricsRecorder.
 */
public final class ModuleCompositeFactory implements d.a.b_2<StudyDraft> {
  private final ServiceModule module;

  private final e.a.a_2<Context> context;

  private final e.a.a_2<MetricsRecorder> metricsRecorder;

  public ModuleCompositeFactory(ServiceModule module, e.a.a_2<Context> context,
      e.a.a_2<MetricsRecorder> metricsRecorder) {
    this.module = module;
    this.context = context;
    this.metricsRecorder = metricsRecorder;
  }

  public static ModuleCompositeFactory create(ServiceModule module, e.a.a_2<Context> context,
      e.a.a_2<MetricsRecorder> metricsRecorder) {
    return new ModuleCompositeFactory(module, context, metricsRecorder);
  }

  public static StudyDraft provide(ServiceModule module, e.a.a_2<Context> context,
      e.a.a_2<MetricsRecorder> metricsRecorder) {
    // Both inputs are fetched on every call, Context first, and neither is kept. Each StudyDraft
    // gets whatever they supply at that moment.
    return provideComposite(module, context.get(), metricsRecorder.get());
  }

  public static StudyDraft provideComposite(ServiceModule instance, Context context,
      MetricsRecorder metricsRecorder) {
    StudyDraft studyDraft = instance.providePresenter(context, metricsRecorder);
    d.a.c_2.a(studyDraft, "Cannot return null from a non-@Nullable @Provides method");
    return studyDraft;
  }

  @Override
  public StudyDraft get() {
    return provide(module, context, metricsRecorder);
  }
}
