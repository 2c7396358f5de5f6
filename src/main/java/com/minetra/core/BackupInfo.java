package com.minetra.core;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraBackupInfoIf;
import com.minetra.error.MinetraException;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

/**
 * Information about a backup
 */
public final class BackupInfo implements MinetraBackupInfoIf {

    /**
     * The type decides which fields apply. database and libraries are for LIBRARY only,
     * excludedLibraries for FEDERATION and STANDALONE, and backupLSNs for every type except
     * LIBRARY.
     */
    private final MinetraBackupInfoIf.BackupType backupType;
    private Date creationTime;
    private String database;
    private int pageSize;
    private LibraryInfo[] libraries;
    private Collection<String> excludedLibraries;
    
    /**
     * Maps nodename to the backup LSN
     */
	private final Map<String, Long> backupLSNs = Maps.newLinkedHashMap();
    
    /**
     * Construct new BackupInfo
     * @param backupType of this backup
     */
    public BackupInfo(MinetraBackupInfoIf.BackupType backupType) {
        this.backupType = backupType;
    }

    /**
     * Get BackupType of this backup
     * @return BackupType
     */
    @Override
    public MinetraBackupInfoIf.BackupType getBackupType() {
        return backupType;
    }

    /**
     * Create a textual description for the backup
     * @return a textual description for the backup
     */
    @Override
    public String getDescription() {
    	StringBuilder description = new StringBuilder();
        // Uses the default locale pattern. creationTime must be set before a description is built.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();

        if (backupType == MinetraBackupInfoIf.BackupType.INCREMENTAL) {
            description.append("Incremental ");
        } else if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
            description.append("Library ");
        } else if (backupType == MinetraBackupInfoIf.BackupType.FEDERATION) {
            description.append("Federation ");
        } else if (backupType == MinetraBackupInfoIf.BackupType.STANDALONE) {
            description.append("Standalone federation ");
        }

