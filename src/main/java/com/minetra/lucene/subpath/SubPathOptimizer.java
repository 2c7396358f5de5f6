/*
 * Decides which query conditions and order-by clauses can be answered by the configured indexed
 * subpaths, and marks those on their wrappers. optimize converts the string-keyed subpath map to
 * PathInfo keys once. It then sends each optimizable condition through checkCondition, which
 * dispatches on the condition type and recurses through path nodes, logical operators and
 * negation, adding path steps as it descends. At each leaf, SubPathUtils.selectMostSpecific picks
 * candidate subpaths, and the first candidate's options and value type decide acceptance.
 * Rejection reasons go to the log and, only when debugging is enabled, onto the debug elements.
 * Accepted and skipped totals are reported at the end.
 */
package com.minetra.lucene.subpath;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf.EOConditionElementIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf.EOElementIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf.EOOrderByClauseElementIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.EOFtcontainsIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedOrderByClauseIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * This class implements the logic and heuristics to check if a search query can make use of the implicit index optimization.
 * When a query contains a condition (or order-by clause) that matches a subpath that is indexed this class accepts its
 * condition (or order-by clause).
 */
public final class SubPathOptimizer {
    private static final Logger LOGGER = com.minetra.core.Loggers.getQueryLogger();
    
    private SubPathOptimizer() {}
    
    /**
     * Accepts the conditions and order-by clauses that can be answered by the indexed subpaths.
     * @param conditions Iterator of query conditions that has to accept conditions that this optimizer can accept.
     * @param clauses Iterator of order-by clauses that has to accept clauses that this optimizer can accept.
     * @param optimizerDebug Accepts {@link com.minetra.lucene.interfaces.ExternalOptimizerDebugIf.EOElementIf} objects.
     * @param spMap Information about subpaths that are indexed.
     * @param lessStrictTypeCheck true to relax the type check between query values and subpath types.
     */
    public static void optimize(Iterable<ExternallyOptimizedConditionIf> conditions,
                                Iterable<ExternallyOptimizedOrderByClauseIf> clauses,
                                ExternalOptimizerDebugIf optimizerDebug,
                                Map<String, MinetraSubPathIf> spMap,
                                boolean lessStrictTypeCheck) {
        int acceptedConditions = 0;
        int acceptedOrderBy = 0;
        int skippedCondtions = 0;
        int skippedOrderBy = 0;
        // Built once per call so that every recursive check compares against PathInfo keys; the
        // caller's map is only read.
        Map<PathInfo, MinetraSubPathIf> spMapConverted = toPathInfoMap(spMap);
        EOElementIf topElement = null, childElement = null;
        // When debugging is off, every EOElementIf below stays null, and each check tests for null
        // before calling setRejected.
        boolean debug = optimizerDebug.isEnabled();

        if (debug) {
            topElement = optimizerDebug.createTopElement("LucenePlugin");
            childElement = topElement.createChildEOElement("ImplicitIndexOptimizer");
        }
        int numConditions = 0;
        int numOrderByClauses = 0;
        // Every condition is counted in numConditions, including non-optimizable ones, so the
        // total equals accepted plus skipped.
        for (ExternallyOptimizedConditionIf optimizedCondition : conditions) {
            numConditions++;
            final ExternallyOptimizableConditionIf optimizableCondition = optimizedCondition.getCondition();
            EOElementIf condition = null;

            if (debug) {
                condition = childElement.createChildConditionEOElement(optimizableCondition);
            }

            if (optimizableCondition.isOptimizable()) {
                // The check starts from an empty step list; steps accumulate only as the recursion
                // enters path nodes.
                if (checkCondition(optimizableCondition, ImmutableList.<PathStep>of(), condition, spMapConverted, lessStrictTypeCheck)) {
                    optimizedCondition.acceptCondition();
                    LOGGER.trace("acceptedcondition {}", optimizableCondition.toString());
                    acceptedConditions++;
                } else {
                    LOGGER.trace("rejectedcondition {}", optimizableCondition.toString());
                    skippedCondtions++;
                }
            } else {
                // Conditions that report themselves as non-optimizable are skipped without looking
                // at any subpath.
                if (debug) {
                    ((EOConditionElementIf) condition).setRejected("nonoptimizable condition ");
                }
                LOGGER.debug("Rejected:   Reason is: nonoptimizable condition ");
                skippedCondtions++;
            }
        }
        // Order-by clauses are checked independently of the conditions, and an accepted clause
        // does not depend on any condition being accepted.
        for (ExternallyOptimizedOrderByClauseIf optimizedClause : clauses) {
            numOrderByClauses++;
            EOElementIf clauseElement = null;
            final OrderByClauseIf orderByClause = optimizedClause.getOrderByClause();

            if (debug) {
                clauseElement = childElement.createChildOrderByClauseEOElement(orderByClause);
            }

            if (checkOrderByClause(orderByClause, spMapConverted, clauseElement)) {
                optimizedClause.acceptOrderBy();
                LOGGER.trace("acceptedorderbyclause {}", orderByClause.toString());
                acceptedOrderBy++;
            } else {
                LOGGER.trace("rejectedorderbyclause {}", orderByClause.toString());
                skippedOrderBy++;
            }
        }

        // Totals are attached to the optimizer's own element, while the accepted and skipped
        // counts go to a sibling element under the top element.
        if (debug) {
            childElement.addAttribute("numconditionsall", Integer.toString(numConditions));
            childElement.addAttribute("numorderbyclausesall", Integer.toString(numOrderByClauses));

            EOElementIf satisElement = topElement.createChildEOElement("numacceptedandrejected");

            satisElement.addAttribute("numconditionsaccepted", Integer.toString(acceptedConditions));
            satisElement.addAttribute("numconditionsskipped", Integer.toString(skippedCondtions));
            satisElement.addAttribute("numorderbyclausessaccepted", Integer.toString(acceptedOrderBy));
            satisElement.addAttribute("numorderbyclausesskipped", Integer.toString(skippedOrderBy));
        }
        LOGGER.debug("End of optimization. Accepted condition No. is {}. Rejected condition No. is {}. Accepted order by No. is {}. Rejected order by No. is {} "
            , acceptedConditions, skippedCondtions, acceptedOrderBy, skippedOrderBy);
    }
    
