/*
 * Builds an index-based evaluation plan for one path expression evaluated against a document or
 * library node. createIndexPlan starts at the path root and calls getPlanOrLookupNode. That method
 * recurses down child steps through getAxisLookupNode and into predicates through getLookupNode,
 * findMatchingValueIndexCondition and the and/or helpers. Along the way it threads a chain of
 * IndexMatch objects that grows by the matches started at each visited step. Each level returns an
 * InodePair, a lookup node plus an optional last path-step condition, and the caller attaches what
 * is left of the predicate as conditions, intersections or filters. A first pass allows only value
 * and path lookups, and a second pass also allows full index scans and element-name index lookups;
 * walkRoot and currentlyOptimizing are state shared across the recursion.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.index.PISpec;
import com.minetra.core.index.MinetraElementNameIndex;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.MinetraIndexList;
import com.minetra.dom.DomLibraryChild;
import com.minetra.util.QNameUtil;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.pathexpr.debug.IndexComparisonsDebug;
import com.minetra.xquery.pathexpr.debug.IndexPlanBuildingDebug;
import com.minetra.xquery.pathexpr.debug.MatchingValueIndexConditionDebug;
import com.minetra.xquery.pathexpr.debug.OptimizerDebug;
import com.minetra.xquery.pathexpr.debug.PathExpressionDebug;
import com.minetra.xquery.pathexpr.debug.PlanOrLookupNodeDebug;
import com.minetra.xquery.pathexpr.debug.QueryPlanDebug;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * The IndexPlanCreator tries to create a plan for using an index for a
 * particular path expression.
 * 
 */
final class IndexPlanCreator {

    /**
     * Path expression being planned; it supplies the root step, the ignored index names, the
     * settings for the debug stream and the expression info.
     */
    private final PathExpr pathExpr;

    /**
     * Handed to the match factory; when non-empty, a step that has order infos gets a predicate
     * lookup even without a predicate of its own.
     */
    private final List<OrderInstruction.OrderInfo> orderInfos;

    /**
     * Passed unchanged to every IndexMatch.getIndexKeyList call.
     */
    private final Predicate[] preds;

    /**
     * May be null; when the first chosen key list satisfies order steps, its width and score flag
     * are written here, and it is handed to the final IndexPlan.
     */
    private final OrderInstruction oi;

    private final XQueryContext context;

    /**
     * Main-path step at which the index lookup starts; set in getPlanOrLookupNode, compared in
     * getAxisLookupNode and passed to the IndexPlan, and null until a main-path step supplies a
     * plan.
     */
    private PnodePath walkRoot;

    /**
     * Predicate nodes whose value-index search is in progress; findMatchingValueIndexCondition
     * adds a node on entry and removes it on both of its exits, so a re-entrant search for the
     * same node returns null instead of looping.
     */
    private final Set<Pnode> currentlyOptimizing = Sets.newHashSet();

    /**
     * Builds the initial match chain for the root and extends it with new matches for each path
     * step.
     */
    private final IndexMatchFactory matchFactory;

    private final QueryPlanDebug queryPlanDebug;

    private final PathExpressionDebug pathExpressionDebug;

    /**
     * Debug output for index lookups; it is checked for null before every print, so planning works
     * without it.
     */
    private final PrintWriter indexDebugPW;

    /**
     * Only stores the inputs, derives the per-expression debug object and creates the match
     * factory; no planning happens until createIndexPlan is called.
     */
    IndexPlanCreator(final PathExpr pathExpr, final Predicate[] preds, final OrderInstruction oi,
                     final List<OrderInstruction.OrderInfo> orderInfos, final OptimizerDebug optimizerDebug,
                     final QueryPlanDebug queryPlanDebug, final XQueryContext context,
                     final IndexPlanDescription indexPlanDescription) {
        this.pathExpr = pathExpr;
        this.orderInfos = orderInfos;
        this.preds = preds;
        this.oi = oi;
        this.context = context;
        this.pathExpressionDebug = optimizerDebug.getPathExpressionDebug(pathExpr, indexPlanDescription);
        this.queryPlanDebug = queryPlanDebug;
        matchFactory = new IndexMatchFactory(pathExpr, orderInfos);
        indexDebugPW = pathExpr.getSettings().getDebugStream(context, Settings.Type.INDEX_DEBUG);

    }

    /**
     * True only for the node types 9 and 201; createIndexPlanCore casts top to DomLibraryChild, so
     * callers are expected to check this first.
     */
    static boolean isOptimizable(final XQueryValueIf top) {
        final int type = top.getNodeType();
        // document node or library node
        return type == 9 || type == 201;
    }

