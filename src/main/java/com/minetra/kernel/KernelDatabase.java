/*
 * Holds one database's segments, keyed by id, and carries out its structural changes: renaming,
 * creating and releasing segments. Each change runs under the server's structure lock. On the
 * primary node each change is also written to the bootstrap; if that write fails, the in-memory
 * change is undone and the exception is rethrown. When redo is true the operation is being
 * replayed, so no bootstrap record is built and finding the change already applied is not an
 * error. A separate atomic user count lets several users share the database, or lets one user lock
 * it exclusively.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.ObjectFactory;
import com.minetra.kernel.schema.ServerType;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

final class KernelDatabase {

	private final FederationServer server;
	private String databaseName; // protected by the structure lock
	private final Map<String, Segment> segments = new com.minetra.core.util.OrderedMap<String, Segment>(
			new Comparator<String>() {

				@Override
				public int compare(String segmentId1, String segmentId2) {
					
					// "default" ranks before every other id, and all other ids follow
					// String.compareTo. For example, the ids b, default and a are ordered default,
					// a, b. getDefaultSegment depends on the default segment coming first.
					if (segmentId1.equals(segmentId2)) {
						return 0;
					}
					if ("default".equals(segmentId1)) {
						return -1;
					} else if ("default"
							.equals(segmentId2)) {
						return 1;
					} else {
						return segmentId1.compareTo(segmentId2);
					}
				}
			});

	// Whenever a database is accessed for use, its user count is increased
	// and whenever possible, decreased again. A negative value indicates
	// that the database is locked for exclusive access.
	
	private final AtomicInteger userCount = new AtomicInteger();
	
	KernelDatabase(FederationServer server, String databaseName) {

		this.server = server;
		this.databaseName = databaseName;
	}
	
	/**
	 * Duplicate ids are caught only when assertions are enabled; otherwise put silently replaces
	 * the earlier segment. createSegment checks for a duplicate before it calls this.
	 */
	void addSegment(Segment segment) {

		final Segment previous;
		previous = segments.put(segment.getId(), segment);
		assert previous == null;
	}
	
	void removeSegment(Segment segment) {

		segments.remove(segment.getId());
	}
	
	FederationServer getServer() {

		return server;
	}
	
	String getName() {

		return databaseName;
	}
	
	Collection<Segment> getSegments() {

		return segments.values();
	}
	
	Segment getDefaultSegment() {

		Collection<Segment> segs = getSegments();
		// Assumes the default segment has already been added. With an empty map, iterator().next()
		// would throw.
		assert !segs.isEmpty();
		Segment segment = segs.iterator().next();
		assert segment != null
				&& "default".equals(segment.getId());
		return segment;
	}
	
	Segment getSegment(String id) {

		return segments.get(id);
	}
	
	void appendDescription(ServerType serverDesc) {

		DatabaseType databaseDesc = new ObjectFactory().createDatabaseType();
		serverDesc.getDatabase().add(databaseDesc);
		databaseDesc.setName(databaseName);
		for (Segment segment : segments.values()) {
			segment.describeTo(databaseDesc);
		}
	}
	
	void renameDatabase(String newDatabaseName, boolean redo) {

		server.checkNotReadOnly();
		synchronized (server.getStructureLock()) {
			// When replaying, an existing target name means the rename was already applied, so the
			// method returns quietly. Outside a replay the same case throws.
			if (server.hasDatabase(newDatabaseName)) {
				if (redo) {
					return;
				}
				throw new MinetraException(
						450,
						newDatabaseName);
			}
			String oldDatabaseName = databaseName;
			
			// The server's name mapping is updated before the field. If the bootstrap rewrite
			// fails, both are restored in reverse order so the mapping and the field agree again.
			server.renameDatabase(this, oldDatabaseName, newDatabaseName);
			databaseName = newDatabaseName;
			if (server.isPrimary()) {
				byte[] log = redo ? null : BootstrapRecord
						.renameDatabaseRecord(oldDatabaseName, databaseName);
				MinetraException exc = server.rewriteBootstrap(new byte[][] { log });
				if (exc != null) {
					databaseName = oldDatabaseName;
					server.renameDatabase(this, newDatabaseName,
							oldDatabaseName);
					throw exc;
				}
			}
		}
	}
	
	Segment createSegment(String nodeName, TransactionSession session,
			String segmentId, String path, long maxFileSize,
			boolean temporary, boolean redo, int segmType,
			boolean forceCreateOnPrimary) {

		// The size check runs before the structure lock is taken, so a bad value fails without
		// blocking other structural changes.
		SegmentFile.checkMaxFileSize(maxFileSize);
		
		synchronized (server.getStructureLock()) {
			server.checkNodeName(nodeName);
			Segment segment = getSegment(segmentId);

			if (segment != null) {
				if (redo) {
					return segment;
				} else {
					throw new MinetraException(
							7006, segmentId);
				}
			}
			segment = Segment.create(nodeName, this, segmentId,
					temporary, segmType,
					MinetraSegmentIf.SegmentState.READ_WRITE,
					MinetraSegmentIf.SegmentUsage.UNUSED,
					true, false);
			// The data file is attached and the segment is registered before the bootstrap is
			// rewritten. That way a failed rewrite can undo both: the segment is removed and the
			// file is detached.
			final SegmentFile dataFile = server.createDataFile(nodeName, redo,
					segment, path, 0, forceCreateOnPrimary);
			segment.addDataFile(dataFile);
			addSegment(segment);
			if (server.isPrimary()) {
				byte[] log = redo ? null : BootstrapRecord.createSegmentRecord(
						getName(), segmentId, path, temporary,
						forceCreateOnPrimary);
				final MinetraException exc = server.rewriteBootstrap(new byte[][] { log });
				if (exc != null) {
					removeSegment(segment);
					server.detachDataFile(dataFile, false);
					throw exc;
				}
			}
			// The file is created on the node given by name, or on the
			// primary if creation there is forced.
			
			final boolean creatingOnLocalNode;
			if (forceCreateOnPrimary) {
				creatingOnLocalNode = server.isPrimary();
			} else {
				creatingOnLocalNode = server.getNodeName().equals(nodeName);
			}
			// Only the node that actually holds the file writes its initial contents and the
			// segment's super page. A replay skips this because the contents already exist. A
			// maxFileSize of 0 leaves the file's size limit unchanged.
			if (!redo && creatingOnLocalNode) {
				dataFile.initialize(session);
				segment.writeSuperPage(session);
				if (maxFileSize != 0L) {
					dataFile.setMaxFileSize(session, maxFileSize);
				}
			}
			return segment;
		}
	}
	
	void releaseSegment(Segment segment, boolean reserve, boolean skipDataFiles,
			boolean redo) {

		server.checkNotReadOnly();
		synchronized (server.getStructureLock()) {
			segment.isReserved();
			// When reserve is true the segment stays in the map, flagged as reserved. When it is
			// false the segment is removed. A failed bootstrap rewrite reverses whichever of these
			// was done.
			if (!reserve) {
				removeSegment(segment);
			} else {
				segment.setReserved(reserve);
			}
			
			if (server.isPrimary()) {
				byte[] log = redo ? null : BootstrapRecord.dropSegmentRecord(
						getName(), segment.getId(), skipDataFiles, reserve);
				MinetraException exc = server.rewriteBootstrap(new byte[][] { log });
				if (exc != null) {
					if (!reserve) {
						addSegment(segment);
					} else {
						segment.setReserved(!reserve);
					}
					throw exc;
				}
			}
			for (SegmentFile df : segment.getDataFiles()) {
				server.detachDataFile(df, reserve);
			}
		}
		
		// Release the data files of an attached segment bound to this
		// node, unless the data files are to be skipped.
		
		if (skipDataFiles
				|| segment.getState() == MinetraSegmentIf.SegmentState.DETACH_POINT
				|| segment.getState() == MinetraSegmentIf.SegmentState.DETACHED
				|| !segment.isBoundTo(server.getNodeName())) {
			return;
		}
		for (SegmentFile file : segment.getDataFiles()) {
			server.releaseDataFile(file);
		}
	}
	
	long getDatabasePage() {

		// The database page is the one just after the header of the default segment's first data
		// file. For example, a header id of 41 gives page 42.
		long pageid = getDefaultSegment().getFirstDataFile().getHeaderId() + 1;
		return pageid;
	}
	
	/**
	 * Builds a new database's initial content inside the default segment, in this order: the
	 * database object with its temporary data segment, the Administrator user, the root library,
	 * its two default indexes, and the local catalog. A null options set is treated as having no
	 * options.
	 */
	void initialize(TransactionSession session, String adminPassword,
			Set<MinetraFederationIf.DatabaseOption> options) {

		// Add Administrator user
		
		LocalSegment segment = new LocalSegment(getDefaultSegment(), session);
		DatabaseImpl db = DatabaseImpl.createDatabase(segment);
		db.setTemporaryDataSegment("temporary");
		db.getUserListImpl().addUser("Administrator", adminPassword);
		
		// Add the root library
		
		final boolean isConcurrentRoot = ((options != null) && options
				.contains(MinetraFederationIf.DatabaseOption.CONCURRENT_ROOT));
		DomLibrary root = DomLibrary.createLibrary(segment, db, null, 0L,
				isConcurrentRoot ? 128 : 0);
		db.setRootLibrary(root);
		root.setName("root-library");
		
		// Add root library default indices. For concurrent roots,
		// different index options are used.
		
		final int idxOpt = isConcurrentRoot ? (1 << 4) : 0;
		root.getIndexList().addLibraryNameIndex(
				"Library Name Index",
				idxOpt);
		root.getIndexList().addLibraryIdIndex(
				"Library Id Index",
				idxOpt | (1 << 1));
		root.addLocalCatalog();
	}
	
	void acquireUse() {

		// Increase the use count of the database
		
		int oldValue;
		// This compare-and-set loop retries when another thread changes the count between get and
		// compareAndSet. For example, a count of 2 becomes 3. A count of -1 means the database is
		// exclusively locked, so the call fails instead of incrementing.
		do {
			oldValue = userCount.get();
			if (oldValue == -1) {
				throw new MinetraException(451,
						databaseName);
			}
		} while (!userCount.compareAndSet(oldValue, oldValue + 1));
	}
	
	void releaseUse() {

		// Decrease the use count of the database
		
		int oldValue = userCount.getAndDecrement();
		assert oldValue > 0;
	}
	
	void lockExclusive() {

		// Lock the database for exclusive use by setting the count to -1
		// when it is not in use.
		
		if (!userCount.compareAndSet(0, -1)) {
			throw new MinetraException(8004,
					databaseName);
		}
	}
	
	void prepareSegments() {

		// Callers must already hold the structure lock, so no segment can be added or removed
		// while segment data is being written.
		assert Thread.holdsLock(server.getStructureLock());
		for (Segment segment : segments.values()) {
			segment.writeSegmentData();
		}
	}
}