    /**
     * Builds a new HashMap keyed by PathInfo objects parsed from each configured path string,
     * keeping the same subpath values.
     */
    private static Map<PathInfo, MinetraSubPathIf> toPathInfoMap(Map<String,MinetraSubPathIf> map) {
        Map<PathInfo, MinetraSubPathIf> result = Maps.newHashMap();
        for (Map.Entry<String,MinetraSubPathIf> entry : map.entrySet()) {
            result.put(new PathInfo(entry.getKey()), entry.getValue());
        }
        return result;
    }

    /**
     * Central dispatcher of the recursion: each branch gets the same debug element and map and
     * returns whether the whole subtree can be answered from the index.
     */
    private static boolean checkCondition(ExternallyOptimizableConditionIf query, Iterable<PathStep> pathSteps,
            EOElementIf element,
            Map<PathInfo, MinetraSubPathIf> spMap,
            boolean lessStrictTypeCheck) {
        final boolean accept;
        // Every branch below receives the steps returned by SubPathUtils.appendAttributeStep for
        // this query, not the incoming pathSteps directly.
        final Iterable<PathStep> usePathSteps = SubPathUtils.appendAttributeStep(query, pathSteps);
        
        switch(query.getConditionType()) {
            case PATH:
                accept = checkPathNode(query, usePathSteps, element, spMap, lessStrictTypeCheck);
                break;
            case BINARY_COMPARISON:
            case STARTS_WITH:
            case ENDS_WITH:
            case CONTAINS:
                accept = checkValueComparison(query, usePathSteps, element, spMap, lessStrictTypeCheck);
                break;
            case AND:
            case OR:
                accept = checkLogical(query, usePathSteps, element, spMap, lessStrictTypeCheck);
                break;
            // A negation is accepted exactly when its operand is, because only the negated
            // condition is checked.
            case NOT:
                accept = checkNot(query, usePathSteps, element, spMap, lessStrictTypeCheck);
                break;
            case FTCONTAINS:
                accept = checkFullTextContains(query.asEOFtcontainsIf(), usePathSteps, element, spMap, lessStrictTypeCheck);
                break;
            case BETWEEN:
                accept = checkBetween(query, usePathSteps, element, spMap, lessStrictTypeCheck);
                break;
            // EXISTS needs a matching subpath with value comparison or full-text search, and
            // POSITION additionally needs enumeration of repeating elements.
            case EXISTS:
                accept = checkComparableSubpath(query, usePathSteps, element, spMap);
                break;
            case POSITION:
                accept = checkEnumerableSubpath(query, usePathSteps, element, spMap);
                break;
            // NONOPTIMIZABLE and any unlisted type are rejected here without a reason being
            // recorded.
            case NONOPTIMIZABLE:
                accept = false;
            break;
            default:
                accept = false;
            break;
        }

        return accept;
    }
    