    /**
     * Delegates to createIndexPlanCore and stamps the debug end time whether or not a plan was
     * found; null means the path is evaluated without an index.
     */
    @SuppressWarnings({"checkstyle:ReturnCount", "checkstyle:NestedIfDepth"})
    IndexPlan createIndexPlan(final XQueryValueIf top, final boolean topLevel) {
        final IndexPlan indexPlan = createIndexPlanCore(top, topLevel);
        pathExpressionDebug.setEndTime();
        return indexPlan;
    }

    /**
     * Gets the target node's index list, builds the initial match chain, and tries up to two
     * passes of getPlanOrLookupNode from the path root; the first non-null result is trimmed of
     * useless steps and wrapped.
     */
    private IndexPlan createIndexPlanCore(final XQueryValueIf top, final boolean topLevel) {
        final DomLibraryChild libraryChild = (DomLibraryChild) top.asNode();
        final MinetraIndexList indexlist = libraryChild.getIndexListInternal();
        final Set<String> ignoredIndexes = pathExpr.getIgnoredIndexSet();

        pathExpressionDebug.addDebugForTopParameter(top);
        pathExpressionDebug.addDebugForTopLevelParameter(topLevel);
        // A missing index list is reported as size 0 rather than failing.
        pathExpressionDebug.addDebugForInitialIndexListSize(indexlist != null ? indexlist.size() : 0);
        // Planning continues only when an index list exists and its hasDuplicates() returns true;
        // otherwise null is returned after the optional debug output.
        boolean hasXQueryUsableIndexes = indexlist != null && indexlist.hasDuplicates();

        // Top-level calls always print the index-list debug, even when planning stops right after.
        if (topLevel || hasXQueryUsableIndexes) {
            queryPlanDebug.printTopLevelDebug(libraryChild, indexlist);
            pathExpressionDebug.addDebugForIndexList(indexlist);
        }
        if (!hasXQueryUsableIndexes) {
            return null;
        }
        final IndexMatch indexMatch = matchFactory.createInitialIndexMatch(indexlist, ignoredIndexes, pathExpr.getRoot());
        pathExpressionDebug.addDebugForInitialIndexMatch(indexMatch);
        // First pass: no name index and secondRun false, so only value-index and path-index
        // lookups can produce a plan.
        InodePair plan = getPlanOrLookupNode(pathExpr.getRoot(), ignoredIndexes, indexMatch, null, null, false);
        if (plan == null) {
            // Second pass, run only if the first found nothing: full scans of exactly matching
            // indexes are allowed, and the name index is offered only when the step after the root
            // is a descendant or descendant-or-self step.
            plan = getPlanOrLookupNode(pathExpr.getRoot(), ignoredIndexes, indexMatch, null, tryElementNameIndex()
                    ? indexlist.getKeyInfo() : null, true);
        }
        if (plan != null) {
            final InodeWithPlan initialIndexPlan = plan.getFirst();
            // The plan with redundant steps removed is the one executed; the untrimmed one is kept
            // only for the debug output.
            final InodeWithPlan optimizedIndexPlan = initialIndexPlan.removeUselessPathSteps(false);
            pathExpressionDebug.addDebugForSelectedPlan(initialIndexPlan, optimizedIndexPlan, walkRoot);
            queryPlanDebug.printSelectedPlan(initialIndexPlan, optimizedIndexPlan, walkRoot);
            return new IndexPlan(optimizedIndexPlan, oi, walkRoot);
        }
        queryPlanDebug.printNoQueryPlanWithIndexesFound(top, topLevel);
        return null;
    }

    private ExprInfo getExprInfo() {
        return pathExpr.getInfo();
    }

