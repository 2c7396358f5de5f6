/*
 * Tries to answer a path step's conditions and ordering through an implicit external index.
 * getIndexKeyList turns each condition into an externally optimizable form, and builds order-by
 * clauses from the order infos unless the query orders by score first. It then passes both lists
 * to the index's optimizeExternally and copies the accepted conditions into an
 * ImplicitIndexKeyList, which analyzes the ordering. The two lists are instance state that each
 * call clears and refills, and ImplicitIndexKeyList reads them back through
 * getOptimizedConditions. A key list is returned only when it uses a condition or satisfies an
 * order step; otherwise the result is null.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.minetra.core.index.PISpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedOrderByClauseIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.subpath.PathUtil;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.debug.ExternalOptimizerDebug;
import com.minetra.xquery.pathexpr.debug.MatchingValueIndexConditionDebug;
import com.minetra.xquery.pathexpr.debug.QueryPlanDebug;
import com.minetra.xquery.pathexpr.debug.ValueComparisonMatchesDebug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An IndexMatch corresponding to an implicit Minetra Index.
 */
public final class ImplicitIndexMatch extends IndexMatch
{
    private final PathExpr pathExpr;
    private final List<OrderInstruction.OrderInfo> orderInfos;
    /**
     * optimizeExternally marks each entry of these lists as accepted or not; both lists hold only
     * the results of the most recent getIndexKeyList call.
     */
    private final List<ExternallyOptimizedConditionIf> optimizedConditions = new ArrayList<ExternallyOptimizedConditionIf>();
    private final List<ExternallyOptimizedOrderByClauseIf> optimizedOrderByClauses = new ArrayList<ExternallyOptimizedOrderByClauseIf>();

    ImplicitIndexMatch(final MinetraIndex index,
                       final PISpec root,
                       final PISpec spec,
                       final IndexMatch prev,
                       final boolean nameMatchesExactly,
                       final boolean matchesCompletePath,
                       final boolean slashSlashStep,
                       final int priority,
                       final PathExpr pathExpr,
                       final List<OrderInstruction.OrderInfo> orderInfos)
    {
        super(index, root, spec, prev, nameMatchesExactly, matchesCompletePath, slashSlashStep, priority);
        this.pathExpr = pathExpr;
        this.orderInfos = orderInfos;
    }

    /**
     * Derived variant, which shares the index and statistics of the source match through the
     * IndexMatch derived constructor.
     */
    ImplicitIndexMatch(final IndexMatch sourceIndexMatch,
                       final PISpec root,
                       final PISpec spec,
                       final IndexMatch prev,
                       final boolean nameMatchesExactly,
                       final boolean matchesCompletePath,
                       final boolean slashSlashStep,
                       final int priority,
                       final PathExpr pathExpr,
                       final List<OrderInstruction.OrderInfo> orderInfos)
    {
        super(sourceIndexMatch, root, spec, prev, nameMatchesExactly, matchesCompletePath, slashSlashStep, priority);
        this.pathExpr = pathExpr;
        this.orderInfos = orderInfos;
    }

    public List<ExternallyOptimizedConditionIf> getOptimizedConditions()
    {
        return optimizedConditions;
    }

    public List<ExternallyOptimizedOrderByClauseIf> getOptimizedOrderByClauses()
    {
        return optimizedOrderByClauses;
    }

    PathExpr getPathExpr()
    {
        return pathExpr;
    }

    @Override
    IndexKeyList getIndexKeyList(final XQueryContext context,
                                 final Predicate[] preds,
                                 final List<Pnode> conds,
                                 final PnodePath parent,
                                 final QueryPlanDebug queryPlanDebug,
                                 final boolean orPlan,
                                 final InodePair pathPlan,
                                 final MatchingValueIndexConditionDebug mvicDebug)
    {
        mvicDebug.addDebugForStartingImplicitIndexMatch(this, conds);

        // Clearing is required because the lists are reused across calls, and stale entries would
        // break the one-to-one pairing with conds below.
        optimizedConditions.clear();
        optimizedOrderByClauses.clear();

        final boolean orderByScore = pathExpr.isOrderByScoreFirst();

        // A single unusable condition rejects the whole match before the index is consulted;
        // otherwise each cond adds exactly one entry, in the same order.
        for (final Pnode cond : conds)
        {
            if (!indexUsable(cond, preds, queryPlanDebug, mvicDebug))
                return null;

            optimizedConditions
                    .add(new ExternallyOptimizedCondition(cond.buildExternallyOptimizableConditon(context, preds, mvicDebug.isEnabled())));
        }

        if (!orderByScore) // no order by clauses are built when ordering by score
        {
            // Clauses are built only when both this match and the parent path carry order infos.
            if (orderInfos != null && parent.hasOrderInfos())
            {
                for (final OrderInstruction.OrderInfo orderInfo : orderInfos)
                {
                    final Pnode path = orderInfo.getPathFragment();
                    // A missing path fragment ends clause building, so later order infos are
                    // dropped and the clauses stay a prefix of the requested ordering.
                    if (path == null)
                        break;

                    final ExternallyOptimizableConditionIf condition = path.buildExternallyOptimizableConditon(context, preds, mvicDebug.isEnabled());
                    final List<PathStep> pathSteps = getOrderByPathSteps(condition);

                    // The clause takes a descending flag, so the ascending flag of the order info
                    // is negated.
                    final OrderByClauseIf clause = new OrderByClause(pathSteps, !orderInfo.isAscending(), orderInfo.isEmptyGreatest(), orderInfo
                            .getCollator(), path.toString());
                    optimizedOrderByClauses.add(new ExternallyOptimizedOrderByClause(clause));
                }
            }
        }
        final ExternalOptimizerDebugIf eod = new ExternalOptimizerDebug(mvicDebug.isEnabled());
        getIndex().optimizeExternally(optimizedConditions, optimizedOrderByClauses, eod);

        final ImplicitIndexKeyList keyList = new ImplicitIndexKeyList(this, preds, optimizedOrderByClauses, orderByScore);

        // The two iterators advance together, and pnIt.next runs in both branches, so each
        // optimized condition stays paired with the Pnode it came from; condCtr is that shared
        // position.
        final Iterator<ExternallyOptimizedConditionIf> ocIt = optimizedConditions.iterator();
        final Iterator<Pnode> pnIt = conds.iterator();
        int condCtr = 0;
        while (ocIt.hasNext())
        {
            final ExternallyOptimizedConditionIf eo = ocIt.next();

            if (eo.isConditionAccepted())
            {
                final ExternallyOptimizableCondition optimizableCondition = (ExternallyOptimizableCondition) eo.getCondition();
                keyList.acceptCondition(optimizableCondition, pnIt.next(), -1, condCtr);
            }
            else
            {
                pnIt.next();
            }
            ++condCtr;
        }

        if (eod.isEnabled())
        {
            mvicDebug.addExternalOptimizerDebug(this, eod, conds);
        }

        // When ordering by score with no accepted conditions, analyzeOrderBy is skipped, so no
        // order step is counted and acceptKeyList returns false.
        if (!orderByScore || keyList.getLookupSteps().size() > 0) // when ordering by score, only analyze if there are lookup steps
        {
            keyList.analyzeOrderBy(mvicDebug, orPlan);
        }

        return acceptKeyList(keyList) ? keyList : null;

    }