    /**
     * An order-by clause passes three gates in turn: a subpath must cover its path, that subpath
     * must match exactly, and it must be both SORTABLE and VALUE_COMPARISON; each failure records
     * its own reason.
     */
    private static boolean checkOrderByClause(OrderByClauseIf clause, Map<PathInfo, MinetraSubPathIf> spMap, EOElementIf element) {
        String optimizerReason = "No subpath configuration found.";
        // A null result means no configured subpath covers the clause's path steps.
        Iterable<PathInfo> pathInfos = SubPathUtils.selectMostSpecific(clause.getPathSteps(), spMap.keySet(), false);
        if (pathInfos == null) {
            if (element != null)
                ((EOOrderByClauseElementIf)element).setRejected(optimizerReason);
            LOGGER.debug("Rejected:  {} Reason is: {}",clause.getPnodeString(), optimizerReason);
            return false;
        } else {
            // The first candidate returned is the one the exactness and option checks are applied
            // to.
            PathInfo pathInfo = pathInfos.iterator().next();

            // only a subpath that exactly matches the order-by path can be used for sorting
            if (SubPathUtils.compareSpecificity(pathInfo.getPathSteps(), clause.getPathSteps()) != 0) {
                optimizerReason = "No exact matching subpath configuration found that matches order-by clause";
                if (element != null)
                    ((EOOrderByClauseElementIf)element).setRejected(optimizerReason);
                LOGGER.debug("Rejected:  {} Reason is: {}",clause.getPnodeString(), optimizerReason);
                return false;
            }
            // The key comes from spMap's own key set, which is what the assertion relies on.
            MinetraSubPathIf subpath = spMap.get(pathInfo);
            assert subpath != null;
            Set<MinetraSubPathIf.SubPathOptions> options = subpath.getOptions();
            // Both options are required; for example, a subpath with SORTABLE but without
            // VALUE_COMPARISON falls through to the "sorting is not supported" rejection.
            if (options.contains(MinetraSubPathIf.SubPathOptions.SORTABLE)
                    && options.contains(MinetraSubPathIf.SubPathOptions.VALUE_COMPARISON)) {
                return true;
            }
            optimizerReason = "Exact subpath configuration found that matches order-by clause, but sorting is not supported";
            if (element != null)
                ((EOOrderByClauseElementIf)element).setRejected(optimizerReason);
            LOGGER.debug("Rejected:  {} Reason is: {}",clause.getPnodeString(), optimizerReason);
            return false;
        }    
    }

