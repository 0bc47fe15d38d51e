/*
 * Adapts ServiceModule.provideBackupManager to Dagger's Factory: get passes through the static
 * proxy to provideBackupManager, which calls the module and throws NullPointerException on a null
 * result.
 */
package com.brilator.app.dagger;

import app.capture.BackupManager;

public final class ProvideBackupManagerFactory implements dagger.internal.Factory<BackupManager> {
  private final ServiceModule module;

  public ProvideBackupManagerFactory(ServiceModule module) {
    this.module = module;
  }

  @Override
  public BackupManager get() {
    // No caching happens here; each call reaches the module again, and DaggerAppComponent's
    // DoubleCheck wrapper supplies the single shared instance.
    return proxyProvideBackupManager(module);
  }

  public static ProvideBackupManagerFactory create(ServiceModule module) {
    return new ProvideBackupManagerFactory(module);
  }

  public static BackupManager proxyProvideBackupManager(ServiceModule instance) {
    return provideBackupManager(instance);
  }

  public static BackupManager provideBackupManager(ServiceModule module) {
    BackupManager backupManager = module.provideBackupManager();
    dagger.internal.Preconditions.checkNotNull(backupManager, "Cannot return null from a non-@Nullable @Provides method");
    return backupManager;
  }
}
