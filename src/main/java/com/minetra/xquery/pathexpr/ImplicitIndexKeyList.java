/*
 * Collects, for one implicit index match, the conditions and order-by clauses that the external
 * index accepted, and turns them into an InodeImplicitIndexLookup.
 * ImplicitIndexMatch.getIndexKeyList creates the list, calls acceptCondition for each accepted
 * condition, and then calls analyzeOrderBy. createLookupNode later reads the query settings for
 * parallel execution and the results window size. The fields inherited from IndexKeyList, such as
 * orderStepsSatisfied, orderByScoreSatisfiedIndex and orderByAscending, record how much of the
 * requested ordering the index delivers.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedOrderByClauseIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.pathexpr.debug.MatchingValueIndexConditionDebug;
import com.minetra.xquery.pathexpr.debug.OrderByDebug;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclass of IndexKeyList which is the result of an implicit index match.
 */
final class ImplicitIndexKeyList extends IndexKeyList
{
    /**
     * The conditions kept here, and the order-by clauses below, are the lists handed to the lookup
     * node in createLookupNode.
     */
    private final List<ExternallyOptimizableCondition> optimizableConditions = Lists.newArrayList();
    private final List<OrderByClauseIf> orderByClauses = new ArrayList<OrderByClauseIf>();
    /**
     * This is the same list that ImplicitIndexMatch filled and passed to optimizeExternally;
     * analyzeOrderBy reads the accepted flag of each entry.
     */
    private final List<ExternallyOptimizedOrderByClauseIf> optimizedClauses;
    private final boolean orderByScore;

    ImplicitIndexKeyList(final ImplicitIndexMatch match,
                         final Predicate[] preds,
                         final List<ExternallyOptimizedOrderByClauseIf> optimizedClauses,
                         final boolean orderByScore)
    {
        super(match, preds);
        this.optimizedClauses = optimizedClauses;
        this.orderByScore = orderByScore;
    }

    /**
     * The three steps keep the accepted-condition list, the lookup steps and the used-condition
     * marks in step with one another; ImplicitIndexMatch passes -1 for orderSpecIndex and the
     * position of the condition in conds for condCtr.
     */
    void acceptCondition(final ExternallyOptimizableCondition condition, final Pnode cond, final int orderSpecIndex, final int condCtr)
    {
        optimizableConditions.add(condition);
        addLookupStep(cond, orderSpecIndex);
        markConditionAsUsed(condCtr);
    }

    /**
     * Each accepted clause raises orderStepsSatisfied by one, so that count tracks how many
     * leading clauses the index orders by.
     */
    void acceptOrderByClause(final OrderByClauseIf orderByClause)
    {
        orderByClauses.add(orderByClause);
        ++orderStepsSatisfied;
    }

    void setRangeLimit(PnodeComparison rangeLimit, int index)
    {
        // nothing to do
    }

    /**
     * Score ordering is satisfied only when the query sorts descending by score first, the index
     * is ordered by descending score, and no rejected condition contains full text. Otherwise, in
     * a conjunctive plan, clauses are accepted from the front until the first one the index
     * rejected. For example, with accepted, accepted, rejected, accepted, only the first two are
     * taken, because a later clause is only meaningful after all earlier ones hold. In an OR plan
     * no clause is taken.
     */
    void analyzeOrderBy(final MatchingValueIndexConditionDebug mvicDebug, final boolean orPlan)
    {
        final OrderByDebug orderByDebug = mvicDebug.createOrderByDebug(this);

        PathExpr pathExpr = ((ImplicitIndexMatch) match).getPathExpr();
        if (pathExpr.isOrderByScoreFirst())
        {
            // order by score is only satisfied by an index ordered by descending score
            if (pathExpr.isDescendingByScoreFirst() && match.getIndex().getOrdering().equals(MinetraExternalIndexIf.OrderedBy.DESCENDING_SCORE) && hasOptimizableFTSConditionsOnly())
            {
                // One satisfied step at position 0, in descending order, describes the score
                // ordering.
                orderStepsSatisfied = 1;
                orderByScoreSatisfiedIndex = 0;
                orderByAscending = false;
            }

        }
        else
        {
            // order by path, only for conjunctive plans
            int numUnsupportedClauses = 0;
            int stepCtr = 0;
            String unsupportedReason = "";
            if (!orPlan)
            {
                for (final ExternallyOptimizedOrderByClauseIf optimizedClause : optimizedClauses)
                {
                    final OrderByClauseIf orderByClause = optimizedClause.getOrderByClause();
                    orderByDebug.addDebugForNextLookupStep(orderByClause.getPnodeString(), stepCtr + 1, stepCtr, orderByClauses.size(),
                            stepCtr, !orderByClause.isDescending(), orderByClause.getCollator() != null, orderByClause.isEmptyGreatest());
                    if (optimizedClause.isOrderByClauseAccepted())
                    {
                        acceptOrderByClause(orderByClause);
                        ++stepCtr;
                    }
                    else
                    {
                        // Stopping at the first rejected clause keeps the accepted clauses a
                        // prefix of the requested ordering.
                        break;
                    }
                }
            }
            else
            {
                unsupportedReason = "Order By Clauses cannot be part of an InodeOR";
                orderStepsSatisfied = 0;
                // Every clause counts as unsupported in this case, so the debug summary reports
                // all of them.
                numUnsupportedClauses = optimizedClauses.size();
            }

            // Path ordering never satisfies score ordering, so the score index is reset to -1 on
            // both plan kinds.
            orderByScoreSatisfiedIndex = -1;
            orderByDebug.addDebugForSummary(orderStepsSatisfied, orderByScoreSatisfiedIndex, numUnsupportedClauses, unsupportedReason);
        }
    }

