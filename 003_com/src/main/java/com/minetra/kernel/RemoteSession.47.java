package com.minetra.kernel;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * This final class extends Session and implements LineProtocol. The static fields below hold one
 * join point static part for each of its traced method executions, and initJoinPoints fills them
 * in.
 */
public final class RemoteSession extends Session implements LineProtocol {
    /**
     * Each traced method of this class has one static part, and all instances share it. The fields
     * keep their default of null until initJoinPoints assigns them, so advice that reads one
     * earlier would get null.
     */
    private static JoinPoint.StaticPart requestInitializeInternalJoinPoint;
    private static JoinPoint.StaticPart requestClearInterruptStatusJoinPoint;
    private static JoinPoint.StaticPart requestReinitializeInterruptStatusJoinPoint;
    private static JoinPoint.StaticPart retrievePageSizeJoinPoint;
    private static JoinPoint.StaticPart requestAuthenticateJoinPoint;
    private static JoinPoint.StaticPart requestAllocateOwnerJoinPoint;
    private static JoinPoint.StaticPart requestAllocateSegmentJoinPoint;
    private static JoinPoint.StaticPart requestReleaseJoinPoint;
    private static JoinPoint.StaticPart requestReadPageJoinPoint;
    private static JoinPoint.StaticPart requestCheckPageJoinPoint;
    private static JoinPoint.StaticPart requestLockJoinPoint;
    private static JoinPoint.StaticPart requestFlushWritableJoinPoint;
    private static JoinPoint.StaticPart retrieveDatabaseRefForPageidJoinPoint;
    private static JoinPoint.StaticPart requestGetSegmentsJoinPoint;
    private static JoinPoint.StaticPart getReservedSegmentsJoinPoint;
    private static JoinPoint.StaticPart requestRemoveReservedSegmentsJoinPoint;
    private static JoinPoint.StaticPart requestGetSegmentListIdJoinPoint;
    private static JoinPoint.StaticPart getAllLibrariesJoinPoint;
    private static JoinPoint.StaticPart getDatabaseNameJoinPoint;
    private static JoinPoint.StaticPart renameDatabaseJoinPoint;
    private static JoinPoint.StaticPart doBeginJoinPoint;
    private static JoinPoint.StaticPart doCheckpointInternalJoinPoint;
    private static JoinPoint.StaticPart requestCommitTransactionJoinPoint;
    private static JoinPoint.StaticPart requestRollbackTransactionJoinPoint;
    private static JoinPoint.StaticPart endIndexPluginSessionsRemoteJoinPoint;
    private static JoinPoint.StaticPart doJaasConnectJoinPoint;
    private static JoinPoint.StaticPart createSegmentInternalJoinPoint;
    private static JoinPoint.StaticPart createTemporaryDataSegmentInternalJoinPoint;
    private static JoinPoint.StaticPart requestCloneSessionJoinPoint;
    private static JoinPoint.StaticPart getWaitOptionJoinPoint;
    private static JoinPoint.StaticPart requestSetWaitOptionJoinPoint;
    private static JoinPoint.StaticPart requestSetXaOptionJoinPoint;
    private static JoinPoint.StaticPart getXaOptionJoinPoint;
    /**
     * The lower-case "set" follows the method name recorded in the signature,
     * requestsetWaitInPreparedStateTimeout. Renaming that method means changing the name string as
     * well as this field.
     */
    private static JoinPoint.StaticPart requestsetWaitInPreparedStateTimeoutJoinPoint;
    private static JoinPoint.StaticPart getWaitInPreparedStateTimeoutJoinPoint;
    private static JoinPoint.StaticPart getPreparedXaTransactionsXidsJoinPoint;
    private static JoinPoint.StaticPart commitRecoveredXaTransactionsXidsJoinPoint;
    private static JoinPoint.StaticPart rollbackRecoveredXaTransactionsXidsJoinPoint;
    private static JoinPoint.StaticPart forgetRecoveredXaTransactionsXidsJoinPoint;
    private static JoinPoint.StaticPart requestSetReadOnlyModeJoinPoint;
    private static JoinPoint.StaticPart requestInterruptLockWaitAndStatusJoinPoint;
    private static JoinPoint.StaticPart getUpdateTimeStampJoinPoint;
    private static JoinPoint.StaticPart requestWaitForTimeStampJoinPoint;
    private static JoinPoint.StaticPart requestCreateDatabaseJoinPoint;
    private static JoinPoint.StaticPart requestDeleteDatabaseJoinPoint;
    private static JoinPoint.StaticPart getDatabaseNamesJoinPoint;
    private static JoinPoint.StaticPart getLicenseKeyJoinPoint;
    private static JoinPoint.StaticPart getLoginTicketJoinPoint;
    private static JoinPoint.StaticPart hasDatabaseJoinPoint;
    private static JoinPoint.StaticPart requestSetSuperUserPasswordJoinPoint;
    private static JoinPoint.StaticPart requestSetLicenseKeyJoinPoint;
    private static JoinPoint.StaticPart doGetDatabaseJoinPoint;
    private static JoinPoint.StaticPart requestGetFileNameJoinPoint;
    private static JoinPoint.StaticPart requestMaxFileSizeJoinPoint;
    private static JoinPoint.StaticPart requestSetMaxFileSizeJoinPoint;
    private static JoinPoint.StaticPart addFileToSegmentInternalJoinPoint;
    private static JoinPoint.StaticPart getDefaultFileOfSegmentJoinPoint;
    private static JoinPoint.StaticPart requestGetFilesJoinPoint;
    private static JoinPoint.StaticPart requestFreeSpaceSegmentJoinPoint;
    private static JoinPoint.StaticPart deleteSegmentInternalJoinPoint;
    private static JoinPoint.StaticPart getSegmentIdJoinPoint;
    private static JoinPoint.StaticPart isTemporarySegmentJoinPoint;
    private static JoinPoint.StaticPart requestGetCurrentFileSizeJoinPoint;
    private static JoinPoint.StaticPart getKeepLogFilesJoinPoint;
    private static JoinPoint.StaticPart requestSetKeepLogFilesJoinPoint;
    private static JoinPoint.StaticPart requestBackupLibraryJoinPoint;
    /**
     * The fields for requestBackup1 and requestBackup2 describe two separate methods. The first
     * takes no arguments and returns an int, and the second takes five parameters and returns
     * void.
     */
    private static JoinPoint.StaticPart requestBackup1JoinPoint;
    private static JoinPoint.StaticPart requestBackup2JoinPoint;
    private static JoinPoint.StaticPart requestRegisterReplicatorJoinPoint;
    private static JoinPoint.StaticPart getReplicatorsJoinPoint;
    private static JoinPoint.StaticPart requestShutdownJoinPoint;
    private static JoinPoint.StaticPart requestSuspendDiskWritesJoinPoint;
    private static JoinPoint.StaticPart requestReconfigureReplicatorJoinPoint;
    private static JoinPoint.StaticPart doXaPrepareJoinPoint;
    private static JoinPoint.StaticPart requestPrintSessionInformationJoinPoint;
    private static JoinPoint.StaticPart retrieveSchemaVersionJoinPoint;