    /**
     * Child steps are planned first, then this step's predicate, and the two are combined: a child
     * plan becomes the base with the predicate plan intersected or filtered onto it, otherwise the
     * predicate plan becomes the base. oldMatch marks where this step's matches end in the chain,
     * so loops over the chain see only matches started at this step.
     */
    private InodePair getPlanOrLookupNode(final PnodePath pathStep, final Set<String> ignoredIndexes, final IndexMatch indexMatch,
                                          final IndexMatch oldMatch, final MinetraElementNameIndex nameIndex, final boolean secondRun) {
        // Either create a pair of Inodes that can be returned, or
        // (if the path expression cannot be fully covered) the
        // last Inode that can be used for setting conditions.
        final PlanOrLookupNodeDebug polnDebug = pathExpressionDebug.getPlanOrLookupNodeDebug(indexMatch, oldMatch, pathStep, nameIndex);

        final PnodePath childStep = pathStep.getChild();
        InodePair pathPlan = null;
        if (childStep != null) {
            // The child's plan covers everything below this step; null means the rest of the path
            // could not be indexed.
            pathPlan = getAxisLookupNode(childStep, ignoredIndexes, indexMatch, oldMatch, nameIndex, polnDebug, secondRun);
        }

        // Checked before any predicate lookup, so a negated predicate on a step with no covered
        // child ends this branch at once.
        if (pathPlan == null && pathStep.hasPred() && pathStep.getPred().isNegated()) {
            polnDebug.setExplanation("Cannot look up a 'not' condition in an index"
                    + " if the main branch part does not have an index lookup");
            return null;
        }

        InodePair predPlan = null;
        // && binds tighter than ||, so a step without a predicate is still searched when order
        // infos exist and the step has its own; second-run fallbacks inside the predicate are
        // allowed only when no child plan exists.
        if (pathStep.hasPred() || orderInfos.size() > 0 && pathStep.hasOrderInfos()) {
            predPlan = getLookupNode(pathStep.getPred(), pathStep, ignoredIndexes, indexMatch, oldMatch, nameIndex, polnDebug,
                    false, pathPlan, secondRun && pathPlan == null);
        }

        final String planExplanation;
        final InodePair finalPlan;
        if (pathPlan == null) {
            // pathStep itself does not yet add to a total plan.

            if (predPlan == null) {
                // The predicate does not add any possible plan either.
                if (!secondRun) {
                    // First pass gives up here so that createIndexPlanCore can retry with
                    // secondRun set.
                    return null;
                }

                // We cannot produce a plan for this pathstep.
                // However, is there an index that matches exactly the whole path? If not, we can use
                // the name index to turn a name test into an index lookup. In any case, the plan
                // that we return must require no further condition, or we must be able to add
                // conditions in an efficient manner afterwards. Because we are not interested in
                // finding matching index value conditions etc. anymore, we only look for an
                // exactly matching index among the currently active matches.
                for (IndexMatch m = indexMatch; m != oldMatch; m = m.getPrev()) {
                    if (matchSatisfied(m)
                            && m.nameMatchesExactly()
                            && !m.isImplicit()) {
                        // A full scan of that index replaces a lookup; whether it covers the whole
                        // path is passed along so later steps can be dropped.
                        final InodeIndexProbeWithPlan lookup = new InodeFullIndexScan(m.getIndex(), m.matchesCompletePath());
                        lookup.setSubtypeFromParent(pathStep);
                        predPlan = new InodePair(lookup);
                        break;
                    }
                }
                // The name index is the last resort and is skipped if its name is in the ignored
                // set.
                if (predPlan == null && nameIndex != null && !ignoredIndexes.contains(nameIndex.getName())) {
                    predPlan = getNameLookupNode(pathStep, nameIndex);
                }
                if (predPlan == null) {
                    return null;
                } else if (pathStep.hasPred()) {
                    // A scan or name lookup does not evaluate the predicate, so the predicate is
                    // attached as conditions to be checked afterwards.
                    addPredCondition(predPlan, pathStep.getPred(), polnDebug);
                }
            }

            // We can use the predPlan for looking up in an index.
            if (pathStep.isMainPath()) {
                walkRoot = pathStep;
            } else if (childStep != null) {
                addPredCondition(predPlan, childStep, polnDebug);
            }
            planExplanation = "Returning predPlan";
            finalPlan = predPlan;
        } else {
            // Optimization for the path.
            // Length one path steps (e.g., last steps on segments of length 2) are dealt
            // with in their own getPlanOrLookupNode() call.
            if (predPlan == null) {
                if (pathStep.hasPred()) {
                    addPredCondition(pathPlan, pathStep.getPred(), polnDebug);
                }
            } else {
                // The predicate is null when the lookup came only from order infos; then the
                // intersection is not negated.
                final boolean negated = pathStep.getPred() == null ? false : pathStep.getPred().isNegated();
                // The predicate lookup is intersected into the child plan, carrying the
                // predicate's negation flag, and attached to the last step condition when there is
                // one.
                final InodeIntersect cond = new InodeIntersect(negated, predPlan.getFirst());
                addConditionToPlan(pathPlan, cond, polnDebug);
            }
            planExplanation = "Returning pathPlan";
            finalPlan = pathPlan;
        }

        polnDebug.setExplanation(planExplanation);
        polnDebug.setPlan(finalPlan);

        return finalPlan;
    }

    /**
     * True when the match has no spec and its root has no value child, or a single self-axis value
     * with no siblings and no children of either kind. For example, a root whose only value child
     * is a bare self-axis value counts; one with a following sibling value does not.
     */
    private boolean matchSatisfied(final IndexMatch m) {
        if (m.getSpec() != null) {
            return false;
        }
        final PISpec val = m.getRoot().getFirstChildValue();

        if (val == null) {
            return true;
        }
        return val.isSelfAxis() && val.getNextSiblingValue() == null && val.getFirstChildValue() == null
                && val.getNextSiblingStep() == null && val.getFirstChildStep() == null;
    }

