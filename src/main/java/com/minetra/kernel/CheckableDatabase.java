package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.MinetraException;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides methods for database consistency check.
 * @minetra.desc 数据库一致性检查。
 */

public abstract class CheckableDatabase implements CorruptionReporter
{
    protected Database database;
    protected HashMap<DatabaseCheckOptions, ReportPrinter> writersByOption;
    protected ReportPrinter sessionWriter;


    /**
     * Sets up default writers on System.out for every check option and for the session
     */
    CheckableDatabase(Database db)
    {
        database = db;
        writersByOption = new HashMap<DatabaseCheckOptions, ReportPrinter>();
        for (DatabaseCheckOptions option : DatabaseCheckOptions.values()) {
            // Each option gets its own ReportPrinter, and each wraps its own PrintWriter, even though
            // all of them print to System.out.
            writersByOption.put(option, new ReportPrinter(new PrintWriter(System.out)));
        }
        // The session writer takes the output of repairIndex and the statistics methods, not of
        // the checks.
        sessionWriter = new ReportPrinter(new PrintWriter(System.out));
    }


    ReportPrinter getWriter(DatabaseCheckOptions option)
    {
        return writersByOption.get(option);
    }


    /**
     *  Flushing writers
     */
    void flushWriters()
    {
        // Only the per-option writers are flushed here.
        for (ReportPrinter writer : writersByOption.values()) {
            writer.flush();
        }
    }


    MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult runChecks(Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> checkOptions, CheckRunner checker)
    {
        CheckResult checkResult = new CheckResult();

        // A null set runs nothing. All counts stay at 2, so isConsistent(option) throws 9800 for
        // every option.
        if (checkOptions == null) {
            return checkResult;
        }
        // The caller's set is copied, so removing the basic index option below never changes the
        // argument.
        Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> checkOpts = new HashSet<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions>(checkOptions);
        // when both index checks are requested, only the full one runs and its outcome is copied to the basic one
        boolean setBasicCheckTheSameAsNormal = false;
        if (checkOpts.contains(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY)
                && checkOpts.contains(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY)) {
            checkOpts.remove(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY);
            setBasicCheckTheSameAsNormal = true;
        }
        for (MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option : checkOpts) {
            checker.runCheck(option, checkResult);
        }
        if (setBasicCheckTheSameAsNormal) {
            // This must run after the loop so the full index check's count already exists. If that
            // check recorded 1 or 0, the basic option gets the same count.
            checkResult.copyIndexOutcome();
        }
        return checkResult;
    }

    /**
     * Maps each check option to one abstract check and turns exceptions into outcomes. Subclasses
     * choose whether the target is the whole database or one library child.
     */
    private abstract class CheckRunner
    {
        void runCheck(DatabaseCheckOptions option, CheckResult checkResult)
        {
            ReportPrinter pw = CheckableDatabase.this.getWriter(option);
            // A section is started per option so each check's output and dead objects are grouped
            // in that option's writer.
            pw.printRule();
            try {
                boolean result = true;
                try {
                    if (option == MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES) {
                        result = checkSegmentsAdministration(pw);
                    } else if (option == MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY) {
                        result = checkFreeDataPages(pw);
                    } else if (option == MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_PAGES_OWNER) {
                        result = checkPagesOwner(pw);
                    } else if (option == MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY ||
                            option == MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY) {
                        result = checkIndexes(pw, option == MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY);
                    } else if (option == MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_DOM_NODES_CONSISTENCY) {
                        result = checkDomNodes(pw);
                    }
                } catch (MinetraException e) {
                    // Error code 9120 means the check does not apply to this target. The option is
                    // marked not applicable and keeps result true, so it is recorded as consistent
                    // rather than failed. Any other MinetraException is rethrown to the outer catch,
                    // which records the option as inconsistent.
                    if (e.getErrorCode() == 9120) {
                        pw.println(e.getMessage());
                        checkResult.setApplicability(option, false);
                    } else {
                        throw e;
                    }
                }
                checkResult.setOutcome(option, result);
                // Each executed check adds the dead objects collected by its own writer to the
                // result's dead object list.
                checkResult.addDeadObjects(pw.getDeadObjects());
            } catch (Throwable t) {
                pw.println("exception happened during consistency checker execution : " + t);
                pw.printStackTrace(t);
                checkResult.setOutcome(option, false);
            } finally {
                // The writers wrap PrintWriters created without autoflush, so output could stay
                // buffered without this flush. It runs on every path, including after an
                // exception.
                pw.flush();
            }
        }

