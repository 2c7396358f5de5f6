/*
 * Holds the in-memory description of one database segment: its ordered data files, the server
 * nodes it is bound to, and its state, usage, usability, library path and library id. Most changes
 * to these run under the server write lock; on the primary they write a bootstrap log record and
 * put the old values back if that write fails, and several end with persistBootstrap once the lock
 * is released. A positive expected recovery LSN marks a replay, which builds no record. Page-level
 * work goes through the super page, the header page of the first data file: subclasses lay out the
 * header through writeSuperPageTo and getSuperOffset, while this class latches the page, logs
 * before and after images, and applies redo only when the expected LSN is newer than the page LSN.
 * Allocation tries the subclass's free space first and then grows the files, and TreeSegment
 * instances are kept in step with the segment cleaner across state, binding and usability changes.
 */
package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomBlobNode;
import com.minetra.dom.DomNotation;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomEntity;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNamedNodeMap;
import com.minetra.dom.DomCompressedText;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.kernel.LocalServer.LockHandle;
import com.minetra.kernel.schema.BindingServerType;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.ObjectFactory;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_5_11.PageReleaseLogRecord;
import com.minetra.xDB_10_5_11.ReplaceBytesLog;
import com.minetra.xDB_10_5_11.SearchIndexRegistry;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base class for database segments. A segment is made up of one or more data files and is bound to one or more
 * server nodes. Version specific behaviour is implemented in subclasses.
 */
public abstract class Segment {

   /**
    * Segment versions. Each segment can be in its own version state.
    * Version specific behaviour is built into subclasses of the class Segment.
    */
   public static final int VERSION_BLOCK = 0;
   /**
    * Version codes accepted by createSegment; getVersion returns the one a segment was built with.
    */
   public static final int VERSION_TREE = 1;
   static final int DEFAULT_VERSION = VERSION_TREE;

   /**
    * Marks an unset library id. describeTo leaves the id out in that case, and detaching to a
    * detach point stores -1, the same value.
    */
   public static final long NO_LIBRARY_ID = -1;

   /**
    * Segment corruption types
    */
   public static enum SegmentCorruptionType {
      /**
       * Each constant carries a distinct one-byte code in value, assigned in declaration order
       * starting at 0x01. corrupt handles some types itself and passes the rest to the subclass's
       * corruptSegment.
       */
      CORRUPT_SUPERBLOCK((byte) 0x01),
      CORRUPT_SUPER_FIRST_PAGE((byte) 0x02),
      CORRUPT_SUPER_LAST_PAGE((byte) 0x03),
      CORRUPT_ADMIN_PAGE_OWNER((byte) 0x04),
      CORRUPT_ADMIN_PAGE_OFFSETS((byte) 0x05),
      CORRUPT_ADMIN_PAGE_FREE_STRUCT_LSN((byte) 0x06),
      CORRUPT_TREE_SUPER_SUPER_ALLOC_STACK_HEAD((byte) 0x07),
      CORRUPT_TREE_SUPER_QUEUE_HEAD((byte) 0x08),
      CORRUPT_TREE_SUPER_QUEUE_TAIL((byte) 0x09),
      CORRUPT_TREE_SUPER_BLOCK_TREE((byte) 0x0A),
      CORRUPT_TREE_SUPER_SIZE_TREE((byte) 0x0B),
      CORRUPT_TREE_STACK_OWNER((byte) 0x0C),
      CORRUPT_TREE_STACK_MAGIC((byte) 0x0D),
      CORRUPT_TREE_STACK_NEXT((byte) 0x0E),
      CORRUPT_TREE_QUEUE_OWNER((byte) 0x0F),
      CORRUPT_TREE_QUEUE_MAGIC((byte) 0x10),
      CORRUPT_TREE_QUEUE_NEXT((byte) 0x11),
      CORRUPT_TREE_QUEUE_HEAD_IN_PAGE((byte) 0x12),
      CORRUPT_TREE_QUEUE_TAIL_IN_PAGE((byte) 0x13),
      CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_NUM_PAGES((byte) 0x14),
      CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_FIRST_PAGE_POINTER((byte) 0x15),
      CORRUPT_TREE_SIZE_TREE_INTERNAL_PAGE_LINK((byte) 0x16),
      LEAK_FREE_PAGE((byte) 0x17),
      CORRUPT_NOTHING((byte) 0x18),
      CORRUPT_LIBRARY_PAGE_OWNER((byte) 0x19),
      CORRUPT_LIBRARY_ID_INDEX((byte) 0x1A),
      CORRUPT_LIBRARY_NAME_INDEX((byte) 0x1B),
      CORRUPT_VALUE_INDEX((byte) 0x1C),
      CORRUPT_VALUE_INDEX2((byte) 0x1D),
      CORRUPT_VALUE_INDEX3((byte) 0x1E),
      CORRUPT_FULL_TEXT_INDEX((byte) 0x1F),
      CORRUPT_ELEMENT_NAME_INDEX((byte) 0x20),
      CORRUPT_CC_INDEX((byte) 0x21),
      CORRUPT_ID_ATTRIBUTE_INDEX((byte) 0x22),
      CORRUPT_METADATA_VALUE_INDEX((byte) 0x23),
      CORRUPT_METADATA_FT_INDEX((byte) 0x24),
      CORRUPT_PATH_VALUE_INDEX((byte) 0x25),
      CORRUPT_EXTERNAL_INDEX((byte) 0x26),
      CORRUPT_DOM_PREV_LINK((byte) 0x27),
      CORRUPT_DOM_NEXT_LINK((byte) 0x28),
      CORRUPT_DOM_PARENT_LINK((byte) 0x29),
      CORRUPT_DOM_ATTR_OWNER_ELEM((byte) 0x2A),
      CORRUPT_DOM_NOTATION_OWNER((byte) 0x2B),
      CORRUPT_DOM_BLOB_NODE((byte) 0x2C),
      CORRUPT_COMPRESSED_TEXT((byte) 0x2D),
      CORRUPT_DOM_NOTATION_NODE((byte) 0x2E),
      CORRUPT_DOM_ENTITY_NODE((byte) 0x2F),
      CORRUPT_DOM_ELEMENT_PREFIX_CODE((byte) 0x30),
      CORRUPT_DOM_ENTITY_REF_NODE((byte) 0x31),
      CORRUPT_INDEX_LEAF_PAGE_NEXTPAGE_LINK((byte) 0x32),
      CORRUPT_INDEX_LEAF_PAGE_PREVPAGE_LINK((byte) 0x33),
      CORRUPT_FTI_POSITIONS_INFO((byte) 0x34),
      CORRUPT_INDEX_IN_SEGMENT((byte) 0x35),
      CORRUPT_COMPRESSION_MAPPING((byte) 0x36),
      CORRUPT_INDEX_CONFIG_DOC((byte) 0x37),

      CORRUPT_SUPERBLOCK_MAGIC_NUMBER((byte) 0x38),

      CORRUPT_DOM_NODE_VERSION_LIST((byte) 0x39),;

      public final byte value;

      private SegmentCorruptionType(byte value) {
         this.value = value;
      }
   }


   /**
    * Owning database. moveToDatabase replaces it together with segmentId and restores both if
    * logging fails.
    */
   private Database2 database;

   private String segmentId;

   /**
    * Temporary segments skip super page writes in writeSuperPage and resetSuperPage, count no
    * internal pages in countInternalPages, and are refused for detachable libraries.
    */
   private final boolean temporary;

   /**
    * Fixed at construction. updateState, bindToNode and the other methods cast this object to
    * TreeSegment only when the value equals VERSION_TREE.
    */
   private final int version;

   /**
    * Ordered list of data files, and index 0 holds the super page. Being copy-on-write, loops over
    * it work on a snapshot even while appendDataFile adds a file.
    */
   private final List<DataFile> dataFiles = new CopyOnWriteArrayList<DataFile>();

   private static final Comparator<String> BINDING_ORDER = new Comparator<String>() {
      // "primary" sorts before every other name, and all other names use natural string order, so
      // {"n2", "primary", "n1"} sorts as primary, n1, n2. Equal names reach compareTo and give 0,
      // so the set keeps one copy.
      public int compare(String node1, String node2) {
         if (!node1.equals(node2)) {
            if ("primary".equals(node1)) {
               return -1;
            }
            if ("primary".equals(node2)) {
               return 1;
            }
         }
         return node1.compareTo(node2);
      }
   };

   // the node named "primary" always sorts first
   private final SortedSet<String> bindingNodes = Collections.synchronizedSortedSet(new TreeSet<String>(BINDING_ORDER));

   /**
    * Data file that last satisfied an allocation; it is tried first on the next allocation.
    */
   private DataFile lastFileWithSpace;

   /**
    * When false, checkWritable fails, and checkAccessible fails too when asked to check usability.
    * Only setUsable changes it with a log record.
    */
   private boolean usable;

   /**
    * Path of the library this segment serves. getSegmentsOnPath and getDescendantIds match other
    * segments against it as a prefix, and updateState logs each change to it.
    */
   private String libraryPath;

   /**
    * Starts unset and is changed with a log record through logLibraryId or detach.
    */
   private long libraryId = NO_LIBRARY_ID;

   /**
    * After construction only updateState replaces this value, and it does so while holding the
    * state lock.
    */
   private MinetraSegmentIf.SegmentState state;

   /**
    * After construction only setUsage changes this value, and it rolls the value back when the log
    * write fails.
    */
   private MinetraSegmentIf.SegmentUsage usage;

   /**
    * A READ_WRITE segment with this flag set does not count as fully in that state: asking
    * updateState for READ_WRITE clears the flag instead of returning at once. describeTo writes
    * the flag into the descriptor.
    */
   private boolean reserved;

   /**
    * Counter that nextBindingNode uses to spread calls over the bindings. Nothing resets it when
    * bindings change.
    */
   private int bindingRotation;

   /**
    * Lock for protecting state transitions.
    * Reentrant: it can be acquired by the same thread multiple times.
    */
   private final ReentrantLock lock = new ReentrantLock();

   /**
    * Set while the segment is being flushed or rebuilt.
    */
   private volatile boolean busy;

   /**
    * A null nodeName leaves the segment with no binding until addBindingNode is called, and
    * getFirstBindingNode would then throw. The library path and id start unset.
    */
   Segment(String nodeName, Database2 database, String segmentId, boolean temporary,
           int version, MinetraSegmentIf.SegmentState state, MinetraSegmentIf.SegmentUsage usage, boolean usable,
           boolean reserved) {
      if (nodeName != null) {
         bindingNodes.add(nodeName);
      }
      this.segmentId = segmentId;
      this.database = database;
      this.temporary = temporary;
      this.version = version;
      this.state = state;
      this.usage = usage;
      this.usable = usable;
      this.reserved = reserved;
   }