    /**
     * Reads two optional settings from the path expression's query settings. A missing or blank
     * value leaves the defaults in place, which are false for parallel Lucene and -1 for the
     * window size. A value that does not parse is reported as a query error naming the option by
     * prefix and local part, rather than surfacing the type exception.
     */
    InodeIndexProbeWithPlan createLookupNode(final ExprInfo info, final XQueryContext context, final PnodePath parent, final ExternalOptimizerDebugIf executionDebug)
    {
        boolean parallelLucene = false;
        final String parallelWithLuceneSetting = ((ImplicitIndexMatch) match).getPathExpr().getSettings().lookup(context, Settings.Type.PARALLEL_LUCENE);
        if (parallelWithLuceneSetting != null && !"".equals(parallelWithLuceneSetting.trim()))
        {
            try
            {
                parallelLucene = XQueryUtil.parseBoolean(parallelWithLuceneSetting);
            }
            catch (final MinetraXQueryTypeException e)
            {
                throw new MinetraXQueryErrorException(info, null, "Illegal value for option " + MinetraXQueryQueryIf.MINETRA_PARALLEL_LUCENE.getPrefix() + ":" +
                        MinetraXQueryQueryIf.MINETRA_PARALLEL_LUCENE.getLocalPart() + ", expected a boolean, but was " + parallelWithLuceneSetting);
            }
        }

        int resultsWindowSize = -1;
        final String resultsWindowSizeSetting = ((ImplicitIndexMatch) match).getPathExpr().getSettings().lookup(context, Settings.Type.RESULTS_WINDOW_SIZE);
        if (resultsWindowSizeSetting != null && !"".equals(resultsWindowSizeSetting.trim()))
        {
            try
            {
                resultsWindowSize = XQueryUtil.parseInt(resultsWindowSizeSetting);
            }
            catch (final MinetraXQueryTypeException e)
            {
                throw new MinetraXQueryErrorException(info, null, "Illegal value for option " + MinetraXQueryQueryIf.MINETRA_RESULTS_WINDOW_SIZE.getPrefix() + ":" +
                        MinetraXQueryQueryIf.MINETRA_RESULTS_WINDOW_SIZE.getLocalPart() + ", expected an integer, but was " + resultsWindowSizeSetting);
            }
        }

        // The lookup node receives the same condition and order-by lists gathered by
        // acceptCondition and acceptOrderByClause.
        return new InodeImplicitIndexLookup(match.getIndex(), optimizableConditions, orderByClauses, match.matchesCompletePath(), resultsWindowSize, parallelLucene, executionDebug, orderByScore);
    }

    /**
     * Only rejected conditions are inspected, so full text that the index itself evaluates does
     * not block score ordering; an empty condition list yields true.
     */
    private boolean hasOptimizableFTSConditionsOnly()
    {
        for (final ExternallyOptimizedConditionIf condition : ((ImplicitIndexMatch) match).getOptimizedConditions())
        {
            if (!condition.isConditionAccepted() && containsFTSCondition(condition.getCondition()))
                return false;
        }
        return true;
    }

    /**
     * Searches the condition tree recursively. A path node checks both its condition and its child
     * node, and AND and OR check both children. FTCONTAINS returns true, while null and every
     * other type return false. For example, AND(comparison, PATH with an FTCONTAINS condition)
     * returns true through the right branch.
     */
    private boolean containsFTSCondition(final ExternallyOptimizableConditionIf condition)
    {
        if (condition != null)
        {
            switch (condition.getConditionType())
            {
                case PATH:
                    final ExternallyOptimizableConditionIf.EOPathNodeIf pathCondition = (ExternallyOptimizableConditionIf.EOPathNodeIf) condition;
                    return containsFTSCondition(pathCondition.getCondition()) || containsFTSCondition(pathCondition.getChildNode());

                case AND:
                case OR:
                    final ExternallyOptimizableConditionIf.EOLogicalConditionIf logicalCondition = (ExternallyOptimizableConditionIf.EOLogicalConditionIf) condition;
                    return containsFTSCondition(logicalCondition.getLeftChild()) || containsFTSCondition(logicalCondition.getRightChild());

                case FTCONTAINS:
                    return true;

                default:
                    break;
            }
        }
        return false;
    }
}