    /**
     * A path node may carry a condition, a child path node, both or neither. The node's own step
     * is appended to the inherited steps, and those nested steps are passed to both the condition
     * and the child.
     */
    private static boolean checkPathNode(ExternallyOptimizableConditionIf query, Iterable<PathStep> pathSteps,
            EOElementIf element,
            Map<PathInfo, MinetraSubPathIf> spMap,
            boolean lessStrictTypeCheck) {
        LOGGER.trace("check Acceptable EOPathNodeIf : {}", query.toString());

        final ExternallyOptimizableConditionIf condition = query.asEOPathNodeIf().getCondition();
        final ExternallyOptimizableConditionIf.EOPathNodeIf child = query.asEOPathNodeIf().getChildNode();
        final Iterable<PathStep> nestedSteps = new SubPathUtils.ConcatIterable<PathStep>(pathSteps, query.asEOPathNodeIf().getPathStep());

        // An AND or OR condition directly under a path node is checked only if the nested path's
        // most specific subpath enumerates repeating elements.
        if (condition != null && child != null) {
            // and/or conditions need a subpath that enumerates repeating elements
            if ((condition.isEOAndIf() || condition.isEOOrIf())
                    && !isEnumeratingPath(nestedSteps, spMap)) {
                return false;
            }
            // The condition is checked first, and the child is visited only if the condition is
            // accepted, so a debug reason comes from the first failing part.
            return checkCondition(condition, nestedSteps, element, spMap, lessStrictTypeCheck) 
                    && checkPathNode(child, nestedSteps, element, spMap, lessStrictTypeCheck);
        } else if (child != null) {
            // condition == null
            return checkPathNode(child, nestedSteps, element, spMap, lessStrictTypeCheck);
        } else if (condition != null) {
            // and/or conditions need a subpath that enumerates repeating elements
            if ((condition.isEOAndIf() || condition.isEOOrIf())
                    && !isEnumeratingPath(nestedSteps, spMap)) {
                String xpath = SubPathUtils.toXPath(nestedSteps, false, false);
                String optimizerReason = "path: " + xpath + " is not positional";
                if (element != null)
                    ((EOConditionElementIf)element).setRejected(optimizerReason);
                LOGGER.debug("Rejected:  {} Reason is: {}",query.getConditionType(), optimizerReason);
                return false;
            }
            // child==null
            return checkCondition(condition, nestedSteps, element, spMap, lessStrictTypeCheck);
        } else {
            // A node with neither condition nor child imposes nothing and is accepted.
            return true;
        }
    }
    
    /**
     * Returns true only when a subpath covers the steps and the first candidate has
     * ENUMERATE_REPEATING_ELEMENTS; with no covering subpath it returns false.
     */
    private static boolean isEnumeratingPath(Iterable<PathStep> pathSteps, Map<PathInfo, MinetraSubPathIf> spMap) {
        Iterable<PathInfo> pathInfos = SubPathUtils.selectMostSpecific(pathSteps, spMap.keySet(), false);
        if (pathInfos == null) {
            return false;
        }
        PathInfo pathInfo = pathInfos.iterator().next();
        MinetraSubPathIf subpath = spMap.get(pathInfo);
        assert subpath != null;
        return subpath.getOptions().contains(MinetraSubPathIf.SubPathOptions.ENUMERATE_REPEATING_ELEMENTS);
    }

    /**
     * AND and OR are treated alike: both operands must be accepted, and the right operand is
     * checked only if the left one passes.
     */
    private static boolean checkLogical(ExternallyOptimizableConditionIf query, Iterable<PathStep> pathSteps,
            EOElementIf element,
            Map<PathInfo, MinetraSubPathIf> spMap,
            boolean lessStrictTypeCheck) {
        return checkCondition(query.asEOLogicalConditionIf().getLeftChild(), pathSteps, element, spMap, lessStrictTypeCheck) 
            && checkCondition(query.asEOLogicalConditionIf().getRightChild(), pathSteps, element, spMap, lessStrictTypeCheck);
    }

    private static boolean checkNot(ExternallyOptimizableConditionIf query, Iterable<PathStep> pathSteps,
            EOElementIf element,
            Map<PathInfo, MinetraSubPathIf> spMap,
            boolean lessStrictTypeCheck) {
        return checkCondition(query.asEONotIf().getNegatedCondition(), pathSteps, element, spMap, lessStrictTypeCheck);
    }

