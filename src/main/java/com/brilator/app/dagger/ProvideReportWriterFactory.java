/*
 * Wraps ServiceModule.provideReportWriter for the injection graph: the module and a Context
 * provider are fixed at construction, and each get() goes through the static provide(), which
 * pulls a Context and hands it to provideReportWriter.
 */
package com.brilator.app.dagger;

import android.content.Context;

import app.capture.ReportWriter;

/**
 * Supplies the ReportWriter from ServiceModule.provideReportWriter. Nothing is cached here, so
 * every get() asks the module again.
 */
public final class ProvideReportWriterFactory implements dagger.internal.Factory<ReportWriter> {
  private final ServiceModule module;

  private final javax.inject.Provider<Context> context;

  public ProvideReportWriterFactory(ServiceModule module, javax.inject.Provider<Context> context) {
    this.module = module;
    this.context = context;
  }

  public static ProvideReportWriterFactory create(ServiceModule module, javax.inject.Provider<Context> context) {
    return new ProvideReportWriterFactory(module, context);
  }

  public static ReportWriter provide(ServiceModule module, javax.inject.Provider<Context> context) {
    // The Context is fetched anew on each call and never kept in a field.
    return provideReportWriter(module, context.get());
  }

  /**
   * Usable without a factory instance. A null from the module makes checkNotNull throw a
   * NullPointerException with the message below, so callers never get null.
   */
  public static ReportWriter provideReportWriter(ServiceModule instance, Context context) {
    ReportWriter reportWriter = instance.provideReportWriter(context);
    dagger.internal.Preconditions.checkNotNull(reportWriter, "Cannot return null from a non-@Nullable @Provides method");
    return reportWriter;
  }

  @Override
  public ReportWriter get() {
    return provide(module, context);
  }
}
