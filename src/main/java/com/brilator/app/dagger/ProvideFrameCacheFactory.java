/*
 * Wraps ServiceModule.provideFrameCache for the injection graph: the constructor or create() fixes
 * the module and a Context provider, and every get() goes through the static provide(), which
 * takes a Context and passes it to provideFrameCache.
 */
package com.brilator.app.dagger;

import android.content.Context;

import app.capture.FrameCache;

/**
 * Supplies the FrameCache from ServiceModule.provideFrameCache. Nothing is cached here, so every
 * get() asks the module again.
 */
public final class ProvideFrameCacheFactory implements dagger.internal.Factory<FrameCache> {
  private final ServiceModule module;

  private final javax.inject.Provider<Context> context;

  public ProvideFrameCacheFactory(ServiceModule module, javax.inject.Provider<Context> context) {
    this.module = module;
    this.context = context;
  }

  public static ProvideFrameCacheFactory create(ServiceModule module, javax.inject.Provider<Context> context) {
    return new ProvideFrameCacheFactory(module, context);
  }

  public static FrameCache provide(ServiceModule module, javax.inject.Provider<Context> context) {
    // The Context is fetched anew on each call and never kept in a field.
    return provideFrameCache(module, context.get());
  }

  /**
   * Works without a factory instance; a null from the module makes checkNotNull throw a
   * NullPointerException with the message below, so callers never receive null.
   */
  public static FrameCache provideFrameCache(ServiceModule instance, Context context) {
    FrameCache frameCache = instance.provideFrameCache(context);
    dagger.internal.Preconditions.checkNotNull(frameCache, "Cannot return null from a non-@Nullable @Provides method");
    return frameCache;
  }

  @Override
  public FrameCache get() {
    return provide(module, context);
  }
}