        abstract boolean checkSegmentsAdministration(ReportPrinter pw);
        abstract boolean checkFreeDataPages(ReportPrinter pw);
        abstract boolean checkPagesOwner(ReportPrinter pw);
        abstract boolean checkIndexes(ReportPrinter pw, boolean basicCheck);
        abstract boolean checkDomNodes(ReportPrinter pw);
    }

    class DatabaseChecks extends CheckRunner
    {

        @Override
        boolean checkSegmentsAdministration(ReportPrinter pw)
        {
            // The writer is not used, because segment checks go through checkSegmentById.
            return checkAllSegments();
        }

        @Override
        boolean checkFreeDataPages(ReportPrinter pw)
        {
            return database.checkPagesConsistency(pw);
        }

        @Override
        boolean checkDomNodes(ReportPrinter pw)
        {
            return database.checkDomNodesConsistency(pw);
        }

        @Override
        boolean checkIndexes(ReportPrinter pw, boolean basicCheck)
        {
            return database.checkIndexesConsistency(pw, basicCheck);
        }

        @Override
        boolean checkPagesOwner(ReportPrinter pw)
        {
            return database.checkPageOwnersConsistency(pw);
        }
    }

    private static void reportOutcome(boolean result, String message, ReportPrinter pw)
    {
        // On failure no message is passed, only the failure marker is written.
        if(result) {
            pw.printConsistent(message);
        } else {
            pw.printFailed();
        }
    }

    /**
     * Runs the checks against a single library child. Segment and free-page checks apply only to
     * detachable libraries.
     */
    class LibraryChildChecks extends CheckRunner
    {
        protected DomBasicLibraryChild node;

        LibraryChildChecks(MinetraLibraryChildIf child)
        {
            // A child that is not a DomBasicLibraryChild fails with ClassCastException here, before any check
            // runs or any writer is touched.
            node = (DomBasicLibraryChild)child;
        }

        @Override
        boolean checkSegmentsAdministration(ReportPrinter pw)
        {
            // Only node type 201 that is also detachable owns its own segments. Any other child
            // gets error 9120, which runCheck turns into "not applicable".
            if(node.getNodeType() == 201 && ((DomLibrary)node).isDetachable() ) {
                DomLibrary lib = (DomLibrary)node;
                boolean result = true;
                Collection<String> segmIds = lib.getSegmentIds(false);
                for(String id : segmIds) {
                    // No short-circuit, so every segment of the library is checked and reported
                    // even after one has failed.
                    result = checkSegmentById(id) ? result : false;
                }
                return result;
            } else {
                throw new MinetraException(9120, "admin space structures checkings for library child are supported for detachable libraries only");
            }
        }

        @Override
        boolean checkFreeDataPages(ReportPrinter pw)
        {
            if(node.getNodeType() == 201 && ((DomLibrary)node).isDetachable() ) {

                boolean result = true;
                DomLibrary lib = (DomLibrary)node;
                // Errors are caught here and reported as a failure, so runCheck's own exception
                // handling never sees them for this check.
                try {
                    pw.printBanner("library name=" + lib.getFullPath() + " administrative, free and data pages consistency report.");
                    result = lib.checkAdminFreeAndDataPages();
                } catch (Throwable t) {
                    pw.println("exeception happened during free/used data pages of library, name=" + lib.getFullPath() + " consistency check : " + t);
                    pw.printFailed();
                    return false;
                }

                reportOutcome(result, "free, data and administrative pages", pw);
                return result;
            } else {
                throw new MinetraException(9120, "free and used pages consistency checkings for library child is supported for detachable libraries only");
            }
        }

