/*
 * Evaluates one path expression whose steps hang off a PnodeRoot; the constructor fixes settings
 * and caches taken from that tree, and createResult picks an evaluation strategy on each call.
 * Early exits handle a simple constant predicate and predicates that turn out constant false. The
 * root expression's values then decide the route: non-library values are planned directly or
 * looped over, and library children lead to sequential or parallel multi-library results, or to
 * score-boosted ordering. Index plans come from optimize, which caches every outcome (including
 * "no plan") in the static context per IndexPlanDescription. Score boosting collects one
 * ScoreRangeLib per planned library, numbered by a running id, and gives up entirely if any part
 * cannot be planned.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraScoreBoostFactorIf;
import com.minetra.util.Pair;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.FilteredResult;
import com.minetra.xquery.NodeSetResult;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.pathexpr.debug.NoOpOptimizerDebug;
import com.minetra.xquery.pathexpr.debug.NoOpQueryPlanDebug;
import com.minetra.xquery.pathexpr.debug.OptimizerDebug;
import com.minetra.xquery.pathexpr.debug.OptimizerDebugImpl;
import com.minetra.xquery.pathexpr.debug.QueryPlanDebug;
import com.minetra.xquery.pathexpr.debug.QueryPlanDebugImpl;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/**
 * A path expression (consisting of steps, see {@link PnodeExpr}, {@link PnodePredicate}, {@link PnodeStep}). The data
 * structure is a tree constructed from the root, so this class serves only as the gateway of the path ({@code PathExpr -
 * PnodeRoot - .... - PnodeExpr})
 * 
 * 
 * Index plans for the path are created by {@link IndexPlanCreator} and cached in the static context.
 * 
 */

public final class PathExpr extends XQueryExpr {
    /**
     * Gateway to the step tree; the constructor prepares it once, and every result built here
     * evaluates through it.
     */
    private final PnodeRoot root;
    /**
     * Expression count reported by the root; createResult sizes its Predicate array with it, one
     * Predicate per expression.
     */
    private final int numExpr;
    private final QName[] allQNames;
    /**
     * True when the root has no child or its child chain reports only child nodes; getOrderLocally
     * uses it to relax the unordered case.
     */
    private final boolean onlyChildren;
    /**
     * When set, a constant-false predicate no longer makes createResult return an empty result.
     */
    private final boolean usesNotOrOr;
    /**
     * Read once from the RETURN_BLOBS setting, false when the setting is absent; isToSkip consults
     * it for blob roots.
     */
    private final boolean returnBlobs;
    private final String[] ignoredIndexes; // null if there are no ignored indexes
    /**
     * Both score flags look only at the first order spec.
     */
    private final boolean orderByScoreFirst;
    private final boolean descendingByScoreFirst;
    /**
     * Order specs for the path; the constructor calls size on it, so it must be non-null here.
     */
    private final List<OrderInstruction.OrderInfo> orderInfos;

    public PathExpr(final ExprInfo info, final PnodeRoot root, List<OrderInstruction.OrderInfo> orderInfos) {
        super(info);
        this.root = root;
        this.orderInfos = orderInfos;
        // Only the first spec counts, e.g. specs [score descending, key ascending] give
        // orderByScoreFirst true and descendingByScoreFirst true, while [key, score] give both
        // false.
        if ((orderInfos.size() > 0) && orderInfos.get(0).isScoreOrder()) {
            orderByScoreFirst = true;
            descendingByScoreFirst = !orderInfos.get(0).isAscending();
        } else {
            orderByScoreFirst = false;
            descendingByScoreFirst = false;
        }
        root.setupOrderSpecIndices(orderInfos);
        root.buildInternalCaches();
        numExpr = root.countExpr(0);
        usesNotOrOr = root.usesNotOrOr();
        allQNames = root.getQNames().toArray(new QName[0]);
        // Looked up with a null context, so this setting is fixed when the expression is built
        // rather than per evaluation.
        final String retBlobs = getSettings().lookup(null, Settings.Type.RETURN_BLOBS);
        returnBlobs = retBlobs == null ? false : XQueryUtil.parseBoolean(retBlobs);
        onlyChildren = root.hasChild() ? root.getChild().allChildNodes() : true;

        final String setting = getSettings().lookup(null, Settings.Type.IGNORE_INDEXES);
        if (setting != null) {
            // Comma-separated list, each entry trimmed, so a value "a, b" yields the names "a" and
            // "b".
            ignoredIndexes = setting.split(",");
            for (int i = 0; i < ignoredIndexes.length; i++) {
                ignoredIndexes[i] = ignoredIndexes[i].trim();
            }
        } else {
            ignoredIndexes = null;
        }
    }

