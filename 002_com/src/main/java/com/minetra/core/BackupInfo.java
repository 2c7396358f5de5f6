package com.minetra.core;

import com.minetra.core.interfaces.MinetraBackupInfoIf;
import com.minetra.error.MinetraException;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * Information about a backup.
 */
public final class BackupInfo implements MinetraBackupInfoIf {
    /**
     * Checkpoint and log data for one node; the getters below only read the first element of a
     * library's set.
     */
    public static class BindingServerInfo {
        public String nodeName;
        public long checkpointLSN;
        public long logId;
        public String logPath;
    }

    public static class LibraryInfo {
        public String libraryPath;
        public java.util.Collection<String> segments;
        /**
         * BindingServerInfo does not override equals or hashCode, so entries are compared by
         * identity and the iteration order is unspecified.
         */
        public java.util.Collection<BindingServerInfo> bindingServerInfoSet =
                new java.util.HashSet<BindingServerInfo>();
    }

    /**
     * Fixed at construction; setters check it and either ignore or reject values that do not apply
     * to this type.
     */
    private final BackupType backupType;
    private java.util.Date createTime;
    // for BackupType.LIBRARY
    private String database;
    private int pageSize;
    // for BackupType.FEDERATION and BackupType.STANDALONE
    private java.util.Collection<String> excludedLibraries;
    // for BackupType.LIBRARY
    private LibraryInfo[] includedLibraries;
    // for all backup types except BackupType.LIBRARY
    private long backupLSN;

    /**
     * Main constructor.
     *
     * @param backupType the type of backup.
     */
    public BackupInfo(final BackupType backupType) {
        this.backupType = backupType;

    }

    @Override
    public BackupType getBackupType() {
        return backupType;
    }

    @Override
    public String getDescription() {
        StringBuilder description = new StringBuilder();
        // Uses the platform's default pattern and locale; createTime must be set first, because
        // formatting a null date throws.
        java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat();

        if (backupType == BackupType.INCREMENTAL) {
            description.append("Incremental ");
        }
        else if (backupType == BackupType.LIBRARY) {
            description.append("Library ");
        }
        else if (backupType == BackupType.FEDERATION) {
            description.append("Federation ");
        }
        else if (backupType == BackupType.STANDALONE) {
            description.append("Standalone federation ");
        }

        if (backupType == BackupType.LIBRARY) {
            description.append("backup for database " + database + " created at " +
                    simpleDateFormat.format(createTime));
        }
        else {
            description.append("backup created at " + simpleDateFormat.format(createTime));
        }

        // For LIBRARY, this is the checkpoint LSN of the first included library, not the stored
        // backupLSN.
        description.append(", backup LSN = " + getBackupLSN());

        // INCREMENTAL lists no libraries. FEDERATION and STANDALONE need excludedLibraries set
        // first, or size() throws.
        if (backupType == BackupType.LIBRARY || backupType == BackupType.FEDERATION ||
                backupType == BackupType.STANDALONE) {
            if (backupType == BackupType.LIBRARY) {
                description.append(". Included libraries: ");
                boolean firstOne = true;

                // Requires setIncludedLibraries to have been called; a null array throws even with
                // assertions off.
                assert (includedLibraries.length > 0);

                for (LibraryInfo libraryInfo : includedLibraries) {
                    if (firstOne) {
                        firstOne = false;
                    }
                    else {
                        description.append(", ");
                    }
                    description.append(libraryInfo.libraryPath);
                }
            }
            else if (excludedLibraries.size() > 0) {
                description.append(". Excluded libraries: ");
                boolean firstOne = true;

                for (String s : excludedLibraries) {
                    if (firstOne) {
                        firstOne = false;
                    }
                    else {
                        description.append(", ");
                    }
                    description.append(s);
                }
            }
        }
        description.append(".");

        return description.toString();
    }

