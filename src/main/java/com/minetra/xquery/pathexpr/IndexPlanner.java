package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.index.ElementNameIndex;
import com.minetra.core.index.IndexListView;
import com.minetra.core.index.PathSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.util.QNames;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.NodeItem;
import com.minetra.xquery.VersionedDocumentExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.pathexpr.debug.ConditionDebug;
import com.minetra.xquery.pathexpr.debug.IndexComparisonsDebugListener;
import com.minetra.xquery.pathexpr.debug.IndexOptimizerDebug;
import com.minetra.xquery.pathexpr.debug.IndexPlanDebug;
import com.minetra.xquery.pathexpr.debug.IndexPlanDebug2;
import com.minetra.xquery.pathexpr.debug.OptimizerTrace;
import com.minetra.xquery.pathexpr.debug.PlanOrLookupNodeDebug;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Based on the original path expression and the predicates, this class tries to find the best execution plan for the path expression. <p>
 * To find the best plan, go recursively through the path steps and their predicates, and combine the index lookups that
 * match them into an inode plan.
 */
final class IndexPlanner {
    
    /**
     * Planning state lives in the instance: topStep is set during recursion, and visitedSteps
     * guards re-entry, so one planner serves one planning pass.
     */
    private final PathExpr2 pathExpr;
 
    /** Data from the original query used to compile the plan. */
    private final List<OrderInfoHolder.OrderInfo> orderInfos;
    private final PredicateHolder[] preds; // Needed to lookup the value of predicates
    private final OrderInfoHolder orderInfo;
    private final QueryContext2 context;

    /** Variables used during the planning. */
    private PathStepNode topStep; // Mainstep of the query that returns all the nodes for the full query.
    /**
     * Holds the steps currently being planned in planStepConditions; a step already in the set is
     * not planned again, which stops cycles between predicates.
     */
    private final Set<Pnode> visitedSteps = Sets.newHashSet(); // Any predicate node that is being planned.

    /** For finding top level indexes. */
    private final IndexMatchBuilder indexMatcher;
    
    /** Debugging. */
    private final IndexPlanDebug2 queryPlanDebug;
    private final IndexPlanDebug indexPlanDebug;
    private final PrintWriter debugWriter;

    /**
     * Constructs a new IndexPlanner, used to construct an index execution plan for a path expression
     */
    IndexPlanner(PathExpr2 pathExpr,
            PredicateHolder[] preds,
            OrderInfoHolder orderInfo,
            List<OrderInfoHolder.OrderInfo> orderInfos,
            OptimizerTrace optimizerDebug,
            IndexPlanDebug2 queryPlanDebug,
            QueryContext2 context,
            IndexPlanKey indexPlanDescription) {
        this.pathExpr = pathExpr;
        this.orderInfos = orderInfos;
        this.preds = preds;
        this.orderInfo = orderInfo;
        this.context = context;
        // The trace started here is closed by buildIndexPlan through indexPlanDebug.finish().
        this.indexPlanDebug = optimizerDebug.startPathExpression(pathExpr, indexPlanDescription);
        this.queryPlanDebug = queryPlanDebug;
        this.indexMatcher = new IndexMatchBuilder(pathExpr, orderInfos);
        // May be null when index debugging is off; planNameLookup checks for null before printing.
        this.debugWriter = pathExpr.getSettings().getDebugWriter(context, Settings.Type.INDEX_DEBUG);
    }

    /*
     * METHODS to BUILD INDEX EXECUTION PLAN FOR A PATH EXPRESSION
     */

    /**
     * Checks whether the top value is a document node or a node of type 201.
     */
    static boolean isDocumentLike(XQueryValue top) {
        int type = top.getNodeType();
        return type == Node.DOCUMENT_NODE || type == MinetraNodeIf.LIBRARY_NODE;
    }

    /**
     * Builds an {@link IndexPlanStep} that returns all the nodes that matches the path expression.
     * 
     * @param top the value used to find the applicable indexes.
     * @param topLevel Whether this index is requested for the first path step in a path expression.
     * @return {@link IndexPlanStep}, or null if no IndexPlanStep was found
     */
    IndexPlanStep buildIndexPlan(XQueryValue top, boolean topLevel) {
        IndexPlanStep indexPlan = planIndexes(top, topLevel);
        indexPlanDebug.finish();
        return indexPlan;
    }

