/*
 * Evaluates a path expression from its root step, choosing between index-plan evaluation and
 * step-by-step evaluation for each root value. The constructor applies the order specs to the root
 * step and reads from it the predicate count, QNames and not/or use, plus settings for blob return
 * and ignored or used indexes. evaluate sends positional-only paths to PredicateExpr, returns
 * empty for a constant false predicate, then routes by the root values: none, one node (score
 * boost or library-root walk), several nodes (parallel or sequential per-root evaluators) or a mix
 * (lazy evaluation). Index plans are cached in the static context under an IndexPlanKey, and
 * score-boost ordering collects ScoredLibraryRoot entries in a TreeSet ordered by their score
 * upper bound.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraScoreBoostFactorIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.util.Pair;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.BufferedSequenceExpr;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.MultipleValuesExpr;
import com.minetra.xquery.NodeItem;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SortedResult;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.pathexpr.debug.IndexPlanDebug2;
import com.minetra.xquery.pathexpr.debug.NoOpOptimizerTrace;
import com.minetra.xquery.pathexpr.debug.NoOpQueryPlanTrace;
import com.minetra.xquery.pathexpr.debug.OptimizerTrace;
import com.minetra.xquery.pathexpr.debug.QueryPlanDebug;
import com.minetra.xquery.pathexpr.debug.XmlOptimizerTrace;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;
import javax.xml.namespace.QName;

/**
 * Path expression that evaluates its steps over the root values, using an index plan where one can be built.
 */
public final class PathExpr2 extends XQueryExpr {
    private final RootPathStep root;
    private final int predicateCount;
    private final QName[] qNames;
    private final boolean onlyChildren;
    private final boolean usesNotOrOr;
    private final boolean returnBlobs;
    private final String[] ignoredIndexes;
    private final String[] useIndexes;
    private final boolean orderByScore;
    private final boolean orderDescending;

    /**
     * Only the first entry decides orderByScore and orderDescending; the whole list is handed to
     * order holders and index planning.
     */
    private final List<OrderInfoHolder.OrderInfo> orderInfos;

    public boolean isOrderByScore() {
        return orderByScore;
    }

    public boolean isOrderDescending() {
        return orderDescending;
    }

    public PathExpr2(ExprInfo info, RootPathStep root, List<OrderInfoHolder.OrderInfo> orderInfos) {
        super(info);
        this.root = root;
        this.orderInfos = orderInfos;
        // For example, a first spec ordering by score descending gives orderByScore true and
        // orderDescending true; a first spec by any other key leaves both false.
        if (orderInfos.size() > 0 && orderInfos.get(0).isByScore()) {
            this.orderByScore = true;
            this.orderDescending = !orderInfos.get(0).isAscending();
        } else {
            this.orderByScore = false;
            this.orderDescending = false;
        }
        root.applyOrderInfos(orderInfos);
        root.reset();
        // predicateCount sizes the PredicateHolder array created on each evaluate call; numbering
        // starts at 0.
        predicateCount = root.countPredicates(0);
        usesNotOrOr = root.usesNotOrOr();
        qNames = root.getQNames().toArray(new QName[0]);

        String retBlobs = getSettings().getString(null, Settings.Type.RETURN_BLOBS);
        // With no RETURN_BLOBS setting blobs are not returned, so isSkippable drops blob library
        // roots.
        returnBlobs = retBlobs == null ? false : TypeConverter.parseBoolean(retBlobs);

        // Without an ordering step onlyChildren is true, which satisfies the unordered test in
        // canOrderLocally by itself.
        onlyChildren = root.hasOrdering() ? root.getOrderingStep().isOnlyChildren() : true;
        // Both index settings are comma-separated lists; each stays null when the setting is
        // absent.
        ignoredIndexes = splitSetting(getSettings().getString(null, Settings.Type.IGNORE_INDEXES));
        useIndexes = splitSetting(getSettings().getString(null, Settings.Type.USE_INDEXES));
    }

    public RootPathStep getRoot() {
        return root;
    }

    QName[] getQNames() {
        return qNames;
    }

