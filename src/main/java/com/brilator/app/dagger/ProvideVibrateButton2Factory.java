package com.brilator.app.dagger;

import android.content.Context;

import app.capture.VibrateButton2;

/**
 * Supplies the VibrateButton2 from ServiceModule.provideVibrateButton2. Nothing is cached here, so
 * every get() asks the module again.
 */
public final class ProvideVibrateButton2Factory implements dagger.internal.Factory<VibrateButton2> {
  private final ServiceModule module;

  private final javax.inject.Provider<Context> context;

  public ProvideVibrateButton2Factory(ServiceModule module, javax.inject.Provider<Context> context) {
    this.module = module;
    this.context = context;
  }

  public static ProvideVibrateButton2Factory create(ServiceModule module, javax.inject.Provider<Context> context) {
    return new ProvideVibrateButton2Factory(module, context);
  }

  public static VibrateButton2 provide(ServiceModule module, javax.inject.Provider<Context> context) {
    // The Context is fetched anew on each call and never kept in a field.
    return provideVibrateButton2(module, context.get());
  }

  public static VibrateButton2 provideVibrateButton2(ServiceModule instance, Context context) {
    VibrateButton2 vibrateButton = instance.provideVibrateButton2(context);
    dagger.internal.Preconditions.checkNotNull(vibrateButton, "Cannot return null from a non-@Nullable @Provides method");
    return vibrateButton;
  }

  @Override
  public VibrateButton2 get() {
    return provide(module, context);
  }
}