        @Override
        boolean checkDomNodes(ReportPrinter pw)
        {
            boolean result = true;
            try {
                pw.printBanner("library child name=" + node.getFullPath() + " dom nodes consistency report.");
                DomLibrary parent = node.getParentNode();
                Integer childNum = null;
                if(parent != null) {
                    IterableIterator<? extends DomBasicLibraryChild> children = parent.getChildren();
                    int i = 0;
                    for(DomBasicLibraryChild libChild : children) {
                        if(libChild.equals(node)) {
                            childNum = i;
                        }
                        i++;
                    }
                    assert childNum != null : "child index should not be null";
                }
                result = node.checkDomNodes(node.getCheckState(), pw);
            } catch (Throwable t) {
                pw.println("exeception happened during dom nodes of library, name=" + node.getFullPath() + " consistency check : " + t);
                pw.printFailed();
                return false;
            }
            reportOutcome(result, "dom nodes", pw);
            return result;
        }

        @Override
        boolean checkIndexes(ReportPrinter pw, boolean basicCheck)
        {
            boolean result = true;
            try {
                pw.printBanner("Library child name=" + node.getFullPath() + " indexes consistency report.");
                result = node.checkIndexes(pw, basicCheck);
            } catch (MinetraException e) {
                if(e.getErrorCode() == 9120) {
                    // Rethrown rather than reported so runCheck can mark the indexes option as not
                    // applicable. Every other failure is written to the report and counted as
                    // inconsistent.
                    throw e;
                } else {
                    pw.println("exception happened during indexes consistency check " + e);
                    pw.printFailed();
                    return false;
                }
            } catch(Throwable t) {
                pw.println("exception happened during indexes consistency check " + t);
                pw.printFailed();
                return false;
            }
            reportOutcome(result, "indexes", pw);
            return result;
        }

        @Override
        boolean checkPagesOwner(ReportPrinter pw)
        {
            boolean result = true;
            try {
                pw.printBanner("Library child name=" + node.getFullPath() + " pages owner consistency report.");
                result = node.checkPageOwners(pw);
            } catch (Throwable t) {
                pw.println("exception happened during page owner consistency check " + t);
                pw.printFailed();
                return false;
            }
            reportOutcome(result, "pages owner", pw);
            return result;
        }
    }



    /**
     * This method checks consistency for all segments of a database.
     * @minetra.desc 检查数据库一致性的所有部分。
     */
    boolean checkAllSegments()
    {
        IterableIterator<? extends MinetraSegmentIf> segments = database.getSegments();

        boolean result = true;
        while (segments.hasNext()) {
            // Every segment is checked even after a failure, so one run reports all inconsistent
            // segments.
            if (!checkSegmentById(segments.next().getId())) {
                result = false;
            }
        }
        return result;
    }


    /**
     * This method checks whether a database satisfies to integrity constraints.
     * @return MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult result object.
     * @minetra.desc 运行数据库一致性检查.
     * @see MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult
     * @minetra.seealso MinetraBasicConsistencyCheckerIf
     */
    @Override
    public MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkDatabaseConsistency()
    {
        return checkDatabaseConsistency(EnumSet.allOf(DatabaseCheckOptions.class));
    }

    /**
     * This method checks whether a database satisfies to integrity constraints.
     * @param checkOptions options for consistency check.
     * @return MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult result object.
     * @minetra.desc 运行数据库一致性检查。
     * @see MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult
     * @minetra.seealso MinetraBasicConsistencyCheckerIf
     */
    @Override
    public MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkDatabaseConsistency(Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> checkOptions)
    {
        return runChecks(checkOptions, new DatabaseChecks());
    }



    /**
     * This method checks whether a library or library child satisfies to integrity constraints.
     * @param lib library or library child.
     * @return MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult result object.
     * @minetra.desc 运行库或库子节点一致性检查。
     * @see MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult
     * @minetra.seealso MinetraBasicConsistencyCheckerIf
     */
    @Override
    public MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkLibraryChildConsistency(MinetraLibraryChildIf lib)
    {
        return checkLibraryChildConsistency(lib, EnumSet.allOf(DatabaseCheckOptions.class));
    }

