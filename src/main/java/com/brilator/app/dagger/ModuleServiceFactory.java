package com.brilator.app.dagger;

import app.capture.MetricsRecorder;

/**
 * Supplies the MetricsRecorder from ServiceModule.provideMetricsRecorder. Each get() calls the
 * module again, so any reuse of one instance is up to the module.
 */
public final class ModuleServiceFactory implements dagger.internal.Factory<MetricsRecorder> {
  private final ServiceModule module;

  public ModuleServiceFactory(ServiceModule module) {
    this.module = module;
  }

  public static ModuleServiceFactory create(ServiceModule module) {
    return new ModuleServiceFactory(module);
  }

  public static MetricsRecorder provide(ServiceModule module) {
    return provideService(module);
  }

  public static MetricsRecorder provideService(ServiceModule instance) {
    MetricsRecorder metricsRecorder = instance.provideMetricsRecorder();
    dagger.internal.Preconditions.checkNotNull(metricsRecorder, "Cannot return null from a non-@Nullable @Provides method");
    return metricsRecorder;
  }

  @Override
  public MetricsRecorder get() {
    return provide(module);
  }
}
