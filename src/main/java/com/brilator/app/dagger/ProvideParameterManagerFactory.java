/*
 * Adapts ServiceModule.provideParameterManager to the Factory interface. Only the module is held
 * and no other input is needed, so get(), provide() and provideParameterManager all end in the
 * same module call.
 */
package com.brilator.app.dagger;

import app.capture.ParameterManager;

/**
 * Supplies the ParameterManager from ServiceModule.provideParameterManager. Each get() calls the
 * module again, so any reuse of one instance is up to the module.
 */
public final class ProvideParameterManagerFactory implements dagger.internal.Factory<ParameterManager> {
  private final ServiceModule module;

  public ProvideParameterManagerFactory(ServiceModule module) {
    this.module = module;
  }

  public static ProvideParameterManagerFactory create(ServiceModule module) {
    return new ProvideParameterManagerFactory(module);
  }

  public static ParameterManager provide(ServiceModule module) {
    return provideParameterManager(module);
  }

  /**
   * A null from the module makes checkNotNull throw a NullPointerException with the message below,
   * so no caller ever receives null.
   */
  public static ParameterManager provideParameterManager(ServiceModule instance) {
    ParameterManager parameterManager = instance.provideParameterManager();
    dagger.internal.Preconditions.checkNotNull(parameterManager, "Cannot return null from a non-@Nullable @Provides method");
    return parameterManager;
  }

  @Override
  public ParameterManager get() {
    return provide(module);
  }
}