    /**
     * Extends the match chain with matches starting at pathStep, plans that step recursively, and
     * then attaches pathStep to the result; returns null if the step can't be optimized or no plan
     * is found below it.
     */
    private InodePair getAxisLookupNode(final PnodePath pathStep, final Set<String> ignoredIndexes, final IndexMatch indexMatch,
                                        final IndexMatch oldMatch,
                                        final MinetraElementNameIndex nameIndex, final PlanOrLookupNodeDebug polnDebug, final boolean secondRun) {
        if (!pathStep.isOptimizable()) {
            return null;
        }

        // Matches started at this step are chained in front of indexMatch; passing indexMatch as
        // oldMatch to the recursive call limits its loops to these new matches.
        final IndexMatch newMatch = matchFactory.addNewMatches(ignoredIndexes, indexMatch, oldMatch, pathStep);

        // Interpret the path step to be lookup node. Consider the path expression //a//@b.
        // Here, both "a" and "//b" are path steps. Even though the "a" one is not the last
        // step, we treat it as the last one, just because it is the last one of the found
        // optimizable path steps.
        final InodePair plan = getPlanOrLookupNode(pathStep, ignoredIndexes, newMatch, indexMatch, nameIndex, secondRun);
        if (plan == null) {
            return null;
        }
        final InodeWithPlan first = plan.getFirst();
        final InodePathStepCondition last = plan.getLast();

        // If the index already matches the complete path, the step adds nothing and the plan is
        // returned unchanged.
        if (pathStep.isMainPath() && first.matchesCompletePath()) {
            // Optimize the last path step away.
            polnDebug.addDebugForOptimizingOutPathStep(pathStep);
            return plan;
        } else if (pathStep.isMainPath()) {
            final InodePathStepCondition thisNode = pathStep.getInodePathStepCondition();

            // At the walk root there is no lower step condition, so the step's condition goes onto
            // the lookup node itself and is ANDed with any existing one; elsewhere it is appended
            // to the step condition returned from below.
            if (pathStep == walkRoot) {
                // TODO: we only have to add this if it's not //
                assert last == null;
                addCondition(plan, thisNode, polnDebug);
            } else {
                last.addCondition(thisNode);
            }
            // This step's condition becomes the pair's last node, so the next step up chains its
            // own condition onto it.
            return new InodePair(first, thisNode);
        } else {
            // Off the main path, the lookup result is wrapped in a path step that navigates from
            // the found nodes, and the last condition from below is kept.
            final InodePathStep thisNode = pathStep.getInodePathStep(first);
            // Now we combine the lookup of the one step below with the one step above now - the
            // plan contains the previous two, or one path step. We know that there is something
            // which must be an InodePathStepCondition, because our direct child is indexable.

            return new InodePair(thisNode, last);
        }
    }

    /**
     * Sets the condition of the pair's lookup node, or ANDs it with the one already there. For
     * example, existing A plus B gives And(A, B), and then adding C gives And(And(A, B), C).
     */
    private static void addCondition(final InodePair pair, final InodeCondition cond, final IndexPlanBuildingDebug ipbDebug) {
        final InodeWithPlan node = pair.getFirst();
        if (node.getCond() == null) {
            ipbDebug.addDebugForSettingCondition(node, cond);
            node.setCond(cond);
        } else {
            ipbDebug.addDebugForAndingCondition(node, cond);
            final InodeAnd andcond = new InodeAnd(node.getCond(), cond);
            node.setCond(andcond);
        }
    }

    /**
     * Value-index conditions are searched only when no name index is in play; if that search finds
     * nothing, the step is handled as a nested path, AND or OR node.
     */
    private InodePair getLookupNode(final Pnode step, final PnodePath parent, final Set<String> ignoredIndexes, final IndexMatch indexMatch,
                                    final IndexMatch oldMatch,
                                    final MinetraElementNameIndex nameIndex, final PlanOrLookupNodeDebug polnDebug, final boolean orPlan,
                                    final InodePair pathPlan, final boolean secondRun) {
        if (nameIndex == null) {
            final InodePair plan = findMatchingValueIndexCondition(step, parent, ignoredIndexes, indexMatch,
                    oldMatch, orPlan, pathPlan, polnDebug);
            if (plan != null) {
                return plan;
            }
        }
        return getLookupNode2(step, ignoredIndexes, indexMatch, oldMatch, nameIndex, polnDebug, pathPlan, secondRun);
    }