    /**
     * A list with no lookup steps and no satisfied order steps would give the index nothing to do,
     * so the caller gets null instead.
     */
    private boolean acceptKeyList(final ImplicitIndexKeyList keyList)
    {
        // accept if conditions or order by clauses are used
        if (keyList.lookupSteps.size() > 0)
        {
            return true;
        }
        if (keyList.orderStepsSatisfied > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Starts with the condition-specific steps from PathUtil, and an exists condition stops there.
     * Any other condition must be a chain of path nodes, or an exception is thrown. Each node adds
     * its own step, and only the last node may carry a condition, whose specific steps are
     * appended at the end. For example, a chain of three path nodes whose last node carries a
     * condition yields the leading steps, then three node steps, then that condition's steps.
     */
    private List<PathStep> getOrderByPathSteps(final ExternallyOptimizableConditionIf condition)
    {
        final List<PathStep> pathSteps = Lists.newArrayList();

        final Iterable<PathStep> conditionSpecificPathSteps = PathUtil.getConditionSpecificPathSteps(condition, null);
        if (conditionSpecificPathSteps != null)
        {
            for (final PathStep step : conditionSpecificPathSteps)
            {
                pathSteps.add(step);
            }
        }
        if (condition.isEOExistsIf())
        {
            // an exists condition adds no further steps
            return pathSteps;
        }
        if (!condition.isEOPathNodeIf())
        {
            throw new MinetraException(2, "not supported order-by clause: {}", condition.toString());
        }

        ExternallyOptimizableConditionIf.EOPathNodeIf pathChild = condition.asEOPathNodeIf();
        while (pathChild != null)
        {
            pathSteps.add(pathChild.getPathStep());
            final ExternallyOptimizableConditionIf condChild = pathChild.getCondition();
            pathChild = pathChild.getChildNode();
            // A condition on a node that still has a child cannot be expressed as a single
            // ordering path, so it is rejected.
            if (pathChild != null && condChild != null)
            {
                throw new MinetraException(2, "not supported order-by clause: {}", condition.toString());
            }
            if (pathChild == null && condChild != null)
            {
                final Iterable<PathStep> lastAttrPathStep = PathUtil.getConditionSpecificPathSteps(condChild, null);
                if (lastAttrPathStep != null)
                {
                    for (final PathStep step : lastAttrPathStep)
                    {
                        pathSteps.add(step);
                    }
                }
            }
        }
        return pathSteps;
    }

    /**
     * Only comparisons are checked, and every other condition counts as usable. A comparison whose
     * predicate has a times option with only a maximum occurrence is refused, and the reason is
     * recorded in both the optimizer and the query plan debug output.
     */
    private boolean indexUsable(final Pnode cond, final Predicate[] preds, final QueryPlanDebug queryPlanDebug,
                                final MatchingValueIndexConditionDebug mvicDebug)
    {
        if (cond instanceof PnodeComparison)
        {
            final PnodeComparison comparison = (PnodeComparison) cond;
            final ValueComparisonMatchesDebug newOptimizerVCMD = mvicDebug.createValueComparisonMatchesDebug(getIndex(), true, null, comparison);
            final ValueComparisonMatchesDebug newQueryPlanVCMD = queryPlanDebug.getValueComparisonMatchesDebug(getIndex(), true);
            final Predicate pred = cond.getPredicate(preds);

            if (pred != null && pred.hasTimesOptionWithMaxOccursOnly())
            {
                newOptimizerVCMD.appendInfoForTimesOptionWithMaxOccursOnly(comparison);
                newQueryPlanVCMD.appendInfoForTimesOptionWithMaxOccursOnly(comparison);
                // The query plan fragment is emitted at once because returning false makes
                // getIndexKeyList return null for this match.
                newQueryPlanVCMD.emitXMLFragment(null);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isImplicit()
    {
        return true;
    }
}
