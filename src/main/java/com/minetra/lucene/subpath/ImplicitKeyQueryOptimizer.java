/*
 * Decides which query conditions and order-by clauses a subpath index configuration can answer,
 * and marks those as accepted on their wrappers. optimizeExternally converts the string-keyed
 * configuration to SubPathInfo keys once, then walks every condition and clause. Conditions go
 * through checkAcceptCondition, which dispatches on condition type and recurses through path
 * nodes, logical operators and NOT, carrying the path steps gathered so far. Leaf checks take the
 * first configured path matching those steps and test its option set, and for value comparisons
 * its declared type via checkValueType. When the debug recorder is enabled, rejection reasons and
 * accepted/rejected counts are written into a tree of debug elements.
 */
package com.minetra.lucene.subpath;

import static com.minetra.lucene.subpath.PathUtil.convertToXPath;
import static com.minetra.lucene.subpath.PathUtil.getMatchingPaths;
import static com.minetra.lucene.subpath.PathUtil.isMoreSpecific;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.minetra.core.Loggers;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.index.interfaces.MinetraSubPathIf.SubPathOptions;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf.EOConditionElementIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf.EOElementIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf.EOOrderByClauseElementIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.BinaryComparisonType;
import com.minetra.lucene.interfaces.ExternallyOptimizedConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedOrderByClauseIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.subpath.PathUtil.CompositeIterable;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Holds only static methods and a logger, so calls share no state; everything a check needs is
 * passed in as arguments.
 */
public final class ImplicitKeyQueryOptimizer {

    private static final Logger LOGGER = Loggers.getQueryLogger();

    /**
     * Private so the class is never instantiated; it is used only through its static methods.
     */
    private ImplicitKeyQueryOptimizer() {
    }

