/*
 * Holds the metadata of one backup and renders it as a one-line description. The backup type is
 * fixed at construction and decides which fields apply: library backups carry a database name and
 * included libraries, while federation and standalone backups carry excluded libraries. Setters
 * for fields that don't fit the type are either ignored or rejected with MinetraException 2. A
 * library backup stores no LSN of its own; it reads the checkpoint LSN of a binding server of the
 * first included library. So setIncludedLibraries must run before getBackupLSN or getDescription.
 */
package com.minetra.core;

import com.minetra.core.interfaces.MinetraBackupInfoIf;
import com.minetra.error.MinetraException;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * 
 * MinetraBackupInfoIf information about a federation backup. 
 * 
 * A backup can be an incremental, library, federation or standalone federation backup. All metadata about a backup can be retrieved from this class
 *  
 * <br><br><b>It contains:</b>
 * <ul>
 * <li>The type of the backup</li>
 * <li>The time this backup was created</li>
 * <li>The database name if it is a library backup</li>
 * <li>The included libraries if it is a library backup</li>
 * <li>A list of all the excluded libraries of a federation backup</li>
 * <li>The backup LSN</li>
 * </ul>
 * 
 */
public final class BackupInfo implements MinetraBackupInfoIf {

    /**
     * Plain data holder with public fields set directly. bindingServers starts as an empty
     * HashSet, and because BindingServerInfo doesn't override equals or hashCode, the set compares
     * entries by identity.
     */
    public static class LibraryInfo {
        /**
         * The path of the library
         */
        public String libraryPath;
        public Collection<String> libraryDependencies;
        /**
         * The binding servers that contained this library
         */
        public Collection<BindingServerInfo> bindingServers = new HashSet<BindingServerInfo>();
    }

    /**
     * Per-server values for one library; getCheckpointLSN reads checkpointLSN from one of these.
     */
    public static class BindingServerInfo {
        public String nodeName;
        public long checkpointLSN;
        public long logPosition;
        public String address;
    }

    private final BackupType backupType;
    private Date creationTime;
    private String database;
    private int pageSize;
    private LibraryInfo[] includedLibraryInfos;
    // String is the path of the excluded library
    private Collection<String> excludedLibraries;
    /**
     * Used only by non-library backups; see getBackupLSN.
     */
    private long backupLSN;
    
    public BackupInfo(BackupType backupType) {
        this.backupType = backupType;            
    }
        
    public BackupType getBackupType() {
        return backupType;
    }

    @Override
    public String getDescription() {
        final StringBuilder description = new StringBuilder();

        // Uses the platform's default pattern and locale, so the date text varies by platform.
        // creationTime must be set before this is called.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        
        if (backupType == BackupType.INCREMENTAL)
            description.append("Incremental ");
        else if (backupType == BackupType.LIBRARY)
            description.append("Library ");
        else if (backupType == BackupType.FEDERATION)
            description.append("Federation ");
        else if (backupType == BackupType.STANDALONE)
            description.append("Standalone federation ");
        
        // Example for a library backup of database db1 with libraries /a and /b and LSN 42:
        // "Library backup for database db1 created at DATE, backup LSN = 42. Included libraries:
        // /a, /b."
        if (backupType == BackupType.LIBRARY)
            description.append("backup for database " + database + " created at " + simpleDateFormat.format(creationTime));
        else
            description.append("backup created at " + simpleDateFormat.format(creationTime));

        // For a library backup this goes through getCheckpointLSN, so it needs at least one
        // included library with at least one binding server.
        description.append(", backup LSN = " + getBackupLSN());
        
       
        if (backupType == BackupType.LIBRARY || backupType == BackupType.FEDERATION || backupType == BackupType.STANDALONE) {
            if(backupType == BackupType.LIBRARY) {
                description.append(". Included libraries: ");
                boolean firstOne = true;
                assert(includedLibraryInfos.length > 0);
                for (LibraryInfo libraryInfo : includedLibraryInfos) {
                    if (firstOne)
                        firstOne = false;
                    else
                        description.append(", ");
                    description.append(libraryInfo.libraryPath);
                }
            }
            else if (excludedLibraries.size() > 0) {
                description.append(". Excluded libraries: ");
                boolean firstOne = true;
                for (String fullLibraryPath : excludedLibraries) {
                    if (firstOne)
                        firstOne = false;
                    else
                        description.append(", ");
                    description.append(fullLibraryPath);
                }
            }
        }
        description.append(".");
        return description.toString();
    }