    private IndexPlanStep planIndexes(XQueryValue top, boolean topLevel) {
        IndexListView indexlist = getIndexList(top);
        Set<String> ignoredIndexes = pathExpr.getIgnoredIndexes();
        Set<String> usedIndexes = pathExpr.getUseIndexes();
        IndexNameFilter indexFilter = new IndexNameFilter(ignoredIndexes, usedIndexes);
        
        indexPlanDebug.setTop(top);
        indexPlanDebug.setTopLevel(topLevel);
        indexPlanDebug.setIndexCount(indexlist != null ? indexlist.size() : 0);

        // Planning goes on only for a non-null list whose hasXQueryUsableIndexes() is true; the debug
        // output above still runs for top-level requests so a missing plan can be reported.
        boolean hasXQueryUsableIndexes = indexlist != null && indexlist.hasXQueryUsableIndexes();

        // print the plan on request or when we have indexes
        if (topLevel || hasXQueryUsableIndexes) {
            queryPlanDebug.printCreatingPlan((DomLibraryChild) top.getDomNode(), indexlist);
            indexPlanDebug.setIndexList(indexlist);
        }

        if (!hasXQueryUsableIndexes)
            return null; // no valid single usable index

        // find the index matches on the root path
        IndexMatch indexMatch = indexMatcher.findHeadMatch(indexlist, indexFilter, pathExpr.getRoot());
        indexPlanDebug.addIndexMatch(indexMatch);

        // use the index information in order to decide what plan to use
        PathStepWithCondition plan = planPath(pathExpr.getRoot(), indexFilter,
                indexMatch, null, null, false);
        // The first run uses no name index and no fallbacks. Only if it fails does a second run
        // allow full scans, plus the element name index when the root's child step is indexed.
        if (plan == null) {
            plan = planPath(pathExpr.getRoot(), indexFilter,
                    indexMatch, null, hasIndexedChild() ? indexlist.getElementNameIndex() : null, true);
        }
        if (plan != null) {
            // We have found a plan that returns the nodes that match the path expression.
            AbstractPathStep initialIndexPlan = plan.getFirstStep();
            // The debug output shows both plans, but only the prepared one is executed.
            AbstractPathStep optimizedIndexPlan = initialIndexPlan.prepare(false);
            indexPlanDebug.setPlans(initialIndexPlan, optimizedIndexPlan, topStep);
            queryPlanDebug.printUsingPlan(initialIndexPlan, optimizedIndexPlan, topStep);
            OrderInfoHolder oiPlan = plan.getOrderInstruction();
            // The shared orderInfo is updated only for the chosen plan; candidate plans carry
            // their own copies.
            if (orderInfo != null && oiPlan != null) {
                orderInfo.setOrderWidth(oiPlan.getOrderWidth());
                orderInfo.setIndex(oiPlan.getIndex());
            }
            return new IndexPlanStep(optimizedIndexPlan, orderInfo, topStep);
        } else {
            queryPlanDebug.printNoPlan(top, topLevel);
            return null;
        }
    }

    /**
     * Gets the list of indexes that apply to the top value.
     */
    private IndexListView getIndexList(XQueryValue top) {
        IndexListView indexlist;
        // A NodeItem and a versioned DomDocument provide their own index views. Any other value
        // must wrap an DomLibraryChild, or the cast fails.
        if (top instanceof NodeItem)
            indexlist = ((NodeItem) top).getNodeIndex();
        else if (top instanceof DomDocument && ((DomDocument) top).isVersioned())
            indexlist = (new VersionedDocumentExpr((DomDocument) top)).getNodeIndex(); 
        else
            indexlist = ((DomLibraryChild) top.getDomNode()).getIndexList();
        return indexlist;
    }

    private ExprInfo getExprInfo() {
        return pathExpr.getExprInfo();
    }

