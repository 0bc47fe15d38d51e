/*
 * Adapts ServiceModule.provideMetricsRecorder to the Factory interface. It holds only the module
 * and needs no other input, so get(), provide() and provideMetricsRecorder are three entry points
 * to the same module call.
 */
package com.brilator.app.dagger;

import app.capture.MetricsRecorder;

/**
 * Supplies the MetricsRecorder from ServiceModule.provideMetricsRecorder. Each get() calls the
 * module again, so any reuse of one instance is up to the module.
 */
public final class ProvideMetricsRecorderFactory implements dagger.internal.Factory<MetricsRecorder> {
  private final ServiceModule module;

  public ProvideMetricsRecorderFactory(ServiceModule module) {
    this.module = module;
  }

  public static ProvideMetricsRecorderFactory create(ServiceModule module) {
    return new ProvideMetricsRecorderFactory(module);
  }

  public static MetricsRecorder provide(ServiceModule module) {
    return provideMetricsRecorder(module);
  }

  /**
   * A null from the module makes checkNotNull throw a NullPointerException with the message below,
   * so no caller receives null.
   */
  public static MetricsRecorder provideMetricsRecorder(ServiceModule instance) {
    MetricsRecorder metricsRecorder = instance.provideMetricsRecorder();
    dagger.internal.Preconditions.checkNotNull(metricsRecorder, "Cannot return null from a non-@Nullable @Provides method");
    return metricsRecorder;
  }

  @Override
  public MetricsRecorder get() {
    return provide(module);
  }
}
