package com.minetra.core.interfaces;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Describes a backup, as returned by MinetraFederationFactoryIf.getBackupInfo.
 */
public interface MinetraBackupInfoIf {

    /**
     * Which getters are meaningful depends on this type. getDatabase applies to STANDALONE and
     * LIBRARY backups, getExcludedLibraries to federation backups, and getIncludedLibraries to
     * library backups.
     */
    public enum BackupType{
        FEDERATION, STANDALONE, INCREMENTAL, LIBRARY
    }

    /** Get the backup type of the backup */
    public BackupType getBackupType();

    /** Get the description that was provided during creation of the backup, or null */
    public String getDescription();

    /** Get the creation timestamp of the backup */
    public Date getCreationTime();

    /** Get the database name in the backup for standalone and library backups */
    public String getDatabase();

    /** Get the libraries excluded from a backup federation backup */
    public Collection<String> getExcludedLibraries();

    /** Get the libraries included in a backup library backup */
    public Collection<String> getIncludedLibraries();

    /** Get the LSN of the backup */
    public long getBackupLSN();

    /** Get the mapping of names to LSNs of the backup */
    public Map<String,Long> getBackupLSNs();

} // MinetraBackupInfoIf