    boolean isOnlyChildren() {
        return onlyChildren;
    }

    boolean usesNotOrOr() {
        return usesNotOrOr;
    }

    boolean returnsBlobs() {
        return returnBlobs;
    }

    /**
     * Duplicate names collapse into one set entry; an absent setting gives an empty set.
     */
    public Set<String> getIgnoredIndexes() {
        if (ignoredIndexes == null) {
            return Collections.emptySet();
        } else {
            Set<String> set = new HashSet<String>();
            for (String element : ignoredIndexes) {
                set.add(element);
            }
            return set;
        }
    }

    @Nullable
    public Set<String> getUseIndexes() {
        // Unlike getIgnoredIndexes, an absent setting gives null, so callers can tell it apart
        // from a listed setting.
        if (useIndexes == null) {
            return null;
        } else {
            Set<String> set = new HashSet<String>();
            for (String element : useIndexes) {
                set.add(element);
            }
            return set;
        }
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        // Paths whose root has only a positional predicate skip predicate holders and index
        // planning entirely.
        if (root.hasOnlyPositionalPredicate()) {
            return evalPredicatePath(context, ordered);
        }
        logPathExpr(context);

        PrintWriter queryPlanDebug = getSettings().getDebugWriter(context, Settings.Type.QUERYPLAN_DEBUG);

        // Each call builds its own holders, one per predicate counted by the root step.
        PredicateHolder[] preds = new PredicateHolder[predicateCount];
        for (int i = 0; i < preds.length; i++) {
            preds[i] = new PredicateHolder(getSettings());
        }
        // When the path uses not/or, a constant false predicate does not end evaluation and the
        // path runs on.
        if (root.evaluate(context, preds)) {
            // false constant predicate in path
            if (!usesNotOrOr) {
                if (queryPlanDebug != null) {
                    queryPlanDebug.println(exprInfo + "found constant false predicate, marking path expression as empty");
                }
                return new EmptyResult(exprInfo, context);
            }
        }

        OrderInfoHolder oi = null;
        // An order instruction is taken from the context only when this path carries order specs,
        // and it receives those specs.
        if (orderInfos != null && orderInfos.size() > 0) {
            oi = context.takeOrderInstruction();
            if (oi != null) {
                oi.setOrderInfos(orderInfos);
            }
        }

        ResultSequence rootResult = root.getExpr().evaluate(context, ordered);
        Iterable<? extends XQueryValue> libraryRoots;
        // A flat-root predicate leaves libraryRoots null, so the root result goes straight to
        // evalRootResult.
        if (root.getPred() != null && root.getPred().isFlatRoot()) {
            libraryRoots = null;
        } else {
            libraryRoots = rootResult.getItemIterable();
        }
        
        // The wrapping is lazy: each iteration turns DomBasicLibraryChild values into NodeItem and
        // passes others through.
        libraryRoots = wrapLibraryRoots(libraryRoots);
        
        if (libraryRoots == null) {
            
            return evalRootResult(rootResult, context, preds, ordered, oi);
        } else {
            // The first item is read to tell apart zero, one and several root values.
            Iterator<? extends XQueryValue> it = libraryRoots.iterator();
            if (!it.hasNext()) {
                return new EmptyResult(exprInfo, context);
            }
            XQueryValue value = it.next();
            ResultSequence result;
            if (it.hasNext()) {
                // The iterable is walked again here and once more by the chosen evaluator, so it
                // is iterated more than once.
                if (allAreLibraryRoots(libraryRoots)) {
                    if (isParallelEnabled(context)) {
                        if (queryPlanDebug != null) {
                            queryPlanDebug.println("Parallelizing evaluation over library roots");
                        }
                        result = evalChildrenParallel(context, null, libraryRoots, preds, ordered, oi, queryPlanDebug);
                    } else {
                        result = evalChildrenSequential(context, null, libraryRoots, preds, ordered, oi,
                                queryPlanDebug);
                    }
                } else {
                    result = new LazyPathExpr(exprInfo, this, context, libraryRoots, preds, ordered,
                            queryPlanDebug);
                }
            } else if (value instanceof NodeItem) {
                result = evalScoreBoost(context, (NodeItem) value, preds, ordered, oi, queryPlanDebug);
            } else {
                result = evalRootResult(rootResult, context, preds, ordered, oi);
            }
            return BufferedSequenceExpr.wrapIfNeeded(result, context, exprInfo);
        }
    }

