/*
 * Describes one backup: its kind, description, creation time, database, included and excluded
 * libraries, and the LSN at which it was taken.
 */
package com.minetra.core.interfaces;

import java.util.Collection;
import java.util.Date;

/**
 * An MinetraBackupInfoIf object contains all information of a backup.
 */
public interface MinetraBackupInfoIf {
    public enum BackupType { FEDERATION, STANDALONE, INCREMENTAL, LIBRARY };

    BackupType getBackupType();

    String getDescription();

    Date getCreationTime();

    String getDatabase();

    Collection<String> getExcludedLibraries();

    Collection<String> getIncludedLibraries();

    /**
     * A later BACKUP_INCREMENTAL backup uses this LSN to save only the changes made since this
     * backup.
     */
    long getBackupLSN();
}
