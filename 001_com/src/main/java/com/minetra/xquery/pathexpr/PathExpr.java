/*
 * Evaluates a path expression by choosing a strategy for its root step. The strategies are a plain
 * predicate shortcut, an empty result for a root that evaluates as constant false, an index plan
 * built and cached per root library, a walk from a single root, sequential or parallel iteration
 * over several library roots, and score-boosted ordering over library children. The constructor
 * prepares the RootStep once and derives predicate count, qnames, negation use and settings, which
 * the result classes in this package read back through package-private getters. Each evaluate call
 * creates fresh PredicateValue slots and passes the same array to every result object it builds.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.LibraryChildNode;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraScoreBoostFactorIf;
import com.minetra.util.Pair;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.EmptySequenceExpr2;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprIteratorFactory;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.ResultWrapper;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.pathexpr.debug.DebugTrace;
import com.minetra.xquery.pathexpr.debug.NoOpOptimizerDebug;
import com.minetra.xquery.pathexpr.debug.NoOpQueryPlanDebug;
import com.minetra.xquery.pathexpr.debug.OptimizerDebug;
import com.minetra.xquery.pathexpr.debug.OptimizerDebugPrinter;
import com.minetra.xquery.pathexpr.debug.QueryPlanDebugPrinter;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

public final class PathExpr extends XQueryExpr {
    private final RootStep root;
    /**
     * Number of expression ids returned by assignExprIds, used as the length of the PredicateValue
     * array each evaluation creates.
     */
    private final int       predicateCount;
    private final QName[]   qnames;
    /**
     * True when the root has no path node or its path node is positional; read by canOrderLocally
     * and by the properties that result sequences report.
     */
    private final boolean   onlyChildren;
    /**
     * True when the root has a negated descendant; it turns off the constant-false shortcut in
     * evaluate and makes every node pass the qname check in PathResultBase.
     */
    private final boolean   usesNotOrOr;
    private final boolean   returnBlobs;
    /**
     * Trimmed entries of the comma-separated IGNORE_INDEXES setting, or null when that setting is
     * absent.
     */
    private final String[]  ignoredIndexes;
    /**
     * Set only when the first order spec sorts by score, and descending then mirrors that spec's
     * direction.
     */
    private final boolean   hasOrderBy;
    private final boolean   descending;
    private final List<SortKeyComparator.OrderSpec> orderInfos;

    public PathExpr(ExprInfo info, RootStep root, List<SortKeyComparator.OrderSpec> orderInfos) {
        super(info);
        this.root = root;
        this.orderInfos = orderInfos; // Store orderby columns for later.

        List<SortKeyComparator.OrderSpec> expressions = orderInfos;
        // Only the first order spec decides score ordering. For example, specs [by score
        // descending, other key] give hasOrderBy true and descending true, while [other key, by
        // score] give false and false.
        if (expressions.size() > 0 && expressions.get(0).isByScore()) {
            hasOrderBy = true;
            descending = !expressions.get(0).isAscending();
        } else {
            hasOrderBy = false;
            descending = false;
        }
        
        // The ordering is pushed into the root before prepare runs, and ids, negation and qnames
        // are read from the root only after prepare.
        root.applyOrdering(expressions);
    
        root.prepare();
        // Ids start at 0, so the returned count sizes the preds array built in evaluate.
        predicateCount = root.assignExprIds(0);
        usesNotOrOr = root.hasNegatedDescendant();
        qnames = root.getQNames().toArray(new QName[0]);

        String retBlobs = getExprSettings().getSetting(null, Settings.Type.RETURN_BLOBS);
        // With no setting, blob libraries stay excluded by isExcludedRoot.
        returnBlobs = retBlobs == null ? false : TypeConverter.parseBoolean(retBlobs);

        // Without a path node the flag is simply true.
        onlyChildren = root.hasPathNode() ? root.getPathNode().isPositional() : true;
        
        String setting = getExprSettings().getSetting(null, Settings.Type.IGNORE_INDEXES);
        if (setting != null) {
            // For example, a setting of " a , b" yields the entries "a" and "b".
            ignoredIndexes = setting.split(",");
            for (int i = 0; i < ignoredIndexes.length; i++)
                ignoredIndexes[i] = ignoredIndexes[i].trim();
        } else
            ignoredIndexes = null;
    }
    
    public boolean isOrderBy() {
        return hasOrderBy;
    }
    
    public boolean isDescending() {
        return this.descending;
    }

    public RootStep getRoot() {
        return root;
    }

    QName[] getQNames() {
        return qnames;
    }

    boolean isOnlyChildren() {
        return onlyChildren;
    }

    boolean isUsesNotOrOr() {
        return usesNotOrOr;
    }

    boolean isReturnBlobs() {
        return returnBlobs;
    }

    /**
     * Builds a new HashSet on every call, or returns an empty set when nothing is ignored.
     */
    public Set<String> getIgnoredIndexes() {
        if (ignoredIndexes == null)
            return Collections.emptySet();

        Set<String> set = new HashSet<String>();
        for (int i = 0; i < ignoredIndexes.length; i++) {
            set.add(ignoredIndexes[i]);
        }
        return set;
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered)
            {
        // A root with a plain predicate bypasses everything below, including debug logging and
        // predicate slot creation.
        if (root.hasPlainPredicate())
            return evaluatePredicate(context, ordered);

        logPathExpr(context);

        PrintWriter queryPlanDebug = getExprSettings().getDebugWriter(context, Settings.Type.QUERYPLAN_DEBUG);

        // One fresh slot per expression id, shared by every result object created during this
        // call.
        PredicateValue[] preds = new PredicateValue[predicateCount];
        for (int i = 0; i < preds.length; i++) {
            preds[i] = new PredicateValue(getExprSettings());
        }
        
        // When root evaluation returns true, which the debug text calls a constant false
        // predicate, the whole expression is empty; a negated descendant keeps this shortcut off.
        if (root.evaluate(context, preds) && !usesNotOrOr) { // dead path expr
            if (queryPlanDebug != null)
                queryPlanDebug.println(exprName + "found constant false predicate, marking path expression as empty");

            return new EmptySequenceExpr2(exprName, context);
        }
        
        // When the context supplies an order instruction, it receives this expression's order
        // specs before any result is built; oi is then passed down as is and may be null.
        SortKeyComparator oi = context.takeOrderInstruction();
        if (oi != null) {
            /*
             * Associate the order infos of this path expression with the order instruction.
             */
            oi.setOrderInfos(orderInfos);
        }
        
        ResultSequence rootResult = root.getExpr().evaluate(context, ordered);
        
        List<? extends Item> libraryRoots;
        // A root condition that may use position sets libraryRoots to null, which sends evaluation
        // through evaluateRootResult over the whole root sequence.
        if (root.getCondition() != null && root.getCondition().mayUsePosition())
            libraryRoots = null;
        else
            libraryRoots = rootResult.getLibraryRoots();
        
        ResultSequence result;
        // Null from either source means walking the root items directly, and an empty list means
        // there are no roots, so the result is empty.
        if (libraryRoots == null)
            return evaluateRootResult(rootResult, context, preds, ordered, oi);
        else if (libraryRoots.isEmpty())
            return new EmptySequenceExpr2(exprName, context);
        else {
            // Several roots that are all library nodes use the library iterators, in parallel when
            // isParallelEnabled allows it; a list with any other item falls back to
            // PathExprIterator.
            if (libraryRoots.size() > 1) {
                if (allAreLibraryNodes(libraryRoots)) {
                    if (isParallelEnabled(context)) {
                        if (queryPlanDebug != null)
                            queryPlanDebug.println("Parallelizing evaluation over library roots");
                        result = evaluateOverRootsParallel(context, null, libraryRoots, preds, ordered, oi, queryPlanDebug);
                    } else {
                        result = evaluateOverLibraryRoots(context, null, libraryRoots, preds, ordered, oi, queryPlanDebug);
                    }
                } else
                    result = new PathExprIterator(exprName, this, context, libraryRoots, preds, ordered, queryPlanDebug);
            } else {
                // A single library-node root may use score boosting; any other single root goes
                // through evaluateRootResult with the root sequence.
                Item first = libraryRoots.get(0);
                if (first instanceof LibraryChildNode)
                    result = evaluateBoostedRoot(context, (LibraryChildNode)first, preds, ordered, oi, queryPlanDebug);
                else
                    result = evaluateRootResult(rootResult, context, preds, ordered, oi);
            }
        }
        // Only these branches are wrapped; the early returns above hand back their results as they
        // are.
        return ResultWrapper.wrap(result, context, exprName);
    }

    private boolean allAreLibraryNodes(List<? extends Item> libraryRoots) {
        for (Item value : libraryRoots) {
            if (!(value instanceof LibraryChildNode))
                return false;
        }
        return true;
    }

    /**
     * Boosting applies only when both an order instruction and a boost factor exist and
     * collectScoredRoots, starting at id 0, returns a pair. In every other case, including a null
     * pair, the root is evaluated as a top-level library root.
     */
    public ResultSequence evaluateBoostedRoot(XQueryContext context, LibraryChildNode libRoot, PredicateValue[] preds, boolean ordered,
            SortKeyComparator oi, PrintWriter queryPlanDebug) 
    {
        MinetraScoreBoostFactorIf boostFactor = context.getStaticContext().getScoreBoostFactor();
        if (oi != null && boostFactor != null) {
            Pair<TreeSet<BoostEntry>, Long> pair = collectScoredRoots(context, libRoot, preds, ordered, true, queryPlanDebug, boostFactor, 0L);
            if (pair != null) {
                if (queryPlanDebug != null)
                    queryPlanDebug.println("Applying score boost mechanism for order by optimization");
                // pair.first holds the usable libraries sorted by descending upper bound, which
                // SortedLibraryIterator consumes.
                return new SortedLibraryIterator(this, pair.first, context, preds, ordered, oi, queryPlanDebug);
            }
        }
        return evaluateLibraryRoot(context, libRoot, preds, ordered, oi, true, queryPlanDebug);
    }

    /**
     * The printer is built on the static context output, while the setting's writer only decides
     * whether debugging is on; that writer is later passed to print in findIndexPlan.
     */
    private OptimizerDebug createOptimizerDebug(XQueryContext context) {
        PrintWriter optimizerDebugPW = getExprSettings().getDebugWriter(context, Settings.Type.OPTIMIZER_DEBUG);
        OptimizerDebug optimizerDebug;
        if (optimizerDebugPW != null) {
            optimizerDebug = new OptimizerDebugPrinter(context.getStaticContext().getOutput());
        } else {
            optimizerDebug = NoOpOptimizerDebug.INSTANCE;
        }
        return optimizerDebug;
    }

    /**
     * Falls back to a shared no-op tracer when QUERYPLAN_DEBUG has no writer.
     */
    private DebugTrace createQueryPlanDebug(XQueryContext context) {
        PrintWriter queryPlanDebugPW = getExprSettings().getDebugWriter(context, Settings.Type.QUERYPLAN_DEBUG);
        if (queryPlanDebugPW != null) {
            return new QueryPlanDebugPrinter(queryPlanDebugPW, getExprName(), this, context);
        } else {
            return NoOpQueryPlanDebug.INSTANCE;
        }
    }

    /**
     * Reached only when hasPlainPredicate is true. The root condition is cast to PredicateNode,
     * and its expression and values go to PredicateExpr together with the root expression.
     */
    private ResultSequence evaluatePredicate(XQueryContext context, boolean ordered) 
    {
        PredicateNode pred = (PredicateNode)root.getCondition();
        return PredicateExpr.createResult(root.getExpr(), pred.getExpr(), pred.getPredicateValues(),
                exprName, context, ordered);
    }

    private void logPathExpr(XQueryContext context) {
        PrintWriter debug = getExprSettings().getDebugWriter(context, Settings.Type.PATHEXPR_DEBUG);
        if (debug == null)
            return;
        debug.print(getExprName() + "Path expr ");
        root.printAxis(debug, false);
        debug.println();
    }

    /**
     * Reads at most two items to choose a strategy. None gives an empty result, exactly one tries
     * an index plan and otherwise walks from that item at position 1, and two or more stream
     * through PathResultIterator, which is handed the items already read.
     */
    ResultSequence evaluateRootResult(ResultSequence rootResult, XQueryContext context,
            PredicateValue[] preds, boolean ordered, SortKeyComparator oi) 
    {
        Item first = rootResult.nextValue();
        if (first == null)
            return new EmptySequenceExpr2(exprName, context);

        Item second = rootResult.nextValue();
        if (second == null) {
            ResultSequence result;
            IndexPlanNode indexPlan = findIndexPlan(context, first, preds, oi, true);
            if (indexPlan == null)
                result = createSingleRootResult(context, preds, first, 1);
            else {
                result = new IndexedPathResult(context, this, preds, indexPlan, oi);
                result = ExprIteratorFactory.create(exprName, context, ordered, result);
            }
            return result;
        }
        // When local ordering holds, the iterator is returned without the ExprIteratorFactory
        // wrapper.
        boolean orderLocally = canOrderLocally(rootResult.getProperties(), ordered);
        ResultSequence result = new PathResultIterator(this, context, first, second, rootResult, preds,
                orderLocally, ordered);
        if (orderLocally)
            return result;
        return ExprIteratorFactory.create(exprName, context, ordered, result);
    }

    /**
     * Example: properties 5 with ordered false gives true, while with ordered true 5 & 7 is 5, not
     * 7, so it gives false. Properties 3 unordered gives true only if onlyChildren is set.
     */
    private boolean canOrderLocally(int properties, boolean ordered) {
        if (!root.hasPathNode())
            return true;
        if (ordered)
            return (properties & 7) == 7;
        else
            return (properties & 1) != 0
                    && (onlyChildren || (properties & 4) != 0);
    }

    /**
     * A root is skipped when its authority is not readable, or when it is a blob library and
     * returnBlobs is off.
     */
    private boolean isExcludedRoot(LibraryChildNode libraryRoot) {
        // 203: blob library
        return !libraryRoot.getAuthority().isReadable()
                || (!returnBlobs && libraryRoot.getNodeType() == 203);
    }

    /**
     * topLevel is true on entry from evaluateBoostedRoot, and the recursion into a lone child
     * passes false. That flag both limits parallel evaluation to the top level and is forwarded to
     * findIndexPlan.
     */
    ResultSequence evaluateLibraryRoot(XQueryContext context, LibraryChildNode libraryRoot,
            PredicateValue[] preds, boolean ordered, SortKeyComparator oi, boolean topLevel, PrintWriter queryPlanDebug)
            {
        if (isExcludedRoot(libraryRoot))
            return new EmptySequenceExpr2(exprName, context);

        IndexPlanNode indexPlan = findIndexPlan(context, libraryRoot, preds, oi, topLevel);
        if (indexPlan == null) {
            // Nodes of type 201 are handled as DomLibrary. Without an index plan, an empty
            // library gives an empty result, and a library with one child is entered through that
            // child.
            if (libraryRoot.getNodeType() == 201) {
                IterableIterator<? extends LibraryChildNode> it = 
                    ordered ? ((DomLibrary)libraryRoot).getChildren() 
                            : ((DomLibrary)libraryRoot).getUnorderedChildren();
                if (!it.hasNext())
                    return new EmptySequenceExpr2(exprName, context);

                LibraryChildNode firstChild = it.next();
                // Recursing on a lone child descends a chain of single-child libraries until an
                // index plan is found, a level branches or a non-library node is reached.
                if (!it.hasNext()) {
                    if (firstChild.getNodeType() == 201) {
                        DomLibrary library = (DomLibrary)firstChild;
                        if (library.getNonSearchable())
                            return new EmptySequenceExpr2(exprName, context);
                    }
                    // If there is one child as library root, jump directly via that child.
                    return evaluateLibraryRoot(context, firstChild, preds, ordered, oi, false, queryPlanDebug);
                }
                if (topLevel && isParallelEnabled(context)) {
                    if (queryPlanDebug != null) {
                        queryPlanDebug.println("Parallelizing evaluation over direct children");
                    }
                    return evaluateOverRootsParallel(context, (DomLibrary)libraryRoot, null, preds, ordered, oi, queryPlanDebug);
                }
                return evaluateOverLibraryRoots(context, (DomLibrary)libraryRoot, null, preds, ordered, oi, queryPlanDebug);
            }
            // A non-library root without an index plan is walked directly, as position 1.
            return createSingleRootResult(context, preds, libraryRoot, 1);
        }
        ResultSequence result = new IndexedPathResult(context, this, preds, indexPlan, oi);

        result = ExprIteratorFactory.create(exprName, context, ordered, result);
        return result;
    }

    /**
     * Builds its own SortKeyComparator from the stored order specs instead of using one from the
     * context.
     */
    ResultSequence evaluateWithIndexPlan(XQueryContext context, IndexPlanNode indexPlan,
            PredicateValue[] preds, boolean ordered)
            {
        SortKeyComparator oi = new SortKeyComparator(orderInfos);

        ResultSequence result = new IndexedPathResult(context, this, preds, indexPlan, oi);
        result = ExprIteratorFactory.create(exprName, context, ordered, result);
        return result;
    }

    /**
     * Callers here pass either the parent library or an explicit root list, with the other null.
     * The iterator depends on the ordering: none, score ordering per isOrderBy, or another order
     * instruction.
     */
    private ResultSequence evaluateOverLibraryRoots(XQueryContext context, DomLibrary parent,
            List<? extends Item> libraryRoots, PredicateValue[] preds, boolean ordered, SortKeyComparator oi,
            PrintWriter queryPlanDebug)
    {
        if (oi == null)
            return new ChildStepIterator(this, context, parent, libraryRoots, preds,
                    ordered, null, queryPlanDebug);
        else if (isOrderBy())
            return new WeightedLibraryIterator(this, context, parent, libraryRoots, preds,
                    ordered, oi, queryPlanDebug);
        else
            return new OrderedLibraryIterator(this, context, parent, libraryRoots, preds,
                    ordered, oi, queryPlanDebug);
    }

    /**
     * Makes the same three-way choice as evaluateOverLibraryRoots, using the parallel
     * counterparts.
     */
    private ResultSequence evaluateOverRootsParallel(XQueryContext context, DomLibrary parent,
            List<? extends Item> libraryRoots, PredicateValue[] preds, boolean ordered, SortKeyComparator oi,
            PrintWriter queryPlanDebug)
    {
        if (oi == null)
            return new OrderedParallelPathExpr(this, context, parent, libraryRoots, preds,
                    ordered, null, queryPlanDebug);
        else if (isOrderBy())
            return new WeightedMergePathExpr(this, context, parent, libraryRoots, preds,
                    ordered, oi, queryPlanDebug);
        else
            return new OrderedMergePathExpr(this, context, parent, libraryRoots, preds,
                    ordered, oi, queryPlanDebug);
    }

    /**
     * Only root nodes get a plan. Plans are cached in the static context under a key of this
     * expression, the root library and the predicate values. A cache hit is adapted to the current
     * order instruction, and a key already marked rejected returns null without planning again.
     */
    IndexPlanNode findIndexPlan(XQueryContext context, Item topValue, PredicateValue[] preds, SortKeyComparator oi,
            boolean topLevel) 
    {
        if (IndexPlanner.isRootNode(topValue)) {
            IndexPlanKey description = new IndexPlanKey(this, (MinetraLibraryChildIf)topValue.getNodeItem(),
                preds);
            IndexPlanNode indexPlan = context.getStaticContext().getCachedIndexPlan(description);
            if (indexPlan != null) {
                indexPlan.applyOrderInfo(oi);
                return indexPlan;
            }
            if (context.getStaticContext().isIndexPlanRejected(description))
                return null;

            OptimizerDebug optimizerDebug = createOptimizerDebug(context);
            DebugTrace queryPlanDebug = createQueryPlanDebug(context);
            IndexPlanner indexPlanCreator = new IndexPlanner(this, preds, oi, orderInfos, optimizerDebug,
                    queryPlanDebug, context, description);
            indexPlan = indexPlanCreator.buildIndexPlan(topValue, topLevel);

            // Optimizer debug output is printed once per fresh build, never on a cache hit.
            PrintWriter optimizerDebugPW = getExprSettings().getDebugWriter(context, Settings.Type.OPTIMIZER_DEBUG);
            optimizerDebug.print(optimizerDebugPW, context.getSession(), context);

            context.getStaticContext().cacheIndexPlan(description, indexPlan);
            
            return indexPlan;
        }
        return null;
    }

    /**
     * Parallel evaluation needs a read-only session and a parallel executor; the PARALLEL setting
     * can then turn it off, and it counts as on when unset.
     */
    private boolean isParallelEnabled(XQueryContext context) {
        if (context.getSession().getReadOnlyMode() && context.getStaticContext().getParallelExecutor() != null) {
            String parallelSetting = getExprSettings().getSetting(context, Settings.Type.PARALLEL);
            return parallelSetting == null ? true : TypeConverter.parseBoolean(parallelSetting);
        }

        return false;
    }

    ResultSequence createSingleRootResult(XQueryContext context, PredicateValue[] preds,
            Item top, int topPosition) 
    {
        return new SingleRootPathResult(context, this, preds, top, topPosition);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.NODE_STAR;
    }

    /**
     * Ignored indexes are written as numbered attributes, for example ignoredIndexes_0 and
     * ignoredIndexes_1 for two entries.
     */
    @Override
    public void writeAttributes(ExprVisitor.AttributeWriter writer)  {
        super.writeAttributes(writer);
        writer.writeAttribute("numExpr", predicateCount);
        writer.writeAttribute("onlyChildren", onlyChildren);
        writer.writeAttribute("usesNotOrOr", usesNotOrOr);
        writer.writeAttribute("returnBlobs", returnBlobs);

        for (int numIgnoredIndexes = 0; ignoredIndexes != null && numIgnoredIndexes < ignoredIndexes.length; numIgnoredIndexes++) {
            writer.writeAttribute("ignoredIndexes_" + numIgnoredIndexes, ignoredIndexes[numIgnoredIndexes]);
        }
    }

    @Override
    public String getElementName() {
        return "path";
    }

    @Override
    public void acceptVisitor(ExprVisitor v)  {
    }

    /* score boosting mechanism */
    static class BoostEntry implements Comparable<BoostEntry> {
        /**
         * A candidate library for score boosting: its index plan, a score range from shift up to
         * factor + shift, and an id from collectScoredRoots that breaks ties and alone decides
         * equality.
         */
        final LibraryChildNode libChild;
        final double     shift;
        final double     upper;
        final IndexPlanNode indexPlan;
        final long       id;

        BoostEntry(LibraryChildNode libChild, IndexPlanNode indexPlan, double factor, double shift, long id) {
            this.libChild = libChild;
            this.indexPlan = indexPlan;
            this.shift = shift;
            // Example: factor 0.5 and shift 0.25 give upper 0.75, and getSpan returns 0.5, the
            // factor again.
            this.upper = factor + shift;
            this.id = id;
        }

        double getShift() {
            return shift;
        }

        double getSpan() {
            return upper - shift;
        }

        /*
         * sort from highest to lowest
         */
        @Override
        public int compareTo(BoostEntry other) {
            // Higher upper comes first, and at equal upper the larger id comes first; for example
            // (0.9, id 3), (0.7, id 1) and (0.7, id 2) sort as (0.9, 3), (0.7, 2), (0.7, 1).
            if (this.upper < other.upper) {
                return 1;
            } else if (this.upper > other.upper) {
                return -1;
            } else {
                return id < other.id ? 1 : id == other.id ? 0 : -1;
            }
        }

        @Override
        public int hashCode() {
            // Standard long hash of the id, consistent with equals, which compares ids only.
            return (int)(id ^ (id >>> 32));
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            BoostEntry other = (BoostEntry)obj;
            return id == other.id;
        }
        
    }

    /**
     * Both values must be non-negative and their sum at most 1.0; for example, factor 0.8 with
     * shift 0.3 sums to 1.1 and throws, naming the library.
     */
    private void checkBoostParameters(LibraryChildNode libChild, double factor, double shift) {
        double sum = factor + shift;
        if (sum < 0.0 || sum > 1.0 || factor < 0.0 || shift < 0.0) {
            throw new MinetraException(9900,
                    "Wrong boost parameters for library name=" + libChild.getName() + ", factor="
                            + Double.toString(factor) + ", shift=" + Double.toString(shift));
        }
    }

    /*
     * get the usable library children, skipping invalid libraries, ordered by (boostParam.upper, id)
     */
    Pair<TreeSet<BoostEntry>, Long> collectScoredRoots(XQueryContext context, LibraryChildNode libraryRoot,
            PredicateValue[] preds, boolean ordered, boolean topLevel, PrintWriter queryPlanDebug,
            MinetraScoreBoostFactorIf boostFactor, long libid) {
        
        // Ids are handed out sequentially from libid, so each entry added to this set during one
        // collection has its own id.
        TreeSet<BoostEntry> orderedBasicLibChilds = new TreeSet<BoostEntry>();
        boolean noneSearchable = false;
        short rootLibType = libraryRoot.getNodeType();

        if (rootLibType == 201) {
            noneSearchable = ((DomLibrary)libraryRoot).getNonSearchable();  
        }
        
        long nextLibId = libid;
        
        // Excluded or non-searchable roots add nothing but do not abort, so the pair comes back
        // with an empty set and an unchanged next id.
        if (!isExcludedRoot(libraryRoot) && !noneSearchable) {
            // A fresh comparator for each root, so the getCurrentIndex check below reflects only
            // this root's planning.
            SortKeyComparator orderinstr = new SortKeyComparator(orderInfos);
            IndexPlanNode indexPlan = findIndexPlan(context, libraryRoot, preds, orderinstr, topLevel);
            // A plan whose comparator index is no longer 0 aborts the whole collection with null;
            // otherwise this root becomes one entry with its own boost parameters.
            if (indexPlan != null) {
                /* check if order by index can be used */
                if (orderinstr.getCurrentIndex() != 0)
                    return null;

                /* check boost parameters and add to sorted set */
                MinetraScoreBoostFactorIf.ScoreBoostParameters boostParams = boostFactor.getBoostParameters(libraryRoot);
                double factor = boostParams.getFactorValue();
                double shift = boostParams.getShiftValue();
                // Invalid parameters throw an exception instead of skipping the library.
                checkBoostParameters(libraryRoot, factor, shift);
                BoostEntry rangeLib = new BoostEntry(libraryRoot, indexPlan, factor, shift, nextLibId++);
                orderedBasicLibChilds.add(rangeLib);
            } else {
                // Without a plan, only a library can continue, by collecting each child with
                // topLevel false and passing the next id along. Any other node type, or a null
                // from any child, makes the whole result null.
                if (libraryRoot.getNodeType() == 201) {
                    /* try children */
                    IterableIterator<? extends LibraryChildNode> it;
                    it = ordered ? ((DomLibrary)libraryRoot).getChildren() : ((DomLibrary)libraryRoot).getUnorderedChildren();
                    while (it.hasNext()) {
                        LibraryChildNode libChild = it.next();
                        Pair<TreeSet<BoostEntry>, Long> pair = collectScoredRoots(context, libChild, preds, ordered, false,
                                queryPlanDebug, boostFactor, nextLibId);
                        if (pair == null) { /* problem in subtree, give up */
                            return null;
                        }
                        TreeSet<BoostEntry> subOrderedBasicLibChilds = pair.first;
                        nextLibId = pair.second.longValue();
                        orderedBasicLibChilds.addAll(subOrderedBasicLibChilds);
                    }
                } else {
                    return null;
                }
            }
        }
        
        // The second value is the next unused id; for example, a root with three planned children
        // starting at 0 assigns ids 0, 1 and 2 and returns 3.
        return new Pair<TreeSet<BoostEntry>, Long>(orderedBasicLibChilds, nextLibId);
    }
}