    /**
     * Dispatches on the predicate node's kind; null input, root path nodes and any other kind give
     * null.
     */
    private InodePair getLookupNode2(final Pnode step, final Set<String> ignoredIndexes, final IndexMatch indexMatch,
                                     final IndexMatch oldMatch,
                                     final MinetraElementNameIndex nameIndex, final PlanOrLookupNodeDebug polnDebug, final InodePair pathPlan,
                                     final boolean secondRun) {
        if (step == null) {
            return null;
        } else if (step.isNonrootPathNode()) {
            return getAxisLookupNode(step.asPnodePath(), ignoredIndexes, indexMatch, oldMatch, nameIndex, polnDebug, secondRun);
        } else if (step.isAndNode()) {
            return getLookupNodeForPnodeAnd(step.asPnodeAnd(), ignoredIndexes, indexMatch, oldMatch, nameIndex, polnDebug,
                    pathPlan, secondRun);
        } else if (step.isOrNode()) {
            return getLookupNodeForPnodeOr(step.asPnodeOr(), ignoredIndexes, indexMatch, oldMatch, nameIndex, polnDebug, pathPlan,
                    secondRun);
        }
        return null;
    }

    /**
     * Collects one key list per usable match that covers predicate conditions or order steps,
     * prunes overlapping lists, and builds one lookup per remaining list, all intersected into a
     * single pair. Conditions left uncovered are tried as nested lookups and otherwise added as
     * filters, and a name test may be added at the end.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    private InodePair findMatchingValueIndexCondition(final Pnode step, final PnodePath parent, final Set<String> ignoredIndexes,
                                                      final IndexMatch indexMatch, final IndexMatch oldMatch, final boolean orPlan, final InodePair pathPlan,
                                                      final PlanOrLookupNodeDebug polnDebug) {
        // A null step, which is the order-infos-only case, always proceeds; for other steps, add
        // returns false when the node is already being searched further up the recursion.
        final boolean newStep = step == null ? true : currentlyOptimizing.add(step);
        if (!newStep) { //avoid cycles
            return null;
        }

        final MatchingValueIndexConditionDebug mvicDebug = polnDebug.getMatchingValueIndexConditionDebug();

        final List<IndexKeyList> keyLists = Lists.newArrayList();

        // get all possible keyLists
        final Set<Pnode> redundantConditions;
        final List<Pnode> conds;
        // With no conditions, a key list can only be kept for the order steps it satisfies.
        if (step == null) {
            redundantConditions = Collections.emptySet();
            conds = Collections.emptyList();
        } else {
            // These Pnodes are new, no state has been set yet.
            redundantConditions = step.getRedundantConjunctionConditions();
            conds = step.getConjunctionConditions();
        }
        for (IndexMatch match = indexMatch; match != oldMatch; match = match.getPrev()) {
            // Matches that still need a spec, and indexes the query asked to ignore, never
            // contribute key lists.
            if (match.getSpec() != null || ignoredIndexes.contains(match.getIndex().getName())) {
                continue;
            }
            // The key list's BitSet marks, by position in conds, which conditions it covers.
            final IndexKeyList keyList = match.getIndexKeyList(context, preds, conds, parent,
                    queryPlanDebug, orPlan, pathPlan, mvicDebug);

            if (keyList != null) {
                final Set<Pnode> appliedConditions = new HashSet<>();
                final BitSet keyListConditions = keyList.getConditions();
                int condCtr = 0;
                // Bit positions line up with the iteration order of conds; redundant conditions do
                // not count as applied.
                for (Pnode pnode : conds) {
                    if (keyListConditions.get(condCtr) && !redundantConditions.contains(pnode)) {
                        appliedConditions.add(pnode);
                    }
                    condCtr++;
                }
                // For example, with conds [x, y], bits {1} and y redundant, nothing counts as
                // applied, so the list is kept only if it satisfies order steps.
                if (!appliedConditions.isEmpty() || keyList.orderStepsSatisfied != 0) {
                    keyLists.add(keyList);
                }
            }
        }
        if (keyLists.isEmpty()) {
            // Cleared before returning so the node can be searched again on another path.
            currentlyOptimizing.remove(step);
            return null;
        }

        // intersect the keyLists in an intelligent way
        if (keyLists.size() > 1) {
            final IndexComparisonsDebug icd = mvicDebug.createIndexComparisonsDebug();
            icd.addUsableIndexes(keyLists, false);
            removePairwiseOverlappingIndexes(keyLists, icd);
            IndexKeyList.reorderForIntersection(keyLists, icd);
            removeListBasedOverlappingIndexes(keyLists, icd);
            filterMetadataValueIndexes(keyLists);
            icd.addUsableIndexes(keyLists, true);
        }

        // create LookUpNodes and AND them with already applied conditions
        InodePair pair = null;
        // Union of the conditions covered so far, used below to find what remains.
        final BitSet usedConds = new BitSet(conds.size());

        boolean nameMatchesExactly = false;
        for (IndexKeyList keyList : keyLists) {
            final InodeIndexProbeWithPlan plan = keyList.createLookupNode(pathExpr.getInfo(),
                    context, parent, polnDebug.getExecutionDebug());
            final BitSet keyListConditions = keyList.getConditions();
            // The first list becomes the base lookup and is the only one that can enable order
            // optimization.
            if (pair == null) {
                // create a LookupNode from the first keyList
                pair = new InodePair(plan);

                if (oi != null && keyList.getOrderStepsSatisfied() > 0) {
                    oi.setOrderWidth(keyList.getOrderStepsSatisfied());
                    oi.setOrderedByScore(keyList.getOrderByScoreSatisfiedIndex());
                    plan.enableOrderOptimization();
                }

            } else {
                // add AND-node with this keyList to already existing conditions
                final InodeIntersect cond = new InodeIntersect(false, plan);
                mvicDebug.addDebugForANDingIndexes(pair.getFirst(), cond);
                addCondition(pair, cond, mvicDebug);
            }
            usedConds.or(keyListConditions);

            // Covered conditions are recorded on the lookup node so addPredCondition won't add
            // them again as filters.
            int condCtr = 0;
            for (Pnode pnode : conds) {
                if (keyListConditions.get(condCtr)) {
                    plan.addConjunctionCondition(pnode);
                }
                condCtr++;
            }

            if (keyList.getMatch().nameMatchesExactly()) {
                nameMatchesExactly = true;
            }
        }

        // for the remaining expressions, check if there's an indexable expression
        int condCtr = 0;
        for (Pnode pnode : conds) {
            if (!usedConds.get(condCtr)) {
                final InodePair conditionSubPlan = getLookupNode2(pnode, ignoredIndexes, indexMatch, oldMatch,
                        null, polnDebug, pathPlan, false);
                if (conditionSubPlan != null) {
                    final InodeIntersect intersect = new InodeIntersect(false, conditionSubPlan.getFirst());
                    addCondition(pair, intersect, mvicDebug);
                    usedConds.set(condCtr);
                }
            }
            condCtr++;
        }

        // for the still remaining expressions, add a filter predicate
        condCtr = 0;
        for (Pnode pnode : conds) {
            if (!usedConds.get(condCtr) && !redundantConditions.contains(pnode)) {
                mvicDebug.addDebugForAddingConditionToLookupNode(pnode, pair.getFirst());
                addPredCondition(pair, pnode, mvicDebug);
            }
            condCtr++;
        }

        // When the chosen indexes did not already match the element name, the parent's self step
        // is added as a name test; root and non-zero-subtype parents are skipped.
        if (!parent.isRootNode() //TODO: check examples .//*[.=20]
                && !nameMatchesExactly   //because then we already matched it with the selected index
                && parent.getSubtype() == 0) {
            final QName elementname = parent.getQName();

            //NOTE: we keep the kind test always - but we/the index only returns
            //elements if a qname is specified, otherwise, a text node or attribute might be returned as well
            if (elementname != null) {
                final InodePathStepCondition nametest = parent.getInodePathSelfStep();
                addCondition(pair, nametest, mvicDebug);
            }
        }

        currentlyOptimizing.remove(step);
        return pair;
    }

    /**
     * Drops each key list for which some other list still present isBetterThan it. This is
     * order-dependent, because a list removed early can no longer eliminate the lists after it.
     */
    private void removePairwiseOverlappingIndexes(List<IndexKeyList> keyLists, IndexComparisonsDebug icd) {
        Iterator<IndexKeyList> iterator = keyLists.iterator();
        while (iterator.hasNext()) {
            IndexKeyList kl1 = iterator.next();
            for (IndexKeyList kl2 : keyLists) {
                if (kl2 == kl1) {
                    continue;
                }
                boolean kl2isBetterThanKl1 = kl2.isBetterThan(kl1, icd);
                if (kl2isBetterThanKl1) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * The first two lists are always kept; each later list is removed if it adds no new condition
     * to the union of the lists kept so far. For example, {0}, {1}, {0,1}, {2} gives the union
     * {0,1}, so {0,1} is removed and {2} is kept.
     */
    private void removeListBasedOverlappingIndexes(List<IndexKeyList> keyLists, IndexComparisonsDebug icd) {
        if (keyLists.size() > 2) {
            final Iterator<IndexKeyList> iterator = keyLists.iterator();
            // Cloned so that or() does not change the first list's own condition set.
            final BitSet conditions = (BitSet) iterator.next().getConditions().clone();
            conditions.or(iterator.next().getConditions());
            while (iterator.hasNext()) {
                final IndexKeyList ikl = iterator.next();
                int numConditions = conditions.cardinality();
                conditions.or(ikl.getConditions());
                if (numConditions == conditions.cardinality()) {
                    icd.addDebugForListBasedElimination(numConditions, ikl);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Among lists whose index type is 8, keeps only the one with the lowest nodes-per-key ratio,
     * the earliest winning ties; lists of other types are untouched. For example, type-8 ratios
     * 5.0, 2.0 and 2.0 at positions 0, 2 and 3 mark 0 and then 3 for removal.
     */
    private void filterMetadataValueIndexes(List<IndexKeyList> keyLists) {
        List<Integer> toBeRemoved = new ArrayList<Integer>();
        int i = 0;
        double bestRatio = 0.0;
        int bestIndexIdx = -1;

        Iterator<IndexKeyList> keyListsIter = keyLists.iterator();
        while (keyListsIter.hasNext()) {
            IndexMatch match = keyListsIter.next().getMatch();
            MinetraIndex index = match.getIndex();
            int indexType = index.getType();
            if (indexType == 8) {
                double iRatio = match.getIndexStatistics().getIndexNodesPerKeyRatio();
                if (bestIndexIdx == -1) {
                    bestIndexIdx = i;
                    bestRatio = iRatio;
                } else {
                    if (iRatio < bestRatio) {
                        toBeRemoved.add(0, Integer.valueOf(bestIndexIdx));
                        bestIndexIdx = i;
                        bestRatio = iRatio;
                    } else {
                        toBeRemoved.add(0, Integer.valueOf(i));
                    }
                }
            }
            i++;
        }

        // remove from the highest position down so earlier removals don't shift later ones
        toBeRemoved.sort(Collections.reverseOrder());
        Iterator<Integer> toBeRemovedIter = toBeRemoved.iterator();
        int j;
        while (toBeRemovedIter.hasNext()) {
            j = toBeRemovedIter.next().intValue();
            keyLists.remove(j);
        }
    }

    /**
     * Both sides must produce a lookup, and the two are combined as a union; a negated side, or a
     * side with no lookup, makes the whole OR unusable.
     */
    private InodePair getLookupNodeForPnodeOr(final PnodeOr orNode, final Set<String> ignoredIndexes, final IndexMatch indexMatch,
                                              final IndexMatch oldMatch, final MinetraElementNameIndex nameIndex,
                                              final PlanOrLookupNodeDebug polnDebug, final InodePair pathPlan,
                                              final boolean secondRun) {
        final Pnode left;
        final Pnode right;

        if (orNode.isEitherChildNegated()) {
            return null;
        }
        left = orNode.getLeftChild();
        right = orNode.getRightChild();

        // The child's own parent is the path step its conditions are checked against.
        final InodePair leftPlan = getLookupNode(left, left.getParent(), ignoredIndexes, indexMatch, oldMatch, nameIndex,
                polnDebug, true, pathPlan, secondRun);
        if (leftPlan == null) {
            return null;
        }

        // both sides must have a lookup; they are combined as an OR condition
        final InodePair rightPlan = getLookupNode(right, right.getParent(), ignoredIndexes, indexMatch, oldMatch,
                nameIndex, polnDebug, true, pathPlan, secondRun);
        if (rightPlan == null) {
            return null;
        }
        final List<InodeWithPlan> children = new ArrayList<InodeWithPlan>(2);
        children.add(leftPlan.getFirst());
        children.add(rightPlan.getFirst());

        polnDebug.addDebugForORingIndexes(children, orNode);

        final InodeOr inodeOr = new InodeOr(children);
        return new InodePair(inodeOr);
    }

    /**
     * Plans both sides and combines them: one usable plan gets the other side as a filter, and two
     * plans are joined by intersection, with a negated side becoming the negated intersected
     * operand.
     */
    private InodePair getLookupNodeForPnodeAnd(final PnodeAnd andNode, final Set<String> ignoredIndexes, final IndexMatch indexMatch,
                                               final IndexMatch oldMatch,
                                               final MinetraElementNameIndex nameIndex, final PlanOrLookupNodeDebug polnDebug,
                                               final InodePair pathPlan,
                                               final boolean secondRun) {
        final InodePair leftPlan;
        final InodePair rightPlan;
        final Pnode leftChild = andNode.getLeftChild();
        final Pnode rightChild = andNode.getRightChild();

        // With no negation, only structural lookups are tried; with one negated side, value-index
        // conditions are searched as well.
        if (!andNode.isEitherChildNegated()) {
            // n1 and n2: neither side is negated, look up both sides
            leftPlan = getLookupNode2(leftChild, ignoredIndexes, indexMatch, oldMatch, nameIndex, polnDebug,
                    pathPlan, secondRun);
            rightPlan = getLookupNode2(rightChild, ignoredIndexes, indexMatch, oldMatch, nameIndex,
                    polnDebug, pathPlan, secondRun);
        } else {
            // no index lookup is possible if both sides are negated
            if (andNode.areBothChildredNegated()) {
                return null;
            }

            // These call getLookupNode (not getLookupNode2 as above). Meaning: if they find
            // some matching value index conditions, they will process them.
            leftPlan = getLookupNode(leftChild, leftChild.getParent(), ignoredIndexes, indexMatch, oldMatch, nameIndex,
                    polnDebug, false, pathPlan, secondRun);
            rightPlan = getLookupNode(rightChild, rightChild.getParent(), ignoredIndexes, indexMatch, oldMatch, nameIndex,
                    polnDebug, false, pathPlan, secondRun);
            // A negated side cannot start a lookup, so the other side must supply one.
            if (leftChild.isNegated() && rightPlan == null) {
                return null;
            } else if (rightChild.isNegated() && leftPlan == null) {
                return null;
            }
        }

        // The side with a plan is the base and the other side becomes a filter on it; both missing
        // gives null.
        if (leftPlan == null) {
            if (rightPlan == null) {
                return null;
            }
            addPredCondition(rightPlan, leftChild, polnDebug);
            return rightPlan;
        } else if (rightPlan == null) {
            addPredCondition(leftPlan, rightChild, polnDebug);
        } else {
            // The non-negated side stays the base: if the left is negated, the right is the base;
            // otherwise the left is the base and the right is intersected with its own negation
            // flag.
            if (leftChild.isNegated()) {
                final InodeIntersect cond = new InodeIntersect(true, leftPlan.getFirst());
                addCondition(rightPlan, cond, polnDebug);
                return rightPlan;
            } else {
                final InodeIntersect cond = new InodeIntersect(rightChild.isNegated(), rightPlan.getFirst());
                addCondition(leftPlan, cond, polnDebug);
            }
        }
        return leftPlan;
    }

    /**
     * Adds pred as filter conditions on the plan, skipping what the lookup node already covers. A
     * negated predicate goes in as a whole, because splitting it into conjuncts would change its
     * meaning, and any other predicate is added one uncovered conjunct at a time.
     */
    private static void addPredCondition(final InodePair plan, final Pnode pred, final IndexPlanBuildingDebug ipbDebug) {

        final Set<Pnode> ccs = plan.getFirst().getConjunctionConditions();
        if (ccs.contains(pred)) {
            return;
        }
        if (pred.isNegated()) {
            final InodePredicate predicateNode = new InodePredicate(pred);
            addConditionToPlan(plan, predicateNode, ipbDebug);
        } else {
            for (Pnode conjunctionCondition : pred.getConjunctionConditions()) {
                if (!ccs.contains(conjunctionCondition)) {
                    final InodePredicate predicateNode = new InodePredicate(conjunctionCondition);
                    addConditionToPlan(plan, predicateNode, ipbDebug);
                }
            }
        }
    }

    /**
     * Conditions go onto the last path-step condition when the pair has one, so they are checked
     * at that step; otherwise they go onto the lookup node.
     */
    private static void addConditionToPlan(final InodePair plan, final InodeCondition condition, final IndexPlanBuildingDebug ipbDebug) {
        final InodePathStepCondition last = plan.getLast();
        if (last == null) {
            addCondition(plan, condition, ipbDebug);
        } else {
            last.addCondition(condition);
        }
    }

    /**
     * Turns a single-name element test into a key lookup in the element-name index; the root,
     * steps with a non-zero subtype, wildcard names and names the index does not cover give null.
     */
    private InodePair getNameLookupNode(final PnodePath pathStep, final MinetraElementNameIndex nameIndex) {
        if (pathStep.isRootNode() || pathStep.getSubtype() != 0) {
            return null;
        }
        final QName elementName = pathStep.getQName();

        // check to see if it is a lookupNode on * or prefix:*, in that case we cannot use the name-index
        if (!QNameUtil.matchesAtMostOne(elementName)) {
            return null;
        }
        final String uri = elementName.getNamespaceURI();
        final String local = elementName.getLocalPart();
        final boolean applies = nameIndex.appliesTo(uri, local);
        pathExpressionDebug.addDebugForElementNameIndexSearch(elementName, applies, nameIndex);
        if (!applies) {
            return null;
        }
        // The key is the bare local name when there is no namespace; otherwise it is the namespace
        // URI and the local name joined by a space, for example "urn:x item".
        final String key = uri.length() == 0 ? local : uri + ' ' + local;
        final InodeWithPlan lookupNode = new InodeNameIndexLookup(nameIndex, key);
        if (indexDebugPW != null) {
            indexDebugPW.println(getExprInfo() + "Looking up \"" + key + "\" in index \"" + nameIndex.getName() + "\"");
        }
        return new InodePair(lookupNode);
    }

    /**
     * True only when the root has a child step and that step is a descendant or descendant-or-self
     * step.
     */
    private boolean tryElementNameIndex() {
        final PnodePath child = pathExpr.getRoot().getChild();
        if (child == null) {
            return false;
        }
        return child.isDESCorDOSNode();
    }
}
