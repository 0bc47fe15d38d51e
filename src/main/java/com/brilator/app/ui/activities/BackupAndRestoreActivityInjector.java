/*
 * One static setter writes a BackupManager straight into a BackupAndRestoreActivity's
 * backupManager field, so that field cannot be private.
 */
package com.brilator.app.ui.activities;

import app.capture.BackupManager;

public final class BackupAndRestoreActivityInjector {
  public static void injectBackupManager(final BackupAndRestoreActivity target,
      final BackupManager backupManager) {
    target.backupManager = backupManager;
  }
}
