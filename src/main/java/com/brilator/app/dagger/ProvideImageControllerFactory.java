/*
 * Hands the injection graph an ImageController built by ServiceModule: the module and a Context
 * provider are fixed when the factory is made, and every get() flows through the static provide(),
 * which takes a fresh Context and passes it on to provideImageController.
 */
package com.brilator.app.dagger;

import android.content.Context;

import app.capture.ImageController;

/**
 * Supplies the ImageController from ServiceModule.provideImageController. Nothing is cached here,
 * so every get() asks the module again.
 */
public final class ProvideImageControllerFactory implements dagger.internal.Factory<ImageController> {
  private final ServiceModule module;

  private final javax.inject.Provider<Context> context;

  public ProvideImageControllerFactory(ServiceModule module, javax.inject.Provider<Context> context) {
    this.module = module;
    this.context = context;
  }

  public static ProvideImageControllerFactory create(ServiceModule module, javax.inject.Provider<Context> context) {
    return new ProvideImageControllerFactory(module, context);
  }

  public static ImageController provide(ServiceModule module, javax.inject.Provider<Context> context) {
    // The Context is fetched anew on each call and never kept in a field.
    return provideImageController(module, context.get());
  }

  /**
   * Needs no factory instance. A null returned by the module makes checkNotNull throw a
   * NullPointerException carrying the message below, so no caller ever sees null.
   */
  public static ImageController provideImageController(ServiceModule instance, Context context) {
    ImageController imageController = instance.provideImageController(context);
    dagger.internal.Preconditions.checkNotNull(imageController, "Cannot return null from a non-@Nullable @Provides method");
    return imageController;
  }

  @Override
  public ImageController get() {
    return provide(module, context);
  }
}
