/*
 * Bridges ServiceModule.provideTapSoundPlayer into the injection graph, with the module and a
 * Context provider fixed when the factory is made; get() goes through provide(), which takes a
 * Context and calls provideTapSoundPlayer.
 */
package com.brilator.app.dagger;

import android.content.Context;

import app.capture.TapSoundPlayer;

/**
 * Supplies the TapSoundPlayer from ServiceModule.provideTapSoundPlayer. Nothing is cached here, so
 * every get() asks the module again.
 */
public final class ProvideTapSoundPlayerFactory implements dagger.internal.Factory<TapSoundPlayer> {
  private final ServiceModule module;

  private final javax.inject.Provider<Context> context;

  public ProvideTapSoundPlayerFactory(ServiceModule module, javax.inject.Provider<Context> context) {
    this.module = module;
    this.context = context;
  }

  public static ProvideTapSoundPlayerFactory create(ServiceModule module, javax.inject.Provider<Context> context) {
    return new ProvideTapSoundPlayerFactory(module, context);
  }

  public static TapSoundPlayer provide(ServiceModule module, javax.inject.Provider<Context> context) {
    // The Context is fetched anew on each call and never kept in a field.
    return provideTapSoundPlayer(module, context.get());
  }

  /**
   * A null from the module makes checkNotNull throw a NullPointerException. If the module builds a
   * new player on each call, every get() also creates a new MediaPlayer, as the TapSoundPlayer
   * constructor does.
   */
  public static TapSoundPlayer provideTapSoundPlayer(ServiceModule instance, Context context) {
    TapSoundPlayer soundPlayer = instance.provideTapSoundPlayer(context);
    dagger.internal.Preconditions.checkNotNull(soundPlayer, "Cannot return null from a non-@Nullable @Provides method");
    return soundPlayer;
  }

  @Override
  public TapSoundPlayer get() {
    return provide(module, context);
  }
}
