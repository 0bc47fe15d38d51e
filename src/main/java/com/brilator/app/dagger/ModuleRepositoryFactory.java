package com.brilator.app.dagger;

import app.capture.ParameterManager;

/**
 * Supplies the ParameterManager from ServiceModule.provideParameterManager. Each get() calls the
 * module again, so any reuse of one instance is up to the module.
 */
public final class ModuleRepositoryFactory implements dagger.internal.Factory<ParameterManager> {
  private final ServiceModule module;

  public ModuleRepositoryFactory(ServiceModule module) {
    this.module = module;
  }

  public static ModuleRepositoryFactory create(ServiceModule module) {
    return new ModuleRepositoryFactory(module);
  }

  public static ParameterManager provide(ServiceModule module) {
    return provideRepository(module);
  }

  public static ParameterManager provideRepository(ServiceModule instance) {
    ParameterManager parameterManager = instance.provideParameterManager();
    dagger.internal.Preconditions.checkNotNull(parameterManager, "Cannot return null from a non-@Nullable @Provides method");
    return parameterManager;
  }

  @Override
  public ParameterManager get() {
    return provide(module);
  }
}