    private static boolean checkFullTextContains(final EOFtcontainsIf query, Iterable<PathStep> pathSteps, 
            EOElementIf element,
            Map<PathInfo, MinetraSubPathIf> spMap,
            boolean lessStrictTypeCheck) {
        Iterable<PathInfo> pathInfos = SubPathUtils.selectMostSpecific(pathSteps, spMap.keySet(), true);
        if (pathInfos == null) {
            return false;
        }
        final PathInfo originalPathInfo;
        Iterator<PathInfo> pathInfoIt = pathInfos.iterator();
        PathInfo pathInfo = pathInfoIt.next();
        originalPathInfo = pathInfo;
        // No null check is needed here because the key was taken from spMap's key set.
        Set<MinetraSubPathIf.SubPathOptions> options = spMap.get(pathInfo).getOptions();
        if (!options.contains(MinetraSubPathIf.SubPathOptions.FULL_TEXT_SEARCH)) {
            String xpath = SubPathUtils.toXPath(pathSteps, false, false);
            String optimizerReason = "path: "+ xpath + ", its subpath " + pathInfo + " does not support full text search";
            if (element != null)
                ((EOConditionElementIf)element).setRejected(optimizerReason);
            LOGGER.debug("Rejected:  {} Reason is: {}",query.getConditionType(), optimizerReason);
            return false;
        }

        // extra checks needed only for 'complete text' search
        if (query.isCompleteText()) {
            String path = pathInfo.getPath();
            if (!options.contains(MinetraSubPathIf.SubPathOptions.INCLUDE_DESCENDANTS)
                    && !path.endsWith("//*")) {
                boolean support = false;
                if (pathInfoIt.hasNext()) {
                    pathInfo = pathInfoIt.next();
                    path = pathInfo.getPath();
                    if (path.endsWith("//*")) {
                        support = true;
                    }
                }
                if (support) {
                    // The wider candidate gets its own FULL_TEXT_SEARCH check, since only the
                    // first candidate's options were tested above.
                    MinetraSubPathIf fullSubpath = spMap.get(pathInfo);
                    support =
                        fullSubpath != null
                        && fullSubpath.getOptions().contains(MinetraSubPathIf.SubPathOptions.FULL_TEXT_SEARCH);
                }
                if (!support) {
                    String xpath = SubPathUtils.toXPath(pathSteps, false, false);
                    // The reason names originalPathInfo because pathInfo may already have been
                    // replaced by the second candidate.
                    String optimizerReason =
                        "path: " + xpath
                            + " and its subpath "
                            + originalPathInfo
                            + " : need special logic to support full text search: either define the subpath with"
                            + " include-descendants or define a wider subpath ended with //* and with full-text-search";
                    
                    if (element != null)
                        ((EOConditionElementIf)element).setRejected(optimizerReason);
                    LOGGER.debug("Rejected:  {} Reason is: {}",query.getConditionType(), optimizerReason);
                }
                return support;
            }
        }
        // Reached when the first candidate supports full text and either the search is not
        // complete-text or that subpath already covers descendants.
        return true;
    }
    
    /**
     * A range is split into its lower and upper binary comparisons on the same steps; both must
     * pass checkValueComparison, and the upper bound is checked only if the lower one passes.
     */
    private static boolean checkBetween(ExternallyOptimizableConditionIf query, Iterable<PathStep> pathSteps,
            EOElementIf element,
            Map<PathInfo, MinetraSubPathIf> spMap,
            boolean lessStrictTypeCheck) {
        return checkValueComparison(query.asEOBetweenIf().getLowerBoundBinaryComparison(), pathSteps, element, spMap, lessStrictTypeCheck) 
            && checkValueComparison(query.asEOBetweenIf().getUpperBoundBinaryComparison(), pathSteps, element, spMap, lessStrictTypeCheck);
    }