    /**
     * Silently ignored for non-library backups, unlike setExcludedLibraries, which throws for the
     * wrong type.
     */
    public void setDatabase(String database) {
        if (backupType == BackupType.LIBRARY)
            this.database = database;
    }

    /**
     * The database name of a backup of type LIBRARY
     */
    public String getDatabase() {
        if (backupType == BackupType.LIBRARY)
            return database;
        else
            return null;
    }
    
    /**
     * The date the backup was created
     * @return creation time of this backup
     */
    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date value) {
        creationTime = value;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * The libraries that where excluded in this full federation backup.
     * 
     * @return All excluded libraries;
     * if the backup is an incremental backup or a library backup, this method will return always null
     */
    @Override
    public Collection<String> getExcludedLibraries() {
        // Returns the stored collection itself, which stays null until setExcludedLibraries is
        // called.
        if (backupType == BackupType.INCREMENTAL || backupType == BackupType.LIBRARY)
            return null;
        else
            return excludedLibraries;
    }

    public void setExcludedLibraries(Collection<String> libraries) {
        if (backupType == BackupType.INCREMENTAL || backupType == BackupType.LIBRARY)
            throw new MinetraException(2,"Only federation backup may exclude libraries");
        else
            excludedLibraries = libraries;
    }

    /**
     * The names of the libraries that where listed in the list of included libraries of this backup
     * 
     * @return each library path only occurs once, eventhough it might occur several times as an included binding
     * if the backup is not a library backup, only null is returned
     */
    @Override
    public Collection<String> getIncludedLibraries() {
        if (backupType != BackupType.LIBRARY)
            return null;

        // Builds a new set on each call, so duplicate paths across entries collapse to one. An
        // unset or empty array gives an empty set rather than null.
        final Collection<String> libraryPaths = new HashSet<String>();
        if (includedLibraryInfos != null && includedLibraryInfos.length > 0) {
            for (LibraryInfo libraryInfo : includedLibraryInfos) {
                libraryPaths.add(libraryInfo.libraryPath);
            }
        }
        return libraryPaths;
    }

    public void setIncludedLibraries(LibraryInfo[] libraries) {
        if (backupType != BackupType.LIBRARY) {
            throw new MinetraException(2,"Only library backup may include libraries");
        }
        // Copies into a new array so later changes to the caller's array don't reach this backup,
        // though the LibraryInfo objects themselves are shared.
        this.includedLibraryInfos = new LibraryInfo[libraries.length];
        for (int i = 0; i < libraries.length; ++i) {
            includedLibraryInfos[i] = libraries[i];
        }
    }

    public long getBackupLSN() {
        final long lsn;
        if (backupType == BackupType.LIBRARY) {
            lsn = getCheckpointLSN();
         }
        else {
            lsn = backupLSN;
        }
        return lsn;
    }

    public void setBackupLSN(long lsn) {
        // Ignored for library backups because their LSN is derived from the binding servers.
        if(backupType != BackupType.LIBRARY) {
            backupLSN = lsn;
        }
    }

    public long getCheckpointLSN() {
        // Stays 0 for every type other than LIBRARY.
        long ckptLSN = 0;

        if (backupType == BackupType.LIBRARY) {
            assert(includedLibraryInfos.length > 0);
            LibraryInfo libraryInfo = includedLibraryInfos[0];
            assert(!libraryInfo.bindingServers.isEmpty());
            // just take one
            BindingServerInfo serverInfo = libraryInfo.bindingServers.iterator().next();
            ckptLSN = serverInfo.checkpointLSN;
        }
        
        return ckptLSN;
    }
}