    /** @return true if orderby first order is score */
    public boolean isOrderByScoreFirst() {
        return orderByScoreFirst;
    }

    /** @return true if descending score */
    public boolean isDescendingByScoreFirst() {
        return descendingByScoreFirst;
    }

    /**
     * @return the root
     */
    public PnodeRoot getRoot() {
        return root;
    }

    QName[] getAllQNames() {
        return allQNames;
    }

    boolean onlyChildren() {
        return onlyChildren;
    }

    boolean usesNotOrOr() {
        return usesNotOrOr;
    }

    boolean returnBlobs() {
        return returnBlobs;
    }

    /**
     * Builds a new HashSet on each call, collapsing duplicate names; with no setting it returns an
     * empty immutable set.
     */
    public Set<String> getIgnoredIndexSet() {
        if (ignoredIndexes == null) {
            return Collections.emptySet();
        }
        final Set<String> set = new HashSet<String>();
        for (final String ignoredIndex : ignoredIndexes) {
            set.add(ignoredIndex);
        }
        return set;
    }

    @Override
    public XQueryResult createResult(final XQueryContext context, final boolean ordered) {
        // This shortcut skips debug output, predicate setup and the later result filtering.
        if (root.isSimpleConstantPredicate()) {
            return createSimpleConstantPredicateResult(context, ordered);
        }

        maybeDebugMessage(context);
        final PrintWriter queryPlanDebug = getSettings().getDebugStream(context,Settings.Type.QUERYPLAN_DEBUG);

        // one predicate per expression in the path
        final Predicate[] preds = new Predicate[numExpr];
        for (int i = 0; i < preds.length; i++) {
            preds[i] = new Predicate(getSettings());
        }
        // A true return is treated as a constant false predicate; that shortcut to empty applies
        // only when no not/or is used in the path.
        if (root.initializePredicates(context, preds) && !usesNotOrOr) {
            if (queryPlanDebug != null) {
                queryPlanDebug.println(info + "found constant false predicate, marking path expression as empty");
            }
            return new EmptyResult(info, context);
        }

        OrderInstruction oi = null;
        // An order instruction is taken from the context only when this path has order specs; it
        // then receives those specs.
        if ((orderInfos != null) && (orderInfos.size() > 0)) {
            oi = context.takeOrderInstruction();
            if (oi != null) {
                oi.setOrderInfos(orderInfos);
            }
        }

        final XQueryResult rootResult = root.getExpr().createResult(context, ordered);
        final List<? extends XQueryValueIf> libraryRoots;
        // A root predicate that may use position forces the non-library route, because
        // libraryRoots stays null.
        if (root.getPred() == null || !root.getPred().mayUsePosition()) {
            libraryRoots = rootResult.getLibraryValue();
        } else {
            libraryRoots = null;
        }
        XQueryResult result;
        if (libraryRoots == null) {
            return createNonLibraryRootResult(rootResult, context, preds, ordered, oi);
        } else if (libraryRoots.isEmpty()) {
            return new EmptyResult(info, context);
        } else if (libraryRoots.size() > 1) {
            if (allRootsLibChild(libraryRoots)) {
                if (doParallelExecution(context)) {
                    if (queryPlanDebug != null) {
                        queryPlanDebug
                                .println("Parallelizing evaluation over library roots");
                    }
                    result = createParallelMultiLibraryChildResult(context, null,
                            libraryRoots, preds, ordered, oi, queryPlanDebug);
                } else {
                    result = createNoneParallelMultiLibraryChildResult(context, null,
                            libraryRoots, preds, ordered, oi, queryPlanDebug);
                }
            } else {
                result = new MultiRootsResult(info, this, context, libraryRoots,
                        preds, ordered, queryPlanDebug);
            }
        } else {
            // A single root takes the score-boost route only for a library child; any other value
            // goes through the general non-library handling.
            final XQueryValueIf value = libraryRoots.get(0);
            if (value instanceof DomBasicLibraryChild) {
                result = createLibraryResultWithScoreBoostForOneRootLib(context,
                        (DomBasicLibraryChild) value, preds, ordered, oi, queryPlanDebug);
            } else {
                result = createNonLibraryRootResult(rootResult, context, preds, ordered, oi);
            }
        }
        // Only the library branches reach this filtering; the early returns above hand back their
        // results unfiltered.
        return FilteredResult.maybeFilterResult(result, context, info);
    }