    private PathStepWithCondition planPath(
            PathStepNode pathStep,
            IndexNameFilter indexFilter,
            IndexMatch indexMatch,
            IndexMatch oldMatch,
            ElementNameIndex nameIndex,
            boolean secondRun) {
        PlanOrLookupNodeDebug polnDebug = indexPlanDebug.startStepDebug(indexMatch, oldMatch, pathStep, nameIndex);

        PathStepNode childStep = pathStep.getChild();

        PathStepWithCondition pathPlan = null;
        // The child is planned first, so plans are built bottom-up from the last step of the path.
        if (childStep != null) {
            pathPlan = planStep(childStep, indexFilter, indexMatch, oldMatch, nameIndex, polnDebug, secondRun);
        }

        // a negated predicate cannot be looked up without a plan for the main path
        if (pathPlan == null && pathStep.hasPred() && pathStep.getPred().isNegated()) {
            polnDebug.setPlanNote("Cannot look up a 'not' condition in an index if the main branch part does not have an index lookup");
            return null;
        }

        PathStepWithCondition predPlan = null;
        // A step without a predicate is still planned here when ordering is requested and the step
        // is ordered; planStepConditions then runs with a null step and no conditions.
        if (pathStep.hasPred() || orderInfos.size() > 0 && pathStep.isOrdered()) {
            // Fallback lookups in the predicate branch are allowed only in the second run and only
            // when the child path gave no plan.
            predPlan = planPredicate(pathStep.getPred(), pathStep, indexFilter, indexMatch, oldMatch, nameIndex, polnDebug, false, pathPlan, secondRun && pathPlan == null);
        }

        String planExplanation;
        PathStepWithCondition finalPlan;
        if (pathPlan == null) {
            if (predPlan == null) {
                // Only the second run falls back to full scans or name lookups.
                if (!secondRun)
                    return null;

                // do we have at least a matching match which we like to use?
                IndexMatch candidate = null;
                // Walks the matches added for this step, newest first, down to oldMatch
                // (excluded). A match that covers the complete path wins at once; otherwise the
                // newest acceptable one is kept.
                for (IndexMatch match = indexMatch; match != oldMatch; match = match.getPrev()) {
                    if (isSimpleMatch(match) && match.isNameMatchesExactly() && !match.isImplicit()) {
                        if (match.isMatchesCompletePath()) {
                            candidate = match; // we want a full match -> we have it -> we are done
                            break;
                        } else if (candidate == null)
                            candidate = match; // use this as tentative candidate, we might find a better one
                    }
                }
                if (candidate != null) {
                    IndexLookupBase lookup = new IndexFullScanStep(candidate.getIndex(), candidate.isMatchesCompletePath());
                    lookup.addConjunct(pathStep);
                    predPlan = new PathStepWithCondition(lookup);
                }

                // The element name index is tried only when no match qualified for a full scan and
                // the filter allows it.
                if (predPlan == null && nameIndex != null && indexFilter.accepts(nameIndex)) {
                    // Try index on element name
                    predPlan = planNameLookup(pathStep, nameIndex);
                }

                if (predPlan == null)
                    return null;

                // predicate was not yet added, add it
                if (pathStep.hasPred())
                    attachPredicate(predPlan, pathStep.getPred(), polnDebug);
            }
            // A main-path step that gets here becomes the leading step. Otherwise the child's
            // condition still has to be checked on the lookup's results.
            if (pathStep.isMainPath()) {
                // this will now be our leading step
                topStep = pathStep;
            } else if (childStep != null) {
                attachPredicate(predPlan, childStep, polnDebug);
            }
            planExplanation = "Returning predPlan";
            finalPlan = predPlan;
        } else {
            if (predPlan == null) {
                if (pathStep.hasPred()) {
                    attachPredicate(pathPlan, pathStep.getPred(), polnDebug);
                }
            } else {
                // attach the predicate step as condition hanging on current leading step
                boolean negated = pathStep.getPred() != null ? pathStep.getPred().isNegated() : false;
                // The predicate lookup is joined onto the path plan's last condition, carrying the
                // predicate's negation.
                HashIntersect cond = new HashIntersect(negated, predPlan.getFirstStep());
                attachToLast(pathPlan, cond, polnDebug);
            }
            planExplanation = "Returning pathPlan";
            finalPlan = pathPlan;
        }

        polnDebug.setPlanNote(planExplanation);
        polnDebug.setStepInfo(finalPlan);
        return finalPlan;
    }

    /**
     * Not only this simple match does not have a spec, but the first child of its root should also not have children,
     * and it should not have any 'further' steps...
     */
    private boolean isSimpleMatch(IndexMatch match) {
        // Only matches without a spec whose root has no child, or one lone self-axis child, count
        // as simple.
        if (match.getSpec() != null)
            return false;

        PathSpec val = match.getRoot().getFirstChild();
        if (val == null)
            return true;

        return val.isSelfAxis() && val.getNextSibling() == null && val.getFirstChild() == null &&
                val.getNextSiblingStep() == null && val.getFirstChildStep() == null;
    }