    private boolean allAreLibraryRoots(Iterable<? extends XQueryValue> libraryRoots) {
        for (XQueryValue value : libraryRoots) {
            if (!(value instanceof NodeItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null iterable stays null so that evaluate can still pick evalRootResult.
     */
    private Iterable<? extends XQueryValue> wrapLibraryRoots(Iterable<? extends XQueryValue> libraryRoots) {
        if (libraryRoots != null) {
            return Iterables.transform(libraryRoots, new Function<XQueryValue, XQueryValue>() {
                public XQueryValue wrap(XQueryValue from) {
                    // DOM nodes are wrapped in node items
                    if (from instanceof DomBasicLibraryChild) {
                        return new NodeItem((DomBasicLibraryChild) from);
                    }
                    return from;
                }
                
                @Override
                public XQueryValue apply(XQueryValue input) {
                    return wrap(input);
                }
            });
        } else {
            return null;
        }
    }

    /**
     * Score-boost ordering applies only when an order instruction and a boost factor both exist;
     * scoring starts at id 0. A null pair, meaning some root could not be scored, falls back to
     * the plain library-root walk.
     */
    public ResultSequence evalScoreBoost(QueryContext2 context, NodeItem libRoot, PredicateHolder[] preds, boolean ordered,
            OrderInfoHolder oi, PrintWriter queryPlanDebug) {
        MinetraScoreBoostFactorIf boostFactor = context.getStaticContext().getScoreBoostFactor();
        if (oi != null && boostFactor != null) {
            Pair<TreeSet<ScoredLibraryRoot>, Long> pair = scoreLibraryRoot(context, libRoot, preds, ordered,
                    true, queryPlanDebug, boostFactor, 0);
            if (pair != null) {
                if (queryPlanDebug != null) {
                    queryPlanDebug.println("Applying score boost mechanism for order by optimization");
                }
                return new RangePathExpr(this, pair.first, context, preds, ordered, oi, queryPlanDebug);
            }
        }
        return evalLibraryRootNode(context, libRoot, preds, ordered, oi, true, queryPlanDebug);
    }

    
    /**
     * Returns the shared no-op trace when no optimizer writer is configured, so callers always get
     * a trace object.
     */
    private OptimizerTrace createOptimizerDebug(QueryContext2 context) {
        PrintWriter optimizerDebugPW = getSettings().getDebugWriter(context, Settings.Type.OPTIMIZER_DEBUG);
        OptimizerTrace optimizerDebug;
        if (optimizerDebugPW != null) {
            optimizerDebug = new XmlOptimizerTrace(context.getStaticContext().getQueryText());
        } else {
            optimizerDebug = NoOpOptimizerTrace.INSTANCE;
        }
        return optimizerDebug;
    }

    
    
    private IndexPlanDebug2 createQueryPlanDebug(QueryContext2 context) {
        PrintWriter queryPlanDebugPW = getSettings().getDebugWriter(context, Settings.Type.QUERYPLAN_DEBUG);
        if (queryPlanDebugPW != null) {
            return new QueryPlanDebug(queryPlanDebugPW, getExprInfo(), this, context);
        } else {
            return NoOpQueryPlanTrace.INSTANCE;
        }
    }

    /**
     * Relies on hasOnlyPositionalPredicate implying that the root predicate is a
     * PredicatePathNode.
     */
    private ResultSequence evalPredicatePath(QueryContext2 context, boolean ordered) {
        PredicatePathNode pred = (PredicatePathNode) root.getPred();
        return PredicateExpr.evaluate(root.getExpr(), pred.getExpr(), pred.getPredicateType(), exprInfo, context, ordered);
    }
    
    private void logPathExpr(QueryContext2 context) {
        PrintWriter debug = getSettings().getDebugWriter(context, Settings.Type.PATHEXPR_DEBUG);
        if (debug == null) {
            return;
        }
        debug.print(getExprInfo() + "Path expr ");
        root.printPlan(debug, false);
        debug.println();
    }

    /**
     * Reads at most two items to choose: none gives an empty result; one tries an index plan and
     * otherwise a single-root walk; two or more go to PathExprResult, which receives both items
     * plus the rest of rootResult.
     */
    ResultSequence evalRootResult(ResultSequence rootResult, QueryContext2 context, PredicateHolder[] preds, boolean ordered, OrderInfoHolder oi) {
        XQueryValue value1 = rootResult.nextItem();
        if (value1 == null) {
            return new EmptyResult(exprInfo, context);
        } else {
            XQueryValue value2 = rootResult.nextItem();
            if (value2 == null) {
                IndexPlanStep indexPlan = buildIndexPlan(context, value1, preds, oi, true);
                ResultSequence result;
                if (indexPlan == null) {
                    result = evalSingleRoot(context, preds, value1, 1);
                } else {
                    result = new IndexedPathExpr(context, this, preds, indexPlan, oi);
                    result = SortedResult.create(exprInfo, context, ordered, result);
                }
                return result;
            } else {
                // When local ordering holds, the result is returned without a SortedResult
                // wrapper.
                boolean orderLocally = canOrderLocally(rootResult.getFlags(), ordered);
                ResultSequence result = new PathExprResult(this, context, value1, value2, rootResult, preds, orderLocally,
                        ordered);
                if (orderLocally) {
                    return result;
                } else {
                    return SortedResult.create(exprInfo, context, ordered, result);
                }
            }
        }
    }

    /**
     * With steps present, ordered evaluation needs all three low flag bits; unordered needs bit 1
     * plus either onlyChildren or bit 4. For flags 5 ordered, 5 & 7 is 5, not 7, so the result is
     * sorted afterwards; unordered it passes.
     */
    private boolean canOrderLocally(int properties, boolean ordered) {
        // Without an ordering step there is nothing to order, so local ordering is always allowed;
        // a root without steps is a filter, whose items keep their order and duplicates.
        if (!root.hasOrdering() || !root.hasChild()) {
            return true;
        }
        if (ordered) {
            return (properties & 7) == 7;
        } else {
            return ((properties & 1) != 0
                && (onlyChildren || ((properties & 4) != 0)));
        }
    }

    /**
     * && binds tighter than ||: a root is skipped when unreadable, or when it is a blob node and
     * blobs are not returned.
     */
    private boolean isSkippable(NodeItem libraryRoot) {
        return !libraryRoot.getAuthority().isReadable() 
          || !returnBlobs && libraryRoot.getNodeType() == MinetraNodeIf.BLOB_NODE;
    }

    ResultSequence evalLibraryRootNode(QueryContext2 context, NodeItem libraryRoot, PredicateHolder[] preds,
                                              boolean ordered, OrderInfoHolder oi, boolean topLevel, PrintWriter queryPlanDebug) {
        if (isSkippable(libraryRoot)) {
            return new EmptyResult(exprInfo, context);
        } else {
            // An index plan, when one can be built, takes precedence over walking the root's
            // children.
            IndexPlanStep indexPlan = buildIndexPlan(context, libraryRoot, preds, oi, topLevel);
            if (indexPlan == null) {

                // Roots answering isAttribute are expanded into their children; any other root is
                // evaluated directly by evalSingleRoot.
                if (libraryRoot.isAttribute()) {
                    // Ordered evaluation walks children forward; unordered evaluation walks the
                    // unordered child listing.
                    IterableIterator<NodeItem> it = ordered ? libraryRoot.getChildren() : libraryRoot
                            .getChildrenUnordered();
                    if (it.hasNext()) {
                        NodeItem firstChild = it.next();
                        // A single child is descended into with topLevel false, unless it is a
                        // non-searchable library node, which gives an empty result.
                        if (!it.hasNext()) {
                            if (firstChild.getNodeType() == MinetraNodeIf.LIBRARY_NODE && firstChild.isNonSearchable()) {
                                return new EmptyResult(exprInfo, context);
                            } else {
                               return evalLibraryRootNode(context, firstChild, preds, ordered, oi, false,queryPlanDebug);
                            }
                        } else {
                            // Several children are evaluated in parallel only at the top level, so
                            // nested descents always run sequentially.
                            if (topLevel && isParallelEnabled(context)) {
                                if (queryPlanDebug != null) {
                                    queryPlanDebug.println("Parallelizing evaluation over direct children");
                                }
                                return evalChildrenParallel(context, libraryRoot, null, preds, ordered, oi, queryPlanDebug);
                            } else {
                                return   evalChildrenSequential(context, libraryRoot, null, preds, ordered, oi,
                                        queryPlanDebug);
                            }
                        }
                    } else {
                        return new EmptyResult(exprInfo, context);
                    }
                } else {
                    return evalSingleRoot(context, preds, libraryRoot, 1);
                }
            } else {
                ResultSequence result = new IndexedPathExpr(context, this, preds, indexPlan, oi);
                result = SortedResult.create(exprInfo, context, ordered, result);
                return result;
            }
        }
    }

    ResultSequence evalWithIndexPlan(QueryContext2 context, IndexPlanStep indexPlan, PredicateHolder[] preds,
            boolean ordered) {
        // Builds its own order holder from this path's specs instead of taking the context's
        // instruction.
        OrderInfoHolder oi = new OrderInfoHolder(orderInfos);
        ResultSequence result = new IndexedPathExpr(context, this, preds, indexPlan, oi);
        return SortedResult.create(exprInfo, context, ordered, result);
    }

    /**
     * When parent is given, items stays null and only parent is passed on. Without an order holder
     * results come from LibraryRootResults; score ordering uses LatchManager; other orderings use
     * LibraryMergePathExpr.
     */
    private ResultSequence evalChildrenSequential(QueryContext2 context, NodeItem parent, Iterable<? extends XQueryValue> libraryRoots, PredicateHolder[] preds,
                                                   boolean ordered, OrderInfoHolder oi, PrintWriter queryPlanDebug) {
        Iterator<? extends XQueryValue> items = null;
        if (libraryRoots != null) {
            if (!ordered) {
                items = libraryRoots.iterator();
            } else {
                items = sortLibraryRoots(libraryRoots, context, ordered);
            }
        }
        if (oi == null) {
            return   new LibraryRootResults(this, context, parent, items, preds, ordered,
                null, queryPlanDebug);
        } else {
            if (isOrderByScore()) {
                return   new LatchManager(this, context, parent, items, preds, ordered, oi,
                        queryPlanDebug);
            } else {
                return   new LibraryMergePathExpr(this, context, parent, items, preds, ordered, oi,
                        queryPlanDebug);
            }
        }
    }

    /**
     * Sorts the roots by evaluating them as a sequence and wrapping that in SortedResult.
     */
    private Iterator<? extends XQueryValue> sortLibraryRoots(Iterable<? extends XQueryValue> libraryRoots,
            QueryContext2 context, boolean ordered) {
        XQueryExpr expr = new MultipleValuesExpr(exprInfo, libraryRoots);
        ResultSequence result = SortedResult.create(exprInfo, context, ordered, expr.evaluate(context, ordered));
        return new ResultIterator(result);
    }

    /**
     * Items come from the parent's children or from the given roots, in order only when ordered is
     * set; the evaluator choice mirrors evalChildrenSequential.
     */
    private ResultSequence evalChildrenParallel(QueryContext2 context, NodeItem parent,
            Iterable<? extends XQueryValue> libraryRoots, PredicateHolder[] preds, boolean ordered,
            OrderInfoHolder oi, PrintWriter queryPlanDebug) {
        Iterator<? extends XQueryValue> items;
        if (parent != null) {
            items = ordered ? parent.getChildren() : parent.getChildrenUnordered();
        } else {
            items = ordered ? sortLibraryRoots(libraryRoots, context, ordered) : libraryRoots.iterator();
        }
        if (oi == null) {
            return new ConcatPathExpr(this, context, items, preds, ordered, null, queryPlanDebug);
        } else {
            if (isOrderByScore()) {
                return new ScoreOrderedPathExpr(this, context, items, preds, ordered, oi, queryPlanDebug);
            } else {
                return new KeyTypeList(this, context, items, preds, ordered, oi, queryPlanDebug);
            }
        }
    }

    /**
     * Only document-like values are planned; others return null. A cached plan gets the current
     * order holder restored; a key known to the cache but without a plan returns null without
     * planning again. Otherwise the planner runs, its trace is printed, and the result, possibly
     * null, is stored under the key.
     */
    IndexPlanStep buildIndexPlan(QueryContext2 context, XQueryValue topValue, PredicateHolder[] preds, OrderInfoHolder oi, boolean topLevel) {
        if (IndexPlanner.isDocumentLike(topValue)) {
            IndexPlanKey description = new IndexPlanKey(this, (MinetraLibraryChildIf) topValue.getDomNode(), preds);
            IndexPlanStep indexPlan = context.getStaticContext().getIndexPlan(description);
            if (indexPlan != null) {
                indexPlan.restoreOrderInfo(oi);
                return indexPlan;
            } else if (context.getStaticContext().hasIndexPlan(description)) {
                return null;
            } else {
                OptimizerTrace optimizerDebug = createOptimizerDebug(context);
                IndexPlanDebug2 queryPlanDebug = createQueryPlanDebug(context);
                IndexPlanner indexPlanCreator = new IndexPlanner(this, preds, oi, orderInfos, optimizerDebug, queryPlanDebug,
                        context, description);
                indexPlan = indexPlanCreator.buildIndexPlan(topValue, topLevel);
                PrintWriter optimizerDebugPW = getSettings().getDebugWriter(context, Settings.Type.OPTIMIZER_DEBUG);
                optimizerDebug.print(optimizerDebugPW, context.getSession(), context);
                context.getStaticContext().putIndexPlan(description, indexPlan);
                return indexPlan;
            }
        } else {
            return null;
        }
    }

    private boolean isParallelEnabled(QueryContext2 context) {
        // Parallel evaluation requires a read-only session and the MINETRA_PATH_EXPR property. The
        // PARALLEL option then defaults to enabled when absent.
        if (context.getSession().getReadOnlyMode() && context.getStaticContext().getExecutor(MinetraXQueryQueryIf.MINETRA_PATH_EXPR) != null) {
            String parallelSetting = getSettings().getString(context, Settings.Type.PARALLEL);
            return parallelSetting == null || TypeConverter.parseBoolean(parallelSetting);
        } else {
            return false;
        }
    }

    /**
     * Attribute-like NodeItem roots must already have been expanded by evalLibraryRootNode.
     */
    ResultSequence evalSingleRoot(QueryContext2 context, PredicateHolder[] preds, XQueryValue top, int topPosition) {
        assert top instanceof NodeItem == false || ((NodeItem) top).isAttribute() == false;
        return new PredicatedPathExpr(context, this, preds, top, topPosition);
    }

    @Override
    public SequenceType getSequenceType() {
        // can never return atomic values
        return SequenceType.NODE_STAR;
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink sink) {
        super.visitAttributes(sink);
        // Ignored indexes are emitted as numbered attributes ignoredIndexes_0, ignoredIndexes_1
        // and so on; use indexes are not emitted.
        sink.setAttribute("numExpr", predicateCount);
        sink.setAttribute("onlyChildren", onlyChildren);
        sink.setAttribute("usesNotOrOr", usesNotOrOr);
        sink.setAttribute("returnBlobs", returnBlobs);
        int numIgnoredIndexes = 0;
        while (ignoredIndexes != null && numIgnoredIndexes < ignoredIndexes.length) {
            sink.setAttribute("ignoredIndexes_" + numIgnoredIndexes, ignoredIndexes[numIgnoredIndexes]);
            numIgnoredIndexes += 1;
        }
    }

    /**
     * {@inheritDoc }
     *
     * @see com.minetra.xquery.XQueryExpr#getElementName()
     */
    @Override
    public String getElementName() {
        return "path";
    }

    /**
     * {@inheritDoc }
     *
     * @see com.minetra.xquery.XQueryExpr#visitChildren(com.minetra.xquery.PlanVisitor)
     */
    @Override
    public void visitChildren(PlanVisitor visitor) {
        // no child expressions to visit
    }
    

    // check score boost linear ranges
    private void checkBoostParams(NodeItem libRoot, double factor, double shift) {
        double sum = factor + shift;
        // Factor and shift must each be non-negative and sum to at most 1. For factor 0.6 and
        // shift 0.5 the sum is 1.1, so an exception names the library root.
        if ((sum < 0) || (sum > 1) || (factor < 0) || (shift < 0)) {
            throw new MinetraException(MinetraException.INVALID_BOOST_PARAMETERS, "Wrong boost parameters for library name=" +
                libRoot.getNodeName() + ", factor=" + Double.toString(factor) + ", shift=" + Double.toString(shift));
        }
    }

    /**
     * Scores firstRoot from id 0, then every NodeItem in the list, continuing the id sequence so
     * ids stay distinct; non-node entries are ignored. Any root that cannot be scored makes the
     * whole result null.
     */
    TreeSet<ScoredLibraryRoot> collectScoredRoots(QueryContext2 context,
        com.minetra.xquery.NodeItem firstRoot,
        List<? extends XQueryValue> libraryRoots,
        PredicateHolder[] preds,
        boolean ordered,
        boolean topLevel,
        PrintWriter queryPlanDebug,
        MinetraScoreBoostFactorIf boostFactor) {
        Pair<TreeSet<ScoredLibraryRoot>, Long> pair = scoreLibraryRoot(context, firstRoot, preds, ordered, topLevel,
                queryPlanDebug, boostFactor, 0);
        if (pair == null) {
            return null;
        }
        TreeSet<ScoredLibraryRoot> result = pair.first;
        long nextLibId = pair.second;
        for (XQueryValue rootLib : libraryRoots) {
            if (rootLib instanceof NodeItem) {
                pair = scoreLibraryRoot(context, (NodeItem) rootLib, preds, ordered, topLevel, queryPlanDebug, boostFactor,
                        nextLibId);
                if (pair != null) {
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
     * Returns the scored entries and the next free id. Skippable or non-searchable library roots
     * give an empty set with the id unchanged. Without a plan, a library root is expanded by
     * recursion over its children and any other root returns null. With a plan, an entry is
     * created only if the fresh holder's index is still 0. For a library with two planned children
     * and libid 0, the children get ids 0 and 1 and the pair carries 2.
     */
    Pair<TreeSet<PathExpr2.ScoredLibraryRoot>, Long> scoreLibraryRoot(QueryContext2 context,
            NodeItem libraryRoot, PredicateHolder[] preds, boolean ordered, boolean topLevel,
            PrintWriter queryPlanDebug, MinetraScoreBoostFactorIf boostFactor, long libid) {
        TreeSet<PathExpr2.ScoredLibraryRoot> orderedBasicLibChilds = new TreeSet<PathExpr2.ScoredLibraryRoot>();
        short rootLibType = libraryRoot.getNodeType();
        boolean nonSearchable = false;
        if (rootLibType == MinetraNodeIf.LIBRARY_NODE) {
            nonSearchable = libraryRoot.isNonSearchable();
        }
        long nextLibId = libid;
        if (!isSkippable(libraryRoot) && (!nonSearchable)) {
            OrderInfoHolder orderinstr = new OrderInfoHolder(orderInfos);
            IndexPlanStep indexPlan = buildIndexPlan(context, libraryRoot, preds, orderinstr, topLevel);
            if (indexPlan == null) {
                if (libraryRoot.isLibrary()) {
                    IterableIterator<NodeItem> it = ordered ? libraryRoot.getChildren() : libraryRoot
                            .getChildrenUnordered();
                    while (it.hasNext()) {
                        NodeItem libChild = it.next();
                        Pair<TreeSet<PathExpr2.ScoredLibraryRoot>, Long> pair = scoreLibraryRoot(context, libChild,
                                preds, ordered, false, queryPlanDebug, boostFactor, nextLibId);
                        if (pair != null) {
                            TreeSet<PathExpr2.ScoredLibraryRoot> subOrderedBasicLibChilds = pair.first;
                            nextLibId = pair.second;
                            orderedBasicLibChilds.addAll(subOrderedBasicLibChilds);
                        } else {
                            // One child that cannot be scored makes the whole library unscorable.
                            return null;
                        }
                    }
                } else {
                    return null;
                }
            } else if (orderinstr.getIndex() == 0) {
                // get score boost parameters
                MinetraScoreBoostFactorIf.ScoreBoostParameters boostParams = boostFactor.getBoostParameters(libraryRoot.getNode());
                double factor = boostParams.getFactorValue();
                double shift = boostParams.getShiftValue();
                checkBoostParams(libraryRoot, factor, shift);
                nextLibId = libid + 1;
                ScoredLibraryRoot rangeLib = new ScoredLibraryRoot(libraryRoot, indexPlan, factor, shift, libid);
                orderedBasicLibChilds.add(rangeLib);
            } else {
                return null;
            }
        }
        return new Pair<TreeSet<PathExpr2.ScoredLibraryRoot>, Long>(orderedBasicLibChilds, nextLibId);
    }

    /**
     * For example, "a, b" becomes ["a", "b"] after trimming; a null setting gives null.
     */
    private String[] splitSetting(String setting) {
        String[] indexes;
        if (setting != null) {
            indexes = setting.split(",");
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = indexes[i].trim();
            }
        } else {
            indexes = null;
        }
        return indexes;
    }

    /**
     * Ordering puts higher upper bounds first and breaks ties by higher id first, so entries (0.8,
     * id 0), (0.8, id 1) and (0.9, id 2) sort as id 2, id 1, id 0. compareTo gives 0 only for
     * equal ids, consistent with equals and hashCode, so a TreeSet keeps one entry per id.
     */
    static class ScoredLibraryRoot implements Comparable {
        final NodeItem libRoot;
        final IndexPlanStep indexPlan;
        final double upperBound;
        final double shift;
        final long id;

        ScoredLibraryRoot(NodeItem libChild, IndexPlanStep indexPlan, double factor, double shift, long id) {
            this.libRoot = libChild;
            this.indexPlan = indexPlan;
            this.shift = shift;
            // upperBound is factor plus shift; getRange recovers the factor by subtracting shift,
            // so factor 0.3 and shift 0.5 give bounds 0.5 to 0.8 and a range of about 0.3.
            this.upperBound = factor + shift;
            this.id = id;
        }

        double getShift() {
            return shift;
        }

        double getRange() {
            return upperBound - shift;
        }

        public int compareByScore(ScoredLibraryRoot other) {
            if (upperBound < other.upperBound) {
                return 1;
            }
            if (upperBound > other.upperBound) {
                return -1;
            }
            return id < other.id ? 1 : (id == other.id ? 0 : -1);
        }

        @Override
        public int hashCode() {
            // Folds both halves of the 64-bit id into the int hash, as Long.hashCode does.
            return (int) (id ^ (id >>> 32));
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ScoredLibraryRoot other = (ScoredLibraryRoot) obj;
            return id == other.id;
        }

        void print() {
            // Writes to standard output, not to the query-plan writer.
            System.out.printf("lib child name=%s\nplan=%sFrom=%f\nTo=%f\nid=%d\n", libRoot.getNodeName(), indexPlan,
                    shift, upperBound, id);
        }

        @Override
        public int compareTo(Object other) {
            return this.compareByScore((ScoredLibraryRoot) other);
        }

    }
}