    /**
     * This method checks whether a library or library child satisfies to integrity constraints.
     *
     * @param child        library or library child.
     * @param checkOptions options for consistency check.
     * @return MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult result object.
     * @minetra.desc 运行库或库子节点一致性检查。
     * @see MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult
     * @minetra.seealso MinetraBasicConsistencyCheckerIf
     */
    @Override
    public MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkLibraryChildConsistency(MinetraLibraryChildIf child, Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> checkOptions)
    {
        // Options are not checked here. A null options set reaches runChecks and returns an empty
        // result instead of failing.
        if(child == null) {
            throw new IllegalArgumentException("lib argument cannot be null");
        }
        return runChecks(checkOptions, new LibraryChildChecks(child));
    }

    /**
     * This method tries to repair an index attached to <code>child</code> in a library.
     *
     * @param child                 library child.
     * @param indexName             index name.
     * @param repairOptionsWithParams mapped collection of repair options with string formatted parameters.
     * @minetra.desc 尝试修复库子节点。
     * @see MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions
     * @minetra.seealso MinetraBasicConsistencyCheckerIf
     */
    @Override
    public void repairIndex(MinetraLibraryChildIf child, String indexName, Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> repairOptionsWithParams)
    {
        // One session call per repair option, in the map's iteration order. All output goes to the
        // session writer.
        for (Map.Entry<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> entry : repairOptionsWithParams.entrySet()) {
            DatabaseRepairOptions option = entry.getKey();
            Map<DatabaseConsistencyCheckerParams, String> params = entry.getValue();
            database.getSession().repairIndex(child, indexName, option, params, sessionWriter);
        }
    }


    /**
     * This method collects statistics associated with index related to <code>child</code> inside a library.
     *
     * @param child                   library child.
     * @param indexName               index name.
     * @param statisticsOptionsWithParams mapped collection of statistics options with string formatted parameters.
     * @minetra.desc 收集由库提供的指定索引的统计信息。
     * @see MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions
     * @minetra.seealso MinetraBasicConsistencyCheckerIf
     */
    @Override
    public void getIndexStatistics(MinetraLibraryChildIf child, String indexName, Map<DatabaseStatisticsOptions, Map<DatabaseConsistencyCheckerParams, String>> statisticsOptionsWithParams)
    {

        // One session call per statistics option, in the map's iteration order, written to the
        // session writer.
        for (Map.Entry<DatabaseStatisticsOptions, Map<DatabaseConsistencyCheckerParams, String>> entry : statisticsOptionsWithParams.entrySet()) {
            DatabaseStatisticsOptions option = entry.getKey();
            Map<DatabaseConsistencyCheckerParams, String> params = entry.getValue();
            database.getSession().getIndexStatistics(child, indexName, option, params, sessionWriter);
        }

    }


    /**
     * This method collects statistics associated with index related to <code>library</code>.
     *
     * @param library   library.
     * @param recursive takes into account all indexes in subtree of <code>library</code>
     * @param statisticsOptionsWithParams list of statistics options.
     * @minetra.desc 收集由库提供的指定索引的统计信息。
     * @see MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions
     * @minetra.seealso MinetraBasicConsistencyCheckerIf
     */
    @Override
    public void getLibraryIndexStatistics(DomLibrary library, boolean recursive, List<DatabaseStatisticsOptions> statisticsOptionsWithParams)
    {
        database.getSession().getLibraryIndexStatistics(library, recursive, statisticsOptionsWithParams, sessionWriter);
    }


    /**
     * Sets PrintWriter option
     *
     * @param options     defines set of option with same PrintWriter
     * @param printWriter PrintWriter instance
     */
    @Override
    public void setPrintWriter(Set<DatabaseCheckOptions> options, PrintWriter printWriter)
    {
        for (DatabaseCheckOptions option : options) {
            // Options not in the set keep their old writer, and the session writer is unchanged. A
            // separate ReportPrinter is still created for each option, even when they share one
            // PrintWriter.
            writersByOption.put(option, new ReportPrinter(printWriter));
        }
    }

