package com.minetra.kernel;

import java.lang.annotation.Annotation;

import com.minetra.core.Loggers;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;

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
            tjpRequestCreateConcurrentNamebase = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCreateConcurrentNamebase", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "java.io.IOException:", "[J"), 3787);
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
            tjpMarkFreePagesList = factory.makeSJP("method-execution", factory.makeMethodSig("1", "markFreePagesList", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.kernel.DatabaseRef:com.minetra.core.util.BasicPagesList:", "segm:dbRef:dbPagesList:", "", "void"), 4031);
            tjpRequestFlushWritable = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestFlushWritable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.PageImpl:boolean:", "pageImpl:updated:", "java.io.IOException:", "void"), 785);
            tjpMarkAdministrationPagesList = factory.makeSJP("method-execution", factory.makeMethodSig("1", "markAdministrationPagesList", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.kernel.DatabaseRef:com.minetra.core.util.BasicPagesList:", "segm:dbRef:dbPagesList:", "", "void"), 4036);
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
            tjpRetrieveDatabaseRefForPageid = factory.makeSJP("method-execution", factory.makeMethodSig("0", "retrieveDatabaseRefForPageid", "com.minetra.kernel.RemoteSession", "long:", "pageid:", "", "com.minetra.kernel.DatabaseRef"), 811);
            tjpRequestCheckCleanliness = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestCheckCleanliness", "com.minetra.kernel.RemoteSession", "boolean:", "objectLevel:", "", "void"), 4318);
            tjpRequestWaitForSegmentCleanerEmptyQueue = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestWaitForSegmentCleanerEmptyQueue", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 4331);
            tjpRequestExternalIndexCreation = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexCreation", "com.minetra.kernel.RemoteSession", "com.minetra.lucene.LIContext:java.lang.String:long:", "liCtx:rootSegment:ownerid:", "java.io.IOException:", "void"), 4451);
            // Six types pair with six names in order: SegmentRef segment, Collection tree, long
            // nodeID, boolean noLogging, int indexOptions, LIContext liCtx. Generic type arguments
            // are never written. A java.util.Collection parameter appears only as its raw type.
            tjpRequestExternalIndexAddKeys = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexAddKeys", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.util.Collection:long:boolean:int:com.minetra.lucene.LIContext:", "segment:tree:nodeID:noLogging:indexOptions:liCtx:", "java.io.IOException:", "void"), 4482);
            tjpRequestExternalIndexAddIndex = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexAddIndex", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.kernel.SegmentRef:com.minetra.lucene.LIContext:com.minetra.lucene.LIContext:", "segment:segment2:liCtx:liCtx2:", "java.io.IOException:", "void"), 4509);
            tjpRequestExternalIndexCloseAllOnSegment = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexCloseAllOnSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segmentRef:", "java.io.IOException:", "void"), 4532);
            // Nested types use the binary name with '$', as in
            // LineProtocol$ExternalIndexSecondaryCode. The dotted source form would not resolve
            // when the type string is turned back into a class.
            tjpExternalIndexOverloadedRequest = factory.makeSJP("method-execution", factory.makeMethodSig("2", "externalIndexOverloadedRequest", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.kernel.LineProtocol$ExternalIndexSecondaryCode:com.minetra.lucene.LIContext:", "segment:b:liCtx:", "", "long"), 4664);
            // This is the longest list: nine types and nine names. Dropping or inserting an entry
            // in only one of the two lists shifts every later name onto the wrong type.
            tjpRequestExecuteExternalIndexQuery = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExecuteExternalIndexQuery", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean:java.util.List:java.util.List:java.util.List:int:com.minetra.lucene.interfaces.ExternalOptimizerDebugIf:boolean:com.minetra.lucene.LIContext:", "segment:needScore:conditions:clauses:indexPathsValues:resultsWindowSize:debug:needParallelism:liCtx:", "java.io.IOException:", "com.minetra.core.index.OidWithScoreIterator"), 4727);
            tjpRequestIndexNextValueWithScore = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIndexNextValueWithScore", "com.minetra.kernel.RemoteSession", "int:boolean:", "id:needScore:", "java.io.IOException:", "com.minetra.kernel.RemoteIndexQueryIterator$Values"), 4780);
            tjpRequestExternalIndexRemoveKeys = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestExternalIndexRemoveKeys", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.util.Collection:long:int:com.minetra.lucene.LIContext:", "segment:tree:value:indexOptions:liCtx:", "java.io.IOException:", "void"), 4803);
            // A return type from this code base's own interfaces, such as IterableIterator, is
            // written by its full package name, just like parameters.
            tjpGetSegments = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:", "database:", "", "com.minetra.util.interfaces.IterableIterator"), 857);
            tjpRequestExternalIndexSetFinalMergeSchedule = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexSetFinalMergeSchedule", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String:com.minetra.lucene.LIContext:", "segment:schedule:liCtx:", "java.io.IOException:", "void"), 4858);
            tjpRequestExternalIndexSetFinalMergeNoLogging = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexSetFinalMergeNoLogging", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.lucene.LIContext:com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf$MergeLoggingOptions:", "segment:liCtx:value:", "java.io.IOException:", "void"), 4893);
            tjpRequestExternalIndexAskRequest = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestExternalIndexAskRequest", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String:java.lang.Object:com.minetra.lucene.LIContext:boolean:", "segment:path:request:liCtx:checkConsistency:", "java.io.IOException:", "void"), 4903);
            tjpRequestExternalIndexConfig = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestExternalIndexConfig", "com.minetra.kernel.RemoteSession", "com.minetra.lucene.LIContext:", "liCtx:", "java.io.IOException:", "com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf"), 4915);
            tjpRequestExternalIndexRemoveSubpath = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexRemoveSubpath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String:com.minetra.lucene.LIContext:boolean:", "segment:path:liCtx:checkConsistency:", "java.io.IOException:", "void"), 4923);
            tjpRequestExternalIndexIsCorrupt = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexIsCorrupt", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.lucene.LIContext:", "segment:liCtx:", "java.io.IOException:", "boolean"), 4946);
            // Parameter names are copied exactly as the method declares them, spelling included,
            // because they are what the signature reports as parameter names.
            tjpRequestLibraryIndexStatistics = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestLibraryIndexStatistics", "com.minetra.kernel.RemoteSession", "long:boolean:java.util.List:com.minetra.util.CCheckerPrintWriter:", "libPs:recurisve:statisticsOptionsWithParams:printWriter:", "", "void"), 4992);
            tjpRequestExternalIndexCheckConsistency = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexCheckConsistency", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.util.Set:com.minetra.util.CCheckerPrintWriter:int:boolean:com.minetra.lucene.LIContext:", "segment:acceptedNodeTypes:pw:indexOptions:basicCheck:liCtx:", "java.io.IOException:", "boolean"), 5047);
            tjpRequestSetSegmentUsage = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSegmentUsage", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage:", "segment:usage:", "", "void"), 5067);
            tjpRequestSetSegmentState = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSegmentState", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.core.interfaces.MinetraSegmentIf$SegmentState:", "segment:state:", "", "void"), 5100);
            tjpGetReservedSegments = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getReservedSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:", "database:", "", "com.minetra.util.interfaces.IterableIterator"), 877);
            tjpGetSegmentUsage = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getSegmentUsage", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage"), 5133);
            tjpRequestGetDetachableLibraryPageId = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetDetachableLibraryPageId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "java.io.IOException:", "long"), 5157);
            tjpRequestIsEmptyAndLuceneIndexDeleted = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIsEmptyAndLuceneIndexDeleted", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "java.io.IOException:", "boolean"), 5186);
            tjpRequestSetDetachableLibraryPageId = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetDetachableLibraryPageId", "com.minetra.kernel.RemoteSession", "long:", "pageid:", "java.io.IOException:", "void"), 5205);
            tjpRequestUpgradeSegmentRefIfNecessary = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestUpgradeSegmentRefIfNecessary", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean:", "segment:newSession:", "java.io.IOException:", "void"), 5212);
            tjpRequestDetachSegment = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestDetachSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean:", "segment:isDetachPoint:", "", "void"), 5221);
            tjpRequestAttachSegment = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestAttachSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean:boolean:boolean:java.lang.String:", "segment:requireDetachPoint:alreadyDetached:forced:binding:", "", "java.lang.String"), 5247);
            tjpGetSegmentState = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getSegmentState", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentState"), 5292);
            tjpGetBindingNodeForSegment = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getBindingNodeForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "", "java.lang.String"), 5305);
            tjpGetBindingNodes = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getBindingNodes", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "", "java.util.Collection"), 5319);
            // Here the modifier is "2" and the exception list is empty. Private methods need not
            // declare IOException, so the two columns vary independently.
            tjpRequestRemoveReservedSegments = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRemoveReservedSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.lang.String:boolean:", "database:libraryPath:returnSegments:", "", "java.util.Collection"), 910);
            tjpRequestChangeBindingForSegment = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestChangeBindingForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String:", "segment:nodeName:", "", "void"), 5337);
            tjpRequestAddBindingForSegment = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestAddBindingForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String:", "segment:nodeName:", "", "void"), 5370);
            tjpRequestRemoveBindingForSegment = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestRemoveBindingForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String:", "segment:nodeName:", "", "void"), 5403);
            tjpRequestResumeNewReadOnlyTransactions = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestResumeNewReadOnlyTransactions", "com.minetra.kernel.RemoteSession", "long:java.lang.String:", "transactionId:detachPoint:", "java.io.IOException:", "void"), 5465);
            tjpRequestSuspendNewReadOnlyTransactions = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSuspendNewReadOnlyTransactions", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "void"), 5492);
            tjpRequestSwitchLogInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSwitchLogInternal", "com.minetra.kernel.RemoteSession", "long:", "lsn:", "java.io.IOException:", "void"), 5523);
            tjpRequestAddressForNodeInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAddressForNodeInternal", "com.minetra.kernel.RemoteSession", "java.lang.String:boolean:", "nodeName:ssl:", "java.io.IOException:", "java.lang.String"), 5551);
            tjpRequestSegmentAccessInfoInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSegmentAccessInfoInternal", "com.minetra.kernel.RemoteSession", "int:com.minetra.kernel.SegmentRef:", "fileid:segmentRef:", "java.io.IOException:", "com.minetra.kernel.SegmentAccessInfo"), 5571);
            tjpRequestNodeNameSet = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestNodeNameSet", "com.minetra.kernel.RemoteSession", "", "", "", "java.util.Set"), 5632);
            tjpRequestBeginTransaction = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestBeginTransaction", "com.minetra.kernel.RemoteSession", "java.lang.String:", "node:", "java.io.IOException:", "long"), 5741);
            tjpRequestGetSegmentListId = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetSegmentListId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "java.io.IOException:", "long"), 952);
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
            tjpRequestCheckAndSetUsageForLibraryCreation = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCheckAndSetUsageForLibraryCreation", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean:boolean:boolean:boolean:boolean:java.lang.String:", "segment:detachable:isParentDetachable:isParentOnDetachableSeg:inParent:notInAncestor:parentSegId:", "java.io.IOException:", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage"), 6386);
            tjpGetAllLibraries = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAllLibraries", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.lang.String:", "database:nodeName:", "", "java.util.Collection"), 962);
            tjpRequestCheckAndSetUsageForChildSegmentSetting = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCheckAndSetUsageForChildSegmentSetting", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean:boolean:boolean:boolean:boolean:java.lang.String:", "segment:detachable:isOnDetachableSeg:inSelf:hasAncestor:inAncestor:parentId:", "java.io.IOException:", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage"), 6441);
            tjpGetLibraryPath = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getLibraryPath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "", "java.lang.String"), 6494);
            tjpRequestSetLibraryPath = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetLibraryPath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String:", "segment:libraryPath:", "", "void"), 6520);
            tjpGetLibraryId = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getLibraryId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "", "long"), 6538);
            tjpRequestSetLibraryId = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetLibraryId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:long:", "segment:libraryId:", "", "void"), 6564);
            tjpSetDebugMode = factory.makeSJP("method-execution", factory.makeMethodSig("0", "setDebugMode", "com.minetra.kernel.RemoteSession", "boolean:", "value:", "", "void"), 6578);
            tjpCreateCheckpoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "createCheckpoint", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 6590);
            tjpDestroyCheckpointer = factory.makeSJP("method-execution", factory.makeMethodSig("0", "destroyCheckpointer", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 6601);
            // Raw java.util.Set and java.util.HashMap appear without type arguments. The return
            // type is another nested type, written with '$'.
            tjpCheckLibraryConsistency = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkLibraryConsistency", "com.minetra.kernel.RemoteSession", "com.minetra.dom.interfaces.MinetraLibraryIf:com.minetra.kernel.DatabaseRef:java.util.Set:java.util.HashMap:", "lib:database:checkOptions:printWriters:", "", "com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf$ConsistencyCheckerResult"), 6620);
            tjpCheckDatabaseConsistency = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkDatabaseConsistency", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.util.Set:java.util.HashMap:", "database:checkOptions:printWriters:", "", "com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf$ConsistencyCheckerResult"), 6641);
            tjpGetDatabaseName = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getDatabaseName", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:", "database:", "", "java.lang.String"), 987);
            tjpCheckSegmentAdministrationStructures = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkSegmentAdministrationStructures", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.lang.String:com.minetra.util.CCheckerPrintWriter:", "database:segmId:pw:", "", "boolean"), 6694);
            // Segment$SegmentCorruptionType is a nested type of Segment in this package. Its
            // binary name needs the '$' like any other nested type.
            tjpRequestCorruptSegment = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCorruptSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.lang.String:com.minetra.kernel.Segment$SegmentCorruptionType:java.lang.Object:", "database:segmId:corruptionType:param:", "", "void"), 6735);
            tjpIsTreeSegmentQueueEmpty = factory.makeSJP("method-execution", factory.makeMethodSig("0", "isTreeSegmentQueueEmpty", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.lang.String:", "database:segmId:", "", "boolean"), 6752);
            tjpRequestSkipWritableCheck = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSkipWritableCheck", "com.minetra.kernel.RemoteSession", "boolean:", "skip:", "java.io.IOException:", "void"), 6779);
            tjpIsSegmentUsable = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isSegmentUsable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.RemoteSegmentRef:", "segment:", "", "boolean"), 6825);
            tjpRequestSetSegmentUsable = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSegmentUsable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.RemoteSegmentRef:boolean:", "segment:usable:", "", "void"), 6859);
            tjpGetAllUnusableLibraries = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAllUnusableLibraries", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:", "database:", "", "java.util.Collection"), 6881);
            tjpGetAllUnusableExternalIndexesInternal = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAllUnusableExternalIndexesInternal", "com.minetra.kernel.RemoteSession", "", "", "", "java.util.Collection"), 6901);
            tjpRequestSetExternalIndexState = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetExternalIndexState", "com.minetra.kernel.RemoteSession", "java.util.Collection:com.minetra.core.interfaces.MinetraSegmentIf$SegmentState:java.util.Map:", "segments:newState:oldStates:", "", "void"), 6946);
            tjpRequestCloseExternalIndexes = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCloseExternalIndexes", "com.minetra.kernel.RemoteSession", "java.util.Collection:java.lang.String:java.lang.String:", "segments:include:exclude:", "", "void"), 6985);
            tjpRenameDatabase = factory.makeSJP("method-execution", factory.makeMethodSig("0", "renameDatabase", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.lang.String:", "database:newDatabaseName:", "", "void"), 1002);
            // Library types are named the same way as JDK types. This return type is Guava's
            // com.google.common.collect.Multimap.
            tjpUpgradeExternalIndexesDuringAttach = factory.makeSJP("method-execution", factory.makeMethodSig("1", "upgradeExternalIndexesDuringAttach", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:java.util.Set:", "node:database:segments:", "", "com.google.common.collect.Multimap"), 7040);
            tjpRequestSegmentIsEmpty = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSegmentIsEmpty", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "java.io.IOException:", "boolean"), 7108);
            tjpIsSegmentReserved = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isSegmentReserved", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.RemoteSegmentRef:", "segment:", "", "boolean"), 7116);
            tjpGetAllDetachableRootDescendants = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAllDetachableRootDescendants", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "", "java.util.Collection"), 7179);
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
            tjpRequestLibraryChangeSegmentsLibraryPath = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestLibraryChangeSegmentsLibraryPath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.util.Collection:", "dbRef:changeList:", "", "void"), 7862);
            tjpRequestLibrarySetSegmentsLibraryId = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestLibrarySetSegmentsLibraryId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.util.Collection:", "dbRef:changeList:", "", "void"), 7896);
            tjpRequestDetachSegments = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestDetachSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.util.Collection:", "dbRef:list:", "", "void"), 7929);
            tjpRequestExternalIndexIsCompressionMappingMergeable = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexIsCompressionMappingMergeable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:long:", "segmentRef:compressMap:", "java.io.IOException:", "boolean"), 7959);
            tjpRequestRegisterModifiedSegment = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRegisterModifiedSegment", "com.minetra.kernel.RemoteSession", "java.lang.String:com.minetra.core.interfaces.MinetraSegmentIf$SegmentState:", "segmentId:previousSegmentState:", "", "void"), 7974);
            tjpRequestCommitTransaction = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCommitTransaction", "com.minetra.kernel.RemoteSession", "int:", "commitOption:", "java.io.IOException:", "void"), 1331);
            tjpRequestRollbackTransaction = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRollbackTransaction", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException:", "void"), 1339);
            tjpEndIndexPluginSessionsRemote = factory.makeSJP("method-execution", factory.makeMethodSig("2", "endIndexPluginSessionsRemote", "com.minetra.kernel.RemoteSession", "boolean:", "commit:", "", "java.util.Collection"), 1405);
            // The second parameter is the JAAS javax.security.auth.callback.CallbackHandler. It is
            // written with its full package name like every other parameter type.
            tjpDoJaasConnect = factory.makeSJP("method-execution", factory.makeMethodSig("0", "doJaasConnect", "com.minetra.kernel.RemoteSession", "java.lang.String:javax.security.auth.callback.CallbackHandler:", "databaseName:callbackHandler:", "", "java.lang.String"), 1440);
            tjpCreateSegmentInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createSegmentInternal", "com.minetra.kernel.RemoteSession", "java.lang.String:com.minetra.kernel.DatabaseRef:java.lang.String:java.lang.String:long:int:", "nodeName:database:segmentId:path:maxSize:segmType:", "", "com.minetra.kernel.SegmentRef"), 1523);
            tjpCreateTemporaryDataSegmentInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createTemporaryDataSegmentInternal", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.lang.String:java.lang.String:long:", "database:segmentId:path:maxSize:", "", "com.minetra.kernel.SegmentRef"), 1577);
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
            tjpRequestCreateDatabase = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestCreateDatabase", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:java.lang.String:long:java.util.Set:", "databaseName:dbaPassword:path:maxSize:options:", "", "com.minetra.kernel.DatabaseRef"), 2047);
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
            tjpDoGetDatabase = factory.makeSJP("method-execution", factory.makeMethodSig("0", "doGetDatabase", "com.minetra.kernel.RemoteSession", "java.lang.String:", "name:", "", "com.minetra.kernel.DatabaseRef"), 2231);
            tjpRequestGetFileName = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetFileName", "com.minetra.kernel.RemoteSession", "long:boolean:", "pageid:path:", "java.io.IOException:", "java.lang.String"), 2256);
            tjpRequestMaxFileSize = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestMaxFileSize", "com.minetra.kernel.RemoteSession", "long:", "pageid:", "java.io.IOException:", "long"), 2276);
            tjpRequestSetMaxFileSize = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetMaxFileSize", "com.minetra.kernel.RemoteSession", "long:long:", "pageid:maxSize:", "java.io.IOException:", "void"), 2296);
            tjpAddFileToSegmentInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addFileToSegmentInternal", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String:long:", "segment:path:maxSize:", "", "long"), 2324);
            tjpGetDefaultFileOfSegment = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getDefaultFileOfSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "", "com.minetra.kernel.DatafileRef"), 2343);
            tjpRequestGetFiles = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetFiles", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "java.io.IOException:", "com.minetra.util.interfaces.IterableIterator"), 2373);
            tjpRequestFreeSpaceSegment = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestFreeSpaceSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "java.io.IOException:", "long"), 2399);
            tjpDeleteSegmentInternal = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deleteSegmentInternal", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean:boolean:", "segment:force:reserve:", "", "void"), 2426);
            tjpRequestAllocateSegment = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAllocateSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean:", "segmentRef:temporaryPage:", "java.io.IOException:", "long"), 567);
            tjpGetSegmentId = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getSegmentId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "", "java.lang.String"), 2440);
            tjpIsTemporarySegment = factory.makeSJP("method-execution", factory.makeMethodSig("0", "isTemporarySegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:", "segment:", "", "boolean"), 2453);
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
            tjpRequestCreateConcurrentIndex = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCreateConcurrentIndex", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:int:int:boolean:", "segment:valuesize:options:lockData:", "java.io.IOException:", "long"), 3150);
            tjpRequestCreateExternalIndexStructures = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCreateExternalIndexStructures", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.core.index.ExternalIndex$ExternalStructureType:com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf:java.util.UUID:", "segment:type:config:uuid:", "java.io.IOException:", "long"), 3162);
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
}