    /**
     * Checks each condition and order-by clause against the subpath configuration and accepts those that can be
     * optimized.
     *
     * @param conditions contains X-Hive Externally Optimizable interfaces to check and set whether it was optimized
     *                   or not.
     * @param clauses    contains X-Hive Externally Optimizable interfaces to check and set whether it was optimized
     *                   or not.
     * @param optimizerDebug contains a recording object to track whether the query was optimized or not. Recording
     *                   only happens when it is enabled.
     * @param spMap      the subpath configuration map, keyed by path
     * @param lessStrictTypeCheck In less strict type checking XS_STRING can be mapped to something integer type.
     */
    public static void optimizeExternally(final Iterable<ExternallyOptimizedConditionIf> conditions,
            final Iterable<ExternallyOptimizedOrderByClauseIf> clauses,
            final ExternalOptimizerDebugIf optimizerDebug,
            final Map<String, MinetraSubPathIf> spMap,
            final boolean lessStrictTypeCheck) {
        // These counters feed only the debug attributes and the final debug log line. The
        // skipped-condition count covers both conditions marked non-optimizable and those rejected
        // by the configuration.
        int acceptedConditions = 0;
        int acceptedOrderBy = 0;
        int skippedCondtions = 0;
        int skippedOrderBy = 0;

        // Converted once per call so every nested check looks keys up as SubPathInfo; convert only
        // reads the caller's map and builds a new one.
        Map<SubPathInfo, MinetraSubPathIf> spMapConverted = convert(spMap);
        ExternalOptimizerDebugIf.EOElementIf topElement = null;
        ExternalOptimizerDebugIf.EOElementIf childElement = null;

        // Debug elements stay null when recording is disabled, and each later use is guarded by
        // this flag or a null check, so the acceptance decisions are the same either way.
        boolean debug = optimizerDebug.isEnabled();
        if (debug) {
            // The top element receives the summary counts at the end, while the child element
            // collects one sub-element per condition and per clause.
            topElement = optimizerDebug.createTopElement("LucenePlugin");
            childElement = topElement.createChildEOElement("ImplicitIndexOptimizer");
        }

        int numConditions = 0;
        int numOrderByClauses = 0;
        // numConditions counts every condition iterated, optimizable or not, for the
        // "numconditionsall" attribute.
        for (ExternallyOptimizedConditionIf optimizedCondition : conditions) {
            numConditions++;
            ExternallyOptimizableConditionIf optimizableCondition = optimizedCondition.getCondition();
            ExternalOptimizerDebugIf.EOElementIf condition = null;

            if (debug) {
                // Create the debug wrapper in any case. If not optimizable, then explain why.
                condition = childElement.createChildConditionEOElement(optimizableCondition);
            }

            // Conditions the query engine already marks non-optimizable are rejected without
            // consulting the configuration.
            if (optimizableCondition.isOptimizable()) {
                // The walk starts with an empty path prefix that path nodes extend as the
                // recursion descends. The same debug element is handed to every nested check, so a
                // rejection deep in the tree is recorded on the top-level condition's element.
                if (checkAcceptCondition(optimizableCondition, ImmutableList.<PathStep>of(), condition, spMapConverted,
                        lessStrictTypeCheck)) {
                    // acceptCondition is reached only after the whole condition tree has passed.
                    optimizedCondition.acceptCondition();
                    LOGGER.trace("acceptedcondition {}", optimizableCondition.toString());
                    ++acceptedConditions;
                } else {
                    LOGGER.trace("rejectedcondition {}", optimizableCondition.toString());
                    ++skippedCondtions;
                }
            } else {
                // The cast needs createChildConditionEOElement to have produced a condition
                // element, since setRejected is declared on that type.
                if (debug) {
                    ((ExternalOptimizerDebugIf.EOConditionElementIf) condition).setRejected("nonoptimizable condition ");
                }
                LOGGER.debug("Rejected:   Reason is: nonoptimizable condition ");
                ++skippedCondtions;
            }
        }

        // Order-by clauses are checked independently of the conditions and do not recurse;
        // clauseElement is null when debugging is off.
        for (ExternallyOptimizedOrderByClauseIf optimizedClause : clauses) {
            numOrderByClauses++;
            ExternalOptimizerDebugIf.EOElementIf clauseElement = null;
            OrderByClauseIf orderByClause = optimizedClause.getOrderByClause();

            if (debug) {
                clauseElement = childElement.createChildOrderByClauseEOElement(orderByClause);
            }

            if (checkAcceptOrderByClause(orderByClause, spMapConverted, clauseElement)) {
                optimizedClause.acceptOrderBy();
                LOGGER.trace("acceptedorderbyclause {}", orderByClause.toString());
                ++acceptedOrderBy;
            } else {
                LOGGER.trace("rejectedorderbyclause {}", orderByClause.toString());
                ++skippedOrderBy;
            }
        }

        // Written after both loops so the totals cover every condition and every clause.
        if (debug) {
            childElement.addAttribute("numconditionsall", Integer.toString(numConditions));
            childElement.addAttribute("numorderbyclausesall", Integer.toString(numOrderByClauses));

            ExternalOptimizerDebugIf.EOElementIf satisElement = topElement.createChildEOElement("numacceptedandrejected");
            satisElement.addAttribute("numconditionsaccepted", Integer.toString(acceptedConditions));
            satisElement.addAttribute("numconditionsskipped", Integer.toString(skippedCondtions));
            satisElement.addAttribute("numorderbyclausessaccepted", Integer.toString(acceptedOrderBy));
            satisElement.addAttribute("numorderbyclausesskipped", Integer.toString(skippedOrderBy));
        }
        // The four counts are passed as an Object array to fill the logger's varargs parameter.
        LOGGER.debug("End of optimization. Accepted condition No. is {}. "
                + "Rejected condition No. is {}. Accepted order by No. is {}. "
                + "Rejected order by No. is {} ", new Object[]{acceptedConditions, skippedCondtions, acceptedOrderBy,
                skippedOrderBy});
    }

    /**
     * Builds a new HashMap whose keys are SubPathInfo objects constructed from each configured
     * path string, keeping each subpath configuration as the value.
     */
    private static Map<SubPathInfo, MinetraSubPathIf> convert(Map<String, MinetraSubPathIf> map) {
        Map<SubPathInfo, MinetraSubPathIf> result = Maps.newHashMap();
        for (Entry<String, MinetraSubPathIf> entry : map.entrySet()) {
            result.put(new SubPathInfo(entry.getKey()), entry.getValue());
        }
        return result;
    }