    /**
     * Sets PrintWriter option
     *
     * @param printWriter PrintWriter instance
     */
    @Override
    public void setPrintWriter(PrintWriter printWriter)
    {
        for (DatabaseCheckOptions option : MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.values()) {
            writersByOption.put(option, new ReportPrinter(printWriter));
        }
        // Unlike the set-based overload, this one also redirects the session writer.
        sessionWriter = new ReportPrinter(printWriter);
    }

    /**
     * This method checks consistency of a specified segment.
     *
     * @param segm the segment
     * @return MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult object.
     * @minetra.desc 验证指定段的一致性。
     * @see MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult
     * @minetra.seealso MinetraBasicConsistencyCheckerIf
     */
    @Override
    public MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkSegmentConsistency(MinetraSegmentIf segm)
    {
        CheckResult checkResult = new CheckResult();
        // Only the segment administration option gets an outcome. isConsistent(option) for any
        // other option throws 9800, because those counts stay at 2.
        boolean result = checkSegmentById(segm.getId());
        checkResult.setOutcome(DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES, result);
        return checkResult;
    }

    /**
     * checks the administration structures of the segment with the given ID.
     *
     * @param id segment ID.
     * @return true if the segment is consistent.
     */
    public abstract boolean checkSegmentById(String id);

    /**
     * Holds one count and one applicability flag per check option, both seeded for every enum
     * value so lookups never return null.
     */
    static class CheckResult implements MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult
    {
        private final HashMap<DatabaseCheckOptions, Integer> consistencyCounts;
        private final Map<DatabaseCheckOptions, Boolean> applicability;
        private List<Long> deadObjects;

        CheckResult()
        {
            consistencyCounts = new HashMap<DatabaseCheckOptions, Integer>();
            for (DatabaseCheckOptions option : MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.values()) {
                // 2 marks a check that has not been run; 1 consistent, 0 inconsistent
                consistencyCounts.put(option, 2);
            }
            applicability = new HashMap<DatabaseCheckOptions, Boolean>();
            for (DatabaseCheckOptions option : MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.values()) {
                applicability.put(option, true);
            }
            deadObjects = new ArrayList<Long>();
        }

        @Override
        public boolean areChecksApplicable()
        {
            boolean result = true;
            for (Boolean applicable : applicability.values()) {
                // False as soon as any check hit error 9120 during the run.
                result &= applicable;
            }
            return result;
        }

        @Override
        public boolean isCheckApplicable(DatabaseCheckOptions option)
        {
            // Every enum value is seeded as true in the constructor, so the unboxing only fails
            // for a null option.
            return applicability.get(option);
        }

        @Override
        public boolean isConsistent()
        {
            boolean result = true;
            for (DatabaseCheckOptions option : MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.values()) {
                // Only counts of 0 or below fail here, so checks that never ran (count 2) do not
                // make the overall result inconsistent. A null options set therefore yields a
                // result whose isConsistent() is true.
                if (consistencyCounts.get(option) <= 0) {
                    result = false;
                }
            }
            return result;
        }

        @Override
        public boolean isConsistent(DatabaseCheckOptions option)
        {
            return interpretCount(consistencyCounts.get(option));
        }

        @Override
        public List<Long> getDeadObjects()
        {
            return deadObjects;
        }

        void setApplicability(DatabaseCheckOptions option, boolean value)
        {
            applicability.put(option, value);
        }

        void setOutcome(DatabaseCheckOptions option, boolean value)
        {
            // Only 1 or 0 are stored here, so an executed check can never read back as "not run".
            consistencyCounts.put(option, value ? 1 : 0);
        }

        void copyIndexOutcome()
        {
            int normalIndexCheck = consistencyCounts.get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY);
            consistencyCounts.put(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY, normalIndexCheck);
        }

        void addDeadObjects(List<Long> lst)
        {
            deadObjects.addAll(lst);
        }


        private boolean interpretCount(int value)
        {
            // A count of 2 means the check never ran, for example because it was not requested or
            // runChecks got null options. Asking for its outcome throws MinetraException 9800
            // instead of returning false.
            if (value == 2) {
                throw new MinetraException(9800);
            } else if (value == 1) {
                return true;
            }
            return false;
        }
    }
}