    /**
     * Used for EXISTS: either VALUE_COMPARISON or FULL_TEXT_SEARCH on the first candidate is
     * enough, and no type check is made.
     */
    private static boolean checkComparableSubpath(ExternallyOptimizableConditionIf query, Iterable<PathStep> pathSteps,
            EOElementIf subElement,
            Map<PathInfo, MinetraSubPathIf> spMap) {
        Iterable<PathInfo> pathInfos = SubPathUtils.selectMostSpecific(pathSteps, spMap.keySet(), false);
        if (pathInfos == null) {
            return false;
        }
        PathInfo pathInfo = pathInfos.iterator().next();
        MinetraSubPathIf subpath = spMap.get(pathInfo);
        if (!supportsValueComparison(subpath) && !supportsFullTextSearch(subpath)) {
            String optimizerReason = "configuration for " + pathInfo + " does not support value or full-text comparison";
            if (subElement != null)
                ((EOConditionElementIf)subElement).setRejected(optimizerReason);
            LOGGER.debug("Rejected:  {} Reason is: {}",query.getConditionType(), optimizerReason);
            return false;
        }
        return true;
    }

    /**
     * Used for POSITION: needs value or full-text support plus ENUMERATE_REPEATING_ELEMENTS. When
     * both checks fail, the enumeration reason overwrites the first one, so only that reason is
     * recorded.
     */
    private static boolean checkEnumerableSubpath(ExternallyOptimizableConditionIf query, Iterable<PathStep> pathSteps,
            EOElementIf subElement,
            Map<PathInfo, MinetraSubPathIf> spMap) {
        Iterable<PathInfo> pathInfos = SubPathUtils.selectMostSpecific(pathSteps, spMap.keySet(), false);
        if (pathInfos == null) {
            return false;
        }
        PathInfo pathInfo = pathInfos.iterator().next();
        MinetraSubPathIf subpath = spMap.get(pathInfo);
        assert subpath != null;
        String optimizerReason = null;

        if (!supportsValueComparison(subpath) && !supportsFullTextSearch(subpath)) {
            optimizerReason = "configuration for " + pathInfo + " does not support value or full-text comparison";
        }
        if (!subpath.getOptions().contains(MinetraSubPathIf.SubPathOptions.ENUMERATE_REPEATING_ELEMENTS)) {
            optimizerReason = "configuration for " + pathInfo +
                            " does not use the ENUMERATE_REPEATING_ELEMENTS option";
        }

        if (optimizerReason == null) {
            return true;
        }
        if (subElement != null)
            ((EOConditionElementIf)subElement).setRejected(optimizerReason);
        LOGGER.debug("Rejected:  {} Reason is: {}",query.getConditionType(), optimizerReason);
        return false;
    }

    /**
     * This and supportsFullTextSearch read a single option from the subpath's option set.
     */
    private static boolean supportsValueComparison(MinetraSubPathIf subpath) {
        return subpath.getOptions().contains(MinetraSubPathIf.SubPathOptions.VALUE_COMPARISON);
    }

    private static boolean supportsFullTextSearch(MinetraSubPathIf subpath) {
        return subpath.getOptions().contains(MinetraSubPathIf.SubPathOptions.FULL_TEXT_SEARCH);
    }

    /**
     * Order of tests: the first candidate must have VALUE_COMPARISON, then its configured type
     * must be compatible with the query value type, and otherwise the equality-only string
     * fallback is tried.
     */
    private static boolean checkValueComparison(ExternallyOptimizableConditionIf query,
            Iterable<PathStep> pathSteps,
            EOElementIf subElement,
            Map<PathInfo, MinetraSubPathIf> spMap,
            boolean lessStrictTypeCheck) {
        short xqueryValueType = query.asEOValueTypedConditionIf().getValueType();
        
        Iterable<PathInfo> pathInfos = SubPathUtils.selectMostSpecific(pathSteps, spMap.keySet(), false);
        if (pathInfos == null) {
            // No subpath configuration found so no value comparison supported
            return false;
        }
        PathInfo pathInfo = pathInfos.iterator().next();
        MinetraSubPathIf subpath = spMap.get(pathInfo);

        // This default reason stays in place only when VALUE_COMPARISON is missing; a type
        // mismatch replaces it below.
        String optimizerReason =
            "configuration for " + pathInfo + " does not support value comparison";
        if (supportsValueComparison(subpath)) {
            if (isTypeCompatible(xqueryValueType, subpath.getType(), lessStrictTypeCheck)) {
                LOGGER.debug("Accepted:  " + query.getConditionType());
                return true;
            }
            // Exactly match strings (default type without explicit type configuration)
            if (matchesStrictEqualityType(xqueryValueType, subpath.getType(), query, lessStrictTypeCheck)) {
                LOGGER.debug("Accepted for exact match of string values:  " + query.getConditionType());
                return true;
            }
            optimizerReason =
                "index has value index configuration for the path but type is not matched config type is "
                    + subpath.getType() + " query type is " + xqueryValueType;
        }
        if (subElement != null)
            ((EOConditionElementIf)subElement).setRejected(optimizerReason);
        LOGGER.debug("Rejected:  {} Reason is: {}",query.getConditionType(), optimizerReason);
        return false;
    }