    /**
     * dispatch according to condition type.
     *
     * @param query   the condition you like to optimize
     * @param pathSteps       the sub query starting path
     * @param element the match result trace
     * @param spMap   the path info map
     * @param lessStrictTypeCheck      if true then the type check will be relaxed
     * @return {@code true} if the query can be accepted
     */
    private static boolean checkAcceptCondition(ExternallyOptimizableConditionIf query,
            Iterable<PathStep> pathSteps, ExternalOptimizerDebugIf.EOElementIf element,
            Map<SubPathInfo, MinetraSubPathIf> spMap, boolean lessStrictTypeCheck) {
        // Every branch below receives the steps returned by PathUtil.getConditionSpecificPathSteps
        // for this condition and the inherited steps, not pathSteps itself.
        Iterable<PathStep> usePathSteps = PathUtil.getConditionSpecificPathSteps(query, pathSteps);
        boolean accept = true;
        // Example: an AND predicate on path node a goes PATH, then AND, then two BINARY_COMPARISON
        // leaves, each checked for value type against the configuration matched by the steps
        // gathered so far. FTCONTAINS is the one branch checked without a debug element.
        switch (query.getConditionType()) {
            case PATH:
                accept = checkPathNodeAccept(query, usePathSteps, element, spMap, lessStrictTypeCheck);
                break;
            case BINARY_COMPARISON:
            case STARTS_WITH:
            case ENDS_WITH:
            case CONTAINS:
                accept = checkValueTypeAccept(query, usePathSteps, element, spMap, lessStrictTypeCheck);
                break;
            case AND:
            case OR:
                accept = checkLogicalAccept(query, usePathSteps, element, spMap, lessStrictTypeCheck);
                break;
            case NOT:
                accept = checkNotAccept(query, usePathSteps, element, spMap, lessStrictTypeCheck);
                break;
            case FTCONTAINS:
                accept = checkFTCondition(query.asEOFtcontainsIf(), usePathSteps, spMap,
                        lessStrictTypeCheck);
                break;
            case BETWEEN:
                accept = checkBTWConditionAccept(query, usePathSteps, element, spMap, lessStrictTypeCheck);
                break;
            case EXISTS:
                accept = checkExistsConditionAccept(query, usePathSteps, element, spMap, lessStrictTypeCheck);
                break;
            case POSITION:
                accept = checkPositionConditionAccept(query, usePathSteps, element, spMap, lessStrictTypeCheck);
                break;
            // NONOPTIMIZABLE and any condition type not listed here are rejected.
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
     * Check if order by clause is accepted by the configuration.
     *
     * @param clause The order by clause to check.
     * @param spMap  Map of subpath configurations.
     * @param element The element which debugs this optimization.
     * @return True if the order by clause is accepted, false if not.
     */
    private static boolean checkAcceptOrderByClause(OrderByClauseIf clause,
            Map<SubPathInfo, MinetraSubPathIf> spMap, EOElementIf element) {
        // This default reason is the one reported when no configured path matches the clause's
        // steps.
        String optimizerReason = "No subpath configuration found.";
        // A null result is treated as no match; otherwise only the first entry returned is used.
        Iterable<SubPathInfo> pathInfos = getMatchingPaths(clause.getPathSteps(), spMap.keySet(),
                false);
        if (pathInfos == null) {
            if (element != null) {
                ((EOOrderByClauseElementIf) element).setRejected(optimizerReason);
            }
            LOGGER.debug("Rejected:  {} Reason is: {}", clause.getPnodeString(), optimizerReason);
            return false;
        }

        SubPathInfo pathInfo = pathInfos.iterator().next();
        // Any result other than 0 from isMoreSpecific counts as no exact match, so a clause is
        // never sorted using the configuration of a different path.
        if (isMoreSpecific(pathInfo.getSteps(), clause.getPathSteps()) != 0) {
            optimizerReason = "No exact matching subpath configuration found that matches order-by clause";
            if (element != null) {
                ((EOOrderByClauseElementIf) element).setRejected(optimizerReason);
            }
            LOGGER.debug("Rejected:  {} Reason is: {}", clause.getPnodeString(), optimizerReason);
            return false;
        }

        // The assert holds because pathInfo was taken from this map's own key set.
        MinetraSubPathIf subpath = spMap.get(pathInfo);
        assert (subpath != null);
        Set<SubPathOptions> options = subpath.getOptions();
        // Both options are required: a path that is sortable but not value-indexed, or
        // value-indexed but not sortable, is rejected with the reason below.
        if (options.contains(SubPathOptions.SORTABLE) && options.contains(SubPathOptions.VALUE_COMPARISON)) {
            return true;
        } else {
            optimizerReason = "Exact subpath configuration found that matches order-by clause, but sorting is not supported";
            if (element != null)

            {
                ((EOOrderByClauseElementIf) element).setRejected(optimizerReason);
            }
            LOGGER.debug("Rejected:  {} Reason is: {}",
                    clause.getPnodeString(),
                    optimizerReason);
            return false;
        }
    }

    /**
     * Extends the gathered steps with this node's step and checks the node's predicate condition
     * and its child node against them. A child is checked with steps that already include this
     * node, so each level of a path like a/b/c adds one step. A node with neither predicate nor
     * child adds no constraint.
     */
    private static boolean checkPathNodeAccept(ExternallyOptimizableConditionIf query,
            Iterable<PathStep> pathSteps, ExternalOptimizerDebugIf.EOElementIf element,
            Map<SubPathInfo, MinetraSubPathIf> spMap, boolean lessStrictTypeCheck) {
        LOGGER.trace("check Acceptable EOPathNodeIf : {}", query.toString());
        ExternallyOptimizableConditionIf condition = query.asEOPathNodeIf().getCondition();
        ExternallyOptimizableConditionIf.EOPathNodeIf child = query.asEOPathNodeIf().getChildNode();

        // nestedSteps chains the inherited steps and this node's step without changing either.
        Iterable<PathStep> nestedSteps =
                new CompositeIterable<PathStep>(pathSteps, query.asEOPathNodeIf().getPathStep());
        // With both present, an AND or OR predicate needs the path configured with
        // ENUMERATE_REPEATING_ELEMENTS; otherwise it is rejected here without writing a debug
        // reason.
        if (condition != null && child != null) {
            if ((condition.isEOAndIf() || condition.isEOOrIf()) && !isEnumerated(nestedSteps,
                    spMap)) {
                return false;
            }

            // Because of &&, the child path is checked only if the predicate was accepted.
            return checkAcceptCondition(condition, nestedSteps, element, spMap, lessStrictTypeCheck)
                    && checkPathNodeAccept(child, nestedSteps, element, spMap, lessStrictTypeCheck);
        } else if (child != null) {
            return checkPathNodeAccept(child, nestedSteps, element, spMap, lessStrictTypeCheck);
        } else if (condition != null) {
            // Same enumeration rule as above, but here the rejection reason, naming the XPath
            // built from the steps, is recorded.
            if ((condition.isEOAndIf() || condition.isEOOrIf()) && !isEnumerated(nestedSteps,
                    spMap)) {
                String xpath = convertToXPath(nestedSteps, false, false);
                String optimizerReason = "path: " + xpath + " is not positional";
                if (element != null) {
                    ((ExternalOptimizerDebugIf.EOConditionElementIf) element).setRejected(optimizerReason);
                }
                LOGGER.debug("Rejected:  {} Reason is: {}", query.getConditionType(), optimizerReason);
                return false;
            } else {
                return checkAcceptCondition(condition, nestedSteps, element, spMap, lessStrictTypeCheck);
            }
        }
        return true;
    }

    /**
     * True only when the first configured path matching the steps carries
     * ENUMERATE_REPEATING_ELEMENTS; no match gives false.
     */
    private static boolean isEnumerated(Iterable<PathStep> pathSteps, Map<SubPathInfo, MinetraSubPathIf> spMap) {
        Iterable<SubPathInfo> pathInfos = PathUtil.getMatchingPaths(pathSteps, spMap.keySet(), false);
        if (pathInfos == null) {
            return false;
        }

        SubPathInfo pathInfo = pathInfos.iterator().next();

        MinetraSubPathIf subpath = spMap.get(pathInfo);
        assert (subpath != null);
        return subpath.getOptions().contains(SubPathOptions.ENUMERATE_REPEATING_ELEMENTS);
    }

    /**
     * AND and OR are treated alike: both children must be accepted against the same steps. Because
     * of &&, the right child is not checked once the left is rejected, so only the left child's
     * reason is recorded then.
     */
    private static boolean checkLogicalAccept(ExternallyOptimizableConditionIf query,
            Iterable<PathStep> pathSteps, ExternalOptimizerDebugIf.EOElementIf element,
            Map<SubPathInfo, MinetraSubPathIf> spMap, boolean lessStrictTypeCheck) {
        return checkAcceptCondition(query.asEOLogicalConditionIf().getLeftChild(), pathSteps, element, spMap,
                lessStrictTypeCheck)
                && checkAcceptCondition(query.asEOLogicalConditionIf().getRightChild(), pathSteps, element, spMap,
                lessStrictTypeCheck);
    }

    /**
     * NOT is accepted exactly when the negated condition is; the negation adds no requirement of
     * its own.
     */
    private static boolean checkNotAccept(ExternallyOptimizableConditionIf query,
            Iterable<PathStep> pathSteps, ExternalOptimizerDebugIf.EOElementIf element,
            Map<SubPathInfo, MinetraSubPathIf> spMap, boolean lessStrictTypeCheck) {
        return checkAcceptCondition(query.asEONotIf().getNegatedCondition(), pathSteps, element,
                spMap, lessStrictTypeCheck);
    }

    /**
     * Check whether a full-text condition is supported by the configuration.
     * A complete-text search additionally needs descendants to be included, either by the option
     * or by a full-text configured "//*" path.
     *
     * @param query  the query
     * @param pathSteps the path steps of the condition
     * @param spMap     the subpath configuration map
     * @param lessStrictTypeCheck the flag related to less strict type check
     * @return {@code true} if the conditioin is accepted
     */
    private static boolean checkFTCondition(ExternallyOptimizableConditionIf.EOFtcontainsIf query,
            Iterable<PathStep> pathSteps, Map<SubPathInfo, MinetraSubPathIf> spMap,
            boolean lessStrictTypeCheck) {
        // Unlike the other checks this passes true to getMatchingPaths, and it may use a second
        // match as well as the first.
        Iterable<SubPathInfo> piAll =
                PathUtil.getMatchingPaths(pathSteps, spMap.keySet(), true);
        if (piAll == null) {
            return false;
        }
        Iterator<SubPathInfo> piIt = piAll.iterator();
        SubPathInfo pathInfo = piIt.next();
        Set<SubPathOptions> options = spMap.get(pathInfo).getOptions();
        // Every full-text condition needs FULL_TEXT_SEARCH on the first match; a condition that is
        // not complete-text needs nothing more.
        if (!options.contains(SubPathOptions.FULL_TEXT_SEARCH)) {
            return false;
        }
        if (query.isCompleteText()) {
            String path = pathInfo.getPath();
            if (!options.contains(SubPathOptions.INCLUDE_DESCENDANTS)) {
                if (path.endsWith("//*")) {
                    return true;
                }
            } else {
                return true;
            }
            if (piIt.hasNext()) {
                pathInfo = piIt.next();
            } else {
                return false; //Not an or-self path steps;
            }

            path = pathInfo.getPath();
            if (!path.endsWith("//*")) {
                return false; //Not an or-self path steps;
            }
            // The null check covers a second match that has no configuration in the map.
            MinetraSubPathIf iAll = spMap.get(pathInfo);
            return iAll != null && iAll.getOptions().contains(SubPathOptions.FULL_TEXT_SEARCH);
        }
        return true;
    }

    /**
     * Check if BETWEEN condition is accepted, by checking both its lower and upper bound comparison.
     *
     * @param query The externally optimizable interface for the between condition.
     * @param pathSteps A nested set of PathNode elements.
     * @param element The element which debugs this optimization.
     * @param spMap Map of subpath info (nested pathsteps) to subpath settings.
     * @param lessStrictTypeCheck the flag related to less strict type check
     * @return True if the condition is accepted, false if not.
     */
    private static boolean checkBTWConditionAccept(ExternallyOptimizableConditionIf query,
            Iterable<PathStep> pathSteps, EOElementIf element, Map<SubPathInfo, MinetraSubPathIf> spMap,
            boolean lessStrictTypeCheck) {
        // Each bound is checked as an ordinary value comparison on the same steps; the upper bound
        // is checked only if the lower passed, so a BETWEEN is accepted only when both are.
        return checkValueTypeAccept(query.asEOBetweenIf().getLowerBoundBinaryComparison(), pathSteps,
                element, spMap, lessStrictTypeCheck)
                && checkValueTypeAccept(query.asEOBetweenIf().getUpperBoundBinaryComparison(),
                pathSteps, element, spMap, lessStrictTypeCheck);
    }

    private static boolean checkExistsConditionAccept(ExternallyOptimizableConditionIf query,
            Iterable<PathStep> pathSteps, EOElementIf subElement, Map<SubPathInfo, MinetraSubPathIf> spMap,
            boolean lessStrictTypeCheck) {
        // No matching configured path means rejection without a debug reason.
        Iterable<SubPathInfo> pathInfos = getMatchingPaths(pathSteps, spMap.keySet(), false);
        if (pathInfos == null) {
            return false;
        }

        SubPathInfo pathInfo = pathInfos.iterator().next();

        MinetraSubPathIf subpath = spMap.get(pathInfo);
        // Either option is enough: existence can be answered from a value index or from a
        // full-text index.
        if (isValueIndexed(subpath) || isFullTextIndexed(subpath)) {
            return true;
        } else {
            String optimizerReason = "configuration for " + pathInfo
                    + " does not support value or full-text comparison";

            if (subElement != null) {
                ((EOConditionElementIf) subElement).setRejected(optimizerReason);
            }
            LOGGER.debug("Rejected:  {} Reason is: {}",
                    query.getConditionType(),
                    optimizerReason);
            return false;
        }
    }

    /**
     * Position condition check.
     *
     * @param query    EO version of the POSITION condition.
     * @param pathSteps Nested set of PathStep elements to form query path.
     * @param subElement Element containing debug information.
     * @param spMap   the subpath configuration map
     * @param lessStrictTypeCheck  the flag related to less strict type check
     * @return {@code true} if the condition is accepted
     */
    private static boolean checkPositionConditionAccept(
            ExternallyOptimizableConditionIf query,
            Iterable<PathStep> pathSteps, EOElementIf subElement,
            Map<SubPathInfo, MinetraSubPathIf> spMap, boolean lessStrictTypeCheck) {
        Iterable<SubPathInfo> pathInfos = getMatchingPaths(pathSteps, spMap.keySet(), false);
        if (pathInfos == null) {
            return false;
        }

        SubPathInfo pathInfo = pathInfos.iterator().next();
        MinetraSubPathIf subpath = spMap.get(pathInfo);
        assert (subpath != null);
        String optimizerReason = null;
        // Two separate requirements apply: some index, value or full-text, and the
        // ENUMERATE_REPEATING_ELEMENTS option. If both fail, the second assignment overwrites the
        // first, so the enumeration reason is the one reported.
        if (!isValueIndexed(subpath) && !isFullTextIndexed(subpath)) {
            optimizerReason = "configuration for " + pathInfo
                    + " does not support value or full-text comparison";
        }

        if (!subpath.getOptions().contains(SubPathOptions.ENUMERATE_REPEATING_ELEMENTS)) {
            optimizerReason = "configuration for " + pathInfo
                    + " does not use the ENUMERATE_REPEATING_ELEMENTS option";
        }
        // A null reason means both requirements held.
        if (optimizerReason == null) {
            return true;
        } else {
            if (subElement != null) {
                ((EOConditionElementIf) subElement).setRejected(optimizerReason);
            }
            LOGGER.debug("Rejected:  {} Reason is: {}", query.getConditionType(), optimizerReason);
            return false;
        }
    }

    /**
     * isValueIndexed and isFullTextIndexed read the option set on each call and are the shared
     * tests used by the exists, position and value checks.
     */
    private static boolean isValueIndexed(MinetraSubPathIf subpath) {
        return subpath.getOptions().contains(SubPathOptions.VALUE_COMPARISON);
    }

    private static boolean isFullTextIndexed(MinetraSubPathIf subpath) {
        return subpath.getOptions().contains(SubPathOptions.FULL_TEXT_SEARCH);
    }

    private static boolean checkValueTypeAccept(ExternallyOptimizableConditionIf query,
            Iterable<PathStep> pathSteps, EOElementIf subElement, Map<SubPathInfo, MinetraSubPathIf> spMap,
            boolean lessStrictTypeCheck) {
        // The condition's XQuery value type is later compared with the declared index type of the
        // first matching configured path.
        short xqueryValueType = query.asEOValueTypedConditionIf().getValueType();
        Iterable<SubPathInfo> pathInfos = PathUtil.getMatchingPaths(pathSteps, spMap.keySet(),
                false);
        if (pathInfos == null) {
            return false;
        }

        SubPathInfo pathInfo = pathInfos.iterator().next();

        MinetraSubPathIf subpath = spMap.get(pathInfo);
        // This reason stands when the path is not value-indexed; it is replaced below when the
        // path is value-indexed but the types disagree.
        String optimizerReason = "configuration for " + pathInfo + " does not support value comparison";
        if (isValueIndexed(subpath)) {
            // The strict type table is tried first; the integer exact-match fallback can only
            // succeed when lessStrictTypeCheck is on.
            if (checkValueType(xqueryValueType, subpath.getType(), lessStrictTypeCheck)) {
                LOGGER.debug("Accepted:  " + query.getConditionType());
                return true;
            } else if (checkIntegerExactMatchAcceptation(xqueryValueType, subpath.getType(), query,
                    lessStrictTypeCheck)) {
                LOGGER
                        .debug("Accepted for exact match of string values:  " + query.getConditionType());
                return true;
            }
            optimizerReason = "index has value index configuration for the path but type is not matched config type is "
                    + subpath.getType() + " query type is " + xqueryValueType;
        }
        if (subElement != null) {
            ((EOConditionElementIf) subElement).setRejected(optimizerReason);
        }
        LOGGER.debug("Rejected:  {} Reason is: {}", query.getConditionType(), optimizerReason);
        return false;
    }

    /**
     * Accepts only an INTEGER equality comparison, EQ or EQ1, against a configuration type of 0,
     * and only when lessStrictTypeCheck is on; every other combination, including non-binary
     * comparisons, returns false.
     */
    static boolean checkIntegerExactMatchAcceptation(short xqueryValueType, int type,
            ExternallyOptimizableConditionIf query, boolean lessStrictTypeCheck) {
        if (xqueryValueType == MinetraXQueryValueIf.INTEGER && lessStrictTypeCheck) {
            if (type == 0 && query.isEOBinaryComparisonIf()
                    && (query.asEOBinaryComparisonIf().getComparisonType() == BinaryComparisonType.EQ
                    || query.asEOBinaryComparisonIf().getComparisonType() == BinaryComparisonType.EQ1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a query value type to the configured index types that can serve it; value types not
     * listed in the switch return false. For example an INTEGER query matches a LONG, INT, DOUBLE
     * or FLOAT index, while a DOUBLE query matches only a DOUBLE index, so a FLOAT index is
     * rejected for it.
     */
    public static boolean checkValueType(short optimizerType, int configType, boolean lessStrictCheck) {
        switch (optimizerType) {
            case MinetraXQueryValueIf.FLOAT:
                return configType == MinetraIndexIf.TYPE_DOUBLE || configType == MinetraIndexIf.TYPE_FLOAT;
            case MinetraXQueryValueIf.DOUBLE:
                return configType == MinetraIndexIf.TYPE_DOUBLE;
            case MinetraXQueryValueIf.INTEGER:
                return configType == MinetraIndexIf.TYPE_LONG || configType == MinetraIndexIf.TYPE_INT
                        || configType == MinetraIndexIf.TYPE_DOUBLE
                        || configType == MinetraIndexIf.TYPE_FLOAT;
            case MinetraXQueryValueIf.STRING:
                return configType == MinetraIndexIf.TYPE_STRING;
            // A DATE_TIME query can use a STRING index only under the relaxed check; with
            // lessStrictCheck false only a DATE_TIME index matches.
            case MinetraXQueryValueIf.DATE_TIME:
                return configType == MinetraIndexIf.TYPE_DATE_TIME || (configType == MinetraIndexIf.TYPE_STRING
                        && lessStrictCheck);
            // TIME and DATE queries can each be served by a DATE_TIME index as well as by an index
            // of their own type.
            case MinetraXQueryValueIf.TIME:
                return configType == MinetraIndexIf.TYPE_TIME
                        || configType == MinetraIndexIf.TYPE_DATE_TIME;
            case MinetraXQueryValueIf.DATE:
                return configType == MinetraIndexIf.TYPE_DATE || configType == MinetraIndexIf.TYPE_DATE_TIME;            }
        return false;
    }



}
