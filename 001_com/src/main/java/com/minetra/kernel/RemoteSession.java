package com.minetra.kernel;

import java.lang.annotation.Annotation;
import com.minetra.core.Loggers;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import com.google.common.collect.Maps;
import com.google.common.collect.ObjectArrays;
import com.google.common.collect.Sets;
import com.minetra.core.MinetraVersion;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Iterator;
import java.util.LinkedHashSet;
import com.minetra.util.interfaces.IterableIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import java.util.BitSet;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import com.minetra.util.Pair;
import com.minetra.xDB_10_3_0.GlobalXid;
import java.util.ArrayList;
import javax.transaction.xa.Xid;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.util.BaseIterator;
import java.net.SocketAddress;
import com.minetra.util.Iterators2;
import java.util.Arrays;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.trace.RPCTracer;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomLibrary;
import com.minetra.error.Assert;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import com.minetra.core.index.ExternalIndex;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import java.util.List;
import java.util.UUID;
import java.io.DataInput;
import com.google.common.base.Predicate;
import com.minetra.core.index.EmptyIndexes;
import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.IndexResults;
import com.minetra.core.index.fts.TokenSource2;
import com.minetra.trace.aspects.RPCTracing;
import org.aspectj.runtime.internal.Conversions;
import com.minetra.core.util.ArrayListLong;
import com.minetra.util.ReportPrinter;
import com.minetra.core.util.BasicPagesList;
import com.minetra.core.PageIds;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.dom.DomDocument;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.xquery.pathexpr.debug.ExternalOptimizerDebug;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.dom.AbstractNode;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import javax.net.ssl.SSLSocket;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import java.util.HashMap;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;
import com.minetra.trace.RPCTracingConfig;
import com.minetra.trace.RPCTracingFormat;
import com.minetra.trace.RPCTracingMode;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.minetra.util.SegmentListMap;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;


/**
 * Final session class whose static initializer builds one AspectJ join-point static part for each
 * advised method. Every signature string below names com.minetra.kernel.RemoteSession as the
 * declaring type. Renaming or moving the class therefore means editing all of those strings as
 * well as the Class.forName argument, or initialization fails.
 */
public final class RemoteSession extends Session implements LineProtocol {

    /**
     * Assigned as the very last step of the static initializer. If any earlier step throws,
     * initialization fails and the logger is never available to any instance.
     */
    private static final Logger LOGGER;
    /**
     * Read once, during class initialization, from the assertion status the class loader gives
     * this class. True means assertions are disabled for RemoteSession. Enabling or disabling
     * assertions for the class afterwards does not change this value.
     */
    private static final boolean assertionsOff;
    /**
     * Each JoinPoint.StaticPart describes one advised method: its kind, signature and source
     * location. It holds no per-call state, so one instance is built here and shared by every call
     * and every session. The fields are blank finals, so each must be assigned exactly once,
     * inside the static block.
     */
    private static final JoinPoint.StaticPart tjpRequestInitializeInternal;
    private static final JoinPoint.StaticPart tjpRequestClearInterruptStatus;
    private static final JoinPoint.StaticPart tjpRequestReinitializeInterruptStatus;
    private static final JoinPoint.StaticPart tjpRetrievePageSize;
    private static final JoinPoint.StaticPart tjpRequestAuthenticate;
    private static final JoinPoint.StaticPart tjpRequestAllocateOwner;
    private static final JoinPoint.StaticPart tjpRequestAllocateSegment;
    private static final JoinPoint.StaticPart tjpRequestRelease;
    private static final JoinPoint.StaticPart tjpRequestReadPage;
    private static final JoinPoint.StaticPart tjpRequestCheckPage;
    private static final JoinPoint.StaticPart tjpRequestLock;
    private static final JoinPoint.StaticPart tjpRequestFlushWritable;
    private static final JoinPoint.StaticPart tjpRetrieveDatabaseRefForPageid;
    private static final JoinPoint.StaticPart tjpGetSegments;
    private static final JoinPoint.StaticPart tjpGetReservedSegments;
    private static final JoinPoint.StaticPart tjpRequestRemoveReservedSegments;
    private static final JoinPoint.StaticPart tjpRequestGetSegmentListId;
    private static final JoinPoint.StaticPart tjpGetAllLibraries;
    private static final JoinPoint.StaticPart tjpGetDatabaseName;
    private static final JoinPoint.StaticPart tjpRenameDatabase;
    private static final JoinPoint.StaticPart tjpDoBegin;
    private static final JoinPoint.StaticPart tjpDoCheckpointInternal;
    private static final JoinPoint.StaticPart tjpRequestCommitTransaction;
    private static final JoinPoint.StaticPart tjpRequestRollbackTransaction;
    private static final JoinPoint.StaticPart tjpEndIndexPluginSessionsRemote;
    private static final JoinPoint.StaticPart tjpDoJaasConnect;
    private static final JoinPoint.StaticPart tjpCreateSegmentInternal;
    private static final JoinPoint.StaticPart tjpCreateTemporaryDataSegmentInternal;
    private static final JoinPoint.StaticPart tjpRequestCloneSession;
    private static final JoinPoint.StaticPart tjpGetWaitOption;
    private static final JoinPoint.StaticPart tjpRequestSetWaitOption;
    private static final JoinPoint.StaticPart tjpRequestSetXaOption;
    private static final JoinPoint.StaticPart tjpGetXaOption;
    private static final JoinPoint.StaticPart tjpRequestSetWaitInPreparedStateTimeout;
    private static final JoinPoint.StaticPart tjpGetWaitInPreparedStateTimeout;
    private static final JoinPoint.StaticPart tjpGetPreparedXaTransactionsXids;
    private static final JoinPoint.StaticPart tjpCommitRecoveredXaTransactionsXids;
    private static final JoinPoint.StaticPart tjpRollbackRecoveredXaTransactionsXids;
    private static final JoinPoint.StaticPart tjpForgetRecoveredXaTransactionsXids;
    private static final JoinPoint.StaticPart tjpRequestSetReadOnlyMode;
    private static final JoinPoint.StaticPart tjpRequestInterruptLockWait;
    private static final JoinPoint.StaticPart tjpGetUpdateTimeStamp;
    private static final JoinPoint.StaticPart tjpRequestWaitForTimeStamp;
    private static final JoinPoint.StaticPart tjpRequestCreateDatabase;
    private static final JoinPoint.StaticPart tjpRequestDeleteDatabase;
    private static final JoinPoint.StaticPart tjpGetDatabaseNames;
    private static final JoinPoint.StaticPart tjpGetLicenseKey;
    private static final JoinPoint.StaticPart tjpGetLoginTicket;
    private static final JoinPoint.StaticPart tjpHasDatabase;
    private static final JoinPoint.StaticPart tjpRequestSetSuperUserPassword;
    private static final JoinPoint.StaticPart tjpRequestSetLicenseKey;
    private static final JoinPoint.StaticPart tjpDoGetDatabase;
    private static final JoinPoint.StaticPart tjpRequestGetFileName;
    private static final JoinPoint.StaticPart tjpRequestMaxFileSize;
    private static final JoinPoint.StaticPart tjpRequestSetMaxFileSize;
    private static final JoinPoint.StaticPart tjpAddFileToSegmentInternal;
    private static final JoinPoint.StaticPart tjpGetDefaultFileOfSegment;
    private static final JoinPoint.StaticPart tjpRequestGetFiles;
    private static final JoinPoint.StaticPart tjpRequestFreeSpaceSegment;
    private static final JoinPoint.StaticPart tjpDeleteSegmentInternal;
    private static final JoinPoint.StaticPart tjpGetSegmentId;
    private static final JoinPoint.StaticPart tjpIsTemporarySegment;
    private static final JoinPoint.StaticPart tjpRequestGetCurrentFileSize;
    private static final JoinPoint.StaticPart tjpGetKeepLogFiles;
    private static final JoinPoint.StaticPart tjpRequestSetKeepLogFiles;
    private static final JoinPoint.StaticPart tjpRequestBackupLibrary;
    private static final JoinPoint.StaticPart tjpRequestBackup1;
    private static final JoinPoint.StaticPart tjpRequestBackup2;
    private static final JoinPoint.StaticPart tjpRequestRegisterReplicator;
    private static final JoinPoint.StaticPart tjpGetReplicators;
    private static final JoinPoint.StaticPart tjpRequestShutdown;
    private static final JoinPoint.StaticPart tjpRequestSuspendDiskWrites;
    private static final JoinPoint.StaticPart tjpRequestGetSegmentForFileid;
    private static Annotation annoRequestGetSegmentForFileid;
    private static final JoinPoint.StaticPart tjpRequestIsRepairMode;
    private static Annotation annoRequestIsRepairMode;
    private static final JoinPoint.StaticPart tjpRequestCloseErrorChannel;
    private static Annotation annoRequestCloseErrorChannel;
    private static final JoinPoint.StaticPart tjpRequestGetTicketParaphrase;
    private static Annotation annoRequestGetTicketParaphrase;
    private static final JoinPoint.StaticPart tjpRequestGetEncryptedSuperUserPassword;
    private static Annotation annoRequestGetEncryptedSuperUserPassword;
    private static final JoinPoint.StaticPart tjpRequestGetNamebaseCacheGeneration;
    private static Annotation annoRequestGetNamebaseCacheGeneration;
    private static final JoinPoint.StaticPart tjpRequestIndexInConstructionUpdateToBackLog;
    private static Annotation annoRequestIndexInConstructionUpdateToBackLog;
    private static final JoinPoint.StaticPart tjpRequestIndexInConstructionUpdateFromBackLog;
    private static Annotation annoRequestIndexInConstructionUpdateFromBackLog;
    private static final JoinPoint.StaticPart tjpRequestIndexInConstructionGetNextBatch;
    private static Annotation annoRequestIndexInConstructionGetNextBatch;
    private static final JoinPoint.StaticPart tjpRequestIndexInConstructionRelease;
    private static Annotation annoRequestIndexInConstructionRelease;
    private static final JoinPoint.StaticPart tjpRequestSegListCacheKeyExists;
    private static Annotation annoRequestSegListCacheKeyExists;
    private static final JoinPoint.StaticPart tjpRequestSegListCacheFetch;
    private static Annotation annoRequestSegListCacheFetch;
    private static final JoinPoint.StaticPart tjpRequestSegListCacheUpdate;
    private static Annotation annoRequestSegListCacheUpdate;
    private static final JoinPoint.StaticPart tjpRequestSegListCacheFindKey;
    private static Annotation annoRequestSegListCacheFindKey;
    private static final JoinPoint.StaticPart tjpRequestLibraryChangeSegmentsLibraryPath;
    private static Annotation annoRequestLibraryChangeSegmentsLibraryPath;
    private static final JoinPoint.StaticPart tjpRequestLibrarySetSegmentsLibraryId;
    private static Annotation annoRequestLibrarySetSegmentsLibraryId;
    private static final JoinPoint.StaticPart tjpRequestDetachSegments;
    private static Annotation annoRequestDetachSegments;
    private static final JoinPoint.StaticPart tjpRequestExternalIndexIsCompressionMappingMergeable;
    private static Annotation annoRequestExternalIndexIsCompressionMappingMergeable;
    private static final JoinPoint.StaticPart tjpRequestRegisterModifiedSegment;
    private static Annotation annoRequestRegisterModifiedSegment;

    // Join-point handles for the remote request methods, plus the logger.
    static
    {
        // Every step runs inside one try. A ClassNotFoundException from Class.forName, a bad
        // signature string or any other Throwable therefore leaves through the single catch. When
        // a static initializer ends by throwing, the JVM marks the class as failed. Later uses
        // then raise NoClassDefFoundError instead of running this block again.
        try {
            // Class.forName names the class being initialized. The JVM hands back the class
            // already in progress on this thread and does not start this block a second time. The
            // file name string is only what the join points report as their source file. It must
            // be kept equal to the real file name for those locations to be meaningful.
            Factory factory = new Factory("RemoteSession.java", Class.forName("com.minetra.kernel.RemoteSession"));
            // The makeMethodSig arguments are, in order: modifiers as a hexadecimal
            // java.lang.reflect.Modifier mask ("2" private, "1" public, "0" package-private),
            // method name, declaring type, parameter types, parameter names, declared exceptions
            // and return type. Types, names and exceptions are lists where each entry ends with a
            // colon. An empty string means none. The trailing number passed to makeSJP is the
            // source position reported with the join point. "method-execution" means the join
            // point is the running of the method body itself, not a call site.
            tjpRequestInitializeInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestInitializeInternal", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "boolean"), 220);
            // The assignments do not follow the field declaration order, and they need not. Each
            // blank final just has to be assigned once on the path that completes normally.
            // Assigning the same field twice would not compile.
            tjpRequestClearInterruptStatus = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestClearInterruptStatus", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "void"), 405);
            // Worked example: types "long:int:" with names "ownerId:lockType:" pair up by
            // position. They describe boolean requestLock(long ownerId, int lockType) throws
            // IOException. Adding a parameter means appending one entry, with its trailing colon,
            // to both lists at the same position.
            tjpRequestLock = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestLock", "com.minetra.kernel.RemoteSession", "long:int:", "ownerId:lockType:", "java.io.IOException:", "boolean"), 757);
            // Array types use JVM names: "[J" is long[]. The Java source spelling "long[]" is not
            // what these strings expect.
            tjpRequestCreateConcurrentNamebase = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCreateConcurrentNamebase", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "java.io.IOException:", "[J"), 3787);
            tjpRequestConcurrentNamebaseGetCodeForName = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebaseGetCodeForName", "com.minetra.kernel.RemoteSession", "long:java.lang.String:boolean:", "rootpage:name:assignWhenMissing:", "java.io.IOException:", "int"), 3815);
            tjpRequestConcurrentNamebaseGetNameForCode = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebaseGetNameForCode", "com.minetra.kernel.RemoteSession", "long:int:", "rootpage:code:", "java.io.IOException:", "java.lang.String"), 3837);
            tjpRequestConcurrentNamebaseReleasePages = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebaseReleasePages", "com.minetra.kernel.RemoteSession", "long:", "rootpage:", "java.io.IOException:", "void"), 3858);
            tjpRequestConcurrentNamebaseGetStoragePages = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebaseGetStoragePages", "com.minetra.kernel.RemoteSession", "long:", "rootpage:", "java.io.IOException:", "int"), 3876);
            tjpRequestConcurrentNamebaseGetNumEntries = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebaseGetNumEntries", "com.minetra.kernel.RemoteSession", "long:", "rootpage:", "java.io.IOException:", "int"), 3895);
            // Modifier "0" marks a package-private method. The empty exceptions string means the
            // method declares no checked exceptions. Parameter types are always fully qualified,
            // as in com.minetra.util.CCheckerPrintWriter.
            tjpCheckNamebaseOwnerPagesOwner = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkNamebaseOwnerPagesOwner", "com.minetra.kernel.RemoteSession", "long:com.minetra.util.CCheckerPrintWriter:java.lang.String:", "rootpage:pw:ownerName:", "", "boolean"), 3937);
            tjpCheckConcurrentIndexPagesOwner = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkConcurrentIndexPagesOwner", "com.minetra.kernel.RemoteSession", "long:com.minetra.util.CCheckerPrintWriter:java.lang.String:", "rootpage:pw:ownerName:", "", "boolean"), 3963);
            tjpRequestConcurrentNamebasePagesList = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebasePagesList", "com.minetra.kernel.RemoteSession", "long:java.util.List:", "rootpage:pages:", "java.io.IOException:", "void"), 4019);
            // Two methods can share the same parameter list (segm, dbRef, dbPagesList) and still
            // get separate static parts. The method name is what tells them apart.
            tjpMarkFreePagesList = factory.makeSJP("method-execution", factory.makeMethodSig("1", "markFreePagesList", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.kernel.DatabaseImpl:com.minetra.core.util.BasicPagesList:", "segm:dbRef:dbPagesList:", "", "void"), 4031);
            tjpRequestFlushWritable = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestFlushWritable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.PageImpl:boolean:", "pageImpl:updated:", "java.io.IOException:", "void"), 785);
            tjpMarkAdministrationPagesList = factory.makeSJP("method-execution", factory.makeMethodSig("1", "markAdministrationPagesList", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.kernel.DatabaseImpl:com.minetra.core.util.BasicPagesList:", "segm:dbRef:dbPagesList:", "", "void"), 4036);
            tjpHasRegisteredReplicator = factory.makeSJP("method-execution", factory.makeMethodSig("0", "hasRegisteredReplicator", "com.minetra.kernel.RemoteSession", "", "", "", "boolean"), 4110);
            // Arrays of object types are written as "[L", then the binary class name, then ";".
            // "[Ljava.lang.String;" is String[]. The semicolon is part of the type, and the colon
            // after it ends the list entry.
            tjpGetReplicationMasterAndId = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getReplicationMasterAndId", "com.minetra.kernel.RemoteSession", "", "", "", "[Ljava.lang.String;"), 4122);
            tjpRequestStatisticsGetKeys = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestStatisticsGetKeys", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "java.util.Set"), 4147);
            tjpRequestGetStatistic = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetStatistic", "com.minetra.kernel.RemoteSession", "java.lang.String:", "key:", "java.io.IOException:", "long"), 4159);
            tjpRequestSetStatistic = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetStatistic", "com.minetra.kernel.RemoteSession", "java.lang.String:long:", "key:newValue:", "java.io.IOException:", "long"), 4193);
            tjpGetStoreStackTraceInLock = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getStoreStackTraceInLock", "com.minetra.kernel.RemoteSession", "", "", "", "boolean"), 4228);
            tjpRequestSetStoreStackTraceInLock = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetStoreStackTraceInLock", "com.minetra.kernel.RemoteSession", "boolean:", "storeStackTraceInLock:", "java.io.IOException:", "void"), 4239);
            // Modifier "1" is public. Changing a method's visibility without changing this mask
            // makes the signature report the wrong modifiers.
            tjpGetSessionName = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSessionName", "com.minetra.kernel.RemoteSession", "", "", "", "java.lang.String"), 4277);
            tjpRequestSetSessionName = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSessionName", "com.minetra.kernel.RemoteSession", "java.lang.String:", "name:", "java.io.IOException:", "void"), 4288);
            tjpRetrieveDatabaseRefForPageid = factory.makeSJP("method-execution", factory.makeMethodSig("0", "retrieveDatabaseRefForPageid", "com.minetra.kernel.RemoteSession", "long:", "pageid:", "", "com.minetra.kernel.DatabaseImpl"), 811);
            tjpRequestCheckCleanliness = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestCheckCleanliness", "com.minetra.kernel.RemoteSession", "boolean:", "objectLevel:", "", "void"), 4318);
            tjpRequestWaitForSegmentCleanerEmptyQueue = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestWaitForSegmentCleanerEmptyQueue", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 4331);
            tjpRequestExternalIndexCreation = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexCreation", "com.minetra.kernel.RemoteSession", "com.minetra.lucene.LIContext:java.lang.String:long:", "liCtx:rootSegment:ownerid:", "java.io.IOException:", "void"), 4451);
            // Six types pair with six names in order: SegmentBase segment, Collection tree, long
            // nodeID, boolean noLogging, int indexOptions, LIContext liCtx. Generic type arguments
            // are never written. A java.util.Collection parameter appears only as its raw type.
            tjpRequestExternalIndexAddKeys = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexAddKeys", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.util.Collection:long:boolean:int:com.minetra.lucene.LIContext:", "segment:tree:nodeID:noLogging:indexOptions:liCtx:", "java.io.IOException:", "void"), 4482);
            tjpRequestExternalIndexAddIndex = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexAddIndex", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.kernel.SegmentBase:com.minetra.lucene.LIContext:com.minetra.lucene.LIContext:", "segment:segment2:liCtx:liCtx2:", "java.io.IOException:", "void"), 4509);
            tjpRequestExternalIndexCloseAllOnSegment = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexCloseAllOnSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segmentRef:", "java.io.IOException:", "void"), 4532);
            // Nested types use the binary name with '$', as in
            // LineProtocol$ExternalIndexSecondaryCode. The dotted source form would not resolve
            // when the type string is turned back into a class.
            tjpExternalIndexOverloadedRequest = factory.makeSJP("method-execution", factory.makeMethodSig("2", "externalIndexOverloadedRequest", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.kernel.LineProtocol$ExternalIndexSecondaryCode:com.minetra.lucene.LIContext:", "segment:b:liCtx:", "", "long"), 4664);
            // This is the longest list: nine types and nine names. Dropping or inserting an entry
            // in only one of the two lists shifts every later name onto the wrong type.
            tjpRequestExecuteExternalIndexQuery = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExecuteExternalIndexQuery", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean:java.util.List:java.util.List:java.util.List:int:com.minetra.lucene.interfaces.ExternalOptimizerDebugIf:boolean:com.minetra.lucene.LIContext:", "segment:needScore:conditions:clauses:indexPathsValues:resultsWindowSize:debug:needParallelism:liCtx:", "java.io.IOException:", "com.minetra.core.index.OidWithScoreIterator"), 4727);
            tjpRequestIndexNextValueWithScore = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIndexNextValueWithScore", "com.minetra.kernel.RemoteSession", "int:boolean:", "id:needScore:", "java.io.IOException:", "com.minetra.kernel.RemoteIndexQueryIterator$Values"), 4780);
            tjpRequestExternalIndexRemoveKeys = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestExternalIndexRemoveKeys", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.util.Collection:long:int:com.minetra.lucene.LIContext:", "segment:tree:value:indexOptions:liCtx:", "java.io.IOException:", "void"), 4803);
            // A return type from this code base's own interfaces, such as IterableIterator, is
            // written by its full package name, just like parameters.
            tjpGetSegments = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:", "database:", "", "com.minetra.util.interfaces.IterableIterator"), 857);
            tjpRequestExternalIndexSetFinalMergeSchedule = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexSetFinalMergeSchedule", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String:com.minetra.lucene.LIContext:", "segment:schedule:liCtx:", "java.io.IOException:", "void"), 4858);
            tjpRequestExternalIndexSetFinalMergeNoLogging = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexSetFinalMergeNoLogging", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.lucene.LIContext:com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf$MergeLoggingOptions:", "segment:liCtx:value:", "java.io.IOException:", "void"), 4893);
            tjpRequestExternalIndexAskRequest = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestExternalIndexAskRequest", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String:java.lang.Object:com.minetra.lucene.LIContext:boolean:", "segment:path:request:liCtx:checkConsistency:", "java.io.IOException:", "void"), 4903);
            tjpRequestExternalIndexConfig = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestExternalIndexConfig", "com.minetra.kernel.RemoteSession", "com.minetra.lucene.LIContext:", "liCtx:", "java.io.IOException:", "com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf"), 4915);
            tjpRequestExternalIndexRemoveSubpath = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexRemoveSubpath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String:com.minetra.lucene.LIContext:boolean:", "segment:path:liCtx:checkConsistency:", "java.io.IOException:", "void"), 4923);
            tjpRequestExternalIndexIsCorrupt = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexIsCorrupt", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.lucene.LIContext:", "segment:liCtx:", "java.io.IOException:", "boolean"), 4946);
            // Parameter names are copied exactly as the method declares them, spelling included,
            // because they are what the signature reports as parameter names.
            tjpRequestLibraryIndexStatistics = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestLibraryIndexStatistics", "com.minetra.kernel.RemoteSession", "long:boolean:java.util.List:com.minetra.util.CCheckerPrintWriter:", "libPs:recurisve:statisticsOptionsWithParams:printWriter:", "", "void"), 4992);
            tjpRequestExternalIndexCheckConsistency = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexCheckConsistency", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.util.Set:com.minetra.util.CCheckerPrintWriter:int:boolean:com.minetra.lucene.LIContext:", "segment:acceptedNodeTypes:pw:indexOptions:basicCheck:liCtx:", "java.io.IOException:", "boolean"), 5047);
            tjpRequestSetSegmentUsage = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSegmentUsage", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage:", "segment:usage:", "", "void"), 5067);
            tjpRequestSetSegmentState = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSegmentState", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.core.interfaces.MinetraSegmentIf$SegmentState:", "segment:state:", "", "void"), 5100);
            tjpGetReservedSegments = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getReservedSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:", "database:", "", "com.minetra.util.interfaces.IterableIterator"), 877);
            tjpGetSegmentUsage = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getSegmentUsage", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage"), 5133);
            tjpRequestGetDetachableLibraryPageId = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetDetachableLibraryPageId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "java.io.IOException:", "long"), 5157);
            tjpRequestIsEmptyAndLuceneIndexDeleted = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIsEmptyAndLuceneIndexDeleted", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "java.io.IOException:", "boolean"), 5186);
            tjpRequestSetDetachableLibraryPageId = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetDetachableLibraryPageId", "com.minetra.kernel.RemoteSession", "long:", "pageid:", "java.io.IOException:", "void"), 5205);
            tjpRequestUpgradeSegmentRefIfNecessary = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestUpgradeSegmentRefIfNecessary", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean:", "segment:newSession:", "java.io.IOException:", "void"), 5212);
            tjpRequestDetachSegment = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestDetachSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean:", "segment:isDetachPoint:", "", "void"), 5221);
            tjpRequestAttachSegment = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestAttachSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean:boolean:boolean:java.lang.String:", "segment:requireDetachPoint:alreadyDetached:forced:binding:", "", "java.lang.String"), 5247);
            tjpGetSegmentState = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getSegmentState", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentState"), 5292);
            tjpGetBindingNodeForSegment = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getBindingNodeForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "", "java.lang.String"), 5305);
            tjpGetBindingNodes = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getBindingNodes", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "", "java.util.Collection"), 5319);
            // Here the modifier is "2" and the exception list is empty. Private methods need not
            // declare IOException, so the two columns vary independently.
            tjpRequestRemoveReservedSegments = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRemoveReservedSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.lang.String:boolean:", "database:libraryPath:returnSegments:", "", "java.util.Collection"), 910);
            tjpRequestChangeBindingForSegment = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestChangeBindingForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String:", "segment:nodeName:", "", "void"), 5337);
            tjpRequestAddBindingForSegment = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestAddBindingForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String:", "segment:nodeName:", "", "void"), 5370);
            tjpRequestRemoveBindingForSegment = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestRemoveBindingForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String:", "segment:nodeName:", "", "void"), 5403);
            tjpRequestResumeNewReadOnlyTransactions = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestResumeNewReadOnlyTransactions", "com.minetra.kernel.RemoteSession", "long:java.lang.String:", "transactionId:detachPoint:", "java.io.IOException:", "void"), 5465);
            tjpRequestSuspendNewReadOnlyTransactions = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSuspendNewReadOnlyTransactions", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "void"), 5492);
            tjpRequestSwitchLogInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSwitchLogInternal", "com.minetra.kernel.RemoteSession", "long:", "lsn:", "java.io.IOException:", "void"), 5523);
            tjpRequestAddressForNodeInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAddressForNodeInternal", "com.minetra.kernel.RemoteSession", "java.lang.String:boolean:", "nodeName:ssl:", "java.io.IOException:", "java.lang.String"), 5551);
            tjpRequestSegmentAccessInfoInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSegmentAccessInfoInternal", "com.minetra.kernel.RemoteSession", "int:com.minetra.kernel.SegmentBase:", "fileid:segmentRef:", "java.io.IOException:", "com.minetra.kernel.SegmentAccessInfo"), 5571);
            tjpRequestNodeNameSet = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestNodeNameSet", "com.minetra.kernel.RemoteSession", "", "", "", "java.util.Set"), 5632);
            tjpRequestBeginTransaction = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestBeginTransaction", "com.minetra.kernel.RemoteSession", "java.lang.String:", "node:", "java.io.IOException:", "long"), 5741);
            tjpRequestGetSegmentListId = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetSegmentListId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "java.io.IOException:", "long"), 952);
            tjpRequestGetCheckpointData = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestGetCheckpointData", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "com.minetra.kernel.CheckpointData"), 5851);
            tjpRequestGetNextLSN = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestGetNextLSN", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "long"), 5880);
            tjpRequestGetGloballyOldestUndoLSN = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetGloballyOldestUndoLSN", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "long"), 5918);
            tjpRequestTruncateLog = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestTruncateLog", "com.minetra.kernel.RemoteSession", "long:", "truncateLSN:", "java.io.IOException:", "void"), 5943);
            tjpRequestForceLog = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestForceLog", "com.minetra.kernel.RemoteSession", "long:", "lsn:", "java.io.IOException:", "void"), 5968);
            tjpRequestAddNode = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAddNode", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:int:java.lang.String:", "nodeName:host:port:logPath:", "", "void"), 6136);
            tjpRequestRemoveNode = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRemoveNode", "com.minetra.kernel.RemoteSession", "java.lang.String:", "nodeName:", "", "void"), 6180);
            tjpRequestUpdateNode = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestUpdateNode", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:int:java.lang.String:", "nodeName:host:port:logPath:", "", "void"), 6253);
            tjpGetAllNodeServerInfo = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getAllNodeServerInfo", "com.minetra.kernel.RemoteSession", "", "", "", "java.util.List"), 6292);
            // Five boolean parameters in a row can only be told apart by their names in the names
            // list. Their order must match the method's declaration exactly.
            tjpRequestCheckAndSetUsageForLibraryCreation = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCheckAndSetUsageForLibraryCreation", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean:boolean:boolean:boolean:boolean:java.lang.String:", "segment:detachable:isParentDetachable:isParentOnDetachableSeg:inParent:notInAncestor:parentSegId:", "java.io.IOException:", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage"), 6386);
            tjpGetAllLibraries = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAllLibraries", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.lang.String:", "database:nodeName:", "", "java.util.Collection"), 962);
            tjpRequestCheckAndSetUsageForChildSegmentSetting = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCheckAndSetUsageForChildSegmentSetting", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean:boolean:boolean:boolean:boolean:java.lang.String:", "segment:detachable:isOnDetachableSeg:inSelf:hasAncestor:inAncestor:parentId:", "java.io.IOException:", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage"), 6441);
            tjpGetLibraryPath = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getLibraryPath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "", "java.lang.String"), 6494);
            tjpRequestSetLibraryPath = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetLibraryPath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String:", "segment:libraryPath:", "", "void"), 6520);
            tjpGetLibraryId = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getLibraryId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "", "long"), 6538);
            tjpRequestSetLibraryId = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetLibraryId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:long:", "segment:libraryId:", "", "void"), 6564);
            tjpSetDebugMode = factory.makeSJP("method-execution", factory.makeMethodSig("0", "setDebugMode", "com.minetra.kernel.RemoteSession", "boolean:", "value:", "", "void"), 6578);
            tjpCreateCheckpoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "createCheckpoint", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 6590);
            tjpDestroyCheckpointer = factory.makeSJP("method-execution", factory.makeMethodSig("0", "destroyCheckpointer", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 6601);
            // Raw java.util.Set and java.util.HashMap appear without type arguments. The return
            // type is another nested type, written with '$'.
            tjpCheckLibraryConsistency = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkLibraryConsistency", "com.minetra.kernel.RemoteSession", "com.minetra.dom.interfaces.MinetraLibraryIf:com.minetra.kernel.DatabaseImpl:java.util.Set:java.util.HashMap:", "lib:database:checkOptions:printWriters:", "", "com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf$ConsistencyCheckerResult"), 6620);
            tjpCheckDatabaseConsistency = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkDatabaseConsistency", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.util.Set:java.util.HashMap:", "database:checkOptions:printWriters:", "", "com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf$ConsistencyCheckerResult"), 6641);
            tjpGetDatabaseName = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getDatabaseName", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:", "database:", "", "java.lang.String"), 987);
            tjpCheckSegmentAdministrationStructures = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkSegmentAdministrationStructures", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.lang.String:com.minetra.util.CCheckerPrintWriter:", "database:segmId:pw:", "", "boolean"), 6694);
            // Segment$SegmentCorruptionType is a nested type of Segment in this package. Its
            // binary name needs the '$' like any other nested type.
            tjpRequestCorruptSegment = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCorruptSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.lang.String:com.minetra.kernel.Segment$SegmentCorruptionType:java.lang.Object:", "database:segmId:corruptionType:param:", "", "void"), 6735);
            tjpIsTreeSegmentQueueEmpty = factory.makeSJP("method-execution", factory.makeMethodSig("0", "isTreeSegmentQueueEmpty", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.lang.String:", "database:segmId:", "", "boolean"), 6752);
            tjpRequestSkipWritableCheck = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSkipWritableCheck", "com.minetra.kernel.RemoteSession", "boolean:", "skip:", "java.io.IOException:", "void"), 6779);
            tjpIsSegmentUsable = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isSegmentUsable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.RemoteSegment:", "segment:", "", "boolean"), 6825);
            tjpRequestSetSegmentUsable = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSegmentUsable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.RemoteSegment:boolean:", "segment:usable:", "", "void"), 6859);
            tjpGetAllUnusableLibraries = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAllUnusableLibraries", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:", "database:", "", "java.util.Collection"), 6881);
            tjpGetAllUnusableExternalIndexesInternal = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAllUnusableExternalIndexesInternal", "com.minetra.kernel.RemoteSession", "", "", "", "java.util.Collection"), 6901);
            tjpRequestSetExternalIndexState = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetExternalIndexState", "com.minetra.kernel.RemoteSession", "java.util.Collection:com.minetra.core.interfaces.MinetraSegmentIf$SegmentState:java.util.Map:", "segments:newState:oldStates:", "", "void"), 6946);
            tjpRequestCloseExternalIndexes = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCloseExternalIndexes", "com.minetra.kernel.RemoteSession", "java.util.Collection:java.lang.String:java.lang.String:", "segments:include:exclude:", "", "void"), 6985);
            tjpRenameDatabase = factory.makeSJP("method-execution", factory.makeMethodSig("0", "renameDatabase", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.lang.String:", "database:newDatabaseName:", "", "void"), 1002);
            // Library types are named the same way as JDK types. This return type is Guava's
            // com.google.common.collect.Multimap.
            tjpUpgradeExternalIndexesDuringAttach = factory.makeSJP("method-execution", factory.makeMethodSig("1", "upgradeExternalIndexesDuringAttach", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:java.util.Set:", "node:database:segments:", "", "com.google.common.collect.Multimap"), 7040);
            tjpRequestSegmentIsEmpty = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSegmentIsEmpty", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "java.io.IOException:", "boolean"), 7108);
            tjpIsSegmentReserved = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isSegmentReserved", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.RemoteSegment:", "segment:", "", "boolean"), 7116);
            tjpGetAllDetachableRootDescendants = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAllDetachableRootDescendants", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "", "java.util.Collection"), 7179);
            tjpRequestSetBackupsInProgress = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetBackupsInProgress", "com.minetra.kernel.RemoteSession", "boolean:", "increase:", "java.io.IOException:", "void"), 7249);
            tjpRequestErrorChannelId = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestErrorChannelId", "com.minetra.kernel.RemoteSession", "", "", "", "int"), 7256);
            tjpRequestGetSegmentForFileid = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetSegmentForFileid", "com.minetra.kernel.RemoteSession", "int:", "fileId:", "java.io.IOException:", "com.minetra.kernel.Segment"), 7458);
            tjpRequestIsRepairMode = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIsRepairMode", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "boolean"), 7469);
            tjpRequestCloseErrorChannel = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCloseErrorChannel", "com.minetra.kernel.RemoteSession", "int:", "channelId:", "java.io.IOException:", "void"), 7476);
            tjpRequestGetTicketParaphrase = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetTicketParaphrase", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "java.lang.String"), 7483);
            tjpRequestReinitializeInterruptStatus = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestReinitializeInterruptStatus", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "void"), 410);
            tjpDoBegin = factory.makeSJP("method-execution", factory.makeMethodSig("0", "doBegin", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 1239);
            tjpRequestGetEncryptedSuperUserPassword = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetEncryptedSuperUserPassword", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "java.lang.String"), 7490);
            tjpRequestGetNamebaseCacheGeneration = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetNamebaseCacheGeneration", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "int"), 7497);
            tjpRequestIndexInConstructionUpdateToBackLog = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestIndexInConstructionUpdateToBackLog", "com.minetra.kernel.RemoteSession", "long:long:int:", "iicPageSlot:lcPageSlot:change:", "java.io.IOException:", "void"), 7523);
            tjpRequestIndexInConstructionUpdateFromBackLog = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIndexInConstructionUpdateFromBackLog", "com.minetra.kernel.RemoteSession", "long:", "iicPageSlot:", "java.io.IOException:", "void"), 7546);
            tjpRequestIndexInConstructionGetNextBatch = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestIndexInConstructionGetNextBatch", "com.minetra.kernel.RemoteSession", "long:int:", "iicPageSlot:n:", "java.io.IOException:", "[J"), 7566);
            tjpRequestIndexInConstructionRelease = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestIndexInConstructionRelease", "com.minetra.kernel.RemoteSession", "long:", "iicPageSlot:", "java.io.IOException:", "void"), 7593);
            tjpRequestSegListCacheKeyExists = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSegListCacheKeyExists", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.LineProtocol$SegmentListCacheTypeCode:java.lang.String:", "type:key:", "", "boolean"), 7600);
            tjpRequestSegListCacheFetch = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSegListCacheFetch", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.LineProtocol$SegmentListCacheTypeCode:java.lang.String:", "type:key:", "", "java.util.Collection"), 7625);
            // The modifier "80" is hexadecimal 0x80, the Modifier bit that marks a varargs method.
            // It matches the last parameter being String[] ("[Ljava.lang.String;:"), declared as
            // String... ids. Turning that parameter into a plain array would mean dropping the
            // bit.
            tjpRequestSegListCacheUpdate = factory.makeSJP("method-execution", factory.makeMethodSig("80", "requestSegListCacheUpdate", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.LineProtocol$SegmentListCacheUpdateCode:java.lang.String:[Ljava.lang.String;:", "op:key:ids:", "", "void"), 7660);
            tjpRequestSegListCacheFindKey = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSegListCacheFindKey", "com.minetra.kernel.RemoteSession", "java.lang.String:", "value:", "", "java.lang.String"), 7688);
            // doCheckpointInternal is private ("2") but lists no exceptions. Only methods whose
            // strings contain "java.io.IOException:" declare it.
            tjpDoCheckpointInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "doCheckpointInternal", "com.minetra.kernel.RemoteSession", "boolean:int:", "downgradeLocks:commitOption:", "", "long"), 1271);
            tjpRequestLibraryChangeSegmentsLibraryPath = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestLibraryChangeSegmentsLibraryPath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.util.Collection:", "dbRef:changeList:", "", "void"), 7862);
            tjpRequestLibrarySetSegmentsLibraryId = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestLibrarySetSegmentsLibraryId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.util.Collection:", "dbRef:changeList:", "", "void"), 7896);
            tjpRequestDetachSegments = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestDetachSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.util.Collection:", "dbRef:list:", "", "void"), 7929);
            tjpRequestExternalIndexIsCompressionMappingMergeable = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexIsCompressionMappingMergeable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:long:", "segmentRef:compressMap:", "java.io.IOException:", "boolean"), 7959);
            tjpRequestRegisterModifiedSegment = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRegisterModifiedSegment", "com.minetra.kernel.RemoteSession", "java.lang.String:com.minetra.core.interfaces.MinetraSegmentIf$SegmentState:", "segmentId:previousSegmentState:", "", "void"), 7974);
            tjpRequestCommitTransaction = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCommitTransaction", "com.minetra.kernel.RemoteSession", "int:", "commitOption:", "java.io.IOException:", "void"), 1331);
            tjpRequestRollbackTransaction = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRollbackTransaction", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "void"), 1339);
            tjpEndIndexPluginSessionsRemote = factory.makeSJP("method-execution", factory.makeMethodSig("2", "endIndexPluginSessionsRemote", "com.minetra.kernel.RemoteSession", "boolean:", "commit:", "", "java.util.Collection"), 1405);
            // The second parameter is the JAAS javax.security.auth.callback.CallbackHandler. It is
            // written with its full package name like every other parameter type.
            tjpDoJaasConnect = factory.makeSJP("method-execution", factory.makeMethodSig("0", "doJaasConnect", "com.minetra.kernel.RemoteSession", "java.lang.String:javax.security.auth.callback.CallbackHandler:", "databaseName:callbackHandler:", "", "java.lang.String"), 1440);
            tjpCreateSegmentInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createSegmentInternal", "com.minetra.kernel.RemoteSession", "java.lang.String:com.minetra.kernel.DatabaseImpl:java.lang.String:java.lang.String:long:int:", "nodeName:database:segmentId:path:maxSize:segmType:", "", "com.minetra.kernel.SegmentBase"), 1523);
            tjpCreateTemporaryDataSegmentInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createTemporaryDataSegmentInternal", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.lang.String:java.lang.String:long:", "database:segmentId:path:maxSize:", "", "com.minetra.kernel.SegmentBase"), 1577);
            tjpRequestCloneSession = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCloneSession", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.Connection:", "sourceConnection:", "java.io.IOException:", "com.minetra.util.Pair"), 1639);
            tjpGetWaitOption = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getWaitOption", "com.minetra.kernel.RemoteSession", "", "", "", "int"), 1656);
            tjpRetrievePageSize = factory.makeSJP("method-execution", factory.makeMethodSig("0", "retrievePageSize", "com.minetra.kernel.RemoteSession", "", "", "", "int"), 415);
            tjpRequestSetWaitOption = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetWaitOption", "com.minetra.kernel.RemoteSession", "int:", "option:", "java.io.IOException:", "void"), 1668);
            tjpRequestSetXaOption = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetXaOption", "com.minetra.kernel.RemoteSession", "boolean:", "option:", "java.io.IOException:", "void"), 1715);
            tjpGetXaOption = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getXaOption", "com.minetra.kernel.RemoteSession", "", "", "", "boolean"), 1748);
            tjpRequestSetWaitInPreparedStateTimeout = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestsetWaitInPreparedStateTimeout", "com.minetra.kernel.RemoteSession", "long:", "timeout:", "java.io.IOException:", "void"), 1760);
            tjpGetWaitInPreparedStateTimeout = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getWaitInPreparedStateTimeout", "com.minetra.kernel.RemoteSession", "", "", "", "long"), 1806);
            // An array of an interface type follows the same "[L...;" pattern. This return type is
            // javax.transaction.xa.Xid[].
            tjpGetPreparedXaTransactionsXids = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getPreparedXaTransactionsXids", "com.minetra.kernel.RemoteSession", "", "", "", "[Ljavax.transaction.xa.Xid;"), 1817);
            tjpCommitRecoveredXaTransactionsXids = factory.makeSJP("method-execution", factory.makeMethodSig("1", "commitRecoveredXaTransactionsXids", "com.minetra.kernel.RemoteSession", "javax.transaction.xa.Xid:", "xid:", "", "com.minetra.util.Pair"), 1876);
            tjpRollbackRecoveredXaTransactionsXids = factory.makeSJP("method-execution", factory.makeMethodSig("1", "rollbackRecoveredXaTransactionsXids", "com.minetra.kernel.RemoteSession", "javax.transaction.xa.Xid:", "xid:", "", "com.minetra.util.Pair"), 1881);
            tjpForgetRecoveredXaTransactionsXids = factory.makeSJP("method-execution", factory.makeMethodSig("1", "forgetRecoveredXaTransactionsXids", "com.minetra.kernel.RemoteSession", "javax.transaction.xa.Xid:", "xid:", "", "com.minetra.util.Pair"), 1886);
            tjpRequestSetReadOnlyMode = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetReadOnlyMode", "com.minetra.kernel.RemoteSession", "boolean:", "mode:", "java.io.IOException:", "boolean"), 1891);
            tjpRequestAuthenticate = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAuthenticate", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:java.lang.String:boolean:boolean:", "userName:password:databaseName:authSession:prechecked:", "java.io.IOException:", "void"), 426);
            // java.net.SocketAddress is the declared parameter type. A subclass such as
            // InetSocketAddress passed at runtime does not change the signature.
            tjpRequestInterruptLockWait = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestInterruptLockWait", "com.minetra.kernel.RemoteSession", "java.net.SocketAddress:", "address:", "java.io.IOException:", "void"), 1953);
            tjpGetUpdateTimeStamp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getUpdateTimeStamp", "com.minetra.kernel.RemoteSession", "", "", "", "com.minetra.core.interfaces.MinetraSessionIf$TimeStamp"), 1986);
            tjpRequestWaitForTimeStamp = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestWaitForTimeStamp", "com.minetra.kernel.RemoteSession", "long:long:", "lsn:timeout:", "java.io.IOException:", "boolean"), 2008);
            tjpRequestCreateDatabase = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestCreateDatabase", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:java.lang.String:long:java.util.Set:", "databaseName:dbaPassword:path:maxSize:options:", "", "com.minetra.kernel.DatabaseImpl"), 2047);
            tjpRequestDeleteDatabase = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestDeleteDatabase", "com.minetra.kernel.RemoteSession", "java.lang.String:", "databaseName:", "", "long"), 2084);
            tjpGetDatabaseNames = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getDatabaseNames", "com.minetra.kernel.RemoteSession", "", "", "", "com.minetra.util.interfaces.IterableIterator"), 2111);
            tjpGetLicenseKey = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getLicenseKey", "com.minetra.kernel.RemoteSession", "", "", "", "java.lang.String"), 2127);
            tjpGetLoginTicket = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getLoginTicket", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:long:", "userName:dbName:expirationInterval:", "", "java.lang.String"), 2139);
            tjpHasDatabase = factory.makeSJP("method-execution", factory.makeMethodSig("0", "hasDatabase", "com.minetra.kernel.RemoteSession", "java.lang.String:", "name:", "", "boolean"), 2161);
            tjpRequestSetSuperUserPassword = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSetSuperUserPassword", "com.minetra.kernel.RemoteSession", "java.lang.String:", "newPassword:", "", "java.lang.String"), 2174);
            // objectId is the boxed java.lang.Long, while ownerId is the primitive long.
            // Reflective lookups treat Long and long as different types, so each must stay exactly
            // as the method declares it.
            tjpRequestAllocateOwner = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAllocateOwner", "com.minetra.kernel.RemoteSession", "long:java.lang.Long:boolean:", "ownerId:objectId:temporaryPage:", "java.io.IOException:", "long"), 541);
            tjpRequestSetLicenseKey = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSetLicenseKey", "com.minetra.kernel.RemoteSession", "java.lang.String:", "key:", "", "void"), 2206);
            tjpDoGetDatabase = factory.makeSJP("method-execution", factory.makeMethodSig("0", "doGetDatabase", "com.minetra.kernel.RemoteSession", "java.lang.String:", "name:", "", "com.minetra.kernel.DatabaseImpl"), 2231);
            tjpRequestGetFileName = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetFileName", "com.minetra.kernel.RemoteSession", "long:boolean:", "pageid:path:", "java.io.IOException:", "java.lang.String"), 2256);
            tjpRequestMaxFileSize = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestMaxFileSize", "com.minetra.kernel.RemoteSession", "long:", "pageid:", "java.io.IOException:", "long"), 2276);
            tjpRequestSetMaxFileSize = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetMaxFileSize", "com.minetra.kernel.RemoteSession", "long:long:", "pageid:maxSize:", "java.io.IOException:", "void"), 2296);
            tjpAddFileToSegmentInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addFileToSegmentInternal", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String:long:", "segment:path:maxSize:", "", "long"), 2324);
            tjpGetDefaultFileOfSegment = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getDefaultFileOfSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "", "com.minetra.kernel.AbstractDataFile"), 2343);
            tjpRequestGetFiles = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetFiles", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "java.io.IOException:", "com.minetra.util.interfaces.IterableIterator"), 2373);
            tjpRequestFreeSpaceSegment = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestFreeSpaceSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "java.io.IOException:", "long"), 2399);
            tjpDeleteSegmentInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deleteSegmentInternal", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean:boolean:", "segment:force:reserve:", "", "void"), 2426);
            tjpRequestAllocateSegment = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAllocateSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean:", "segmentRef:temporaryPage:", "java.io.IOException:", "long"), 567);
            tjpGetSegmentId = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getSegmentId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "", "java.lang.String"), 2440);
            tjpIsTemporarySegment = factory.makeSJP("method-execution", factory.makeMethodSig("0", "isTemporarySegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:", "segment:", "", "boolean"), 2453);
            tjpRequestGetCurrentFileSize = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetCurrentFileSize", "com.minetra.kernel.RemoteSession", "long:", "pageid:", "java.io.IOException:", "long"), 2477);
            tjpGetKeepLogFiles = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getKeepLogFiles", "com.minetra.kernel.RemoteSession", "", "", "", "boolean"), 2486);
            tjpRequestSetKeepLogFiles = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSetKeepLogFiles", "com.minetra.kernel.RemoteSession", "boolean:", "keepLogFiles:", "", "void"), 2498);
            // Four parameters mixing JDK channel and socket types: Collection libraries,
            // WritableByteChannel out, int id and Socket backupSocket. Reordering the method's
            // parameters means reordering both lists.
            tjpRequestBackupLibrary = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestBackupLibrary", "com.minetra.kernel.RemoteSession", "java.util.Collection:java.nio.channels.WritableByteChannel:int:java.net.Socket:", "libraries:out:id:backupSocket:", "java.io.IOException:", "void"), 2558);
            tjpRequestBackup1 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestBackup1", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "int"), 2624);
            // Same shape as the library backup above, with two extra parameters. The int options
            // comes second here, while the id stays second to last.
            tjpRequestBackup2 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestBackup2", "com.minetra.kernel.RemoteSession", "java.nio.channels.WritableByteChannel:int:java.util.Collection:int:java.net.Socket:", "out:options:rootSegsToSkip:id:backupSocket:", "java.io.IOException:", "void"), 2682);
            tjpRequestRegisterReplicator = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRegisterReplicator", "com.minetra.kernel.RemoteSession", "boolean:java.lang.String:", "register:id:", "", "void"), 2722);
            tjpGetReplicators = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getReplicators", "com.minetra.kernel.RemoteSession", "", "", "", "com.minetra.util.interfaces.IterableIterator"), 2744);
            tjpRequestRelease = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRelease", "com.minetra.kernel.RemoteSession", "long:", "id:", "java.io.IOException:", "void"), 590);
            tjpRequestShutdown = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestShutdown", "com.minetra.kernel.RemoteSession", "[Ljava.lang.String;:", "replicatorIds:", "", "void"), 2768);
            tjpRequestSuspendDiskWrites = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSuspendDiskWrites", "com.minetra.kernel.RemoteSession", "boolean:int:", "suspend:options:", "java.io.IOException:", "void"), 2811);
            tjpRequestReconfigureReplicator = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestReconfigureReplicator", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:", "master:replicatorId:", "java.io.IOException:", "void"), 2866);
            tjpDoXaPrepare = factory.makeSJP("method-execution", factory.makeMethodSig("0", "doXaPrepare", "com.minetra.kernel.RemoteSession", "javax.transaction.xa.Xid:", "xid:", "", "int"), 2899);
            // "[B" is byte[], used here as a return type.
            tjpRequestPrintSessionInformation = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestPrintSessionInformation", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "[B"), 2919);
            tjpRetrieveSchemaVersion = factory.makeSJP("method-execution", factory.makeMethodSig("0", "retrieveSchemaVersion", "com.minetra.kernel.RemoteSession", "", "", "", "java.lang.String"), 2968);
            tjpGetMaxOpenDataFiles = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getMaxOpenDataFiles", "com.minetra.kernel.RemoteSession", "", "", "", "int"), 2979);
            tjpRequestSetMaxOpenDataFiles = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetMaxOpenDataFiles", "com.minetra.kernel.RemoteSession", "int:", "numFiles:", "java.io.IOException:", "void"), 2990);
            tjpUsesJavaAuthentication = factory.makeSJP("method-execution", factory.makeMethodSig("0", "usesJavaAuthentication", "com.minetra.kernel.RemoteSession", "", "", "", "boolean"), 3027);
            tjpRequestGetRemoteConnectionsAtServer = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetRemoteConnectionsAtServer", "com.minetra.kernel.RemoteSession", "java.util.List:", "result:", "java.io.IOException:", "void"), 3038);
            tjpRequestReadPage = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestReadPage", "com.minetra.kernel.RemoteSession", "long:int:", "pageid:lockType:", "java.io.IOException:", "com.minetra.kernel.PageImpl"), 617);
            tjpRequestCloseRemoteConnectionAtServer = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCloseRemoteConnectionAtServer", "com.minetra.kernel.RemoteSession", "java.net.SocketAddress:", "address:", "java.io.IOException:", "boolean"), 3074);
            tjpRequestCreateConcurrentIndex = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCreateConcurrentIndex", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:int:int:boolean:", "segment:valuesize:options:lockData:", "java.io.IOException:", "long"), 3150);
            tjpRequestCreateExternalIndexStructures = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCreateExternalIndexStructures", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.core.index.ExternalIndex$ExternalStructureType:com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf:java.util.UUID:", "segment:type:config:uuid:", "java.io.IOException:", "long"), 3162);
            // A byte[] in the middle of a list appears as "[B" followed by the usual colon:
            // "long:[B:boolean:".
            tjpRequestConcurrentIndexAdd = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexAdd", "com.minetra.kernel.RemoteSession", "long:[B:boolean:", "rootpage:searchKey:lockData:", "java.io.IOException:", "void"), 3228);
            tjpRequestConcurrentIndexAddIndex = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexAddIndex", "com.minetra.kernel.RemoteSession", "long:long:boolean:", "rootpage:indexToAddRootPage:lockData:", "java.io.IOException:", "void"), 3239);
            tjpRequestConcurrentIndexRemove = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexRemove", "com.minetra.kernel.RemoteSession", "long:[B:boolean:", "rootpage:searchKey:lockData:", "java.io.IOException:", "boolean"), 3261);
            tjpRequestCountNumberOfKeysInConcurrentIndex = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestCountNumberOfKeysInConcurrentIndex", "com.minetra.kernel.RemoteSession", "long:boolean:", "rootpage:lockData:", "java.io.IOException:", "long"), 3285);
            tjpRequestConcurrentIndexGetKeysInRange = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexGetKeysInRange", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.ConcurrentIndexRefKeyIterator:long:[B:boolean:boolean:boolean:boolean:", "iterator:rootpage:startKey:startPrefix:startExclusive:descending:lockData:", "java.io.IOException:", "void"), 3310);
            tjpRequestConcurrentIndexNextKey = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexNextKey", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.ConcurrentIndexRefKeyIterator:", "iterator:", "java.io.IOException:", "void"), 3341);
            tjpRequestConcurrentIndexLookup = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexLookup", "com.minetra.kernel.RemoteSession", "long:[B:boolean:int:boolean:", "rootpage:key:textlength:lockType:lockData:", "java.io.IOException:", "com.minetra.core.index.OidWithLengthIterator"), 3362);
            tjpRequestCheckPage = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCheckPage", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.PageImpl:long:int:", "p:pageid:lockType:", "java.io.IOException:", "com.minetra.kernel.PageImpl"), 627);
            // Eight parameters. Among them is Guava's com.google.common.base.Predicate, written
            // without type arguments like every generic type here.
            tjpRequestConcurrentIndexFullTextSearch = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexFullTextSearch", "com.minetra.kernel.RemoteSession", "long:java.util.List:com.minetra.core.index.fts.FullTextQuery:java.util.List:int:com.google.common.base.Predicate:long:boolean:", "rootpage:keyTypeList:query:fixedKeys:ftiIndex:filter:numberOfIndexedValues:lockData:", "java.io.IOException:", "com.minetra.core.index.OidWithScoreIterator"), 3396);
            // The return type com.minetra.util.Pair is recorded as a raw type. The same applies to
            // every Pair, List, Set and Collection in this block.
            tjpRequestConcurrentIndexNextValue = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexNextValue", "com.minetra.kernel.RemoteSession", "int:boolean:", "id:hasTextlength:", "java.io.IOException:", "com.minetra.util.Pair"), 3577);
            tjpRequestConcurrentIndexWaitForFirstNode = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexWaitForFirstNode", "com.minetra.kernel.RemoteSession", "long:int:long:boolean:", "rootpage:lockType:timeout:lockData:", "java.io.IOException:", "long"), 3611);
            tjpRequestConcurrentIndexGetStatistics = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexGetStatistics", "com.minetra.kernel.RemoteSession", "long:boolean:", "rootpage:lockData:", "java.io.IOException:", "[J"), 3634);
            tjpRequestConcurrentIndexGetStoragePages = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexGetStoragePages", "com.minetra.kernel.RemoteSession", "long:boolean:", "rootpage:lockData:", "java.io.IOException:", "long"), 3658);
            tjpRequestConcurrentIndexReleasePages = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexReleasePages", "com.minetra.kernel.RemoteSession", "long:boolean:", "rootpage:lockData:", "java.io.IOException:", "void"), 3679);
            tjpRequestConcurrentIndexPagesList = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexPagesList", "com.minetra.kernel.RemoteSession", "long:boolean:", "rootpage:lockData:", "java.io.IOException:", "java.util.List"), 3699);
            tjpRequestConcurrentIndexGetNextId = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexGetNextId", "com.minetra.kernel.RemoteSession", "long:boolean:", "rootpage:lockData:", "java.io.IOException:", "long"), 3725);
            tjpRequestConcurrentIndexPeekNextId = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexPeekNextId", "com.minetra.kernel.RemoteSession", "long:boolean:", "rootpage:lockData:", "java.io.IOException:", "long"), 3745);
            tjpRequestConcurrentIndexPokeNextId = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexPokeNextId", "com.minetra.kernel.RemoteSession", "long:long:boolean:", "rootpage:id:lockData:", "java.io.IOException:", "void"), 3765);
            // Placed after all the join-point parts. Its position only matters if an earlier step
            // throws, in which case it is never set.
            assertionsOff = !RemoteSession.class.desiredAssertionStatus();
            // The logger comes last. Nothing in this block logs, so no earlier step depends on it.
            LOGGER = Loggers.getCoreLogger();
        } catch (Throwable throwable) {
            // The result of rethrow is thrown with a throw statement, so the catch branch cannot
            // complete normally. Without that, the static final fields would not be definitely
            // assigned after the try and the class would not compile.
            throw rethrow(throwable);
        }
    }

    private RemoteServer server;
    private String serverId = "";
    NodeConnection connection;

    /** References the connection that provides to the primary node, if any; otherwise null */
    private NodeConnection primaryConnection;

    /** Name of the node that the current connection belongs to */
    private String currentNode;

    private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();

    private SegmentTree deadLockDetector;

    private boolean skipDistributedDeadlockDetection;

    private String connectSessionName;

    private int connectWaitOption;

    private boolean connectXaOption;

    private long connectPreparedStateTimeout;

    private boolean setBySession;

    RemoteSession(final RemoteServer server) {
        boolean ok = false;

        try {
            this.server = server;
            currentNode = server.getNodeName();

            deadLockDetector = new SegmentTree(this);
            isRemoteSession = true;
            skipDistributedDeadlockDetection = false;
            setBySession = false;
            initialize();

            ok = true;
        }
        finally {
            if (!ok) {
                closeConnectionAndClear();
            }
        }
    }

    final void sendRequest(final int request) throws IOException {
        checkNotTerminated();
        checkJoined();

        connection.writeShort(request);
    }

    @Override
    void doReinitialize()
    {
        initialize();
    }

    private void initialize()
    {
        boolean readonly;

        try {
            readonly = requestInitializeWithRetry(getServer().getNodeName());

            setReadOnlyModeInternal(readonly);
        }
        catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    private boolean requestInitializeWithRetry(final String nodeName) throws IOException {
        try {
            if (connection == null) { // It should be non-null already in case of reinitialize
                currentNode = nodeName;
                connection = getConnection(nodeName);

                if (nodeName.equals("primary")) {
                    primaryConnection = connection;
                }
            }
            return requestInitialize(connection, nodeName);
        }
        catch (final IOException ioe) {
            // Server is no longer available, reconnect and try again.
            closeConnection();// Close the connection and try to get a new one
            currentNode = nodeName;
            connection = getConnection(nodeName, ioe);

            if (nodeName.equals("primary")) {
                primaryConnection = connection;
            }

            // And retry
            return requestInitialize(connection, nodeName);
        }
    }

    private boolean requestInitialize(final NodeConnection thisConnection, final String nodeName) throws IOException {
        final NodeConnection originalConnection = connection;
        final String originalNode = currentNode;

        try {
            connection = thisConnection;
            currentNode = nodeName;
            return requestInitializeInternal();
        }
        finally {
            connection = originalConnection;
            currentNode = originalNode;
        }
    }

    @RPCMethod("REQUEST_INITIALIZE")
    private boolean requestInitializeInternal() throws IOException
    {
        final String version = MinetraVersion.getMinetraVersionNumber();
        if (version == null) {
            throw new MinetraException(2, "xDB version cannot be null");
        }
        sendRequest(0);
        connection.writeInt(3);
        connection.writeUTF(version);
        connection.writeUTF(serverId);
        final int connectionTimeout = getServer().getConnectionManager().getConnectionTimeout();
        if (connectionTimeout != 0) {
            connection.setSoTimeout(connectionTimeout);
        }
        status();
        if (connectionTimeout != 0) {
            connection.setSoTimeout(0);
        }
        final boolean readonly = connection.readBoolean();
        final String newServerId = connection.readUTF();
        if (serverId.isEmpty()) {
            serverId = newServerId;
        }
        return readonly;
    }

    @Override
    public RemoteServer getServer()
    {
        checkNotTerminated();
        return(server);
    }

    @Override
    Server getServerInternal() {
        return server;
    }

    private void recreateConnection() throws IOException
    {
        recreateConnection(null);
    }

    private void recreateConnection(final Throwable t) throws IOException
    {
        checkJoined();
        closeConnection();
        connection = getConnection(currentNode, t);
        recreateConnectionInternal();
    }

    private void recreateConnectionInternal() throws IOException {
        // Only non-primary nodes get a sub-session.
        if (!isPrimaryNode(currentNode)) {
            final String userName = getCurrentUserName();
            final SubSession subSession = new SubSession(connection, currentNode, userName);
            nodeToSessionMap.put(currentNode, subSession);
        }

        final boolean serverReadonly = requestInitializeWithRetry (currentNode);

        // Restore the session settings on the new connection.
        setSessionName(connectSessionName);
        final boolean clientReadonly = getReadOnlyMode();
        if (clientReadonly != serverReadonly) {
            final boolean actual = requestSetReadOnlyMode(clientReadonly);
            setReadOnlyModeInternal(actual);
        }
        setWaitOptionInternal(connectWaitOption);
        setWaitInPreparedStateTimeoutInternal(connectPreparedStateTimeout);
        setXaOption(connectXaOption);

        if (isConnected()) {
            requestAuthenticate(getCurrentUserName(), "", getCurrentDatabaseName(), true, true);
        }
        getServer().getConnectionManager().fireSessionEvent(5, connectSessionName);
    }

    private void retryableRequest(final int request) throws IOException
    {
        if (connection == null) {
            recreateConnection();
        }
        try {
            connection.writeShort(request);
            status();
        }
        catch (final IOException e) {
            // Connection has disappeared, try to reconnect.
            recreateConnection(e);
            // Let this one pass and retry it.
            connection.writeShort(request);
            status();
        }
    }

    private void connectionFailure(){
        final String failingNode = currentNode;
        restoreConnectionIfNecessary();
        closeConnection();
        for (final Map.Entry<String, SubSession> e: nodeToSessionMap.entrySet()) {
            // Close the connection of sub-sessions with an open transaction
            if (e.getValue().getTransactionId() != 0 && e.getValue().getConnection() != null) {
                closeConnection(e.getValue().getConnection(), e.getKey());
            }
        }
        if (!isPrimaryNode(failingNode)) {
            nodeToSessionMap.remove(currentNode);
        }
        getServer().getConnectionManager().fireSessionEvent(4, connectSessionName);
    }

    final void status() throws IOException {
        connection.flush();

        final int status = connection.readUnsignedByte();
        switch (status) {
        case 0 : // Success
            break;
        case 1 : // Exception thrown
            final RuntimeException rte = (RuntimeException)connection.readObject();
            if (rte instanceof MinetraInterruptedException) {
                clearClientSideInterruptStatus();
            }
            final StackTraceElement[] top = rte.getStackTrace();
            final StackTraceElement[] bottom = new Throwable().getStackTrace();
            final StackTraceElement[] total = ObjectArrays.concat(top, bottom, StackTraceElement.class);
            rte.setStackTrace(total);
            throw rte;
        case 2 : // Stack trace requested
            final StackTraceElement[] stackTrace = getStackTrace();
            connection.writeObject(stackTrace);
            status();
            break;
        default :
            throw new IOException("Invalid status code " + status);
        }
    }

    @Override
    void clearServerSideInterruptStatus()
    {
        try {
            requestClearInterruptStatus();
            applyForOpenSubSession(new SubSessionAction() {

                @Override
                public void apply(final SubSession subSession) {
                    try {
                        requestClearInterruptStatus();
                    }
                    catch (final IOException e) {
                        connectionFailure();
                        throw new MinetraException(2006, e);
                    }
                }
            });
        }
        catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    void reinitializeServerSideInterruptStatus()
    {
        try {
            requestReinitializeInterruptStatus();
            applyForOpenSubSession(new SubSessionAction() {

                @Override
                public void apply(final SubSession subSession) {
                    try {
                        requestReinitializeInterruptStatus();
                    }
                    catch (final IOException e) {
                        connectionFailure();
                        throw new MinetraException(2006, e);
                    }
                }
            });
        }
        catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_CLEAR_INTERRUPT_STATUS")
    private void requestClearInterruptStatus() throws IOException
    {
        retryableRequest(56);
    }

    @RPCMethod("REQUEST_REINITIALIZE_INTERRUPT_STATUS")
    private void requestReinitializeInterruptStatus() throws IOException
    {
        retryableRequest(57);
    }

    @RPCMethod("REQUEST_PAGESIZE")
    int retrievePageSize()
    {
        try {
            retryableRequest(1); // Retry this one if one node has gone down
            return connection.readInt();
        }
        catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /** Authenticates the user on the current connection and optionally selects a database */
    @RPCMethod("REQUEST_AUTHENTICATE")
    private void requestAuthenticate(final String userName, final String password, final String databaseName, final boolean authSession, final boolean prechecked) throws IOException
    {
        sendRequest(6);
        connection.writeBoolean(authSession);
        connection.writeBoolean(prechecked);
        connection.writeUTF(userName);
        connection.writeUTF(password);
        connection.writeBoolean(databaseName != null);
        if (databaseName != null) {
            connection.writeUTF(databaseName);
        }
        status();
        if (authSession) {
            final long databasePage = connection.readLong();
            int[] groupIds = null;
            final int userId = connection.readInt();

            if (userId != 0) {
                final int groups = connection.readInt();
                groupIds = new int[groups];
                for (int i = 0; i < groups; i++) {
                    groupIds[i] = connection.readInt();
                }
            }

            if (connection.getNodeName().equals("primary")) {
                // Only the primary node determines the current database and user
                setCurrentDatabaseAndUser(databasePage, userId, groupIds, databaseName, userName);
            }
        }
    }

    private abstract static class SubSessionAction
    {
        abstract void apply(final SubSession subSession);

        Collection<String> selectNodes(final Set<String> allNodes, final String... skippedNode) {
            // The primary node is always skipped
            final Set<String> skipped = (Set<String>) Sets.newHashSet(skippedNode);
            skipped.add("primary");
            final Set<String> nodes = (Set<String>) Sets.difference(allNodes, skipped);
            return nodes;
        }

        void onError(final Exception e, final String node) {
            // Do nothing here by default.
        }
    }

    private final class SubSession
    {

        private final NodeConnection connection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;

        SubSession(final NodeConnection connection, final String nodeName, final String userName)
        {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            transactionId = 0;
            authenticated = false;
        }

        NodeConnection getConnection()
        {
            return connection;
        }

        String getNodeName()
        {
            return nodeName;
        }

        void setUserName(final String name)
        {
            userName = name;
        }

        String getUserName()
        {
            return userName;
        }

        long getTransactionId()
        {
            return transactionId;
        }

        void setTransactionId(final long id)
        {
            transactionId = id;
        }

        boolean isAuthenticated()
        {
            return authenticated;
        }

        void setAuthenticated(final boolean authenticated)
        {
            this.authenticated = authenticated;
        }

        void terminate()
        {
            if (connection != null) {
                closeConnection(connection, nodeName);
            }
        }

    }

    private class NodeNameIterator extends AbstractIterableIterator<RemoteSegment>
    {

        private final DatabaseImpl database;

        private final int num;

        private final String[] names;

        private int index;

        public NodeNameIterator(final DatabaseImpl database, final int num, final String[] names)
        {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext()
        {
            if (index < num) {
                return true;
            }
            return false;
        }

        @Override
        public RemoteSegment next()
        {
            if (index == num) {
                throw new NoSuchElementException();
            }
            final String name = names[index++];
            return new DatabaseSegmentRef(RemoteSession.this, database, name, false);
        }

    }
    private String currentPassword;
    
    /**
     * The request is retried once on a new connection after an IOException. A second IOException,
     * or a failure to create the connection, marks the connection failed and becomes
     * MinetraException 2006.
     */
    private void requestAuthenticateWithRetry(String userName, String password, String databaseName, boolean authSession, boolean prechecked) {
    
        try {
            if (connection == null) 
                recreateConnection();
            try {
                requestAuthenticate(userName, password, databaseName, authSession, prechecked);
            }
            catch (IOException ioe) {
                recreateConnection(ioe);
                requestAuthenticate(userName, password, databaseName, authSession, prechecked);
            }
        }
        catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
    
    void authenticateRemote(final String userName, final String password, final String databaseName, final boolean authSession, final boolean prechecked) {
    
        requestAuthenticateWithRetry(userName, password, databaseName, authSession, prechecked);
        // On a primary server with more than one node, each sub-session authenticates with a login
        // ticket instead of the password.
        if (getServer().isPrimary() && getNodeNames().size() > 1) {
            final String loginTicket = getLoginTicket(userName, databaseName);
            SubSessionAction subSessionAction = new SubSessionAction() {
                    @Override
                    public void apply(SubSession subSession) {
                    
                        requestAuthenticateWithRetry(userName, loginTicket, databaseName, authSession, prechecked);
                    }
                };
            applyForEverySubSession(subSessionAction);
        }
        // This is reached only after every authentication succeeded, so a failure keeps the
        // previous password.
        currentPassword = password;
    }
    
    private void authenticateRemoteIfNecessary(SubSession subSession) {
    
        if (subSession.isAuthenticated()) 
            return ;
        String user = getCurrentUserName();
        // Without a current user nothing is sent and the flag stays false, so a later call tries
        // again.
        if (user == null || user.length() == 0) 
            return ;
        String db = getCurrentDatabaseName();
        String ticket = getLoginTicket(user, db);
        // The sub-session's connection and node are swapped in so the request goes to that node.
        // The finally block restores them even when authentication throws.
        Connection savedConn = connection;
        String savedNode = currentNode;
        try {
            connection = subSession.getConnection();
            currentNode = subSession.getNodeName();
            requestAuthenticateWithRetry(getCurrentUserName(), ticket, db, true, false);
            // The flag is set only after the request succeeds.
            subSession.setAuthenticated(true);
        }
        finally {
            connection = savedConn;
            currentNode = savedNode;
        }
    }
    
    abstract class RemoteRequest<T> {
    
        /**
         * An IOException becomes error 2006 here without calling connectionFailure. Callers that
         * need that must do it themselves.
         */
        T call() {
        
            try {
                return execute();
            }
            catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }
        
        abstract T execute() throws IOException;
    }
    
    @Override
    long allocateFreePage(final long ownerId, final Long objectId, final boolean temporaryPage) {
    
        return doRequest(ownerId, new RemoteRequest<Long>() {
            
                @Override
                Long execute() throws IOException {
                
                    return Long.valueOf(requestAllocateOwner(ownerId, objectId, temporaryPage));
                }
            }, false).longValue();
    }
    
    @RPCMethod("REQUEST_ALLOCATE_OWNER")
    final long requestAllocateOwner(long ownerId, Long objectId, boolean temporaryPage) throws IOException {
    
        sendRequest(7);
        connection.writeBoolean(temporaryPage);
        connection.writeLong(ownerId);
        // A null objectId is sent as 0. The write order must match what the server reads.
        long objectIdValue = (objectId != null) ? objectId.longValue() : 0;
        connection.writeLong(objectIdValue);
        status();
        long pageid = connection.readLong();
        return pageid;
    }
    
    @Override
    long allocateFreePage(final SegmentBase segmentRef, final boolean temporaryPage) {
    
        return doRequest(segmentRef, new RemoteRequest<Long>() {
            
                @Override
                Long execute() throws IOException {
                
                    return Long.valueOf(requestAllocateSegment(segmentRef, temporaryPage));
                }
            }, false).longValue();
    }
    
    @RPCMethod("REQUEST_ALLOCATE_SEGMENT")
    final long requestAllocateSegment(SegmentBase segmentRef, boolean temporaryPage) throws IOException {
    
        sendRequest(8);
        connection.writeBoolean(temporaryPage);
        segmentRef.write(connection);
        status();
        long pageid = connection.readLong();
        return pageid;
    }
    
    @Override
    void doReleasePage(final long id) {
    
        doRequest(id, new RemoteRequest<Object>() {
            
                @Override
                Object execute() throws IOException {
                
                    requestRelease(id);
                    return null;
                }
            }, false);
    }
    
    @RPCMethod("REQUEST_RELEASE")
    final void requestRelease(long id) throws IOException {
    
        sendRequest(9);
        connection.writeLong(id);
        status();
    }
    
    CachedPage findReadOnlyPageImplInternal(long pageid, int lockType) {
    
        try {
            CachedPage p = getBufferPool().findCachedPage(pageid);
            // The deadlock check runs before any request is sent for the page.
            checkPotentialDistributedDeadLock(pageid, lockType);
            return findReadOnlyPageImplInternal(p, pageid, lockType);
        }
        catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
    
    private CachedPage findReadOnlyPageImplInternal(CachedPage p, long pageid, int lockType) throws IOException {
    
        if (p == null) 
            return requestReadPage(pageid, lockType);
        else 
            return requestCheckPage(p, pageid, lockType);
    }
    
    @RPCMethod("REQUEST_READPAGE")
    private CachedPage requestReadPage(long pageid, int lockType) throws IOException {
    
        sendRequest(11);
        connection.writeLong(pageid);
        connection.writeInt(lockType);
        status();
        CachedPage p = updatePage(pageid);
        return p;
    }
    
    @RPCMethod("REQUEST_CHECKPAGE")
    private CachedPage requestCheckPage(CachedPage p, long pageid, int lockType) throws IOException {
    
        // The cached page's LSN is sent so the server can reply whether it is current. If it is
        // not, the page contents follow on the stream.
        long lsn = p.getLsn();
        sendRequest(12);
        connection.writeLong(pageid);
        connection.writeInt(lockType);
        connection.writeLong(lsn);
        status();
        boolean uptodate = connection.readBoolean();
        CachedPage q = uptodate ? p : updatePage(pageid);
        return q;
    }
    
    private CachedPage updatePage(long pageid) throws IOException {
    
        CachedPage page;
        byte[] data;
        try {
            page = getBufferPool().createNewPage(pageid, null);
            data = page.getData();
        }
        catch (Error e) {
            // skip the page contents still pending on the connection so the stream stays in sync
            try {
                int pageSize = getServer().getPageSize();
                for (int i = 0; i < pageSize; i++) {
                    connection.readByte();
                }
            }
            catch (Throwable ignored) {
            }
            throw e;
        }
        // The page data must be read in full here, or the next reply on the connection would be
        // misread.
        connection.readFully(data);
        long reclsn = page.getLsn();
        // A page with a nonzero LSN is discarded from the pool but still returned to the caller.
        // Only a page with LSN 0 stays cached.
        if (reclsn != 0) 
            getBufferPool().discardPage(pageid, page);
        return page;
    }
    
    /**
     * Nodes after the selected one are tried first, then those before it, and the selected node
     * itself is skipped. For example, bindings [A, B, C, D] with B selected are tried as C, D, A.
     * If the selected node is not among the bindings, all of them are tried in their original
     * order.
     */
    private <T> T tryNextBinding(SegmentInfo info, RemoteRequest<T> req, MinetraException e) {
    
        Collection<String> nodes = new LinkedHashSet<>(info.getBindingNodes());
        Collection<String> before = new LinkedHashSet<>();
        Iterator<String> it = nodes.iterator();
        boolean found = false;
        while (it.hasNext() && !found) {
            String node = it.next();
            it.remove();
            if (!node.equals(info.getSelectedNode())) {
                before.add(node);
                continue;
            }
            found = true;
        }
        nodes.addAll(before);
        it = nodes.iterator();
        boolean tryNext = it.hasNext();
        // Each failing node moves on to the next one. The failure of the last node is rethrown, so
        // e is only thrown when there is no other node to try.
        while (tryNext) {
            String node = it.next();
            try {
                switchConnectionIfNecessary(node, true);
                // The selected node is updated before the call, so after a failure it names the
                // last node tried.
                info.setSelectedNode(node);
                return req.call();
            }
            catch (MinetraException nodeFailure) {
                tryNext = it.hasNext();
                if (!tryNext) 
                    throw nodeFailure;
            }
            finally {
                // This runs after every attempt, including a successful one, so the session's own
                // connection is always back in place.
                restoreConnectionIfNecessary();
            }
        }
        throw e;
    }
    
    private <T> T refreshAndRetry(SegmentInfo info, RemoteRequest<T> req) {
    
        // Cached segment info and node addresses are cleared before the page group is looked up
        // again.
        getServer().removeSegmentInfo(info);
        getServer().clearNodeAddresses();
        try {
            switchConnectionIfNecessary(getServer().getPageGroup(info.getFileId()).getSelectedNode(), true);
            return req.call();
        }
        catch (MinetraException e) {
            // Only a connection error (2006) marks the connection failed. Other errors propagate
            // unchanged.
            if (e.getErrorCode() == 2006) 
                connectionFailure();
            throw e;
        }
        finally {
            restoreConnectionIfNecessary();
        }
    }
    
    @Override
    CachedPage findReadOnlyPageImpl(final long pageid, final int lockType) {
    
        return doRequest(pageid, new RemoteRequest<CachedPage>() {
            
                @Override
                CachedPage execute() throws IOException {
                
                    return findReadOnlyPageImplInternal(pageid, lockType);
                }
            }, true);
    }
    
    @Override
    public boolean lock(final long ownerId, final int lockType) {
    
        // The deadlock check runs before doRequest is called.
        checkPotentialDistributedDeadLock(ownerId, lockType);
        return doRequest(ownerId, new RemoteRequest<Boolean>() {
            
                @Override
                Boolean execute() throws IOException {
                
                    return Boolean.valueOf(lockInternal(ownerId, lockType));
                }
            }, false).booleanValue();
    }

    @RPCMethod("REQUEST_LOCK")
    final boolean requestLock(long ownerId, int lockType) throws IOException {
    	// The owner id and lock type must follow the request code in this order, and status() must
    	// be read before the boolean result.
    	sendRequest(13);
    	connection.writeLong(ownerId);
    	connection.writeInt(lockType);
        status();
        return connection.readBoolean();
    }

    @Override
    void flushWritablePage(CachedPage page, boolean direct) {
        // The page goes back to the buffer pool before it is prepared and sent.
        getBufferPool().releasePage(this, page);
        page.prepareForFlush();
        doRequest(page.getPageId(), new Request<Void>() {
            public Void run(Session session, NodeConnection nodeConnection)
                    throws IOException {
                requestFlushWritable(page, direct);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_FLUSHWRITABLE")
    final void requestFlushWritable(CachedPage page, boolean direct) throws IOException {
        long pageid = page.getPageId();
        byte[] data = page.getData();
    	// The page id, then the direct flag, then the raw page bytes. The reply has only a status.
    	sendRequest(14);
    	connection.writeLong(pageid);
    	connection.writeBoolean(direct);
    	connection.write(data);
        status();
    }

    @Override
    public RemoteSegment getSegmentRef(long pageid) {
        return new PageSegmentRef(this, pageid);
    }

    @Override
    public RemoteSegment getSegmentRef(DatabaseImpl db, String segmentId, boolean reserved) {
        return new DatabaseSegmentRef(this, db, segmentId, reserved);
    }

    @Override
    AbstractDataFile getDatafileRef(long pageid) {
        return new FileEntry(this, pageid);
    }

    @RPCMethod("REQUEST_DATABASE_FOR_PAGEID")
    DatabaseImpl retrieveDatabaseRefForPageid(long pageid) {
        long basePageid;
        try {
            sendRequest(10);
            connection.writeLong(pageid);
            status();
            basePageid = connection.readLong();
        } catch (IOException x) {
            // Every I/O failure marks the connection as failed before being rethrown as error
            // 2006.
            connectionFailure();
            throw new MinetraException(2006, x);
        }
        return getDatabaseRef(basePageid);
    }

    @Override
    @RPCMethod("REQUEST_GET_SEGMENTS")
    IterableIterator<RemoteSegment> getSegments(final DatabaseImpl database) {
        long pageid = database.getDatabasePage();
        final String[] names;
        int num;
        try {
            sendRequest(16);
            connection.writeLong(pageid);
            status();
            // The count comes first, then exactly that many UTF strings. A negative count makes
            // the array allocation throw, and zero gives an empty iterator.
            num = connection.readInt();
            // All names are read before the iterator is built, so iterating does no network I/O
            // and cannot fail on the connection.
            names = new String[num];
            for (int i = 0; i < num; i++) {
                names[i] = connection.readUTF();
            }
        } catch (IOException x) {
            connectionFailure();
            throw new MinetraException(2006, x);
        }

        return new NodeNameIterator(database, num, names);
    }

    @Override
    @RPCMethod("REQUEST_GET_RESERVED_SEGMENTS")
    IterableIterator<RemoteSegment> getReservedSegments(final DatabaseImpl database) {
        long pageid = database.getDatabasePage();
        final String[] names;
        int num;
        try {
            sendRequest(186);
            connection.writeLong(pageid);
            status();
            // Same count-then-names layout as the segment list above, under a different request
            // code.
            num = connection.readInt();
            names = new String[num];
            for (int i = 0; i < num; i++) {
                names[i] = connection.readUTF();
            }
        } catch (IOException x) {
            connectionFailure();
            throw new MinetraException(2006, x);
        }

        return new NodeNameIterator(database, num, names);
    }

    @Override
    Collection<String> removeReservedSegments(final DatabaseImpl database, final String libraryPath) {
        Collection<String> returnedSegments = requestRemoveReservedSegments(database, libraryPath, true);
        // Only the first call asks for the removed names; the repeat for each sub-session passes
        // false, so its null result is dropped and the caller sees the first list only.
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestRemoveReservedSegments(database, libraryPath, false);
            }
        });
        return returnedSegments;
    }

    @RPCMethod("REQUEST_REMOVE_RESERVED_SEGMENTS")
    private Collection<String> requestRemoveReservedSegments(DatabaseImpl database, String libraryPath, boolean returnSegments) {
        Collection<String> set = null;
        try {
            sendRequest(187);
            connection.writeLong(database.getDatabasePage());
            // A null path is sent as a false flag with no string after it, so the reader must
            // check the flag before reading a path.
            if(libraryPath != null) {
                connection.writeBoolean(true);
                connection.writeUTF(libraryPath);
            } else {
                connection.writeBoolean(false);
            }
            connection.writeBoolean(returnSegments);
            status();
            if(returnSegments) {
                set = Sets.newLinkedHashSet();
                int size = connection.readInt();
                // A count of zero or less sends nothing further back; duplicate names collapse,
                // and the linked set keeps the order they were received in.
                while(size-- > 0) {
                    set.add(connection.readUTF());
                }
            }
        } catch (IOException x) {
            connectionFailure();
            throw new MinetraException(2006, x);
        }
        // Null whenever returnSegments is false.
        return set;
    }

    @Override
    public long getSegmentLIListId(final SegmentBase segmentRef) {
        Long listId = doRequest(segmentRef, new Request<Long>() {
            public Long run(Session session, NodeConnection nodeConnection) throws IOException {
                return session.getSegmentLIListId(segmentRef);
            }
        }, true);
        // Unboxed here, so the request must give back a non-null Long.
        return listId.longValue();
    }
    private Set<String> nodeSet;

    @RPCMethod("REQUEST_GET_SEGMENT_LIST_ID")
    final long requestGetSegmentListId(final SegmentBase segment) throws IOException {
        sendRequest(123);
        segment.write(this.connection);
        status();
        long pageId = this.connection.readLong();
        return pageId;
    }

    @Override
    @RPCMethod("REQUEST_GET_ALL_LIBRARIES")
    Collection<String> getAllLibraries(DatabaseImpl database, String nodeName) {
        try {
            long dbPage = database.getDatabasePage();
            sendRequest(210);
            this.connection.writeLong(dbPage);
            this.connection.writeUTF(nodeName);
            status();
            Set<String> paths = null;
            int size = this.connection.readInt();
            if (size > 0) {
                paths = Sets.newHashSet();
                while (true) {
                    int i = size;
                    size--;
                    if (i <= 0) {
                        break;
                    }
                    paths.add(this.connection.readUTF());
                }
            }
            return paths;
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    @RPCMethod("REQUEST_GET_DATABASE_NAME")
    String getDatabaseName(DatabaseImpl database) {
        try {
            long dbPage = database.getDatabasePage();
            sendRequest(86);
            this.connection.writeLong(dbPage);
            status();
            String readUTF = this.connection.readUTF();
            return readUTF;
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    @RPCMethod("REQUEST_RENAME_DATABASE")
    void renameDatabase(DatabaseImpl database, String newDatabaseName) {
        try {
            long dbPage = database.getDatabasePage();
            sendRequest(87);
            this.connection.writeLong(dbPage);
            this.connection.writeUTF(newDatabaseName);
            status();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    private void applyForOpenSubSessionWithoutReconnect(SubSessionAction action) {
        for (SubSession subSession : Lists.newArrayList(this.nodeToSessionMap.values())) {
            if (subSession.getTransactionId() != 0) {
                try {
                    switchConnectionIfNecessaryWithoutReconnect(subSession.getNodeName(), true);
                    action.apply(subSession);
                } finally {
                    restoreConnectionIfNecessary();
                }
            }
        }
    }

    private void applyForOpenSubSession(SubSessionAction action) {
        applyForOpenSubSessionWithConditionalSwitchConnection(action, true);
    }

    private void applyForOpenSubSessionWithConditionalSwitchConnection(SubSessionAction action, boolean switchConnection) {
        for (SubSession subSession : Lists.newArrayList(this.nodeToSessionMap.values())) {
            if (subSession.getTransactionId() != 0) {
                try {
                    if (switchConnection) {
                        switchConnectionIfNecessary(subSession.getNodeName(), true);
                    }
                    action.apply(subSession);
                    if (switchConnection) {
                        restoreConnectionIfNecessary();
                    }
                } catch (Throwable th) {
                    if (switchConnection) {
                        restoreConnectionIfNecessary();
                    }
                    throw th;
                }
            }
        }
    }

    private void applyForOpenSubSessionWithoutSwitchConnection(SubSessionAction action) {
        applyForOpenSubSessionWithConditionalSwitchConnection(action, false);
    }

    private void applyForEverySubSession(SubSessionAction action, String... skippedNode) {
        for (String node : action.selectNodes(getNodeNames(), skippedNode)) {
            try {
                getConnectionForNodeWithRetry(node);
                SubSession subSession = this.nodeToSessionMap.get(node);
                switchConnectionIfNecessary(node, true);
                action.apply(subSession);
            } catch (IOException ioe) {
                action.onError(ioe, node);
                LOGGER.debug("Node {} is down", node, ioe);
                cleanSubSession(node);
            } catch (MinetraException xe) {
                action.onError(xe, node);
                if (xe.getErrorCode() == 2006 || xe.getErrorCode() == 2009 || xe.getErrorCode() == 2008 || xe.getErrorCode() == 9501) {
                    LOGGER.debug("Node {} is down or removed", node, xe);
                    cleanSubSession(node);
                } else {
                    throw xe;
                }
            } finally {
                restoreConnectionIfNecessary();
            }
        }
    }

    private void cleanSubSession(String nodeName) {
        try {
            SubSession closedSession = this.nodeToSessionMap.remove(nodeName);
            if (closedSession != null) {
                closedSession.terminate();
            }
        } catch (Exception ex) {
            LOGGER.warn("Exception occurs when closing connection for node {}", nodeName, ex);
        }
    }

    @Override
    @RPCMethod("REQUEST_BEGIN_TRANSACTION")
    void doBegin() {
        try {
            this.nodeSet = ImmutableSet.copyOf(getServer().getNodeNames());
            retryableRequest(2);
            long transId = this.connection.readLong();
            int namebaseCacheGeneration = this.connection.readInt();
            this.server.updateNamebaseGeneration("primary", namebaseCacheGeneration);
            if (this.currentNode.equals("primary")) {
                getPrivateSegmentIdsMap().clear();
                getPrivateDescendantSegmentIdsMap().clear();
                this.unusableSegmentFiles = (BitSet) this.connection.readObject();
            }
            setTransactionId(transId);
            this.deadLockDetector.reset();
            // A system property overrides the setting unless the session set it explicitly.
            if (!this.setBySession) {
                String value = System.getProperty("com.minetra.skipdistributeddeadlockdetection");
                if (value != null) {
                    if ("true".equals(value)) {
                        this.skipDistributedDeadlockDetection = true;
                    } else if ("false".equals(value)) {
                        this.skipDistributedDeadlockDetection = false;
                    }
                }
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_CHECKPOINT_TRANSACTION")
    private long doCheckpointInternal(boolean downgradeLocks, int commitOption) {
        try {
            sendRequest(3);
            this.connection.writeBoolean(downgradeLocks);
            this.connection.writeInt(commitOption);
            status();
            long transId = this.connection.readLong();
            if (this.currentNode.equals("primary")) {
                getPrivateSegmentIdsMap().clear();
                getPrivateDescendantSegmentIdsMap().clear();
                this.unusableSegmentFiles = (BitSet) this.connection.readObject();
            }
            return transId;
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

	@Override
	void doCheckpoint(final boolean downgradeLocks, final int commitOption) {
		long transactionId = doCheckpointInternal(downgradeLocks, commitOption);
		setTransactionId(transactionId);
		try {
			applyForOpenSubSession(new SubSessionAction() {
				@Override
				public void apply(SubSession session) {
					connection = session.getConnection();
					currentNode = session.getNodeName();
					long subTransactionId = doCheckpointInternal(downgradeLocks, commitOption);
					session.setTransactionId(subTransactionId);
				}
			});
		} finally {
			restoreConnectionIfNecessary();
		}
	}

	private void doCleanupTransactionInternal(final boolean commit, final int commitOption) {
		try {
			if (commit) {
				requestCommitTransaction(commitOption);
			} else {
				requestRollbackTransaction();
			}
		} catch (IOException e) {
			connectionFailure();
			if (commit) {
				throw new MinetraException(2006, e);
			} // else just ignore
		}
	}

	@RPCMethod("REQUEST_COMMIT_TRANSACTION")
	private void requestCommitTransaction(final int commitOption) throws IOException {
		sendRequest(4);
		connection.writeInt(commitOption);
		status();	
	}
	
	@RPCMethod("REQUEST_ROLLBACK_TRANSACTION")
	private void requestRollbackTransaction() throws IOException {
		if (connection != null) {
			sendRequest(5);
			status();
		}
	}

	@Override
	void doCleanupTransaction(final boolean commit, final int commitOption) {
		closeAndRemoveAllParallelResults();
		doCleanupTransactionInternal(commit, commitOption);
		clearCachedConsistencyCheckers();
		setTransactionId(0);
		try {
			applyForOpenSubSessionWithoutReconnect(new SubSessionAction() {
				@Override
				public void apply(SubSession session) {
					doCleanupTransactionInternal(commit, commitOption);
					session.setTransactionId(0);
				}
			});
		} finally {
			deadLockDetector.reset();
			restoreConnectionIfNecessary();
		}
		Collection<String> ids = Lists.newArrayList(getLuceneDeleteSegments());
		clearLuceneDeleteSegments();
		if (commit) {
			deleteLuceneSegments(ids, true);
		}
	}

	@Override
	Collection<String> endLuceneIndexesInternal(final boolean commit) {
		final Collection<String> result = Lists.newArrayList();
		Collection<String> ids = endIndexPluginSessionsRemote(commit);
		result.addAll(ids);
		try {
			applyForOpenSubSessionWithoutReconnect(new SubSessionAction() {
				@Override
				public void apply(SubSession session) {
					Collection<String> ids = endIndexPluginSessionsRemote(commit);
					result.addAll(ids);
				}
			});
		} finally {
			restoreConnectionIfNecessary();
		}
		return result;
	}

	@RPCMethod("REQUEST_END_EXT_INDEX_SESSIONS")
	private Collection<String> endIndexPluginSessionsRemote(final boolean commit) {
		Collection<String> result = Lists.newArrayList();
		try {
			if (commit || connection != null) {
				sendRequest(74);
				connection.writeBoolean(commit);
				status();
				int numSegments = connection.readInt();
				for (int i = 0; i < numSegments; ++i) {
					result.add(connection.readUTF());
				}
			}
		} catch (IOException exp) {
			connectionFailure();
			if (commit) {
				throw new MinetraException(2006, exp);
			} // else just ignore
		}
		return result;
	}

	@Override
	void doAuthenticate(String userName, String password, final String databaseName, boolean prechecked) {
		authenticateRemote(userName, password, databaseName, true, prechecked);
	}

	@Override
	@RPCMethod("REQUEST_JAAS_CONNECT")
	String doJaasConnect(final String databaseName, CallbackHandler handler) {
		try {
			sendRequest(45);
			connection.writeBoolean(databaseName != null);
			if (databaseName != null) {
				connection.writeUTF(databaseName);
			}

			// the server either reports the connected user or asks for callbacks to be handled
			while (true) {
				status();
				if (connection.readBoolean()) {
					String name = connection.readUTF();
					long page = connection.readLong();
					int userid = connection.readInt();
					int[] groups = null;
					if (userid != 0) {
						int numberOfGroups = connection.readInt();
						groups = new int[numberOfGroups];
						for (int i = 0; i < numberOfGroups; i++) {
							groups[i] = connection.readInt();
						}
					}
					setCurrentDatabaseAndUser(page, userid, groups);
					return name;
				}
				Callback[] callbacks = (Callback[]) connection.readObject();
				try {
					handler.handle(callbacks);
					connection.writeBoolean(true);
					connection.writeObject(callbacks);
				} catch (UnsupportedCallbackException ce) {
					connection.writeBoolean(false); // error
					connection.writeObject(ce);
				}
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}
	
	@Override
	void rollbackAllUpdates(boolean forceRecovery) {
		// do nothing for a client connection
	}
	
	public void notifySegmentCreated(final String nodeName, final DatabaseImpl database, final String id, final String path, final long maxSegmentSize) {
		if (!"primary".equals(nodeName)) { // primary node is treated separately
			createSegmentInternal(nodeName, database, id, path, maxSegmentSize, 1);
		}
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession session) {
				createSegmentInternal(nodeName, database, id, path, maxSegmentSize, 1);
			}
		}, nodeName);
	}

	@Override
	SegmentBase createSegment(final String nodeName, final DatabaseImpl database, final String id, final String path, final long maxSegmentSize, final int type, boolean forceCreateOnPrimary) {
		assert !forceCreateOnPrimary;
		final SegmentBase result = createSegmentInternal(nodeName, database, id, path, maxSegmentSize, type);
		applyForEverySubSession(new NodeAction(nodeName) {
			@Override
			public void apply(SubSession session) {
				createSegmentInternal(nodeName, database, id, path, maxSegmentSize, type);
			}
		});
		getServer().withSegmentInfo(result, null);
		return result;
	}

	@RPCMethod("REQUEST_CREATE_SEGMENT")
	private SegmentBase createSegmentInternal(String nodeName, DatabaseImpl database, String id, final String path, long maxSegmentSize, int type) {
		try {
			sendRequest(17);
			connection.writeUTF(nodeName);
			connection.writeLong(database.getDatabasePage());
			connection.writeUTF(id);
			connection.writeBoolean(path != null);
			if (path != null) {
				connection.writeUTF(path);
			}
			connection.writeLong(maxSegmentSize);
			connection.writeInt(type);
			status();
			DatabaseSegmentRef segment = new DatabaseSegmentRef(this, database, id, false);
			return segment;
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@Override
	void createSegmentInternalStructures(SegmentBase segment, final boolean createIndex) {
		doRequest(segment, new RemoteRequest<Integer>(segment) {
			@Override
			public Integer block() throws IOException {
				connection.writeBoolean(createIndex);
				status();
				return null;
			}
		}, false);
	}
	
	@Override
	SegmentBase createTemporaryDataSegment(DatabaseImpl database, final String id, final String path, final long maxSegmentSize) {
		final SegmentBase result = createTemporaryDataSegmentInternal(database, id, path, maxSegmentSize);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession session) {
				createTemporaryDataSegmentInternal(database, id, path, maxSegmentSize);
			}
		});
		return result;
	}

@RPCMethod("REQUEST_CREATE_TEMPORARY_SEGMENT")
private DataSegment createTemporaryDataSegmentInternal(final DatabaseImpl database, final String segmentId, final String path, final long maxSize) {
    try {
        sendRequest(48);

        connection.writeLong(database.getDatabasePage());
        connection.writeUTF(segmentId);

        // the path is optional: a flag tells whether it follows
        connection.writeBoolean(path != null);

        if (path != null) {
            connection.writeUTF(path);
        }

        connection.writeLong(maxSize);

        status();

        return new DatabaseSegmentRef(this, database, segmentId, false);
    }
    catch (final IOException e) {
        // Every IOException marks the connection as failed before it is wrapped in error 2006.
        connectionFailure();

        throw new MinetraException(2006, e);
    }
}

@Override
void doCloneSessionFrom(final Session session) {
    final RemoteSession sourceSession = (RemoteSession)session;

    // Checked before anything is copied, so a refused clone leaves this session's connect options
    // untouched.
    if (getXaOption()) {
        throw new MinetraException(2, "The clone operation is not allowed for XA transactions");
    }

    connectSessionName = sourceSession.connectSessionName;
    connectWaitOption = sourceSession.connectWaitOption;
    connectXaOption = sourceSession.connectXaOption;
    connectPreparedStateTimeout = sourceSession.connectPreparedStateTimeout;

    // first request transaction
    try {
        // Clone the main transaction first; the node loop below relies on the connect options
        // already copied above.
        final Pair<Boolean, Long> pair = requestCloneSession(sourceSession.connection);

        setReadOnlyModeInternal(pair.first);
        setTransactionId(pair.second.longValue());
    }
    catch (final IOException e) {
        connectionFailure();

        throw new MinetraException(2006, e);
    }

    // clone routing related stuff
    skipDistributedDeadlockDetection = sourceSession.skipDistributedDeadlockDetection;
    setBySession = sourceSession.setBySession;

    // clones other node transactions if needed
    for (final Map.Entry<String, SubSession> entry : ((RemoteSession)session).nodeToSessionMap.entrySet()) {
        final String nodeName = entry.getKey();

        try {
            switchConnectionIfNecessary(nodeName, false);

            final Pair<Boolean, Long> pair = requestCloneSession(entry.getValue().getConnection());
            // This uses the connection just switched to for the node. The read-only flag in the
            // reply is ignored here, and the new sub session starts unauthenticated.
            final SubSession subSession = new SubSession(connection, nodeName, entry.getValue().getUserName());

            subSession.setTransactionId(pair.second.longValue());

            nodeToSessionMap.put(nodeName, subSession);
        }
        catch (final IOException e) {
            connectionFailure();

            throw new MinetraException(2006, e);
        }
        finally {
            restoreConnectionIfNecessary();
        }
    }
}

@RPCMethod("REQUEST_CLONE_SESSION")
private Pair<Boolean, Long> requestCloneSession(final NodeConnection sourceConnection) throws IOException {
    sendRequest(97);

    // The source session is identified to the server by its connection's local socket address.
    connection.writeObject(sourceConnection.getLocalSocketAddress());

    status();

    // The reply is read as the read-only flag, then the transaction id; this order must match the
    // server's.
    return new Pair<Boolean, Long>(connection.readBoolean(), connection.readLong());
}

@Override
public AbstractFederation getFederation() {
    checkSuperUser();

    return new RemoteFederation(this);
}

@Override
@RPCMethod("REQUEST_GET_WAIT_OPTION")
public int getWaitOption() {
    try {
        retryableRequest(18);

        return connection.readInt();
    }
    catch (final IOException e) {
        connectionFailure();

        throw new MinetraException(2006, e);
    }
}

@RPCMethod("REQUEST_SET_WAIT_OPTION")
private void requestSetWaitOption(final int option) throws IOException {
    sendRequest(19);

    connection.writeInt(option);

    status();

    // The cached option is updated only after status() returns, so a failed request leaves the old
    // value.
    connectWaitOption = option;
}

public void setWaitOptionInternal(final int option) {
    try {
        // While a transaction is open, a failure is not retried. Otherwise a missing connection is
        // created first, and one failed attempt is retried once on a recreated connection.
        if (isOpen()) {
            requestSetWaitOption(option);
        }
        else {
            if (connection == null) {
                recreateConnection();
            }

            try {
                requestSetWaitOption(option);
            }
            catch (final IOException ioe) {
                recreateConnection(ioe);

                requestSetWaitOption(option);
            }
        }
    }
    catch (final IOException e) {
        connectionFailure();

        throw new MinetraException(2006, e);
    }
}

@Override
public void setWaitOption(final int option) {
    // ** apply the wait option to all sub sessions
    setWaitOptionInternal(option);

    applyForEverySubSession(new SubSessionAction() {
        @Override
        void apply(final SubSession session) {
            setWaitOptionInternal(option);
        }
    });
}

@RPCMethod("REQUEST_SET_XA_OPTION")
private void requestSetXaOption(final boolean option) throws IOException {
    sendRequest(108);

    connection.writeBoolean(option);

    status();

    connectXaOption = option;
}

@Override
public void setXaOption(final boolean option) {
    try {
        // The XA option can only change between transactions; otherwise the request is retried
        // once on a recreated connection, as in setWaitOptionInternal.
        if (isOpen()) {
            throw new MinetraException(2, "To set XA option for opened transaction is not allowed");
        }
        else {
            if (connection == null) {
                recreateConnection();
            }

            try {
                requestSetXaOption(option);
            }
            catch (final IOException ioe) {
                recreateConnection(ioe);

                requestSetXaOption(option);
            }
        }
    }
    catch (final IOException e) {
        connectionFailure();

        throw new MinetraException(2006, e);
    }
}

//implements Session
@Override
@RPCMethod("REQUEST_GET_XA_OPTION")
public boolean getXaOption() {
    try {
        retryableRequest(107);

        return connection.readBoolean();
    }
    catch (final IOException e) {
        connectionFailure();

        throw new MinetraException(2006, e);
    }
}

    @RPCMethod("REQUEST_SET_PREPARED_STATE_TIMEOUT")
    private void requestsetWaitInPreparedStateTimeout(final long timeout) throws IOException {
        this.sendRequest(114);
        this.connection.writeLong(timeout);
        this.status();
        // The cached timeout is stored only after status() succeeds, so a rejected or failed
        // request leaves the previous value in place.
        this.connectPreparedStateTimeout = timeout;
    }

    public void setWaitInPreparedStateTimeoutInternal(final long timeout) {
        try {
            if (this.isOpen()) {
                // The timeout can only be changed between transactions, never while one is open on
                // this session.
                throw new MinetraException(2,
                        "To set prepared transactions timeout is not allowed when the transaction is opened");
            }

            if (this.connection == null) {
                this.recreateConnection();
            }

            // There are at most two attempts: one on the current connection and one on a fresh
            // connection. A second IOException is reported as error 2006.
            try {
                this.requestsetWaitInPreparedStateTimeout(timeout);
            } catch (final IOException ioe) {
                // Recreate a new physical connection and try again.
                this.recreateConnection(ioe);
                this.requestsetWaitInPreparedStateTimeout(timeout);
            }
        } catch (final IOException e) {
            this.connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    public void setWaitInPreparedStateTimeout(final long timeout) {
        setWaitInPreparedStateTimeoutInternal(timeout);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(final SubSession subSession) {
                setWaitInPreparedStateTimeoutInternal(timeout);
            }
        });
    }

    @Override
    @RPCMethod("REQUEST_GET_PREPARED_STATE_TIMEOUT")
    public long getWaitInPreparedStateTimeout() {
        try {
            this.retryableRequest(113);
            return this.connection.readLong();
        } catch (final IOException e) {
            this.connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_GET_RECOVERED_XIDS")
    public Xid[] getPreparedXaTransactionsXids() {
        try {
            this.retryableRequest(109);
            final ArrayList<Xid> xids = new ArrayList<Xid>();
            // Reply layout: a count, then for each Xid a length-prefixed global transaction id, a
            // length-prefixed branch qualifier, and an int format id. A count of 0 yields an empty
            // array.
            final int len = this.connection.readInt();
            for (int i = 0; i < len; i++) {
                byte[] gtrid = new byte[this.connection.readInt()];
                this.connection.readFully(gtrid);
                byte[] bqual = new byte[this.connection.readInt()];
                this.connection.readFully(bqual);
                int format = this.connection.readInt();
                xids.add(new GlobalXid(gtrid, bqual, format));
            }
            return xids.toArray(new Xid[xids.size()]);
        } catch (final IOException e) {
            this.connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Sends the request code directly, followed by the Xid in the same layout that
     * getPreparedXaTransactionsXids reads, with the format id last.
     */
    private Pair<Boolean, Integer> requestCompletionWork(final Xid xid, final int request) throws IOException {
        this.connection.writeShort(request);
        this.connection.writeInt(xid.getGlobalTransactionId().length);
        this.connection.write(xid.getGlobalTransactionId());
        this.connection.writeInt(xid.getBranchQualifier().length);
        this.connection.write(xid.getBranchQualifier());
        this.connection.writeInt(xid.getFormatId());
        this.status();

        // The error code is sent only on failure. A successful reply always pairs true with 0.
        boolean success = this.connection.readBoolean();
        int errorCode = 0;
        if (!success) {
            errorCode = this.connection.readInt();
        }
        return new Pair<Boolean, Integer>(success, errorCode);
    }

    /**
     * Creates the connection lazily if none exists. If the connection drops during the request,
     * the whole completion request is sent again once on a fresh connection.
     */
    private Pair<Boolean, Integer> doCompletionWork(final Xid xid, final int request) {
        try {
            if (this.connection == null) {
                this.recreateConnection();
            }

            try {
                return this.requestCompletionWork(xid, request);
            } catch (final IOException ioe) {
                // Recreate a new physical connection and try again.
                this.recreateConnection(ioe);
                return this.requestCompletionWork(xid, request);
            }
        } catch (final IOException e) {
            this.connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_COMMIT_RECOVERED_XA_TR")
    public Pair<Boolean, Integer> commitRecoveredXaTransactionsXids(final Xid xid) {
        return this.doCompletionWork(xid, 110);
    }

    @RPCMethod("REQUEST_ROLLBACK_RECOVERED_XA_TR")
    public Pair<Boolean, Integer> rollbackRecoveredXaTransactionsXids(final Xid xid) {
        return this.doCompletionWork(xid, 111);
    }

    @RPCMethod("REQUEST_FORGET_RECOVERED_XA_TR")
    public Pair<Boolean, Integer> forgetRecoveredXaTransactionsXids(final Xid xid) {
        return this.doCompletionWork(xid, 112);
    }

	@RPCMethod("REQUEST_SET_READONLY")
	private boolean requestSetReadOnlyMode(final boolean readOnly) throws IOException {
		sendRequest(15);
		connection.writeBoolean(readOnly);
		status();
		return connection.readBoolean();
	}

	boolean doSetReadOnlyModeInternal(final boolean readOnly){
		try {
			if (connection == null) {
				recreateConnection();
			}
			// A failed request is retried once on a recreated connection; a second IOException
			// ends up as connectionFailure and MinetraException 2006.
			try {
				return requestSetReadOnlyMode(readOnly);
			} catch (final IOException e) {
				recreateConnection(e);
				return requestSetReadOnlyMode(readOnly);
			}
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006,e);
		}
	}

	@Override
	boolean doSetReadOnlyMode(final boolean readOnly) {

		// Each sub-session is handled first and the primary connection last, so only the primary's
		// answer is returned and the sub-session answers are dropped.
		applyForEverySubSession(new SubSessionAction() {

			@Override
			public void apply(final SubSession subSession) {
				doSetReadOnlyModeInternal(readOnly);
			}

		});

		return doSetReadOnlyModeInternal(readOnly);
	}

	@Override
	void interruptLockWait() {
		// The primary connection's local address goes to the local server, and each open
		// sub-session sends its own connection address to the server for its node.
		getServer().interruptLockWait(primaryConnection.getLocalSocketAddress());
		applyForOpenSubSessionWithoutSwitchConnection(new SubSessionAction() {
			
			@Override
			void apply(SubSession subSession) {
				final RemoteServer server = RemoteSession.this.getServer()
						.getServerForNode(subSession.getNodeName());
				server.interruptLockWait(subSession.getConnection().getLocalSocketAddress());
			}
			
		});
	}

	@RPCMethod("REQUEST_INTERRUPT_LOCKWAIT")
	private void requestInterruptLockWait(
			final SocketAddress clientSocketAddress) throws IOException {
		sendRequest(55);
		connection.writeObject(clientSocketAddress);
		status();
	}

	void interruptLockWait(final SocketAddress clientSocketAddress) {
		try {
			if (connection == null) {
				recreateConnection();
			}
			// The primary node gets the given address, any other node the address of this connection
			final SocketAddress localSocketAddress = connection.getNodeName()
					.equals("primary") ? clientSocketAddress
					: connection.getLocalSocketAddress();
			try {
				requestInterruptLockWait(localSocketAddress);
			} catch (final IOException e) {
				recreateConnection(e);
				requestInterruptLockWait(localSocketAddress);
			}
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006,e);
		}
	}
	
	@RPCMethod("REQUEST_GET_UPDATE_TIMESTAMP")	
	@Override
	public MinetraSessionIf.TimeStamp getUpdateTimeStamp() {
		try {
			retryableRequest(59);					
			return new TimeStampImpl(connection.readLong());
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006,e);
		}
	}

	@Override
	public MinetraSessionIf.TimeStamp getUpdateTimeStamp(final String nodeName) {
		try {
			switchConnectionIfNecessary(nodeName, true);
			return getUpdateTimeStamp();
		} finally {
			restoreConnectionIfNecessary();
		}
	}

	@RPCMethod("REQUEST_WAIT_FOR_TIMESTAMP")
	private boolean requestWaitForTimeStamp(final long lsn, final long timeout)
			throws IOException {
		sendRequest(60);
		connection.writeLong(lsn);
		connection.writeLong(timeout);
		status();
		return connection.readBoolean();
	}
	
	@Override
	public boolean waitForTimeStamp(final MinetraSessionIf.TimeStamp time, final long timeout) {
		// The time stamp must be a TimeStampImpl; any other implementation throws
		// ClassCastException here.
		final long lsn = ((TimeStampImpl) time).longValue();
		try {
			if (connection == null) {
				recreateConnection();
			}
			try {
				return requestWaitForTimeStamp(lsn,timeout);
			} catch (final IOException e) {
				recreateConnection(e);
				return requestWaitForTimeStamp(lsn,timeout);					
			}
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006,e);
		}
	}	

	@Override
	public boolean waitForTimeStamp(final String nodeName, final MinetraSessionIf.TimeStamp time, final long timeout) {
		try {
			switchConnectionIfNecessary(nodeName, true);
			return waitForTimeStamp(time,timeout);			
		} finally {	
			restoreConnectionIfNecessary();
		}
	}

	@RPCMethod("REQUEST_CREATE_DATABASE")
	DatabaseImpl requestCreateDatabase(
			final String databaseName,
			final String dbaPassword,
			final String path,
			final long maxSize,
			final Set<MinetraFederationIf.DatabaseOption> options) {
		try {
			sendRequest(20);
			connection.writeUTF(databaseName);
			connection.writeUTF(dbaPassword);
			// The flag tells the server whether a path string follows, so a null path sends no
			// string at all.
			connection.writeBoolean(path != null);
			if (path != null) {
				connection.writeUTF(path);
			}
			connection.writeLong(maxSize);
			// Only CONCURRENT_ROOT is sent from the options, and null options are sent as false;
			// the server reads the fields in exactly this order.
			connection.writeBoolean(options != null && options.contains(MinetraFederationIf.DatabaseOption.CONCURRENT_ROOT));

			status();

			final long databasePage = connection.readLong();
			return getDatabaseRef(databasePage);
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006,e);
		}
	}

	DatabaseImpl doCreateDatabase(
			final String databaseName,
			final String dbaPassword,
			final String path,
			final long maxSize,
			final Set<MinetraFederationIf.DatabaseOption> options) {
		final DatabaseImpl database = requestCreateDatabase(
				databaseName, dbaPassword, path, maxSize, options);
		// Every sub-session gets the same create request, but the database reference returned
		// always comes from the primary's reply.
		applyForEverySubSession(new SubSessionAction() {
			
			@Override
			public void apply(final SubSession subSession) {
				requestCreateDatabase(databaseName,
						dbaPassword, path, maxSize, options);
			}
			
		});
		return database;
    }

	@RPCMethod("REQUEST_DELETE_DATABASE")
	long requestDeleteDatabase(final String databaseName) {
		try {
			sendRequest(21);
			connection.writeUTF(databaseName);
			status();
			return connection.readLong();
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006,e);
		}
	}

    void deleteDatabase(final String databaseName) {
    	final long databasePage = requestDeleteDatabase(databaseName);
    	applyForEverySubSession(new SubSessionAction() {
    		
			@Override
			public void apply(final SubSession subSession) {
				requestDeleteDatabase(databaseName);
			}
    		
		});
	    // Segments are dropped for the page number the primary reported, and only after every
	    // sub-session has processed the delete.
	    getServer().removeSegmentsForDatabasePage(databasePage);
	}

@RPCMethod ("REQUEST_GET_DATABASE_NAMES")
    IterableIterator<String> getDatabaseNames ()
    {
        IterableIterator<String> databaseNames;
        try
        {
            retryableRequest (22);
            // The reply is a count followed by that many UTF strings. A count of zero yields an
            // empty iterator, and a negative count throws NegativeArraySizeException.
            int count = connection.readInt ();
            String[] names = new String[count];
            for (int i = 0; i < count; i++)
            {
                names[i] = connection.readUTF ();
            }
            databaseNames = Iterators2.toIterableIterator (Arrays.asList (names).iterator ());
        }
        catch (IOException e)
        {
            // On any I/O failure the connection is marked failed before error 2006 is thrown, so
            // callers never see a raw IOException.
            connectionFailure ();
            throw new MinetraException (2006, e);
        }
        return databaseNames;
    }

@RPCMethod ("REQUEST_GET_LICENSE_KEY")
    String getLicenseKey ()
    {
        try
        {
            retryableRequest (23);
            String licenseKey = null;
            // A boolean flag comes before the key. The method returns null when the flag is false
            // and no string follows.
            if (connection.readBoolean ()) licenseKey = connection.readUTF ();
            return licenseKey;
        }
        catch (IOException e)
        {
            connectionFailure ();
            throw new MinetraException (2006, e);
        }
    }

@RPCMethod ("REQUEST_GET_LOGIN_TICKET")
    String getLoginTicket (String userName, String databaseName, long expirationInterval)
    {
        // The superuser is not bound to a database, so a placeholder name is sent instead
        if (userName.equals ("superuser") && databaseName == null) databaseName = "fakeDatabase";
        try
        {
            sendRequest (167);
            // Fields must be written in this order, because the reply is read only after status()
            // has been checked. A null userName throws at the equals check above.
            connection.writeUTF (userName);
            connection.writeUTF (databaseName);
            connection.writeLong (expirationInterval);
            status ();
            return connection.readUTF ();
        }
        catch (IOException e)
        {
            connectionFailure ();
            throw new MinetraException (2006, e);
        }
    }

    String getLoginTicket (String userName, String databaseName)
    {
        // Uses an expiration interval of 0.
        return getLoginTicket (userName, databaseName, 0);
    }

@RPCMethod ("REQUEST_HAS_DATABASE")
    boolean hasDatabase (String databaseName)
    {
        try
        {
            sendRequest (24);
            connection.writeUTF (databaseName);
            status ();
            return connection.readBoolean ();
        }
        catch (IOException e)
        {
            connectionFailure ();
            throw new MinetraException (2006, e);
        }
    }

@RPCMethod ("REQUEST_SET_SUPER_PASSWORD")
    String requestSetSuperUserPassword (String password)
    {
        try
        {
            sendRequest (25);
            connection.writeUTF (password);
            status ();
            return connection.readUTF ();
        }
        catch (IOException e)
        {
            connectionFailure ();
            throw new MinetraException (2006, e);
        }
    }

    void setSuperUserPassword (String password)
    {
        // The first request sends the plain password and returns its encrypted form. Each
        // sub-session pass repeats the request with that returned value, not the plain password.
        final String encrypted = requestSetSuperUserPassword (password);
        applyForEverySubSession (new SubSessionAction ()
        {
            @Override
            void apply (SubSession ss)
            {
                requestSetSuperUserPassword (encrypted);
            }
        });
    }

@RPCMethod ("REQUEST_SET_LICENSE_KEY")
    void requestSetLicenseKey (String licenseKey)
    {
        try
        {
            sendRequest (26);
            connection.writeUTF (licenseKey);
            status ();
        }
        catch (IOException e)
        {
            connectionFailure ();
            throw new MinetraException (2006, e);
        }
    }

    void setLicenseKey (final String licenseKey)
    {
        requestSetLicenseKey (licenseKey);
        applyForEverySubSession (new SubSessionAction ()
        {
            @Override
            void apply (SubSession ss)
            {
                requestSetLicenseKey (licenseKey);
            }
        });
    }

@RPCMethod ("REQUEST_GET_DATABASE")
    DatabaseImpl doGetDatabase (String databaseName)
    {
        try
        {
            sendRequest (27);
            connection.writeUTF (databaseName);
            status ();
            // The reply is a page number, which getDatabaseRef resolves to the database object.
            long page = connection.readLong ();
            return getDatabaseRef (page);
        }
        catch (IOException e)
        {
            connectionFailure ();
            throw new MinetraException (2006, e);
        }
    }

    String getFileNameForPageid (final long pageid, final boolean path)
    {
        return doRequest (pageid, new RemoteRequest<String> ()
        {
            @Override
            String doConnectedOnce (KernelSegmentRef segment)
            {
                // Assumes every segment passed here is a DatabaseSegmentRef whose sid is a
                // RemoteSession. Any other kind fails with a ClassCastException.
                DatabaseSegmentRef dsegref = (DatabaseSegmentRef) segment;
                RemoteSession rs = (RemoteSession) dsegref.sid;
                try
                {
                    // The request goes over the connection of the session that owns the segment,
                    // which may not be this session.
                    rs.sendRequest (REQUEST_GET_FILENAME_FOR_PAGEID);
                    rs.connection.writeLong (pageid);
                    rs.connection.writeFlag (path);
                    status ();
                    return rs.connection.readUTF ();
                }
                catch (IOException e)
                {
                    connectionFailure ();
                    throw new MinetraException (2006, e);
                }
            }
        }, true);
    }

    @RPCMethod("REQUEST_GET_FILENAME")
    final String requestGetFileName(long pageid, boolean isFull) throws IOException {
        sendRequest(28);
        connection.writeLong(pageid);
        connection.writeBoolean(isFull);
        status();
        // The server sends a presence flag first, and the name only when the flag is true;
        // otherwise null is returned.
        String filename = connection.readBoolean() ? connection.readUTF() : null;
        return filename;
    }

    long getMaxFileSize(long pageid) {
        return doRequest(pageid, new Request<Long>() {
            Long request(SubSession subSession) {
                return subSession.getConnection2().requestGetMaxFileSize(pageid);
            }

            Long request(AbstractDataFile fileRef) {
                return fileRef.requestGetMaxFileSize();
            }
        }, true);
    }

    @RPCMethod("REQUEST_GET_MAXFILESIZE")
    final long requestMaxFileSize(long pageid) throws IOException {
        sendRequest(29);
        connection.writeLong(pageid);
        status();
        long result = connection.readLong();
        return result;
    }

    void setMaxFileSize(long pageid, long maxFileSize) {
        doRequest(pageid, new Request<Void>() {
            Void request(SubSession subSession) {
                subSession.getConnection2().requestSetMaxFileSize(pageid, maxFileSize);
                return null;
            }

            Void request(AbstractDataFile fileRef) {
                fileRef.requestSetMaxFileSize(maxFileSize);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_SET_MAXFILESIZE")
    final void requestSetMaxFileSize(long pageId, long maxFileSize) throws IOException {
        sendRequest(30);
        connection.writeLong(pageId);
        connection.writeLong(maxFileSize);
        status();
    }

    AbstractDataFile addFileToSegment(SegmentRef2 segment, final String directoryName, final long maxFileSize) {

        // The file is created here first, and its page id alone defines the returned reference and
        // the recorded file number.
        final long pageid = addFileToSegmentInternal(segment, directoryName, maxFileSize);
        final AbstractDataFile result = new PageDatafileRef(this, pageid);
        // Page ids returned by the per-sub-session calls are discarded.
        applyForEverySubSession(new NodeAction(segment.getBindingNode()) {

            @Override
            public void apply(SubSession subSession) {
                addFileToSegmentInternal(segment, directoryName, maxFileSize);
            }
        });
        getServer().withSegmentInfo(segment, new ServerState.ServerCallback() {

            @Override
            public void accept(SegmentInfo info) {
                info.addFileId(Server.getFileNumber(pageid));
            }
        });
        return result;
    }

    @RPCMethod("REQUEST_ADD_FILE")
    private long addFileToSegmentInternal(SegmentRef2 segment, String prefix, long maxFileSize) {
        try {
            sendRequest(31);
            // The flag tells the server whether a prefix string follows, so a null prefix sends no
            // string at all.
            connection.writeBoolean(prefix != null);
            if (prefix != null) {
                connection.writeUTF(prefix);
            }
            connection.writeLong(maxFileSize);
            segment.write(connection);
            status();
            long pageid = connection.readLong();
            return pageid;
        } catch (IOException e) {
            // The connection is marked failed before the error is rethrown, so the session does
            // not keep using a stream left mid-reply.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_GET_DEFAULT_FILE")
    AbstractDataFile getDefaultFileOfSegment(SegmentRef2 container) {
        try {
            sendRequest(32);
            container.write(connection);
            status();
            final long pageid = connection.readLong();
            return new PageDatafileRef(this, pageid);
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    IterableIterator<PageDatafileRef> getFilesOfSegment(SegmentRef2 container) {
        try {
            return requestGetFiles(container);
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_GET_FILES")
    private IterableIterator<PageDatafileRef> requestGetFiles(SegmentRef2 container) throws IOException {
        sendRequest(33);
        container.write(connection);
        status();
        // The reply is a count followed by that many page ids; a count of 0 gives an empty
        // iterator.
        int num = connection.readInt();
        PageDatafileRef[] datafiles = new PageDatafileRef[num];
        // All ids are read before returning, so the connection is free for the next request while
        // the caller iterates.
        for (int i = 0; i < num; i++) {
            long pageid = connection.readLong();
            datafiles[i] = new PageDatafileRef(this, pageid);
        }
        return Iterators2.asIterableIterator(Arrays.asList(datafiles).iterator());
    }

    long getFreeSpaceOfSegment(SegmentRef2 segment) {
        return doRequest(segment, new Request<Long>() {
            Long request(SubSession subSession) {
                return subSession.getConnection2().requestFreeSpaceSegment(segment);
            }

            Long request(SegmentInfo info) {
                return info.getFreeSpace();
            }

            Long request(AbstractDataFile datafileRef) {
                return datafileRef.requestFreeSpaceOfContainer();
            }
        }, true);
    }

    @RPCMethod("REQUEST_FREESPACE_SEGMENT")
    final long requestFreeSpaceSegment(SegmentRef2 segment) throws IOException {
        sendRequest(46);
        segment.write(connection);
        status();
        return connection.readLong();
    }

   void deleteSegment(final SegmentBase segment, final boolean toZeroSize, final boolean toZeroSid) {
      String bindingNode = segment.getBindingNode();
      // The primary deletes first when it is the binding node, and last otherwise. The binding
      // node passed to SkipNodeAction is left out of the sub-session pass.
      if ("primary".equals(bindingNode)) {
         this.deleteSegmentInternal(segment, toZeroSize, toZeroSid);
      }

      this.applyForEverySubSession(new SkipNodeAction(bindingNode) {
         @Override
         public void apply(SubSession subsession) {
            RemoteSession.this.deleteSegmentInternal(segment, toZeroSize, toZeroSid);
         }
      });
      if (!"primary".equals(bindingNode)) {
         this.deleteSegmentInternal(segment, toZeroSize, toZeroSid);
      }

      // The server forgets the segment only after every node has been asked to delete it.
      this.getServer().removeSegment(segment);
   }

   @RPCMethod("REQUEST_DELETE_SEGMENT")
   private void deleteSegmentInternal(SegmentBase segment, boolean toZeroSize, boolean toZeroSid) {
      try {
         // The request code, segment, and both flags must be written in this order, and status()
         // must be read before the call returns.
         this.sendRequest(34);
         segment.write(this.connection);
         this.connection.writeBoolean(toZeroSize);
         this.connection.writeBoolean(toZeroSid);
         this.status();
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

   @RPCMethod("REQUEST_SEGMENT_ID")
   String getSegmentId(SegmentBase segment) {
      try {
         this.sendRequest(35);
         segment.write(this.connection);
         this.status();
         return this.connection.readUTF();
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

   @RPCMethod("REQUEST_SEGMENT_IS_TEMPORARY")
   boolean isTemporarySegment(SegmentBase segment) {
      try {
         this.sendRequest(73);
         segment.write(this.connection);
         this.status();
         return this.connection.readBoolean();
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

   long getCurrentFileSize(final long nid) {
      return this.doRequest(nid, new RemoteRequest<Long>() {
         @Override
         Long execute() throws IOException {
            return RemoteSession.this.requestGetCurrentFileSize(nid);
         }
      }, true).longValue();
   }

   @RPCMethod("REQUEST_GET_CURRENT_FILESIZE")
   final long requestGetCurrentFileSize(long nid) throws IOException {
      this.sendRequest(36);
      this.connection.writeLong(nid);
      this.status();
      long curSize = this.connection.readLong();
      return curSize;
   }

   @RPCMethod("REQUEST_GET_KEEP_LOGFILES")
   boolean getKeepLogFiles() {
      try {
         this.sendRequest(37);
         this.status();
         return this.connection.readBoolean();
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

   @RPCMethod("REQUEST_SET_KEEP_LOGFILES")
   void requestSetKeepLogFiles(boolean keepLogFiles) {
      try {
         this.sendRequest(38);
         this.connection.writeBoolean(keepLogFiles);
         this.status();
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

   void setKeepLogFiles(boolean keepLogFiles) {
      // The primary is set first. The default selectNodes excludes the primary, so it is not set
      // twice.
      this.requestSetKeepLogFiles(keepLogFiles);
      this.applyForEverySubSession(new SubSessionAction() {
         @Override
         public void apply(SubSession subsession) {
            RemoteSession.this.requestSetKeepLogFiles(keepLogFiles);
         }
      });
   }

   // Copies until end of stream, filling the buffer as far as possible before each write.
   private static void copyBackupStream(ReadableByteChannel in, WritableByteChannel out) throws IOException {
      int size = 8192;
      ByteBuffer buf = ByteBuffer.allocateDirect(size);

      int bytes;
      do {
         buf.clear();

         // A read of 0 bytes keeps looping. Only -1 ends the fill, and that batch is still written
         // before the outer loop stops.
         do {
            bytes = in.read(buf);
            if (bytes > 0 && RPCTracer.isTracingEnable()) {
               RPCTracer.incBytesReceived(bytes);
            }
         } while(buf.hasRemaining() && bytes >= 0);

         buf.flip();

         // write may take only part of the buffer, so repeat until it is drained.
         while(buf.hasRemaining()) {
            out.write(buf);
         }
      } while(bytes >= 0);

   }

   @Override
   public void backupLibrary(final Collection<MinetraLibraryIf> libs, final WritableByteChannel out) {
      // Runs before any request is sent. The assert below is checked only when assertions are
      // enabled.
      this.checkAdministrator();
      assert !libs.isEmpty();

      try {
         // The backup request is sent before the data socket is fetched from the server.
         final int fd = this.requestBackup1();
         final Socket dataSocket = this.getServer().getSocket();
         this.requestBackupLibrary(libs, out, fd, dataSocket);
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

  @RPCMethod("REQUEST_BACKUP_LIBRARY")
  private void requestBackupLibrary(final Collection<MinetraLibraryIf> libraries, final WritableByteChannel out,
      final int id, final Socket backupSocket) throws IOException {
    try {
      // header: format byte followed by the backup id
      byte[] buf = {(byte) 2, 0, 0, 0, 0};
      Page.writeInt(buf, 1, id);
      backupSocket.getOutputStream().write(buf);
      final InputStream backupStream = backupSocket.getInputStream();
      // The acknowledgement value is discarded, including -1 at end of stream.
      backupStream.read(); // ignore acknowledge
      // int id
      // int libraries.size()
      sendRequest(140);
      connection.writeInt(id);
      connection.writeInt(libraries.size());
      for (final MinetraLibraryIf l : libraries) {
        connection.writeLong(((DomLibrary) l).getPageAndSlot());
      }
      connection.flush();
      // Backup data arrives on backupSocket while the status reply arrives on the main connection,
      // so the two are read on separate threads and neither read waits for the other to finish.
      final ExecutorService pool = Executors.newFixedThreadPool(2);

      Future<?> f1 = pool.submit(new Runnable() {
        @Override
        public void run() {
          ReadableByteChannel inChannel = backupSocket.getChannel();
          if (inChannel == null)
            inChannel = Channels.newChannel(backupStream);
          try {
            copyBackupStream(inChannel, out);
          } catch (IOException e) {
            throw new MinetraException(2006, e);
          }
        }
      });
      Future<?> f2 = pool.submit(new Runnable() {
        @Override
        public void run() {
          try {
            status();
          } catch (IOException e) {
            throw new MinetraException(2006, e);
          }
        }
      });
      try {
        // Wait for the stream copy first, then for the server status.
        f1.get();
        f2.get();
      } catch (Exception e) {
        // Unwraps the cause so an MinetraException thrown in a worker reaches the caller unchanged;
        // any other failure becomes an IOException. If the stream copy fails, the status future is
        // not awaited.
        if (e.getCause() instanceof MinetraException)
          throw (MinetraException) e.getCause();
        throw new IOException(e);
      } finally {
        pool.shutdown();
      }
    } finally {
      // The backup socket is closed on every path, including when the header write or the request
      // fails.
      backupSocket.close();
    }
  }

  @RPCMethod("REQUEST_BACKUP1")
  private int requestBackup1() throws IOException {
    sendRequest(39);
    status();
    final int id = connection.readInt();
    return id;
  }

  void backup(final WritableByteChannel out, final int options, final Collection<MinetraSegmentIf> rootSegsToSkip) {
    try {
      // Final merges stay locked on this node and on every sub-session for the whole backup. The
      // finally block unlocks them even when the backup fails.
      lockFinalMergesOnCommit();

      final int id = requestBackup1();

      final Socket backupSocket = getServer().getSocket();
      requestBackup2(out, options, rootSegsToSkip, id, backupSocket);
    } catch (IOException e) {
      // An IOException here marks the connection as failed before it is rethrown as error 2006.
      connectionFailure();
      throw new MinetraException(2006, e);
    } finally {
      unlockFinalMergesOnCommit();
    }
  }

  @Override
  public void lockFinalMergesOnCommit() {
    lockFinalMergesOnCommitInternal(true);
  }

  @Override
  public void unlockFinalMergesOnCommit() {
    lockFinalMergesOnCommitInternal(false);
  }

  public void lockFinalMergesOnCommitInternal(final boolean lock) {
    requestLockFinalMergesOnCommit(lock);
    // The same lock request is sent once per sub-session after the local one.
    applyForEverySubSession(new SubSessionAction() {
      @Override
      public void apply(final SubSession subSession) {
        requestLockFinalMergesOnCommit(lock);
      }
    });
  }

  private void requestLockFinalMergesOnCommit(final boolean lock) {
    try {
      sendRequest(250);
      connection.writeBoolean(lock);
      status();
    } catch (IOException e) {
      connectionFailure();
      throw new MinetraException(2006, e);
    }
  }

  @RPCMethod("REQUEST_BACKUP2")
  private void requestBackup2(final WritableByteChannel out, final int options,
      final Collection<MinetraSegmentIf> rootSegsToSkip, final int id, final Socket backupSocket) throws IOException {
    try {
      // header: format byte followed by the backup id
      byte[] buf = {(byte) 2, 0, 0, 0, 0};
      Page.writeInt(buf, 1, id);
      backupSocket.getOutputStream().write(buf);
      final InputStream backupStream = backupSocket.getInputStream();
      backupStream.read(); // ignore acknowledge
      // int id
      // int options
      // int rootSegsToSkip.size(), then each segment
      sendRequest(40);
      connection.writeInt(id);
      connection.writeInt(options);
      int count = 0;
      // A null or empty collection is sent as a count of 0 with no segments following.
      if (rootSegsToSkip != null && !rootSegsToSkip.isEmpty()) {
        count = rootSegsToSkip.size();
      }
      connection.writeInt(count);
      if (count > 0) {
        for (final MinetraSegmentIf seg : rootSegsToSkip) {
          ((SegmentBase) seg).write(connection);
        }
      }
      connection.flush();
      ReadableByteChannel inChannel = backupSocket.getChannel();
      if (inChannel == null)
        inChannel = Channels.newChannel(backupStream);
      copyBackupStream(inChannel, out);
    } finally {
      backupSocket.close();
    }
    // Status is read only after the stream has been fully copied and the socket closed. If the
    // copy throws, status is never read.
    status();
  }

  @RPCMethod("REQUEST_REGISTER_REPLICATOR")
  private void requestRegisterReplicator(final boolean register, final String id) {
    // The id must be non-null; the boolean chooses between register and unregister.
    Assert.paramNotNull(id, "id");
    try {
      sendRequest(52);
      connection.writeBoolean(register);
      connection.writeUTF(id);
      status();
    } catch (IOException e) {
      connectionFailure();
      throw new MinetraException(2006, e);
    }
  }

  void registerReplicator(final String id) {
    requestRegisterReplicator(true, id);
  }

  void unregisterReplicator(final String id) {
    requestRegisterReplicator(false, id);
  }

  @RPCMethod("REQUEST_GET_REPLICATORS")
  IterableIterator<String> getReplicators() {
    try {
      retryableRequest(53);
      final ArrayList<String> list = new ArrayList<String>();
      // The reply is a sequence of true-then-string entries ended by a single false. An empty list
      // is just false.
      while (true) {
        if (connection.readBoolean()) {
          list.add(connection.readUTF());
        } else {
          break;
        }
      }
      return (IterableIterator<String>) Iterators2.asIterableIterator(list.iterator());
    } catch (IOException e) {
      connectionFailure();
      throw new MinetraException(2006, e);
    }
  }

  IterableIterator<String> getReplicators(final String nodeName) {
    try {
      // The connection is switched for this call only and is restored in finally, even when the
      // request throws.
      switchConnectionIfNecessary(nodeName, true);
      final IterableIterator<String> result = getReplicators();
      return result;
    } finally {
      restoreConnectionIfNecessary();
    }
  }

  @RPCMethod("REQUEST_SHUTDOWN")
  void requestShutdown(final String[] replicatorIds) {
    // Both checks run before anything is sent to the server.
    checkSuperUser();
    checkNotInTransaction();
    try {
      sendRequest(54);
      // A null array and an empty one both go out as a count of 0, so the server cannot tell them
      // apart.
      if (replicatorIds != null) {
        connection.writeInt(replicatorIds.length);
        for (int i = 0; i < replicatorIds.length; i++) {
          connection.writeUTF(replicatorIds[i]);
        }
      } else {
        connection.writeInt(0);
      }
      status();
    } catch (IOException ioe) {
      connectionFailure();
      throw new MinetraException(2006, ioe);
    }
  }

  void shutdown(String[] replicatorIds) {
    requestShutdown(replicatorIds);
  }

  void shutdown(String nodeName, String[] replicatorIds) {
    try {
      switchConnectionIfNecessary(nodeName, true);
      requestShutdown(replicatorIds);
      // Only a non-primary node's sub-session is dropped and its connection closed after shutdown.
      // The primary connection is left open.
      if (!isPrimaryNode(nodeName)) {
        SubSession ss = nodeToSessionMap.remove(nodeName);
        if (ss != null) {
          Connection conn = ss.getConnection();
          if (conn != null) {
            conn.close();
          }
        }
      }
    } finally {
      // The original connection is restored even when the switch or the shutdown request throws.
      restoreConnectionIfNecessary();
    }
  }

  @RPCMethod("REQUEST_SUSPEND_DISK_WRITES")
  private void requestSuspendDiskWrites(boolean onOff, int flags) throws IOException {
    sendRequest(61);
    connection.writeBoolean(onOff);
    connection.writeInt(flags);
    status();
  }

  private void doSuspendDiskWrites(boolean onOff, int flags) {
    try {
      // A session without a connection gets one before the first attempt.
      if (connection == null) {
        recreateConnection();
      }
      try {
        requestSuspendDiskWrites(onOff, flags);
      } catch (IOException ioe) {
        recreateConnection(ioe);
        requestSuspendDiskWrites(onOff, flags);
      }
    } catch (IOException ioe) {
      connectionFailure();
      throw new MinetraException(2006, ioe);
    }
  }

  void suspendDiskWrites(int flags) {
    checkSuperUser();
    doSuspendDiskWrites(true, flags);
  }

  void suspendDiskWrites(String nodeName, int flags) {
    checkSuperUser();
    try {
      switchConnectionIfNecessary(nodeName, true);
      doSuspendDiskWrites(true, flags);
    } finally {
      restoreConnectionIfNecessary();
    }
  }

  void resumeDiskWrites() {
    checkSuperUser();
    doSuspendDiskWrites(false, 0);
  }

  void resumeDiskWrites(String nodeName) {
    checkSuperUser();
    try {
      switchConnectionIfNecessary(nodeName, true);
      doSuspendDiskWrites(false, 0);
    } finally {
      restoreConnectionIfNecessary();
    }
  }

  @RPCMethod("REQUEST_RECONFIGURE_REPLICATOR")
  private void requestReconfigureReplicator(String recoveryNode, String replicatorId) throws IOException {
    sendRequest(85);
    // Each optional string is preceded by a presence flag, so the server knows whether to read it.
    connection.writeBoolean(recoveryNode != null);
    if (recoveryNode != null) {
      connection.writeUTF(recoveryNode);
    }
    connection.writeBoolean(replicatorId != null);
    if (replicatorId != null) {
      connection.writeUTF(replicatorId);
    }
    status();
  }

  void reconfigureReplicator(String recoveryNode, String replicatorId) {
    checkSuperUser();
    try {
      if (connection == null) {
        recreateConnection();
      }
      try {
        requestReconfigureReplicator(recoveryNode, replicatorId);
      } catch (IOException ioe) {
        recreateConnection(ioe);
        requestReconfigureReplicator(recoveryNode, replicatorId);
      }
    } catch (IOException ioe) {
      connectionFailure();
      throw new MinetraException(2006, ioe);
    }
  }

  @Override
  @RPCMethod("REQUEST_PREPARE")
  int doXaPrepare(Xid xid) {
    // An IOException is not retried here, unlike the disk-write requests.
    try {
      byte[] gtrid = xid.getGlobalTransactionId();
      byte[] bqual = xid.getBranchQualifier();
      int formatId = xid.getFormatId();
      sendRequest(41);
      // Each id length goes out as a single byte ahead of its bytes. The XA standard caps the
      // global id and the branch qualifier at 64 bytes each, so both lengths fit.
      connection.writeByte(gtrid.length);
      connection.write(gtrid);
      connection.writeByte(bqual.length);
      connection.write(bqual);
      connection.writeInt(formatId);
      // The reply status is read before the prepare result that follows it.
      status();
      return connection.readInt();
    } catch (IOException ioe) {
      connectionFailure();
      throw new MinetraException(2006, ioe);
    }
  }

  @RPCMethod("REQUEST_SESSION_INFORMATION")
  private byte[] requestPrintSessionInformation() throws IOException {
    sendRequest(42);
    status();
    // The report arrives as a length prefix followed by that many UTF-8 bytes.
    int bi = connection.readInt();
    byte[] barray = new byte[bi];
    connection.readFully(barray);
    return barray;
  }

  void printSessionInformation(PrintWriter pw) {
    byte[] barray;
    try {
      if (connection == null) {
        recreateConnection();
      }
      try {
        barray = requestPrintSessionInformation();
      } catch (IOException ioe) {
        recreateConnection(ioe);
        barray = requestPrintSessionInformation();
      }
    } catch (IOException ioe) {
      connectionFailure();
      throw new MinetraException(2006, ioe);
    }
    String line = null;
    try {
      line = new String(barray, "UTF-8");
    } catch (UnsupportedEncodingException uee) {
      // This should never happen
      throw new MinetraException(2, uee);
    }
    // StringTokenizer merges consecutive newlines, so blank lines in the report are dropped. Each
    // line is then printed with the writer's own line separator.
    StringTokenizer stok = new StringTokenizer(line, "\n");
    while (stok.hasMoreTokens()) {
      pw.println(stok.nextToken());
    }
    pw.flush();
  }

  void printSessionInformation(String nodeName, PrintWriter pw) {
    try {
      switchConnectionIfNecessary(nodeName, true);
      printSessionInformation(pw);
    } finally {
      restoreConnectionIfNecessary();
    }
  }

  @RPCMethod("REQUEST_SCHEMA_VERSION")
  String retrieveSchemaVersion() {
    String version;
    try {
      retryableRequest(43);
      version = connection.readUTF();
    } catch (IOException ioe) {
      connectionFailure();
      throw new MinetraException(2006, ioe);
    }
    return version;
  }

	@RPCMethod("REQUEST_GET_MAX_OPEN_DATA_FILES")
	int getMaxOpenDataFiles() {
		try {
			// The request is sent through the retry path, and the reply int is read from whichever
			// connection that left in place.
			retryableRequest(50);
			return connection.readInt();
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@RPCMethod("REQUEST_SET_MAX_OPEN_DATA_FILES")
	private void requestSetMaxOpenDataFiles(final int maxFiles) throws IOException {
		sendRequest(51);
		connection.writeInt(maxFiles);
		status();
	}

	void setMaxOpenDataFilesInternal(final int maxFiles) {
		try {
			// With no open connection, one is opened before the first attempt.
			if (connection == null) {
				recreateConnection();
			}
			try {
				requestSetMaxOpenDataFiles(maxFiles);
			} catch (final IOException ioe) {
				// Only one retry: the request is resent once on a fresh connection. A second
				// IOException reaches the outer catch, which marks the connection failed and
				// throws MinetraException 2006.
				recreateConnection(ioe);
				requestSetMaxOpenDataFiles(maxFiles);
			}
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}

	}

	void setMaxOpenDataFiles(final int maxFiles) {
		setMaxOpenDataFilesInternal(maxFiles);

		applyForEverySubSession(new SubSessionAction() {

			@Override
			public void apply(SubSession session) {
				RemoteSession.this.setMaxOpenDataFilesInternal(maxFiles);
			}

		});
	}

	@RPCMethod("REQUEST_JAVA_AUTHENTICATION")
	boolean usesJavaAuthentication() {
		try {
			retryableRequest(44);
			return connection.readBoolean();
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@RPCMethod("REQUEST_GET_CONNECTIONS")
	private void requestGetRemoteConnectionsAtServer(List<SocketAddress> nodes) throws IOException {
		sendRequest(58);
		status();
		// The server sends a true flag before each address and false after the last one. Addresses
		// are appended to the caller's list, which is not cleared first.
		while (connection.readBoolean()) {
			final SocketAddress node = (SocketAddress) connection.readObject();
			nodes.add(node);
		}
	}

	void getRemoteConnectionsAtServer(List<SocketAddress> nodes) {
		try {
			if (connection == null) {
				recreateConnection();
			}
			try {
				requestGetRemoteConnectionsAtServer(nodes);
			} catch (final IOException ioe) {
				recreateConnection(ioe);
				requestGetRemoteConnectionsAtServer(nodes);
			}
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}

	}

	void getRemoteConnectionsAtServer(String nodeName, List<SocketAddress> nodes) {
		try {
			// Requests issued inside this block go over the named node's connection. The finally
			// block restores the previous connection even when the request throws.
			switchConnectionIfNecessary(nodeName, true);
			getRemoteConnectionsAtServer(nodes);
		} finally {
			restoreConnectionIfNecessary();
		}
	}

	@RPCMethod("REQUEST_CLOSE_CONNECTION")
	private boolean requestCloseRemoteConnectionAtServer(final SocketAddress socketAddress) throws IOException {
		sendRequest(49);
		connection.writeObject(socketAddress);
		// The status must be consumed before the result boolean can be read.
		status();
		return connection.readBoolean();
	}

	boolean closeRemoteConnectionAtServer(SocketAddress socketAddress) {
		try {
			if (connection == null) {
				recreateConnection();
			}
			try {
				return requestCloseRemoteConnectionAtServer(socketAddress);
			} catch (final IOException ioe) {
				recreateConnection(ioe);
				return requestCloseRemoteConnectionAtServer(socketAddress);
			}
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	boolean closeRemoteConnectionAtServer(String nodeName, SocketAddress socketAddress) {
		try {
			switchConnectionIfNecessary(nodeName, true);
			return closeRemoteConnectionAtServer(socketAddress);
		} finally {
			restoreConnectionIfNecessary();
		}
	}

	@Override
	public long createExternalIndexStructures(final SegmentBase segmentRef,
			final ExternalIndex.ExternalStructureType structureId, final MinetraExternalIndexConfigurationIf xpc,
			final UUID externalName) {

		return doRequest(segmentRef, new RemoteRequest<Long>() {

			@Override
			Long apply(NodeConnection conn, SegmentBase segment) throws IOException {
				return conn.externalIndexCreateStructures(segmentRef, structureId, xpc, externalName);
			}
		}, false);
	}


	@Override
	public List<Pair<String, String>> externalIndexCreateStorageLayout(final SegmentBase segmentRef, final String liName, final String primaryTempFileName,
			final List<String> gsPaths, final int useNumFinalIndexes) {

		return doRequest(segmentRef, new RemoteRequest<List<Pair<String, String>>>() {

			@Override
			List<Pair<String, String>> apply(NodeConnection conn, SegmentBase segment) throws IOException {
				return conn.externalIndexCreateStorageLayout(segmentRef, liName, primaryTempFileName, gsPaths, useNumFinalIndexes);
			}
		}, false);
	}


	/**
	 * Create new index for value of size valuesize.
	 */
	@Override
	public long createConcurrentIndex(final SegmentBase segmentRef, final int valuesize, final int options, final boolean lockData) {
		return doRequest(segmentRef, new RemoteRequest<Long>() {

			@Override
			Long apply(NodeConnection conn, SegmentBase segment) throws IOException {
				return requestCreateConcurrentIndex(segmentRef, valuesize, options, lockData);
			}
		}, false);
	}

	@RPCMethod("REQUEST_CREATE_CONCURRENT_INDEX")
	final long requestCreateConcurrentIndex(SegmentBase segmentRef, int valuesize, int options, boolean lockData) throws IOException {
		// The write order (value size, options, lock flag, segment) is the wire format. The status
		// is read before the returned long, so a reordering breaks the exchange with the server.
		sendRequest(62);
		connection.writeInt(valuesize);
		connection.writeInt(options);
		connection.writeBoolean(lockData);
		segmentRef.write(connection);
		status();
		return connection.readLong();
	}

    @RPCMethod("REQUEST_CREATE_EXTERNAL_INDEX_STRUCTURES")
    final long requestCreateExternalIndexStructures(final SegmentBase segment, final ExternalIndex.ExternalStructureType type, final MinetraExternalIndexConfigurationIf config, final UUID uuid) throws IOException {
        sendRequest(121);
        connection.writeObject(type);
        segment.write(connection);
        connection.writeObject(config);
        connection.writeObject(uuid);

        status();

        return connection.readLong();
    }
    
    final List<Pair<String, String>> requestCreateLuceneIndexStorageLayout(final SegmentBase segment, final String liName, final String tempFilesPath, final List<String> ids, final int useFinalIndexesNum) throws IOException {
        sendRequest(228);
        segment.write(connection);
        connection.writeUTF(liName);
        final boolean hasTempFilesPath = tempFilesPath != null;
        connection.writeBoolean(hasTempFilesPath);
        if (hasTempFilesPath) {
            connection.writeUTF(tempFilesPath);
        }
        final boolean hasIds = ids != null;
        connection.writeBoolean(hasIds);
        if (hasIds) {
            int size = ids.size();
            connection.writeInt(size);
            for (String id : ids) {
                connection.writeUTF(id);
            }
        }
        connection.writeInt(useFinalIndexesNum);

        this.status();

        @SuppressWarnings("unchecked")
        final List<Pair<String, String>> res = (List<Pair<String, String>>) connection.readObject();
        
        return res;
    }

    @Override
    public ConcurrentIndex getConcurrentIndex(final long rootpage, final boolean lockData) {
        return new RemoteConcurrentIndex(this, rootpage, lockData);
    }

    void addToConcurrentIndex(final long rootpage, final byte[] searchKey, final boolean lockData) {
        doRequest(rootpage, new RemoteRequest<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexAdd(rootpage, searchKey, lockData);
                return null;
            }
        }, false);
    }

    void addIndexToConcurrentIndex(final long rootpage, final long indexToAddRootPage, final boolean lockData) {
        doRequest(rootpage, new RemoteRequest<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexAddIndex(rootpage, indexToAddRootPage, lockData);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_ADD")
    final void requestConcurrentIndexAdd(final long rootpage, final byte[] searchKey, final boolean lockData) throws IOException {
        sendRequest(63);
        connection.writeLong(rootpage);
        connection.writeInt(searchKey.length);
        connection.write(searchKey);
        connection.writeBoolean(lockData);

        status();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_ADD_INDEX")
    final void requestConcurrentIndexAddIndex(final long rootpage, final long indexToAddRootPage, final boolean lockData) throws IOException {
        sendRequest(216);
        connection.writeLong(rootpage);
        connection.writeLong(indexToAddRootPage);
        connection.writeBoolean(lockData);

        status();
    }

    boolean removeFromConcurrentIndex(final long rootpage, final byte[] searchKey, final boolean lockData) {
        return doRequest(rootpage, new RemoteRequest<Boolean>() {
            @Override
            Boolean execute() throws IOException {
                return requestConcurrentIndexRemove(rootpage, searchKey, lockData);
            }
        }, false).booleanValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_REMOVE")
    final boolean requestConcurrentIndexRemove(final long rootpage, final byte[] searchKey, final boolean lockData) throws IOException {
        sendRequest(64);
        connection.writeLong(rootpage);
        connection.writeInt(searchKey.length);
        connection.write(searchKey);
        connection.writeBoolean(lockData);

        status();

        return connection.readBoolean();
    }

    long countNumberOfKeysInConcurrentIndex(final long rootpage, final boolean lockData) {
        return doRequest(rootpage, new RemoteRequest<Long>() {
            @Override
            Long execute() throws IOException {
                return requestCountNumberOfKeysInConcurrentIndex(rootpage, lockData);
            }
        }, true).longValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_COUNTKEYS")
    long requestCountNumberOfKeysInConcurrentIndex(final long rootpage, final boolean lockData) throws IOException {
        sendRequest(115);
        connection.writeLong(rootpage);
        connection.writeBoolean(lockData);

        status();

        final long count = connection.readLong();
        return count;
    }

    void getKeysInRangeInConcurrentIndex(final RemoteConcurrentIndexIterator iterator, final long rootpage, final byte[] startKey, final boolean startPrefix,
            final boolean startExclusive, final boolean descending, final boolean lockData) {
        doRequest(rootpage, new RemoteRequest<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexGetKeysInRange(iterator, rootpage, startKey, startPrefix, startExclusive, descending, lockData);
                return null;
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GETKEYSINRANGE")
    final void requestConcurrentIndexGetKeysInRange(final RemoteConcurrentIndexIterator iterator, final long rootpage, final byte[] startKey, final boolean startPrefix,
            final boolean startExclusive, final boolean descending, final boolean lockData) throws IOException {
        sendRequest(83);
        connection.writeLong(rootpage);
        /* A missing start key is sent as length -1 */
        if (startKey == null) {
            connection.writeInt(-1);
        } else {
            connection.writeInt(startKey.length);
            connection.write(startKey);
        }
        connection.writeBoolean(startPrefix);
        connection.writeBoolean(startExclusive);
        connection.writeBoolean(descending);
        connection.writeBoolean(lockData);

        status();

        iterator.readKeys((DataInput) connection);
    }

    void nextKeyInConcurrentIndex(final RemoteConcurrentIndexIterator iterator) {
        doRequest(iterator.getRootPage(), new RemoteRequest<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexNextKey(iterator);
                return null;
            }
        }, true);
    }

	/**
	 * Static join-point descriptions passed to the RPCTracing hooks, one per traced request
	 * method; each is paired with the annotation field below it.
	 */
	private static final JoinPoint.StaticPart requestNextKeyJoinPoint;
	/**
	 * Filled lazily on the first traced call and reused afterwards; stays null while tracing is
	 * off.
	 */
	private static Annotation requestNextKeyAnnotation;
	private static final JoinPoint.StaticPart requestLookupJoinPoint;
	private static Annotation requestLookupAnnotation;
	private static final JoinPoint.StaticPart requestFullTextJoinPoint;
	private static Annotation requestFullTextAnnotation;
	private static final JoinPoint.StaticPart requestNextValueJoinPoint;
	private static Annotation requestNextValueAnnotation;

	/**
	 * The tracing hooks see the before, returning and throwing events of this exchange; the actual
	 * protocol steps are the four calls in the middle.
	 */
	@RPCMethod("REQUEST_CONCURRENT_INDEX_NEXTKEY")
	final void requestConcurrentIndexNextKey(final ConcurrentKeyIterator iterator) throws IOException {
		try {
			ConcurrentKeyIterator localConcurrentKeyIterator1 = iterator;
			try {
				// The hooks run only when RPCTracing's condition holds for this session, so with
				// tracing off only the protocol steps run.
				if (RPCTracing.ajc$if$3b4(this)) {
					RPCTracing localRPCTracing = RPCTracing.aspectOf();
					Annotation localAnnotation = requestNextKeyAnnotation;
					if (localAnnotation == null) {
						// The parameter list must match the method signature exactly; changing the
						// method's parameters requires updating every such lookup here.
						requestNextKeyAnnotation = localAnnotation = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexNextKey", new Class[] { ConcurrentKeyIterator.class }).getAnnotation(RPCMethod.class);
					}
					localRPCTracing.ajc$before$com_minetra_trace_aspects_RPCTracing$1$dc9a30bd(this, (RPCMethod)localAnnotation, requestNextKeyJoinPoint, Factory.makeJP(requestNextKeyJoinPoint, this, this, localConcurrentKeyIterator1));
				}
				// Order is fixed: the iterator's current state goes out after the request code and
				// before status(), and the next state is read only after it.
				this.sendRequest(68);
				iterator.saveCurrentState(this.connection);
				this.status();
				iterator.readNextState((DataInput) this.connection);
				if (RPCTracing.ajc$if$3b4(this)) {
					RPCTracing localRPCTracing1 = RPCTracing.aspectOf();
					Annotation localAnnotation1 = requestNextKeyAnnotation;
					if (localAnnotation1 == null) {
						requestNextKeyAnnotation = localAnnotation1 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexNextKey", new Class[] { ConcurrentKeyIterator.class }).getAnnotation(RPCMethod.class);
					}
					localRPCTracing1.ajc$afterReturning$com_minetra_trace_aspects_RPCTracing$2$dc9a30bd(this, (RPCMethod)localAnnotation1, (Object)null, requestNextKeyJoinPoint);
				}
				return;
			} catch (Throwable t) {
				if (RPCTracing.ajc$if$3b4(this)) {
					RPCTracing localRPCTracing2 = RPCTracing.aspectOf();
					Annotation localAnnotation2 = requestNextKeyAnnotation;
					if (localAnnotation2 == null) {
						requestNextKeyAnnotation = localAnnotation2 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexNextKey", new Class[] { ConcurrentKeyIterator.class }).getAnnotation(RPCMethod.class);
					}
					localRPCTracing2.ajc$afterThrowing$com_minetra_trace_aspects_RPCTracing$3$dc9a30bd(this, (RPCMethod)localAnnotation2, t, requestNextKeyJoinPoint);
				}
				// The throwing hook only observes; the original throwable is rethrown unchanged.
				throw t;
			}
		} catch (Throwable undeclared) {
			// Every throwable, checked or not, leaves through rethrowUnchecked once the tracing
			// hook has seen it.
			throw rethrowUnchecked(undeclared);
		}
	}

	/**
	 * The RemoteRequest defers the exchange so doRequest decides when it runs; IO failures surface
	 * as MinetraException.
	 */
	IndexResults lookupInConcurrentIndex(final long rootpage, final byte[] key, final boolean textlenght, final int lockType, final boolean lockData) {
		return doRequest(rootpage, new RemoteRequest<IndexResults>() {

			@Override
			IndexResults execute() throws IOException {
				return requestConcurrentIndexLookup(rootpage, key, textlenght, lockType, lockData);
			}
		}, true);
	}

    @RPCMethod("REQUEST_CONCURRENT_INDEX_LOOKUP")
    final IndexResults requestConcurrentIndexLookup(final long rootpage, final byte[] key, final boolean textlength, final int lockType, final boolean lockData) throws IOException {
    	try {
    		try {
    			if (RPCTracing.ajc$if$3b4(this)) {
    				RPCTracing localRPCTracing = RPCTracing.aspectOf();
    				Annotation localAnnotation = requestLookupAnnotation;
    				if (localAnnotation == null) {
    					requestLookupAnnotation = localAnnotation = (RemoteSession.class.getDeclaredMethod("requestConcurrentIndexLookup", new Class[] { Long.TYPE, byte[].class, Boolean.TYPE, Integer.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
    				}
    				localRPCTracing.ajc$before$com_minetra_trace_aspects_RPCTracing$1$dc9a30bd(this, (RPCMethod)localAnnotation, requestLookupJoinPoint, Factory.makeJP(requestLookupJoinPoint, this, this, new Object[] { Conversions.longObject(rootpage), key, Conversions.booleanObject(textlength), Conversions.intObject(lockType), Conversions.booleanObject(lockData) }));
    			}
    			// Written in this order: root page, key length and key bytes, textlength flag,
    			// lock type, lockData flag. A reader must consume them in the same order.
    			sendRequest(66);
    			connection.writeLong(rootpage);
    			if (key==null) {
    				// A null key is sent as length -1 with no bytes, which keeps it distinct from
    				// an empty key (length 0).
    				connection.writeInt(-1);
    			} else {
    				connection.writeInt(key.length);
    				connection.write(key);
    			}
    			connection.writeBoolean(textlength);
    			connection.writeInt(lockType);
    			connection.writeBoolean(lockData);

    			// All arguments are written before status(); the answer is read only after it.
    			this.status();

    			SegmentBase segment = getSegmentRef(rootpage);
    			// textlength must be the same flag that was sent, since it decides whether each
    			// answer entry carries an extra int.
    			IndexResults localIndexResults = readOidIterator(segment, textlength);
    			if (RPCTracing.ajc$if$3b4(this))
    			{
    				RPCTracing localRPCTracing1 = RPCTracing.aspectOf();
    				Annotation localAnnotation1 = requestLookupAnnotation;
    				if (localAnnotation1 == null) {
    					requestLookupAnnotation = (localAnnotation1 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexLookup", new Class[] { Long.TYPE, byte[].class, Boolean.TYPE, Integer.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
    				}
    				localRPCTracing1.ajc$afterReturning$com_minetra_trace_aspects_RPCTracing$2$dc9a30bd(this, (RPCMethod)localAnnotation1, localIndexResults, requestLookupJoinPoint);
    			}
    			return localIndexResults;
    		}
    		catch (Throwable localThrowable)
    		{
    			if (RPCTracing.ajc$if$3b4(this))
    			{
    				RPCTracing localRPCTracing2 = RPCTracing.aspectOf();
    				Annotation localAnnotation2 = requestLookupAnnotation;
    				if (localAnnotation2 == null) 
    				{
    					requestLookupAnnotation = (localAnnotation2 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexLookup", new Class[] { Long.TYPE, byte[].class, Boolean.TYPE, Integer.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
    				}
    				localRPCTracing2.ajc$afterThrowing$com_minetra_trace_aspects_RPCTracing$3$dc9a30bd(this, 
    						(RPCMethod)localAnnotation2, localThrowable, requestLookupJoinPoint);
    			}
    			throw localThrowable;
    		}
    	} catch (Throwable undeclared) {
    		throw rethrowUnchecked(undeclared);
    	}
    }

    FullTextResults fullTextSearchInConcurrentIndex(final long rootpage, final List<Integer> keyTypeList, final TokenSource2 query, final List<?> fixedKeys, final int ftiIndex, final Predicate<Object> filter, final long numberOfIndexedValues, final boolean lockData) {
    	return doRequest(rootpage, new RemoteRequest<FullTextResults>() {

			@Override
			FullTextResults execute() throws IOException {
				return requestConcurrentIndexFullTextSearch(rootpage, keyTypeList, query, fixedKeys, ftiIndex, filter, numberOfIndexedValues, lockData);
			}
		}, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_FULLTEXTSEARCH")
    final FullTextResults requestConcurrentIndexFullTextSearch(final long rootpage, final List<Integer> keyTypeList, final TokenSource2 query, final List<?> fixedKeys, final int ftiIndex, final Predicate<Object> filter, final long numberOfIndexedValues, final boolean lockData) throws IOException {
    	try {
    		try {
    			if (RPCTracing.ajc$if$3b4(this))
    			{
    				RPCTracing localRPCTracing = RPCTracing.aspectOf();
    				Annotation localAnnotation = requestFullTextAnnotation;
    				if (localAnnotation == null)
    				{
    					requestFullTextAnnotation = (localAnnotation = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexFullTextSearch", new Class[] { Long.TYPE, List.class, TokenSource2.class, List.class, Integer.TYPE, Predicate.class, Long.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
    				}
    				localRPCTracing.ajc$before$com_minetra_trace_aspects_RPCTracing$1$dc9a30bd(this, (RPCMethod)localAnnotation, requestFullTextJoinPoint, Factory.makeJP(requestFullTextJoinPoint, this, this, new Object[] { Conversions.longObject(rootpage), keyTypeList, query, fixedKeys, Conversions.intObject(ftiIndex), filter, Conversions.longObject(numberOfIndexedValues), Conversions.booleanObject(lockData) }));
    			}
    			this.sendRequest(95);
    			this.connection.writeLong(rootpage);
    			// Key types go out as a count followed by that many ints; an empty list sends only
    			// the count 0.
    			connection.writeInt(keyTypeList.size());
    			for (int type : keyTypeList) {
    				connection.writeInt(type);
    			}
    			this.connection.writeObject(query);
    			this.connection.writeInt(ftiIndex);
    			// The count sent is the full list size, but the entry at ftiIndex is skipped. For
    			// example, size 3 with ftiIndex 1 sends count 3 and then the entries at 0 and 2
    			// only. A null list sends count 0 and no entries.
    			if (fixedKeys!=null) {
    				int num = fixedKeys.size();
    				this.connection.writeInt(num);
    				for (int i=0;i<num;i++) {
    					if (i!=ftiIndex) {
    						this.connection.writeObject(fixedKeys.get(i));
    					}
    				}
    			} else {
    				this.connection.writeInt(0);
    			}
    			this.connection.writeObject(filter);
    			this.connection.writeLong(numberOfIndexedValues);
    			this.connection.writeBoolean(lockData);

    			this.status();

    			SegmentBase segment = getSegmentRef(rootpage);
    			// Scores are read only when the query is searchable; the server must send them
    			// under the same condition.
    			FullTextResults localFullTextResults = readIndexQueryResults(segment, query.isSearchable());
    			if (RPCTracing.ajc$if$3b4(this))
    			{
    				RPCTracing localRPCTracing1 = RPCTracing.aspectOf();
    				Annotation localAnnotation1 = requestFullTextAnnotation;
    				if (localAnnotation1 == null)
    				{
    					requestFullTextAnnotation = (localAnnotation1 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexFullTextSearch", new Class[] { Long.TYPE, List.class, TokenSource2.class, List.class, Integer.TYPE, Predicate.class, Long.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
    				}
    				localRPCTracing1.ajc$afterReturning$com_minetra_trace_aspects_RPCTracing$2$dc9a30bd(this, (RPCMethod)localAnnotation1, localFullTextResults, requestFullTextJoinPoint);
    			}
    			return localFullTextResults;
    		} catch (Throwable localThrowable)
    		{
    			if (RPCTracing.ajc$if$3b4(this))
    			{
    				RPCTracing localRPCTracing2 = RPCTracing.aspectOf();
    				Annotation localAnnotation2 = requestFullTextAnnotation;
    				if (localAnnotation2 == null) 
    				{
    					requestFullTextAnnotation = (localAnnotation2 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexFullTextSearch", new Class[] { Long.TYPE, List.class, TokenSource2.class, List.class, Integer.TYPE, Predicate.class, Long.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
    				}
    				localRPCTracing2.ajc$afterThrowing$com_minetra_trace_aspects_RPCTracing$3$dc9a30bd(this, (RPCMethod)localAnnotation2, localThrowable, requestFullTextJoinPoint);
    			}
    			throw localThrowable;
    		}
    	} catch (Throwable undeclared) {
    		throw rethrowUnchecked(undeclared);
    	}
    }

	/**
	 * When the answer has no values, the id and size estimate are not read, and the shared empty
	 * result is returned.
	 */
	private FullTextResults readIndexQueryResults(SegmentBase segment,
			boolean needScore) throws IOException {
		QueryResults.Values values = readQueryValuesObject(needScore);
		if (values==null) {
			return EmptyIndexes.EMPTY_RESULTS;
		}
		int id = connection.readInt();
		int resultSizeEstimation = connection.readInt();
		return new QueryResults(this, segment, id, values, resultSizeEstimation);
	}
	
	/**
	 * Layout per entry: long value, a double score if needScore, the path count (-1 for none),
	 * then for each path a token count (-1 for none) and that many UTF tokens, and last the field
	 * count with tagged field values. Returns null when the count is 0, and nothing more is read.
	 */
	private QueryResults.Values readQueryValuesObject(boolean needScore) throws IOException {
		int n = connection.readInt();
		if (n==0) {
			return null;
		}
		long[] values = new long[n];
        double[] scores = null;
        if (needScore) {
            scores = new double[n];
        }
        List<List<Collection<String>>> indexPathsValues = Lists.newArrayListWithExpectedSize(n);
        List<Object> sortedFieldsValues = Lists.newArrayListWithExpectedSize(n);
		for (int i=0;i<n;i++) {
			values[i] = connection.readLong();
			if (needScore) {
                scores[i] = connection.readDouble();
            }
			
			List<Collection<String>> indexVals=null;
			// number of indexed paths, -1 for none
			int indexedPathsSize=connection.readInt();
            if(indexedPathsSize!=-1) {
                indexVals=Lists.newArrayListWithExpectedSize(indexedPathsSize);
                for (int indexedPathIndex=0;indexedPathIndex<indexedPathsSize;indexedPathIndex++) {
                    List<String> tokens=null;
                    // number of tokens in this path, -1 for none
                    int tokenCount=connection.readInt();
                    if(tokenCount!=-1) {
                        tokens=Lists.newArrayListWithExpectedSize(tokenCount);
                        for (int tokenlistIndex=0;tokenlistIndex<tokenCount;tokenlistIndex++) {
                            tokens.add(connection.readUTF());
                        }
                    }
                    // A path sent with count -1 is added as a null element, so indexVals keeps one
                    // slot per path.
                    indexVals.add(tokens);
                }
            }
			indexPathsValues.add(indexVals);
			
			//read indexed field values, if any
            int fieldsSize = connection.readInt();
            // A field count of -1 stores null, and a count of 1 stores the single value unwrapped.
            // Larger counts store a list, so readers of sortedFieldsValues must handle all three
            // shapes.
            if(fieldsSize==-1) {
                sortedFieldsValues.add(null);
            } else if(fieldsSize==1){  //single value
                Object attr = null;
                // The type tag decides how many bytes follow. An unrecognised tag reads nothing
                // further and leaves attr null.
                int type = connection.readInt();//read type
                switch (type) {
                case 0:
                    attr = connection.readUTF();
                    break;
                case 256:
                    attr = connection.readInt();
                    break;
                case 512:
                    attr = connection.readLong();
                    break;
                case 768:
                    attr = connection.readFloat();
                    break;
                case 1024:
                    attr = connection.readDouble();
                    break;
                default:
                    break;
                } 
                sortedFieldsValues.add(attr);
            } else if(fieldsSize > 1) {
                List<Object> sortedFieldValues=Lists.newArrayListWithExpectedSize(fieldsSize);
                for (int fieldsIndex=0;fieldsIndex<fieldsSize;fieldsIndex++) {
                    int type = connection.readInt();//read type
                    // Tag -1 marks a missing field; it is stored as null and no value bytes
                    // follow.
                    if(type==-1){
                        sortedFieldValues.add(null);
                        continue;
                    }
                    switch (type) {
                    case 0:
                        sortedFieldValues.add(connection.readUTF());
                        break;
                    case 256:
                        sortedFieldValues.add(connection.readInt());
                        break;
                    case 512:
                        sortedFieldValues.add(connection.readLong());
                        break;
                    case 768:
                        sortedFieldValues.add(connection.readFloat());
                        break;
                    case 1024:
                        sortedFieldValues.add(connection.readDouble());
                        break;
                    default:
                        break;
                    } 
                }
                sortedFieldsValues.add(sortedFieldValues);
            } 
            
		}
		return new QueryResults.Values(values, scores, indexPathsValues, sortedFieldsValues);
	}

	
	/**
	 * Answer layout: count n, then n entries of a long and, if readTextlenght, an int, then the
	 * iterator id. With n=2 and text lengths, that is 4 + 2*(8+4) + 4 = 32 bytes. When n is 0,
	 * nothing more is read and the shared empty counter is returned.
	 */
	private IndexResults readOidIterator(SegmentBase segment, boolean readTextlenght) throws IOException {
		int n = connection.readInt();
		if (n==0) {
			return EmptyIndexes.EMPTY_COUNTER;
		}
		long[] arr = new long[n];
		int[] textlenghtArr = null;
		if (readTextlenght) {
			textlenghtArr = new int[n];
		}
		for (int i=0;i<n;i++) {
			arr[i] = connection.readLong();
			if (readTextlenght) {
				textlenghtArr[i] = connection.readInt();
			}
		}
		int id = connection.readInt();
		return new RemoteValueIterator(this, segment, id, arr, textlenghtArr);
	}
	
    Pair<long[], int[]> getNextValueInOidIterator(SegmentBase segment, final int id, final boolean hasTextlength) {
    	// Id -1 means there is nothing more to fetch; null is returned without a request.
    	if (id == -1) {
            return null;
        }

    	return doRequest(segment, new RemoteRequest<Pair<long[], int[]>>() {

			@Override
			Pair<long[],int[]> execute() throws IOException {
				return requestConcurrentIndexNextValue(id, hasTextlength);
			}
		}, true);
    }
    
	@RPCMethod("REQUEST_CONCURRENT_INDEX_NEXTVALUE")
    final Pair<long[], int[]> requestConcurrentIndexNextValue(final int id, final boolean hasTextlength) throws IOException {
      try {
        try {
          if (RPCTracing.ajc$if$3b4(this))
          {
        	  RPCTracing localRPCTracing = RPCTracing.aspectOf();
        	  Annotation localAnnotation = requestNextValueAnnotation;
        	  if (localAnnotation == null) {
        		  requestNextValueAnnotation = (localAnnotation = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexNextValue", new Class[] { Integer.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
        	  }
        	  localRPCTracing.ajc$before$com_minetra_trace_aspects_RPCTracing$1$dc9a30bd(this, (RPCMethod)localAnnotation, requestNextValueJoinPoint, Factory.makeJP(requestNextValueJoinPoint, 
        			  this, 
        			  this, 
        			  Conversions.intObject(id), Conversions.booleanObject(hasTextlength)));
          }
          // Same entry layout as readOidIterator, but with no trailing id. A count of 0 yields
          // null rather than an empty pair.
          sendRequest(69);
          connection.writeInt(id);
          connection.writeBoolean(hasTextlength);
          this.status();
          int n = connection.readInt();
          Pair<long[],int[]> localPair = null;
          if (n!=0) {
        	  long[] values = new long[n];
        	  int[] textlenghts = null;
        	  // The text-length array exists only when hasTextlength is set, so the pair's second
        	  // element is null otherwise.
        	  if (hasTextlength) {
        		  textlenghts = new int[n];
        	  }
        	  for (int i=0;i<n;i++) {
        		  values[i] = connection.readLong();
        		  if (hasTextlength) {
        			  textlenghts[i] = connection.readInt();
        		  }
        	  }
        	  localPair = new Pair<long[], int[]>(values, textlenghts);
          }
          if (RPCTracing.ajc$if$3b4(this))
          {
        	  RPCTracing localRPCTracing1 = RPCTracing.aspectOf();
        	  Annotation localAnnotation1 = requestNextValueAnnotation;
        	  if (localAnnotation1 == null) {
        		  requestNextValueAnnotation = (localAnnotation1 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexNextValue", new Class[] { Integer.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
        	  }	
        	  localRPCTracing1.ajc$afterReturning$com_minetra_trace_aspects_RPCTracing$2$dc9a30bd(this, (RPCMethod)localAnnotation1, localPair, requestNextValueJoinPoint);
          }
          return localPair;
        }  
        catch (Throwable localThrowable)
        {
          if (RPCTracing.ajc$if$3b4(this))
          {
              RPCTracing localRPCTracing2 = RPCTracing.aspectOf();
              Annotation localAnnotation2 = requestNextValueAnnotation;
              if (localAnnotation2 == null) 
            	  requestNextValueAnnotation = (localAnnotation2 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexNextValue", new Class[] { Integer.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
              localRPCTracing2.ajc$afterThrowing$com_minetra_trace_aspects_RPCTracing$3$dc9a30bd(this, (RPCMethod)localAnnotation2, localThrowable, requestNextValueJoinPoint);
          }
          
          throw localThrowable;
        }
      } catch (Throwable undeclared) {
        throw rethrowUnchecked(undeclared);
      }
    }

    /**
     * Unlike the other wrappers, this one passes false to doRequest. The boxed Long result is
     * unboxed for the caller.
     */
    long waitForFirstNodeInConcurrentIndex(final long rootpage, final int lockType, final long timeout, final boolean lockData) {
    	return doRequest(rootpage, new RemoteRequest<Long>() {

			@Override
			Long execute() throws IOException {
				return requestConcurrentIndexWaitForFirstNode(rootpage, lockType, timeout, lockData);
			}
		}, false).longValue();
    }

    /**
     * Each wrapper below sends one request through doRequest for the index at rootpage and returns
     * its reply.
     */
    long[] getStatisticsOfConcurrentIndex(long rootpage, boolean lockData) {
        return doRequest(rootpage, new MinetraSessionRequest<long[]>() {
            public long[] call(RemoteSession s) throws IOException {
                return s.requestConcurrentIndexGetStatistics(rootpage, lockData);
            }
        }, true);
    }

    long getStoragePagesOfConcurrentIndex(long rootpage, boolean lockData) {
        // call returns a long read from the connection, boxed, so call itself never yields null
        // for the longValue() below.
        return doRequest(rootpage, new MinetraSessionRequest<Long>() {
            public Long call(RemoteSession s) throws IOException {
                return s.requestConcurrentIndexGetStoragePages(rootpage, lockData);
            }
        }, true).longValue();
    }

    void releaseAllPagesOfConcurrentIndex(long rootpage, boolean lockData) {
        // This is the only wrapper here that passes false as the last doRequest argument; the
        // others pass true.
        doRequest(rootpage, new MinetraSessionRequest<Object>() {
            public Object call(RemoteSession s) throws IOException {
                s.requestConcurrentIndexReleasePages(rootpage, lockData);
                return null;
            }
        }, false);
    }

    List<Long> getAllPagesOfConcurrentIndex(long rootpage, boolean lockData) {
        return doRequest(rootpage, new MinetraSessionRequest<List<Long>>() {
            public List<Long> call(RemoteSession s) throws IOException {
                return s.requestConcurrentIndexPagesList(rootpage, lockData);
            }
        }, true);
    }

    long getNextIdInConcurrentIndex(long rootpage, boolean lockData) {
        return doRequest(rootpage, new MinetraSessionRequest<Long>() {
            public Long call(RemoteSession s) throws IOException {
                return s.requestConcurrentIndexGetNextId(rootpage, lockData);
            }
        }, true).longValue();
    }

    long peekNextIdInConcurrentIndex(long rootpage, boolean lockData) {
        return doRequest(rootpage, new MinetraSessionRequest<Long>() {
            public Long call(RemoteSession s) throws IOException {
                return s.requestConcurrentIndexPeekNextId(rootpage, lockData);
            }
        }, true).longValue();
    }

    void pokeNextIdInConcurrentIndex(long rootpage, final long id, boolean lockData) {
        doRequest(rootpage, new MinetraSessionRequest<Object>() {
            public Object call(RemoteSession s) throws IOException {
                s.requestConcurrentIndexPokeNextId(rootpage, id, lockData);
                return null;
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_WAIT_FOR_FIRST_NODE")
    final long requestConcurrentIndexWaitForFirstNode(long rootpage,
                                                      int lockType,
                                                      long timeout,
                                                      boolean lockData) throws IOException {
        // The request code and the order of the writes below must match what the server reads for
        // this operation; here lockType and timeout come between rootpage and lockData, unlike the
        // other index requests.
        sendRequest(96);
        connection.writeLong(rootpage);
        connection.writeInt(lockType);
        connection.writeLong(timeout);
        connection.writeBoolean(lockData);
        // The status is read before the result, in the order the reply arrives, so the result long
        // is read only after status() returns.
        status();
        return connection.readLong();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GET_STATISTICS")
    final long[] requestConcurrentIndexGetStatistics(long rootpage, boolean lockData)
            throws IOException {
        // Same layout as the other single-index requests: code, rootpage, lockData, then status.
        sendRequest(93);
        connection.writeLong(rootpage);
        connection.writeBoolean(lockData);
        status();
        // The server sends three longs in this order, and the returned array keeps it: index 0
        // keys, 1 nodes, 2 indexed nodes.
        long numberOfKeys = connection.readLong();
        long numberOfNodes = connection.readLong();
        long numberOfIndexedNodes = connection.readLong();
        return new long[]{numberOfKeys, numberOfNodes, numberOfIndexedNodes};
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GET_STORAGE_PAGES")
    final long requestConcurrentIndexGetStoragePages(long rootpage, boolean lockData)
            throws IOException {
        sendRequest(92);
        connection.writeLong(rootpage);
        connection.writeBoolean(lockData);
        status();
        return connection.readLong();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_RELEASE_PAGES")
    final void requestConcurrentIndexReleasePages(long rootpage, boolean lockData)
            throws IOException {
        sendRequest(67);
        connection.writeLong(rootpage);
        connection.writeBoolean(lockData);
        status();
    }


    @RPCMethod("REQUEST_CONCURRENT_INDEX_PAGESLIST")
    final List<Long> requestConcurrentIndexPagesList(long rootpage, boolean lockData)
            throws IOException {
        sendRequest(195);
        connection.writeLong(rootpage);
        connection.writeBoolean(lockData);
        status();
        List<Long> pages = new ArrayListLong();
        // The reply is an int count followed by that many longs; a count of zero or less yields an
        // empty list and reads no further.
        int numPages = connection.readInt();
        for (int i = 0; i < numPages; i++) {
            pages.add(connection.readLong());
        }
        return pages;
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GET_NEXT_ID")
    final long requestConcurrentIndexGetNextId(long rootpage, boolean lockData) throws IOException {
        sendRequest(80);
        connection.writeLong(rootpage);
        connection.writeBoolean(lockData);
        status();
        return connection.readLong();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_PEEK_NEXT_ID")
    final long requestConcurrentIndexPeekNextId(long rootpage, boolean lockData) throws IOException {
        sendRequest(81);
        connection.writeLong(rootpage);
        connection.writeBoolean(lockData);
        status();
        return connection.readLong();
    }


    /////////// requestConcurrentIndexPokeNextId ////////////
    /**
     *  Sends a poke-next-id request for the concurrent index rooted at the given page.
     */
    @RPCMethod("REQUEST_CONCURRENT_INDEX_POKE_NEXT_ID")
    final void requestConcurrentIndexPokeNextId(long rootpage, long id, boolean lockData) throws IOException
    {
        // The request code and the order of the writes after it form the message, so reordering
        // them changes what the remote kernel reads.
        sendRequest(82);
        connection.writeLong(rootpage);
        connection.writeLong(id);
        connection.writeBoolean(lockData);
        status();
    }

    // ///// CONCURRENT NAMEBASE ///////////////////////////

    /**
     * Creates a concurrent namebase in the given segment on the server.
     */
    @Override
    public long[] createConcurrentNamebase(SegmentBase segment)
    {
        return doRequest(segment, new ConcurrentRequest<long[]>() {
            public long[] doRequest() throws IOException
            {
                return requestCreateConcurrentNamebase(segment); 
            }
        }, false);
    }
    @RPCMethod("REQUEST_CREATE_CONCURRENT_NAMEBASE")
    final long[] requestCreateConcurrentNamebase(SegmentBase segment) throws IOException
    {
        sendRequest(75);
        segment.write(connection);
        status();

        // The reply carries exactly two longs after the status, read in this order, so both are
        // consumed before returning.
        long t[] = new long[2];
        t[0]=connection.readLong();
        t[1]=connection.readLong();
        return t;
    }


    @Override
    public AbstractStringTable getConcurrentNamebase(final long rootpage)
    {
        // No round trip happens here; the returned RemoteNamebase only holds this session and the
        // root page.
        return new RemoteNamebase(this, rootpage);   
    }
    int getOrMaybeSetInConcurrentNamebase(final long rootpage, final String name, final boolean create)
    {
        // Passes false like the other calls that may change the namebase (create, release), since
        // create may add the name.
        return doRequest(rootpage, new ConcurrentRequest<Integer>() {
            public Integer doRequest() throws IOException
            {
                return requestConcurrentNamebaseGetCodeForName(rootpage,name,create);
            }
        }, false).intValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETCODEFORNAME")
    final int requestConcurrentNamebaseGetCodeForName(final long rootpage, final String str, final boolean create) throws IOException
    {
        sendRequest(76);
        connection.writeLong(rootpage);
        connection.writeUTF(str);
        connection.writeBoolean(create);
        status();

        // The code is read only after status(), because the reply's values follow it on the
        // connection.
        return connection.readInt();
    }

    String getInConcurrentNamebase(final long rootpage, final int n)
    {
        // Passes true like the other lookups that only read (storage pages, entry count, pages
        // list, consistency check).
        return doRequest(rootpage, new ConcurrentRequest<String>() {
            public String doRequest() throws IOException
            {
                return requestConcurrentNamebaseGetNameForCode(rootpage,n);
            }
        }, true);
    }
    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETNAMEFORCODE")
    final String requestConcurrentNamebaseGetNameForCode(final long rootpage, final int n) throws IOException
    {
        // Same layout as the other namebase requests: the root page comes first, then the
        // request's own arguments.
        sendRequest(77);
        connection.writeLong(rootpage);
        connection.writeInt(n);
        status();
        String result;
        result=connection.readUTF();
        return result;
    }

    void releaseAllPagesOfConcurrentNamebase(final long rootpage)
    {
        doRequest(rootpage, new ConcurrentRequest<Void>() {
            public Void doRequest() throws IOException
            {
                requestConcurrentNamebaseReleasePages(rootpage);
                return null;
            }
        }, false);
    }
    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_RELEASE_PAGES")
    final void requestConcurrentNamebaseReleasePages(final long rootpage) throws IOException
    {
        sendRequest(78);
        connection.writeLong(rootpage);
        status();

        return ;
    }

    int getStoragePagesOfConcurrentNamebase(final long rootpage)
    {
        return doRequest(rootpage, new ConcurrentRequest<Integer>() {
            public Integer doRequest() throws IOException
            {
                return requestConcurrentNamebaseGetStoragePages(rootpage);
            }
        }, true).intValue();
    }
    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETSTORAGEPAGES")
    final int requestConcurrentNamebaseGetStoragePages(final long rootpage) throws IOException
    {
        sendRequest(94);
        connection.writeLong(rootpage);
        status();

        return connection.readInt();
    }

    int getNumEntriesOfConcurrentNamebase(final long rootpage)
    {
        return doRequest(rootpage, new ConcurrentRequest<Integer>() {
            public Integer doRequest() throws IOException
            {
                return requestConcurrentNamebaseGetNumEntries(rootpage);
            }
        }, true).intValue();     
    }
    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETNUMENTRIES")
    final int requestConcurrentNamebaseGetNumEntries(final long rootpage) throws IOException
    {
        sendRequest(79);
        connection.writeLong(rootpage);
        status();

        return connection.readInt();
    }

    List<Long> getNamebasePagesList(final long rootpage)
    {
        return doRequest(rootpage, new ConcurrentRequest<List<Long>>() {
            public List<Long> doRequest() throws IOException
            {
                // Sends no request of its own; it builds a namebase from the kernel for this
                // session and asks it for its pages, wrapped in doRequest like the remote calls.
                return kernel.createConcurrentNamebase(rootpage, RemoteSession.this).getPagesList();
            }
        }, true);
    }

    /**
     * Asks the server to check the consistency of the concurrent object rooted at the given page.
     */
    private boolean checkConcurrentObjectConsistency(final int requestType, final long rootpage, final ReportPrinter pw,
            final String ownerName)
    {
        // The request type is passed through so one helper serves the consistency checks of
        // different concurrent objects.
        return doRequest(rootpage, new ConcurrentRequest<Boolean>() {
            public Boolean doRequest() throws IOException
            {
                return requestCheckConcurrentObjectConsistency(requestType, rootpage, pw, ownerName);
            }
        }, true).booleanValue();
    }
	
	
	@RPCMethod("REQUEST_CHECK_CONCURRENT_NAMEBASE_PAGES_OWNER")
	boolean checkNamebaseOwnerPagesOwner(long rootpage, ReportPrinter pw, String ownerName)
	{
		return checkConcurrentObjectConsistency(196, rootpage, pw, ownerName);
	}
	
	
	List<Integer> getCompressionMappingIds(final long rootpage)
	{
		return doRequest(rootpage, new RemoteRequest<List<Integer>>()
		{
	
			@Override
			List<Integer> request()
			{
				// Stays null unless the reply count is positive, so a count of zero returns null
				// rather than an empty list, and callers must handle null.
				List<Integer> compMappingPages = null;
				try
				{
					retryableRequest(183);
					connection.writeLong(rootpage);
					status();
					int size = connection.readInt();
					if (size > 0)
					{
						compMappingPages = new ArrayList<Integer>();
						// Reads exactly size ints. For example, size 3 reads three ids and ends
						// the loop with size at -1.
						while (--size >= 0)
						{
							compMappingPages.add(connection.readInt());
						}
					}
				}
				catch (IOException e)
				{
					// The connection is marked failed before the I/O error is rethrown as
					// MinetraException 2006. The other requests here follow the same order.
					connectionFailure();
					throw new MinetraException(2006, e);
				}
				return compMappingPages;
			}
		}, true);
	}
	
	
	@RPCMethod("REQUEST_CHECK_CONCURRENT_INDEX_PAGES_OWNER")
	boolean checkConcurrentIndexPagesOwner(long rootpage, ReportPrinter pw, String ownerName)
	{
		return checkConcurrentObjectConsistency(197, rootpage, pw, ownerName);
	}
	
	
	public Pair<Boolean, List<Long>> checkIndexConsistency(final Set<Integer> acceptedNodeTypes, final long rootpage, final ReportPrinter pw, final String indexName, final int indexOptions, final boolean checkIndexNodeidValues)
	{
		return doRequest(rootpage, new RemoteRequest<Pair<Boolean, List<Long>>>()
																	{
	
																		@Override
																		Pair<Boolean, List<Long>> request()
																		{
																			final boolean result;
																			final List<Long> corruptedPages = new ArrayList<Long>();
																			try
																			{
																				retryableRequest(indexOptions);
																				// The Index.ROOT bit is set on the page id only when
																				// checkIndexNodeidValues is false; otherwise the
																				// bare root page is sent.
																				long pageid = checkIndexNodeidValues ? rootpage : rootpage | Index.ROOT;
																				connection.writeLong(pageid);
																				connection.writeUTF(indexName);
																				// The count goes before the node types so the reply
																				// side knows how many ints follow. An empty set
																				// sends 0 and no types.
																				connection.writeInt(acceptedNodeTypes.size());
																				for (int nodeType : acceptedNodeTypes)
																				{
																					connection.writeInt(nodeType);
																				}
																				status();
																				result = connection.readBoolean();
																				// Corrupted page ids follow only on failure. On
																				// success the returned list is empty, never null.
																				if (!result)
																				{
																					int size = connection.readInt();
																					for (int i = 0; i < size; ++i)
																					{
																						corruptedPages.add(connection.readLong());
																					}
																				}
																				return Pair.<Boolean, List<Long>> of(result, corruptedPages);
																			}
																			catch (IOException e)
																			{
																				connectionFailure();
																				throw new MinetraException(2006, e);
																			}
																		}
																	}, true);
	}
	
	
	public void corruptLeafPageNextLink(final long rootpage, final boolean checkNextLink)
	{
		this.doRequest(rootpage, new RemoteRequest<Void>()
		{
			@Override
			Void request()
			{
				try
				{
					retryableRequest(161);
					connection.writeLong(rootpage);
					connection.writeBoolean(checkNextLink);
					status();
					return null;
				}
				catch (IOException e)
				{
					connectionFailure();
					throw new MinetraException(2006, e);
				}
			}
		}, false);
	}
	
	
	@RPCMethod("REQUEST_CONCURRENT_NAMEBASE_PAGESLIST")
	final void requestConcurrentNamebasePagesList(long rootpage, List<Long> pages) throws IOException
	{
		// IOException is not caught here, so the caller must deal with a broken connection.
		sendRequest(194);
		connection.writeLong(rootpage);
		status();
		int pagesNum = connection.readInt();
		// Appends to the caller's list without clearing it, so existing entries are kept.
		for (int i = 0; i < pagesNum; i++)
		{
			pages.add(connection.readLong());
		}
	}
	
	
	@RPCMethod("REQUEST_MARK_FREE_PAGESLIST")
	public void markFreePagesList(SegmentBase segm, Database dbRef, BasicPagesList dbPagesList)
	{
		markPagesInBitSet(202, segm, dbRef.getDatabasePage(), dbPagesList);
	}
	
	
	@RPCMethod("REQUEST_MARK_ADMIN_PAGESLIST")
	public void markAdministrationPagesList(SegmentBase segm, Database dbRef, BasicPagesList dbPagesList)
	{
		markPagesInBitSet(203, segm, dbRef.getDatabasePage(), dbPagesList);
	}
	
	
	/**
	 * Shared by the free and administration page lists. pagesType is the request code sent, and
	 * the whole page bit set goes in one request.
	 */
	private void markPagesInBitSet(int pagesType, SegmentBase segm, long dbpage, BasicPagesList dbPagesList)
	{
		doRequest(segm, new RemoteRequest<Void>()
		{
			@Override
			Void request()
			{
				try
				{
					sendRequest(pagesType);
					connection.writeLong(dbpage);
					connection.writeHamboBitSet(dbPagesList.getPages());
					status();
					return null;
				}
				catch (IOException e)
				{
					connectionFailure();
					throw new MinetraException(2006, e);
				}
			}
		}, false);
	}
	
	
	public void checkPagesByList(SegmentBase segm, Database dbRef, final BasicPagesList dbPagesList)
	{
		this.doRequest(segm, new RemoteRequest<Void>()
		{
			@Override
			Void request()
			{
				try
				{
					retryableRequest(Statics.REQUEST_CHECK_PAGES_PAGESLIST);
					connection.writeHamboBitSet(dbPagesList.getPages());
					status();
					return null;
				}
				catch (IOException e)
				{
					connectionFailure();
					throw new MinetraException(2006, e);
				}
			}
		}, true);
	}
	
	
	public boolean isPageInFreePagesList(SegmentBase segm, Database dbRef, final long pageid)
	{
		return doRequest(segm, new RemoteRequest<Boolean>()
		{
			@Override
			Boolean request()
			{
				try
				{
					retryableRequest(Statics.REQUEST_CHECK_FREE_PAGE_IN_PAGESLIST);
					connection.writeLong(pageid);
					status();
					boolean result = connection.readBoolean();
					return result;
				}
				catch (IOException e)
				{
					connectionFailure();
					throw new MinetraException(2006, e);
				}
			}
		}, true);
	}
	
	
	@Override
	public void setSegmnetObjectRefPageIdInSuperblock(final long pageid)
	{
		doRequest(pageid, new RemoteRequest<Void>()
		{
			@Override
			Void request()
			{
				try
				{
					retryableRequest(188);
					connection.writeLong(pageid);
					status();
					return null;
				}
				catch (IOException e)
				{
					connectionFailure();
					throw new MinetraException(2006, e);
				}
			}
		}, false);
	}
	
	
	@RPCMethod("REQUEST_HAS_REGISTERED_REPLICATOR")
	boolean hasRegisteredReplicator()
	{
		try
		{
			retryableRequest(120);
			return connection.readBoolean();
		}
		catch (IOException e)
		{
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}
	
	
	@RPCMethod("REQUEST_GET_REPLICATION_MASTER_AND_ID")
	String[] getReplicationMasterAndId()
	{
		try
		{
			retryableRequest(84);
			// Each entry is a presence flag, followed by a string only when the flag is true; an
			// absent entry becomes null. Java evaluates array initializers left to right, so the
			// two reads keep the reply order.
			return new String[] {
								 connection.readBoolean() ? connection.readUTF() : null,
								 connection.readBoolean() ? connection.readUTF() : null
			};
		}
		catch (IOException e)
		{
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

    @RPCMethod("REQUEST_STATISTICS_GETVALUE")
    private long requestGetStatistic(String key) throws IOException {
        sendRequest(71);
        this.connection.writeUTF(key);
        status();
        return this.connection.readLong();
    }

    @RPCMethod("REQUEST_STATISTICS_SETVALUE")
    private long requestSetStatistic(String key, long newValue) throws IOException {
        sendRequest(72);
        this.connection.writeUTF(key);
        this.connection.writeLong(newValue);
        status();
        return this.connection.readLong();
    }

    @RPCMethod("REQUEST_SET_STORE_STACK_TRACE_IN_LOCK")
    private void requestSetStoreStackTraceInLock(boolean storeStackTraceInLock) throws IOException {
        sendRequest(89);
        this.connection.writeBoolean(storeStackTraceInLock);
        status();
    }

    @Override
    @RPCMethod("REQUEST_GET_SESSION_NAME")
    public String getSessionName() {
        String str;
        try {
            retryableRequest(90);
            // The server sends a flag first; the name follows only when one is set
            boolean hasSessionName = this.connection.readBoolean();
            if (hasSessionName) {
                str = this.connection.readUTF();
            } else {
                str = null;
            }
            return str;
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_SET_SESSION_NAME")
    private void requestSetSessionName(String name) throws IOException {
        sendRequest(91);
        // This mirrors the reply read in getSessionName: a presence flag, then the name only when
        // it is non-null, so null goes out as the flag alone.
        this.connection.writeBoolean(name != null);
        if (name != null) {
            this.connection.writeUTF(name);
        }
        status();
        // The cached name changes only after status() returns; on an IOException the previous
        // value stays.
        this.connectSessionName = name;
    }

    Set<String> getStatisticsMapKeys(String nodeName) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            return requestStatisticsGetKeys();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_STATISTICS_GETKEYS")
    private Set<String> requestStatisticsGetKeys() throws IOException {
        retryableRequest(70);
        int nKeys = this.connection.readInt();
        // Capacity twice the key count at load factor 0.5 holds every key without a resize. For
        // example, 10 keys round up to a 32-slot table with a threshold of 16. A negative count
        // read from the stream makes the constructor throw IllegalArgumentException. Insertion
        // order keeps the keys in the order the server sent them.
        Set<String> keys = new LinkedHashSet<>(nKeys << 1, 0.5f);
        for (int i = 0; i < nKeys; i++) {
            String key = this.connection.readUTF();
            keys.add(key);
        }
        return keys;
    }

    long getStatistic(String key) {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            // On an I/O failure, reconnect and retry once
            try {
                return requestGetStatistic(key);
            } catch (IOException e) {
                recreateConnection(e);
                return requestGetStatistic(key);
            }
        } catch (IOException e2) {
            connectionFailure();
            throw new MinetraException(2006, e2);
        }
    }

    long getStatistic(String nodeName, String key) {
        try {
            // The matching restore sits in finally, so it runs whether or not the request throws.
            // No catch is needed here because getStatistic(key) already turns IOException into
            // MinetraException.
            switchConnectionIfNecessary(nodeName, true);
            return getStatistic(key);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    long setStatistic(String key, long newValue) {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                return requestSetStatistic(key, newValue);
            } catch (IOException e) {
                recreateConnection(e);
                return requestSetStatistic(key, newValue);
            }
        } catch (IOException e2) {
            connectionFailure();
            throw new MinetraException(2006, e2);
        }
    }

    long setStatistic(String nodeName, String key, long newValue) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            return setStatistic(key, newValue);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_GET_STORE_STACK_TRACE_IN_LOCK")
    boolean getStoreStackTraceInLock() {
        try {
            retryableRequest(88);
            return this.connection.readBoolean();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    void setStoreStackTraceInLockInternal(final boolean storeStackTraceInLock) {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                requestSetStoreStackTraceInLock(storeStackTraceInLock);
            } catch (IOException e) {
                recreateConnection(e);
                requestSetStoreStackTraceInLock(storeStackTraceInLock);
            }
        } catch (IOException e2) {
            connectionFailure();
            throw new MinetraException(2006, e2);
        }
    }

    void setStoreStackTraceInLock(final boolean storeStackTraceInLock) {
        // The current connection is updated first; the action below then runs for each sub
        // session.
        setStoreStackTraceInLockInternal(storeStackTraceInLock);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                RemoteSession.this.setStoreStackTraceInLockInternal(storeStackTraceInLock);
            }
        });
    }

    @Override
    public void setSessionName(String name) {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                requestSetSessionName(name);
            } catch (IOException e) {
                recreateConnection(e);
                requestSetSessionName(name);
            }
        } catch (IOException e2) {
            connectionFailure();
            throw new MinetraException(2006, e2);
        }
    }

	@RPCMethod("REQUEST_CHECK_CLEANLINESS")
	public void requestCheckCleanliness(boolean objectLevel) {
		try {
			// Each request writes its code, then its arguments in a fixed order, then reads the
			// reply through status(). The argument order is part of the wire format.
			sendRequest(47);
			connection.writeBoolean(objectLevel);
			status();
		} catch (final IOException ioException) {
			// The connection is reported as failed before the I/O error is rethrown as
			// MinetraException 2006.
			connectionFailure();
			throw new MinetraException(2006, ioException);
		}
	}
	
	@RPCMethod("REQUEST_EMPTY_SEGMENT_CLEANER_QUEUE")
	public void requestWaitForSegmentCleanerEmptyQueue() {
		try {
			sendRequest(212);
			status();
		} catch (final IOException ioException) {
			connectionFailure();
			throw new MinetraException(2006, ioException);
		}
	}
	
	@Override
	public void checkCleanliness(final boolean objectLevel) {
		// This session's own connection is handled first, then the action runs once for every
		// sub-session.
		requestCheckCleanliness(objectLevel);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession) {
				requestCheckCleanliness(objectLevel);

			}
		});
	}

	@Override
	public void waitForSegmentCleanerEmptyQueue() {
		requestWaitForSegmentCleanerEmptyQueue();
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession) {
				requestWaitForSegmentCleanerEmptyQueue();
			}
		});
	}

	/**
	 * Terminates the current session and returns its connections
	 */
	@Override
	public void terminate() {
		// A null server marks a terminated session, so calling terminate again does nothing.
		if (server == null) {
			return; // Already terminated
		}
		// Checked before any connection is returned, so a failure here leaves every connection and
		// field untouched.
		checkNotInTransaction();
		try {
			final NodeConnection myConnection = connection;
			if (myConnection != null) {
				returnConnection(myConnection, currentNode);
			}
			for (SubSession subSession : nodeToSessionMap.values()) {
				final NodeConnection myConnection2 = subSession.getConnection();
				if (myConnection2 != null) {
					returnConnection(myConnection2, subSession.nodeName);
				}
			}
		} finally {
			// Runs even if returning a connection throws, so a later terminate or finalize still
			// sees the session as terminated.
			clearConnectionFields();
		}
	}

	private void clearConnectionFields() {
		server = null;
		connection = null;
	}

	/**
	 * Try to close the session before its connection is garbage collected
	 */
	@Override
	protected void finalize() {
		if (server == null) {
			return; // Already terminated
		}
		// An open session has its connection closed rather than returned; only a session that is
		// not open goes through terminate.
		if (isOpen()) {
			closeConnectionAndClear();
		} else {
			terminate();
		}
	}

	private void closeConnectionAndClear() {
		try {
			closeConnection();
		} finally {
			clearConnectionFields();
		}
	}

	private void closeConnection() {
		final NodeConnection myConnection = connection;
		if (myConnection != null) {
			closeConnection(connection, currentNode);
			connection = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void externalIndexCreate(final ExternalIndexDescriptor liCtx, final String rootSegment, final long ownerid) {
		// The page id taken from the descriptor's node id decides where doRequest sends the
		// request.
		final long pageId = PageIds.getPageidFromPS(liCtx.getMinetraIdxNodeId());
		doRequest(pageId, new RemoteRequest<Void>() {
			@Override
			public Void execute() throws IOException {
				requestExternalIndexCreation(liCtx, rootSegment, ownerid);
				return null;
			}

		}, false);
	}
	
	@RPCMethod("REQUEST_EXTERNAL_INDEX_CREATION")
	final void requestExternalIndexCreation(ExternalIndexDescriptor liCtx, String rootSegment, long ownerid) throws IOException {
		sendRequest(99);
		liCtx.writeTo(connection);
		connection.writeLong(ownerid);
		// A boolean flag comes before the optional root segment, so null is sent as false and
		// writeUTF never sees null.
		if (rootSegment != null) {
			connection.writeBoolean(true);
			connection.writeUTF(rootSegment);
		} else {
			connection.writeBoolean(false);
		}
		status();
	}

	/**
	 * {@inheritDoc}
	 */	
	@Override
	public void externalIndexAddEntry(final SegmentBase segment,
			final Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, final long nodeID,
			final boolean noLogging, final int indexOptions, final ExternalIndexDescriptor liCtx) {
		doRequest(segment, new RemoteRequest<Void>() {
			@Override
			public Void execute() throws IOException {
				requestExternalIndexAddKeys(segment, tree, nodeID, noLogging, indexOptions, liCtx);
				return null;
			}
		}, false);
	}

	@RPCMethod("REQUEST_EXTERNAL_INDEX_ADD_KEYS")
	final void requestExternalIndexAddKeys(SegmentBase segment,
			Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, long nodeID,
			boolean noLogging, int indexOptions, ExternalIndexDescriptor liCtx)
			throws IOException {
		sendRequest(101);
		connection.writeObject(tree);
		connection.writeLong(nodeID);
		connection.writeBoolean(noLogging);
		connection.writeInt(indexOptions);
		liCtx.writeTo(connection);
		segment.write(connection);
		status();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void externalIndexAddIndex(final SegmentBase segmentRef,
			final SegmentBase segmentRef2, final ExternalIndexDescriptor liCtx,
			final ExternalIndexDescriptor liCtx2) {
		doRequest(segmentRef, new RemoteRequest<Void>() {
			@Override
			public Void execute() throws IOException {
				requestExternalIndexAddIndex(segmentRef, segmentRef2, liCtx, liCtx2);
				return null;
			}
		}, false);		
	}
	
	@RPCMethod("REQUEST_EXTERNAL_INDEX_INSERT_INDEX_CONTENTS")
	final void requestExternalIndexAddIndex(SegmentBase segment, SegmentBase segment2, ExternalIndexDescriptor liCtx,
			ExternalIndexDescriptor liCtx2) throws IOException {
		sendRequest(100);
		liCtx.writeTo(connection);
		liCtx2.writeTo(connection);
		segment.write(connection);
		segment2.write(connection);
		status();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void externalIndexCloseAllOnSegment(final SegmentBase segmentRef) {
		doRequest(segmentRef, new RemoteRequest<Void>() {
			@Override
			public Void execute() throws IOException {
				requestExternalIndexCloseAllOnSegment(segmentRef);
				return null;
			}
		}, false);				
	}
	
	@RPCMethod("REQUEST_EXTERNAL_INDEX_CLOSE_ALL_ON_SEGMENT")
	final void requestExternalIndexCloseAllOnSegment(SegmentBase segmentRef) throws IOException {
		sendRequest(117);
		segmentRef.write(connection);
		status();		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<String> externalIndexDelete(final SegmentBase segment, final ExternalIndexDescriptor liCtx) {
		return doRequest(segment, new RemoteRequest<Collection<String>>() {
			@Override
			public Collection<String> execute() throws IOException {
				return requestExternalIndexDelete(segment, liCtx);
			}
		}, false);
	}
    private static final JoinPoint.StaticPart overloadedRequestJp;
    private static Annotation overloadedRequestAnnotation;
    private static final JoinPoint.StaticPart executeQueryJp;
    private static Annotation executeQueryAnnotation;
    private static final JoinPoint.StaticPart nextValueJp;
    private static Annotation nextValueAnnotation;
    private static final JoinPoint.StaticPart removeKeysJp;
    private static Annotation removeKeysAnnotation;
    private static final JoinPoint.StaticPart mergeScheduleJp;
    private static Annotation mergeScheduleAnnotation;

    @Override
    public void externalIndexUpgrade(SegmentBase indexContainer, final ExternalIndexDescriptor liCtx) {
        this.doRequest(indexContainer, new RemoteRequest<Void>(){

            @Override
            public Void run(final NodeConnection connection) throws IOException {
                connection.sendRequest(125);
                liCtx.writeTo(connection);
                // The container is written as the reference returned by getContainerRef, not as
                // indexContainer itself. The same applies in the other calls that build
                // containerRef.
                SegmentBase containerRef = indexContainer.getContainerRef(RemoteSession.this, false);
                containerRef.write(connection);
                connection.checkStatus();
                return null;
            }
        }, false);
    }

    @Override
    public List<Long> getExternalIndexStructuresAllPages(final ExternalIndexDescriptor liCtx) {
        // Routed by the descriptor's configuration segment rather than by an index container. The
        // record ids are read only after the status check.
        return this.doRequest(liCtx.getConfigSegmentRef(this), new RemoteRequest<List<Long>>(){

            @Override
            public List<Long> run(final NodeConnection connection) throws IOException {
                connection.sendRequest(106);
                liCtx.writeTo(connection);
                connection.checkStatus();
                return connection.readRecordIds();
            }
        }, true);
    }

    @Override
    public long getExternalIndexNumberOfKeys(SegmentBase indexContainer, final ExternalIndexDescriptor liCtx) {
        // The result is unboxed from Long, so a null from doRequest would throw
        // NullPointerException here.
        return (Long)this.doRequest(indexContainer, new RemoteRequest<Long>(){

            @Override
            public Long run(final NodeConnection connection) throws IOException {
                connection.sendRequest(107);
                liCtx.writeTo(connection);
                SegmentBase containerRef = indexContainer.getContainerRef(RemoteSession.this, false);
                containerRef.write(connection);
                connection.checkStatus();
                return connection.readLong();
            }
        }, true);
    }

    @Override
    public long getExternalIndexNumberOfValues(SegmentBase indexContainer, final ExternalIndexDescriptor liCtx) {
        return (Long)this.doRequest(indexContainer, new RemoteRequest<Long>(){

            @Override
            public Long run(final NodeConnection connection) throws IOException {
                connection.sendRequest(108);
                liCtx.writeTo(connection);
                SegmentBase containerRef = indexContainer.getContainerRef(RemoteSession.this, false);
                containerRef.write(connection);
                connection.checkStatus();
                return connection.readLong();
            }
        }, true);
    }

    @Override
    public long externalIndexGetStorageSize(SegmentBase indexContainer, final ExternalIndexDescriptor liCtx) {
        return (Long)this.doRequest(indexContainer, new RemoteRequest<Long>(){

            @Override
            public Long run(final NodeConnection connection) throws IOException {
                connection.sendRequest(113);
                liCtx.writeTo(connection);
                SegmentBase containerRef = indexContainer.getContainerRef(RemoteSession.this, false);
                containerRef.write(connection);
                connection.checkStatus();
                return connection.readLong();
            }
        }, true);
    }

    @Override
    public void externalIndexRemoveAllKeys(SegmentBase indexContainer, final ExternalIndexDescriptor liCtx) {
        this.doRequest(indexContainer, new RemoteRequest<Void>(){

            @Override
            public Void run(final NodeConnection connection) throws IOException {
                connection.sendRequest(99);
                liCtx.writeTo(connection);
                SegmentBase containerRef = indexContainer.getContainerRef(RemoteSession.this, false);
                containerRef.write(connection);
                connection.checkStatus();
                return null;
            }
        }, false);
    }

    @RPCMethod(value="REQUEST_EXTERNAL_INDEX_OVERLOADED")
    final long externalIndexOverloadedRequest(SegmentBase indexContainer, LineProtocol.ExternalIndexSecondaryCode code, ExternalIndexDescriptor liCtx) {
        try {
            this.sendRequest(98);
            // The secondary code byte picks the operation that request 98 carries. It must come
            // before the descriptor and container.
            this.connection.writeByte(code.value);
            liCtx.writeTo(this.connection);
            indexContainer.write(this.connection);
            this.status();
            return this.connection.readLong();
        }
        catch (IOException e) {
            this.connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    public FullTextResults externalIndexExecute(SegmentBase indexContainer, final boolean needScore, final List<ExternallyOptimizableConditionIf> conditions, final List<OrderByClauseIf> orderByClauses, final List<List<PathStep>> values, final int maxResults, final ExternalOptimizerDebugIf optimizerDebug, final boolean queryEntireCluster, final ExternalIndexDescriptor liCtx) {
        // The request body lives in requestExecuteExternalIndexQuery, which writes to this
        // session's connection field.
        return this.doRequest(indexContainer, new RemoteRequest<FullTextResults>(){

            @Override
            public FullTextResults run(final NodeConnection connection) throws IOException {
                return RemoteSession.this.requestExecuteExternalIndexQuery(indexContainer, needScore, conditions, orderByClauses, values, maxResults, optimizerDebug, queryEntireCluster, liCtx);
            }
        }, true);
    }

    @Override
    public void externalIndexWarmup(final ExternalIndexDescriptor liCtx, final Collection<String> warmupTypes, final PrintWriter warnings) {
        // Routed by the descriptor's index record id, since no container is passed.
        this.doRequest(liCtx.getIndexRecordId(), new RemoteRequest<Void>(){

            @Override
            public Void run(final NodeConnection connection) throws IOException {
                RemoteSession.this.requestLuceneIndexWarmup(liCtx, warmupTypes, warnings);
                return null;
            }
        }, false);
    }

    /**
     * Warmup request. A null warmupTypes is sent as a count of 0 with no names, so the server
     * always gets a count. The warnings writer must not be null, because the server's warning text
     * is printed to it after the status check.
     */
    final void requestLuceneIndexWarmup(final ExternalIndexDescriptor liCtx, final Collection<String> warmupTypes, final PrintWriter warnings) throws IOException {
        this.sendRequest(105);
        liCtx.writeTo(this.connection);
        final int n = warmupTypes != null ? warmupTypes.size() : 0;
        this.connection.writeInt(n);
        if (n > 0) {
            for (final String warmupType : warmupTypes) {
                this.connection.writeUTF(warmupType);
            }
        }
        this.status();
        final String warnings2 = this.connection.readUTF();
        warnings.print(warnings2);
    }

    /**
     * Argument order is score flag, conditions, order-by clauses, values, maxResults, debug
     * object, cluster flag, descriptor, then container. The results are read only after the
     * optional debug object.
     */
    @RPCMethod(value="REQUEST_EXECUTE_EXTERNAL_INDEX_QUERY")
    final FullTextResults requestExecuteExternalIndexQuery(SegmentBase indexContainer, boolean needScore, List<ExternallyOptimizableConditionIf> conditions, List<OrderByClauseIf> orderByClauses, List<List<PathStep>> values, int maxResults, ExternalOptimizerDebugIf optimizerDebug, boolean queryEntireCluster, ExternalIndexDescriptor liCtx) throws IOException {
        this.sendRequest(116);
        this.connection.writeBoolean(needScore);
        this.connection.writeObject(conditions);
        this.connection.writeObject(orderByClauses);
        this.connection.writeObject(values);
        this.connection.writeInt(maxResults);
        this.connection.writeObject(optimizerDebug);
        this.connection.writeBoolean(queryEntireCluster);
        liCtx.writeTo(this.connection);
        indexContainer.write(this.connection);
        this.status();
        // optimizerDebug must not be null. When it is enabled, the server sends a debug object
        // after the status and before the results, so it has to be read here first. The cast
        // assumes the caller passed an ExternalOptimizerDebug. A null reply leaves its top element
        // unchanged.
        if (optimizerDebug.isEnabled()) {
            ExternalOptimizerDebugIf returnValue = (ExternalOptimizerDebugIf)this.connection.readObject();
            if (returnValue != null) {
                ((ExternalOptimizerDebug)optimizerDebug).setTopElement(returnValue.getTopElement());
            }
        }
        return this.readIndexQueryResults(indexContainer, needScore);
    }

    @Override
    public MultiPathConfigurationDocument externalIndexGetConfigurationDocument(ExternalIndexDescriptor liCtx, DomDocument doc) {
        return SubPathXmlConfiguration.unmarshal(doc);
    }

    /**
     * Fetches the next value from a server-side iterator by its id. needScore controls how the
     * returned values are read.
     */
    public QueryResults.Values getNextValueInIndexQueryIterator(SegmentBase indexContainer, int iteratorID, boolean needScore) {
        // -1 is treated as "no iterator": the method returns null without sending any request.
        if (iteratorID == -1) {
            return null;
        }
        return this.doRequest(indexContainer, new RemoteRequest<QueryResults.Values>(){

            @Override
            public QueryResults.Values run(final NodeConnection connection) throws IOException {
                return RemoteSession.this.requestIndexNextValueWithScore(iteratorID, needScore);
            }
        }, true);
    }

    @RPCMethod(value="REQUEST_INDEX_NEXT_VALUE_WITH_SCORE")
    final QueryResults.Values requestIndexNextValueWithScore(int iteratorID, boolean needScore) throws IOException {
        // Only the iterator id is sent. The reply is decoded by readQueryValuesObject once the
        // status is checked.
        this.sendRequest(104);
        this.connection.writeInt(iteratorID);
        this.status();
        return this.readQueryValuesObject(needScore);
    }

    @Override
    public void externalIndexRemoveEntry(SegmentBase indexContainer, final Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> key, final long element, final int hint, final ExternalIndexDescriptor liCtx) {
        this.doRequest(indexContainer, new RemoteRequest<Void>(){

            @Override
            public Void run(final NodeConnection connection) throws IOException {
                RemoteSession.this.requestExternalIndexRemoveKeys(indexContainer, key, element, hint, liCtx);
                return null;
            }
        }, false);
    }

    @RPCMethod(value="REQUEST_EXTERNAL_INDEX_REMOVE_KEYS")
    void requestExternalIndexRemoveKeys(SegmentBase indexContainer, Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> pathSteps, long recordId, int zValueOrNull, ExternalIndexDescriptor liCtx) throws IOException {
        this.sendRequest(102);
        // A leading boolean tells the server whether a path-step collection follows. A null
        // collection therefore sends false with no object, and the record id and int still follow
        // in every case.
        if (pathSteps != null) {
            this.connection.writeBoolean(true);
            this.connection.writeObject(pathSteps);
        } else {
            this.connection.writeBoolean(false);
        }
        this.connection.writeLong(recordId);
        this.connection.writeInt(zValueOrNull);
        liCtx.writeTo(this.connection);
        indexContainer.write(this.connection);
        this.status();
    }

    @Override
    public void externalIndexAddSubPath(SegmentBase indexContainer, final String uri, final MinetraSubPathIf fulltextSubPathData, final ExternalIndexDescriptor liCtx, final boolean isLastOne) {
        this.doRequest(indexContainer, new RemoteRequest<Void>(){

            @Override
            public Void run(final NodeConnection connection) throws IOException {
                connection.sendRequest(101);
                liCtx.writeTo(connection);
                // The last-entry flag goes before the URI and the sub-path object. The server
                // reads them in this order.
                connection.writeBoolean(isLastOne);
                connection.writeUTF(uri);
                connection.writeObject(fulltextSubPathData);
                SegmentBase containerRef = indexContainer.getContainerRef(RemoteSession.this, false);
                containerRef.write(connection);
                connection.checkStatus();
                return null;
            }
        }, false);
    }

    @Override
    public void externalIndexRemoveSubPath(SegmentBase indexContainer, final String uri, final ExternalIndexDescriptor liCtx, final boolean lastEntry) {
        this.doRequest(indexContainer, new RemoteRequest<Void>(){

            @Override
            public Void run(final NodeConnection connection) throws IOException {
                connection.sendRequest(103);
                liCtx.writeTo(connection);
                // The flag precedes the URI, matching the add-sub-path layout minus the sub-path
                // object.
                connection.writeBoolean(lastEntry);
                connection.writeUTF(uri);
                SegmentBase containerRef = indexContainer.getContainerRef(RemoteSession.this, false);
                containerRef.write(connection);
                connection.checkStatus();
                return null;
            }
        }, false);
    }

    @Override
    public void externalIndexSetFinalMergeSchedule(SegmentBase indexContainer, final String mergeSchedule, final ExternalIndexDescriptor liCtx) {
        this.doRequest(indexContainer, new RemoteRequest<Void>(){

            @Override
            public Void run(final NodeConnection connection) throws IOException {
                RemoteSession.this.requestExternalIndexSetFinalMergeSchedule(indexContainer, mergeSchedule, liCtx);
                return null;
            }
        }, false);
    }

    @RPCMethod(value="REQUEST_EXTERNAL_INDEX_SET_FINAL_MERGE_SCHEDULE")
    final void requestExternalIndexSetFinalMergeSchedule(SegmentBase containerRef, String mergeSchedule, ExternalIndexDescriptor liCtx) throws IOException {
        // The merge schedule is written as an object, ahead of the descriptor and container.
        this.sendRequest(249);
        this.connection.writeObject(mergeSchedule);
        liCtx.writeTo(this.connection);
        containerRef.write(this.connection);
        this.status();
    }

   /**
    * Gets the external index configuration.
    */
   @Override
   public MinetraExternalIndexConfigurationIf externalIndexGetConfig(final ExternalIndexDescriptor liCtx) {
      // The request is routed by the index segment, but only the descriptor goes over the wire.
      SegmentBase indexSegmentRef = liCtx.getIndexSegmentRef(this);
      return doRequest(indexSegmentRef, new DatabaseMethodRequest<MinetraExternalIndexConfigurationIf>() {

         @Override
         public MinetraExternalIndexConfigurationIf executeRemote(SegmentBase segmentRef) throws IOException {
            return requestExternalIndexConfig(liCtx);
         }
      }, true);
   }

   @Override
   public void externalIndexSetFinalMergeNoLogging(final SegmentBase segmentRef, final ExternalIndexDescriptor liCtx,
         final MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value) {
        doRequest(segmentRef,
                new DatabaseMethodRequest<Void>() {
                    public Void executeRemote(SegmentBase ref1) throws IOException {
                        // The segment written is the one given to this method, not the reference
                        // passed to executeRemote.
                        requestExternalIndexSetFinalMergeNoLogging(segmentRef, liCtx, value);
                        return null;
                    }
                },
                false);
   }

   @RPCMethod("REQUEST_EXTERNAL_INDEX_SET_FINAL_MERGE_NOLOGGING")
   final void requestExternalIndexSetFinalMergeNoLogging(SegmentBase segmentRef, ExternalIndexDescriptor liCtx,
         MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value)
         throws IOException {
      // The server reads the fields in this exact order (descriptor, merge options, segment), so
      // keep the writes in step with it.
      sendRequest(251);
      liCtx.writeTo(this.connection);
      connection.writeObject(value);
      segmentRef.write(connection);
      // Reading status last makes a server-side error surface here before the method returns.
      status();
   }

   @RPCMethod("REQUEST_EXTERNAL_INDEX_ASK_REQUEST")
   void requestExternalIndexAskRequest(final SegmentBase segmentRef, String request, Object context, ExternalIndexDescriptor liCtx, boolean ensureOpenCall)
         throws IOException {
      // Unlike the other index requests, the request string, context and flag come before the
      // descriptor and segment.
      sendRequest(118);
      connection.writeUTF(request);
      connection.writeObject(context);
      connection.writeBoolean(ensureOpenCall);
      liCtx.writeTo(connection);
      segmentRef.write(this.connection);
      status();
   }

   @RPCMethod("REQUEST_EXTERNAL_INDEX_CONFIG")
   MinetraExternalIndexConfigurationIf requestExternalIndexConfig(ExternalIndexDescriptor liCtx) throws IOException {
      sendRequest(122);
      liCtx.writeTo(connection);
      status();
      // The configuration object is read only after status() succeeds, so an error reply never
      // gets cast.
      MinetraExternalIndexConfigurationIf ret = (MinetraExternalIndexConfigurationIf) connection.readObject();
      return ret;
   }

   @RPCMethod("REQUEST_EXTERNAL_INDEX_REMOVE_SUBPATH")
   final void requestExternalIndexRemoveSubpath(SegmentBase segmentRef, String subPath, ExternalIndexDescriptor liCtx, boolean ensureOpenCall)
         throws IOException {
      sendRequest(157);
      connection.writeUTF(subPath);
      connection.writeBoolean(ensureOpenCall);
      liCtx.writeTo(connection);
      segmentRef.write(connection);
      status();

   }

   @Override
   public boolean externalIndexIsCorrupt(final SegmentBase segmentRef, final ExternalIndexDescriptor liCtx) {
      Boolean isCorrupt = doRequest(segmentRef, new DatabaseMethodRequest<Boolean>() {

         public Boolean executeRemote(SegmentBase ref1) throws IOException {
            return requestExternalIndexIsCorrupt(segmentRef, liCtx);
         }
      }, true);

      return isCorrupt.booleanValue();
   }

   @RPCMethod("REQUEST_EXTERNAL_INDEX_IS_CORRUPT")
   final boolean requestExternalIndexIsCorrupt(SegmentBase segmentRef, ExternalIndexDescriptor liCtx) throws IOException {
      sendRequest(119);
      liCtx.writeTo(connection);
      segmentRef.write(connection);
      status();
      // The flag is read only after status(), so it is always the server's answer, never part of
      // an error reply.
      boolean ret = connection.readBoolean();
      return ret;

   }

   @Override
   public boolean externalIndexCheckConsistency(final SegmentBase segmentRef, final Set<Integer> roots, final ReportPrinter msgWriter, final int quota,
         final boolean dummyResult, final ExternalIndexDescriptor liCtx) {
      Boolean isConsistent = doRequest(segmentRef, new DatabaseMethodRequest<Boolean>() {

         public Boolean executeRemote(SegmentBase ref1) throws IOException {
            return requestExternalIndexCheckConsistency(segmentRef, roots, msgWriter, quota, dummyResult, liCtx);
         }
      }, true);

      return isConsistent.booleanValue();
   }

   @Override
   public void doStatisticsIndexAction(final Object detailedStatistics, final long maxNumberOfValuesInStatistics,
         final Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> paramMap, final ReportPrinter pageWriter,
         final ExternalIndexDescriptor ctx) {
      // Statistics and repair are routed by the configuration segment, not the index segment.
      doRequest(ctx.getConfigSegmentRef(this), new DatabaseMethodRequest<Void>() {

         @Override
         public Void executeRemote(SegmentBase ref1) throws IOException {
            requestStatisticsIndexAction(detailedStatistics, maxNumberOfValuesInStatistics, paramMap, pageWriter, ctx);
            return null;
         }

      }, false);
   }

   @Override
   public void doLibraryIndexAction(AbstractNode libraryNode, boolean verbose,
         List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> statisticsOptionsWithParams, ReportPrinter pageWriter) {
      // The node goes over the wire as its page-and-slot value, not as the node itself.
      long libPs = libraryNode.getPageAndSlot();
      requestLibraryIndexStatistics(libPs, verbose, statisticsOptionsWithParams, pageWriter);
   }

   @RPCMethod("REQUEST_LIBRARY_INDEX_STATISTICS")
   private void requestLibraryIndexStatistics(long libPs, boolean verbose,
         List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> statisticsOptionsWithParams,
         ReportPrinter pageWriter) {
      // This call skips doRequest, so it handles its own I/O failure.
      try {
         sendRequest(248);
         connection.writeLong(libPs);
         connection.writeBoolean(verbose);
         // The count tells the server how many option objects follow; an empty list sends 0 and no
         // objects.
         connection.writeInt(statisticsOptionsWithParams.size());
         for (MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions option : statisticsOptionsWithParams) {
            connection.writeObject(option);
         }
         status();
         String statsLine = connection.readUTF();
         // The server answers with a single line, which goes straight to the caller's page writer.
         pageWriter.println(statsLine);
      } catch (IOException e) {
         // The connection is marked failed before the exception is raised, so later calls do not
         // reuse it.
         connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

   @Override
   public void doRepairIndexAction(final Object ctx, final long maxBadPages,
         final Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> paramMap,
         final ReportPrinter pageWriter, final ExternalIndexDescriptor liCtx) {
      doRequest(liCtx.getConfigSegmentRef(this), new DatabaseMethodRequest<Void>() {

         @Override
         public Void executeRemote(SegmentBase ref1) throws IOException {
            requestRepairIndexAction(ctx, maxBadPages, paramMap, pageWriter, liCtx);
            return null;
         }

      }, false);
   }

    final void requestRepairStatisticsIndexAction(final Object option, final long blackLists,
            final Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params,
            final boolean repair, final ReportPrinter pw, ExternalIndexDescriptor liCtx) throws IOException {
        // The write order here (index context, option, blackLists, map size, entries, repair) must
        // match the order the server reads. It differs from request 206, where the index context
        // comes after the flags.
        sendRequest(207);
        liCtx.writeTo(connection);

        connection.writeObject(option);
        connection.writeLong(blackLists);
        // The entry count goes first so the receiver knows how many key/value pairs follow. An
        // empty map sends 0 and no entries.
        connection.writeInt(params.size());

        for (Map.Entry<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> entry : params.entrySet()) {
            connection.writeObject(entry.getKey());
            connection.writeUTF(entry.getValue());
        }

        connection.writeBoolean(repair);
        // status() is read before the detail text, so the text is only consumed once the request's
        // status has been read.
        status();

        final String detail = connection.readUTF();
        pw.print(detail);
    }

    /**
     * Sends a request message to check the consistency of an external index.
     * 
     * @param segment
     *            The segment to check.
     * @param acceptedNodeTypes
     *            the node types to accept.
     * @param pw
     *            Output target for details.
     * @param indexOptions
     *            Options to use for checking the index.
     * @param basicCheck
     *            whether to do a basic check
     * @param liCtx
     *            the index context sent to the server
     * @return the result reported by the server
     */
    @RPCMethod("REQUEST_EXTERNAL_INDEX_CHECK_CONSISTENCY")
    final boolean requestExternalIndexCheckConsistency(final SegmentBase segment,
            final Set<Integer> acceptedNodeTypes, final ReportPrinter pw, final int indexOptions,
            final boolean basicCheck, ExternalIndexDescriptor liCtx) throws IOException {
        // Sent in this order: options, accepted type count, each type, basicCheck, index context,
        // segment. After status the reply is a boolean result followed by a detail text.
        sendRequest(206);
        connection.writeInt(indexOptions);
        connection.writeInt(acceptedNodeTypes.size());
        for (final Integer nodeType : acceptedNodeTypes) {
            connection.writeInt(nodeType);
        }

        connection.writeBoolean(basicCheck);
        liCtx.writeTo(connection);
        segment.write(connection);

        status();
        final boolean result = connection.readBoolean();
        final String detailMessage = connection.readUTF();
        pw.print(detailMessage);
        return result;
    }

    /**
     * Sends a request message to set the usage of the given segment.<br>
     * 
     * @param segment the segment to change
     * @param usage  New usage of the segment
     */
    @RPCMethod("REQUEST_SET_SEGMENT_USAGE")
    private void requestSetSegmentUsage(final SegmentBase segment, final MinetraSegmentIf.SegmentUsage usage) {
        try {
            sendRequest(133);
            connection.writeUTF(usage.toString());
            segment.write(connection);
            status();
        } catch (final IOException e) {
            // The connection failure is recorded before the IOException is rethrown wrapped in an
            // unchecked MinetraException.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
    
    /**
     * The cached SegmentInfo is updated last. If the request on this session throws, the cache
     * keeps its old usage.
     */
    void setSegmentUsage(final SegmentBase segment, final MinetraSegmentIf.SegmentUsage usage) {
        this.requestSetSegmentUsage(segment, usage);
        this.applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession session) {
                requestSetSegmentUsage(segment, usage);
            }
        });
        getServer().withSegmentInfo(segment, new RemoteServer.SegmentAction() {
            @Override
            public void accept(SegmentInfo seginfo) {
                seginfo.setUsage(usage);
            }
        });
    }
    
    /**
     * Sends a request message to set the state of the given segment.<br>
     * 
     * @param segment the segment to change
     * @param state  New state of the segment
     */
    @RPCMethod("REQUEST_SET_SEGMENT_STATE")
    private void requestSetSegmentState(final SegmentBase segment, final MinetraSegmentIf.SegmentState state) {
        try {
            sendRequest(135);
            connection.writeUTF(state.toString());
            segment.write(connection);
            status();
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
    
    /**
     * The cached SegmentInfo is updated last. If the request on this session throws, the cache
     * keeps its old state.
     */
    public void setSegmentState(final SegmentBase segment, final MinetraSegmentIf.SegmentState state) {
        this.requestSetSegmentState(segment, state);
        this.applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession session) {
                requestSetSegmentState(segment, state);
            }
        });
        getServer().withSegmentInfo(segment, new RemoteServer.SegmentAction() {
            @Override
            public void accept(SegmentInfo seginfo) {
                seginfo.setState(state);
            }
        });
    }
    
    /**
     * Sends a request message to retrieve the usage of the given segment.<br>
     * 
     * @param segment the segment to query
     * @return the usage of the segment
     */
    @RPCMethod("REQUEST_GET_SEGMENT_USAGE")
    MinetraSegmentIf.SegmentUsage getSegmentUsage(final SegmentBase segment) {
        try {
            sendRequest(134);
            segment.write(connection);
            status();
            // The setter sends usage.toString() and this reads it back with valueOf. The two only
            // agree while toString returns the constant name. An unknown name makes valueOf throw
            // IllegalArgumentException, which this catch does not handle.
            return MinetraSegmentIf.SegmentUsage.valueOf(connection.readUTF());
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * @return the page id of the segment's detachable library.
     */
    @RPCMethod("REQUEST_GET_DETACHABLE_LIBRARY_PAGEID")
    final long requestGetDetachableLibraryPageId(SegmentBase segment) throws IOException {
        // The page id is read as a long only after status() has been read.
        sendRequest(139);
        segment.write(connection);
        status();
        return connection.readLong();
    }

    long getDetachableLibraryPageId(final SegmentBase segment) {
        return doRequest(segment, new RemoteRequest<Long>() {

            @Override
            protected Long request() throws IOException {
                return requestGetDetachableLibraryPageId(segment);
            }

            @Override
            protected void finish(final Long pageid) {
            }
        }, true);
    }

    void setDetachableLibraryPageId(final long pageid) {
        doRequest(pageid, new RemoteRequest<Void>() {

            @Override
            protected Void request() throws IOException {
                requestSetDetachableLibraryPageId(pageid);
                return null;
            }

            @Override
            protected void finish(final Void nothing) {
            }
        }, false);

    }

    boolean isEmptyAndLuceneIndexDeleted(final SegmentBase segment) {
        return doRequest(segment, new RemoteRequest<Boolean>() {

            @Override
            protected Boolean request() throws IOException {
                return requestIsEmptyAndLuceneIndexDeleted(segment);
            }

            @Override
            protected void finish(final Boolean result) {
            }
        }, true);
    }

    /**
     * @return whether segment is empty and library is deleted
     */
    @RPCMethod("REQUEST_IS_EMPTY_AND_DELETED_LMPI_FOR_SEGMENT")
    final boolean requestIsEmptyAndLuceneIndexDeleted(final SegmentBase segment) throws IOException {
        sendRequest(156);
        segment.write(connection);
        status();
        return connection.readBoolean();
    }

    void upgradeSegmentRefIfNecessary(final SegmentBase segment, final boolean newSession) {
        doRequest(segment, new RemoteRequest<Void>() {
            @Override
            protected Void request() throws IOException {
                try {
					// Only MinetraException with error code 2094 is swallowed. Every other code
					// propagates to the caller.
					requestUpgradeSegmentRefIfNecessary(segment, newSession);
				} catch (MinetraException e) {
					if (e.getErrorCode() == 2094) {
						// error 2094 is ignored
					} else {
						throw e;
					}
				}
                return null;
            }

            @Override
            protected void finish(final Void nothing) {
            }
            
        }, false);
    }

    @RPCMethod("REQUEST_SET_DETACHABLE_LIBRARY_PAGEID")
    final void requestSetDetachableLibraryPageId(long pid) throws IOException {
        // IO errors here are not wrapped and reach the caller as IOException.
        sendRequest(215);
        connection.writeLong(pid);
        status();
    }

    @RPCMethod("REQUEST_NEED_UPGRADE_SEGMENTREF")
    final void requestUpgradeSegmentRefIfNecessary(SegmentBase segment, boolean newSession) throws IOException {
        sendRequest(230);
        connection.writeUTF(segment.getId());
        connection.writeBoolean(newSession);
        status();
    }

    @RPCMethod("REQUEST_DETACH_SEGMENT")
    void requestDetachSegment(SegmentBase segment, boolean isDetachPoint) {
        try {
            sendRequest(138);
            connection.writeBoolean(isDetachPoint);
            segment.write(connection);
            status();
        } catch (IOException e) {
            // The connection is marked failed before the exception leaves, so callers see a failed
            // session rather than a half-read stream.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * The main session's connection is sent the detach first, then every sub-session gets the same
     * request. A failure on the main connection throws before any sub-session is touched.
     */
    void detachSegment(final SegmentBase segment, final boolean isDetachPoint) {
        requestDetachSegment(segment, isDetachPoint);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession session) {
                requestDetachSegment(segment, isDetachPoint);
            }
        });
    }

    @RPCMethod("REQUEST_ATTACH_SEGMENT")
    String requestAttachSegment(SegmentBase segment, boolean requireDetachPoint, boolean alreadyDetached,
                                boolean forced, String binding) {
        String bindingNode;
        try {
            sendRequest(137);
            connection.writeBoolean(requireDetachPoint);
            connection.writeBoolean(alreadyDetached);
            connection.writeBoolean(forced);
            // the optional binding is preceded by a presence flag
            if (binding != null) {
                connection.writeBoolean(true);
                connection.writeUTF(binding);
            } else {
                connection.writeBoolean(false);
            }
            segment.write(connection);
            status();
            // The binding node is read only after status() has accepted the reply.
            bindingNode = connection.readUTF();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
        return bindingNode;
    }

    /**
     * The order of forced and alreadyDetached here differs from requestAttachSegment. The calls
     * below swap them back, so keep the two in step when editing either signature.
     */
    void attachSegment(final SegmentBase segment, final boolean requireDetachPoint,
                       final boolean forced, final boolean alreadyDetached,
                       final String binding) {

        final String bindingNode = requestAttachSegment(segment, requireDetachPoint, alreadyDetached,
                forced, binding);
        // Each sub-session repeats the attach, but its returned binding node is discarded. Only
        // the main session's answer is recorded.
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession session) {
                requestAttachSegment(segment, requireDetachPoint, alreadyDetached, forced,
                        binding);
            }
        });
        // The cached segment info takes the binding node from the main session's reply, and only
        // after every sub-session request has returned.
        getServer().withSegmentInfo(segment, new RemoteServer.SegmentAction() {
            @Override
            public void accept(SegmentInfo info) {
                info.changeBinding(bindingNode);
            }
        });
    }

    @RPCMethod("REQUEST_GET_SEGMENT_STATE")
    MinetraSegmentIf.SegmentState getSegmentState(SegmentBase segment) {
        MinetraSegmentIf.SegmentState state;
        try {
            sendRequest(136);
            segment.write(connection);
            status();
            // An unknown state name makes valueOf throw IllegalArgumentException, which is not
            // wrapped like the IO failure below.
            state = MinetraSegmentIf.SegmentState.valueOf(connection.readUTF());
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
        return state;
    }

    @RPCMethod("REQUEST_BINDING_NODE_FOR_SEGMENT")
    String getBindingNodeForSegment(SegmentBase segment) {
        String bindingNode;
        try {
            sendRequest(165);
            segment.write(connection);
            status();
            bindingNode = connection.readUTF();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
        return bindingNode;
    }

    @RPCMethod("REQUEST_BINDING_NODES_FOR_SEGMENT")
    public Collection<String> getBindingNodes(SegmentBase segment) {
        Collection<String> bindingNodes;
        try {
            sendRequest(166);
            segment.write(connection);
            status();
            // The linked set keeps the server's order and drops repeated node names. A size of
            // zero or less yields an empty collection.
            bindingNodes = Sets.newLinkedHashSet();
            int size = connection.readInt();
            for (int i = 0; i < size; ++i) bindingNodes.add(connection.readUTF());
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
        return bindingNodes;
    }

    /**
     * Changes the binding of the segment to the given node on this session,
     * on every sub session and in the server's segment info.
     * 
     * @param nodeName
     *            the node to bind the segment to.
     */
    public void changeBindingForSegment(final SegmentBase segment, final String nodeName) {
        // The order is the primary connection, then every sub session, then the server's cached
        // segment info. If a request throws, the later steps are skipped and the cached info keeps
        // the old binding.
        requestChangeBindingForSegment(segment, nodeName);
        applyForEverySubSession(new SubSessionAction() {

            @Override
            public void apply(SubSession subSession) {
                requestChangeBindingForSegment(segment, nodeName);
            }
        });
        getServer().withSegmentInfo(segment, new Server.SegmentAction() {

            @Override
            public void accept(SegmentInfo segInfo) {
                segInfo.changeBinding(nodeName);
            }
        });
    }

    /**
     * Requests the server to change the binding of the segment to the given
     * node.
     * 
     * @param segment
     *            Segment for which the binding needs to be changed.
     * @param nodeName
     *            Name of node to bind to.
     */
    @RPCMethod("REQUEST_CHANGE_BINDING_FOR_SEGMENT")
    public void requestChangeBindingForSegment(final SegmentBase segment, final String nodeName) {
        try {
            // The server reads the node name and then the segment, in that order, before the
            // status reply.
            this.sendRequest(168);
            this.connection.writeUTF(nodeName);
            segment.write(this.connection);
            status();
        } catch (final IOException e) {
            // No retry here: the connection is marked failed and the IOException is wrapped as
            // error 2006.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Adds a binding of the segment to the given node on this session, on
     * every sub session and in the server's segment info.
     * 
     * @param nodeName
     *            the node name to add
     */
    public void addBindingForSegment(final SegmentBase segment, final String nodeName) {
        requestAddBindingForSegment(segment, nodeName);
        applyForEverySubSession(new SubSessionAction() {

            @Override
            public void apply(SubSession subSession) {
                requestAddBindingForSegment(segment, nodeName);
            }
        });
        getServer().withSegmentInfo(segment, new Server.SegmentAction() {

            @Override
            public void accept(SegmentInfo segInfo) {
                segInfo.addBinding(nodeName);
            }
        });
    }

    /**
     * Requests the server to add a binding of the segment to the given node.
     * 
     * @param segment
     *            Segment to be bound
     * @param nodeName
     *            Name of node to add.
     */
    @RPCMethod("REQUEST_ADD_BINDING_FOR_SEGMENT")
    public void requestAddBindingForSegment(final SegmentBase segment, final String nodeName) {
        try {
            this.sendRequest(169);
            this.connection.writeUTF(nodeName);
            segment.write(this.connection);
            status();
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }

    }

    /**
     * Removes the binding of the segment to the given node on this session,
     * on every sub session and in the server's segment info.
     * 
     * @param nodeName
     *            the node name to remove
     */
    public void removeBindingForSegment(final SegmentBase segment, final String nodeName) {
        requestRemoveBindingForSegment(segment, nodeName);
        applyForEverySubSession(new SubSessionAction() {

            @Override
            public void apply(SubSession subSession) {
                requestRemoveBindingForSegment(segment, nodeName);
            }
        });
        getServer().withSegmentInfo(segment, new Server.SegmentAction() {

            @Override
            public void accept(SegmentInfo segInfo) {
                segInfo.removeBinding(nodeName);
            }
        });
    }

    /**
     * Requests the server to remove the binding of the segment to the given
     * node.
     * 
     * @param segment
     *            Segment to be unbound.
     * @param nodeName
     *            Name of node to be removed.
     */
    @RPCMethod("REQUEST_REMOVE_BINDING_FOR_SEGMENT")
    public void requestRemoveBindingForSegment(final SegmentBase segment, final String nodeName) {
        try {
            this.sendRequest(170);
            this.connection.writeUTF(nodeName);
            segment.write(this.connection);
            status();
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }

    }

    @Override
    public void resumeNewReadOnlyTransactions(final String nodeName, final String detachPoint) {
        try {
            // Requests go over the named node's connection. The finally block restores the
            // previous one even when an exception is thrown.
            this.switchConnectionIfNecessary(nodeName, true);
            if (this.connection == null) {
                recreateConnection();
            }
            long tranxId = 0;
            // "primary" takes this session's transaction id. Any other node takes the id of its
            // sub session, which must already exist.
            if ("primary".equals(nodeName)) {
                tranxId = getTransactionId();
            } else {
                assert this.nodeToSessionMap.containsKey(nodeName);
                tranxId = this.nodeToSessionMap.get(nodeName).getTransactionId();
            }
            assert tranxId != 0;
            // The request is retried once on a fresh connection. A second IOException reaches the
            // outer catch and becomes error 2006.
            try {
                requestResumeNewReadOnlyTransactions(tranxId, detachPoint);
            } catch (final IOException e) {
                recreateConnection();
                requestResumeNewReadOnlyTransactions(tranxId, detachPoint);
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_RESUME_NEW_READONLY_TRANSACTIONS")
    private void requestResumeNewReadOnlyTransactions(final long transactionId, final String detachPoint) throws IOException {
        this.connection.writeShort(132);
        this.connection.writeLong(transactionId);

        // A boolean flag comes before the optional detach point. null sends false with no string
        // after it.
        if (detachPoint == null) {
            this.connection.writeBoolean(false); // no detach point
        } else {
            this.connection.writeBoolean(true);
            this.connection.writeUTF(detachPoint);
        }
        status();
    }

    @Override
    public void suspendNewReadOnlyTransactions(final String nodeName) {
        try {
            this.switchConnectionIfNecessary(nodeName, true);
            requestSuspendNewReadOnlyTransactions();
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    /**
     * Suspend new read-only transactions.
     */
    @RPCMethod("REQUEST_SUSPEND_NEW_READONLY_TRANSACTIONS")
    private void requestSuspendNewReadOnlyTransactions() throws IOException {
        retryableRequest(131);
    }

    /**
     * The connection is restored in finally, so a failed switch leaves the session on its original
     * connection.
     */
    void switchLogIfNecessary(final String nodeName, final long lsn) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            requestSwitchLog(lsn);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    private void requestSwitchLog(final long lsn) {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            // The request is retried once after recreating the connection. A second failure is
            // reported as error 2006.
            try {
                requestSwitchLogInternal(lsn);
            } catch (final IOException ioe) {
                recreateConnection(ioe);
                requestSwitchLogInternal(lsn);
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_SWITCH_LOG")
    private void requestSwitchLogInternal(final long lsn) throws IOException {
        sendRequest(177);
        // A negative LSN sends only the flag. For example, -1 sends false, while 0 sends true
        // followed by 0.
        final boolean sendLSN = lsn >= 0;
        this.connection.writeBoolean(sendLSN);
        if (sendLSN) {
            this.connection.writeLong(lsn);
        }
        status();
    }

    /**
     * If no connection exists, one is created before the first attempt. An IOException is retried
     * once on a recreated connection.
     */
    String requestAddressForNode(final String nodeName, final boolean ssl) {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                return requestAddressForNodeInternal(nodeName, ssl);
            } catch (final IOException ioe) {
                recreateConnection(ioe);
                return requestAddressForNodeInternal(nodeName, ssl);
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
    
    /**
     * execute is final and returns null; call runs executeVoid instead, so subclasses implement
     * only executeVoid.
     */
    abstract class VoidRequest extends RemoteRequest<Object> {
        @Override
        Object call() {
            try {
                this.executeVoid();
            }
            catch (IOException ioexception) {
                throw new MinetraException(2006, ioexception);
            }
            return null;
        }
        
        @Override
        final Object execute() throws IOException {
            return null;
        }
        
        abstract void executeVoid() throws IOException;
    }
    
    @RPCMethod("REQUEST_ADDRESS_FOR_NODE")
    private String requestAddressForNodeInternal(final String nodeName, final boolean ssl) throws IOException {
        this.sendRequest(164);
        this.connection.writeUTF(nodeName);
        this.connection.writeBoolean(ssl);
        this.status();
        final String _return = this.connection.readUTF();
        return _return;
    }
    
    @Override
    String getAddressForNode(final String nodeName, final boolean ssl) {
        // A null node name yields null rather than a lookup.
        if (nodeName == null) {
            return null;
        }
        // The primary's address comes from the server object without a request, and ssl is not
        // passed for it.
        if (nodeName.equals("primary")) {
            return this.getServer().getAddress();
        }
        return this.getServer().getAddressForNode(nodeName, ssl);
    }
    
    @RPCMethod("REQUEST_SEGMENT_ACCESS_INFO")
    private SegmentInfo requestSegmentAccessInfoInternal(final int fileid, final SegmentBase segmentRef) throws IOException {
        // Either a segment reference (with fileid -1) or a file id (without a reference) is given
        assert (fileid == -1 && segmentRef != null) || (fileid > -1 && segmentRef == null);
        this.sendRequest(163);
        // Wire format is a flag followed by either the serialized segment reference or the int
        // file id, never both.
        final boolean isSegmentRef = fileid == -1;
        this.connection.writeBoolean(isSegmentRef);
        if (isSegmentRef) {
            segmentRef.write(this.connection);
        }
        else {
            this.connection.writeInt(fileid);
        }
        this.status();
        // Reply fields must be read in exactly this order: page, segment id, four flags, node
        // list, selected node, default file id, file id list.
        final long dbpage = this.connection.readLong();
        final String segmentId = this.connection.readUTF();
        final boolean detachable = this.connection.readBoolean();
        final boolean readOnly = this.connection.readBoolean();
        final boolean detachableRoot = this.connection.readBoolean();
        final boolean temporary = this.connection.readBoolean();
        int count = this.connection.readInt();
        // Linked sets keep the server's order and drop duplicates, so the set may hold fewer
        // entries than count.
        final Set<String> nodes = Sets.newLinkedHashSet();
        for (int i = 0; i < count; ++i) {
            nodes.add(this.connection.readUTF());
        }
        final String selectedNode = this.connection.readUTF();
        final int defaultFileid = this.connection.readInt();
        count = this.connection.readInt();
        final Set<Integer> fileids = Sets.newLinkedHashSet();
        for (int j = 0; j < count; ++j) {
            fileids.add(this.connection.readInt());
        }
        final SegmentInfo _return = new SegmentInfo(dbpage, segmentId, detachable, readOnly, nodes, selectedNode, detachableRoot, temporary, defaultFileid, fileids);
        return _return;
    }
    
    /**
     * Opens a connection if there is none, then retries once on a recreated connection after an
     * IOException. A second failure marks the connection as failed and throws 2006.
     */
    SegmentInfo requestSegmentAccessInfo(final int fileid, final SegmentBase segmentRef) {
        assert (fileid == -1 && segmentRef != null) || (fileid > -1 && segmentRef == null);
        try {
            if (this.connection == null) {
                this.recreateConnection();
            }
            try {
                return this.requestSegmentAccessInfoInternal(fileid, segmentRef);
            }
            catch (IOException ie) {
                this.recreateConnection(ie);
                return this.requestSegmentAccessInfoInternal(fileid, segmentRef);
            }
        }
        catch (IOException ioexception) {
            this.connectionFailure();
            throw new MinetraException(2006, ioexception);
        }
    }
    
    String getNodeForPageid(final long pageid) {
        return this.getServer().getPageGroup(Server.getFileNumber(pageid)).getSelectedNode();
    }
    
    String getNodeForSegment(final SegmentBase segment) {
        return this.getServer().getPageGroupByKey(segment).getSelectedNode();
    }
    
    @RPCMethod("REQUEST_NODE_NAME_SET")
    Set<String> requestNodeNameSet() {
        Set<String> _return;
        try {
            this.retryableRequest(159);
            _return = Sets.newLinkedHashSet();
            // Reply is a count followed by that many names, kept in server order.
            final int n = this.connection.readInt();
            for (int i = 0; i < n; ++i) {
                final String _nodeName = this.connection.readUTF();
                _return.add(_nodeName);
            }
        }
        catch (IOException ie) {
            this.connectionFailure();
            throw new MinetraException(2006, ie);
        }
        return _return;
    }
    
    /**
     * node must not be null, since equals is called on it.
     */
    boolean isPrimaryNode(final String node) {
        return node.equals("primary");
    }
    
    /**
     * Makes no second attempt and does not require a connection, so conn may be null after the
     * switch.
     */
    private void switchConnectionIfNecessaryWithoutReconnect(final String node, final boolean beginTransactionIfNecessary) {
        if (!this.isPrimaryNode(this.currentNode)) {
            throw new MinetraException(9608);
        }
        if (!this.isPrimaryNode(node)) {
            // Saved before switching so that restoreConnectionIfNecessary can return to it.
            this.primaryConnection = this.connection;
            try {
                this.switchConnectionInternal(node, beginTransactionIfNecessary, false);
            }
            catch (IOException e) {
                this.restoreConnectionIfNecessary();
                throw new MinetraException(2006, e);
            }
        }
    }
    
    /**
     * Switching is only allowed from the primary node; otherwise error 9608. The first attempt
     * requires a connection. An IOException, or an MinetraException that contains one, triggers one
     * more attempt that passes the cause along. Any failure leaves the session back on the primary
     * connection.
     */
    private void switchConnectionIfNecessary(final String node, final boolean beginTransactionIfNecessary) {
        if (!this.isPrimaryNode(this.currentNode)) {
            throw new MinetraException(9608);
        }
        if (!this.isPrimaryNode(node)) {
            this.primaryConnection = this.connection;
            try {
                try {
                    this.switchConnectionInternal(node, beginTransactionIfNecessary, true);
                }
                catch (IOException e) {
                    this.switchConnectionInternal(node, beginTransactionIfNecessary, e);
                }
                catch (MinetraException xe) {
                    if (this.containIOException(xe)) {
                        this.switchConnectionInternal(node, beginTransactionIfNecessary, xe);
                    }
                    else {
                        throw xe;
                    }
                }
            }
            catch (IOException e) {
                this.restoreConnectionIfNecessary();
                throw new MinetraException(2006, e);
            }
            catch (MinetraException ex) {
                this.restoreConnectionIfNecessary();
                throw ex;
            }
        }
    }
    
    private void switchConnectionInternal(final String node, final boolean beginTransactionIfNecessary, final boolean requireConnection) throws IOException {
        final NodeConnection conn = this.getConnectionForNode(node, null, requireConnection);
        assert !requireConnection || conn != null;
        this.switchConnectionInternal2(node, conn, beginTransactionIfNecessary);
    }
    
    /**
     * Drops the node's sub-session and returns to the primary connection before getting a new
     * connection, so the retry does not start from the broken one.
     */
    private void switchConnectionInternal(final String node, final boolean beginTransactionIfNecessary, final Exception ex) throws IOException {
        this.cleanSubSession(node);
        this.restoreConnectionIfNecessary();
        final NodeConnection conn = this.getConnectionForNode(node, ex, true);
        this.switchConnectionInternal2(node, conn, beginTransactionIfNecessary);
    }
    
    private void switchConnectionInternal2(final String node, final NodeConnection conn, final boolean beginTransactionIfNecessary) throws IOException {
        // Must be set before requestBeginTransaction, which writes to and reads from
        // this.connection.
        this.currentNode = node;
        this.connection = conn;
        final SubSession subSession = this.nodeToSessionMap.get(node);
        // A transaction id of 0 means no transaction has been begun on that node yet. In that case
        // a sub-session for node must already be in the map.
        if (beginTransactionIfNecessary && this.isOpen() && subSession.getTransactionId() == 0L) {
            final long transId = this.requestBeginTransaction(node);
            subSession.setTransactionId(transId);
        }
    }
    
    @RPCMethod("REQUEST_BEGIN_TRANSACTION")
    private long requestBeginTransaction(final String node) throws IOException {
        this.sendRequest(2);
        this.status();
        final long transId = this.connection.readLong();
        final int namebaseCacheGeneration = this.connection.readInt();
        this.server.updateNamebaseGeneration(node, namebaseCacheGeneration);
        return transId;
    }
    
    private <T> T doRequest(final long pageid, final RemoteRequest<T> req, final boolean tryOtherBindings) {
        final SegmentInfo pageGroup = this.getServer().getPageGroup(Server.getFileNumber(pageid));
        return this.doRequest(pageGroup, req, tryOtherBindings);
    }
    
    private <T> T doRequest(final SegmentBase segmentRef, final RemoteRequest<T> req, final boolean tryOtherBindings) {
        final SegmentInfo pageGroup = this.getServer().getPageGroupByKey(segmentRef);
        return this.doRequest(pageGroup, req, tryOtherBindings);
    }
    
    /**
     * Runs req on the segment's selected node. The finally block always switches back to the
     * primary connection. Errors 2006, 2008 and 2009 either propagate (only 2006 marks the
     * connection as failed) or, when tryOtherBindings is set, try the next binding and then fall
     * back to refresh-and-retry. Error 9623 goes straight to refresh-and-retry.
     */
    private <T> T doRequest(final SegmentInfo pageGroup, final RemoteRequest<T> req, final boolean tryOtherBindings) {
        try {
            try {
                this.switchConnectionIfNecessary(pageGroup.getSelectedNode(), true);
                return req.call();
            }
            finally {
                // Runs even when req throws, so the session never stays bound to a secondary
                // node's connection after a request.
                this.restoreConnectionIfNecessary();
            }
        }
        catch (MinetraException xe) {
            if (xe.getErrorCode() == 2006 || xe.getErrorCode() == 2009 || xe.getErrorCode() == 2008) {
                if (!tryOtherBindings) {
                    if (xe.getErrorCode() == 2006) {
                        this.connectionFailure();
                    }
                    throw xe;
                }
                try {
                    return this.tryNextBinding(pageGroup, req, xe);
                }
                catch (MinetraException ex) {
                    // Any failure of the next binding is replaced by a retry on refreshed segment
                    // info; the exception from tryNextBinding is dropped.
                    return this.refreshAndRetry(pageGroup, req);
                }
            }
            if (xe.getErrorCode() == 9623) {
                return this.refreshAndRetry(pageGroup, req);
            }
            throw xe;
        }
    }
    
    void restoreConnectionIfNecessary() {
        // Only a primary server switches back; currentNode then reads "primary" again.
        if (this.getServer().isPrimary() && !this.isPrimaryNode(this.currentNode)) {
            this.connection = this.primaryConnection;
            this.currentNode = "primary";
        }
    }
    
    @Override
    void checkUpdate(final long pageid) {
        if (!this.doCheckUpdate() || Session.isRamSegmentPage(pageid)) {
            return;
        }
        if (this.isOnTemporarySegment(pageid)) {
            return;
        }
        final String nodeName = this.getNodeForPageid(pageid);
        // The first node that updates is recorded. An update on a different node afterwards fails
        // with 9609, naming both nodes. RAM segment pages and temporary segments are never
        // checked.
        if (this.deadLockDetector.getNodeDoingUpdate() == null) {
            this.deadLockDetector.setNodeDoingUpdate(nodeName);
        }
        else if (!this.deadLockDetector.getNodeDoingUpdate().equals(nodeName)) {
            throw new MinetraException(9609, this.deadLockDetector.getNodeDoingUpdate(), nodeName);
        }
    }
    
    @RPCMethod("REQUEST_GET_CHECKPOINT_DATA")
    CheckpointLsns requestGetCheckpointData() throws IOException {
        this.sendRequest(172);
        this.status();
        final long checkpointLSN = this.connection.readLong();
        final long redoLSN = this.connection.readLong();
        final CheckpointLsns _return = new CheckpointLsns();
        _return.set(checkpointLSN, redoLSN);
        return _return;
    }
    
    CheckpointLsns getCheckpointData() {
        try {
            if (this.connection == null) {
                this.recreateConnection();
            }
            try {
                return this.requestGetCheckpointData();
            }
            catch (IOException ie) {
                this.recreateConnection(ie);
                return this.requestGetCheckpointData();
            }
        }
        catch (IOException ioexception) {
            this.connectionFailure();
            throw new MinetraException(2006, ioexception);
        }
    }

    /**
     * The node is registered with the primary and then once per sub-session. The cached node set
     * is only extended if it has already been built.
     */
    void addNode(final String nodeName, final String host, final int port, final String logPath) {
        Assert.paramNotNull(nodeName, "nodeName"); //$NON-NLS-1$
        Assert.paramNotNull(host, "host"); //$NON-NLS-1$
        Assert.paramNotNull(port, "port"); //$NON-NLS-1$
        requestAddNode(nodeName, host, port, logPath);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            void apply(SubSession subSession) {
                RemoteSession.this.requestAddNode(nodeName, host, port, logPath);
            }
        });
        if (this.nodeSet != null) {
            this.nodeSet = ImmutableSet.copyOf(Sets.union(
                    ImmutableSet.of(nodeName), this.nodeSet));
        }
    }

    @RPCMethod("REQUEST_GET_NEXT_LSN")
    long requestGetNextLSN() throws IOException {
        this.sendRequest(176);
        this.status();
        final long nextLsn = this.connection.readLong();
        return nextLsn;
    }

    /**
     * Reconnects if there is no connection, then retries once after reconnecting on an I/O error.
     * A second failure marks the connection failed and throws MinetraException 2006.
     */
    long getNextLSN() {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                return requestGetNextLSN();
            } catch (final IOException ioe) {
                recreateConnection(ioe);
                return requestGetNextLSN();
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
	public long getNextLSN(String nodeName) {
        try {
        	switchConnectionIfNecessary(nodeName, true);
    		return requestGetNextLSN();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006,e);
		} finally {
        	restoreConnectionIfNecessary();
        }
	}
    
    @RPCMethod("REQUEST_GLOBAL_OLDEST_UNDO_LSN")
    private long requestGetGloballyOldestUndoLSN() throws IOException {
        this.sendRequest(173);
        this.status();
        final long oldestLsn = this.connection.readLong();
        return oldestLsn;
    }

    public long getGloballyOldestUndoLSN() {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                return requestGetGloballyOldestUndoLSN();
            } catch (final IOException ioe) {
                recreateConnection(ioe);
                return requestGetGloballyOldestUndoLSN();
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_TRUNCATE_LOG")
    private void requestTruncateLog(final long truncateLSN) throws IOException {
        // Wire order is request code, LSN, then status read.
        this.sendRequest(175);
        this.connection.writeLong(truncateLSN);
        this.status();
    }

    void truncateLog(final long truncateLSN)
    {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                requestTruncateLog(truncateLSN);
            } catch (final IOException ioe) {
                recreateConnection(ioe);
                requestTruncateLog(truncateLSN);
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_FORCE_LOG")
    private void requestForceLog(final long lsn) throws IOException {
        this.sendRequest(174);
        this.connection.writeLong(lsn);
        this.status();
    }

    void forceLog(final long lsn)
    {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                requestForceLog(lsn);
            } catch (final IOException ioe) {
                recreateConnection(ioe);
                requestForceLog(lsn);
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    void checkPotentialDistributedDeadLock(final long pageid, final int lockType) {
        // Detection is skipped when it is switched off, the session is read-only, fewer than two
        // nodes exist, or the page is read-only.
        if (skipDistributedDeadlockDetection || this.deadLockDetector.isDisabled()
                || getReadOnlyMode() || this.getNodeNames().size() < 2
                || isPageReadOnly(pageid) ) {
            return;
        }
        this.deadLockDetector.lockPage(pageid, lockType);
    }

    private NodeConnection getConnectionForNodeWithRetry(final String nodeName) throws IOException {
        // Tries exactly twice. The second call passes the first failure so that a fresh connection
        // is opened. An MinetraException is retried only if it wraps an I/O failure.
        try {
            return getConnectionForNode(nodeName, null, true);
        } catch (final IOException ex) {
            // try once
            return getConnectionForNode(nodeName, ex, true);
        } catch (final MinetraException ex) {
            if (containIOException(ex)) {
                // try once
                return getConnectionForNode(nodeName, ex, true);
            }
            throw ex;
        }
    }

    private NodeConnection getConnectionForNode(final String nodeName, final Exception ex, final boolean requireConnection) throws IOException {
        // Precondition: the session is on the primary connection. "primary" is answered with that
        // connection itself and never gets a SubSession.
        assert "primary".equals(this.currentNode); //$NON-NLS-1$
        if ("primary".equals(nodeName)) { //$NON-NLS-1$
            return this.connection;
        }
        SubSession subSession = this.nodeToSessionMap.get(nodeName);
        final String userName = getCurrentUserName();
        final NodeConnection conn;
        // A non-null ex means the previous attempt failed, so the cached sub-session is replaced
        // even if its connection still looks open.
        if (subSession == null || ex != null || subSession.getConnection2() == null
                || subSession.getConnection2().isClosed()) {
            // With requireConnection false, nothing is opened and a missing or stale sub-session
            // yields null.
            if (!requireConnection) {
                return null;
            }
            try {
                conn = getConnection(nodeName, ex);
                subSession = new SubSession(conn, nodeName, userName);
                // The entry is stored before initialize and authenticate run, and removed again if
                // either throws IOException. That way a half-set-up sub-session is not reused by
                // the next lookup.
                this.nodeToSessionMap.put(nodeName, subSession);
                requestInitialize(conn, nodeName);
                authenticateRemoteIfNecessary(subSession);
            } catch (final IOException e) {
                this.nodeToSessionMap.remove(nodeName);
                throw e;
            }
        } else {
            // have connection,check authentication
            if (userName != null && !userName.equals(subSession.getUserName())) {
                subSession.setUserName(userName);
                authenticateRemoteIfNecessary(subSession);
            }
            conn = subSession.getConnection2();
        }
        assert this.getServer().isSsl() == conn.getSocket() instanceof SSLSocket;
        return conn;
    }

    private NodeConnection getConnection(final String nodeName) throws IOException {
        return getConnectionInternal(nodeName, null);
    }

    private NodeConnection getConnection(final String nodeName, final Throwable t) throws IOException {
        return getConnectionInternal(nodeName, t);
    }

    /**
     * restoreConnectionIfNecessary may change connection and currentNode. The finally block puts
     * both back, so the caller's state is unchanged whether borrowing succeeds or throws.
     */
    private NodeConnection getConnectionInternal(final String nodeName, final Throwable t) throws IOException {
        final NodeConnection originalConnection = this.connection;
        final String originalNode = this.currentNode;
        try {
            restoreConnectionIfNecessary();
            // After an I/O failure, the node's address is refreshed and a spare connection is
            // borrowed instead of a regular pooled one.
            if (containIOException(t)) {
                this.getServer().refreshNodeAddress(nodeName);
                return this.getServer().getServerForNode(nodeName).borrowSpareConnection();
            } else {
                return this.getServer().getServerForNode(nodeName).borrowConnection();
            }
        } finally {
            this.connection = originalConnection;
            this.currentNode = originalNode;
        }
    }

    /**
     * Discards the connection rather than returning it to the pool. If no server is known for the
     * node, it is just closed.
     */
    private void closeConnection(final NodeConnection conn, final String nodeName) {
        final RemoteServer s = getServer().findServerForNode(nodeName);
        if (s == null) {
            conn.close();
        } else {
            s.discardConnection(conn);
        }
    }

    /**
     * Returns the connection to the node's pool for reuse. If no server is known for the node, it
     * is closed instead.
     */
    private void returnConnection(final NodeConnection conn, final String nodeName) {
        final RemoteServer s = getServer().findServerForNode(nodeName);
        if (s == null) {
            conn.close();
        } else {
            s.releaseConnection(conn);
        }
    }

    /**
     * Walks the cause chain. Codes 2006, 2008 and 2009 count as I/O failures; 2006 is the code
     * this class wraps IOExceptions in.
     */
    private boolean containIOException(final Throwable t) {
        if (t == null) {
            return false;
        }
        if (t instanceof IOException) {
            return true;
        }
        if (t instanceof MinetraException) {
            final MinetraException xe = (MinetraException) t;
            if (xe.getErrorCode() == 2006
                    || xe.getErrorCode() == 2009
                    || xe.getErrorCode() == 2008) {
                return true;
            }
            return containIOException(t.getCause());
        }
        return containIOException(t.getCause());
    }

    @RPCMethod("REQUEST_ADD_NODE")
    private void requestAddNode(final String nodeName, final String host,
            final int port, final String logPath) {
        try {
            this.sendRequest(160);
            this.connection.writeUTF(nodeName);
            this.connection.writeUTF(host);
            this.connection.writeInt(port);
            // A null logPath is sent as an empty string, so the message always carries four fields
            // before the status is read.
            if (logPath != null) {
                this.connection.writeUTF(logPath);
            } else {
                this.connection.writeUTF(""); //$NON-NLS-1$
            }
            this.status();
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

	@RPCMethod("REQUEST_REMOVE_NODE")
	private void requestRemoveNode(String nodeName) {
		Assert.paramNotNull(nodeName, "nodeName");
		try {
			sendRequest(161);
			connection.writeUTF(nodeName);
			status();
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006,
					e);
		}
	}

	@Override
	public boolean isNodeAlive(String nodeName) {
		boolean isAlive = true;
		Connection conn = null;
		try {
			conn = getConnection(nodeName);
			requestInitialize(conn, nodeName);
		} catch (IOException ioe) {
			// The first connection is closed before the retry replaces it, so it is not left open.
			if (conn != null) {
				closeConnection(conn, nodeName);
			}
			try {
				conn = getConnection(nodeName, ioe);
				requestInitialize(conn, nodeName);
			} catch (IOException e) {
				// Node still dead
				isAlive = false;
			} catch (MinetraException e) {
				if (e.getErrorCode() == 2009
						|| e.getErrorCode() == 2008
						|| e.getErrorCode() == 9501) {
					isAlive = false;
				}
			}
		} catch (MinetraException e) {
			// This outer check also treats 8001 as dead, which the retry branch does not.
			if (e.getErrorCode() == 2009
					|| e.getErrorCode() == 2008
					|| e.getErrorCode() == 9501
					|| e.getErrorCode() == 8001) {
				isAlive = false;
			}
		}
		if (conn != null) {
			closeConnection(conn, nodeName);
		}
		return isAlive;
	}

	/**
	 * Removal is refused while the node still responds. It is removed through the main connection
	 * first, then through every subsession except primary, and only then dropped from nodeSet.
	 */
	void removeNode(final String nodeName) {
		Assert.paramNotNull(nodeName, "nodeName");
		if (isNodeAlive(nodeName)) {
			throw new MinetraException(9619,
					nodeName);
		}
		requestRemoveNode(nodeName);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession) {
				requestRemoveNode(nodeName);
			}
		});
		if (nodeSet != null) {
			// Sets.difference returns a live view, so it is copied into a new immutable set
			// instead of being kept as the field.
			nodeSet = ImmutableSet.copyOf(Sets.difference(nodeSet,
					ImmutableSet.of(nodeName)));
		}

	}

	@RPCMethod("REQUEST_UPDATE_NODE")
	private void requestUpdateNode(String nodeName, String host, int port,
			String logPath) {
		try {
			sendRequest(162);
			connection.writeUTF(nodeName);
			connection.writeUTF(host);
			connection.writeInt(port);
			if (logPath != null) {
				connection.writeUTF(logPath);
			} else {
				// A null log path is sent as an empty string, so the request always carries the
				// same fields in the same order.
				connection.writeUTF("");
			}
			status();
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006,
					e);
		}
	}

	/**
	 * A node's address can only be changed while it is not alive. The change is sent to the main
	 * connection and then to every subsession.
	 */
	void updateNode(String nodeName, String host, int port, String logPath) {
		Assert.paramNotNull(nodeName, "nodeName");
		Assert.paramNotNull(host, "host");
		Assert.paramNotNull(port, "port");
		if (isNodeAlive(nodeName)) {
			throw new MinetraException(9632,
					nodeName);
		}
		requestUpdateNode(nodeName, host, port, logPath);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession) {
				requestUpdateNode(nodeName, host, port, logPath);
			}
		});
	}

	@RPCMethod("REQUEST_ALL_NODE_INFO")
	public List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
		try {
			retryableRequest(171);
			// The reply is a count followed by that many records of name, host, port and log path.
			// A count of zero or less gives an empty list.
			int count = connection.readInt();
			List<MinetraNodeServerInfoIf> nodes = new ArrayList<MinetraNodeServerInfoIf>();
			while (count > 0) {
				String nodeName = connection.readUTF();
				String host = connection.readUTF();
				int port = connection.readInt();
				String logPath = connection.readUTF();
				nodes.add(new NodeServerInfo(nodeName, host, port, logPath));
				count--;
			}
			return nodes;
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006,
					e);
		}

	}

	@Override
	public void disconnect() {
		super.disconnect();

		// Subsessions keep their connections but are marked unauthenticated, so they must
		// authenticate again after the main session disconnects.
		for (Iterator<SubSession> it = nodeToSessionMap.values().iterator(); it
				.hasNext();) {
			SubSession subSession = it.next();
			subSession.setAuthenticated(false);
		}

	}

	@Override
	public void enableDeadLockDetection() {
		deadLockDetector.enable();
	}

	@Override
	public void disableDeadLockDetection() {
		deadLockDetector.disable();
	}

	@RPCMethod("REQUEST_CHECK_SET_SEGMENT_USAGE_LIB_CREATION")
	final SegmentUsage requestCheckAndSetUsageForLibraryCreation(
			SegmentBase segment, boolean detachable,
			boolean isParentDetachable, boolean isParentOnDetachableSeg,
			boolean inParent, boolean notInAncestor, String parentSegId)
			throws IOException {
		// The fields must be written in the order the server reads them. The chosen usage is read
		// only after status() succeeds.
		sendRequest(145);
		connection.writeBoolean(detachable);
		connection.writeBoolean(isParentDetachable);
		connection.writeBoolean(isParentOnDetachableSeg);
		connection.writeBoolean(inParent);
		connection.writeBoolean(notInAncestor);
		connection.writeUTF(parentSegId);
		segment.write(connection);
		status();
		return SegmentUsage.valueOf(connection.readUTF());
	}

	/**
	 * The node that owns the segment decides the usage once. The result is then pushed to the main
	 * connection unless that node is primary, to every other subsession except the owner, and into
	 * the local segment info.
	 */
	SegmentUsage checkAndSetUsageForLibraryCreation(
			final SegmentBase segment, final boolean detachable,
			final boolean isParentDetachable,
			final boolean isParentOnDetachableSeg, final boolean inParent,
			final boolean notInAncestor, final String parentSegId) {
		final SegmentUsage usage = doRequest(segment, new Request<SegmentUsage>() {
			@Override
			SegmentUsage doRequest() throws IOException {
				return requestCheckAndSetUsageForLibraryCreation(segment,
						detachable, isParentDetachable,
						isParentOnDetachableSeg, inParent, notInAncestor,
						parentSegId);
			}
		}, false);
		final String nodeName = getNodeForSegment(segment);
		if (!"primary".equals(nodeName)) {
			requestSetSegmentUsage(segment, usage);
		}
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession) {
				requestSetSegmentUsage(segment, usage);
			}
		}, nodeName);
		getServer().withSegmentInfo(segment, new Server.SegmentAction() {
			@Override
			public void accept(SegmentInfo segInfo) {
				segInfo.setUsage(usage);
			}
		});
		return usage;
	}

    @RPCMethod("REQUEST_CHECK_SET_SEGMENT_USAGE_CHILD_SEGMENT")
    final MinetraSegmentIf.SegmentUsage requestCheckAndSetUsageForChildSegmentSetting(SegmentBase segment,
            boolean detachable,
            boolean isOnDetachableSeg,
            boolean inSelf,
            boolean hasAncestor,
            boolean inAncestor,
            String parentId) throws IOException {
        // The values are written in a fixed order (request code, five flags, parent id, then the
        // segment), and the server must read them in the same order.
        sendRequest(146);
        connection.writeBoolean(detachable);
        connection.writeBoolean(isOnDetachableSeg);
        connection.writeBoolean(inSelf);
        connection.writeBoolean(hasAncestor);
        connection.writeBoolean(inAncestor);
        connection.writeUTF(parentId);
        segment.write(connection);
        status();
        // The reply is an enum constant name; valueOf throws IllegalArgumentException if the name
        // matches no SegmentUsage constant.
        return MinetraSegmentIf.SegmentUsage.valueOf(connection.readUTF());
    }

    MinetraSegmentIf.SegmentUsage checkAndSetUsageForChildSegmentSetting(final SegmentBase segment,
            final boolean detachable,
            final boolean isOnDetachableSeg,
            final boolean inSelf,
            final boolean hasAncestor,
            final boolean inAncestor,
            final String parentId) {
        final MinetraSegmentIf.SegmentUsage usage = doRequest(segment,
                new RemoteCallable<MinetraSegmentIf.SegmentUsage>() {
            public MinetraSegmentIf.SegmentUsage call() throws IOException {
                return requestCheckAndSetUsageForChildSegmentSetting(segment, detachable, isOnDetachableSeg,
                        inSelf, hasAncestor, inAncestor, parentId);
            }
        }, false);

        // The usage returned by the answering node is then pushed to every other connection, so
        // all of them record the same value.
        final String nodeName = getNodeForSegment(segment);
        // When another node answered, record the usage on the primary connection too
        if (!"primary".equals(nodeName)) {
            requestSetSegmentUsage(segment, usage);
        }
        // The answering node is passed as an exclusion, and selectNodes always drops "primary", so
        // neither receives a second set request here.
        applyForEverySubSession(new SubSessionAction() {
            @Override
            void apply(SubSession subSession) {
                requestSetSegmentUsage(segment, usage);
            }
        }, nodeName);

        // The local segment info is updated only after every remote node has been told.
        getServer().withSegmentInfo(segment, new RemoteServer.SegmentAction() {
            @Override
            public void accept(SegmentInfo segInfo) {
                segInfo.setUsage(usage);
            }}
        );
        return usage;
    }

    @RPCMethod("REQUEST_GET_LIBRARY_PATH")
    String getLibraryPath(SegmentBase segment) {
        String result = null;
        try {
            sendRequest(141);
            segment.write(connection);
            status();
            // A boolean presence flag comes before the path, and null is returned when it is
            // false.
            boolean hasPath = connection.readBoolean();
            if (hasPath) {
                result = connection.readUTF();
            }
        } catch (IOException ioe) {
            // The connection failure is handled before the IOException is rethrown as
            // MinetraException 2006.
            connectionFailure();
            throw new MinetraException(2006, ioe);
        }
        return result;
    }

    /**
     * The primary connection is updated first, then each sub session, with the same values.
     */
    void setLibraryPath(final SegmentBase segment, final String libraryPath) {
        requestSetLibraryPath(segment, libraryPath);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            void apply(SubSession subSession) {
                requestSetLibraryPath(segment, libraryPath);
            }
        });
    }

    @RPCMethod("REQUEST_SET_LIBRARY_PATH")
    private void requestSetLibraryPath(SegmentBase segment, String libraryPath) {
        try {
            sendRequest(142);
            // A null path is sent as a false flag with no string, which matches the flag that
            // getLibraryPath reads.
            if (libraryPath == null) {
                connection.writeBoolean(false);
            } else {
                connection.writeBoolean(true);
                connection.writeUTF(libraryPath);
            }
            segment.write(connection);
            status();
        } catch (IOException ioe) {
            connectionFailure();
            throw new MinetraException(2006, ioe);
        }
    }

    @RPCMethod("REQUEST_GET_LIBRARY_ID")
    long getLibraryId(SegmentBase segment) {
        // The 0 is never returned as a default, because a failed read throws instead.
        long result = 0;
        try {
            sendRequest(143);
            segment.write(connection);
            status();
            result = connection.readLong();
        } catch (IOException ioe) {
            connectionFailure();
            throw new MinetraException(2006, ioe);
        }
        return result;
    }

    void setLibraryId(final SegmentBase segment, final long libraryId) {
        // The id is set on the primary connection first, then on every sub session.
        requestSetLibraryId(segment, libraryId);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            void apply(SubSession subSession) {
                requestSetLibraryId(segment, libraryId);
            }
        });
    }

    @RPCMethod("REQUEST_SET_LIBRARY_ID")
    private void requestSetLibraryId(SegmentBase segment, long libraryId) {
        try {
            sendRequest(144);
            connection.writeLong(libraryId);
            segment.write(connection);
            status();
        } catch (IOException ioe) {
            connectionFailure();
            throw new MinetraException(2006, ioe);
        }
    }

    @RPCMethod("REQUEST_SET_DEBUG_MODE")
    void setDebugMode(boolean value) {
        try {
            sendRequest(128);
            connection.writeBoolean(value);
            status();
        } catch (IOException ioe) {
            connectionFailure();
            throw new MinetraException(2006, ioe);
        }
    }

	@RPCMethod("REQUEST_CREATE_CHECKPOINT")
	void createCheckpoint() {
		try {
			this.sendRequest(129);
			this.status();
		} catch (IOException e) {
			// Any I/O failure marks the connection as failed before it is rethrown as an
			// MinetraException.
			this.connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@RPCMethod("REQUEST_DESTROY_CHECKPOINTER")
	void destroyCheckpointer() {
		try {
			this.sendRequest(130);
			this.status();
		} catch (IOException e) {
			this.connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@Override
	public CorruptionReporter getConsistencyCheckerInternal(Database database) {
		return new RemoteConsistencyChecker(database, this);
	}

	@RPCMethod("REQUEST_LIBRARY_CONSISTENCY_CHECK")
	ConsistencyCheckerResult checkLibraryConsistency(MinetraLibraryIf lib, Database remoteDatabase, Set<DatabaseCheckOptions> dbco,
			HashMap<DatabaseCheckOptions, ReportPrinter> printWriters) {
		try {

			long libPs = ((DomLibrary) lib).getPageAndSlot();

			// The server reads the library page-and-slot, then the database page, then the
			// options, in this order.
			this.sendRequest(201);
			this.connection.writeLong(libPs);
			this.connection.writeLong(remoteDatabase.getDatabasePage());
			this.connection.writeObject(dbco);

			this.status();
			// The result object comes before the report strings, so it must be read before
			// processPrintWriters.
			ConsistencyCheckerResult result = (ConsistencyCheckerResult) this.connection.readObject();
			this.processPrintWriters(printWriters);
			return result;
		} catch (IOException e) {
			this.connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@RPCMethod("REQUEST_DATABASE_CONSISTENCY_CHECK")
	ConsistencyCheckerResult checkDatabaseConsistency(Database remoteDatabase, Set<DatabaseCheckOptions> dbco,
			HashMap<DatabaseCheckOptions, ReportPrinter> printWriters) {
		try {
			final long dbpage = remoteDatabase.getDatabasePage();
			this.sendRequest(190);
			this.connection.writeLong(dbpage);
			this.connection.writeObject(dbco);

			this.status();

			ConsistencyCheckerResult result = (ConsistencyCheckerResult) this.connection.readObject();

			this.processPrintWriters(printWriters);
			return result;
		} catch (IOException e) {
			this.connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	void processPrintWriters(HashMap<DatabaseCheckOptions, ReportPrinter> printWriters) throws IOException {
		// All five reports are read before any is printed, in the order the server writes them, so
		// the stream stays aligned for the next reply.
		String segmentsInfoReport = connection.readUTF();
		String freeUsedPagesReport = connection.readUTF();
		String pagesOwnerReport = connection.readUTF();
		String indexesConsistencyReport = connection.readUTF();
		String nodesConsistencyReport = connection.readUTF();

		// An empty string means no report for that option. A non-empty report needs a writer under
		// its option in the map, or get returns null and the print fails.
		if (segmentsInfoReport.length() != 0) {
			printWriters.get(DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES).getWriter().print(segmentsInfoReport);
		}

		if (freeUsedPagesReport.length() != 0) {
			printWriters.get(DatabaseCheckOptions.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY).getWriter().print(freeUsedPagesReport);
		}

		if (pagesOwnerReport.length() != 0) {
			printWriters.get(DatabaseCheckOptions.CHECK_PAGES_OWNER).getWriter().print(pagesOwnerReport);
		}

		if (indexesConsistencyReport.length() != 0) {
			printWriters.get(DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY).getWriter().print(indexesConsistencyReport);
		}

		if (nodesConsistencyReport.length() != 0) {
			printWriters.get(DatabaseCheckOptions.CHECK_DOM_NODES_CONSISTENCY).getWriter().print(nodesConsistencyReport);
		}
	}

	@RPCMethod("REQUEST_DATABASE_SEGMENT_CONSISTENCY_CHECK")
	boolean checkSegmentAdministrationStructures(Database remoteDatabase, String segmentName, ReportPrinter printWriter) {
		try {
			final long dbpage = remoteDatabase.getDatabasePage();
			this.sendRequest(191);
			this.connection.writeLong(dbpage);
			this.connection.writeUTF(segmentName);

			this.status();
			boolean result = this.connection.readBoolean();
			// The report string is always read and printed, even when empty, so the stream stays
			// aligned.
			printWriter.getWriter().print(this.connection.readUTF());
			return result;
		} catch (IOException e) {
			this.connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	String getCurrentPassword() {
		return this.currentPassword;
	}

	SegmentTree getDeadLockChecker() {
		return deadLockDetector;
	}

	void corruptSegment(final Database remoteDatabase, final String segmentName, final Segment.SegmentCorruptionType corruptionType, final Object extraData) {
		final Request<Void> request = new Request<Void>() {
			public Void run(Transaction trans, SegmentRef2 segRef, boolean exclusive) {
				// validate segment before applying corrupt
				segRef.getSegment().logicalCheck();
				SubSession subSession = requestSubSession(getPrimarySubSessionName());
				// The primary sub session must be a RemoteSession, because the corruption request
				// goes out on its connection.
				final RemoteSession remoteSession = (RemoteSession) subSession.subSession;
				remoteSession.requestCorruptSegment(remoteDatabase, segmentName, corruptionType, extraData);
				return null;
			}

			public String getTemplate() {
				return "<corrupt>";
			}

			public TransactionMode applyTo(Transaction trans) {
				return TransactionMode.SAC;
			}
		};

		// The segment ref is taken with exclusive set to false, and the request itself runs in SAC
		// mode.
		this.doRequest(getSegmentRef(getDatabase(), segmentName, false), request, false);
	}

	@RPCMethod("REQUEST_DATABASE_SEGMENT_CORRUPTION")
	final void requestCorruptSegment(Database remoteDatabase, String segmentName, Segment.SegmentCorruptionType corruptionType, Object extraData) {
		try {
			final long dbpage = remoteDatabase.getDatabasePage();
			this.sendRequest(192);
			this.connection.writeLong(dbpage);
			this.connection.writeUTF(segmentName);
			this.connection.writeObject(corruptionType);
			this.connection.writeObject(extraData);

			this.status();
		} catch (IOException e) {
			this.connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

@RPCMethod("REQUEST_TREE_SEGMENT_QUEUE_EMPTY")
boolean isTreeSegmentQueueEmpty(DatabaseImpl db, String path) {
    try {
        long dbpage = db.getDatabasePage();
        sendRequest(193);
        connection.writeLong(dbpage);
        connection.writeUTF(path);
        status();
        return connection.readBoolean();
    } catch (IOException ioe) {
        // connectionFailure() runs before the exception is thrown, so the session's connection
        // state is updated even when the caller catches the exception.
        connectionFailure();
        throw new MinetraException(2006, ioe);
    }
}

@Override
public void setSkipWritableCheck(boolean skipWritableCheck, long dbpage) {
    // The final false is passed on to doRequest as it stands, together with the database page.
    doRequest(dbpage, new RemoteRequest<Object>(this) {
        @Override
        protected Object doRequest() throws java.io.IOException {
            requestSkipWritableCheck(skipWritableCheck);
            return null;
        }
    }, false);
}

@RPCMethod("REQUEST_SKIP_WRITABLE_CHECK")
final void requestSkipWritableCheck(boolean skipWritableCheck) throws IOException {
    sendRequest(158);
    connection.writeBoolean(skipWritableCheck);
    status();
}



@Override
public void enableRPCTracing(final boolean isPlainFormat, final boolean isStandardMode, final PrintWriter writer) {
    // A null writer is rejected before tracingConfig is touched, so a failed call keeps the old
    // settings.
    Assert.paramNotNull(writer, "writer");
    final RPCTracingFormat format = isPlainFormat ? RPCTracingFormat.PLAIN : RPCTracingFormat.XML;
    final RPCTracingMode mode = isStandardMode ? RPCTracingMode.STANDARD : RPCTracingMode.COMPACT;
    this.tracingConfig = new RPCTracingConfig(true, format, mode, writer);
}

@Override
public void disableRPCTracing() {
    this.tracingConfig = new RPCTracingConfig(false);
}

private RPCTracingConfig tracingConfig;

public RPCTracingConfig getRPCTracingConfig() {
    return tracingConfig;
}

@Override
public void setSkipDistributedDeadlockDetection(boolean skip) {
    checkJoined();
    checkNotInTransaction();
    this.skipDistributedDeadlockDetection = skip;
    this.setBySession = true;
}

@Override
public boolean getSkipDistributedDeadlockDetection() {
    return skipDistributedDeadlockDetection;
}

/**
 * Returns the names of the nodes this session operates on.
 *
 * @return names of the nodes
 */
private Set<String> getNodeNames() {

    // The session's own set is returned, not a copy.
    if (nodeSet != null) {
        return nodeSet;
    }
    return getServer().getNodeNames();
}

/**
 * Checks whether the segment is usable; an unusable segment is remembered.
 */
@RPCMethod("REQUEST_SEGMENT_IS_USABLE")
public boolean isSegmentUsable(final RemoteSegment segment) {
    try {
        sendRequest(148);
        segment.write(connection);
        status();
        final boolean ret = connection.readBoolean();
        // Only a false answer is recorded. A usable answer never clears an earlier mark.
        if (!ret) {
            addUnusableSegment(segment);
        }

        return ret;
    } catch (IOException ioe) {
        connectionFailure();
        throw new MinetraException(2006, ioe);
    }
}

public void setSegmentUsable(RemoteSegment segment, final boolean usable, String... excludes) {
    // The segment is marked locally before any request, so it stays marked even if the request
    // below throws. Passing true does not remove an existing mark.
    if (usable == false) {
        addUnusableSegment(segment);
    }
    // send original segment to server and change usable of segment on server
    requestSetSegmentUsable(segment, usable);
    // send to all sub sessions other than the excluded ones
    SubSessionAction action = new SubSessionAction() {

        @Override
        void apply(SubSession subSession) {
            requestSetSegmentUsable(segment, usable);
        }
    };
    applyForEverySubSession(action, excludes);
}

@RPCMethod("REQUEST_SET_SEGMENT_USABLE")
private void requestSetSegmentUsable(RemoteSegment segment, final boolean usable) {
    try {
        sendRequest(149);
        connection.writeBoolean(usable);
        segment.write(connection);
        status();
    } catch (IOException ioe) {
        connectionFailure();
        throw new MinetraException(2006, ioe);
    }

}

private void addUnusableSegment(SegmentBase segment) {
    // One bit is set per file of the segment. Setting the same bit again is harmless, so repeated
    // calls add nothing.
    for (AbstractDataFile file : segment.getFiles()) {
        long pageId = file.getFileSize();
        int segId = FederationServer.getFileId(pageId);
        unusableSegmentFiles.set(segId);
    }
}

@Override
@RPCMethod("REQUEST_GET_ALL_UNUSABLE_LIBRARIES")
Collection<String> getAllUnusableLibraries(DatabaseImpl database) {
    try {
        final long dbpage = database.getDatabasePage();
        sendRequest(150);
        connection.writeLong(dbpage);
        status();
        final int num = connection.readInt();
        // A linked set keeps the order in which the server sends names and drops repeated names.
        Collection<String> libraries = Sets.newLinkedHashSet();
        for (int i = 0; i < num; ++i) {
            libraries.add(connection.readUTF());
        }
        return libraries;
    } catch (IOException ioe) {
        connectionFailure();
        throw new MinetraException(2006, ioe);
    }
}

@Override
@RPCMethod("REQUEST_GET_ALL_UNUSABLE_EXTERNAL_INDEXES")
Collection<MinetraExternalIndexInfoIf> getAllUnusableExternalIndexesInternal() {
    // One list collects the results from the primary connection first, then from every sub
    // session.
    final Collection<MinetraExternalIndexInfoIf> infos = Lists.newArrayList();
    requestAllUnusableLuceneIndexesOnNode(infos);
    SubSessionAction action = new SubSessionAction() {

        @Override
        void apply(SubSession subSession) {
            requestAllUnusableLuceneIndexesOnNode(infos);
        }
    };

    applyForEverySubSession(action);
    return infos;
}

private void requestAllUnusableLuceneIndexesOnNode(Collection<MinetraExternalIndexInfoIf> infos) {
    try {
        sendRequest(151);
        status();
        final int num = connection.readInt();
        for (int i = 0; i < num; ++i) {
            final MinetraExternalIndexInfoIf info;
            info = (MinetraExternalIndexInfoIf) connection.readObject();
            // Nodes can report the same index. It is added once, matched on both index name and
            // object id. Each check scans the whole list.
            if (!checkExistsIndexInfo(infos, info)) {
                infos.add(info);
            }
        }
    } catch (IOException ioe) {
        connectionFailure();
        throw new MinetraException(2006, ioe);
    }
}

private boolean checkExistsIndexInfo(Collection<MinetraExternalIndexInfoIf> infos, MinetraExternalIndexInfoIf newInfo) {
    final String newIndexName = newInfo.getIndexName();
    final long newIndexObjectId = newInfo.getObjectId();
    for (MinetraExternalIndexInfoIf info : infos) {
        if (info.getIndexName().equals(newIndexName) && info.getObjectId() == newIndexObjectId) {
            return true;
        }
    }
    return false;
}

    // annotated delegate
    @RPCMethod("REQUEST_EXTERNAL_INDEX_CHANGE_STATE")
    private void requestSetExternalIndexState(final Collection<String> segmentNames,
            final MinetraSegmentIf.SegmentState newState,
            final Map<String, MinetraSegmentIf.SegmentState> oldSegmentStates) {
        try {
            // The order written here is the wire format: segment count, names, new state as a
            // string, then the count and name/state pairs of the old states.
            sendRequest(178);
            connection.writeInt(segmentNames.size());
            for (String segmentName : segmentNames) {
                connection.writeUTF(segmentName);
            }
            connection.writeUTF(newState.toString());
            connection.writeInt(oldSegmentStates.size());
            for (Map.Entry<String, MinetraSegmentIf.SegmentState> entry : oldSegmentStates.entrySet()) {
                connection.writeUTF(entry.getKey());
                connection.writeUTF(entry.getValue().toString());
            }
            status();
        } catch (IOException e) {
            // The connection is marked failed before the I/O error is rethrown as error 2006. The
            // other requests follow the same pattern.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    public void setExternalIndexState(final Collection<String> segmentNames,
            final MinetraSegmentIf.SegmentState newState,
            final Map<String, MinetraSegmentIf.SegmentState> oldSegmentStates) {
        // The request runs on the current connection first, then again for every sub-session that
        // applyForEverySubSession selects.
        requestSetExternalIndexState(segmentNames, newState, oldSegmentStates);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestSetExternalIndexState(segmentNames, newState, oldSegmentStates);
            }
        });
    }

    // annotated delegate
    @RPCMethod("REQUEST_EXTERNAL_INDEX_CLOSE")
    private void requestCloseExternalIndexes(final Collection<String> segmentNames, String addNode, String skipNode) {
        try {
            sendRequest(179);
            connection.writeInt(segmentNames.size());
            for (String segmentName : segmentNames) {
                connection.writeUTF(segmentName);
            }
            // The flag sent is true when addNode is null, and the name that follows is then
            // skipNode; otherwise it is false and the name is addNode. The server must read the
            // flag before the name.
            byte add = (byte) (addNode == null ? 1 : 0);
            connection.writeBoolean(add == 1);
            connection.writeUTF(addNode == null ? skipNode : addNode);
            status();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    public void closeExternalIndexes(final Collection<String> segmentNames, String addNode, final String skipNode) {
        // Exactly one of addNode and skipNode must be non-null. With addNode, only that node is
        // closed; with skipNode, every node except skipNode is closed.
        assert (addNode == null && skipNode != null) || (addNode != null && skipNode == null);
        if (addNode != null) {
            try {
                try {
                    // close on the given node only; error 2009 there is ignored
                    switchConnectionIfNecessary(addNode, true);
                    requestCloseExternalIndexes(segmentNames, addNode, null);
                } catch (MinetraException e) {
                    // Error 2009 on the target node ends the call quietly; the finally block still
                    // restores the connection.
                    if (e.getErrorCode() == 2009) {
                        return;
                    } else {
                        throw e;
                    }
                }
            } finally {
                restoreConnectionIfNecessary();
            }
        } else {
            // selectNodes always excludes "primary", so the sub-session loop never reaches the
            // current connection. It is handled here, and only when "primary" is not the node to
            // skip.
            if (!"primary".equals(skipNode)) {
                requestCloseExternalIndexes(segmentNames, null, skipNode);
            }
            applyForEverySubSession(new SubSessionAction() {
                @Override
                public void apply(SubSession subSession) {
                    requestCloseExternalIndexes(segmentNames, null, skipNode);
                }
            }, skipNode);
        }
    }

    @Override
    @RPCMethod("REQUEST_EXTERNAL_INDEX_UPGRADE")
    public Multimap<String, Pair<String, String>> upgradeExternalIndexesDuringAttach(String nodeName, String databaseName, Set<String> segmentNames) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            sendRequest(127);
            connection.writeUTF(databaseName);
            connection.writeInt(segmentNames.size());
            for (String segmentName : segmentNames) {
                connection.writeUTF(segmentName);
            }
            status();
            int size = connection.readInt();
            // A count of zero returns null, not an empty multimap, so callers must check for null.
            if (size > 0) {
                // Pairs keep arrival order, and an identical pair sent twice for the same segment
                // is stored once.
                Multimap<String, Pair<String, String>> result = LinkedHashMultimap.create();
                for (int i = 0; i < size; i++) {
                    String segmentName = connection.readUTF();
                    int pairsSize = connection.readInt();
                    for (int j = 0; j < pairsSize; j++) {
                        String indexName = connection.readUTF();
                        // An int flag of 0 means no file name was written and the pair holds null.
                        // Any other value means a UTF name follows.
                        int hasFileName = connection.readInt();
                        String fileName = hasFileName == 0 ? null : connection.readUTF();
                        Pair<String, String> pair = new Pair<>(indexName, fileName);
                        result.put(segmentName, pair);
                    }
                }
                return result;
            } else {
                return null;
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        } finally {
            // Restores the connection even when the request or reading the reply fails.
            restoreConnectionIfNecessary();
        }
    }

    @Override
    public boolean externalIndexIsUsable(SegmentBase segmentRef,
            ExternalIndexDescriptor liCtx) {
        // The remote session always reports an external index as not usable.
        return false;
    }

    boolean isSegmentEmpty(SegmentBase segment) {
        // The segment counts as empty only if every binding node reports it empty. The loop stops
        // at the first node that does not. With no binding nodes, the result is true.
        for (String node : segment.getBindingNodes()) {
            boolean emptyOnOneNode;
            try {
                switchConnectionIfNecessary(node, true);
                emptyOnOneNode = requestSegmentIsEmpty(segment);
            } catch (IOException e) {
                connectionFailure();
                throw new MinetraException(2006, e);
            } finally {
                // The connection is restored after each node so that the next switch starts from
                // the session's own connection.
                restoreConnectionIfNecessary();
            }
            if (!emptyOnOneNode) {
                return false;
            }
        }
        return true;
    }

    // annotated delegate
    @RPCMethod("REQUEST_SEGMENT_IS_EMPTY")
    private boolean requestSegmentIsEmpty(SegmentBase segment) throws IOException {
        // Sends on whatever connection is current, so the caller must already have switched to the
        // target node.
        sendRequest(147);
        segment.write(connection);
        status();
        return connection.readBoolean();
    }

    @RPCMethod("REQUEST_SEGMENT_IS_RESERVED")
    public boolean isSegmentReserved(RemoteSegment segment) {
        try {
            sendRequest(185);
            segment.write(connection);
            status();
            return connection.readBoolean();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    void setSessionAsAdminToTheDatabase(String dbName, Session session) {
        // The super-user check runs before any connection is switched or any request is sent.
        checkSuperUser();
        try {
            Set<String> directoryNodeNames = getNodeNames();
            // Throws ClassCastException unless the other session is a RemoteSession.
            RemoteSession rs = (RemoteSession) session;
            for (String directoryNodeName : directoryNodeNames) {
                try {
                    SocketAddress remoteConnectionSockAddr = null;
                    try {
                        // For each node, the other session's local socket address on that node is
                        // read first. Its connection is restored before this session switches to
                        // the same node and sends the address with the database name.
                        rs.switchConnectionIfNecessary(directoryNodeName, true);
                        remoteConnectionSockAddr = rs.connection.getLocalSocketAddress();
                    } finally {
                        rs.restoreConnectionIfNecessary();
                    }

                    switchConnectionIfNecessary(directoryNodeName, true);
                    sendRequest(209);
                    connection.writeUTF(dbName);
                    connection.writeObject(remoteConnectionSockAddr);
                    status();
                } finally {
                    restoreConnectionIfNecessary();
                }
            }
            // The other session's current database is set only after every node has accepted the
            // request; the user id passed is 0 and the user is null.
            long dbpageid = session.getServer().getDatabasePageByDbName(dbName);
            rs.setCurrentDatabaseAndUser(dbpageid, 0, null);
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    long getDatabasePageByDbName(String dbName) {
        try {
            sendRequest(208);
            connection.writeUTF(dbName);
            status();
            long dbpageid = connection.readLong();
            return dbpageid;
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Gets the ids of all the detachable root segments descending from <tt>segment</tt>.
     *
     * @param segment the segment
     */
    @RPCMethod("REQUEST_GET_ALL_DESCENDANT_DETACHABLE_ROOTS")
    Collection<String> getAllDetachableRootDescendants(final SegmentBase segment)
    {
        try
        {
            sendRequest(152);
            segment.write(connection);
            status();
            int num = connection.readInt();
            // A linked set keeps the order sent by the server and drops repeated ids; a count of
            // zero returns an empty set.
            Collection<String> segments = Sets.newLinkedHashSet();
            for (int i = 0; i < num; i++)
            {
                segments.add(connection.readUTF());
            }
            return segments;
        }
        catch (java.io.IOException e)
        {
            // Any IO failure during the exchange marks the connection as failed before it is
            // rethrown as MinetraException 2006.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    void flushWritablePagesOnDisk(final SegmentBase segment)
    {
        doRequest(segment, new RemoteRequest<Void>() {
            @Override
            public Void doRequest() throws IOException
            {
                sendRequest(REQUEST_FLUSH_WRITABLE_PAGES_ON_DISK);
                segment.write(connection);
                status();
                return null;
            }
        }, false);
    }

    boolean belongsToDetachableRoot(long pageid)
    {
        // The page id is mapped to its file number, and the answer comes from the local server's
        // page group for that file, with no request sent. The next four methods follow the same
        // pattern.
        return getServer().getPageGroup(Server.getFileNumber(pageid)).isDetachableRoot();
    }

    String getSegmentId(long pageid)
    {
        return getServer().getPageGroup(Server.getFileNumber(pageid)).getSegmentId();
    }

    boolean isOnTemporarySegment(long pageid)
    {
        return getServer().getPageGroup(Server.getFileNumber(pageid)).isTemporary();
    }

    boolean isPageDetachable(long pageid)
    {
        return getServer().getPageGroup(Server.getFileNumber(pageid)).isDetachable();
    }

    boolean isPageReadOnly(long pageid)
    {
        return getServer().getPageGroup(Server.getFileNumber(pageid)).isReadOnly();
    }

    /**
     * Increases or decreases the number of backups in progress.
     */
    void setBackupsInProgress(boolean increase)
    {
        try
        {
            if (connection == null)
                recreateConnection();
            try
            {
                // If the first attempt throws IOException, the connection is recreated and the
                // request is sent exactly once more; a second failure reaches the outer catch.
                requestSetBackupsInProgress(increase);
            }
            catch (IOException e)
            {
                recreateConnection(e);
                requestSetBackupsInProgress(increase);
                status();
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_SET_BACKUPS_IN_PROGRESS")
    private void requestSetBackupsInProgress(boolean increase) throws IOException
    {
        connection.writeShort(155);
        connection.writeBoolean(increase);
        status();
    }

    @RPCMethod("REQUEST_ERROR_CHANNEL_ID")
    int requestErrorChannelId()
    {
        try
        {
            // The channel id is read once retryableRequest returns; a failure while reading is not
            // retried.
            retryableRequest(211);
            return connection.readInt();
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    String getServerId()
    {
        return serverId;
    }

    @Override
    void setAllocationExtentSize(String segId, int size)
    {
        // The size is cached locally first; a failing remote request leaves the cached value in
        // place.
        allocationExtentSizeMap.put(segId, size);
        final RemoteSegment segmentRef = getSegmentRef(getDatabase(), segId, false);

        final int finSize = size;
        final String finSegId = segId;
        doRequest(segmentRef, new RemoteRequest<Void>() {
            @Override
            public Void doRequest() throws IOException
            {
                requestSetAllocationExtentSize(finSegId, finSize);
                return null;
            }
        }, false);
    }

    final void requestSetAllocationExtentSize(String segId, int size) throws IOException
    {
        sendRequest(124);
        connection.writeUTF(segId);
        connection.writeInt(size);
        status();
    }

    @Override
    void setSegmentPagesMap(String segId, Page p, boolean add)
    {
        // The local map changes before the remote request is sent, so if the request fails the
        // local entry stays changed.
        if (add)
        {
            segmentSecondPagesMap.put(segId, new Pair<>(false, p));
        }
        else
        {
            segmentSecondPagesMap.remove(segId);
        }
        final RemoteSegment segmentRef = getSegmentRef(getDatabase(), segId, false);
        final String finSegId = segId;
        final Page finP = p;
        final boolean finAdd = add;
        doRequest(segmentRef, new RemoteRequest<Void>() {
            @Override
            public Void doRequest() throws IOException
            {
                requestSetSegmentPagesMap(finSegId, finP, finAdd);
                return null;
            }
        }, false);
    }

    final void requestSetSegmentPagesMap(String segId, Page p, boolean add) throws IOException
    {
        sendRequest(154);
        // p is dereferenced even when add is false, so callers removing an entry must still pass a
        // non-null page.
        connection.writeUTF(segId);
        connection.writeLong(p.getPageId());
        connection.writeBoolean(add);
        status();
    }

    /**
     * Gets a Pair (indexname,name of segment containing index) for all index on this database.
     *
     * @return list with all indexnames and their segments
     */
    @Override
    public List<Pair<String, String>> getAllIndexNamesAndSegmIds()
    {
        final List<Pair<String, String>> result = Lists.newArrayList();
        result.addAll(getAllIndexContextsInternal());
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession)
            {
                // The subsession argument is unused; each call runs over whatever the connection
                // field holds when apply is invoked. Entries from every node go into one list, so
                // duplicates are kept.
                result.addAll(getAllIndexContextsInternal());
            }
        });
        return result;
    }

    private List<Pair<String, String>> getAllIndexContextsInternal()
    {
        final List<Pair<String, String>> result = Lists.newArrayList();
        try
        {
            sendRequest(213);
            status();
            int num = connection.readInt();
            for (int i = 0; i < num; i++)
            {
                String name = connection.readUTF();
                String segmId = connection.readUTF();
                Pair<String, String> pair = new Pair<>(name, segmId);
                result.add(pair);
            }
            return result;
        }
        catch (java.io.IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
        finally
        {
            // This runs on success and on failure, so the connection is restored even when the
            // read throws.
            restoreConnectionIfNecessary();
        }
    }

    public int getNamebaseCacheGeneration()
    {
        try
        {
            // The pattern below is shared by the following accessors: a missing connection is
            // created first, an IOException triggers one reconnect and one retry, and any further
            // IOException marks the connection as failed and is rethrown as MinetraException 2006.
            if (connection == null)
                recreateConnection();
            try
            {
                return requestGetNamebaseCacheGeneration();
            }
            catch (IOException ioe)
            {
                recreateConnection(ioe);
                return requestGetNamebaseCacheGeneration();
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    public String getEncryptedSuperUserPassword()
    {
        try
        {
            if (connection == null)
                recreateConnection();
            try
            {
                return requestGetEncryptedSuperUserPassword();
            }
            catch (IOException ioe)
            {
                recreateConnection(ioe);
                return requestGetEncryptedSuperUserPassword();
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    public String getTicketParaphrase()
    {
        try
        {
            if (connection == null)
                recreateConnection();
            try
            {
                return requestGetTicketParaphrase();
            }
            catch (IOException ioe)
            {
                recreateConnection(ioe);
                return requestGetTicketParaphrase();
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    public void closeErrorChannel(int channelId)
    {
        try
        {
            if (connection == null)
                recreateConnection();
            try
            {
                requestCloseErrorChannel(channelId);
            }
            catch (IOException ioe)
            {
                recreateConnection(ioe);
                requestCloseErrorChannel(channelId);
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    public boolean isRepairMode()
    {
        try
        {
            if (connection == null)
                recreateConnection();
            try
            {
                return requestIsRepairMode();
            }
            catch (IOException ioe)
            {
                recreateConnection(ioe);
                return requestIsRepairMode();
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    public Segment getSegmentForFileid(final int fileId)
    {
        try
        {
            if (connection == null)
                recreateConnection();
            try
            {
                return requestGetSegmentForFileid(fileId);
            }
            catch (IOException ioe)
            {
                recreateConnection(ioe);
                return requestGetSegmentForFileid(fileId);
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_GET_SEGMENT_FOR_FILE_ID")
    private Segment requestGetSegmentForFileid(final int fileId) throws IOException
    {
        sendRequest(2);
        // The file id is written only after both request codes, so the server receives all three
        // in this order before status() is read.
        sendRequest(222);
        connection.writeInt(fileId);
        status();
        String segmentId = connection.readUTF();
        return getDatabase().getSegment(segmentId).getKernelSegment();
    }

    @RPCMethod("REQUEST_IS_REPAIR_MODE")
    private boolean requestIsRepairMode() throws IOException
    {
        sendRequest(221);
        status();
        return connection.readBoolean();
    }

   @RPCMethod("REQUEST_SEGMENT_LIST_CACHE_KEY_EXISTS")
   boolean requestSegListCacheKeyExists(LineProtocol.SegmentListCacheTypeCode type, String key) {
      // Keep the current connection and node so the finally block can put them back after the
      // request is routed to the primary node.
      NodeConnection savedConn = this.connection;
      String savedNode = this.currentNode;

      boolean exists;
      try {
         // segment list cache requests always go to the primary node
         if(!"primary".equals(this.currentNode)) {
            this.currentNode = "primary";
            this.connection = this.primaryConnection;
         }

         this.sendRequest(240);
         this.connection.writeByte(type.value);
         this.connection.writeUTF(key);
         this.status();
         // The reply payload is read only after status() returns.
         exists = this.connection.readBoolean();
      } catch (IOException e) {
         // connectionFailure() runs before the I/O error is rethrown as MinetraException code 2006.
         this.connectionFailure();
         throw new MinetraException(2006, e);
      } finally {
         // Restore only when a switch happened above. If the session was already on the primary
         // node, the fields were never changed. This runs both on success and after the catch has
         // thrown.
         if(!"primary".equals(savedNode)) {
            this.currentNode = savedNode;
            this.connection = savedConn;
         }

      }

      return exists;
   }

   @RPCMethod("REQUEST_SEGMENT_LIST_CACHE_FETCH")
   Collection<String> requestSegListCacheFetch(LineProtocol.SegmentListCacheTypeCode type, String key) {
      NodeConnection savedConn = this.connection;
      String savedNode = this.currentNode;

      Collection result;
      try {
         if(!"primary".equals(this.currentNode)) {
            this.currentNode = "primary";
            this.connection = this.primaryConnection;
         }

         this.sendRequest(241);
         this.connection.writeByte(type.value);
         this.connection.writeUTF(key);
         this.status();
         // The linked set keeps the order the primary sent and drops repeated ids.
         Collection<String> segments = Sets.newLinkedHashSet();

         // This reads exactly the announced count of ids. A count of zero or below leaves the set
         // empty.
         for(int i = this.connection.readInt(); i-- > 0; segments.add(this.connection.readUTF())) {
            ;
         }

         SegmentListMap map = type == LineProtocol.SegmentListCacheTypeCode.SEGMENTS?this.getPrivateSegmentIdsMap():this.getPrivateDescendantSegmentIdsMap();

         // Fetches run only on a local miss, so the key must not be cached yet. The fetched set
         // becomes the local entry so later reads skip the round trip.
         assert !map.containsKey(key);

         map.put(key, segments);
         result = segments;
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      } finally {
         if(!"primary".equals(savedNode)) {
            this.currentNode = savedNode;
            this.connection = savedConn;
         }

      }

      return result;
   }

   @RPCMethod("REQUEST_SEGMENT_LIST_CACHE_UPDATE")
   void requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode op, String key, String ... ids) {
      NodeConnection savedConn = this.connection;
      String savedNode = this.currentNode;

      try {
         if(!"primary".equals(this.currentNode)) {
            this.currentNode = "primary";
            this.connection = this.primaryConnection;
         }

         this.sendRequest(242);
         this.connection.writeByte(op.value);
         this.connection.writeUTF(key);
         // The wire format is the op byte, the key, the id count, then each id. The remove-all ops
         // send a count of 0 and no ids.
         this.connection.writeInt(ids.length);

         for(int i = 0; i < ids.length; ++i) {
            this.connection.writeUTF(ids[i]);
         }

         this.status();
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      } finally {
         if(!"primary".equals(savedNode)) {
            this.currentNode = savedNode;
            this.connection = savedConn;
         }

      }

   }

   @RPCMethod("REQUEST_SEGMENT_LIST_CACHE_FIND_KEY")
   String requestSegListCacheFindKey(String value) {
      NodeConnection savedConn = this.connection;
      String savedNode = this.currentNode;

      String foundKey;
      try {
         if(!"primary".equals(this.currentNode)) {
            this.currentNode = "primary";
            this.connection = this.primaryConnection;
         }

         this.sendRequest(243);
         this.connection.writeUTF(value);
         this.status();
         boolean found = this.connection.readBoolean();
         // The key string follows only when the found flag is true. Otherwise null is returned.
         foundKey = found?this.connection.readUTF():null;
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      } finally {
         if(!"primary".equals(savedNode)) {
            this.currentNode = savedNode;
            this.connection = savedConn;
         }

      }

      return foundKey;
   }

   @Override
   public boolean keyExistsInSegmentIdsMap(String key) {
      Collection segments;
      if(this.getPrivateSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateSegmentIdsMap().get(key);
         // A null entry is the marker left by removeAllFromSegmentIds. Any non-null cached list in
         // this map must hold at least one id.
         if(segments == null) {
            return false;
         } else {
            assert !segments.isEmpty();

            return true;
         }
      } else {
         return this.requestSegListCacheKeyExists(LineProtocol.SegmentListCacheTypeCode.SEGMENTS, key);
      }
   }

   @Override
   public boolean keyExistsInDescendantSegmentIdsMap(String key) {
      Collection segments;
      if(this.getPrivateDescendantSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateDescendantSegmentIdsMap().get(key);
         // Unlike the segment map, a cached descendant list may be empty. Only a null entry counts
         // as absent.
         return segments != null;
      } else {
         return this.requestSegListCacheKeyExists(LineProtocol.SegmentListCacheTypeCode.DESCENDANT_SEGMENTS, key);
      }
   }

   @Override
   public Collection<String> getSegmentIds(String key) {
      Collection segments;
      if(this.getPrivateSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateSegmentIdsMap().get(key);

         // Callers must confirm the key exists first, because an emptied key caches null and this
         // assert rejects it.
         assert segments != null && !segments.isEmpty();

         return segments;
      } else {
         return this.requestSegListCacheFetch(LineProtocol.SegmentListCacheTypeCode.SEGMENTS, key);
      }
   }

   @Override
   public Collection<String> getDescendantSegmentIds(String key) {
      Collection segments;
      if(this.getPrivateDescendantSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateDescendantSegmentIdsMap().get(key);

         assert segments != null;

         return segments;
      } else {
         return this.requestSegListCacheFetch(LineProtocol.SegmentListCacheTypeCode.DESCENDANT_SEGMENTS, key);
      }
   }

   @Override
   public void addToSegmentIds(String key, String id) {
      Collection segments;
      // The local copy is patched only when the key is already cached. The primary node is updated
      // either way, so an uncached key picks up the change on its next fetch.
      if(this.getPrivateSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateSegmentIdsMap().get(key);

         assert !segments.isEmpty();

         segments.add(id);
      }

      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_TO_SEGMENTS, key, new String[]{id});
   }

   @Override
   public void addToDescendantSegmentIds(String key, String id) {
      if(this.getPrivateDescendantSegmentIdsMap().containsKey(key)) {
         this.getPrivateDescendantSegmentIdsMap().add(key, id);
      }

      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_TO_DESCENDANT_SEGMENTS, key, new String[]{id});
   }

   @Override
   public void addAllToSegmentIds(String key, Collection<String> ids) {
      // Unlike the single-id add, this writes the local map whether or not the key was cached.
      this.getPrivateSegmentIdsMap().addAll(key, ids);
      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_ALL_TO_SEGMENTS, key, (String[])ids.toArray(new String[0]));
   }

   @Override
   public void addAllToDescendantSegmentIds(String key, Collection<String> ids) {
      // The key must be new to the local descendant map.
      assert !this.getPrivateDescendantSegmentIdsMap().containsKey(key);

      this.getPrivateDescendantSegmentIdsMap().addAll(key, ids);
      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_ALL_TO_DESCENDANT_SEGMENTS, key, (String[])ids.toArray(new String[0]));
   }

   @Override
   public void removeAllFromSegmentIds(String key) {
      // A null value marks the key as emptied, so later existence checks answer false locally
      // instead of asking the primary node.
      this.getPrivateSegmentIdsMap().put(key, null);
      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_ALL_FROM_SEGMENTS, key, new String[0]);
   }

   @Override
   public void removeAllFromDescendantSegmentIds(String key) {
      this.getPrivateDescendantSegmentIdsMap().put(key, null);
      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_ALL_FROM_DESCENDANT_SEGMENTS, key, new String[0]);
   }

   @Override
   public void removeFromSegmentIds(String key, String id) {
      Collection segments;
      if(this.getPrivateSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateSegmentIdsMap().get(key);

         assert segments != null;

         this.getPrivateSegmentIdsMap().remove(key, id);
      }

      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_FROM_SEGMENTS, key, new String[]{id});
   }

   @Override
   public void removeFromDescendantSegmentIds(String key, String id) {
      Collection segments;
      if(this.getPrivateDescendantSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateDescendantSegmentIdsMap().get(key);

         assert segments != null;

         this.getPrivateDescendantSegmentIdsMap().remove(key, id);
      }

      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_FROM_DESCENDANT_SEGMENTS, key, new String[]{id});
   }

   @Override
   public void replaceValuesInDescendantSegmentIds(String key, Collection<String> ids) {
      Collection segments;
      if(this.getPrivateDescendantSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateDescendantSegmentIdsMap().get(key);

         assert segments != null;

         // Drop the old values first so the cached list ends up holding exactly the new ids.
         this.getPrivateDescendantSegmentIdsMap().remove(key);
         this.getPrivateDescendantSegmentIdsMap().addAll(key, ids);
      }

      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REPLACE_IN_DESCENDANT_SEGMENTS, key, (String[])ids.toArray(new String[0]));
   }

   @Override
   public String findKeyInSegmentIdsMap(String value) {
      // This always asks the primary node. The local maps are not searched.
      return this.requestSegListCacheFindKey(value);
   } // session name, also read and written by the RPC tracing aspect

    /**
     * Tell the server and every sub session the new library paths of the given
     * segments in this database.
     */
    @Override
    public void libraryChangeSegmentsLibraryPath(final DatabaseImpl dbRef, final Collection<Pair<String, String>> changeList) {
        // The server is asked first. If that request throws, no sub session is visited.
        requestLibraryChangeSegmentsLibraryPath(dbRef, changeList);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestLibraryChangeSegmentsLibraryPath(dbRef, changeList);
            }
        });
    }

    @RPCMethod("REQUEST_LIBRARY_CHANGE_SEGMENTS_LIBRARY_PATH")
    void requestLibraryChangeSegmentsLibraryPath(DatabaseImpl dbRef, Collection<Pair<String, String>> changeList) {
        try {
            // The write order must match what the server reads for request 245: database page,
            // count, then each pair's two strings.
            sendRequest(245);
            long dbpage = dbRef.getDatabasePage();
            connection.writeLong(dbpage);
            // The count is written before the items, so it must equal the number of pairs that
            // follow.
            connection.writeInt(changeList.size());
            for (Pair<String, String> item : changeList) {
                connection.writeUTF(item.first);
                connection.writeUTF(item.second);
            }
            // The status is read only after the whole payload is written.
            status();
        } catch (IOException e) {
            // The connection is marked failed before the error is raised, so later requests see
            // the failure.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Tell the server and every sub session the new library ids of the given
     * segments in this database.
     */
    @Override
    public void librarySetSegmentsLibraryId(final DatabaseImpl dbRef, final Collection<Pair<String, Long>> changeList) {
        requestLibrarySetSegmentsLibraryId(dbRef, changeList);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestLibrarySetSegmentsLibraryId(dbRef, changeList);
            }
        });
    }

    @RPCMethod("REQUEST_LIBRARY_SET_SEGMENTS_LIBRARY_ID")
    void requestLibrarySetSegmentsLibraryId(DatabaseImpl dbRef, Collection<Pair<String, Long>> changeList) {
        try {
            sendRequest(246);
            long dbpage = dbRef.getDatabasePage();
            connection.writeLong(dbpage);
            connection.writeInt(changeList.size());
            for (Pair<String, Long> item : changeList) {
                connection.writeUTF(item.first);
                // The Long is unboxed here. A null id throws NullPointerException, which this
                // catch does not handle.
                connection.writeLong(item.second);
            }
            status();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Detach the given segments of this database, on the server and on every
     * sub session.
     */
    @Override
    public void detachSegments(final DatabaseImpl dbRef, final Collection<Pair<String, Boolean>> list) {
        requestDetachSegments(dbRef, list);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestDetachSegments(dbRef, list);
            }
        });
    }

    @RPCMethod("REQUEST_DETACH_SEGMENTS")
    void requestDetachSegments(DatabaseImpl dbRef, Collection<Pair<String, Boolean>> list) {
        try {
            sendRequest(247);
            long dbpage = dbRef.getDatabasePage();
            connection.writeLong(dbpage);
            connection.writeInt(list.size());
            for (Pair<String, Boolean> item : list) {
                connection.writeUTF(item.first);
                // A null flag throws NullPointerException here, which skips connectionFailure.
                connection.writeBoolean(item.second.booleanValue());
            }
            status();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Check if the compressionMapping with specified id of the external index
     * associated with given main segment can be merged with the current one
     *
     * @return whether they are mergeable
     */
    @Override
    public boolean externalIndexIsCompressionMappingMergeable(final SegmentBase segmentRef, final long compressMap) {
        return doRequest(segmentRef, new RemoteRequest<Boolean>() {
            @Override
            Boolean execute() throws IOException {
                return requestExternalIndexIsCompressionMappingMergeable(segmentRef, compressMap);
            };
        }, false);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_IS_COMPRESSION_MAPPING_MERGEABLE")
    final boolean requestExternalIndexIsCompressionMappingMergeable(SegmentBase segmentRef, long compressMap) throws IOException {
        sendRequest(231);
        segmentRef.write(connection);
        connection.writeLong(compressMap);
        status();

        // The result is read only after status() has accepted the reply.
        return connection.readBoolean();
    }

    /**
     * Register the given segment as modified, together with its state before
     * the modification.
     */
    @Override
    public void registerModifiedSegment(final String segmentId, final MinetraSegmentIf.SegmentState previousSegmentState) {
        requestRegisterModifiedSegment(segmentId, previousSegmentState);
    }

    @RPCMethod("REQUEST_SEGMENT_MODIFICATION")
    private void requestRegisterModifiedSegment(String segmentId, MinetraSegmentIf.SegmentState previousSegmentState) {
        try {
            sendRequest(244);
            connection.writeUTF(segmentId);
            // The state is sent by its enum constant name, so renaming a SegmentState constant
            // changes what the server receives.
            connection.writeUTF(previousSegmentState.name());
            status();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Send a task to the remote session for performing operation on external
     * index context associated with given segment
     *
     * @return The result of the task (so far)
     */
    @Override
    public MinetraMultiPathIndexIf.TaskOpCode externalIndexControlTask(final MinetraMultiPathIndexIf.TaskType type, final SegmentBase segment,
            final ExternalIndexDescriptor liContext, final boolean trigger, final boolean synchronous) {
        return doRequest(segment, new RemoteRequest<MinetraMultiPathIndexIf.TaskOpCode>() {
            @Override
            MinetraMultiPathIndexIf.TaskOpCode execute() throws IOException {
                return requestExternalIndexControlTask(type, segment, liContext, trigger, synchronous);
            };
        }, false);
    }

    /**
     * Get statistics of running/completed tasks regarding the external index
     * associated with given main segment.
     */
    @Override
    public Collection<MinetraMultiPathIndexTaskStatsIf> externalIndexGetTaskStats(final SegmentBase segment, final ExternalIndexDescriptor liCtx, final MinetraMultiPathIndexIf.TaskType type) {
        return doRequest(segment, new RemoteRequest<Collection<MinetraMultiPathIndexTaskStatsIf>>() {
            @Override
            Collection<MinetraMultiPathIndexTaskStatsIf> execute() throws IOException {
                return requestExternalIndexGetTaskStats(type, segment, liCtx);
            };
        }, true);
    }

    /**
     * Action that visits the given node first and fails when that node fails.
     */
    private static abstract class NodeAction extends SubSessionAction {

        private final String nodeName;

        private NodeAction(String node) {
            nodeName = node;
        }

        @Override
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            Set<String> skipped = Sets.newHashSet(skippedNode);
            // As in the base class, the primary node is never selected, even when it is the named
            // node.
            skipped.add("primary");
            // An already skipped named node is not put first, so the result is the plain set
            // difference.
            if (skipped.contains(nodeName)) {
                return Sets.difference(allNodes, skipped);
            }
            // The named node goes first, then the rest in set order. For example, with allNodes
            // {primary, a, b, c} and nodeName b, the result is [b, a, c] or [b, c, a].
            List<String> nodes = Lists.newLinkedList();
            nodes.add(nodeName);
            skipped.add(nodeName);
            nodes.addAll(Sets.difference(allNodes, skipped));
            return nodes;
        }

        @Override
        void onError(Exception e, String node) {
            // Only a failure on the named node is rethrown. Failures on other nodes are ignored,
            // as in the base onError.
            if (node != null && node.equals(nodeName)) {
                if (e instanceof IOException) {
                    // An IOException on the named node becomes communication error 2006, and an
                    // MinetraException is rethrown unchanged.
                    throw new MinetraException(2006, e);
                } else if (e instanceof MinetraException) {
                    throw (MinetraException)e;
                } else {
                    throw new MinetraException(2, e, "Unexpected exception type");
                }
            }
        }

    }
}
