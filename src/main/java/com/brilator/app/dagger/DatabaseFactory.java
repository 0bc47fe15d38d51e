package com.brilator.app.dagger;

import android.content.Context;

import app.capture.TapSoundPlayer;

/**
 * Supplies the TapSoundPlayer from ServiceModule.provideVibrateButton2. Nothing is cached here, so
 * every get() asks the module again.
 */
public final class DatabaseFactory implements dagger.internal.Factory<TapSoundPlayer> {
  private final ServiceModule module;

  private final javax.inject.Provider<Context> context;

  public DatabaseFactory(ServiceModule module, javax.inject.Provider<Context> context) {
    this.module = module;
    this.context = context;
  }

  public static DatabaseFactory create(ServiceModule module, javax.inject.Provider<Context> context) {
    return new DatabaseFactory(module, context);
  }

  public static TapSoundPlayer provide(ServiceModule module, javax.inject.Provider<Context> context) {
    // The Context is fetched anew on each call and never kept in a field.
    return provideDatabaseService(module, context.get());
  }

  public static TapSoundPlayer provideDatabaseService(ServiceModule instance, Context context) {
    TapSoundPlayer vibrateButton = instance.provideVibrateButton2(context);
    dagger.internal.Preconditions.checkNotNull(vibrateButton, "Cannot return null from a non-@Nullable @Provides method");
    return vibrateButton;
  }

  @Override
  public TapSoundPlayer get() {
    return provide(module, context);
  }
}