    /**
     * Accepts only an INTEGER query value with lessStrictTypeCheck set, config type 0, and a
     * binary comparison of type EQ or EQ1. For example, an integer EQ under those settings returns
     * true, while the same comparison with any other comparison type or with lessStrictTypeCheck
     * false returns false.
     */
    static boolean matchesStrictEqualityType(short xqueryValueType, int type,
            ExternallyOptimizableConditionIf query,
            boolean lessStrictTypeCheck) {
        if (xqueryValueType == MinetraXQueryValueIf.INTEGER
                && lessStrictTypeCheck && type == 0
                && query.isEOBinaryComparisonIf()
                && (query.asEOBinaryComparisonIf().getComparisonType() == ExternallyOptimizableConditionIf.BinaryComparisonType.EQ
                        || query.asEOBinaryComparisonIf().getComparisonType() == ExternallyOptimizableConditionIf.BinaryComparisonType.EQ1)) {
            // Allow a string comparison if an equality type (not range) and subpath without explicit type but with basic VALUE_COMPARISON
            return true;
        }
        return false;
    }

    /**
     * Checks whether a subpath configured with the given index type can be used for an optimizer value type.
     * @param optimizerType the value type of the query condition.
     * @param configType the index type of the subpath configuration.
     * @param lessStrictCheck True if checks should be less strict than normal.
     * @return true if configType can be used for the optimizerType.
     */
    public static boolean isTypeCompatible(short optimizerType, int configType, boolean lessStrictCheck) {
        // Maps each query value type to the config types it may use. For example, INTEGER accepts
        // LONG, INT, DOUBLE or FLOAT, while DOUBLE accepts only DOUBLE. Because && binds tighter
        // than ||, DATE_TIME matches a STRING config only when lessStrictCheck is true, and that
        // is the only case the flag affects; unlisted query types return false.
        switch (optimizerType) {
            case MinetraXQueryValueIf.FLOAT:
            case MinetraXQueryValueIf.DECIMAL:
                return configType == MinetraIndexIf.TYPE_DOUBLE || configType == MinetraIndexIf.TYPE_FLOAT;
            case MinetraXQueryValueIf.DOUBLE:
                return configType == MinetraIndexIf.TYPE_DOUBLE;
            case MinetraXQueryValueIf.INTEGER:
                return configType == MinetraIndexIf.TYPE_LONG || configType == MinetraIndexIf.TYPE_INT || configType == MinetraIndexIf.TYPE_DOUBLE || configType == MinetraIndexIf.TYPE_FLOAT;
            case MinetraXQueryValueIf.STRING:
                return configType == MinetraIndexIf.TYPE_STRING;
            case MinetraXQueryValueIf.DATE_TIME:
                return configType == MinetraIndexIf.TYPE_DATE_TIME || configType == MinetraIndexIf.TYPE_STRING && lessStrictCheck;
            case MinetraXQueryValueIf.TIME:
                return configType == MinetraIndexIf.TYPE_TIME || configType == MinetraIndexIf.TYPE_DATE_TIME;
            case MinetraXQueryValueIf.DATE:
                return configType == MinetraIndexIf.TYPE_DATE || configType == MinetraIndexIf.TYPE_DATE_TIME;
            default:
                return false;
        }
    }
}