    // Creates the static join point descriptors for the traced method executions of this class.
    private static void initJoinPoints() {
        // The file name and class passed here become the source location of every static part made
        // below. The types named in the strings are resolved as Class objects in relation to this
        // class. Calling this method again replaces every field with a new descriptor object, so
        // any code that compares static parts by identity would no longer match the old ones.
        final Factory factory = new Factory("RemoteSession.java", RemoteSession.class);
        // The makeMethodSig arguments come in this order: modifiers as a hex string, method name,
        // declaring type, colon-separated parameter types, colon-separated parameter names,
        // colon-separated declared exceptions and return type. Here "2" is 0x2, Modifier.PRIVATE,
        // and the two empty strings record a method with no parameters. makeSJP pairs the
        // signature with the join point kind and with the int that is stored as its source
        // location.
        requestInitializeInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestInitializeInternal", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "boolean"), 233);
        // The declaring type is plain text, unlike the class literal given to the Factory. Moving
        // or renaming this class leaves these strings stale unless each one is edited.
        requestClearInterruptStatusJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestClearInterruptStatus", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "void"), 439);
        // Types and names pair up by position, so "long:int" with "ownerId:lockType" records
        // requestLock(long ownerId, int lockType). Both lists must hold the same number of
        // colon-separated entries, or the names shift onto the wrong types.
        requestLockJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestLock", "com.minetra.kernel.RemoteSession", "long:int", "ownerId:lockType", "java.io.IOException", "boolean"), 853);
        requestConcurrentIndexPokeNextIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexPokeNextId", "com.minetra.kernel.RemoteSession", "long:long:boolean", "rootpage:id:lockData", "java.io.IOException", "void"), 4278);
        // Array types use the JVM descriptor form, so the return type "[J" is long[].
        requestCreateConcurrentNamebaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCreateConcurrentNamebase", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "java.io.IOException", "[J"), 4304);
        requestConcurrentNamebaseGetCodeForNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebaseGetCodeForName", "com.minetra.kernel.RemoteSession", "long:java.lang.String:boolean", "rootpage:name:assignWhenMissing", "java.io.IOException", "int"), 4340);
        requestConcurrentNamebaseGetNameForCodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebaseGetNameForCode", "com.minetra.kernel.RemoteSession", "long:int", "rootpage:code", "java.io.IOException", "java.lang.String"), 4370);
        requestConcurrentNamebaseReleasePagesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebaseReleasePages", "com.minetra.kernel.RemoteSession", "long", "rootpage", "java.io.IOException", "void"), 4399);
        requestConcurrentNamebaseGetStoragePagesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebaseGetStoragePages", "com.minetra.kernel.RemoteSession", "long", "rootpage", "java.io.IOException", "int"), 4421);
        requestConcurrentNamebaseGetNumEntriesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebaseGetNumEntries", "com.minetra.kernel.RemoteSession", "long", "rootpage", "java.io.IOException", "int"), 4448);
        // "0" sets no modifier bits, which means package-private. The empty exception string
        // records a method without a throws clause.
        checkNamebaseOwnerPagesOwnerJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkNamebaseOwnerPagesOwner", "com.minetra.kernel.RemoteSession", "long:com.minetra.util.CCheckerPrintWriter:java.lang.String", "rootpage:pw:ownerName", "", "boolean"), 4505);
        checkConcurrentIndexPagesOwnerJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkConcurrentIndexPagesOwner", "com.minetra.kernel.RemoteSession", "long:com.minetra.util.CCheckerPrintWriter:java.lang.String", "rootpage:pw:ownerName", "", "boolean"), 4540);
        requestConcurrentNamebasePagesListJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebasePagesList", "com.minetra.kernel.RemoteSession", "long:java.util.List", "rootpage:pages", "java.io.IOException", "void"), 4607);
        requestFlushWritableJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestFlushWritable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.PageImpl:boolean", "pageImpl:updated", "java.io.IOException", "void"), 889);
        // "1" is 0x1, Modifier.PUBLIC. The three parameters are recorded by their fully qualified
        // names, including the BasicPagesList type from another package.
        markFreePagesListJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "markFreePagesList", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.kernel.DatabaseRef:com.minetra.core.util.BasicPagesList", "segm:dbRef:dbPagesList", "", "void"), 4628);
        markAdministrationPagesListJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "markAdministrationPagesList", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.kernel.DatabaseRef:com.minetra.core.util.BasicPagesList", "segm:dbRef:dbPagesList", "", "void"), 4633);
        hasRegisteredReplicatorJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "hasRegisteredReplicator", "com.minetra.kernel.RemoteSession", "", "", "", "boolean"), 4730);
        // An object array is written as "[L", the class name and ";", so this return type is
        // String[].
        getReplicationMasterAndIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getReplicationMasterAndId", "com.minetra.kernel.RemoteSession", "", "", "", "[Ljava.lang.String;"), 4742);
        requestStatisticsGetKeysJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestStatisticsGetKeys", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "java.util.Set"), 4767);
        requestGetStatisticJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetStatistic", "com.minetra.kernel.RemoteSession", "java.lang.String", "key", "java.io.IOException", "long"), 4784);
        requestSetStatisticJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetStatistic", "com.minetra.kernel.RemoteSession", "java.lang.String:long", "key:newValue", "java.io.IOException", "long"), 4826);
        requestClearStatisticsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestClearStatistics", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "void"), 4869);
        getStoreStackTraceInLockJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getStoreStackTraceInLock", "com.minetra.kernel.RemoteSession", "", "", "", "boolean"), 4900);
        requestSetStoreStackTraceInLockJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetStoreStackTraceInLock", "com.minetra.kernel.RemoteSession", "boolean", "storeStackTraceInLock", "java.io.IOException", "void"), 4911);
        // retrieveDatabaseRefForPageid is recorded as package-private with no declared exceptions.
        // Its single long parameter is named pageid.
        retrieveDatabaseRefForPageidJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "retrieveDatabaseRefForPageid", "com.minetra.kernel.RemoteSession", "long", "pageid", "", "com.minetra.kernel.DatabaseRef"), 919);
        requestSetSessionNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSessionName", "com.minetra.kernel.RemoteSession", "java.lang.String", "name", "java.io.IOException", "void"), 4958);
        requestCheckCleanlinessJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestCheckCleanliness", "com.minetra.kernel.RemoteSession", "boolean", "objectLevel", "", "void"), 4994);
        requestWaitForSegmentCleanerEmptyQueueJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestWaitForSegmentCleanerEmptyQueue", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 5006);
        requestExternalIndexUpdateNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexUpdateName", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.lucene.LIContext", "segment:liCtx", "java.io.IOException", "void"), 5133);
        requestExternalIndexCreationJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexCreation", "com.minetra.kernel.RemoteSession", "com.minetra.lucene.LIContext:java.lang.String:long", "liCtx:rootSegment:ownerid", "java.io.IOException", "void"), 5146);
        requestExternalIndexAddKeysJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexAddKeys", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.util.Collection:long:com.minetra.util.Range:boolean:int:com.minetra.lucene.LIContext", "segment:tree:nodeID:dateRange:noLogging:indexOptions:liCtx", "java.io.IOException", "void"), 5182);
        requestExternalIndexAddIndexJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexAddIndex", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.kernel.SegmentRef:com.minetra.lucene.LIContext:com.minetra.lucene.LIContext", "segment:segment2:liCtx:liCtx2", "java.io.IOException", "void"), 5215);
        requestExternalIndexCloseAllOnSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexCloseAllOnSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segmentRef", "java.io.IOException", "void"), 5242);
        // Nested types are written by their binary name with "$", as in
        // LineProtocol$ExternalIndexSecondaryCode. The dotted form would not name the nested
        // class.
        externalIndexOverloadedRequestJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "externalIndexOverloadedRequest", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.kernel.LineProtocol$ExternalIndexSecondaryCode:com.minetra.lucene.LIContext", "segment:b:liCtx", "", "long"), 5396);
        // Eleven parameter types are matched by position against eleven names. A parameter added
        // to the method has to go into both lists at the same position, or every later name
        // describes the wrong argument.
        requestExecuteExternalIndexQueryJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExecuteExternalIndexQuery", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean:boolean:java.util.List:java.util.List:java.util.List:int:com.minetra.lucene.interfaces.ExternalOptimizerDebugIf:boolean:com.minetra.lucene.LIContext:com.minetra.util.Range", "segment:requiresScore:orderByScore:conditions:clauses:indexPathsValues:resultsWindowSize:debug:needParallelism:liCtx:dateRange", "java.io.IOException", "com.minetra.core.index.OidWithScoreCloseableIterator"), 5472);
        requestGetSegmentsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:boolean", "database:onlyAttachedAndUsable", "", "com.minetra.util.interfaces.IterableIterator"), 977);
        requestIndexNextValueWithScoreJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIndexNextValueWithScore", "com.minetra.kernel.RemoteSession", "int:boolean", "id:needScore", "java.io.IOException", "com.minetra.kernel.RemoteIndexQueryIterator$Values"), 5538);
        requestCloseIteratorJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestCloseIterator", "com.minetra.kernel.RemoteSession", "int", "id", "java.io.IOException", "void"), 5582);
        requestExternalIndexRemoveKeysJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestExternalIndexRemoveKeys", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.util.Collection:long:int:com.minetra.lucene.LIContext", "segment:tree:value:indexOptions:liCtx", "java.io.IOException", "void"), 5593);
        requestExternalIndexSetFinalMergeScheduleJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexSetFinalMergeSchedule", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String:com.minetra.lucene.LIContext", "segment:schedule:liCtx", "java.io.IOException", "void"), 5665);
        requestExternalIndexSetFinalMergeNoLoggingJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexSetFinalMergeNoLogging", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.lucene.LIContext:com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf$MergeLoggingOptions", "segment:liCtx:value", "java.io.IOException", "void"), 5704);
        requestExternalIndexAskRequestJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestExternalIndexAskRequest", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String:java.lang.Object:com.minetra.lucene.LIContext:boolean", "segment:path:request:liCtx:checkConsistency", "java.io.IOException", "void"), 5718);
        requestExternalIndexConfigJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestExternalIndexConfig", "com.minetra.kernel.RemoteSession", "com.minetra.lucene.LIContext", "liCtx", "java.io.IOException", "com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf"), 5735);
        requestExternalIndexRemoveSubpathJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexRemoveSubpath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String:com.minetra.lucene.LIContext:boolean", "segment:path:liCtx:checkConsistency", "java.io.IOException", "void"), 5752);
        requestExternalIndexSetConcurrentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexSetConcurrent", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.lucene.LIContext:boolean", "segment:liCtx:isConcurrent", "java.io.IOException", "void"), 5767);
        requestExternalIndexIsCorruptJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexIsCorrupt", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.lucene.LIContext", "segment:liCtx", "java.io.IOException", "boolean"), 5793);
        getReservedSegmentsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getReservedSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef", "database", "", "com.minetra.util.interfaces.IterableIterator"), 1002);
        requestLibraryIndexStatisticsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestLibraryIndexStatistics", "com.minetra.kernel.RemoteSession", "java.lang.String:boolean:boolean:java.util.List:com.minetra.util.CCheckerPrintWriter", "path:recursive:allEntries:statisticsOptionsWithParams:printWriter", "", "void"), 5855);
        requestRepairStatisticsIndexActionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRepairStatisticsIndexAction", "com.minetra.kernel.RemoteSession", "java.lang.Object:long:java.util.Map:boolean:com.minetra.util.CCheckerPrintWriter:com.minetra.lucene.LIContext", "option:blackLists:params:repair:pw:liCtx", "java.io.IOException", "void"), 5895);
        requestExternalIndexCheckConsistencyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexCheckConsistency", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.util.Set:com.minetra.util.CCheckerPrintWriter:int:boolean:com.minetra.lucene.LIContext", "segment:acceptedNodeTypes:pw:indexOptions:basicCheck:liCtx", "java.io.IOException", "boolean"), 5925);
        requestSetSegmentUsageJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSegmentUsage", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage", "segment:usage", "", "void"), 5953);
        requestSetSegmentStateJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSegmentState", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.core.interfaces.MinetraSegmentIf$SegmentState", "segment:state", "", "void"), 5985);
        getSegmentUsageJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getSegmentUsage", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage"), 6017);
        requestGetDetachableLibraryPageIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetDetachableLibraryPageId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "java.io.IOException", "long"), 6044);
        requestIsEmptyAndLuceneIndexDeletedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIsEmptyAndLuceneIndexDeleted", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "java.io.IOException", "boolean"), 6081);
        requestSetDetachableLibraryPageIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetDetachableLibraryPageId", "com.minetra.kernel.RemoteSession", "long:boolean", "pageid:inNewTransaction", "java.io.IOException", "void"), 6108);
        requestUpgradeSegmentRefIfNecessaryJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestUpgradeSegmentRefIfNecessary", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean", "segment:newSession", "java.io.IOException", "void"), 6121);
        requestRemoveReservedSegmentsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRemoveReservedSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.lang.String:boolean", "database:libraryPath:returnSegments", "", "java.util.Collection"), 1039);
        requestDetachSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestDetachSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean", "segment:isDetachPoint", "", "void"), 6134);
        requestAttachSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestAttachSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean:boolean:boolean:java.lang.String", "segment:requireDetachPoint:alreadyDetached:forced:binding", "", "java.lang.String"), 6159);
        getSegmentStateJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getSegmentState", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentState"), 6207);
        getBindingNodeForSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getBindingNodeForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "", "java.lang.String"), 6223);
        getBindingNodesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getBindingNodes", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "", "java.util.Collection"), 6240);
        requestChangeBindingForSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestChangeBindingForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String", "segment:nodeName", "", "void"), 6261);
        requestAddBindingForSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestAddBindingForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String", "segment:nodeName", "", "void"), 6293);
        requestRemoveBindingForSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestRemoveBindingForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String", "segment:nodeName", "", "void"), 6325);
        requestResumeNewReadOnlyTransactionsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestResumeNewReadOnlyTransactions", "com.minetra.kernel.RemoteSession", "long:java.lang.String", "transactionId:detachPoint", "java.io.IOException", "void"), 6386);
        requestSuspendNewReadOnlyTransactionsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSuspendNewReadOnlyTransactions", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "void"), 6417);
        requestGetSegmentListIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetSegmentListId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "java.io.IOException", "long"), 1085);
        requestSwitchLogInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSwitchLogInternal", "com.minetra.kernel.RemoteSession", "long", "lsn", "java.io.IOException", "void"), 6448);
        requestAddressForNodeInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAddressForNodeInternal", "com.minetra.kernel.RemoteSession", "java.lang.String:boolean", "nodeName:ssl", "java.io.IOException", "java.lang.String"), 6480);
        requestSegmentAccessInfoInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSegmentAccessInfoInternal", "com.minetra.kernel.RemoteSession", "int:com.minetra.kernel.SegmentRef", "fileid:segmentRef", "java.io.IOException", "com.minetra.kernel.SegmentAccessInfo"), 6509);
        requestNodeNameSetJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestNodeNameSet", "com.minetra.kernel.RemoteSession", "", "", "", "java.util.Set"), 6579);
        requestBeginSubTransactionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestBeginSubTransaction", "com.minetra.kernel.RemoteSession", "java.lang.String", "node", "java.io.IOException", "long"), 6688);
        requestSyncBootstrapJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSyncBootstrap", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 6809);
        // The second parameter is Integer[], not int[]. The boxed element type is spelled out as
        // "[Ljava.lang.Integer;", while a primitive int array would be "[I".
        requestSyncBootstrapLogDirsUnusableJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSyncBootstrapLogDirsUnusable", "com.minetra.kernel.RemoteSession", "java.lang.String:[Ljava.lang.Integer;", "nodeName:dirs", "", "void"), 6820);
        requestGetCheckpointDataJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestGetCheckpointData", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "com.minetra.kernel.CheckpointData"), 6841);
        requestGetNextLSNJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestGetNextLSN", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "long"), 6874);
        requestGetGloballyOldestUndoLSNJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetGloballyOldestUndoLSN", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "long"), 6916);
        getAllLibrariesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAllLibraries", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.lang.String", "database:nodeName", "", "java.util.Collection"), 1103);
        requestGetOldestUndoLSNForSetJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetOldestUndoLSNForSet", "com.minetra.kernel.RemoteSession", "com.minetra.core.util.AbstractObjectId", "setId", "java.io.IOException", "long"), 6945);
        requestAddTransactionToSetJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAddTransactionToSet", "com.minetra.kernel.RemoteSession", "com.minetra.core.util.AbstractObjectId", "setId", "java.io.IOException", "void"), 6991);
        requestTruncateLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestTruncateLog", "com.minetra.kernel.RemoteSession", "long", "truncateLSN", "java.io.IOException", "void"), 7023);
        requestForceLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestForceLog", "com.minetra.kernel.RemoteSession", "long", "lsn", "java.io.IOException", "void"), 7052);
        requestAddNodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAddNode", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:int:com.minetra.core.interfaces.MinetraLogConfigurationIf", "nodeName:host:port:logConfig", "", "void"), 7235);
        requestRemoveNodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRemoveNode", "com.minetra.kernel.RemoteSession", "java.lang.String", "nodeName", "", "void"), 7281);
        requestManageNodeLogPathJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestManageNodeLogPath", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:int", "nodeName:logPath:mode", "", "void"), 7354);
        getNodeLogPathsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getNodeLogPaths", "com.minetra.kernel.RemoteSession", "java.lang.String:int", "nodeName:mode", "", "java.util.List"), 7380);
        requestUpdateNodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestUpdateNode", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:int:java.lang.String", "nodeName:host:port:logPath", "", "void"), 7403);
        getAllNodeServerInfoJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getAllNodeServerInfo", "com.minetra.kernel.RemoteSession", "", "", "", "java.util.List"), 7442);
        getDatabaseNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getDatabaseName", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef", "database", "", "java.lang.String"), 1131);
        requestCheckAndSetUsageForLibraryCreationJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCheckAndSetUsageForLibraryCreation", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean:boolean:boolean:boolean:boolean:java.lang.String", "segment:detachable:isParentDetachable:isParentOnDetachableSeg:inParent:notInAncestor:parentSegId", "java.io.IOException", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage"), 7537);
        requestCheckAndSetUsageForChildSegmentSettingJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCheckAndSetUsageForChildSegmentSetting", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean:boolean:boolean:boolean:boolean:java.lang.String", "segment:detachable:isOnDetachableSeg:inSelf:hasAncestor:inAncestor:parentId", "java.io.IOException", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage"), 7601);
        getLibraryPathJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getLibraryPath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "", "java.lang.String"), 7663);
        requestSetLibraryPathJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetLibraryPath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String", "segment:libraryPath", "", "void"), 7692);
        getLibraryIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getLibraryId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "", "long"), 7709);
        requestSetLibraryIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetLibraryId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:long", "segment:libraryId", "", "void"), 7738);
        setDebugModeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "setDebugMode", "com.minetra.kernel.RemoteSession", "boolean", "value", "", "void"), 7751);
        createCheckpointJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "createCheckpoint", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 7762);
        destroyCheckpointerJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "destroyCheckpointer", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 7767);
        // Parameter types are recorded in erased form, so Set and HashMap carry no type arguments.
        // The declared type is HashMap, not Map, because that is the type the method signature
        // uses.
        checkLibraryConsistencyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkLibraryConsistency", "com.minetra.kernel.RemoteSession", "com.minetra.dom.interfaces.MinetraLibraryIf:com.minetra.kernel.DatabaseRef:java.util.Set:java.util.HashMap", "lib:database:checkOptions:printWriters", "", "com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf$ConsistencyCheckerResult"), 7780);
        renameDatabaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "renameDatabase", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.lang.String", "database:newDatabaseName", "", "void"), 1149);
        checkDatabaseConsistencyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkDatabaseConsistency", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.util.Set:java.util.HashMap", "database:checkOptions:printWriters", "", "com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf$ConsistencyCheckerResult"), 7804);
        checkSegmentAdministrationStructuresJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkSegmentAdministrationStructures", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.lang.String:com.minetra.util.CCheckerPrintWriter", "database:segmId:pw", "", "boolean"), 7861);
        requestCorruptSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCorruptSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.lang.String:com.minetra.kernel.Segment$SegmentCorruptionType:java.lang.Object", "database:segmId:corruptionType:param", "", "void"), 7905);
        isTreeSegmentQueueEmptyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "isTreeSegmentQueueEmpty", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.lang.String", "database:segmId", "", "boolean"), 7921);
        requestSkipWritableCheckJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSkipWritableCheck", "com.minetra.kernel.RemoteSession", "boolean", "skip", "java.io.IOException", "void"), 7951);
        isSegmentUsableJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isSegmentUsable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.RemoteSegmentRef", "segment", "", "boolean"), 8001);
        requestSetSegmentUsableJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSegmentUsable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.RemoteSegmentRef:boolean", "segment:usable", "", "void"), 8037);
        getAllUnusableLibrariesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAllUnusableLibraries", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef", "database", "", "java.util.Collection"), 8058);
        requestAllUnusableLuceneIndexesOnNodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAllUnusableLuceneIndexesOnNode", "com.minetra.kernel.RemoteSession", "java.util.Collection", "infos", "", "void"), 8096);
        requestSetExternalIndexStateJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetExternalIndexState", "com.minetra.kernel.RemoteSession", "java.util.Collection:com.minetra.core.interfaces.MinetraSegmentIf$SegmentState:java.util.Map", "segments:newState:oldStates", "", "void"), 8127);
        requestReinitializeInterruptStatusJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestReinitializeInterruptStatus", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "void"), 444);
        doBeginJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "doBegin", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 1347);
        requestCloseExternalIndexesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCloseExternalIndexes", "com.minetra.kernel.RemoteSession", "java.util.Collection:java.lang.String:java.lang.String", "segments:include:exclude", "", "void"), 8165);
        // The return type is recorded as the raw Guava Multimap. Its key and value types do not
        // appear in the signature.
        upgradeExternalIndexesDuringAttachJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "upgradeExternalIndexesDuringAttach", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:java.util.Set", "node:database:segments", "", "com.google.common.collect.Multimap"), 8219);
        requestSegmentIsEmptyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSegmentIsEmpty", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean", "segment:processInSC", "java.io.IOException", "boolean"), 8292);
        isSegmentReservedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isSegmentReserved", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.RemoteSegmentRef", "segment", "", "boolean"), 8310);
        getDatabasePageByDbNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getDatabasePageByDbName", "com.minetra.kernel.RemoteSession", "java.lang.String", "dbName", "", "long"), 8366);
        getAllDetachableRootDescendantsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAllDetachableRootDescendants", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "", "java.util.Collection"), 8383);
        requestSetBackupsInProgressJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetBackupsInProgress", "com.minetra.kernel.RemoteSession", "boolean", "increase", "java.io.IOException", "void"), 8460);
        requestErrorChannelIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestErrorChannelId", "com.minetra.kernel.RemoteSession", "", "", "", "int"), 8471);
        requestSetSegmentPagesMapJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSegmentPagesMap", "com.minetra.kernel.RemoteSession", "java.lang.String:com.minetra.kernel.Page:boolean", "segId:p:add", "java.io.IOException", "void"), 8529);
        requestIsRepairModeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIsRepairMode", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "boolean"), 8664);
        // Primitive parameter and return types are written as their keywords, here "boolean:int"
        // returning "long".
        doCheckpointInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "doCheckpointInternal", "com.minetra.kernel.RemoteSession", "boolean:int", "downgradeLocks:commitOption", "", "long"), 1385);
        requestCloseErrorChannelJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCloseErrorChannel", "com.minetra.kernel.RemoteSession", "int", "channelId", "java.io.IOException", "void"), 8675);
        requestGetTicketParaphraseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetTicketParaphrase", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "java.lang.String"), 8686);
        requestGetEncryptedSuperUserPasswordJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetEncryptedSuperUserPassword", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "java.lang.String"), 8697);
        requestGetNamebaseCacheGenerationJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetNamebaseCacheGeneration", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "int"), 8708);
        requestIndexInConstructionUpdateToBackLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestIndexInConstructionUpdateToBackLog", "com.minetra.kernel.RemoteSession", "long:long:com.minetra.core.index.MinetraIndexInConstruction$InConstructionChange:byte", "iicPageSlot:lcPageSlot:change:nodeType", "java.io.IOException", "void"), 8738);
        requestIndexInConstructionGetBackLogCountJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIndexInConstructionGetBackLogCount", "com.minetra.kernel.RemoteSession", "long:boolean", "iicPageSlot:oldestOnly", "java.io.IOException", "long"), 8766);
        requestIndexInConstructionGetNodesToIndexCountJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIndexInConstructionGetNodesToIndexCount", "com.minetra.kernel.RemoteSession", "long", "iicPageSlot", "java.io.IOException", "long"), 8798);
        requestIndexInConstructionGetNextBatchJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestIndexInConstructionGetNextBatch", "com.minetra.kernel.RemoteSession", "long:int", "iicPageSlot:n", "java.io.IOException", "java.util.List"), 8831);
        requestIndexInConstructionReleaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestIndexInConstructionRelease", "com.minetra.kernel.RemoteSession", "long", "iicPageSlot", "java.io.IOException", "void"), 8868);
        requestSegListCacheKeyExistsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSegListCacheKeyExists", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.LineProtocol$SegmentListCacheTypeCode:java.lang.String", "type:key", "", "boolean"), 8879);
        requestCommitTransactionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCommitTransaction", "com.minetra.kernel.RemoteSession", "int", "commitOption", "java.io.IOException", "void"), 1450);
        requestSegListCacheFetchJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSegListCacheFetch", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.LineProtocol$SegmentListCacheTypeCode:java.lang.String", "type:key", "", "java.util.Collection"), 8910);
        // The modifier string is read as hexadecimal, so "80" is 0x80 (128 decimal). That is the
        // bit java.lang.reflect.Modifier calls TRANSIENT, which on a method marks varargs.
        // Together with the trailing "[Ljava.lang.String;" parameter, this records
        // requestSegListCacheUpdate as a package-private varargs method. Writing "128" instead
        // would be read as 0x128, which is NATIVE, SYNCHRONIZED and STATIC together.
        requestSegListCacheUpdateJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("80", "requestSegListCacheUpdate", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.LineProtocol$SegmentListCacheUpdateCode:java.lang.String:[Ljava.lang.String;", "op:key:ids", "", "void"), 8950);
        requestSegListCacheFindKeyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSegListCacheFindKey", "com.minetra.kernel.RemoteSession", "java.lang.String", "value", "", "java.lang.String"), 8980);
        requestLibraryChangeSegmentsLibraryPathJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestLibraryChangeSegmentsLibraryPath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.util.Collection", "dbRef:changeList", "", "void"), 9159);
        requestLibrarySetSegmentsLibraryIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestLibrarySetSegmentsLibraryId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.util.Collection", "dbRef:changeList", "", "void"), 9192);
        requestDetachSegmentsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestDetachSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.util.Collection", "dbRef:list", "", "void"), 9224);
        requestExternalIndexIsCompressionMappingMergeableJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexIsCompressionMappingMergeable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:long", "segmentRef:compressMap", "java.io.IOException", "boolean"), 9258);
        requestRegisterModifiedSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRegisterModifiedSegment", "com.minetra.kernel.RemoteSession", "java.lang.String:com.minetra.core.interfaces.MinetraSegmentIf$SegmentState", "segmentId:previousSegmentState", "", "void"), 9281);
        closeSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "closeSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String", "segment:nodeName", "", "void"), 9359);
        requestAttachSegmentForMoveJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAttachSegmentForMove", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean", "segment:detachPoint", "", "void"), 9376);
        requestRollbackTransactionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRollbackTransaction", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "void"), 1462);
        requestMoveSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestMoveSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String:java.lang.String", "segment:targetDatabaseName:newSegmentId", "", "void"), 9408);
        requestSwitchOffLibraryLoggingJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSwitchOffLibraryLogging", "com.minetra.kernel.RemoteSession", "com.minetra.dom.interfaces.MinetraLibraryIf", "library", "", "void"), 9451);
        requestEnableStatisticsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestEnableStatistics", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:boolean", "sessionContext:category:enable", "", "void"), 9472);
        requestServerVersionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestServerVersion", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "java.lang.String"), 9503);
        // "[I" is int[], so gid is recorded as an array while uid is a single int. The two
        // trailing booleans are written by their primitive keyword.
        requestSetPrimaryDatabaseAndUserJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetPrimaryDatabaseAndUser", "com.minetra.kernel.RemoteSession", "long:int:[I:boolean:boolean", "dbPage:uid:gid:system:inTransaction", "", "void"), 9514);
        endIndexPluginSessionsRemoteJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "endIndexPluginSessionsRemote", "com.minetra.kernel.RemoteSession", "boolean", "commit", "", "void"), 1521);
        // Platform types from outside this codebase, such as
        // javax.security.auth.callback.CallbackHandler, must also be written in full.
        doJaasConnectJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "doJaasConnect", "com.minetra.kernel.RemoteSession", "java.lang.String:javax.security.auth.callback.CallbackHandler", "databaseName:callbackHandler", "", "java.lang.String"), 1554);
        createSegmentInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createSegmentInternal", "com.minetra.kernel.RemoteSession", "java.lang.String:com.minetra.kernel.DatabaseRef:java.lang.String:java.lang.String:long:int", "nodeName:database:segmentId:path:maxSize:segmType", "", "com.minetra.kernel.SegmentRef"), 1645);
        createTemporaryDataSegmentInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createTemporaryDataSegmentInternal", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseRef:java.lang.String:java.lang.String:long", "database:segmentId:path:maxSize", "", "com.minetra.kernel.SegmentRef"), 1704);
        requestCloneSessionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCloneSession", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.Connection", "sourceConnection", "java.io.IOException", "com.minetra.util.Pair"), 1769);
        getWaitOptionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getWaitOption", "com.minetra.kernel.RemoteSession", "", "", "", "int"), 1795);
        retrievePageSizeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "retrievePageSize", "com.minetra.kernel.RemoteSession", "", "", "", "int"), 449);
        requestSetWaitOptionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetWaitOption", "com.minetra.kernel.RemoteSession", "int", "option", "java.io.IOException", "void"), 1807);
        requestSetXaOptionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetXaOption", "com.minetra.kernel.RemoteSession", "boolean", "option", "java.io.IOException", "void"), 1858);
        getXaOptionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getXaOption", "com.minetra.kernel.RemoteSession", "", "", "", "boolean"), 1895);
        requestsetWaitInPreparedStateTimeoutJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestsetWaitInPreparedStateTimeout", "com.minetra.kernel.RemoteSession", "long", "timeout", "java.io.IOException", "void"), 1906);
        getWaitInPreparedStateTimeoutJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getWaitInPreparedStateTimeout", "com.minetra.kernel.RemoteSession", "", "", "", "long"), 1956);
        // "[Ljavax.transaction.xa.Xid;" records an Xid[] return value.
        getPreparedXaTransactionsXidsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getPreparedXaTransactionsXids", "com.minetra.kernel.RemoteSession", "", "", "", "[Ljavax.transaction.xa.Xid;"), 1967);
        commitRecoveredXaTransactionsXidsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "commitRecoveredXaTransactionsXids", "com.minetra.kernel.RemoteSession", "javax.transaction.xa.Xid", "xid", "", "com.minetra.util.Pair"), 2033);
        rollbackRecoveredXaTransactionsXidsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "rollbackRecoveredXaTransactionsXids", "com.minetra.kernel.RemoteSession", "javax.transaction.xa.Xid", "xid", "", "com.minetra.util.Pair"), 2038);
        forgetRecoveredXaTransactionsXidsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "forgetRecoveredXaTransactionsXids", "com.minetra.kernel.RemoteSession", "javax.transaction.xa.Xid", "xid", "", "com.minetra.util.Pair"), 2043);
        requestSetReadOnlyModeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetReadOnlyMode", "com.minetra.kernel.RemoteSession", "boolean", "mode", "java.io.IOException", "boolean"), 2048);
        requestAuthenticateJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAuthenticate", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:java.lang.String:boolean:boolean:boolean", "userName:password:databaseName:authSession:prechecked:secondaryDatabase", "java.io.IOException", "void"), 460);
        requestInterruptLockWaitAndStatusJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestInterruptLockWaitAndStatus", "com.minetra.kernel.RemoteSession", "java.net.SocketAddress", "address", "java.io.IOException", "void"), 2131);
        getUpdateTimeStampJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getUpdateTimeStamp", "com.minetra.kernel.RemoteSession", "", "", "", "com.minetra.core.interfaces.MinetraSessionIf$TimeStamp"), 2168);
        requestWaitForTimeStampJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestWaitForTimeStamp", "com.minetra.kernel.RemoteSession", "long:long", "lsn:timeout", "java.io.IOException", "boolean"), 2190);
        requestCreateDatabaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestCreateDatabase", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:java.lang.String:long:java.util.Set", "databaseName:dbaPassword:path:maxSize:options", "", "com.minetra.kernel.DatabaseRef"), 2237);
        requestDeleteDatabaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestDeleteDatabase", "com.minetra.kernel.RemoteSession", "java.lang.String", "databaseName", "", "long"), 2277);
        getDatabaseNamesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getDatabaseNames", "com.minetra.kernel.RemoteSession", "", "", "", "com.minetra.util.interfaces.IterableIterator"), 2307);
        getLicenseKeyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getLicenseKey", "com.minetra.kernel.RemoteSession", "", "", "", "java.lang.String"), 2324);
        getLoginTicketJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getLoginTicket", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:long:boolean", "userName:dbName:expirationInterval:secondaryDatabase", "", "java.lang.String"), 2336);
        hasDatabaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "hasDatabase", "com.minetra.kernel.RemoteSession", "java.lang.String", "name", "", "boolean"), 2363);
        requestSetSuperUserPasswordJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSetSuperUserPassword", "com.minetra.kernel.RemoteSession", "java.lang.String", "newPassword", "", "java.lang.String"), 2379);
        requestAllocateOwnerJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAllocateOwner", "com.minetra.kernel.RemoteSession", "long:java.lang.Long:boolean", "ownerId:objectId:temporaryPage", "java.io.IOException", "long"), 599);
        requestSetLicenseKeyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSetLicenseKey", "com.minetra.kernel.RemoteSession", "java.lang.String", "key", "", "void"), 2434);
        doGetDatabaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "doGetDatabase", "com.minetra.kernel.RemoteSession", "java.lang.String", "name", "", "com.minetra.kernel.DatabaseRef"), 2458);
        requestGetFileNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetFileName", "com.minetra.kernel.RemoteSession", "long:boolean", "pageid:path", "java.io.IOException", "java.lang.String"), 2486);
        requestMaxFileSizeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestMaxFileSize", "com.minetra.kernel.RemoteSession", "long", "pageid", "java.io.IOException", "long"), 2514);
        requestSetMaxFileSizeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetMaxFileSize", "com.minetra.kernel.RemoteSession", "long:long", "pageid:maxSize", "java.io.IOException", "void"), 2542);
        addFileToSegmentInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addFileToSegmentInternal", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String:long", "segment:path:maxSize", "", "long"), 2574);
        getDefaultFileOfSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getDefaultFileOfSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "", "com.minetra.kernel.DatafileRef"), 2597);
        requestGetFilesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetFiles", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "java.io.IOException", "com.minetra.util.interfaces.IterableIterator"), 2630);
        requestFreeSpaceSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestFreeSpaceSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "java.io.IOException", "long"), 2664);
        deleteSegmentInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deleteSegmentInternal", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean:boolean:boolean", "segment:force:reserve:checkAdmin", "", "void"), 2700);
        requestAllocateSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAllocateSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:boolean", "segmentRef:temporaryPage", "java.io.IOException", "long"), 633);
        getSegmentIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getSegmentId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "", "java.lang.String"), 2715);
        isTemporarySegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "isTemporarySegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef", "segment", "", "boolean"), 2731);
        requestGetCurrentFileSizeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetCurrentFileSize", "com.minetra.kernel.RemoteSession", "long", "pageid", "java.io.IOException", "long"), 2758);
        getKeepLogFilesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getKeepLogFiles", "com.minetra.kernel.RemoteSession", "", "", "", "boolean"), 2775);
        requestSetKeepLogFilesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSetKeepLogFiles", "com.minetra.kernel.RemoteSession", "boolean", "keepLogFiles", "", "void"), 2786);
        // This method declares one checked exception. Several exceptions would be separated by
        // colons, in the same way as the parameter lists.
        requestBackupLibraryJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestBackupLibrary", "com.minetra.kernel.RemoteSession", "java.util.Collection:java.nio.channels.WritableByteChannel:int:java.net.Socket", "libraries:out:id:backupSocket", "java.io.IOException", "void"), 2847);
        requestBackup1JoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestBackup1", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "int"), 2928);
        requestBackup2JoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestBackup2", "com.minetra.kernel.RemoteSession", "java.nio.channels.WritableByteChannel:int:java.util.Collection:int:java.net.Socket", "out:options:rootSegsToSkip:id:backupSocket", "java.io.IOException", "void"), 2991);
        requestRegisterReplicatorJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRegisterReplicator", "com.minetra.kernel.RemoteSession", "boolean:java.lang.String", "register:id", "", "void"), 3038);
        getReplicatorsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getReplicators", "com.minetra.kernel.RemoteSession", "", "", "", "com.minetra.util.interfaces.IterableIterator"), 3059);
        requestReleaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRelease", "com.minetra.kernel.RemoteSession", "long", "id", "java.io.IOException", "void"), 664);
        requestShutdownJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestShutdown", "com.minetra.kernel.RemoteSession", "[Ljava.lang.String;", "replicatorIds", "", "void"), 3083);
        requestSuspendDiskWritesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSuspendDiskWrites", "com.minetra.kernel.RemoteSession", "boolean:int", "suspend:options", "java.io.IOException", "void"), 3125);
        requestReconfigureReplicatorJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestReconfigureReplicator", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String", "master:replicatorId", "java.io.IOException", "void"), 3185);
        doXaPrepareJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "doXaPrepare", "com.minetra.kernel.RemoteSession", "javax.transaction.xa.Xid", "xid", "", "int"), 3223);
        // "[B" is byte[], the return type of requestPrintSessionInformation.
        requestPrintSessionInformationJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestPrintSessionInformation", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "[B"), 3246);
        retrieveSchemaVersionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "retrieveSchemaVersion", "com.minetra.kernel.RemoteSession", "", "", "", "java.lang.String"), 3299);
        getMaxOpenDataFilesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getMaxOpenDataFiles", "com.minetra.kernel.RemoteSession", "", "", "", "int"), 3310);
        requestSetMaxOpenDataFilesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetMaxOpenDataFiles", "com.minetra.kernel.RemoteSession", "int", "numFiles", "java.io.IOException", "void"), 3321);
        usesJavaAuthenticationJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "usesJavaAuthentication", "com.minetra.kernel.RemoteSession", "", "", "", "boolean"), 3362);
        requestGetRemoteConnectionsAtServerJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetRemoteConnectionsAtServer", "com.minetra.kernel.RemoteSession", "java.util.List", "result", "java.io.IOException", "void"), 3373);
        requestReadPageJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestReadPage", "com.minetra.kernel.RemoteSession", "long:int", "pageid:lockType", "java.io.IOException", "com.minetra.kernel.PageImpl"), 695);
        requestCloseRemoteConnectionAtServerJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCloseRemoteConnectionAtServer", "com.minetra.kernel.RemoteSession", "java.net.SocketAddress", "address", "java.io.IOException", "boolean"), 3415);
        requestCreateConcurrentIndexJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCreateConcurrentIndex", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:int:int:boolean", "segment:valuesize:options:lockData", "java.io.IOException", "long"), 3500);
        requestCreateExternalIndexStructuresJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCreateExternalIndexStructures", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:com.minetra.core.index.ExternalIndex$ExternalStructureType:com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf:java.util.UUID", "segment:type:config:uuid", "java.io.IOException", "long"), 3520);
        requestCreateLuceneIndexStorageLayoutJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCreateLuceneIndexStorageLayout", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentRef:java.lang.String:java.lang.String:java.util.List:int", "segment:liName:tempFilesPath:paths:useFinalIndexesNum", "java.io.IOException", "java.util.List"), 3541);
        // The searchKey parameter "[B" is byte[], while valuesize stays a plain int.
        requestConcurrentIndexAddJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexAdd", "com.minetra.kernel.RemoteSession", "long:[B:boolean:int", "rootpage:searchKey:lockData:valuesize", "java.io.IOException", "void"), 3606);
        requestConcurrentIndexAddIndexJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexAddIndex", "com.minetra.kernel.RemoteSession", "long:long:boolean", "rootpage:indexToAddRootPage:lockData", "java.io.IOException", "void"), 3622);
        requestConcurrentIndexRemoveJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexRemove", "com.minetra.kernel.RemoteSession", "long:[B:boolean", "rootpage:searchKey:lockData", "java.io.IOException", "boolean"), 3648);
        requestCountNumberOfKeysInConcurrentIndexJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestCountNumberOfKeysInConcurrentIndex", "com.minetra.kernel.RemoteSession", "long:boolean", "rootpage:lockData", "java.io.IOException", "long"), 3680);
        requestConcurrentIndexGetKeysInRangeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexGetKeysInRange", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.ConcurrentIndexRefKeyIterator:long:[B:boolean:boolean:boolean:boolean:com.minetra.util.Range", "iterator:rootpage:startKey:startPrefix:startExclusive:descending:lockData:dateRange", "java.io.IOException", "void"), 3714);
        requestConcurrentIndexNextKeyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexNextKey", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.ConcurrentIndexRefKeyIterator", "iterator", "java.io.IOException", "void"), 3756);
        requestCheckPageJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCheckPage", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.PageImpl:long:int", "p:pageid:lockType", "java.io.IOException", "com.minetra.kernel.PageImpl"), 713);
        requestConcurrentIndexLookupJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexLookup", "com.minetra.kernel.RemoteSession", "long:[B:boolean:int:boolean:com.minetra.util.Range", "rootpage:key:textlength:lockType:lockData:dateRange", "java.io.IOException", "com.minetra.core.index.OidWithLengthIterator"), 3788);
        // Library types such as Guava's Predicate appear as raw, fully qualified names, just like
        // the project's own types.
        requestConcurrentIndexFullTextSearchJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexFullTextSearch", "com.minetra.kernel.RemoteSession", "long:java.util.List:com.minetra.core.index.fts.FullTextQuery:java.util.List:int:com.google.common.base.Predicate:long:boolean:com.minetra.util.Range", "rootpage:keyTypeList:query:fixedKeys:ftiIndex:filter:numberOfIndexedValues:lockData:dateRange", "java.io.IOException", "com.minetra.core.index.OidWithScoreIterator"), 3851);
        requestConcurrentIndexNextValueJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexNextValue", "com.minetra.kernel.RemoteSession", "int:boolean", "id:hasTextlength", "java.io.IOException", "com.minetra.util.Pair"), 4026);
        requestConcurrentIndexWaitForFirstNodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexWaitForFirstNode", "com.minetra.kernel.RemoteSession", "long:int:long:boolean:com.minetra.util.Range", "rootpage:lockType:timeout:lockData:dateRange", "java.io.IOException", "long"), 4069);
        requestConcurrentIndexGetStatisticsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexGetStatistics", "com.minetra.kernel.RemoteSession", "long:boolean", "rootpage:lockData", "java.io.IOException", "[J"), 4101);
        requestConcurrentIndexGetStoragePagesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexGetStoragePages", "com.minetra.kernel.RemoteSession", "long:boolean", "rootpage:lockData", "java.io.IOException", "long"), 4133);
        requestConcurrentIndexReleasePagesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexReleasePages", "com.minetra.kernel.RemoteSession", "long:boolean", "rootpage:lockData", "java.io.IOException", "void"), 4162);
        requestConcurrentIndexPagesListJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexPagesList", "com.minetra.kernel.RemoteSession", "long:boolean", "rootpage:lockData", "java.io.IOException", "java.util.List"), 4186);
        requestConcurrentIndexGetNextIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexGetNextId", "com.minetra.kernel.RemoteSession", "long:boolean", "rootpage:lockData", "java.io.IOException", "long"), 4220);
        requestConcurrentIndexPeekNextIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexPeekNextId", "com.minetra.kernel.RemoteSession", "long:boolean", "rootpage:lockData", "java.io.IOException", "long"), 4249);
    }
}