    /**
     * Plans a path step, using the matches built for it on top of the given index match.
     */
    private PathStepWithCondition planStep(
            PathStepNode pathStep,
            IndexNameFilter indexFilter,
            IndexMatch indexMatch,
            IndexMatch oldMatch,
            ElementNameIndex nameIndex,
            PlanOrLookupNodeDebug polnDebug,
            boolean secondRun) {
        // A step that cannot be optimized gets no plan, so its parent falls back to other options.
        if (!pathStep.isOptimizable())
            return null;

        // The new matches extend indexMatch. Passing indexMatch as oldMatch below bounds the chain
        // walked for this step.
        IndexMatch newMatch = indexMatcher.extendMatch(indexFilter, indexMatch, oldMatch, pathStep);

        // recurse down with the new matches...
        PathStepWithCondition plan = planPath(pathStep, indexFilter, newMatch, indexMatch, nameIndex, secondRun);
        if (plan == null)
            return null;

        AbstractPathStep first = plan.getFirstStep();
        InodePathStepCondition last = plan.getLastCondition();

        // A main-path plan whose first step matches the complete path is used as it stands.
        if (pathStep.isMainPath() && first.matchesCompletePath()) {
            polnDebug.setWalkRoot(pathStep);
            return plan;
        }

        if (pathStep.isMainPath()) {
            InodePathStepCondition thisNode = pathStep.createInodeCondition();
            // topStep was set during the recursion, and that path never sets a last condition.
            if (pathStep == topStep) {
                assert last == null;
                attachCondition(plan, thisNode, polnDebug); // on the step
            } else {
                // use this leading condition as condition on the previous leading node in the plan.
                last.addCondition(thisNode);
            }
            // thisNode becomes the new last condition, so later attachToLast calls hang conditions
            // on this step.
            return new PathStepWithCondition(first, thisNode);
        } else {
            InodePathStep thisNode = pathStep.createInodePathStep(first);
            return new PathStepWithCondition(thisNode, last);
        }
    }

    /**
     * @param pair the first step in the list
     * @param cond the condition to add.
     */
    private static void attachCondition(PathStepWithCondition pair, FilterStep cond, ConditionDebug ipbDebug) {
        // We attach the (boolean) condition to the <b><em>FIRST</em></b> step inode.
        AbstractPathStep node = pair.getFirstStep();
        // Existing and new conditions are combined with AND, the existing one first.
        if (node.getCondition() == null) {
            ipbDebug.onConditionAdded(node, cond);
            node.setCondition(cond);
        } else {
            ipbDebug.onConditionAnded(node, cond);
            // combine the existing condition with the new one
            AndStep andcond = new AndStep(node.getCondition(), cond);
            node.setCondition(andcond);
        }
    }

    /**
     * Generic method to plan ANDed predicates.
     */
    private PathStepWithCondition planPredicate(Pnode step,
            PathStepNode parent,
            IndexNameFilter indexFilter,
            IndexMatch indexMatch,
            IndexMatch oldMatch,
            ElementNameIndex nameIndex,
            PlanOrLookupNodeDebug polnDebug,
            boolean orPlan,
            PathStepWithCondition pathPlan,
            boolean secondRun) {
        // step is null when there is no predicate -> find a plan for just the step

        // first try the step combined with a set of match conditions
        if (nameIndex == null) {
            // Index matches are combined only when no element name index is in play, which means
            // only during the first run or when the root's child is not indexed.
            PathStepWithCondition plan = planStepConditions(step, parent, indexFilter, indexMatch, oldMatch, orPlan, pathPlan, polnDebug);
            if (plan != null) {
                return plan; // we have a plan, use it
            }
        }

        // no index hits, plan this condition recursively
        return planNode(step, indexFilter, indexMatch, oldMatch, nameIndex, polnDebug, pathPlan, secondRun);
    }

    /**
     * Method used (indirectly) for the plan of the predicate branch and of the leading lookup step
     */
    private PathStepWithCondition planNode(
            Pnode step,
            IndexNameFilter indexFilter,
            IndexMatch indexMatch,
            IndexMatch oldMatch,
            ElementNameIndex nameIndex,
            PlanOrLookupNodeDebug polnDebug,
            PathStepWithCondition pathPlan,
            boolean secondRun) {
        if (step != null) {
            if (step.isPathStep()) {
                return planStep(step.asPathStep(), indexFilter, indexMatch, oldMatch, nameIndex, polnDebug, secondRun);
            } else if (step.isDisjunction()) {
                return planOr(step.asOrNode(), indexFilter, indexMatch, oldMatch, nameIndex, polnDebug, pathPlan, secondRun);
            } else if (step.isAnd()) {
                return planAnd(step.asAnd(), indexFilter, indexMatch, oldMatch, nameIndex, polnDebug, pathPlan, secondRun);
            }
        }
        return null;
    }