        if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
            description.append("backup for database " + database + " created at " + simpleDateFormat.format(creationTime));
        } else {
            description.append("backup created at " + simpleDateFormat.format(creationTime));
        }
        // Printed through the map's toString in insertion order, for example "{primary=1234,
        // node2=1300}".
        description.append(" | backup LSN(s): " + getBackupLSNs());

        // Incremental backups list neither included nor excluded libraries. For the other types
        // the matching collection must already be set; an empty excluded collection adds no
        // section.
        if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY || backupType == MinetraBackupInfoIf.BackupType.FEDERATION || backupType == MinetraBackupInfoIf.BackupType.STANDALONE) {
        	if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
                description.append(" | Included libraries: ");
                
                // Add comma separated list of library paths
                boolean firstOne = true;
                // A library backup needs at least one library set before it can be described.
                assert libraries.length > 0;
                for(LibraryInfo libraryInfo : libraries) {
                	if (firstOne) { 
                		firstOne = false;
                	}
                	else {
                		description.append(", ");
                	}

                	description.append(libraryInfo.libraryPath);
                }
        	}
        	else {
        		// Add list of excluded libraries, if any
                if (excludedLibraries.size() > 0) {
	        		description.append(" | Excluded libraries: ");
	                
	                // Add comma separated list of library paths
	                boolean firstOne = true;
	                for(String fullLibraryPath : excludedLibraries) {
	                	if (firstOne) { 
	                		firstOne = false;
	                	}
	                	else {
	                		description.append(", ");
	                	}
	
	                	description.append(fullLibraryPath);
	                }        		
        		}
        	}
        }
        
        return description.toString();
    }

    /**
     * Get database path. This is only set if backupType is 'library'.
     * @return Path to the database or null when not a library backup
     */
    @Override
    public String getDatabase() {
        if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
            return database;
        }
        return null;
    }

    /**
     * Set database path. Ignored if backupType is not 'library'
     * @param database Path to database
     */
    public void setDatabase(String database) {
        // Silently ignored for other types, so getDatabase returns null for them.
        if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
            this.database = database;
        }
    }

    /**
     * Get creation time of the backup
     * @return Creation time
     */
    @Override
    public Date getCreationTime() {
        return creationTime;
    }

    /**
     * Set creation time of the backup
     * @param value Creation date and time
     */
    public void setCreationTime(Date value) {
        creationTime = value;
    }

    /**
     * Get page size of this backup
     * @return Page size of this backup
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Set page size of this backup
     * @param ps Page size of this backup
     */
    public void setPageSize(int ps) {
        pageSize = ps;
    }

    /**
     * Get the library paths excluded from this backup.
     * @return the excluded library paths, or null for incremental and library backups
     */
    @Override
    public Collection<String> getExcludedLibraries() {
        // Returns null, not an empty collection, for these types.
        if (backupType == MinetraBackupInfoIf.BackupType.INCREMENTAL || backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
            // No excluded libraries for incremental or library backups
            return null;
        }
        return excludedLibraries;
    }

    /**
     * Set the list of libraries excluded from this backup.
     * @param libraries0 libraries which are not backed up
     * @exception MinetraException code 2 when this backup is an incremental or library backup.
     */
    public void setExcludedLibraries(Collection<String> libraries0) {
        if (backupType == MinetraBackupInfoIf.BackupType.INCREMENTAL || backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Only federation backup may exclude libraries");
        }
        // The caller's collection is kept by reference, so later changes to it show up in this
        // backup.
        excludedLibraries = libraries0;
    }

    /**
     * Get list of libraries in this backup.
     * Returns null if backup was not a library backup.
     * 
     * @return the included library paths
     */
    @Override
    public Collection<String> getIncludedLibraries() {
        if (backupType != MinetraBackupInfoIf.BackupType.LIBRARY) {
            return null;
        }

        // Duplicate paths collapse and the order of the libraries is not kept. Returns an empty
        // set when no libraries have been set.
        Collection<String> libraryPaths = new HashSet<String>();
        if (libraries != null && libraries.length > 0) {
            for(LibraryInfo libraryInfo : libraries) {
                libraryPaths.add(libraryInfo.libraryPath);
            }
        }

        return libraryPaths;
    }

    /**
     * Set the list of libraries for this backup.
     * @param libraries to include in this backup
     * @exception MinetraException code 2 when this backup is not a library backup.
     */
    public void setIncludedLibraries(LibraryInfo[] libraries) {
        if (backupType != MinetraBackupInfoIf.BackupType.LIBRARY) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Only library backup may include libraries");
        }

        // The array is copied, but the LibraryInfo objects are shared with the caller. A null
        // array throws NullPointerException.
        this.libraries = new LibraryInfo[libraries.length];
        for (int i = 0; i < libraries.length; i++) {
            this.libraries[i] = libraries[i];
        }
    }

    /**
     * Get LSN of the backup.
     * @see #getBackupLSNs()
     * @return checkpoint LSN for library backups, otherwise the backup LSN of the primary node
     */
    @Override
    public long getBackupLSN() {
        // For a library backup this is the checkpoint LSN of the first binding server of the first
        // library.
        if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
            // For library backups: use the checkpoint LSN
            return getCheckpointLSN();
        }

        // A non-library backup must have an entry for "primary". Without it, get returns null and
        // unboxing throws NullPointerException.
        assert backupLSNs.containsKey("primary");
        return backupLSNs.get("primary");
    }

    /**
	 * Get list of LSNs for this backup. This is a map from node name to LSN.
     * For library backups this is the checkpoint LSN of each binding server; for other
     * backups these are the LSNs set per node.
     * @return LSNs of this backup per nodename
     */
    @Override
    public Map<String, Long> getBackupLSNs() {
    	// Builds a new map each call, so callers' changes do not affect this backup.
    	Map<String, Long> lsns = Maps.newLinkedHashMap();
        if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
        	assert libraries.length > 0;
        	
            // Get lsn for every bind server
            for(LibraryInfo libInfo : libraries) {
            	for(BindingServerInfo bindingServerInfo : libInfo.bindingServers) {
            		// When a node binds several libraries, the first library's LSN is kept. For
            		// example, node2 at 100 for library A and 120 for library B gives node2=100.
            		if (!lsns.containsKey(bindingServerInfo.nodeName)) {
            			lsns.put(bindingServerInfo.nodeName, bindingServerInfo.checkpointLSN);
            		}
            	}
            }
        }
        else {
        	// Handle incremental, federation and standalone
        	for(Map.Entry<String, Long> e : backupLSNs.entrySet()) {
                lsns.put(e.getKey(), e.getValue());        		
        	}
        }
        
        assert lsns.size() > 0;       
        
        return lsns;
    }

    /**
     * Set the backup LSN for a particular node. Not used for library backups
     * @param node Node name. Note that the primary node is indicated by "primary"
     * @param lsn Exact position of the log
     */
    public void putBackupLSN(String node, long lsn) {
        assert backupType != MinetraBackupInfoIf.BackupType.LIBRARY;
        // A second put for the same node replaces the LSN but keeps that node's original position
        // in the map order.
        backupLSNs.put(node, lsn);
    }

    /**
     * Get the log path of the binding server of the first library for a library backup.
     * @return path of the log files, or null when not a library backup
     */
    public String getLogPath() {
        String logPath = null;
        if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
            // Take log path from first library
            assert libraries.length > 0;
            // "First" means array index 0 and the first binding server added to that library.
            LibraryInfo libraryInfo = libraries[0];
            assert !libraryInfo.bindingServers.isEmpty();
            BindingServerInfo bindingServerInfo = libraryInfo.bindingServers.iterator().next();
            logPath = bindingServerInfo.logPath;
        }
        return logPath;
    }

    /**
     * Get the log path of the binding server for a library backup.
     * @param libraryPath indicating the library
     * @return path of the log files
     */
    public String getLogPathFor(String libraryPath) {
        assert backupType == MinetraBackupInfoIf.BackupType.LIBRARY;
        assert libraries.length > 0;

        String logPath = null;
        // There is no early exit, so if several libraries share the path the last match wins.
        // Returns null when none matches.
        for(LibraryInfo libraryInfo : libraries) {
        	if (libraryInfo.libraryPath.equals(libraryPath)) {
        		BindingServerInfo bindingServerInfo = libraryInfo.bindingServers.iterator().next();
        		logPath = bindingServerInfo.logPath;
        	}
        }
        return logPath;
    }

    /**
     * Name of binding node used during backup (library backup only)
     * @return Name of the binding node used during backup
     */
    public String getBindingNode() {
        String bindingNode = null;
        if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
            assert libraries.length > 0;
            LibraryInfo libraryInfo = libraries[0];
            assert !libraryInfo.bindingServers.isEmpty();
            BindingServerInfo bindingServerInfo = libraryInfo.bindingServers.iterator().next();
            bindingNode = bindingServerInfo.nodeName;
        }
        return bindingNode;
    }

    /**
     * Name of binding node used during backup (library backup only)
     * @param libraryPath Library path
     * @return Name of the binding node used during backup
     */
    public String getBindingNodeFor(String libraryPath) {
        assert backupType == MinetraBackupInfoIf.BackupType.LIBRARY;
        assert libraries.length > 0;
        String bindingNode = null;
        // As with getLogPathFor: the last matching library wins, and null is returned when none
        // matches.
        for(LibraryInfo libraryInfo : libraries) {
        	if (libraryInfo.libraryPath.equals(libraryPath)) {
        		BindingServerInfo bindingServerInfo = libraryInfo.bindingServers.iterator().next();
        		bindingNode = bindingServerInfo.nodeName;        		
        	}
        }
        
        return bindingNode;
    }

    /**
     * Checkpoint LSN used for this backup
     * @return Checkpoint LSN used for this backup, or 0 if not a library backup
     */
    public long getCheckpointLSN() {
        // Stays 0 for any type other than LIBRARY.
        long ckptLSN = 0;
        if (backupType == MinetraBackupInfoIf.BackupType.LIBRARY) {
            assert libraries.length > 0;
            LibraryInfo libraryInfo = libraries[0];
            assert !libraryInfo.bindingServers.isEmpty();
            BindingServerInfo bindingServerInfo = libraryInfo.bindingServers.iterator().next();
            ckptLSN = bindingServerInfo.checkpointLSN; 
        }

        return ckptLSN;
    }

    /**
     * Checkpoint LSN used for this backup
     * @param libraryPath of library
     * @return Checkpoint LSN used for this backup
     */
    public long getCheckpointLSNFor(String libraryPath) {
        assert backupType == MinetraBackupInfoIf.BackupType.LIBRARY;
        assert libraries.length > 0;

        long ckptLSN = 0;
        // The last matching library wins, and 0 is returned when the path is not found.
        for(LibraryInfo libraryInfo : libraries) {
        	if (libraryInfo.libraryPath.equals(libraryPath)) {
        		BindingServerInfo bindingServerInfo = libraryInfo.bindingServers.iterator().next();
        		ckptLSN = bindingServerInfo.checkpointLSN;
        	}
        }

        return ckptLSN;
    }

    /**
     * Library info of the library for the backup.
     */
    public static class LibraryInfo 
    {
        private String libraryPath;
        private final Collection<String> segments = Sets.newLinkedHashSet();
        /**
         * Linked sets keep insertion order, which the first-entry lookups in BackupInfo rely on.
         * BindingServerInfo does not override equals, so only the same instance counts as a
         * duplicate.
         */
        private final Collection<BindingServerInfo> bindingServers = Sets.newLinkedHashSet();

        /**
         * Get path of the library
         * @return path of the library
         */
        public final String getLibraryPath() {
            return libraryPath;
        }

        /**
         * Set path of the library
         * @param libraryPath to be set
         */
        public final void setLibraryPath(String libraryPath) {
            this.libraryPath = libraryPath;
        }

        /**
         * Get list of segments for this library
         * @return list of segments for this library
         */
        public final Collection<String> getSegments() {
            // Returns the live set, so callers can add or remove segments through it.
            return segments;
        }

        /**
         * Add segment for this library
         * @param segment to add
         */
        public final void addSegment(String segment) {
            segments.add(segment);
        }

        /**
         * Get list of binding servers involved in this backup
         * @return list of binding servers involved in this backup
         */
        public final Collection<BindingServerInfo> getBindingServers() {
            return bindingServers;
        }

        /**
         * Add binding server info for backup of this library
         * @param bindingServerInfo binding server info for backup of this library
         */
        public final void addBindingServer(BindingServerInfo bindingServerInfo) {
            bindingServers.add(bindingServerInfo);
        }
    } ;

    /**
     * BindingServerInfo used in library backup.
     */
    public static class BindingServerInfo 
    {
        private String nodeName;
        private long checkpointLSN;
        private long logId;
        private String logPath;

        /**
         * Get name of node involved in this bind server
         * @return name of node involved in this bind server
         */
        public final String getNodeName() {
            return nodeName;
        }

        /**
         * Set name of node involved in binding
         * @param nodeName name of primary or secondary node involved in this backup
         */
        public final void setNodeName(String nodeName) {
            this.nodeName = nodeName;
        }

        /**
         * Get checkpoint LSN at which this library has been backed up on this node
         * @return checkpoint LSN at which this library has been backed up on this node
         */
        public final long getCheckpointLSN() {
            return checkpointLSN;
        }

        /**
         * Set checkpoint LSN at which this library has been backed up on this node
         * @param checkpointLSN of the node
         */
        public final void setCheckpointLSN(long checkpointLSN) {
            this.checkpointLSN = checkpointLSN;
        }

        /**
         * Get log id of the node used during backup
         * @return log id of the node used during backup
         */
        public final long getLogId() {
            return logId;
        }

        /**
         * Set log id of the node
         * @param logId of the node
         */
        public final void setLogId(long logId) {
            this.logId = logId;
        }

        /**
         * Get path to the log files of the node
         * @return path to the log files of the node
         */
        public final String getLogPath() {
            return logPath;
        }

        /**
         * Set path to the log files of the node
         * @param logPath path to the log files of the node
         */
        public final void setLogPath(String logPath) {
            this.logPath = logPath;
        }
    }

}