    @Override
    public String getDatabase() {
        if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
            return database;
        }
        else {
            return null;
        }
    }

    public void setDatabase(final String database) {
        // Silently ignored for other types, so getDatabase keeps returning null for them.
        if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
            this.database = database;
        }
    }

    @Override
    public java.util.Date getCreationTime() {
        return createTime;
    }

    public void setCreationTime(final java.util.Date value) {
        createTime = value;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(final int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public java.util.Collection<String> getExcludedLibraries() {
        return (backupType == MinetraBackupInfoIf.BackupType.INCREMENTAL ||
                backupType == MinetraBackupInfoIf.BackupType.LIBRARY) ? null : excludedLibraries;
    }

    public void setExcludedLibraries(final java.util.Collection<String> excludedLibraries) {
        if (backupType == BackupType.INCREMENTAL || backupType == BackupType.LIBRARY) {
            // Throws instead of ignoring the value, unlike setDatabase and setBackupLSN.
            throw new MinetraException(2, "Only federation backup may exclude libraries");
        }
        else {
            this.excludedLibraries = excludedLibraries;
        }
    }

    @Override
    public java.util.Collection<String> getIncludedLibraries() {
        if (backupType != MinetraBackupInfoIf.BackupType.LIBRARY) {
            return null;
        }
        // A new set each call: duplicate paths collapse, order is not kept, and it is empty when
        // nothing was set.
        java.util.Collection<String> result = new java.util.HashSet<String>();

        if (includedLibraries != null && includedLibraries.length > 0) {
            for (LibraryInfo libraryInfo : includedLibraries) {
                result.add(libraryInfo.libraryPath);
            }
        }

        return result;
    }

    public void setIncludedLibraries(final LibraryInfo[] includedLibraries) {
        if (backupType != MinetraBackupInfoIf.BackupType.LIBRARY) {
            throw new MinetraException(2, "Only library backup may include libraries");
        }

        // Copies the array so later changes to the caller's array have no effect; the LibraryInfo
        // objects themselves are shared. A null argument throws.
        this.includedLibraries = new LibraryInfo[includedLibraries.length];

        for (int i = 0; i < includedLibraries.length; ++i) {
            this.includedLibraries[i] = includedLibraries[i];
        }
    }

    @Override
    public long getBackupLSN() {
        // Example: a LIBRARY backup whose first library's first binding server has checkpointLSN
        // 500 reports 500, whatever setBackupLSN was given.
        return (backupType == BackupType.LIBRARY) ? getCheckpointLSN() : backupLSN;
    }

    public void setBackupLSN(final long backupLSN) {
        // Ignored for LIBRARY, because that type derives its LSN from getCheckpointLSN.
        if (backupType != BackupType.LIBRARY) {
            this.backupLSN = backupLSN;
        }
    }

    public String getLogPath() {
        String result = null;

        if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
            assert (includedLibraries.length > 0);

            LibraryInfo libraryInfo = includedLibraries[0];

            assert (!libraryInfo.bindingServerInfoSet.isEmpty());

            // Takes whichever element the set yields first; if there are several binding servers,
            // which one is picked is not fixed.
            BindingServerInfo bindingServerInfo = libraryInfo.bindingServerInfoSet.iterator().next();

            result = bindingServerInfo.logPath;
        }

        return result;
    }

    public String getLogPath(final String libraryPath) {
        assert (backupType == MinetraBackupInfoIf.BackupType.LIBRARY);

        assert (includedLibraries.length > 0);

        String result = null;

        // There is no break, so if a path appears more than once, the last match wins; null when
        // nothing matches.
        for (LibraryInfo libraryInfo : includedLibraries) {
            if (libraryInfo.libraryPath.equals(libraryPath)) {
                // Throws NoSuchElementException if the matching library has an empty binding set.
                BindingServerInfo bindingServerInfo = libraryInfo.bindingServerInfoSet.iterator().next();

                result = bindingServerInfo.logPath;
            }
        }

        return result;
    }

    public String getBindingNode() {
        String result = null;

        if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
            assert (includedLibraries.length > 0);

            LibraryInfo libraryInfo = includedLibraries[0];

            assert (!libraryInfo.bindingServerInfoSet.isEmpty());

            BindingServerInfo bindingServerInfo = libraryInfo.bindingServerInfoSet.iterator().next();

            result = bindingServerInfo.nodeName;
        }

        return result;
    }

    public String getBindingNode(final String libraryPath) {
        assert (backupType == MinetraBackupInfoIf.BackupType.LIBRARY);

        assert (includedLibraries.length > 0);

        String result = null;

        // Same matching rules as getLogPath(String): last match wins, null if none.
        for (LibraryInfo libraryInfo : includedLibraries) {
            if (libraryInfo.libraryPath.equals(libraryPath)) {
                BindingServerInfo bindingServerInfo = libraryInfo.bindingServerInfoSet.iterator().next();

                result = bindingServerInfo.nodeName;
            }
        }

        return result;
    }

    public long getCheckpointLSN() {
        // Zero for every type except LIBRARY.
        long result = 0;

        if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
            assert (includedLibraries.length > 0);

            LibraryInfo libraryInfo = includedLibraries[0];

            assert (!libraryInfo.bindingServerInfoSet.isEmpty());

            BindingServerInfo bindingServerInfo = libraryInfo.bindingServerInfoSet.iterator().next();

            result = bindingServerInfo.checkpointLSN;
        }

        return result;
    }

    public long getCheckpointLSN(final String libraryPath) {
        assert (backupType == MinetraBackupInfoIf.BackupType.LIBRARY);

        assert (includedLibraries.length > 0);

        // Stays zero when no included library has this path.
        long result = 0;

        for (LibraryInfo libraryInfo : includedLibraries) {
            if (libraryInfo.libraryPath.equals(libraryPath)) {
                BindingServerInfo bindingServerInfo = libraryInfo.bindingServerInfoSet.iterator().next();
                result = bindingServerInfo.checkpointLSN;
            }
        }

        return result;
    }
}