    /**
     * Check all index matches; for each match, collect the index hits, and combine the resulting lookups.
     */
    private PathStepWithCondition planStepConditions(Pnode step, PathStepNode parent, IndexNameFilter filter, IndexMatch indexMatch, IndexMatch oldMatch, boolean nestedPred, PathStepWithCondition pathPlan, PlanOrLookupNodeDebug polnDebug) {
        // A null step is always treated as new; it occurs when only ordering is planned.
        boolean newStep = step != null ? visitedSteps.add(step) : true; // protect against loops
        if (!newStep) {
            return null;
        }

        IndexOptimizerDebug mvicDebug = polnDebug.getMatchingValueIndexConditionDebug();
        List<IndexKeyList> keyLists = Lists.newArrayList();
        Set<Pnode> redundantConditions;
        List<Pnode> conds;
        if (step == null) {
            redundantConditions = Collections.emptySet();
            conds = Collections.emptyList();
        } else {
            redundantConditions = step.getRedundantConditions();
            conds = step.getConjuncts();
        }

        // Only matches without a spec whose index passes the filter are used to collect keys.
        for (IndexMatch match = indexMatch; match != oldMatch; match = match.getPrev()) {
            if (match.getSpec() == null && filter.accepts(match.getIndex())) {
                IndexKeyList keyList =
                        match.collectKeys(context, preds, conds, parent, queryPlanDebug, nestedPred, pathPlan, mvicDebug);
                if (keyList != null) {
                    // only keep key lists that apply a condition which is not redundant, or that are used for ordering
                    Set<Pnode> appliedConditions = new HashSet<Pnode>();
                    // Bit i of the condition bits refers to conds.get(i).
                    BitSet keyListConditions = keyList.getConditionBits();
                    int condCtr = 0;
                    for (Pnode pnode : conds) {
                        if (keyListConditions.get(condCtr) && !redundantConditions.contains(pnode)) {
                            appliedConditions.add(pnode);
                        }
                        condCtr++;
                    }
                    // A key list is kept if it applies at least one non-redundant condition or
                    // supports ordering. For example, with conds [a, b], bits {0} and a redundant,
                    // it is dropped unless its orderSpecCount is non-zero.
                    if (!appliedConditions.isEmpty() || keyList.orderSpecCount != 0) {
                        keyLists.add(keyList);
                    }
                }
            }
        }
        if (keyLists.isEmpty()) {
            visitedSteps.remove(step);
            return null;
        }


        // Pruning runs in this order: worse lists, subsumed lists, lists adding no new condition,
        // then type-8 lists other than the one with the lowest ratio.
        if (keyLists.size() > 1) {
            IndexComparisonsDebugListener icd = mvicDebug.getIndexKeyListDebug();
            icd.reportCombined(keyLists, false);
            // reduce the initial set by removing worse options
            removeWorseKeyLists(keyLists, icd);
            
            IndexKeyList.sort(keyLists, icd);

            // remove members with key lists which are already covered by earlier lists
            removeRedundantKeyLists(keyLists, icd);

            removeLessSelectiveKeyLists(keyLists); 
            
            icd.reportCombined(keyLists, true);
        }

        // now look for the best plan...
        PathStepWithCondition pair = null;

        BitSet usedConds = new BitSet(conds.size());
        boolean nameMatchesExactly = false;
        for (IndexKeyList keyList : keyLists) {
            IndexLookupBase plan = keyList.createExecutor(pathExpr.getExprInfo(), context, parent, polnDebug.getExternalOptimizerDebug());

            BitSet keyListConditions = keyList.getConditionBits();

            // the first lookup leads the plan, the others are joined to it as conditions
            if (pair == null) {
                pair = new PathStepWithCondition(plan);
                if (orderInfo != null) {
                    // Works on a copy so that rejected candidate plans leave the shared orderInfo
                    // untouched.
                    OrderInfoHolder copy = new OrderInfoHolder(orderInfo);
                    pair.setOrderInstruction(copy);
                    if (keyList.getOrderSpecCount() > 0) {
                        // the index we found was applicable for ordering
                        copy.setOrderWidth(keyList.getOrderSpecCount());
                        copy.setIndex(keyList.getLastIndex());
                        plan.enableKeyCollection();
                    }
                }
            } else {
                HashIntersect cond = new HashIntersect(false, plan);
                mvicDebug.onLookupCondition(pair.getFirstStep(), cond);
                attachCondition(pair, cond, mvicDebug);
            }

            // usedConds collects every condition applied by some lookup.
            usedConds.or(keyListConditions);

            int condCtr = 0;
            for (Pnode pnode : conds) {
                if (keyListConditions.get(condCtr)) {
                    plan.addConjunct(pnode);
                }
                condCtr++;
            }

            if (keyList.getMatch().isNameMatchesExactly())
                nameMatchesExactly = true;
        }

        // Conditions no lookup applies are planned recursively, without a name index and not as a
        // second run; a successful sub-plan is intersected and the condition marked as used.
        int condCtr = 0;
        // extend the plan for the other conditions
        for (Pnode pnode : conds) {
            if (!usedConds.get(condCtr)) {
                PathStepWithCondition conditionSubPlan =
                        planNode(pnode, filter, indexMatch, oldMatch, null, polnDebug, pathPlan, false);
                if (conditionSubPlan != null) {
                    HashIntersect intersect = new HashIntersect(false, conditionSubPlan.getFirstStep());
                    attachCondition(pair, intersect, mvicDebug);
                    usedConds.set(condCtr);
                }
            }
            condCtr++;
        }

        // Any condition still unapplied and not redundant is evaluated as a filter on the plan.
        condCtr = 0;
        for (Pnode pnode : conds) {
            if (!usedConds.get(condCtr)) {
                if (redundantConditions.contains(pnode)) {
                    condCtr++;
                    continue;
                }

                mvicDebug.onAddingConditionToLookupNode(pnode, pair.getFirstStep());
                attachPredicate(pair, pnode, mvicDebug);
            }
            condCtr++;
        }

        // If no lookup matched the element name exactly, a plain step with a QName needs a self
        // name test to drop nodes of other names.
        if (!parent.isRoot() && !nameMatchesExactly && parent.getSubtype() == 0) {
            // lookups that do not match the name exactly need a final name condition
            QName elementname = parent.getQName();
            if (elementname != null) {
                InodePathStepCondition nametest = parent.createSelfCondition();
                attachCondition(pair, nametest, mvicDebug);
            }
        }

        // Removed again so that the step can be planned from another branch.
        visitedSteps.remove(step);
        return pair;
    }

