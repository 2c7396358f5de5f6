/*
 * Builds an index-based evaluation plan for a path expression against the indexes of the segment
 * that holds a given top item. buildIndexPlan first matches indexes against the root step. It then
 * walks child steps (planStep, planOptimizableStep) and predicate trees (planPredicate, planOr,
 * planAnd) recursively, returning PathEndpoints. The first node of each PathEndpoints is the plan
 * head, and its last node, when present, receives trailing conditions. If the first pass finds
 * nothing, a second run also allows full index scans and element-name lookups. The recursion
 * shares mutable state: resultStep records the step whose plan ends the path, and activeSteps
 * stops a step from being planned again from inside its own predicates.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.index.ElementNameIndex;
import com.minetra.core.index.IndexCollection;
import com.minetra.core.index.ValueSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.SegmentNode;
import com.minetra.util.QNameUtil;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.pathexpr.debug.DebugStep;
import com.minetra.xquery.pathexpr.debug.DebugTrace;
import com.minetra.xquery.pathexpr.debug.KeyListDebug;
import com.minetra.xquery.pathexpr.debug.OptimizerDebug;
import com.minetra.xquery.pathexpr.debug.OptimizerPlanDebug;
import com.minetra.xquery.pathexpr.debug.PlanNodeDebug;
import com.minetra.xquery.pathexpr.debug.PredicateDebug;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

final class IndexPlanner
{
    private final PathExpr                            pathExpr;

    private final PredicateValue[]                    predicates;

    private final SortKeyComparator                   orderInfo;

    /**
     * Set in planStep when a result step is planned without a child plan. It is read in
     * planOptimizableStep to decide where the self condition goes, and it is passed to the final
     * IndexPlanNode.
     */
    private PathStep2                                 resultStep;

    /**
     * Holds the steps that planMatchingIndexes is currently working on. A step is added on entry
     * and removed on every return after that, so a nested attempt on the same step returns null.
     */
    private final Set<Pnode>                          activeSteps = Sets.newHashSet();

    private final List<SortKeyComparator.OrderSpec>   orderInfos;

    private final XQueryContext                       context;

    private final IndexMatchBuilder                   indexMatcher;

    private final DebugTrace                      queryPlanDebug;
    private final OptimizerPlanDebug                  optimizerDebug;

    /**
     * May be null. It is checked before use in planNameLookup.
     */
    private final PrintWriter                         debugWriter;

    /**
     * The plan debug record is created once per key, and resultStep is never reset, so each
     * instance serves a single buildIndexPlan call.
     */
    IndexPlanner( final PathExpr pathExpr, final PredicateValue[] predicates,
        final SortKeyComparator orderInfo, final List<SortKeyComparator.OrderSpec> orderInfos,
        final OptimizerDebug optimizerDebug, final DebugTrace queryPlanDebug,
        final XQueryContext context, final IndexPlanKey indexPlanDescription )
    {
        this.pathExpr = pathExpr;
        this.orderInfos = orderInfos;
        this.predicates = predicates;
        this.orderInfo = orderInfo;
        this.context = context;
        this.optimizerDebug = optimizerDebug.createPlanDebug(pathExpr,indexPlanDescription);
        this.queryPlanDebug = queryPlanDebug;
        this.indexMatcher = new IndexMatchBuilder(pathExpr,orderInfos);
        debugWriter = pathExpr.getExprSettings().createDebugWriter(context,Settings.Type.INDEX_DEBUG);
    }

    static boolean isRootNode( final Item top )
    {
        final int type = top.getNodeType();
        return type == 9 || type == 201;
    }

    /**
     * Returns null when the segment has no user indexes or no plan could be built. The plan debug
     * record is finished in both cases.
     */
    IndexPlanNode buildIndexPlan( final Item top,
        final boolean topLevel )
    {
        final IndexPlanNode indexPlan = createIndexPlan(top,topLevel);
        optimizerDebug.finish();
        return indexPlan;
    }

    private IndexPlanNode createIndexPlan( final Item top,
        final boolean topLevel )
    {

        // The index list comes from the segment of the top item and may be null. A null list
        // counts as having no usable indexes.
        final SegmentNode segment = (SegmentNode) top.getSegmentNode();
        final IndexCollection indexList = segment.openIndexList();

        final Set<String> ignoredIndexes = pathExpr.getIgnoredIndexes();
        
        // Tracing
        optimizerDebug.recordTopNode( top );
        optimizerDebug.setTopLevel( topLevel );
        optimizerDebug.setIndexCount( indexList!=null?indexList.size():0 );

        final boolean hasXQueryUsableIndexes = indexList != null && indexList.hasUserIndexes();
        // Indexes are recorded in the traces for the top-level call or when user indexes exist, so
        // nested calls on segments without indexes add nothing.
        if( topLevel || hasXQueryUsableIndexes )
        {
        	queryPlanDebug.recordIndexes(segment,indexList);
        	optimizerDebug.recordIndexList(indexList);
		}

        if( !hasXQueryUsableIndexes )
        {
            return null;
        }

        // The head match describes which indexes can match from the root step. Later steps extend
        // it into a chain linked through getPrevMatch, newest first.
        IndexMatch indexMatch = indexMatcher.findHeadMatch(indexList,ignoredIndexes,pathExpr.getRootStep());
        optimizerDebug.recordIndexMatch(indexMatch);
        // Build an index plan where the first step is the (implicit) root step.
        PathEndpoints plan = planStep( pathExpr.getRootStep()
            , ignoredIndexes
            , indexMatch
            , null
            ,null
            ,false
        );

        if( plan == null )
        {
            // In some cases, implicit root step may not have an index to use.
            // Try for a value match this time.
            plan = planStep( pathExpr.getRootStep()
                ,ignoredIndexes
                ,indexMatch
                ,null
                ,hasIndexableChild() ? indexList.getValueIndex(): null
                ,true
            );
        }

        if( plan!=null )
        {
            final ConditionalPathStep initialIndexPlan = plan.getFirst();
            // The initial and resolved plans are both recorded so that the traces show what
            // resolveCondition changed. Only the resolved plan is executed.
            final ConditionalPathStep optimizedIndexPlan = initialIndexPlan.resolveCondition(false);
            optimizerDebug.recordPlan(initialIndexPlan,optimizedIndexPlan,resultStep);
            queryPlanDebug.recordPlans(initialIndexPlan,optimizedIndexPlan,resultStep);
            return new IndexPlanNode(optimizedIndexPlan,orderInfo,resultStep);        
        }
        else
        {
        	queryPlanDebug.recordFailure(top,topLevel);
        	return null;
        }
    }

    private ExprInfo getExprInfo()
    {
        return pathExpr.getExprInfo();
    }

    /**
     * Plans pathStep and everything below it. The child step is planned first, then the step's
     * predicate, or its sort requirement, against the same match range. If the child has a plan,
     * the predicate plan is ANDed onto its last node. Otherwise the predicate plan becomes this
     * step's plan; on the second run a scan or name lookup can stand in for it. Returns null when
     * nothing indexable was found.
     */
    private PathEndpoints planStep( final PathStep2 pathStep
        , final Set<String> ignoredIndexes
        , final IndexMatch indexMatch
        , final IndexMatch oldMatch
        , final ElementNameIndex nameIndex
        , final boolean secondRun )
    {
        // The plan debug node is opened per step and passed into every sub-planning call, so each
        // decision is grouped under the step that caused it.
        final PlanNodeDebug planDebug = optimizerDebug.startPlanNode(indexMatch, oldMatch, pathStep, nameIndex);
        final PathStep2 childStep = pathStep.getChildStep();

        PathEndpoints pathPlan = null;
        if( childStep != null )
        {
            pathPlan = planOptimizableStep(childStep,
                ignoredIndexes,
                indexMatch,
                oldMatch,
                nameIndex,
                planDebug,
                secondRun);
        }
        // A negated predicate can only remove nodes from a plan. Without a child plan there is no
        // set to subtract from, so the whole step gives up.
        if( pathPlan == null && pathStep.hasPredicate() && pathStep.getPredicate().isNegated() )
        {
            planDebug.explain("Cannot look up a 'not' condition in an index if the main branch part "+
                "does not have an index lookup");
            return null;
        }

        PathEndpoints predPlan = null;
        // This also runs for a step with no predicate when order specs exist and the step needs
        // order info. In that case planMatchingIndexes sees an empty condition list and keeps only
        // key lists that supply order specs.
        if( pathStep.hasPredicate() || ( orderInfos.size() > 0 && pathStep.needsOrderInfo() ) )
        {
            // Second-run fallbacks are passed down to the predicate only when the child branch
            // produced no plan.
            predPlan = planPredicate(pathStep.getPredicate(),
                pathStep,
                ignoredIndexes,
                indexMatch,
                oldMatch,
                nameIndex,
                planDebug,
                false,
                pathPlan,
                secondRun&&pathPlan==null);
        }

        if( pathPlan == null )
        {
                        
            if( predPlan == null )
            {
                // No index for the name test / predicates: only the second run
                // falls back to a full index scan or a name lookup.
                if (!secondRun)
                {
                    return null;
                }

                // Walks only the matches added for this step, newest first, stopping at oldMatch.
                // The first match that suits a plain scan, matches the name exactly and is not
                // implicit is used.
                for (IndexMatch walker=indexMatch; walker!=oldMatch; walker=walker.getPrevMatch())
                {
                    if (isUsableMatch(walker) && walker.isNameMatchesExactly() && !walker.isImplicit())
                    {
                        // Return an index call where we select all elements with this name in this index
                        ScanStep lookup = new FullIndexScan( walker.getIndex() , walker.isMatchesCompletePath() );
                        lookup.setPathStep( pathStep );
                        predPlan = new PathEndpoints(lookup);
                        break;
                    }
                }

                // The name lookup is the last fallback and is skipped when the name index is in
                // the ignored set.
                if (predPlan == null && nameIndex != null && !ignoredIndexes.contains(nameIndex.getName()))
                {
                    predPlan = planNameLookup( pathStep, nameIndex );
                }

                if( predPlan == null )
                {
                    return null;
                }
                // A scan or name lookup selects by name alone, so the step's predicate conditions
                // must be attached to filter the results.
                if ( pathStep.hasPredicate() ) 
                {
                      attachPredicate( predPlan , pathStep.getPredicate() , planDebug );
                }
            }
            // A result step ends the plan and is remembered in resultStep. Otherwise the unplanned
            // child step is attached as a predicate, so it is still checked below the selected
            // nodes.
            if( pathStep.isResultStep() )
            {
                this.resultStep = pathStep;
            }
            else if( childStep != null )
            {
                attachPredicate(predPlan,childStep,planDebug);
            }
            planDebug.explain("Returning predPlan");
            planDebug.recordResult(predPlan);
            return predPlan;
        }
        else
        {
            // Write the predicate, if any, to the last node of the matching path
            if(predPlan == null)
            {
                if( pathStep.hasPredicate() )
                {
                    attachPredicate(pathPlan,pathStep.getPredicate(),planDebug);
                }
            }
            else
            {
                // A negated predicate yields a negated condition, so the nodes found by the
                // predicate plan are excluded from the path plan rather than required.
                final boolean negated = pathStep.getPredicate() != null ? pathStep.getPredicate().isNegated() : false;
                final NegatableCondition cond = new NegatableCondition(negated,predPlan.getFirst());
                attachToLastCondition(pathPlan,cond,planDebug);
            }
            planDebug.explain("Returning pathPlan");
            planDebug.recordResult(pathPlan);
            return pathPlan;
        }
    }

    /**
     * Used only by the second-run scan fallback. A spec on the match itself, or any value
     * restriction on the root spec, rules the match out.
     */
    private boolean isUsableMatch( final IndexMatch match )
    {
        if( match.getSpec() != null )
        {
            return false;
        }
        final ValueSpec val = match.getRootSpec().getValueSpec();
        if( val == null )
            return true;

        return val.isPlain() &&
            val.getMinValue() == null  &&
            val.getMaxValue() == null &&
            val.getValueType() == null   &&
            val.getPattern() == null;
    }

    /**
     * Try to build a plan for this step, but only if we think it is most likely to use an index.  
     */
    private PathEndpoints planOptimizableStep( final PathStep2 pathStep
        , final Set<String> ignoredIndexes
        , final IndexMatch indexMatch
        , final IndexMatch oldMatch
        , final ElementNameIndex nameIndex
        , final PlanNodeDebug planDebug
        , final boolean secondRun )
    {
	    // A non-optimizable step returns null, which the caller treats as an unplanned branch.
	    if( !pathStep.isOptimizable() )
            return null;
	
	      // Extends the match chain by this step. The part of the new chain back to indexMatch
	      // holds this step's matches and becomes the range for the recursive planStep.
	      final IndexMatch newMatch = indexMatcher.extendMatches(ignoredIndexes,indexMatch,oldMatch,pathStep);
	
	      final PathEndpoints plan = planStep( pathStep,
	                                           ignoredIndexes,
	                                           newMatch,
	                                           indexMatch,
	                                           nameIndex,
	                                           secondRun);
	      if( plan == null )
	      {
	          return null;
	      }
	      final ConditionalPathStep first = plan.getFirst();
	      final InodePathStepCondition last = plan.getLast();
	
	      // A result step whose head is already complete needs no extra self check.
	      if( pathStep.isResultStep() &&
	              first.isComplete() )
	      {
	          planDebug.recordStep(pathStep);
	          return plan;
	      }
	
	      // Otherwise a self condition is added for the result step. It goes on the head when this
	      // step was recorded as resultStep, because that plan has no last node yet, and on the
	      // existing last node otherwise. It then becomes the new last node, so later predicates
	      // attach to it.
	      if( pathStep.isResultStep() )
	      {
	          final InodePathStepCondition thisNode = pathStep.createThisCondition();
	          if( pathStep==resultStep )
	          {
	              assert last==null;
	              attachCondition(plan,thisNode,planDebug);
	          }
	          else
	          {
	              last.addCondition( thisNode );
	          }
	          return new PathEndpoints( first,thisNode );
	      }
	
	      // A non-result step wraps the head in a path step node. The last node is kept so that
	      // predicates still reach the deepest condition.
	      final InodePathStep thisNode = pathStep.createPathStep( first );
	      return new PathEndpoints( thisNode,last );
    }

    /**
     * Conditions build up on the head node. The first is set directly and each later one is ANDed
     * with the existing one, so attaching A, then B, then C gives And(And(A,B),C).
     */
    private static void attachCondition( final PathEndpoints pair, final InodeCondition cond, final PredicateDebug predicateDebug )
    {
        final ConditionalPathStep node = pair.getFirst();
        if( node.getCondition() == null )
        {
            predicateDebug.recordCondition( node, cond );
            node.setCondition( cond );
        }
        else
        {
            predicateDebug.recordAndCondition( node, cond );
            final AndCondition andCondition = new AndCondition( node.getCondition(),cond );
            node.setCondition( andCondition );
        }
    }

    /**
     * Without a name index, which holds in every first-run call, index key matches for the
     * predicate's conditions are tried first. When a name index is given, or those matches yield
     * nothing, the predicate tree is planned node by node.
     */
    private PathEndpoints planPredicate( final Pnode step
        , final PathStep2 parent
        , final Set<String> ignoredIndexes
        , final IndexMatch indexMatch
        , final IndexMatch oldMatch
        , final ElementNameIndex nameIndex
        , final PlanNodeDebug planDebug
        , final boolean orPlan
        , final PathEndpoints pathPlan
        , final boolean secondRun )
    {
        if( nameIndex == null )
        {
            final PathEndpoints plan = planMatchingIndexes(step,
                parent,
                ignoredIndexes,
                indexMatch,
                oldMatch,
                orPlan,
                pathPlan,
                planDebug);
            if( plan != null )
                return plan;
        }
        return planPredicateNode( step,
            ignoredIndexes,
            indexMatch,
            oldMatch,
            nameIndex,
            planDebug,
            pathPlan,
            secondRun );
    }

    /**
     * Dispatches on the node kind. A node condition is planned like a path step, a path-step node
     * is planned as an OrNode, and an exists condition as an AndNode. A null step or any other
     * kind gives null.
     */
    private PathEndpoints planPredicateNode( final Pnode step
        , final Set<String> ignoredIndexes
        , final IndexMatch indexMatch
        , final IndexMatch oldMatch
        , final ElementNameIndex nameIndex
        , final PlanNodeDebug planDebug
        , final PathEndpoints pathPlan
        , final boolean secondRun )
    {
        if( step != null )
        {
            if( step.isNodeCondition() )
            {
                return planOptimizableStep( step.asNodeCondition(),
                    ignoredIndexes,
                    indexMatch,
                    oldMatch,
                    nameIndex,
                    planDebug,
                    secondRun );
            }
            else if( step.isPathStep() )
            {
                return planOr( step.asPathStep(),
                    ignoredIndexes,
                    indexMatch,
                    oldMatch,
                    nameIndex,
                    planDebug,
                    pathPlan,
                    secondRun );
            }
            else if( step.isExistsCondition() )
            {
                return planAnd( step.asExistsCondition(),
                    ignoredIndexes,
                    indexMatch,
                    oldMatch,
                    nameIndex,
                    planDebug,
                    pathPlan,
                    secondRun );
            }
        }
        return null;
    }

    /**
     * Builds a plan from the index matches that the current step added, from indexMatch back to
     * oldMatch. Each match turns the step's conditions into a key list. Useful lists are filtered
     * and ranked, the first becomes the plan head and the others are ANDed onto it. Conditions
     * that no list covers are planned separately or attached as predicates.
     */
    private PathEndpoints planMatchingIndexes( final Pnode step
        , final PathStep2 parent
        , final Set<String> ignoredIndexes
        , final IndexMatch indexMatch
        , final IndexMatch oldMatch
        , final boolean orPlan
        , final PathEndpoints pathPlan
        , final PlanNodeDebug planDebug )
    {
        // Avoid infinite recursion when a step is planned again from within its own predicates
        final boolean newStep = step != null ? activeSteps.add( step ) : true;
        if( !newStep )
        {
            return null;
        }

        final DebugStep stepDebug = planDebug.getStepDebug();

        final List<IndexKeyList> keyLists = Lists.newArrayList();

        final Set<Pnode> redundantConditions;
        final List<Pnode> conds;
        if( step == null )
        {
            redundantConditions = Collections.emptySet();
            conds = Collections.emptyList();
        }
        else
        {
            redundantConditions = step.getConditionSet();
            conds = step.getConditions();
        }

        for (IndexMatch match=indexMatch; match!=oldMatch; match=match.getPrevMatch())
        {
            if( match.getSpec() != null ) continue;
            if( ignoredIndexes.contains(match.getIndex().getName()) ) continue;

            // Returns null when the index serves none of the conditions. Bit i of the key list's
            // condition bits refers to conds.get(i), which is why the loops below count positions
            // alongside the iteration.
            final IndexKeyList keyList = match.collectMatches( context, predicates, conds, parent,
                queryPlanDebug ,orPlan, pathPlan,stepDebug);
            if( keyList != null )
            {
                final Set<Pnode> appliedConditions = new HashSet<Pnode>();
                final BitSet keyListConditions = keyList.getConditionBits();
                int condCtr = 0;
                for( final Pnode pnode : conds )
                {
                    if( keyListConditions.get(condCtr) && !redundantConditions.contains(pnode) )
                    {
                        appliedConditions.add( pnode );
                    }
                    ++condCtr;
                }
                // A list is kept only if it serves at least one condition that is not redundant,
                // or supplies sort order. For example, a list whose only bit is a redundant
                // condition and that has no order specs is dropped.
                if( !appliedConditions.isEmpty() || keyList.orderSpecCount != 0 )
                {
                    keyLists.add( keyList );
                }
            }
        }
        if( keyLists.isEmpty() )
        {
            // Removing the step before returning lets a later, separate planning attempt use it
            // again.
            activeSteps.remove( step );
            return null;
        }
        // The order matters: dominated lists are dropped, the rest are sorted by preference, then
        // lists that add no conditions are pruned. removeRedundantKeyLists always keeps the first
        // two lists, so it depends on the sorted order.
        if (keyLists.size()>1)
        {
            final KeyListDebug keyListDebug = stepDebug.getKeyListDebug();
            keyListDebug.recordKeyLists( keyLists,false );
            eliminateWorseKeyLists( keyLists,keyListDebug );
            IndexKeyList.sortByPreference( keyLists,keyListDebug );
            removeRedundantKeyLists( keyLists,keyListDebug );
            pruneLowRatioKeyLists( keyLists );
            keyListDebug.recordKeyLists( keyLists,true );
        }

        PathEndpoints pair = null;
        // Collects the condition bits of every kept key list, so the loops below handle only
        // conditions that no index lookup covers.
        final BitSet usedConds = new BitSet(conds.size());
        boolean nameMatchesExactly = false;
        for( final IndexKeyList keyList : keyLists )
        {
            final ScanStep plan = keyList.createStepResult( pathExpr.getExprInfo(),
                context,
                parent,
                planDebug.getOptimizerDebug() );

            final BitSet keyListConditions = keyList.getConditionBits();
            // The first, most preferred list becomes the head. If it supplies order specs, the
            // comparator receives the order width and the last order spec index, and the scan is
            // marked as already ordered.
            if( pair == null ) {
                pair = new PathEndpoints(plan);
                if (orderInfo!=null && keyList.getOrderSpecCount()>0) {
                    orderInfo.setOrderWidth(keyList.getOrderSpecCount());
                    orderInfo.setCurrentIndex(keyList.getLastOrderSpecIndex());
                    plan.markOrdered();
                }
            }
            else
            {
                // Each later list is ANDed onto the head as a non-negated condition, which
                // intersects its results with the head's.
                final NegatableCondition cond = new NegatableCondition( false,plan );
                stepDebug.recordPlanCondition(pair.getFirst(), cond);
                attachCondition(pair,cond,stepDebug);
            }
            usedConds.or(keyListConditions);
            {
                int condCtr = 0;
                for( final Pnode pnode : conds )
                {
                    if( keyListConditions.get(condCtr) )
                    {
                        plan.addCondition( pnode );
                    }
                    ++condCtr;
                }
            }
            if (keyList.getIndexMatch().isNameMatchesExactly())
            {
                nameMatchesExactly = true;
            }
        }

        {
            // Conditions that no key list covers get a separate sub-plan under first-run rules
            // with no name index. Each success is intersected with the head and marked as used.
            int condCtr = 0;
            for( final Pnode pnode : conds )
            {
                if( !usedConds.get(condCtr) )
                {
                    final PathEndpoints conditionSubPlan = planPredicateNode(pnode, ignoredIndexes, indexMatch, oldMatch,
                        null, planDebug, pathPlan, false);
                    if( conditionSubPlan != null )
                    {
                        final NegatableCondition intersect = new NegatableCondition(false,conditionSubPlan.getFirst());
                        attachCondition(pair,intersect,stepDebug);
                        usedConds.set(condCtr);
                    }
                }
                ++condCtr;
            }
        }
        {
            // Whatever is still uncovered and not redundant is attached as a predicate and
            // evaluated on the result nodes.
            int condCtr = 0;
            for( final Pnode pnode : conds )
            {
                if( !usedConds.get(condCtr) )
                {
                    if( !redundantConditions.contains(pnode) )
                    {
                        stepDebug.recordPredicate(pnode, pair.getFirst());
                        attachPredicate(pair,pnode,stepDebug);
                    }
                }
                ++condCtr;
            }
        }

        // When no used index matched the element name exactly, the results are not guaranteed to
        // carry the step's name. A name test is then added, but only for subtype 0 steps that have
        // a QName and cannot match empty.
        if( !parent.mayMatchEmpty() && !nameMatchesExactly )
        {
            if (parent.getSubtype()==0)
            {            
                final QName elementname = parent.getQName();
                if (elementname!=null)
                {
                    final InodePathStepCondition nametest = parent.createNameTest();
                    attachCondition( pair,nametest,stepDebug );
                }
            }
        }

        activeSteps.remove( step );
        return pair;
    }

    /**
     * Drops each list for which another list still in the collection is preferred. Removal goes
     * through the outer iterator and the inner walk breaks at once, so neither walk continues over
     * a changed list.
     */
    private void eliminateWorseKeyLists( final List<IndexKeyList> keyLists, final KeyListDebug keyListDebug )
    {
        // Remove all keyLists that are worse than another keyList
        Iterator<IndexKeyList> iterator = keyLists.iterator();
        while( iterator.hasNext() )
        {
            IndexKeyList kl1 = iterator.next();
            for(IndexKeyList kl2 : keyLists)
            {
                if( kl2 == kl1) continue;
                final boolean kl2isBetterThanKl1 = kl2.isPreferredOver( kl1, keyListDebug );
                if( kl2isBetterThanKl1)
                {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Needs more than two lists. The first two are always kept, and their bits seed a running
     * union. Each later list whose bits do not grow the union is removed. For example, with bits
     * {0},{1},{0,1},{2}, the third list leaves the count at 2 and is dropped, while the fourth
     * raises it to 3 and stays.
     */
    private void removeRedundantKeyLists( final List<IndexKeyList> keyLists, final KeyListDebug keyListDebug )
    {
        // Remove all keyLists that do not improve on the previous keyLists
        if (keyLists.size()>2)
        {
            final Iterator<IndexKeyList> iterator = keyLists.iterator();
            // Cloned so the running union does not change the first list's own condition bits.
            BitSet conditions = (BitSet)iterator.next().getConditionBits().clone();
            conditions.or( iterator.next().getConditionBits() );
            while( iterator.hasNext() )
            {
                IndexKeyList ikl = iterator.next();

                int numConditions = conditions.cardinality();
                conditions.or( ikl.getConditionBits() );
                if (numConditions==conditions.cardinality())
                {
                    keyListDebug.recordRemoval(numConditions, ikl);
                    iterator.remove();
                }
            }
        }
    }

    // Of the key lists on indexes of type 8, keep only the one with the lowest average nodes per key.
    private void pruneLowRatioKeyLists( final List<IndexKeyList> keyLists )
    {
        final List<Integer> toBeRemoved = new ArrayList<Integer>();
        double bestRatio = 0;
        int bestIndexIdx = -1;
        final Iterator<IndexKeyList> keyListsIter = keyLists.iterator();
        int i = 0;
        while(keyListsIter.hasNext())
        {
            final IndexMatch match = keyListsIter.next().getIndexMatch();
            final MinetraIndex index = match.getIndex();
            final int indexType = index.getType();
            // Example: type 8 lists at positions 1, 3 and 4 have ratios 5.0, 2.0 and 3.0. Position
            // 1 is best first. Position 3 beats it, so 1 is marked, and position 4 loses and is
            // marked. Removing 4 and then 1 leaves 3. On a tie, the earlier list is kept.
            if (indexType==8)
            {
                final double iRatio = match.getIndexStatistics().getAverageNodesPerKey();
                if (bestIndexIdx==-1)
                {
                    bestIndexIdx = i;
                    bestRatio = iRatio;
                }
                else
                    if (iRatio < bestRatio)
                    {
                        toBeRemoved.add(0, bestIndexIdx);
                        bestIndexIdx = i;
                        bestRatio = iRatio;
                    }
                    else
                    {
                        toBeRemoved.add(0, i);
                    }
            }
            i++;
        }
        // Remove from the highest position down so the remaining positions stay valid
        Collections.sort(toBeRemoved, Collections.reverseOrder());
        final Iterator<Integer> toBeRemovedIter = toBeRemoved.iterator();
        while( toBeRemovedIter.hasNext() )
        {
            int j = toBeRemovedIter.next();
            // j is a primitive int, so List.remove(int) removes by position, not by value.
            keyLists.remove(j);
        }
    }

    // (/a/b | /a/c): combine both subexpressions    
    private PathEndpoints planOr( final OrNode orNode
        , final Set<String> ignoredIndexes
        , final IndexMatch indexMatch
        , final IndexMatch oldMatch
        , final ElementNameIndex nameIndex
        , final PlanNodeDebug planDebug
        , final PathEndpoints pathPlan
        , final boolean secondRun )
    {
        if( orNode.isDeferred() )
        {
            return null;
        }
        final Pnode leftChild = orNode.getLeft();
        final Pnode rightChild = orNode.getRight();

        final PathEndpoints leftPlan = planPredicate(leftChild,
            leftChild.getCondition(),
            ignoredIndexes,
            indexMatch,
            oldMatch,
            nameIndex,
            planDebug,
            true,
            pathPlan,
            secondRun);
        if( leftPlan == null )
            return null;

        final PathEndpoints rightPlan = planPredicate(rightChild,
            rightChild.getCondition(),
            ignoredIndexes,
            indexMatch,
            oldMatch,
            nameIndex,
            planDebug,
            true,
            pathPlan,
            secondRun);
        if( rightPlan == null )
            return null;

        List<ConditionalPathStep> children = new ArrayList<ConditionalPathStep>(2);
        children.add(leftPlan.getFirst());
        children.add(rightPlan.getFirst());
        planDebug.recordOr(children,orNode);
        final IndexOr inodeOr = new IndexOr(children);
        return new PathEndpoints(inodeOr);
    }

    // [a/x and b/y]: combine both conditions
    private PathEndpoints planAnd( final AndNode andNode
        , final Set<String> ignoredIndexes
        , final IndexMatch indexMatch
        , final IndexMatch oldMatch
        , final ElementNameIndex nameIndex
        , final PlanNodeDebug planDebug
        , final PathEndpoints pathPlan
        , final boolean secondRun )
    {
        final Pnode leftChild = andNode.getLeft();
        final Pnode rightChild = andNode.getRight();

        final PathEndpoints leftPlan, rightPlan;
        if( !andNode.isDeferred() )
        {
            leftPlan = planPredicateNode( leftChild,
                ignoredIndexes,
                indexMatch,
                oldMatch,
                nameIndex,
                planDebug,
                pathPlan,
                secondRun);
            rightPlan = planPredicateNode( rightChild,
                ignoredIndexes,
                indexMatch,
                oldMatch,
                nameIndex,
                planDebug,
                pathPlan,
                secondRun);            
        }
        else
        {
            if( andNode.isBlocked() )
            {
                return null;
            }
            leftPlan = planPredicate(leftChild,
                leftChild.getCondition(),
                ignoredIndexes,
                indexMatch,
                oldMatch,
                nameIndex,
                planDebug,
                false,
                pathPlan,
                secondRun);
            rightPlan = planPredicate(rightChild,
                rightChild.getCondition(),
                ignoredIndexes,
                indexMatch,
                oldMatch,
                nameIndex,
                planDebug,
                false,
                pathPlan,
                secondRun);
            if( leftChild.isNegated() && rightPlan == null ||
                rightChild.isNegated() && leftPlan == null )
            {
                return null;
            }
        }

        // When only one side has a plan, the other side is attached to it as a predicate. When
        // both do, a negated left side becomes a negated condition on the right plan. Otherwise
        // the right plan is ANDed onto the left, negated if the right child is.
        if( leftPlan == null )
        {
            if( rightPlan == null )
                return null;
            attachPredicate(rightPlan,leftChild,planDebug);
            return rightPlan;
        }
        if( rightPlan == null )
        {
            attachPredicate(leftPlan,rightChild,planDebug);
        }
        else if( leftChild.isNegated() )
        {
            final NegatableCondition cond = new NegatableCondition( true,leftPlan.getFirst() );
            attachCondition(rightPlan,cond,planDebug);
            return rightPlan;
        }
        else
        {
            final NegatableCondition cond = new NegatableCondition( rightChild.isNegated(),rightPlan.getFirst() );
            attachCondition(leftPlan,cond,planDebug);
        }
        return leftPlan;
    }

    /**
     * A predicate the head already carries is skipped. A negated predicate is attached as one
     * unit, because its conjunctions cannot be split under the negation. Otherwise each
     * conjunction not already on the head becomes a separate predicate condition.
     */
    private static void attachPredicate( final PathEndpoints plan, final Pnode pred, final PredicateDebug predicateDebug )
    {
        final Set<Pnode> conjunctions = plan.getFirst().getPnodes();
        if( conjunctions.contains( pred ) )
        {
            return;
        }

        if( pred.isNegated() )
        {
            final InodePredicate predicateNode = new InodePredicate( pred );
            attachToLastCondition( plan,predicateNode,predicateDebug );
        }
        else
        {
            for( final Pnode conjunctionCondition : pred.getConditions() )
            {
                if( !conjunctions.contains( conjunctionCondition ) )
                {
                    final InodePredicate predicateNode = new InodePredicate( conjunctionCondition );
                    attachToLastCondition( plan,predicateNode,predicateDebug );
                }
            }
        }
    }

    /**
     * A condition goes on the last node when one exists, so it filters the deepest matched nodes.
     * A plan without a last node takes it on its head.
     */
    private static void attachToLastCondition( final PathEndpoints plan, final InodeCondition condition, final PredicateDebug predicateDebug )
    {
        final InodePathStepCondition last = plan.getLast();
        if( last == null )
        {
            attachCondition( plan,condition,predicateDebug );
        }
        else
        {
            last.addCondition( condition );
        }
    }

    /**
     * Only plain element steps become a lookup: subtype 0, a valid QName, unable to match empty,
     * and accepted by the name index. The key is the local name when there is no namespace,
     * otherwise the URI, a space and the local name, so {ns}item gives "ns item".
     */
    private PathEndpoints planNameLookup( final PathStep2 pathStep, final ElementNameIndex nameIndex )
    {
        if( pathStep.mayMatchEmpty() )
        {
            return null;
        }

        if (pathStep.getSubtype()!=0)
            return null;

        final QName elementName = pathStep.getQName();
        
        if (!QNameUtil.isValid(elementName))
            return null;
        
        final String uri = elementName.getNamespaceURI();
        final String local = elementName.getLocalPart();

        final boolean applies = nameIndex.acceptElement(uri, local);
        optimizerDebug.recordNameLookup(elementName, applies, nameIndex);
        if( !applies )
        {
            return null;
        }

        final String key = ( uri.length() == 0 ? local : uri + ' ' + local  );

        final ConditionalPathStep lookupNode = new NameLookup( nameIndex,key );

        if ( debugWriter != null )
        {
            debugWriter.println(getExprInfo() + "Looking up \"" + key + "\" in index \""+nameIndex.getName()+"\"");
        }
        return new PathEndpoints( lookupNode );
    }

    /**
     * Decides whether the second run from the root may use the value index as a name index. That
     * is allowed only when the root's child step exists and is an axis step.
     */
    private boolean hasIndexableChild()
    {
        final PathStep2 child = pathExpr.getRootStep().getChildStep();
        if( child == null )
            return false; // only predicates - do not lookup the value index
        return child.isAxisStep();
    }

}