    /**
     * Returns true for an empty list, but it is only called when there are at least two roots.
     */
    private boolean allRootsLibChild(
            final List<? extends XQueryValueIf> libraryRoots) {
        for (final XQueryValueIf value : libraryRoots) {
            if (!(value instanceof DomBasicLibraryChild)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Score boosting needs both an order instruction and a boost factor from the static context. A
     * null pair means boosting cannot cover this root, and evaluation falls back to the plain
     * library child result with topLevel true.
     */
    public XQueryResult createLibraryResultWithScoreBoostForOneRootLib(
            final XQueryContext context, final DomBasicLibraryChild libRoot,
            final Predicate[] preds, final boolean ordered,
            final OrderInstruction oi, final PrintWriter queryPlanDebug) {

        final MinetraScoreBoostFactorIf boostFactor = context.getStaticContext()
                .getScoreBoostFactor();
        if ((oi != null) && (boostFactor != null)) {
            final Pair<TreeSet<ScoreRangeLib>, Long> pair = getScoreBoostFactorInfluencedLibraries(context, libRoot, preds, ordered, true, queryPlanDebug, boostFactor, 0l);
            if (pair != null) {
                if(queryPlanDebug != null) {
                    queryPlanDebug.println("Applying score boost mechanism for order by optimization");
                }
                return new MultiLibraryChildResultOrderedByScoreWithBoost(this, pair.first, context, preds, ordered, oi, queryPlanDebug);
            }
        }
        return createLibraryChildResult(context, libRoot, preds, ordered, oi, true, queryPlanDebug);
    }

    /**
     * The OPTIMIZER_DEBUG stream only decides between a collecting and a no-op debug object;
     * optimize later emits the collected text to that stream.
     */
    private OptimizerDebug getOptimizerDebug(final XQueryContext context) {
        final PrintWriter optimizerDebugPW = getSettings().getDebugStream(context,
                Settings.Type.OPTIMIZER_DEBUG);

        final OptimizerDebug optimizerDebug;
        if (optimizerDebugPW != null) {
            optimizerDebug = new OptimizerDebugImpl(context.getStaticContext().getQueryText());
        } else {
            optimizerDebug = NoOpOptimizerDebug.INSTANCE;
        }
        return optimizerDebug;
    }

    /**
     * Returns a no-op implementation when the QUERYPLAN_DEBUG stream is absent, so callers never
     * check for null.
     */
    private QueryPlanDebug getQueryPlanDebug(final XQueryContext context) {
        final PrintWriter queryPlanDebugPW = getSettings().getDebugStream(context,
                Settings.Type.QUERYPLAN_DEBUG);
        if (queryPlanDebugPW != null) {
            return new QueryPlanDebugImpl(queryPlanDebugPW, getInfo(),
                    this, context);
        }
        return NoOpQueryPlanDebug.INSTANCE;
    }

    private XQueryResult createSimpleConstantPredicateResult(
            final XQueryContext context, final boolean ordered) {
        // The cast relies on isSimpleConstantPredicate having been true for the root.
        final PnodePredicate pred = (PnodePredicate) root.getPred();
        return PredicateExpr.createConstantPredicateResult(root.getExpr(), pred.getExpr(),
                pred.getPredicateType(), info, context, ordered);
    }

    /**
     * Prints the whole path, prefixed by the expression info, only when the PATHEXPR_DEBUG stream
     * is configured.
     */
    private void maybeDebugMessage(final XQueryContext context) {
        final PrintWriter debug = getSettings().getDebugStream(context, Settings.Type.PATHEXPR_DEBUG);
        if (debug == null) {
            return;
        }
        debug.print(getInfo() + "Path expr ");
        root.printPath(debug, false);
        debug.println();
    }

    /**
     * Reads at most two values from the root result to tell one value from many. A single value is
     * planned as top level and, if no plan exists, evaluated without an index at position 1. Two
     * or more values go to a LoopingResult, which gets both consumed values plus the rest of the
     * root result.
     */
    XQueryResult createNonLibraryRootResult(final XQueryResult rootResult,
            final XQueryContext context, final Predicate[] preds, final boolean ordered,
            final OrderInstruction oi) {
        final XQueryValueIf value1 = rootResult.getNext();
        if (value1 == null) {
            return new EmptyResult(info, context);
        }
        final XQueryValueIf value2 = rootResult.getNext();
        if (value2 == null) {
            // single top-level expression result
            final IndexPlan indexPlan = optimize(context, value1, preds, oi, true);
            XQueryResult result;
            if (indexPlan == null) {
                result = createResultWithoutIndex(context, preds, value1, 1);
            } else {
                result = new PathExprResultWithIndex(context, this, preds, indexPlan, oi);
                result = NodeSetResult.createResult(info, context, ordered, result);
            }
            return result;
        }
        final boolean orderLocally = getOrderLocally(rootResult.getProperties(), ordered);
        final XQueryResult result = new LoopingResult(this, context, value1, value2,
                rootResult, preds, orderLocally, ordered);
        // A locally ordered looping result is returned as is, without the NodeSetResult wrapper.
        if (orderLocally) {
            return result;
        }
        return NodeSetResult.createResult(info, context, ordered, result);
    }

    // properties is a bit set of the root result's properties
    private boolean getOrderLocally(final int properties, final boolean ordered) {
        if (!root.hasChild()) {
            return true;
        }
        if (ordered) {
            return (properties & 7) == 7;
        }
        return ((properties & 1) != 0) &&
                (onlyChildren || ((properties & 4) != 0));
    }

    // 203 is the blob node type
    private boolean isToSkip(final DomBasicLibraryChild libraryRoot) {
        return !libraryRoot.getAuthority().isReadable() ||
                (!returnBlobs() && (libraryRoot.getNodeType() == 203));
    }

    /**
     * An index plan, when found, produces an indexed result. Without a plan, a library with
     * exactly one child is descended into with topLevel false, and a non-searchable library child
     * yields empty. A library with several children becomes a multi-library result, parallel only
     * at top level. A childless library yields empty, and any other node is evaluated without an
     * index.
     */
    XQueryResult createLibraryChildResult(final XQueryContext context, final DomBasicLibraryChild libraryRoot,
            final Predicate[] preds, final boolean ordered, final OrderInstruction oi,
            final boolean topLevel, final PrintWriter queryPlanDebug) {
        if (isToSkip(libraryRoot)) {
            return new EmptyResult(info, context);
        }
        final IndexPlan indexPlan = optimize(context, libraryRoot, preds, oi, topLevel);
        if (indexPlan == null) {
            // 201 is the library node type
            if (libraryRoot.getNodeType() == 201) {
                // The ordered flag chooses between ordered and unordered child iteration.
                final IterableIterator<? extends DomBasicLibraryChild> it = ordered ? ((DomLibrary) libraryRoot)
                        .getChildren() : ((DomLibrary) libraryRoot).getChildrenUnordered();
                if (it.hasNext()) {
                    final DomBasicLibraryChild firstChild = it.next();
                    if (!it.hasNext()) {
                        // a transparent library
                        if (firstChild.getNodeType() == 201) {
                            final DomLibrary library = (DomLibrary) firstChild;
                            if (library.getNonSearchable()) {
                                return new EmptyResult(info, context);
                            }
                        }
                        return createLibraryChildResult(context, firstChild, preds, ordered, oi, false,
                                queryPlanDebug);
                    }
                    if (topLevel && doParallelExecution(context)) {
                        if (queryPlanDebug != null) {
                            queryPlanDebug.println("Parallelizing evaluation over direct children");
                        }
                        return createParallelMultiLibraryChildResult(context,
                                (DomLibrary) libraryRoot, null, preds, ordered, oi, queryPlanDebug);
                    }
                    return createNoneParallelMultiLibraryChildResult(context, (DomLibrary) libraryRoot,
                            null, preds, ordered, oi, queryPlanDebug);
                }
                return new EmptyResult(info, context);
            }
            return createResultWithoutIndex(context, preds, libraryRoot, 1);
        }
        XQueryResult result = new PathExprResultWithIndex(context, this, preds, indexPlan, oi);
        result = NodeSetResult.createResult(info, context, ordered, result);
        return result;
    }

    /**
     * Builds a fresh OrderInstruction from this path's specs instead of using one taken from the
     * context.
     */
    XQueryResult createIndexPlanResult(final XQueryContext context,
            final IndexPlan indexPlan, final Predicate[] preds, final boolean ordered) {
        final OrderInstruction oi = new OrderInstruction(orderInfos);
        XQueryResult result = new PathExprResultWithIndex(context, this, preds, indexPlan, oi);
        result = NodeSetResult.createResult(info, context, ordered, result);
        return result;
    }
    
    /**
     * Without an order instruction results follow document order; otherwise a score-first ordering
     * selects the score variant and any other ordering the key variant.
     */
    private XQueryResult createNoneParallelMultiLibraryChildResult(
            final XQueryContext context, final DomLibrary parent,
            final List<? extends XQueryValueIf> libraryRoots, final Predicate[] preds,
            final boolean ordered, final OrderInstruction oi, final PrintWriter queryPlanDebug) {
        if (oi == null) {
            return new MultiLibraryChildResultOrderedByDocOrder(this, context, parent,
                    libraryRoots, preds, ordered, null, queryPlanDebug);
        }
        if(isOrderByScoreFirst()) {
            return new MultiLibraryChildResultOrderedByScore(this, context, parent,
                    libraryRoots, preds, ordered, oi, queryPlanDebug);
        } else {
            return new MultiLibraryChildResultOrderedByKeys(this, context, parent,
                    libraryRoots, preds, ordered, oi, queryPlanDebug);
        }
    }
    
    /**
     * Same choice as the sequential variant, using the parallel result classes.
     */
    private XQueryResult createParallelMultiLibraryChildResult(
            final XQueryContext context, final DomLibrary parent,
            final List<? extends XQueryValueIf> libraryRoots, final Predicate[] preds,
            final boolean ordered, final OrderInstruction oi, final PrintWriter queryPlanDebug) {
        if (oi == null) {
            return new ParallelMultiLibraryChildResultOrderedByDocOrder(this, context, parent,
                    libraryRoots, preds, ordered, null, queryPlanDebug);
        }
        if(isOrderByScoreFirst()) {
            return new ParallelMultiLibraryChildResultOrderedByScore(this, context, parent,
                    libraryRoots, preds, ordered, oi, queryPlanDebug);
        } else {
            return new ParallelMultiLibraryChildResultOrderedByKeys(this, context, parent,
                    libraryRoots, preds, ordered, oi, queryPlanDebug);
        }
    }

    // Returns the index plan for the given top value, or null if no index can be used;
    // plans are cached in the static context
    IndexPlan optimize(final XQueryContext context,
            final XQueryValueIf topValue, final Predicate[] preds, final OrderInstruction oi,
            final boolean topLevel) {
        // Values that cannot be optimized return null without touching the cache.
        if (IndexPlanCreator.isOptimizable(topValue)) {
            final IndexPlanDescription description = new IndexPlanDescription(this,
                    (MinetraLibraryChildIf) topValue.asNode(), preds);
            IndexPlan indexPlan = context.getStaticContext().getStoredIndexPlan(description);
            if (indexPlan != null) {
                // A cached plan is reused, but it is given this call's order instruction each
                // time.
                indexPlan.initializeOrderInstruction(oi);
                return indexPlan;
            }
            // The description is stored with no plan, so planning already failed for it and is not
            // retried.
            if (context.getStaticContext().containsStoredIndexPlan(description)) {
                return null;
            }

            final OptimizerDebug optimizerDebug = getOptimizerDebug(context);
            final QueryPlanDebug queryPlanDebug = getQueryPlanDebug(context);
            final IndexPlanCreator indexPlanCreator = new IndexPlanCreator(this, preds,
                    oi, orderInfos, optimizerDebug, queryPlanDebug, context, description);
            indexPlan = indexPlanCreator.createIndexPlan(topValue, topLevel);

            final PrintWriter optimizerDebugPW = getSettings().getDebugStream(context,
                    Settings.Type.OPTIMIZER_DEBUG);
            optimizerDebug.emitText(optimizerDebugPW, context.getSession(), context);

            // The outcome is stored even when null, so later calls with an equal description skip
            // the planner.
            context.getStaticContext().storeIndexPlan(description, indexPlan);
            return indexPlan;
        }
        return null;
    }

    /**
     * Parallel evaluation requires a read-only session and a parallel executor; the PARALLEL
     * setting, read per context, counts as enabled when absent.
     */
    private boolean doParallelExecution(final XQueryContext context) {
        if (context.getSession().getReadOnlyMode() &&
                (context.getStaticContext().getParallelExecutor() != null)) {
            final String parallelSetting = getSettings().lookup(context,
                    Settings.Type.PARALLEL);
            return (parallelSetting == null) || XQueryUtil.parseBoolean(parallelSetting);
        }
        return false;
    }

    XQueryResult createResultWithoutIndex(final XQueryContext context,
            final Predicate[] preds, final XQueryValueIf top, final int topPosition) {
        return new PathExprResultWithoutIndex(context, this, preds, top, topPosition);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.NODE_STAR;
    }

    /**
     * Ignored indexes appear as numbered attributes ignoredIndexes_0, ignoredIndexes_1 and so on.
     */
    @Override
    public void addAttributes(final ExpressionTreeVisitorIf.AttributeTarget etvn) {
        super.addAttributes(etvn);
        etvn.addAttribute("numExpr", numExpr);
        etvn.addAttribute("onlyChildren", onlyChildren);
        etvn.addAttribute("usesNotOrOr", usesNotOrOr);
        etvn.addAttribute("returnBlobs", returnBlobs);
        for (int i = 0; (ignoredIndexes != null) && (i < ignoredIndexes.length); i++) {
            etvn.addAttribute("ignoredIndexes_" + i, ignoredIndexes[i]);
        }
    }

    @Override
    public String getElementName() {
        return "path";
    }

    /**
     * Visits nothing below this node.
     */
    @Override
    public void traverseSubtree(final ExpressionTreeVisitorIf visitor) {
    }
    
    /**
     * Factor and shift must both be non-negative with a sum of at most 1, e.g. factor 0.3 with
     * shift 0.5 passes, giving range 0.5 to 0.8, while factor 0.6 with shift 0.5 sums to 1.1 and
     * throws.
     */
    private void checkFactorAndShift(DomBasicLibraryChild libChild, double factor,
            double shift) {
        final double sum = factor + shift;
        if ((sum < 0.) || (sum > 1.) || (factor < 0.) || (shift < 0.)) {
           throw new MinetraException(9900, "Wrong boost parameters for library name=" + libChild.getName() 
                  + ", factor=" + Double.toString(factor) + ", shift=" + Double.toString(shift));
        }
    }
    
    /**
     * Collects ranges for firstRoot starting at id 0, then for each library child in libraryRoots,
     * continuing the id count so no ids repeat. Other values are ignored, and any root that cannot
     * be covered makes the whole result null.
     */
    TreeSet<ScoreRangeLib> getScoreBoostFactorInfluencedLibrariesForRoots(final XQueryContext context,
            final DomBasicLibraryChild firstRoot,
            final List<? extends XQueryValueIf> libraryRoots, final Predicate[] preds,
            final boolean ordered, final boolean topLevel, final PrintWriter queryPlanDebug,
            final MinetraScoreBoostFactorIf boostFactor) {
        Pair<TreeSet<ScoreRangeLib>, Long> pair = getScoreBoostFactorInfluencedLibraries(context, firstRoot, preds, ordered, topLevel, queryPlanDebug, boostFactor, 0l);        
        if(pair == null) {
            return null;
        }
        final TreeSet<ScoreRangeLib> result = pair.first;
        long nextLibId = pair.second;
        for (final XQueryValueIf rootLib : libraryRoots) {
            if (rootLib instanceof DomBasicLibraryChild) {
                pair = getScoreBoostFactorInfluencedLibraries(context,
                        (DomBasicLibraryChild) rootLib, preds, ordered, topLevel,
                        queryPlanDebug, boostFactor, nextLibId);
                if(pair != null) {
                    result.addAll(pair.first);
                    nextLibId = pair.second;
                } else {
                    return null;
                }
            }
        }
        return result;
    }
  
    /**
     * Returns the ranges found under libraryRoot and the next free id. A skipped or non-searchable
     * library contributes an empty set and leaves the id unchanged. Example: a library without a
     * plan whose two children each have one, called with libid 0, yields ranges with ids 0 and 1
     * and next id 2.
     */
    Pair<TreeSet<ScoreRangeLib>, Long> getScoreBoostFactorInfluencedLibraries(
            final XQueryContext context, final DomBasicLibraryChild libraryRoot,
            final Predicate[] preds, final boolean ordered, final boolean topLevel,
            final PrintWriter queryPlanDebug,
            final MinetraScoreBoostFactorIf boostFactor,
            final long libid) {        
        final TreeSet<ScoreRangeLib> orderedBasicLibChilds = new TreeSet<ScoreRangeLib>();
        final short rootLibType = libraryRoot.getNodeType();
        boolean noneSearchable = false;
        if (rootLibType == 201) {
            noneSearchable = ((DomLibrary)libraryRoot).getNonSearchable();
        }
        long nextLibId = libid;
        if ((!isToSkip(libraryRoot)) && (!noneSearchable) ) {
            // A fresh instruction per library lets optimize initialize it for this library's plan
            // alone.
            final OrderInstruction orderinstr = new OrderInstruction(orderInfos);
            final IndexPlan indexPlan = optimize(context, libraryRoot, preds, orderinstr, topLevel);
            if (indexPlan != null) {
                // A plan whose order instruction reports a nonzero score index makes boosting
                // unusable for the whole tree.
                if (orderinstr.getOrderedByScoreIndex() != 0) {
                    return null;
                }
                final MinetraScoreBoostFactorIf.ScoreBoostParameters boostParams = boostFactor.getBoostParameters(libraryRoot);
                final double factor = boostParams.getFactorValue();
                final double shift = boostParams.getShiftValue();
                checkFactorAndShift(libraryRoot, factor, shift);
                final ScoreRangeLib rangeLib = new ScoreRangeLib(libraryRoot, indexPlan,
                        factor, shift, nextLibId++);
                orderedBasicLibChilds.add(rangeLib);
            } else {
                // A non-library node without a plan cannot be expanded, so boosting is abandoned.
                if (libraryRoot.getNodeType() != 201) {
                    return null;
                }
                final IterableIterator<? extends DomBasicLibraryChild> it = ordered ? ((DomLibrary) libraryRoot).getChildren()
                        : ((DomLibrary) libraryRoot).getChildrenUnordered();
                while (it.hasNext()) {
                    final DomBasicLibraryChild libChild = it.next();
                    // Children are not top level, and the running id is passed down and taken back
                    // so ids stay unique across siblings.
                    final Pair<TreeSet<ScoreRangeLib>, Long> pair = getScoreBoostFactorInfluencedLibraries(
                            context, libChild, preds, ordered, false,
                            queryPlanDebug, boostFactor, nextLibId);
                    if (pair == null) {
                        return null;
                    }
                    final TreeSet<ScoreRangeLib> subOrderedBasicLibChilds = pair.first;
                    nextLibId = pair.second;
                    orderedBasicLibChilds.addAll(subOrderedBasicLibChilds);
                }
            }
        }
        return new Pair<TreeSet<ScoreRangeLib>, Long>(
                orderedBasicLibChilds, nextLibId); 
    }
    
    /**
     * Holds one planned library with its boosted score range, from shift up to factor plus shift;
     * getShift and getFactor recover both inputs.
     */
    static class ScoreRangeLib implements Comparable<ScoreRangeLib> {
        final DomBasicLibraryChild libChild;
        final IndexPlan indexPlan;
        final double from;
        final double to;
        final long id;

        ScoreRangeLib(DomBasicLibraryChild libChild, IndexPlan indexPlan, double factor,
                double shift, long id) {
            this.libChild = libChild;
            this.indexPlan = indexPlan;
            this.from = shift;
            this.to = factor + shift;
            this.id = id;
        }
        
        double getShift() {
            return from;
        }
        
        double getFactor() {
            return to - from;
        }
        
        @Override
        public int compareTo(ScoreRangeLib r) {
            if (this.to < r.to) {
                return 1;
            }
            if (this.to > r.to) {
                return -1;
            }
            return (this.id < r.id) ? 1 : ((this.id == r.id) ? 0 : -1);
        }
        
        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int by xoring its high and low halves; equality likewise
            // depends on id alone.
            return (int)(id ^ (id >>> 32));
        }
        
        @Override
        public boolean equals(
                final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ScoreRangeLib other = (ScoreRangeLib) obj;
            if (id != other.id) {
                return false;
            }
            return true;
        }
        
        /**
         * Writes to standard output rather than to a debug stream.
         */
        void print() {
            System.out.printf("lib child name=%s\nplan=%sFrom=%f\nTo=%f\nid=%d\n",
                    libChild.getName(), indexPlan, from, to, id);
        }
    }
}