   /**
    * Segment factory method.
    * @param segmentid identifier for the segment
    * @param database which holds the segment
    * @param temporary flag for a temporary segment
    * @param version number of the segment implementation
    * @return a new object for the specified segment type instance
    */
   static Segment createSegment(String nodeName, Database2 database, String segmentid,
                                boolean temporary, int version, MinetraSegmentIf.SegmentState state,
                                MinetraSegmentIf.SegmentUsage usage, boolean usable, boolean reserved) {
      // VERSION_BLOCK builds a QueueSegment and VERSION_TREE a TreeSegment. Any other version is
      // reported as a bootstrap file error.
      switch (version) {
         case VERSION_BLOCK:
            return new QueueSegment(nodeName, database, segmentid, temporary, version, state, usage, usable, reserved);
         case VERSION_TREE:
            return new TreeSegment(nodeName, database, segmentid, temporary, version, state, usage, usable, reserved);
         default:
            throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, "Unknown segment version type " + version);
      }
   }

   /**
    * Appends without logging. appendDataFile and redoAddDataFile reach it through addFileWithLog,
    * which also writes the record.
    */
   final void addDataFile(DataFile datafile) {
      dataFiles.add(datafile);
   }

   /**
    * Adds a node to the set of nodes to which this segment is bound.
    * @param nodename node name to bind this segment to
    */
   final void addBindingNode(String nodename) {
      bindingNodes.add(nodename);
   }

   final LocalServer getServer() {
      return database.getServer();
   }

   final Database2 getDatabase() {
      return database;
   }

   public final String getId() {
      return segmentId;
   }

   final boolean isTemporary() {
      return temporary;
   }

   public final boolean isUsable() {
      return usable;
   }

   public final MinetraSegmentIf.SegmentUsage getUsage() {
      return usage;
   }

   public final MinetraSegmentIf.SegmentState getState() {
      return state;
   }

   final Collection<DataFile> getDataFiles() {
      // Read-only view over the live copy-on-write list, so it reflects files added later.
      return Collections.unmodifiableCollection(dataFiles);
   }

   final DataFile getFirstDataFile() {
      // Throws IndexOutOfBoundsException while the segment has no data file. The super page lives
      // in this file.
      return dataFiles.get(0);
   }

   final int getDataFileCount() {
      return dataFiles.size();
   }

   /**
    * Plain setter with no log record and no database registry update. moveToDatabase does both
    * together with setId.
    */
   final void setDatabase(Database2 newDatabase) {
      this.database = newDatabase;
   }

   final void setId(String s) {
      this.segmentId = s;
   }

   /**
    * With fewer than two bindings this always returns the first one. Otherwise it indexes a fresh
    * array snapshot by the rotation counter: bindings primary, n1 and n2 give primary, n1, n2,
    * primary over four calls.
    */
   String nextBindingNode() {
      if (getBindingNodeCount() < 2) {
         return getFirstBindingNode();
      }
      else {
         Object[] bindingNodesArray = bindingNodes.toArray();
         // rotate through the bindings
         return (String) bindingNodesArray[bindingRotation++ % bindingNodesArray.length];
      }
   }

   final Collection<String> getBindingNodes() {
      // Read-only view over the live synchronized set, so later binding changes show through it.
      return Collections.unmodifiableCollection(bindingNodes);
   }

   final String getFirstBindingNode() {
      // TreeSet.first throws NoSuchElementException when there are no bindings. Under
      // BINDING_ORDER it returns "primary" whenever that node is bound.
      return bindingNodes.first();
   }

   final int getBindingNodeCount() {
      return bindingNodes.size();
   }

   final boolean isBoundTo(String nodeName) {
      return bindingNodes.contains(nodeName);
   }

   final String getLibraryPath() {
      return libraryPath;
   }

   /**
    * Sets the field without a log record; logLibraryPath is the logged route.
    */
   final void setLibraryPath(String newLibraryPath) {
      this.libraryPath = newLibraryPath;
   }

   final long getLibraryId() {
      return libraryId;
   }

   /**
    * Sets the field without a log record; logLibraryId is the logged route.
    */
   final void setLibraryId(long libraryId) {
      this.libraryId = libraryId;
   }

   /**
    * Passes no new state and has setLibId false, so updateState only compares and logs the path.
    * An expectedLSN of 0 makes this a live change rather than a replay.
    */
   final void logLibraryPath(String newLibraryPath, long expectedLSN, String sessionContext) {
      updateState(null, newLibraryPath, 0, expectedLSN, false, true, false, sessionContext);
   }

   /**
    * Must run under the server write lock. It sets the field first, and returns a bootstrap record
    * only on the primary outside recovery. A null result tells updateState not to count a record.
    */
   private byte[] buildPathLog(LocalServer server, String newLibraryPath, boolean isDuringRecovery) {
      assert getServer().isWriteLockHeld();
      libraryPath = newLibraryPath;
      byte[] log = null;
      if (server.isPrimary()) {
         log = isDuringRecovery ? null : BootstrapLogRecord.loadLibraryRecord(getDatabase().getName(), segmentId,
                                                                        newLibraryPath);
      }
      return log;
   }

   final void logLibraryId(long id, long expectedLSN, String sessionContext) {
      updateState(null, null, id, expectedLSN, false, false, true, sessionContext);
   }

   /**
    * Same pattern as buildPathLog, applied to the library id.
    */
   private byte[] buildIdLog(LocalServer server, long id, boolean isDuringRecovery) {
      assert getServer().isWriteLockHeld();
      libraryId = id;
      byte[] log = null;
      if (server.isPrimary()) {
         log = isDuringRecovery ? null : BootstrapLogRecord.libraryIdRecord(getDatabase().getName(), segmentId, id);
      }
      return log;
   }

   /**
    * Adds a descriptor for this segment, its data files and its binding nodes to the database descriptor.
    * @param databaseDesc to write this segment description to
    */
   final void describeTo(DatabaseType databaseDesc) {
      // State and usage are written as lower-case enum names. The library path and id are written
      // only when set. Each data file and each binding node adds its own child descriptor, and the
      // bindings follow BINDING_ORDER.
      SegmentType segmentDesc = (new ObjectFactory()).createSegmentType();
      databaseDesc.getSegment().add(segmentDesc);
      segmentDesc.setId(segmentId);
      segmentDesc.setTemp(temporary);
      segmentDesc.setVersion(version);
      segmentDesc.setState(state.toString().toLowerCase());
      segmentDesc.setUsage(usage.toString().toLowerCase());
      segmentDesc.setUsable(usable);
      segmentDesc.setReserved(reserved);
      if (libraryPath != null) {
         segmentDesc.setLibraryPath(libraryPath);
      }
      if (libraryId != NO_LIBRARY_ID) {
         segmentDesc.setLibraryId(libraryId);
      }
      for (DataFile datafile : dataFiles) {
         datafile.writeDescriptor(segmentDesc);
      }
      for (String bindingNode : bindingNodes) {
         BindingServerType bindingServerDesc = (new ObjectFactory()).createBindingServerType();
         segmentDesc.getBindingServer().add(bindingServerDesc);
         bindingServerDesc.setName(bindingNode);
      }
   }

   /**
    * Max size, read-only mode and writability are checked before any lock is taken. Whether this
    * node is bound is read once, so only a bound node creates the file header. Under the server
    * write lock the new file gets its position, its bootstrap record is built, and the file is
    * allocated under the first binding node. The bootstrap is persisted only after the lock is
    * released.
    */
   final DataFile appendDataFile(final TransactionSession session, final String dataFileName, final long maxSize) {
      LocalServer server = getServer();
      DataFile.validateMaxSize(server.getPageSize(), maxSize);
      server.checkNotReadOnly();
      checkWritable(false);
      boolean isTargetNode = isBoundTo(server.getNodeName());
      DataFile file;
      try (LockHandle lock = server.writeLock()) {
         int numInSegment = dataFiles.size();
         // The position number is the file count before the add, so a segment with two files
         // (positions 0 and 1) creates file 2. redoAddDataFile compares against the same count.
         final byte[] log = BootstrapLogRecord.addSegmentRecord(numInSegment, getDatabase().getName(), getId(), dataFileName);
         file = server.allocateDataFile(getFirstBindingNode(), false, this, dataFileName, numInSegment, false);
         file.runLocked(new Runnable() {
            @Override
            public void run() {
               // Runs inside the file's own lock. If the log write fails, addFileWithLog removes
               // and releases the file, and the exception propagates out of runLocked.
               addFileWithLog(file, 0, log);
               if (isTargetNode) {
                  file.createHeader(session);
                  // A maxSize of 0 leaves the file's size limit as created.
                  if (maxSize != 0) {
                     file.setMaxSize(session, maxSize);
                  }
               }
            }
         });
      }
      getServer().persistBootstrap(false);
      return file;
   }

   /**
    * Replay is idempotent because the record applies only when its position equals the current
    * file count. For example, with two files a record for position 1 is skipped as already
    * applied, and one for position 2 adds the third file. The writability check runs only after
    * that position test.
    */
   final void redoAddDataFile(String datafileName, int redoNumInSegment, long recLSN) {
      LocalServer server = getServer();
      server.checkNotReadOnly();
      try (LockHandle lock = server.writeLock()) {
         if (redoNumInSegment != dataFiles.size()) {
            return;
         }
         checkWritable(false);
         DataFile file = server.allocateDataFile(getFirstBindingNode(), true, this, datafileName, redoNumInSegment, false);
         addFileWithLog(file, recLSN, null);
      }
      getServer().persistBootstrap(true);
   }

   /**
    * The file joins the list before logging. On the primary a failed log write takes it out again
    * and releases it before rethrowing, so the list and the server's file allocation stay in step.
    * A non-primary server adds the file without logging.
    */
   private void addFileWithLog(DataFile file, long recLSN, byte[] log) {
      addDataFile(file);
      if (getServer().isPrimary()) {
         try {
            assert (recLSN >= 0);
            getServer().writeLogRecords(recLSN, new byte[][]{log});
         }
         catch (MinetraException exc) {
            dataFiles.remove(file);
            getServer().releaseDataFile(file, false);
            throw exc;
         }
      }
   }

   /**
    * The super page is the header page of the first data file, so this fails when the segment has
    * no file.
    */
   public final long getSuperPageId() {
      return getFirstDataFile().getHeaderPageId();
   }

   /**
    * Skipped for temporary segments. Under an X latch it logs a page release record for the super
    * page and records that LSN on the session. The subclass then rewrites the header with a
    * segment page reference of 0, and the page is stamped with the same LSN.
    */
   final void writeSuperPage(TransactionSession session) {
      if (!temporary) {
         LocalServer server = session.getServer();
         long pageid = getSuperPageId();
         LatchTable.Latch pageLatch = server.getLatchTable().acquireWrite(pageid);
         try {
            CachedPage header = session.getBufferPool().readPage(server, pageid, session.getContext());
            long lsn = PageReleaseLogRecord.logPageRelease(session, pageid);
            session.setLastLsn(lsn);
            byte[] superdata = header.acquireData();
            writeSuperPageTo(pageid, superdata, 0);
            header.writeLsn(lsn);
         }
         finally {
            pageLatch.release();
         }
      }
   }

   /**
    * Resets the super page for this segment, essentially
    * making it appear just bootstrapped for non-temporary
    * segments.
    */
   final void resetSuperPage(TransactionSession session, boolean preAllocSecondPage) {
      if (!temporary) {
         LocalServer server = session.getServer();
         long pageid = getSuperPageId();
         long segmObjRefPageid = 0;
         // getSegmentPageRef takes its own read latch on this same page unless the session is
         // latched, so it runs before the write latch below is acquired.
         long ref = getSegmentPageRef(session);
         // The reference is kept only when preAllocSecondPage is set and it points at the page
         // right after the super page. For example, super page 0x100 with reference 0x101 keeps
         // it; any other value writes 0.
         if (preAllocSecondPage && ref == getSuperPageId() + 1) {
            segmObjRefPageid = ref;
         }
         LatchTable.Latch pageLatch = server.getLatchTable().acquireWrite(pageid);
         try {
            CachedPage header = session.getBufferPool().readPage(server, pageid, session.getContext());
            byte[] superdata = header.acquireData();
            // The before and after images cover the bytes from offset 19 up to getSuperEnd(), the
            // end of the 7-byte segment page reference. The replace-bytes record carries both
            // images, and the page takes that record's LSN.
            byte[] origData = new byte[getSuperEnd() - 19];
            byte[] newData = new byte[origData.length];
            System.arraycopy(superdata, 19, origData, 0, origData.length);
            // Header fields are rewritten with 2 when preAllocSecondPage is set and with 1
            // otherwise, before the subclass writes its own part.
            DataFile.writeHeaderFields(superdata, 0, preAllocSecondPage ? 2 : 1);
            writeSuperPageTo(pageid, superdata, segmObjRefPageid);
            System.arraycopy(superdata, 19, newData, 0, newData.length);
            long superLogLSN = ReplaceBytesLog.logReplaceBytes(session, pageid, 19,
                                                               newData, newData.length, origData);
            header.writeLsn(superLogLSN);
         }
         finally {
            pageLatch.release();
         }
      }
   }

   /**
    * Rewrites the segment header into the super page when the given LSN is newer than the page LSN.
    *
    * @param session
    * @param superPageId
    * @param expectedRecoveryLSN
    */
   public final void updateSuperPageLsn(TransactionSession session,
                                        long superPageId, long expectedRecoveryLSN) {
      // Redo guard: the header is rewritten only when the expected LSN is newer than the page LSN.
      // For example, page LSN 500 with expected 700 rewrites the header and stamps 700, while
      // expected 400 leaves the page untouched.
      assert (!temporary);
      assert (superPageId == getSuperPageId());
      assert (expectedRecoveryLSN != 0);
      LocalServer server = session.getServer();
      LatchTable.Latch superPageLatch = server.getLatchTable().acquireWrite(superPageId);
      try {
         CachedPage superPage = session.getBufferPool().getPage(server, superPageId, session.getContext());
         long lsn = superPage.getLsn();
         assert (lsn != 0);
         if (expectedRecoveryLSN > lsn) {
            superPage = session.getBufferPool().getPageForUpdate(server, superPageId, expectedRecoveryLSN, session.getContext());
            byte[] data = superPage.acquireData();
            writeSuperPageTo(superPageId, data, 0);
            superPage.writeLsn(expectedRecoveryLSN);
         }
      }
      finally {
         superPageLatch.release();
      }
   }

   /**
    * Initialize an extent for serving as a header for a temporary segment.
    */
   final void setTemporaryHeader(byte[] headerData, long pageId) {
      // Writes into a buffer the caller supplies, with no latch and no log record, and passes a
      // segment page reference of 0.
      assert (isTemporary());
      writeSuperPageTo(pageId, headerData, 0);
   }

   /**
    * Writes header information for this segment to a provided super-data byte buffer.
    * @param pageid Offset of our super page to update
    * @param superdata Byte buffer holding the binary page image
    * @param segmentPageRef segment page ref
    */
   abstract void writeSuperPageTo(long pageid, byte[] superdata, long segmentPageRef);

   /**
    * Allocates an extent from space managed by this segment.
    * @param session from which this allocation request is made
    * @param minSize desired number of pages for the allocation
    * @param maxSize maximum number of pages for the allocation
    * @return a structure describing the allocated extent
    */
   final Extent allocateExtent(TransactionSession session, final int minSize, final int maxSize) {
      // Free space kept by the subclass is tried first. Only when findExtent returns null are the
      // files grown, and then exactly minSize pages are requested and maxSize is ignored. Passing
      // sessionLatched false means that once every file refuses, the call fails with
      // MAX_FILESIZE_REACHED.
      Extent extent = findExtent(session, minSize, maxSize);
      if (extent == null) {
         extent = allocateFromFiles(session, false, minSize);
      }
      return extent;
   }

   /**
    * Allocates a single page from free space managed by this segment.
    * @param session from which this allocation request is made
    * @return the id of the page allocated
    */
   final long allocatePage(TransactionSession session) {
      // A 0 from findFreePage means there is no free page. The fallback asks the files for one
      // page with sessionLatched true, so if every file refuses it still asks the first file
      // through the other allocatePages mode. Either way the result is checked not to be a file
      // header page.
      long pageid = findFreePage(session);
      if (pageid == 0) {
         Extent extent = allocateFromFiles(session, true, 1);
         assert extent.getPageCount() == 1;
         pageid = extent.getFirstPage();
      }
      checkNotHeaderPage(pageid);
      return pageid;
   }

   final void checkNotHeaderPage(long newId) {
      // Offset 0 within a file is its header page, the same page that getPageBits leaves clear.
      // The id is shown in hex in the error.
      long localId = LocalServer.getPageOffset(newId);
      if (localId == 0) {
         throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                  "Allocated file header page " + Long.toHexString(newId));
      }
   }

   /**
    * @return the byte offset of the segment page reference within the super page
    */
   abstract int getSuperOffset();

   /**
    * Exclusive end of the 7-byte segment page reference that setSegmentPageRef writes at
    * getSuperOffset(). For example, an offset of 40 gives an end of 47.
    */
   int getSuperEnd() {
      return getSuperOffset() + 7;
   }

   /**
    * Stores the segment page reference in the super page, logging the change.
    */
   public void setSegmentPageRef(final TransactionSession session, long segmentPageRef) {
      // Holds the X latch for the whole update. The new reference is packed into 7 bytes and the
      // current 7 bytes are copied as the old image, and both are logged. The write then goes
      // through writeSuperBytesLatched with cfgSessionLatch false, because this method already
      // holds the latch, and the page takes the new record's LSN.
      LocalServer server = session.getServer();
      byte[] segmentPageRefBytes = new byte[7];
      Page.pack7(segmentPageRefBytes, 0, segmentPageRef);
      long superPageId = getSuperPageId();
      LatchTable.Latch pageLatch = server.getLatchTable().acquireWrite(superPageId);
      try {
         int offset = getSuperOffset();
         CachedPage header = session.getBufferPool().readPage(server, superPageId, session.getContext());
         byte[] superData = header.acquireData();
         byte[] oldSegmentPageRefBytes = new byte[7];
         System.arraycopy(superData, offset, oldSegmentPageRefBytes, 0, oldSegmentPageRefBytes.length);
         long segPageRefLsn = ReplaceBytesLog.logReplaceBytes(session, superPageId, offset,
                                                              segmentPageRefBytes, segmentPageRefBytes.length,
                                                              oldSegmentPageRefBytes);
         writeSuperBytesLatched(session, offset, segmentPageRefBytes, 0, segmentPageRefBytes.length,
                                segPageRefLsn, false);
      }
      finally {
         pageLatch.release();
      }
   }

   /**
    * Reads the segment page reference stored in the super page.
    */
   public long getSegmentPageRef(final TransactionSession session) {
      // Returns the 7-byte value at getSuperOffset(). countInternalPages and collectPages treat 0
      // as "no segment object page".
      LocalServer server = session.getServer();
      long superPageId = getSuperPageId();
      boolean writeLatched = session.isLatched(); // no extra latch is taken when the session is already latched
      LatchTable.Latch pageLatch = null;
      try {
         if (!writeLatched)
            pageLatch = server.getLatchTable().acquireRead(superPageId);
         int offset = getSuperOffset();
         CachedPage header = session.getBufferPool().getPage(server, superPageId, session.getContext());
         byte[] superData = header.acquireData();
         return Page.readLong7(superData, offset);
      }
      finally {
         if (!writeLatched)
            pageLatch.release();
      }
   }

   /* Copies bytes into the super page if the given LSN is newer than the page LSN,
    * holding an X latch on the super page.
    */
   public void writeSuperBytes(TransactionSession session,
                               int offset, byte[] data, int dataOffset, int length, long expectedRecoveryLSN) {
      // Redo path for raw super page bytes, using the same LSN test as updateSuperPageLsn: the
      // bytes are copied and the page stamped only when the expected LSN is above the page LSN.
      LocalServer server = session.getServer();
      long superPageId = getSuperPageId();
      LatchTable.Latch pageLatch = server.getLatchTable().acquireWrite(superPageId);
      try {
         CachedPage header = session.getBufferPool().getPage(server, superPageId, session.getContext());
         long lsn = header.getLsn();
         assert (lsn != 0);
         if (expectedRecoveryLSN > lsn) {
            header = session.getBufferPool().getPageForUpdate(server, superPageId, expectedRecoveryLSN, session.getContext());
            byte[] superData = header.acquireData();
            System.arraycopy(data, dataOffset, superData, offset, length);
            header.writeLsn(expectedRecoveryLSN);
         }
      }
      finally {
         pageLatch.release();
      }
   }

   /**
    * Copies bytes into the super page and sets its LSN without logging. An X page latch is acquired
    * only when cfgSessionLatch is true.
    */
   public void writeSuperBytesLatched(TransactionSession session,
                                      int offset, byte[] data, int dataOffset, int length, long lsn, boolean cfgSessionLatch) {
      // The caller supplies the LSN, and nothing is logged here. Pass cfgSessionLatch false only
      // when the caller already holds the X latch, as setSegmentPageRef does.
      LocalServer server = session.getServer();
      long superPageId = getSuperPageId();
      LatchTable.Latch pageLatch = cfgSessionLatch ? server.getLatchTable().acquireWrite(superPageId) : null;
      try {
         CachedPage header = session.getBufferPool().readPage(server, superPageId, session.getContext());
         byte[] superData = header.acquireData();
         System.arraycopy(data, dataOffset, superData, offset, length);
         header.writeLsn(lsn);
      }
      finally {
         if (cfgSessionLatch)
            pageLatch.release();
      }
   }

   /**
    * Allocates pages directly from the data files, trying the last file that had space first.
    * @param size number of pages to allocate
    * @return allocated extent
    */
   private Extent allocateFromFiles(TransactionSession session,
                                    final boolean sessionLatched, final int size) {
      // The cached file is tried first, and a hit leaves the cache unchanged. Otherwise the files
      // are tried in list order, and the first one that returns an extent becomes the new cache.
      // For example, with files A, B and C, cache B and only C having room, the order is B, A, B,
      // C and C is then cached.
      Extent extent;
      // Read into a local so the null test and the call use the same file even if another thread
      // changes the field in between.
      DataFile lastFile = lastFileWithSpace;
      if (lastFile != null) {
         extent = lastFile.allocatePages(session, true, size);
         if (extent != null) {
            return extent;
         }
      }
      for (DataFile file : dataFiles) {
         extent = file.allocatePages(session, true, size);
         if (extent != null) {
            lastFileWithSpace = file;
            return extent;
         }
      }
      // When every file refused, a latched caller gets one more attempt on the first file with the
      // other allocatePages mode; any other caller gets MAX_FILESIZE_REACHED.
      if (sessionLatched) {
         return getFirstDataFile().allocatePages(session, false, size);
      }
      throw new MinetraException(MinetraException.MAX_FILESIZE_REACHED);
   }

   /**
    * Finds a single free page in the segment free space.
    * @param session
    * @return the page id, or 0 if none was found
    */
   abstract long findFreePage(TransactionSession session);

   /**
    * Searches the free space for an extent within a range of size.
    * Implementation-specific.
    * @return allocated extent or null if cannot find one that matches the size requirements.
    */
   abstract Extent findExtent(TransactionSession session, final int minSize, final int maxSize);

   /**
    * Logs an allocation of pages.
    */
   public abstract void logPagesAllocated(TransactionSession session,
                                          long extentPointer, int i, long expectedRecoveryLSN);

   /**
    * Marks the pages of an extent as allocated.
    * @param session the session on which to perform this operation
    * @param extent extent to mark
    */
   final void freeExtent(TransactionSession session, Extent extent) {
      markPagesAllocated(session, extent.firstPage, extent.numPages);
   }

   /**
    * Writes the cached pages of this segment to its data files.
    */
   final void flushPages() {
      // Flushes through the server's buffer pool, limited to this segment's id.
      getServer().getBufferPool().flushSegments(Collections.singleton(getId()));
   }

   abstract void markPagesAllocated(TransactionSession session, long firstPageid, int len);

   /**
    * Logs a release of pages.
    */
   public abstract void logPagesFreed(TransactionSession session,
                                      long extentPointer, int len, long expectedRecoveryLSN);

   /**
    * Releases the pre-allocated pages of this segment, runs cleanup when the segment is bound to this node and
    * flushes the segment.
    */
   final void flushSegment(TransactionSession session, boolean force, boolean reserve, boolean skipDataFiles,
                           long expectedRecoveryLSN, boolean forceBF) {
      // A positive expectedRecoveryLSN marks a replay, and then only doFlush runs. Otherwise the
      // session first gives back the pages it pre-allocated for this segment. A bound node then
      // marks the segment busy for a forced flush, runs pending cleanup, removes a forced tree
      // segment from the cleaner and takes a checkpoint, all before the subclass flush.
      try {
         boolean isDuringRecovery = expectedRecoveryLSN > 0;
         if (!isDuringRecovery) {
            session.releasePreAllocatedPagesOfSegment(getId());
            LocalServer server = getServer();
            if (isBoundTo(server.getNodeName())) {
               if (force) {
                  setBusy(true);
               }
               server.getSegmentCleaner().runCleanup(server);
               if (force && getVersion() == VERSION_TREE) {
                  server.getSegmentCleaner().remove((TreeSegment) this);
               }
               server.checkpoint(false, null);
            }
         }
         doFlush(session, force, reserve, skipDataFiles, expectedRecoveryLSN, forceBF);
      }
      catch (MinetraException xe) {
         setBusy(false);
         throw xe;
      }
   }

   /**
    * Implementation-specific part of flushing this segment.
    */
   abstract void doFlush(TransactionSession session,
                         boolean force, boolean reserve, boolean skipDataFiles,
                         long expectedRecoveryLSN, boolean forceBF);

   /**
    * Checks for segment page leaks when needed and then releases this segment from its database.
    */
   final void flushWithCheck(TransactionSession session,
                             boolean force, boolean reserve, boolean skipDataFiles,
                             long expectedRecoveryLSN, boolean forceBF) {
      // Page counts are checked only for an ordinary flush: outside recovery, with data files
      // included, not forced, on a segment that is not detached or a detach point, and on a node
      // bound to it. A mismatch throws SEGMENT_NOT_EMPTY before the database releases the segment.
      boolean isDuringRecovery = expectedRecoveryLSN > 0;
      if (!isDuringRecovery && !skipDataFiles && !force &&
         getState() != MinetraSegmentIf.SegmentState.DETACHED && getState() != MinetraSegmentIf.SegmentState.DETACH_POINT
         && isBoundTo(getServer().getNodeName())) {
         assert session != null;
         checkPageCount(session);
      }
      getDatabase().releaseSegment(this, reserve, skipDataFiles, expectedRecoveryLSN, forceBF);
   }

   /**
    * Throws if the page counts of the data files do not match the pages in use.
    * @param session
    */
   void checkPageCount(TransactionSession session) {
      if (!isPageCountConsistent(session)) {
         throw new MinetraException(MinetraException.SEGMENT_NOT_EMPTY, getId());
      }
   }

   /**
    * Compares the pages the files hold with the pages the segment accounts for. For example, files
    * of 100 and 50 pages give 99 + 49 = 148. If 140 pages are used, 3 are pre-allocated to the
    * session and 5 are internal (the segment object plus a 4-page index list), the sum is 148 and
    * the check passes.
    */
   boolean isPageCountConsistent(TransactionSession session) {
      long fileTotalPageCount = 0;
      for (DataFile file : dataFiles) {
         final long pageCount = file.readPageCount(session.getContext());
         fileTotalPageCount += pageCount - 1; // exclude file headers
      }
      long nonDataPagesCount = countUsedPages(session.isLatched(), session.getContext());
      nonDataPagesCount += session.getPreAllocatedPagesNum(getId());
      long segmentInternalStructuresCount = countInternalPages(session);
      // Used pages, session pre-allocations and internal pages must add up exactly. On a mismatch
      // the subclass reports corruption before false is returned.
      boolean result = nonDataPagesCount + segmentInternalStructuresCount == fileTotalPageCount;
      if (!result) {
         reportCorruption(session);
      }
      return result;
   }

   abstract void reportCorruption(TransactionSession session);

   /**
    * @return the number of used pages in this segment
    */
   abstract long countUsedPages(boolean sessionLatched, String sessionContext);

   /**
    * Counts 1 for the segment object page plus the pages of its index list. Temporary segments and
    * segments with a zero reference count 0.
    */
   private long countInternalPages(TransactionSession session) {
      // A LocalSegment serves as the key for the session's index list lookup. When that list is
      // absent, only the segment object page counts.
      long result = 0;
      if (!isTemporary()) { // temporary segments are not counted
         LocalSegment segmObjectRef = new LocalSegment(this, session);
         long segmObjPageRef = getSegmentPageRef(session);
         if (segmObjPageRef != 0) {
            result = 1;
            SearchIndexRegistry segmObjGroupList = session.getLuceneIndexList(segmObjectRef);
            if (segmObjGroupList != null) {
               result += segmObjGroupList.getPageCount();
            }
         }
      }
      return result;
   }

   /**
    * @return the total number of bytes in this segment
    */
   final long getSizeBytes(String sessionContext) {
      // For example, 10 pages with an 8192-byte page size give 81920 bytes.
      return getPageCount(sessionContext) * getServer().getPageSize();
   }

   /**
    * @return the number of pages in this segment
    */
   abstract long getPageCount(String sessionContext);

   /**
    * @return a bit array that marks each page used by the single data file of this segment
    */
   final BitSet getPageBits(final String sessionContext) {
      // Works only for a segment with a single file. Under the file lock it sets bits 1 to
      // pageCount-1, because BitSet.set excludes its upper bound, so page 0, the file header,
      // stays clear. For example, 5 pages set bits 1 to 4. The subclass then adjusts the bits for
      // the pages it holds.
      assert (dataFiles.size() == 1);
      final DataFile file = getFirstDataFile();
      final BitSet bits = new BitSet();
      file.runLocked(new Runnable() {
         public void run() {
            int pages = (int) file.readPageCount(sessionContext);
            bits.set(1, pages);
            int fileid = file.getFileId();
            collectPageBits(bits, fileid, sessionContext);
         }
      });
      return bits;
   }

   /**
    * Adjusts the page bits of the given file for pages held by the segment.
    * @param bits
    * @param fileid
    */
   abstract void collectPageBits(BitSet bits, int fileid, String ctx);

   /**
    * Rebuilds the segment's internal structures.
    * Implementation-specific.
    */
   public abstract void rebuild();

   /**
    * Busy is set before cleanup runs and is cleared in finally, so it drops even when cleanup or
    * rebuild throws.
    */
   public void rebuildSafely() {
      try {
         setBusy(true);
         getServer().getSegmentCleaner().runCleanup(getServer());
         rebuild();
      }
      finally {
         setBusy(false);
      }
   }

   /**
    * Describes a range of consecutive pages.
    */
   static class Extent {
      /**
       * Extents are immutable: merge and withoutFirstPage return new instances and never change
       * these fields.
       */
      private final long firstPage;

      // Number of pages in this extent
      private final int numPages;

      Extent(long firstPage, int pageCount) {
         this.firstPage = firstPage;
         this.numPages = pageCount;
      }

      /**
       * @return first page id in this extent
       */
      long getFirstPage() {
         return firstPage;
      }

      /**
       * @return number of pages in this extent
       */
      int getPageCount() {
         return numPages;
      }

      boolean isEmpty() {
         return numPages == 0;
      }

      /**
       * Attempts to merge the given page with this extent.
       * @param pageid page id to merge
       * @return new extent containing merger of this extent and page, or null if not mergeable
       */
      Extent merge(long pageid) {
         // Only a page touching either end can merge. For example, extent (10, 3) covers pages 10
         // to 12: merging 13 gives (10, 4), merging 9 gives (9, 4), and merging 15 gives null. The
         // assert requires the page to lie outside the extent.
         assert (pageid < firstPage || pageid >= firstPage + numPages);
         // Stops numPages + 1 from overflowing int.
         if (numPages == Integer.MAX_VALUE) {
            // too big
            return null;
         }
         long newFirstPage;
         if (pageid == firstPage + numPages) {  // pushed end
            newFirstPage = firstPage;
         }
         else if (pageid == firstPage - 1) {   // pushed beginning
            newFirstPage = pageid;
         }
         else {
            return null;
         }
         return new Extent(newFirstPage, numPages + 1);
      }

      /**
       * @return a new Extent for this extent excluding the first page of this extent,
       *  note that this extent may be empty
       */
      Extent withoutFirstPage() {
         // The result can be empty: (0x10, 1) gives (0x11, 0), which isEmpty reports as empty.
         assert (numPages > 0);
         return new Extent(firstPage + 1, numPages - 1);
      }

      public String toString() {
         // Both numbers print in hex without a prefix, so first page 255 with 3 pages prints as
         // (ff,3).
         return "(" + Long.toHexString(firstPage) + "," + Integer.toHexString(numPages) + ")";
      }

   }

   /**
    * Applies the detach and clears the server generations.
    * @param isDetachPoint true if this segment becomes a detach point
    * @param recLSN the expected recovery log sequence number
    */
   final void applyDetachState(boolean isDetachPoint, long recLSN, String sessionContext) {
      // Server generations are cleared after the subclass detaches, for both kinds of detach.
      doDetach(isDetachPoint, recLSN, sessionContext);
      getServer().clearGenerations();
   }

   abstract void doDetach(boolean isDetachPoint, long recLSN, String sessionContext);

   /**
    * Detaches this segment, setting its state to DETACH_POINT or DETACHED and clearing its library path.
    *
    * @param isDetachPoint true if this segment becomes a detach point
    * @param recLSN the expected recovery log sequence number
    */
   final void detach(boolean isDetachPoint, long recLSN, String sessionContext) {
      // A detach point is allowed only on a DETACHABLE_ROOT segment. The change always clears the
      // library path (newPath is null and setLibPath is true), and only a detach point also sets
      // the library id, to -1, which equals NO_LIBRARY_ID. All of these values go through one
      // updateState call, so their records are written together.
      assert !isDetachPoint || usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT;
      updateState(isDetachPoint ? MinetraSegmentIf.SegmentState.DETACH_POINT : MinetraSegmentIf.SegmentState.DETACHED,
                  null, -1, recLSN, true, true, isDetachPoint, sessionContext);
   }

   final void setReadOnly(long expectedRecoveryLSN, String sessionContext) {
      // Thin wrapper: updateState does the checkpoint, cleaning flag, locking, logging and file
      // work.
      setState(MinetraSegmentIf.SegmentState.READ_ONLY, expectedRecoveryLSN, sessionContext);
   }

   final void setReadWrite(long expectedRecoveryLSN, String sessionContext) {
      setState(MinetraSegmentIf.SegmentState.READ_WRITE, expectedRecoveryLSN, sessionContext);
   }

   /**
    * Runs under the server write lock. A DETACHABLE_ROOT segment attached for a node it is not
    * bound to is refused, because the library would be covered by an ancestor's index bound to
    * that node. In copy mode an unusable segment is made usable without persisting, and postSync
    * defers that until after the lock. Several bindings then collapse to nodeName, or to the old
    * first binding when nodeName is null. Both modes end in READ_WRITE, and the returned binding
    * is read while the lock is held.
    */
   final String attach(boolean copy, String nodeName, String sessionContext) {
      boolean postSync = false;
      String firstBinding;
      try (LockHandle lock = getServer().writeLock()) {
         if (nodeName != null &&
            usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT && !bindingNodes.contains(nodeName)) {
            throw new MinetraException(MinetraException.LIBRARY_HAS_COVERING_INDEX, segmentId + " is bound to " +
               (bindingNodes.size() < 2 ? getFirstBindingNode() : bindingNodes) + " and cannot be " +
                                                                                 "attached unless its binding is changed to " + nodeName + " because the library to be attached will be " +
                                                                                 "(if attached) covered by an index defined on its ancestor which is bound to " + nodeName);
         }
         if (copy) {
            if (!usable) {
               setUsable(true, 0, false, sessionContext);
               postSync = true;
            }
            if (bindingNodes.size() > 1) {
               String oldNodeName = getFirstBindingNode();
               bindingNodes.clear();
               bindingNodes.add(nodeName != null ? nodeName : oldNodeName);
            }
            setState(MinetraSegmentIf.SegmentState.READ_WRITE, 0, sessionContext);
         }
         else {
            setState(MinetraSegmentIf.SegmentState.READ_WRITE, 0, sessionContext);
         }
         firstBinding = getFirstBindingNode();
      }
      if (postSync) {
         getServer().persistBootstrap(false);
      }
      return firstBinding;
   }

   /**
    * Returns at once when the usage is unchanged. recLSN 0 means a live change and a positive
    * value a replay; during replay the record array handed to writeLogRecords holds null. On the
    * primary each of the four known usages maps to its own bootstrap record, and any other value
    * is rejected. A non-primary server only changes the field.
    */
   final void setUsage(MinetraSegmentIf.SegmentUsage newUsage, long recLSN) {
      if (usage == newUsage) {
         return;
      }
      assert recLSN >= 0;
      boolean isDuringRecovery = recLSN > 0;
      LocalServer server = getServer();
      server.checkNotReadOnly();
      byte[] log;
      MinetraSegmentIf.SegmentUsage oldUsage = usage;
      // The field changes before the write lock is taken, and each failure path below restores
      // oldUsage.
      usage = newUsage;
      try (LockHandle lock = server.writeLock()) {
         if (server.isPrimary()) {
            if (newUsage == MinetraSegmentIf.SegmentUsage.NON_DETACHABLE) {
               log = isDuringRecovery ?
                  null
                  : BootstrapLogRecord.nonDetachableSegmentRecord(getDatabase().getName(), segmentId);
            }
            else if (newUsage == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
               log = isDuringRecovery ?
                  null
                  : BootstrapLogRecord.detachableSegmentRecord(getDatabase().getName(), segmentId);
            }
            else if (newUsage == MinetraSegmentIf.SegmentUsage.UNUSED) {
               log = isDuringRecovery ?
                  null
                  : BootstrapLogRecord.unusedSegmentRecord(getDatabase().getName(), segmentId);
            }
            else if (newUsage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
               log = isDuringRecovery ?
                  null
                  : BootstrapLogRecord.detachableRootSegmentRecord(getDatabase().getName(), segmentId);
            }
            else {
               usage = oldUsage;
               throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown segment usage status " + newUsage);
            }
            try {
               getServer().writeLogRecords(recLSN, new byte[][]{log});
            }
            catch (MinetraException exc) {
               usage = oldUsage;
               throw exc;
            }
         }
      }
   }

   /**
    * Only the state flag is set for updateState, so the path and id arguments are ignored.
    */
   final void setState(MinetraSegmentIf.SegmentState newState, long recLSN, String sessionContext) {
      updateState(newState, null, 0, recLSN, true, false, false, sessionContext);
   }

   /**
    * Changes state, library path and library id through one path. Each setX flag says which value
    * the caller wants changed, and a value is acted on only when it really differs. Records are
    * built under the server write lock and written in one writeLogRecords call on the primary; if
    * that call fails, every changed value is restored. After success a bound node unregisters its
    * data files, reopens them when leaving a detached or reserved state, or discards their pages
    * and closes them when entering a detached state.
    */
   final void updateState(MinetraSegmentIf.SegmentState newState, String newPath, long id,
                          long expectedRecoveryLSN, boolean setState, boolean setLibPath, boolean setLibId, String sessionContext) {
      assert expectedRecoveryLSN >= 0;
      boolean isDuringRecovery = expectedRecoveryLSN > 0;
      boolean wasReserved = false;

      // An unchanged state returns at once, with one exception: a reserved READ_WRITE segment
      // asked for READ_WRITE clears reserved and goes on with wasReserved set. Because state then
      // equals newState, setState1 is false for that call.
      if (state == newState) {
         if (state == MinetraSegmentIf.SegmentState.READ_WRITE && reserved) {
            wasReserved = true;
            reserved = false;
         }
         else {
            return;
         }
      }
      // The path test sets setPath when old null meets new "/a" and when old "/a" meets new null,
      // but not when both are null or both are "/a". setId compares the new id with the current
      // one in the same way.
      boolean setState1 = setState && state != newState;
      boolean setPath = setLibPath && (libraryPath != null && !libraryPath.equals(newPath)
                                       || libraryPath == null && newPath != null);
      boolean setId = setLibId && libraryId != id;
      if (setState1 || setPath || setId) {
         LocalServer server = getServer();
         server.checkNotReadOnly();
         MinetraSegmentIf.SegmentState oldState = state;
         String oldPath = libraryPath;
         long oldId = libraryId;
         try {
            if (setState1) {
               // Before entering READ_ONLY, a tree segment stops allowing cleaning and a bound
               // node takes a checkpoint. Both happen before the state lock is taken and before
               // the new state becomes visible.
               if (newState == MinetraSegmentIf.SegmentState.READ_ONLY) {
                  if (version == Segment.VERSION_TREE) {
                     ((TreeSegment) this).setCleaningAllowed(false);
                  }
                  if (getBindingNodes().contains(server.getNodeName())) {
                     server.checkpoint(isDuringRecovery, null);
                  }
               }
               // The state lock is held from here to the finally block, across the log write, so a
               // concurrent updateState waits for this outcome.
               lockState();
               state = newState;
            }
            // Records are gathered in a fixed order: path, then id, then state. Each one is null
            // when it is not needed, during recovery, or (for the state record) on a non-primary
            // server, and logCount counts the non-null ones.
            byte[] pathLog = null, stateLog = null, idLog = null;
            try (LockHandle lock = server.writeLock()) {
               int logCount = 0;
               if (setPath) {
                  pathLog = buildPathLog(server, newPath, isDuringRecovery);
                  if (pathLog != null) {
                     logCount++;
                  }
               }
               if (setId) {
                  idLog = buildIdLog(server, id, isDuringRecovery);
                  if (idLog != null) {
                     logCount++;
                  }
               }
               if (setState1) {
                  if (server.isPrimary()) {
                     // Each target state has its own bootstrap record; any other state throws
                     // INTERNAL_ERROR on the primary.
                     if (newState == MinetraSegmentIf.SegmentState.DETACH_POINT) {
                        stateLog = isDuringRecovery ?
                           null
                           : BootstrapLogRecord.enableSegmentRecord(getDatabase().getName(), segmentId);
                     }
                     else if (newState == MinetraSegmentIf.SegmentState.DETACHED) {
                        stateLog = isDuringRecovery ?
                           null
                           : BootstrapLogRecord.disableSegmentRecord(getDatabase().getName(), segmentId);
                     }
                     else if (newState == MinetraSegmentIf.SegmentState.READ_ONLY) {
                        stateLog = isDuringRecovery ?
                           null
                           : BootstrapLogRecord.markSegmentRecord(getDatabase().getName(), segmentId);
                     } else if (newState == MinetraSegmentIf.SegmentState.READ_WRITE) {
                        stateLog = isDuringRecovery ?
                              null
                              : BootstrapLogRecord.readWriteSegmentRecord(getDatabase().getName(), segmentId);
                     }
                     else {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown segment state " + newState);
                     }
                  }
                  if (stateLog != null) {
                     logCount++;
                  }
               }
               if (server.isPrimary()) {
                  // Records are placed front to back using logs.length - logCount with a
                  // post-decrement. For example, with only path and state, logCount is 2: the path
                  // goes to index 0, logCount drops to 1, and the state goes to index 1. With all
                  // three the indices are 0, 1 and 2, and with none an empty array is written.
                  byte[][] logs = new byte[logCount][];
                  if (pathLog != null) {
                     logs[logs.length - logCount--] = pathLog;
                  }
                  if (idLog != null) {
                     logs[logs.length - logCount--] = idLog;
                  }
                  if (stateLog != null) {
                     logs[logs.length - logCount] = stateLog;
                  }
                  try {
                     getServer().writeLogRecords(expectedRecoveryLSN, logs);
                  }
                  catch (MinetraException exc) {
                     if (setPath) {
                        libraryPath = oldPath;
                     }
                     if (setId) {
                        libraryId = oldId;
                     }
                     if (setState1) {
                        state = oldState;
                        if (version == VERSION_TREE) {
                           TreeSegment s = (TreeSegment) this;
                           if (newState == MinetraSegmentIf.SegmentState.READ_ONLY && s.refreshCleaningAllowed() &&
                              getBindingNodes().contains(server.getNodeName()) && !isDuringRecovery) {
                              s.scheduleCleanup(sessionContext);
                           }
                        }
                     }
                     throw exc;
                  }
               }
            }
            // File handling runs after the write lock is released and only on a bound node, and
            // every data file is unregistered from the server first.
            if (setState1) {
               if (isBoundTo(server.getNodeName())) {
                  for (DataFile datafile : getDataFiles()) {
                     server.unregisterDataFile(datafile);
                  }
                  // Leaving DETACHED or DETACH_POINT, or clearing a reserved READ_WRITE, reopens
                  // each file.
                  if (oldState == MinetraSegmentIf.SegmentState.DETACHED || oldState == MinetraSegmentIf.SegmentState.DETACH_POINT || wasReserved) {
                     for (DataFile datafile : getDataFiles()) {
                        datafile.open();
                     }
                  }
                  // Entering a detached state drops the cached pages of every data file and
                  // closes each file.
                  if (newState == MinetraSegmentIf.SegmentState.DETACH_POINT || newState == MinetraSegmentIf.SegmentState.DETACHED) {
                     for (DataFile file : getDataFiles()) {
                        getServer().getBufferPool().discardFilePages(file.getFileId());
                        getDatabase().getServer().closeDataFile(file);
                     }
                  }
               }
               // A tree segment is queued for cleanup when it ends up attached, cleaning is
               // allowed, it was not already plainly READ_WRITE, this node is bound and no
               // recovery is running. For example, READ_ONLY to READ_WRITE on a bound node
               // schedules cleanup, while READ_WRITE to READ_ONLY does not because the old state
               // was READ_WRITE.
               if (version == Segment.VERSION_TREE) {
                  TreeSegment s = (TreeSegment) this;
                  if (newState != MinetraSegmentIf.SegmentState.DETACH_POINT && newState != MinetraSegmentIf.SegmentState.DETACHED &&
                     s.refreshCleaningAllowed() && (oldState != MinetraSegmentIf.SegmentState.READ_WRITE || wasReserved) &&
                     getBindingNodes().contains(server.getNodeName()) && !isDuringRecovery) {
                     s.scheduleCleanup(sessionContext);
                  }
               }
            }
         }
         finally {
            // Runs on both success and failure. The state lock is released if held, and for any
            // target other than a detached state a tree segment recomputes whether cleaning is
            // allowed, including after the disable applied before a READ_ONLY change.
            if (setState1) {
               unlockIfHeld();
               if (newState != MinetraSegmentIf.SegmentState.DETACH_POINT && newState != MinetraSegmentIf.SegmentState.DETACHED) {
                  if (version == Segment.VERSION_TREE) {
                     TreeSegment s = (TreeSegment) this;
                     s.refreshCleaningAllowed();
                  }
               }
            }
         }
      }
   }

   /**
    * Paired with unlockState by callers. updateState releases it through unlockIfHeld instead.
    */
   final void lockState() {
      lock.lock();
   }

   final void unlockState() {
      lock.unlock();
   }

   /**
    * ReentrantLock.unlock throws IllegalMonitorStateException when the current thread does not
    * hold the lock, which is the case when updateState fails before reaching lockState. One call
    * releases one hold count.
    */
   private void unlockIfHeld() {
      if (lock.isHeldByCurrentThread()) {
         lock.unlock();
      }
   }

   /**
    * The page count check comes first, so a segment with inconsistent counts fails with
    * SEGMENT_NOT_EMPTY before the temporary and usage tests run.
    */
   final void checkCanCreateDetachable(TransactionSession session) {
      checkPageCount(session);
      if (isTemporary()) {
         throw new MinetraException(MinetraException.SEGMENT_TEMPORARY, "Cannot assign a temporary segment to a " +
                                                                          "library created on detachable segment");
      }
      if (usage != MinetraSegmentIf.SegmentUsage.UNUSED) {
         throw new MinetraException(MinetraException.SEGMENT_INVALID_USE, "When creating a detachable library, the creation segment and/or child segments should be unused.");
      }
   }

   /**
    * Checks that the segment is not detached and, optionally, that it is usable
    * @param checkBinding true to check that this server node is bound to the segment
    */
   public final void checkAccessible(boolean checkBinding, boolean checkUsable) {
      // Detached and detach-point segments are refused, while READ_ONLY passes here, unlike in
      // checkWritable.
      checkBinding(checkBinding);
      if (state == MinetraSegmentIf.SegmentState.DETACHED || state == MinetraSegmentIf.SegmentState.DETACH_POINT) {
         throw new MinetraException(MinetraException.SEGMENT_DETACHED, "Cannot access a detached segment: " + segmentId);
      }
      if (checkUsable) {
         checkUsable();
      }
   }

   /**
    * Checks if for modification the segment access status is read/write
    * @param checkBinding true to check that this server node is bound to the segment
    */
   public final void checkWritable(boolean checkBinding) {
      // Every check is skipped while recovery runs, so replayed changes apply even to read-only,
      // detached or unusable segments.
      if (getDatabase().getServer().isRecoveryInProgress()) {
         return;
      }
      checkBinding(checkBinding);
      if (state == MinetraSegmentIf.SegmentState.DETACHED || state == MinetraSegmentIf.SegmentState.DETACH_POINT) {
         throw new MinetraException(MinetraException.SEGMENT_DETACHED, "Cannot access a detached segment: " + segmentId);
      }
      else if (state == MinetraSegmentIf.SegmentState.READ_ONLY) {
         throw new MinetraException(MinetraException.SEGMENT_READONLY, "Cannot modify a read-only segment: " + segmentId);
      }
      checkUsable();
   }

   private void checkUsable() {
      if (!usable) {
         throw new MinetraException(MinetraException.SEGMENT_UNUSABLE, "Cannot access an unusable segment: " + segmentId);
      }
   }

   private void checkBinding(boolean checkBinding) {
      // The binding test is skipped while the server is upgrading.
      if (checkBinding && !getDatabase().getServer().isUpgrading() && !isBoundTo(getServer().getNodeName())) {
         throw new MinetraException(MinetraException.ACCESS_PAGE_THROUGH_NON_BINDING,
                                  "Cannot access segment '" + segmentId + "' through a non-binding server node '" +
                                  getServer().getNodeName() + "'");
      }
   }

   /**
    * Only DETACHABLE_ROOT and DETACHABLE pass. bindToNode, bindNodeReadOnly and removeBindingNode
    * all use this as their gate.
    */
   final void checkDetachable() {
      if ((usage != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) &&
         usage != MinetraSegmentIf.SegmentUsage.DETACHABLE) {
         throw new MinetraException(MinetraException.SEGMENT_NOT_DETACHABLE, segmentId);
      }
   }

   /**
    * Replaces every binding with bindingName. The node is checked as registered under the read
    * lock, read-only mode is refused, a tree segment leaves the cleaner queue and a checkpoint
    * runs; all of this happens before the bindings change, even when the call then returns early.
    * The registration check is repeated under the write lock, and the bootstrap is persisted after
    * the lock is released.
    */
   final void bindToNode(String bindingName, long recLSN, String sessionContext) {
      checkDetachable();
      assert (recLSN >= 0);
      boolean isDuringRecovery = recLSN > 0;
      LocalServer server = getServer();
      try (LockHandle lock = server.readLock()) {
         server.checkNodeRegistered(bindingName);
      }
      server.checkNotReadOnly();
      if (version == VERSION_TREE) {
         SegmentCleaner cleaner = server.getSegmentCleaner();
         cleaner.dequeue((TreeSegment) this, true, sessionContext);
      }
      server.checkpoint(isDuringRecovery, null);
      // If bindingName is already the only binding there is nothing to change. If it is one of
      // several, the call goes on and drops the others.
      boolean wasBound = isBoundTo(bindingName);
      if (wasBound && bindingNodes.size() == 1) {
         return;
      }
      // Snapshot for rollback in case the log write fails.
      Set<String> savedNodes = Sets.newHashSet(bindingNodes);
      try (LockHandle lock = server.writeLock()) {
         server.checkNodeRegistered(bindingName);
         bindingNodes.clear();
         bindingNodes.add(bindingName);
         if (server.isPrimary()) {
            byte[] log = isDuringRecovery ?
               null
               : BootstrapLogRecord.addNodeRecord(getDatabase().getName(), segmentId, bindingName);
            try {
               getServer().writeLogRecords(recLSN, new byte[][]{log});
            }
            catch (MinetraException exception) {
               // Removing bindingName before re-adding the snapshot restores the old bindings
               // exactly, including when bindingName was not among them.
               bindingNodes.remove(bindingName);
               bindingNodes.addAll(savedNodes);
               throw exception;
            }
         }

         // this node loses the binding: drop its cached pages of the segment
         if (savedNodes.contains(server.getNodeName()) && !server.getNodeName().equals(bindingName)) {
            for (DataFile datafile : getDataFiles()) {
               server.getBufferPool().discardFilePages(datafile.getFileId());
               getDatabase().getServer().closeDataFile(datafile);
            }
            if (version == VERSION_TREE) {
               ((TreeSegment) this).resetPendingCount();
            }
         }

         // this node gains the binding: open the data files
         if (!wasBound && server.getNodeName().equals(bindingName)) {
            for (DataFile datafile : getDataFiles()) {
               datafile.open();
            }
         }
      }
      server.persistBootstrap(isDuringRecovery);
   }

   /**
    * Must be called on a bound node, and only tree segments are affected. Queue entries are
    * counted first, and then a READ_WRITE segment with pending entries is queued with the cleaner.
    */
   final void activateTreeSegment(String sessionContext) {
      assert (isBoundTo(getDatabase().getServer().getNodeName()));
      if (version == Segment.VERSION_TREE) {
         TreeSegment s = (TreeSegment) this;

         s.countQueueEntries(false, sessionContext);

         if (s.getState() == MinetraSegmentIf.SegmentState.READ_WRITE && !s.hasNoPendingEntries(sessionContext)) {
            // schedule the segment for cleanup when it has pending entries
            getServer().getSegmentCleaner().enqueue(s, true, sessionContext);
         }
      }
   }

   /**
    * Adds a binding node to this read-only segment.
    * @param nodeName
    */
   final void bindNodeReadOnly(String nodeName, long recLSN, String sessionContext) {
      // Extra bindings are allowed only on READ_ONLY segments, and the segment must be detachable.
      // Adding a node that is already bound returns without logging or persisting. When the added
      // node is this server, its files open and a tree segment counts its queue entries.
      checkDetachable();
      assert (recLSN >= 0);
      boolean isDuringRecovery = recLSN > 0;
      LocalServer server = getServer();
      server.checkNotReadOnly();
      if (state != MinetraSegmentIf.SegmentState.READ_ONLY) {
         throw new MinetraException(MinetraException.CANNOT_ADD_REMOVE_BINDINGS);
      }
      if (isBoundTo(nodeName)) {
         return;
      }
      try (LockHandle lock = server.writeLock()) {
         server.checkNodeRegistered(nodeName);
         bindingNodes.add(nodeName);
         if (server.isPrimary()) {
            byte[] log = isDuringRecovery ?
               null
               : BootstrapLogRecord.addPrimarySegmentRecordNode(getDatabase()
                                                                     .getName(), segmentId, nodeName);
            try {
               getServer().writeLogRecords(recLSN, new byte[][]{log});
            }
            catch (MinetraException exception) {
               bindingNodes.remove(nodeName);
               throw exception;
            }
         }
         if (server.getNodeName().equals(nodeName)) {
            for (DataFile datafile : getDataFiles()) {
               datafile.open();
            }
            if (version == Segment.VERSION_TREE) {
               TreeSegment s = (TreeSegment) this;
               s.countQueueEntries(false, sessionContext);
            }
         }
      }
      server.persistBootstrap(isDuringRecovery);
   }

   /**
    * Mirror of bindNodeReadOnly. The not-bound test comes before the READ_ONLY test, so removing
    * an absent node returns quietly in any state, and removing the last binding is refused. The
    * server losing the binding closes its files without discarding cached pages (unlike
    * bindToNode), and a tree segment resets its pending count.
    */
   final void removeBindingNode(String nodeName, long recLSN) {
      checkDetachable();
      assert (recLSN >= 0);
      boolean isDuringRecovery = recLSN > 0;
      LocalServer server = getServer();
      server.checkNotReadOnly();
      if (!isBoundTo(nodeName)) {
         return;
      }
      if (state != MinetraSegmentIf.SegmentState.READ_ONLY) {
         throw new MinetraException(MinetraException.CANNOT_ADD_REMOVE_BINDINGS);
      }

      if (bindingNodes.size() <= 1) {
         throw new MinetraException(MinetraException.CANNOT_REMOVE_LAST_BINDING);
      }
      try (LockHandle lock = server.writeLock()) {
         server.checkNodeRegistered(nodeName);
         bindingNodes.remove(nodeName);
         if (server.isPrimary()) {
            byte[] log = isDuringRecovery ?
               null
               : BootstrapLogRecord.renameNodeRecord(getDatabase().getName(), segmentId, nodeName);
            try {
               getServer().writeLogRecords(recLSN, new byte[][]{log});
            }
            catch (MinetraException exception) {
               bindingNodes.add(nodeName);
               throw exception;
            }
         }
         // The node losing the binding closes its files and resets the pending count of a tree
         // segment.
         if (server.getNodeName().equals(nodeName)) {
            for (DataFile datafile : getDataFiles()) {
               getDatabase().getServer().closeDataFile(datafile);
            }
            if (version == Segment.VERSION_TREE) {
               ((TreeSegment) this).resetPendingCount();
            }
         }
      }
      server.persistBootstrap(isDuringRecovery);
   }

   /**
    * Synchronized on this segment. It picks and logs the usage this segment takes for a new child
    * of the library on parentSegId. Both segments must be writable and share their single binding.
    * It then rejects a temporary segment for anything detachable, a used segment outside a
    * detachable parent, a used segment outside the ancestor of a parent on a detachable segment,
    * and a used detachable segment for any other parent.
    */
   final synchronized MinetraSegmentIf.SegmentUsage chooseChildUsage(
      final boolean detachable,
      final boolean isParentDetachable,
      final boolean isParentOnDetachableSeg,
      final boolean inParent,
      final boolean notInAncestor,
      String parentSegId) {
      checkWritable(false);
      Segment parentSeg = database.getSegment(parentSegId);
      parentSeg.checkWritable(false);
      assert (bindingNodes.size() == 1);
      assert (parentSeg.getBindingNodes().size() == 1);
      Collection<String> parentBindingNodes = parentSeg.getBindingNodes();
      if (!bindingNodes.containsAll(parentBindingNodes)) {
         throw new MinetraException(MinetraException.CANNOT_UPDATE_MULTIPLE_NODES, (bindingNodes.iterator().next()),
                                  parentBindingNodes.iterator().next());
      }
      if (isTemporary()) {
         if (detachable || isParentDetachable || isParentOnDetachableSeg) {
            throw new MinetraException(MinetraException.SEGMENT_TEMPORARY, "Cannot use temporary segment for " +
                                                                             "detachable libraries");
         }
      }
      if (isParentDetachable) {
         if (!inParent && getUsage() != MinetraSegmentIf.SegmentUsage.UNUSED) {
            throw new MinetraException(MinetraException.INVALID_FOR_DETACHABLE_LIBRARY, "A detachable library cannot create a child " +
                                                                        "library on a segment used by others");
         }
      }
      if (isParentOnDetachableSeg) {
         if (notInAncestor && getUsage() != MinetraSegmentIf.SegmentUsage.UNUSED) {
            throw new MinetraException(MinetraException.INVALID_FOR_DETACHABLE_LIBRARY, "An on-detachable-segment library cannot " +
                                                                        "create a child library on a segment used by a " +
                                                                        "library other than its detachable ancestor");
         }
      }
      else if (getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
         throw new MinetraException(MinetraException.SEGMENT_INVALID_USE, "A library on non-detachable segment cannot " +
                                                                     "create libraries on a used detachable segment");
      }
      // For example, with detachable false and isParentOnDetachableSeg true, a DETACHABLE_ROOT
      // segment stays DETACHABLE_ROOT while an UNUSED one becomes DETACHABLE. With both flags
      // false, an UNUSED or NON_DETACHABLE segment becomes NON_DETACHABLE.
      if (detachable) {
         if (getUsage() != MinetraSegmentIf.SegmentUsage.UNUSED) {
            throw new MinetraException(MinetraException.SEGMENT_INVALID_USE, "Cannot create a detachable library on a " +
                                                                        "used segment");
         }
         setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT, 0);
      }
      else if (isParentOnDetachableSeg) {
         if (getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
            setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE, 0);
         }
      }
      else {
         setUsage(MinetraSegmentIf.SegmentUsage.NON_DETACHABLE, 0);
      }
      return usage;
   }

   /**
    * Session-aware variant, also synchronized, where the parent must be bound to the same single
    * node. A non-detachable library on a detachable segment needs an ancestor that is already
    * appended; outside that ancestor the segment must pass checkCanCreateDetachable and becomes
    * DETACHABLE. Any other non-detachable library refuses detachable segments and turns an UNUSED
    * one NON_DETACHABLE. A detachable library puts a segment that is not already its own through
    * the same check and makes it DETACHABLE.
    */
   final synchronized MinetraSegmentIf.SegmentUsage chooseChildUsageInSession(final TransactionSession session,
                                                                             final boolean detachable, final boolean isOnDetachableSeg, final boolean inSelf,
                                                                             final boolean hasAncestor, final boolean inAncestor, String parentId) {
      checkWritable(false);
      Segment parentSeg = database.getSegment(parentId);
      parentSeg.checkWritable(false);
      assert (bindingNodes.size() == 1);
      assert (parentSeg.getBindingNodes().size() == 1);
      if (!parentSeg.getFirstBindingNode().equals(getFirstBindingNode())) {
         throw new MinetraException(MinetraException.ALL_SEGMENTS_MUST_HAVE_SAME_BINDING, "Child segment must be bound to the same node as the library");
      }
      if (isTemporary()) {
         if (detachable || isOnDetachableSeg) {
            throw new MinetraException(MinetraException.SEGMENT_TEMPORARY, "Cannot use temporary segment for "
                                                                             + "detachable libraries");
         }
      }
      if (!detachable) {
         if (isOnDetachableSeg) {
            if (!hasAncestor) {
               throw new MinetraException(MinetraException.SEGMENT_INVALID_USE, "Cannot assign a segment to an on-detachable-segment non-detachable "
                                              + "library while it is not yet appended to its detachable ancestor");
            }
            if (!inAncestor) {
               checkCanCreateDetachable(session);
               setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE, 0);
            }
         }
         else {
            if (getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
               throw new MinetraException(MinetraException.SEGMENT_INVALID_USE, "Cannot assign a detachable segment to the " +
                                                                           "current library");
            }
            else if (getUsage() == MinetraSegmentIf.SegmentUsage.UNUSED) {
               setUsage(MinetraSegmentIf.SegmentUsage.NON_DETACHABLE, 0);
            }
         }
      }
      else {
         // a segment already used by this library keeps its usage
         if (!inSelf) {
            checkCanCreateDetachable(session);
            setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE, 0);
         }
      }
      return usage;
   }

   public Collection<Integer> getFileIds() {
      // A new linked set on each call: file ids keep data-file order, and a repeated id appears
      // once.
      Collection<Integer> fileids = Sets.newLinkedHashSet();
      for (DataFile dataFile : dataFiles) {
         fileids.add(dataFile.getFileId());
      }
      return fileids;
   }

   /**
    * Collects the segments of a detachable library and marks each one unusable. A segment with no
    * library path whose id starts with "EI-" is taken on its own; otherwise the set comes from
    * getSegmentsOnPath. The -1 LSN makes setUsable treat the change as recovery, so no bootstrap
    * record is built and no cleaner dequeue happens, but the bootstrap is still persisted once per
    * segment.
    */
   public Collection<Segment> activateLibrarySegments(String sessionContext) {
      assert usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || usage == MinetraSegmentIf.SegmentUsage.DETACHABLE;
      LocalServer server = getServer();
      try (LockHandle lock = server.writeLock()) {
         Collection<Segment> segments = com.google.common.collect.Lists.newArrayList();
         if (libraryPath == null && segmentId.startsWith("EI-")) {
            segments.add(this);
         }
         else {
            segments = getSegmentsOnPath();
         }
         for (Segment seg : segments) {
            seg.setUsable(false, -1, true, sessionContext);
         }
         return segments;
      }
   }

   /**
    * Returns at once when the flag already matches, and any nonzero expectedRecoveryLSN counts as
    * recovery. On a bound node outside recovery, a tree segment becoming unusable leaves the
    * cleaner queue and pending cleanup runs before the flag flips. The primary logs the change and
    * restores the flag if that fails. With sync the bootstrap is persisted. After the lock, a
    * bound node opens its files when usable, or discards cached pages and closes the files when
    * unusable.
    */
   final void setUsable(boolean usable, long expectedRecoveryLSN, boolean sync, String sessionContext) {
      assert usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || usage == MinetraSegmentIf.SegmentUsage.DETACHABLE;
      if (usable != this.usable) {
         boolean isDuringRecovery = expectedRecoveryLSN > 0 || expectedRecoveryLSN < 0;
         boolean oldUsable = this.usable;
         LocalServer server = getServer();
         server.checkNotReadOnly();
         try (LockHandle lock = server.writeLock()) {
            // dequeue this segment from cleanup if it is becoming unusable
            if (isBoundTo(server.getNodeName()) && !usable && !isDuringRecovery) {
               if (version == VERSION_TREE) {
                  SegmentCleaner cleaner = server.getSegmentCleaner();
                  cleaner.dequeue((TreeSegment) this, true, sessionContext);
                  cleaner.runCleanup(server);
               }
            }
            this.usable = usable;
            if (server.isPrimary()) {
               byte[] log = isDuringRecovery ?
                  null
                  : BootstrapLogRecord.usableSegmentRecord(getDatabase().getName(), segmentId, usable);
               try {
                  getServer().writeLogRecords(expectedRecoveryLSN, new byte[][]{log});
               }
               catch (MinetraException exception) {
                  this.usable = oldUsable;
                  throw exception;
               }
            }
         }
         if (sync) {
            getServer().persistBootstrap(isDuringRecovery);
         }
         // After the lock is released, a bound node opens its files when the segment becomes
         // usable, or discards their cached pages and closes them when it becomes unusable.
         if (isBoundTo(server.getNodeName())) {
            if (usable) {
               for (DataFile datafile : getDataFiles()) {
                  datafile.open();
               }
            }
            else {
               for (DataFile datafile : getDataFiles()) {
                  getServer().getBufferPool().discardFilePages(datafile.getFileId());
                  getDatabase().getServer().closeDataFile(datafile);
               }
            }
         }
      }
   }

   /**
    * Not logged here. updateState clears it when a reserved READ_WRITE segment is set to
    * READ_WRITE again.
    */
   final void setReserved(boolean value) {
      this.reserved = value;
   }

   final boolean isReserved() {
      return reserved;
   }

   abstract boolean accept(TransactionSession session, ReportPrinter out);

   /**
    * Collect the contained pages to report potential inconsistency.
    *
    * @param dbPagesList A BasicPagesList used for recording the page owners
    * @param session
    */
   void collectPages(BasicPagesList dbPagesList, TransactionSession session) {
      // The subclass records its own pages first. A non-temporary segment then marks its segment
      // object page and, when that object names an index list, the list's pages, all under the
      // owner name segment id='<id>'.
      addPagesTo(dbPagesList, session);
      SegmentBase segmRef = session.getSegmentRef(getSuperPageId());
      if (segmRef.isTemporary()) {
         // temporary segments have no segment page reference
         return;
      }
      long segmObjPageRef = getSegmentPageRef(session);
      if (segmObjPageRef != 0) {
         String ownerName = describeOwner();
         StoredObject.checkAndSetDbPagesList(dbPagesList, segmObjPageRef, ownerName, session);
         LuceneIndexListSegment segmentObjectRef = session.getSegmentObjRef(segmRef);
         long realSegPageListPageRef = segmentObjectRef.getLIListId();
         if (realSegPageListPageRef != 0) {
            SearchIndexRegistry liListIndex = SearchIndexRegistry.open(session, realSegPageListPageRef);
            AbstractIndex realIndex = liListIndex.getConcurrentIndex();
            realIndex.addPagesToList(dbPagesList, ownerName, session);
         }
      }
   }

   abstract void addPagesTo(BasicPagesList dbPagesList, TransactionSession session);

   /**
    * Collect the contained pages for the given session.
    */
   abstract void addPagesToSession(BasicPagesList dbPagesList, Session newSession);

   /**
    * For consistency checks only.
    * @param pageRef The referencing page
    * @param info Supplementary information about the page
    * @return true if the page is owned by this segment
    */
   abstract boolean ownsPage(long pageRef, String info);

   /**
    * Synchronized on the segment. Each file's full page count, header included, must be marked in
    * dbPagesList, and gaps are reported under this segment's owner name.
    */
   synchronized void collectDataFilePages(BasicPagesList dbPagesList, String sessionContext) {
      for (DataFile dataFile : dataFiles) {
         int fileid = dataFile.getFileId();
         dbPagesList.verifyAllPagesMarked(fileid, dataFile.readPageCount(sessionContext), describeOwner());
      }
   }

   private String describeOwner() {
      return "segment id='" + getId() + '\'';
   }

   /**
    * A callback that is invoked for a page only while it is enabled.
    */
   abstract static class PageCallback {
      /**
       * setEnabled(false) silences onPage without removing the callback.
       */
      private boolean enabled = true;

      abstract void onPage(long pageid, byte[] data, Object userData);

      /**
       * Calls onPage only while enabled; a disabled callback ignores the page without error.
       */
      void dispatch(long pageid, byte[] data, Object userData) {
         if (enabled) {
            onPage(pageid, data, userData);
         }
      }

      /**
       * Set flag to indicate if subclass should perform its task upon each dispatch callback.
       * @param doTask
       */
      void setEnabled(boolean doTask) {
         this.enabled = doTask;
      }

      boolean isEnabled() {
         return enabled;
      }
   }

   /**
    * Holds a page id and whether that page exists.
    */
   static final class PageLookup {
      /**
       * Fields are neither final nor private, so a lookup can be refilled in place.
       */
      long pageId;

      boolean exists;

      PageLookup(long pageId, boolean exists) {
         this.pageId = pageId;
         this.exists = exists;
      }
   }

   /**
    * Damage the segment, use only for testing purposes.
    */
   public void corrupt(TransactionSession session, SegmentCorruptionType type, Object info) {
      // Test-only. Pending cleanup runs first unless asynchronous threads are suspended. Each type
      // is matched in turn, and a type with no case here goes to the subclass's corruptSegment.
      // The DOM and index cases expect a fixed layout: the first document under the root library's
      // first child, elements named TITLE, SPEECH, sField and test, and indexes with the ftitest
      // names.
      LocalServer s = session.getServer();
      if (!s.isAsyncThreadsSuspended()) {
         s.getSegmentCleaner().runCleanup(s);
      }
      if (type == SegmentCorruptionType.CORRUPT_LIBRARY_PAGE_OWNER) {
         //get a library root.
         DomLibrary r = session.getDatabase().getRootLibrary();
         long pid = r.getPageid();
         LatchTable.Latch pageLatch = s.getLatchTable().acquireWrite(pid);
         try {
            CachedPage pageImpl = session.getBufferPool().readPage(s, pid, session.getContext());
            byte[] rootData = pageImpl.acquireData();
            Page.setOwnerId(rootData, 17777777L);
         }
         finally {
            pageLatch.release();
         }
      } else if (type == SegmentCorruptionType.CORRUPT_INDEX_IN_SEGMENT) {
         SearchIndexRegistry list = session.getLuceneIndexList(new LocalSegment(this, session));
         String indexName = (String) info;
         // Every index in the segment's index list is opened from its page and slot, and each one
         // whose name equals info is damaged. This case returns without reaching corruptSegment.
         for (Long indexNodeid : list.getIndexNodeIds()) {
            long pid = StoredObject.getPageidFromPS(indexNodeid);
            int offset = StoredObject.getSlotFromPS(indexNodeid);
            Page page = session.getPage(pid);
            MinetraIndex minetraIndex = MinetraIndex.openIndex ( page, offset);
            if(minetraIndex.getName().equals(indexName)){
               ExternalIndex index = (ExternalIndex) minetraIndex.getIndexBase ();
               index.corruptIndexSegment(100000);
            }
         }
         return;
      } else if (type == SegmentCorruptionType.CORRUPT_VALUE_INDEX) {
         MinetraIndex valIndex = findIndex(session,"ftitest-value-index");
         valIndex.corruptKeyNoPage ();
      } else if (type == SegmentCorruptionType.CORRUPT_INDEX_CONFIG_DOC) {
         SearchIndexRegistry list = session.getLuceneIndexList(new LocalSegment(this, session));
         String indexName = (String) info;
         // Same scan as the index-in-segment case, but the index's configuration document is
         // damaged instead.
         for (Long indexNodeid : list.getIndexNodeIds()) {
            long pid = StoredObject.getPageidFromPS(indexNodeid);
            int offset = StoredObject.getSlotFromPS(indexNodeid);
            Page page = session.getPage(pid);
            MinetraIndex minetraIndex = MinetraIndex.openIndex ( page, offset);
            if(minetraIndex.getName().equals(indexName)){
               ExternalIndex index = (ExternalIndex) minetraIndex.getIndexBase ();
               index.corruptConfigDocument(100000);
            }
         }
         return;
      } else if (type == SegmentCorruptionType.CORRUPT_VALUE_INDEX2) {
         MinetraIndex valIndex = findIndex(session,"ftitest-value-index");
         valIndex.corruptKeyAtRoot ();
      } else if (type == SegmentCorruptionType.CORRUPT_VALUE_INDEX3) {
         MinetraIndex valIndex = findIndex(session,"ftitest-value-index");
         valIndex.corruptKeyAtOffset ();
      } else if (type == SegmentCorruptionType.CORRUPT_PATH_VALUE_INDEX) {
         MinetraIndex valIndex = findIndex(session,"ftitest-path-value-index");
         valIndex.corruptKeyAtRoot ();
      } else if (type == SegmentCorruptionType.CORRUPT_INDEX_LEAF_PAGE_NEXTPAGE_LINK
            || type == SegmentCorruptionType.CORRUPT_INDEX_LEAF_PAGE_PREVPAGE_LINK) {
         MinetraIndex valIndex = findIndex(session,"ftitest-value-index");
         // One method serves both link types; the boolean selects the next link when true and the
         // previous link otherwise.
         valIndex.corruptLeafPageNextLink (type == SegmentCorruptionType.CORRUPT_INDEX_LEAF_PAGE_NEXTPAGE_LINK);
      } else if (type == SegmentCorruptionType.CORRUPT_FTI_POSITIONS_INFO) {
         MinetraIndex ftiIndex = findIndex(session,"ftitest-fti-path-value-index");
         ftiIndex.corruptPositionsInfo ();
      } else if (type == SegmentCorruptionType.CORRUPT_DOM_PREV_LINK ||
            type == SegmentCorruptionType.CORRUPT_DOM_NEXT_LINK ||
            type == SegmentCorruptionType.CORRUPT_DOM_PARENT_LINK ||
            type == SegmentCorruptionType.CORRUPT_DOM_ELEMENT_PREFIX_CODE) {
         DomElement e = findElement(session,"TITLE");
         e.corruptNode(type);
      } else if (type == SegmentCorruptionType.CORRUPT_DOM_ATTR_OWNER_ELEM) {
         DomElement e = findElement(session,"SPEECH");
         DomAttr attr = e.getFirstAttr();
         attr.corruptNode(type);
      } else if (type == SegmentCorruptionType.CORRUPT_DOM_BLOB_NODE) {
         DomBlobNode blob = findBlobNode(session);
         blob.corruptNode(type);
      } else if (type == SegmentCorruptionType.CORRUPT_COMPRESSED_TEXT) {
         DomCompressedText text = findTextElement(session,"sField");
         text.corruptNode(type);
      } else if (type == SegmentCorruptionType.CORRUPT_DOM_NOTATION_NODE) {
         DomNode notationNode = findNotationOrEntity(session, true);
         if (notationNode == null)
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "there is no notation node for corruption");
         notationNode.corruptNode(type);
      } else if (type == SegmentCorruptionType.CORRUPT_DOM_ENTITY_NODE) {
         DomNode entityNode = findNotationOrEntity(session, false);
         if (entityNode == null)
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "there is no entity node for corruption");
         entityNode.corruptNode(type);
      } else if (type == SegmentCorruptionType.CORRUPT_DOM_ENTITY_REF_NODE) {
         DomNode node = findEntityRef(session, "test");
         node.corruptNode(type);
      } else if (type == SegmentCorruptionType.CORRUPT_DOM_NODE_VERSION_LIST) {
         // documents are versioned as a whole: no node carries a version list
         throw new MinetraException(MinetraException.INTERNAL_ERROR, "there is no node version list for corruption");
      }
      else {
         corruptSegment(session, type);
      }
   }

   private MinetraIndex findIndex(TransactionSession session, String name) {
      DomLibrary r = session.getDatabase ().getRootLibrary ();
      // Looks first in the index list of the first document under the root library's first child,
      // and if the name is not there, in that child's own list. It returns null when neither list
      // has the name.
      DomBasicLibraryChild n = (DomDocument) r.getFirstChild ().getFirstChild();
      MinetraIndexListIf l = n.getIndexList ();
      MinetraIndex index = (MinetraIndex) l.getIndex(name);
      if (index == null) {
         n = r.getFirstChild ();
         l = n.getIndexList ();
      }
      return (MinetraIndex) l.getIndex (name);
   }

   /**
    * Reads the first document under the root library's first child and returns the first element
    * with the given tag.
    */
   private DomElement findElement(TransactionSession session, String name) {
      DomLibrary r = session.getDatabase ().getRootLibrary ();
      DomBasicLibraryChild n = (DomDocument) r.getFirstChild ().getFirstChild();
      MinetraNodeListIf titles = ((DomDocument) n).getElementsByTagName (name);
      return (DomElement) titles.item (0);
   }

   private DomNode findEntityRef(TransactionSession session, String name) {
      DomElement e = findElement(session, name);
      // Takes the first element with the given tag and returns its first child of entity reference
      // type.
      return e.getFirstChildByType(MinetraNodeIf.ENTITY_REFERENCE_NODE);
   }

   private DomCompressedText findTextElement(TransactionSession session, String name) {
      DomLibrary r = session.getDatabase ().getRootLibrary ();
      DomBasicLibraryChild n = (DomDocument) r.getFirstChild ().getFirstChild();
      MinetraNodeListIf l = ((DomDocument) n).getElementsByTagName (name);
      DomElement eNode = (DomElement) l.item (0);
      // The element's first child is cast to DomCompressedText, so the first "sField" element must
      // start with compressed text or the cast fails.
      return (DomCompressedText) eNode.getFirstChild ();
   }

   private DomBlobNode findBlobNode(TransactionSession session) {
      DomLibrary r = session.getDatabase ().getRootLibrary ();
      // The first child of the root library's first child is cast directly to DomBlobNode.
      return (DomBlobNode) r.getFirstChild ().getFirstChild();
   }

   /**
    * Scans the doctype's notation map or entity map and returns the first entry of the requested
    * kind, or null. corrupt turns null into an INTERNAL_ERROR.
    */
   private DomNode findNotationOrEntity(TransactionSession session, boolean findNotation) {
      DomLibrary r = session.getDatabase ().getRootLibrary ();
      DomDocument n = (DomDocument) r.getFirstChild ().getFirstChild();
      DomNamedNodeMap m = findNotation ? n.getDoctype ().getNotations () : n.getDoctype ().getEntities ();
      for (int i = 0; i < m.getLength (); i++) {
         DomNode node = m.item (i);
         if (findNotation) {
            if (node instanceof DomNotation)
               return node;
         } else {
            if (node instanceof DomEntity)
               return node;
         }
      }
      return null;
   }

   abstract void corruptSegment(TransactionSession session, SegmentCorruptionType type);

   void fillSuperFree(byte[] superData) {
      // Every byte from offset 11 to the end of the buffer becomes 0xFF, and the first 11 bytes
      // keep their values.
      Arrays.fill(superData, 11, superData.length, (byte) 0xFF);
   }

   /**
    * Under the read lock it collects this segment first, then every detachable segment whose path
    * equals this path or lies below it. For example, with path "/lib", "/lib" and "/lib/x" match
    * while "/library" and "/li" do not. The linked set keeps this segment first and drops
    * duplicates, including this segment when the loop meets it again.
    */
   Collection<Segment> getSegmentsOnPath() {
      assert usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || usage == MinetraSegmentIf.SegmentUsage.DETACHABLE;
      assert libraryPath != null;
      LocalServer server = getServer();
      try (LockHandle lock = server.readLock()) {
         Collection<Segment> segments = Sets.newLinkedHashSet();
         segments.add(this);
         for (Segment seg : server.getAllSegments()) {
            if (seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT ||
                  seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
               String libPath = seg.getLibraryPath();
               if (libPath == null ||
                     libPath.length() < libraryPath.length() ||
                     !libPath.equals(libraryPath) && !libPath.startsWith(libraryPath + "/")) {
                  continue;
               }
               segments.add(seg);
            }
         }
         return segments;
      }
   }

   /**
    * Unlike getSegmentsOnPath, this takes only DETACHABLE_ROOT segments of this database that lie
    * strictly below the path. With path "/lib" the prefix is "/lib/", so "/lib/x" matches, while
    * "/lib/" alone is not longer than the prefix. This segment's own id always comes first.
    */
   Collection<String> getDescendantIds() {
      assert usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT;
      assert libraryPath != null;
      Collection<String> segmentIds = Sets.newLinkedHashSet();
      segmentIds.add(getId());
      try (LockHandle lock = getServer().readLock()) {
         String ancestorPrefix = libraryPath + "/";
         for (Segment libSegment : getDatabase().getSegments()) {
            if (libSegment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
               String path = libSegment.getLibraryPath();
               if (path != null && libSegment.getLibraryPath().length() > ancestorPrefix.length() &&
                     libSegment.getLibraryPath().startsWith(ancestorPrefix)) {
                  segmentIds.add(libSegment.getId());
               }
            }
         }
      }
      return segmentIds;
   }

   void syncServer() {
      getServer().checkpoint(false, null);
   }

   public int getVersion() {
      return version;
   }

   /**
    * Splits on '/' and drops empty parts, so "/a//b/" yields [a, b]. A null library path throws
    * NullPointerException.
    */
   Iterable<String> splitLibraryPath() {
      List<String> segments = com.google.common.collect.Lists.newArrayList();
      StringBuilder segmentId = new StringBuilder();
      String str = libraryPath;
      int length = str.length();
      for (int i = 0; i < length; i++) {
         char c = str.charAt(i);
         if (c == '/') {
            if (segmentId.length() != 0) {
               segments.add(segmentId.toString());
               segmentId.setLength(0);
            }
         }
         else {
            segmentId.append(c);
         }
      }
      if (segmentId.length() > 0) {
         segments.add(segmentId.toString());
      }
      return segments;
   }

   /**
    * The first file gets its super page reset, and each other file, from index 1 on, gets a fresh
    * file header.
    */
   public void resetAllSuperPages(TransactionSession session, boolean preAllocSecondPage) {
      resetSuperPage(session, preAllocSecondPage);
      for (int i = 1; i < dataFiles.size(); i++) {
         DataFile file = dataFiles.get(i);
         file.createHeader(session);
      }
   }

   boolean isBusy() {
      return busy;
   }

   public void setBusy(boolean value) {
      this.busy = value;
   }

   /**
    * Counts include each file's header page.
    */
   public void reportPageCounts(String sessionContext) {
      LocalServer server = getServer();
      for (DataFile dataFile : dataFiles) {
         long numPages = dataFile.readPageCount(sessionContext);
         server.reportPageCount(dataFile, numPages);
      }
   }

   public long getFirstFilePageCount(String sessionContext) {
      return getFirstDataFile().readPageCount(sessionContext);
   }

   /**
    * Sums the raw file page counts with headers included, unlike isPageCountConsistent, which
    * subtracts one per file. For example, two files of 100 and 50 pages give 150.
    */
   public long getTotalPageCount(String sessionContext) {
      long numPages = 0;
      for (DataFile dataFile : dataFiles) {
         numPages += dataFile.readPageCount(sessionContext);
      }
      return numPages;
   }

   /**
    * Under the write lock it fails if the target database already has the new id. Otherwise it
    * removes this segment from its old database, takes the new id and database, and registers
    * there. The record names the old database and id and the new ones. A failed log write runs the
    * same steps in reverse, and the bootstrap is persisted after the lock is released.
    */
   final void moveToDatabase(String databaseId, String id, long expectedRecoveryLSN) {
      boolean isDuringRecovery = expectedRecoveryLSN > 0;
      try (LockHandle lock = getServer().writeLock()) {
         Database2 db = getServer().getDatabaseOrFail(databaseId);
         if (db.getSegment(id) != null) {
            throw new MinetraException(MinetraException.INVALID_NEW_SEGMENT_ID, "New segment ID already exists: " + id);
         }
         String oldSegmentId = segmentId;
         Database2 oldDatabase = database;
         database.removeSegment(this);
         segmentId = id;
         database = db;
         database.replaceSegment(this);
         if (getServer().isPrimary()) {
            byte[] log = null;
            try {
               log = isDuringRecovery ? null : BootstrapLogRecord.renameSegmentRecord(oldDatabase.getName(), oldSegmentId, databaseId, id);
               getServer().writeLogRecords(expectedRecoveryLSN, new byte[][]{log});
            }
            catch (MinetraException ex) {
               database.removeSegment(this);
               segmentId = oldSegmentId;
               database = oldDatabase;
               database.replaceSegment(this);
               throw ex;
            }
         }
      }
      getServer().persistBootstrap(isDuringRecovery);
   }
}