    private void removeWorseKeyLists(List<IndexKeyList> keyLists, IndexComparisonsDebugListener icd) {
        Iterator<IndexKeyList> iterator = keyLists.iterator();
        while (iterator.hasNext()) {
            IndexKeyList kl1 = iterator.next();
            for (IndexKeyList kl2 : keyLists) {
                // A list is dropped as soon as any list still present is better. Lists already
                // removed no longer count, so of two lists each better than the other, only the
                // first is dropped.
                if (kl2 == kl1)
                    continue;
                boolean kl2isBetterThanKl1 = kl2.supersedes(kl1, icd);
                if (kl2isBetterThanKl1) { // remove kl1, it is inferior to kl2
                    iterator.remove();
                    break; // next keyList
                }
            }
        }
    }

    private void removeRedundantKeyLists(List<IndexKeyList> keyLists, IndexComparisonsDebugListener icd) {
        // The first two lists are always kept. Each later list is dropped if it adds no condition
        // bit to the union so far; for example, bits {0}, {1} and then {0,1} drops the third.
        if (keyLists.size() > 2) {
            Iterator<IndexKeyList> iterator = keyLists.iterator();
            BitSet conditions = (BitSet) iterator.next().getConditionBits().clone();
            conditions.or(iterator.next().getConditionBits());
            while (iterator.hasNext()) {
                IndexKeyList ikl = iterator.next();
                int numConditions = conditions.cardinality();
                conditions.or(ikl.getConditionBits());
                if (numConditions == conditions.cardinality()) { // duplicate
                    icd.recordEliminatedKeyList(numConditions, ikl);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Of the key lists whose index is a metadata value index (METADATA_VALUE_INDEX), keeps only the one with the lowest ratio and discards the rest.
     */
    private void removeLessSelectiveKeyLists(List<IndexKeyList> keyLists) {
        List<Integer> toBeRemoved = new ArrayList<Integer>();
        double bestRatio = 0;
        int bestIndexIdx = -1;
        Iterator<IndexKeyList> keyListsIter = keyLists.iterator();
        int position = 0;
        while (keyListsIter.hasNext()) {
            IndexMatch match = keyListsIter.next().getMatch();
            MinetraIndex index = match.getIndex();
            int indexType = index.getType();
            // Lists of other index types are left alone. On equal ratios the earliest type-8 list
            // is kept. For example, type-8 ratios 0.5, 0.2 and 0.7 at positions 0, 2 and 3 keep
            // only position 2.
            if (indexType == MinetraIndexIf.METADATA_VALUE_INDEX) {
                double iRatio = match.getIndexStatistics().getKeysPerNodeRatio();
                if (bestIndexIdx == -1) {
                    bestIndexIdx = position;
                    bestRatio = iRatio;
                } else {
                    if (iRatio < bestRatio) {
                        toBeRemoved.add(0, bestIndexIdx);
                        bestIndexIdx = position;
                        bestRatio = iRatio;
                    } else {
                        toBeRemoved.add(0, position);
                    }
                }
            }
            position++;
        }
        // remove from the highest position down so the remaining positions stay valid
        Collections.sort(toBeRemoved, Collections.reverseOrder());
        Iterator<Integer> toBeRemovedIter = toBeRemoved.iterator();
        while (toBeRemovedIter.hasNext()) {
            int idx = toBeRemovedIter.next().intValue();
            // The primitive int selects List.remove(int index), not remove(Object).
            keyLists.remove(idx);
        }
    }

    private PathStepWithCondition planOr(OrPathNode orNode, IndexNameFilter indexFilter, IndexMatch indexMatch, IndexMatch oldMatch, ElementNameIndex nameIndex, PlanOrLookupNodeDebug polnDebug, PathStepWithCondition pathPlan, boolean secondRun) {
        // An OR with a negated branch is never looked up.
        if (orNode.hasNegatedChild()) { // the predicate contains a negated child:
            // eg: //a[b or not(c)]
            return null;
        }
        Pnode leftChild = orNode.getLeftChild();
        Pnode rightChild = orNode.getRightChild();
        PathStepWithCondition leftPlan = planPredicate(leftChild, leftChild.getParentStep(), indexFilter, indexMatch, oldMatch, nameIndex, polnDebug, true, pathPlan, secondRun);
        // Every branch of an OR needs its own lookup; if one side has none, the whole OR gets no
        // plan.
        if (leftPlan == null)
            return null;
        PathStepWithCondition rightPlan = planPredicate(rightChild, rightChild.getParentStep(), indexFilter, indexMatch, oldMatch, nameIndex, polnDebug, true, pathPlan, secondRun);
        if (rightPlan == null)
            return null;

        List<AbstractPathStep> children = new ArrayList<AbstractPathStep>(2);
        children.add(leftPlan.getFirstStep());
        children.add(rightPlan.getFirstStep());
        polnDebug.addPlanList(children, orNode);
        OrPathStep inodeOr = new OrPathStep(children);
        return new PathStepWithCondition(inodeOr);
    }

    private PathStepWithCondition planAnd(AndPnode andNode, IndexNameFilter indexFilter, IndexMatch indexMatch, IndexMatch oldMatch, ElementNameIndex nameIndex, PlanOrLookupNodeDebug polnDebug, PathStepWithCondition pathPlan, boolean secondRun) {
        Pnode leftChild = andNode.getLeftChild();
        Pnode rightChild = andNode.getRightChild();
        PathStepWithCondition leftPlan;
        PathStepWithCondition rightPlan;
        // Without negation, each side is planned directly; with negation, each side may also use
        // index key matches.
        if (!andNode.hasNegatedChild()) {
            leftPlan = planNode(leftChild, indexFilter, indexMatch, oldMatch, nameIndex, polnDebug, pathPlan, secondRun);
            rightPlan = planNode(rightChild, indexFilter, indexMatch, oldMatch, nameIndex, polnDebug, pathPlan, secondRun);
        } else {
            if (andNode.hasOnlyNegatedChildren())
                return null;
            leftPlan = planPredicate(leftChild, leftChild.getParentStep(), indexFilter, indexMatch, oldMatch, nameIndex, polnDebug, false, pathPlan, secondRun);
            rightPlan = planPredicate(rightChild, rightChild.getParentStep(), indexFilter, indexMatch, oldMatch, nameIndex, polnDebug, false, pathPlan, secondRun);

            // A negated side can be used only as a join against a plan for the other side.
            if (leftChild.isNegated() && rightPlan == null || rightChild.isNegated() && leftPlan == null)
                return null; // a negated part needs a plan for the other part
        }

        // When only one side has a plan, the other side (negated or not) is attached as a filter.
        if (leftPlan == null) {
            if (rightPlan == null) {
                return null;
            } else {
                // also when the leftchild is negated
                attachPredicate(rightPlan, leftChild, polnDebug);
                return rightPlan;
            }
        } else if (rightPlan == null) {
            attachPredicate(leftPlan, rightChild, polnDebug);
            return leftPlan;
        } else if (leftChild.isNegated()) {
            HashIntersect cond = new HashIntersect(true, leftPlan.getFirstStep());
            attachCondition(rightPlan, cond, polnDebug); // join on the 'negated' sublist
            return rightPlan;
        } else {
            HashIntersect cond = new HashIntersect(rightChild.isNegated(), rightPlan.getFirstStep());
            attachCondition(leftPlan, cond, polnDebug);
            return leftPlan;
        }
    }

    /**
     * Attach the pred as condition to the plan, at its last condition if it has one.
     * 
     * @param plan the plan to attach the predicate to
     * @param pred the predicate step to attach
     * @param ipbDebug debug listener
     */
    private static void attachPredicate(PathStepWithCondition plan, Pnode pred, ConditionDebug ipbDebug) {
        Set<Pnode> coveredConditions = plan.getFirstStep().getPnodes();
        // Conditions the leading lookup already applies are not checked again.
        if (coveredConditions.contains(pred))
            return; // already covered by the lookup, nothing to do here.

        // A negated predicate is attached as a whole; only non-negated predicates are split into
        // their conjuncts.
        if (pred.isNegated()) {
            PredicateNodeStep predicateNode = new PredicateNodeStep(pred);
            attachToLast(plan, predicateNode, ipbDebug);
        } else {
            for (Pnode conjunctionCondition : pred.getConjuncts()) {
                if (!coveredConditions.contains(conjunctionCondition)) {
                    PredicateNodeStep predicateNode = new PredicateNodeStep(conjunctionCondition);
                    attachToLast(plan, predicateNode, ipbDebug);
                }
            }
        }
    }

    /**
     * Adds the condition to the last condition of the plan, or to its first step when there is no last condition.
     * @param plan the plan.
     * @param condition the condition to plan as predicate.
     * @param ipbDebug debug listener
     */
    private static void attachToLast(PathStepWithCondition plan, FilterStep condition, ConditionDebug ipbDebug) {
        InodePathStepCondition last = plan.getLastCondition();
        if (last == null) {
            attachCondition(plan, condition, ipbDebug);
        } else {
            last.addCondition(condition);
        }
    }

    /**
     * We construct a lookup step in the element name index for the name of the path step.
     */
    private PathStepWithCondition planNameLookup(PathStepNode pathStep, ElementNameIndex nameIndex) {
        if (pathStep.isRoot() || pathStep.getSubtype() != 0) {
            return null;
        }
        QName elementName = pathStep.getQName();
        // A name that is not specific gets no lookup.
        if (!QNames.isSpecific(elementName)) {
            return null;
        }
        String uri = elementName.getNamespaceURI();
        String local = elementName.getLocalPart();
        boolean applies = nameIndex.acceptsElement(uri, local);
        indexPlanDebug.addElementIndex(elementName, applies, nameIndex);
        if (!applies)
            return null;
        
		// The key is the local name alone when there is no namespace, otherwise the URI, a space,
		// and the local name; for example "urn:x item".
		String key = uri.length() == 0 ? local : uri + ' ' + local;
		AbstractPathStep lookupNode = new NameLookup(nameIndex, key);
		// Use of the index is recorded when the plan is built, not when it runs.
		context.getSession().getServer().getQueryMonitor().recordIndexUsed(context.getSession().getContext(), nameIndex.getName());
		if(debugWriter != null) {
			debugWriter.println(getExprInfo() + "Looking up \"" + key + "\" in index \""
					+ nameIndex.getName() + "\""
					+ (nameIndex.isVersioned() ? " with date restriction: " + nameIndex.getDateRestriction() : ""));
		}

		return new PathStepWithCondition(lookupNode);
    }

    /**
     * Check whether the child of the root step is indexed.
     */
    private boolean hasIndexedChild() {
        PathStepNode child = pathExpr.getRoot().getChild();
        if (child == null)
            return false;
        return child.isDescendantStep();
    }

}
