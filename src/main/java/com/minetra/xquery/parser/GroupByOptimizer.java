/*
 * Rewrites a nested-for pattern into a group-by. For each for clause whose input is a function
 * call over a path expression, optionally wrapped in treat-as, it walks the enclosing FLWOR's
 * return clause. It looks there for path expressions that share leading steps with that input and
 * filter them with a predicate comparing a path to the for variable. The first match replaces the
 * for clause with a GroupByClauseAST that splits the input into a node path and a value path. Each
 * matched comparison is removed and its path is re-rooted at the grouped-nodes variable.
 * GroupieFinder keeps state between matches, so later paths must share the same prefix length.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

final class GroupByOptimizer extends PreOrderWalker<Void, Void> {
    /**
     * Set again for each matching for clause from the query-plan debug settings; when it is null,
     * no rewrite messages are printed. GroupieFinder reads it.
     */
    private PrintWriter debug;

    /**
     * optimize group by expressions
     *
     * @param ast body of query
     */
    static void optimize(XQueryAST ast) {
        // Walks the whole query with a fresh instance, so every for clause the pre-order walk
        // reaches is examined.
        ast.accept(new GroupByOptimizer(), null);
    }

    private GroupByOptimizer() {
        super(null);
    }

    @Override
    public Void combine(XQueryAST parent, XQueryAST node, Void left, Void right) {
        return null;
    }

    /**
     * check outer-for for the " for $ident in spath"
     *
     * @param node outer for clause
     * @param data anything
     * @return nothing
     */
    @Override
    public Void visitForClause(ForClauseAST node, Void data) {
        XQueryAST input = node.getExpr();
        // treat as expression
        if (input.getType() == 267) {
            input = ((TreatAsAST) input).getExpr();
        }
        // function call wrapping a path expression
        if (input.getType() == 70) {
            // Only the call's first argument is considered, and it must have type 205, which the
            // code then casts to PathExprAST.
            XQueryAST inpath = (XQueryAST) ((FunctionCallAST) input).getChildren().get(0);
            if (inpath.getType() == 205) {
                // The for clause's parent is cast to FlworAST and its return clause is searched by
                // a new GroupieFinder, so no state is shared between different for clauses.
                debug = node.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
                ((FlworAST) node.getParent()).getReturnClause().accept(
                        new GroupieFinder(node, (PathExprAST) inpath), null);
            }
        }
        return null;
    }

    /**
     * finds similar "inner-for" which should be translated into a group by
     */
    private final class GroupieFinder extends PreOrderWalker<Boolean, Void> {
        /**
         * The outer for clause: a predicate must compare against its item variable, and this is
         * the node the group-by replaces.
         */
        private final ForClauseAST groupByClause;
        private final PathExprAST valueSource;
        /**
         * False until the first rewrite; after that every further match must use the same prefix
         * length and the existing groupBy.
         */
        private boolean converted;
        /**
         * Number of leading input steps fixed by the first rewrite.
         */
        private int convertedValueSteps;
        private GroupByClauseAST groupBy;

        private GroupieFinder(ForClauseAST node, PathExprAST inpath) {
            super(false);
            groupByClause = node;
            valueSource = inpath;
        }

        @Override
        public Boolean combine(XQueryAST parent, XQueryAST node, Boolean left, Boolean right) {
            // A subtree counts as converted if either side reported a conversion.
            return left || right;
        }

        @Override
        public Boolean visitPathExpr(PathExprAST node, Void data) {
            XQueryAST root = node.getRoot();
            HashMap<Variable, Variable> equivalentVars = Maps.newHashMap();
            // The map is new for each candidate path, so variable pairings from one candidate do
            // not carry over to another.
            if (root.matches(valueSource.getRoot(), equivalentVars)) {
                List<PathPartAST> steps = node.getSteps();
                List<PathPartAST> valueSteps = valueSource.getSteps();
                int valueStepsStart;
                if (!converted) {
                    // Counts how many leading steps the candidate shares with the for input.
                    // Example: input $d/a/b/c and candidate $d/a/b[...] share a and b, so
                    // valueStepsStart is 2; a/b leads to the nodes and c is the value step.
                    for (valueStepsStart = 0; valueStepsStart < steps.size() && valueStepsStart < valueSteps.size()
                            && steps.get(valueStepsStart).matches(valueSteps.get(valueStepsStart), equivalentVars); valueStepsStart++) ;
                } else {
                    // After a rewrite the prefix length is fixed: a candidate that does not match
                    // the first convertedValueSteps input steps is rejected outright, and the walk
                    // does not descend into it.
                    for (int i = 0; i < convertedValueSteps; i++) {
                        if (i >= steps.size() || !steps.get(i).matches(valueSteps.get(i), equivalentVars)) {
                            return false;
                        }
                    }
                    valueStepsStart = convertedValueSteps;
                }
                // With no shared step there is nothing to group by, so the path is rejected.
                if (valueStepsStart == 0) {
                    return false;
                }
                // Steps after the prefix are scanned in order: a non-predicate step ends the scan
                // with false, and the first predicate holding a usable comparison triggers the
                // rewrite.
                for (int k = valueStepsStart; k < steps.size(); k++) {
                    PathPartAST part = steps.get(k);
                    if (!part.isPredicate()) {
                        return false;
                    }
                    PathPredicateAST predicate = (PathPredicateAST) part;
                    XQueryAST expr = predicate.getExpr();
                    if (findComparisonAndConvert(node, equivalentVars, valueSteps, valueStepsStart, predicate, expr)) {
                        return true;
                    }
                }
            }
            // No rewrite happened here, so the walk continues into the path's children.
            return super.visitPathExpr(node, data);
        }

        /**
         * Descends through nodes of type 9, which are cast to AndAST, and accepts a node of type
         * 94 or 151, cast to ComparisonAST. The comparison must have a VariableAST for the outer
         * for variable on one side. On the other side it needs a path rooted at the predicate's
         * item variable whose steps equal the input steps left after the prefix.
         */
        private boolean findComparisonAndConvert(PathExprAST node, HashMap<Variable, Variable> equivalentVars, List<PathPartAST> valueSteps, int valueStepsStart, PathPredicateAST predicate, XQueryAST expr) {
            // chain of and
            if (expr.getType() == 9) {
                AndAST and = (AndAST) expr;
                for (XQueryAST child : and.getChildren()) {
                    if (findComparisonAndConvert(node, equivalentVars, valueSteps, valueStepsStart, predicate, child)) {
                        return true;
                    }
                }
            } else if (expr.getType() == 94 || expr.getType() == 151) {
                ComparisonAST cmp = (ComparisonAST) expr;
                XQueryAST path = null;
                // The for variable may stand on either side; whatever is on the other side becomes
                // the candidate value path.
                if (cmp.getLefthand().getType() == 284
                        && ((VariableAST) cmp.getLefthand()).getVariable() == groupByClause.getItemVariable()) {
                    path = cmp.getRighthand();
                } else if (cmp.getRighthand().getType() == 284
                        && ((VariableAST) cmp.getRighthand()).getVariable() == groupByClause.getItemVariable()) {
                    path = cmp.getLefthand();
                }
                if (path != null && path.getType() == 205) {
                    PathExprAST cmpPath = (PathExprAST) path;
                    if (cmpPath.getRoot().getType() == 284) {
                        if (((VariableAST) cmpPath.getRoot()).getVariable() == predicate.getItemVariable()) {
                            List<PathPartAST> cmpSteps = cmpPath.getSteps();
                            // The comparison path must cover exactly the input steps after the
                            // prefix. Example: input $d/a/b/c with prefix 2 needs a one-step path
                            // whose single step matches c.
                            if (cmpSteps.size() == valueSteps.size() - valueStepsStart) {
                                for (int j = 0; j < cmpSteps.size(); j++) {
                                    if (!cmpSteps.get(j).matches(valueSteps.get(j + valueStepsStart), equivalentVars)) {
                                        return false;
                                    }
                                }
                                // The search stops at the first successful conversion, so one
                                // predicate expression yields at most one rewrite.
                                convertToGroupBy(node, valueStepsStart, expr);
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        /**
         * On the first conversion, builds the group-by from the input path. Steps before
         * valueStepsStart form the node path, and the rest form the value path rooted at a
         * generated single-node variable. The for clause's item variable becomes the group-by's
         * value variable. Later conversions reuse the groupedNodes variable of that group-by.
         */
        private void convertToGroupBy(PathExprAST path, int valueStepsStart, XQueryAST expr) {
            if (debug != null) {
                debug.println(path.createInfo() + "Detected group by equivalent clause rooted at " + groupByClause.createInfo() + ", rewriting query.");
            }
            Variable groupedNodes;
            if (!converted) {
                List<PathPartAST> originalSteps = valueSource.getSteps();
                List<PathPartAST> stepsToNodes = Lists.newArrayList(originalSteps.subList(0, valueStepsStart));
                List<PathPartAST> valueSteps = Lists.newArrayList(originalSteps.subList(valueStepsStart, originalSteps.size()));
                PathExprAST nodePath = new PathExprAST(valueSource.getToken().withType(205), valueSource.settings, valueSource.getRoot(), stepsToNodes);
                Variable singleNodeVar = new Variable(new QName("%generated group path"), true, false);
                VariableAST valueRoot = new VariableAST(valueSource.getToken().withType(284), valueSource.settings, singleNodeVar);
                PathExprAST valuePath = new PathExprAST(valueSource.getToken().withType(205), valueSource.settings, valueRoot, valueSteps);
                groupedNodes = new Variable(new QName("%generated grouped nodes"), false, false);
                groupBy = new GroupByClauseAST(groupByClause.getToken().withType(134),
                        groupByClause.settings, groupByClause.getItemVariable(), singleNodeVar, groupedNodes, nodePath, valuePath);
                // The for clause is replaced in its parent by the new group-by node.
                groupByClause.getParent().replaceChild(groupByClause, groupBy);
            } else {
                groupedNodes = groupBy.getGroupedNodes();
            }


            // do this before manipulating the tree, changes parents!
            removeFromParent(expr);
            // Whatever steps stay after the prefix, once the comparison is removed, are applied to
            // the grouped nodes. Example: candidate $d/a/b[cmp] with prefix 2 loses its predicate
            // step, leaving nothing after a/b.
            ArrayList<PathPartAST> stepsFromGroupedNodes = Lists.newArrayList(path.getSteps().subList(valueStepsStart, path.getSteps().size()));
            VariableAST groupedNodesAccess = new VariableAST(path.getToken().withType(284), path.settings, groupedNodes);
            // When no steps are left, the whole path is replaced by a reference to the grouped
            // nodes; otherwise it is re-rooted there and keeps its remaining steps.
            if (stepsFromGroupedNodes.size() == 0) {
                path.getParent().replaceChild(path, groupedNodesAccess);
            } else {
                path.setRoot(groupedNodesAccess);
                path.setSteps(stepsFromGroupedNodes);
            }



            // Recorded after the tree edits so that later candidates are checked against this
            // prefix length.
            converted = true;
            convertedValueSteps = valueStepsStart;
        }

        private void removeFromParent(XQueryAST expr) {
            XQueryAST parent = expr.getParent();
            // A comparison whose parent has type 211 drops that whole step from the enclosing
            // PathExprAST. One inside an AndAST is removed from that chain alone, and any other
            // parent is an internal error.
            if (parent.getType() == 211) {
                PathExprAST pathExpr = (PathExprAST) parent.getParent();
                pathExpr.removeStep((PathPartAST) parent);
            } else if (parent.getType() == 9) {
                ((AndAST) parent).removeChild(expr);
            } else {
                throw new MinetraXQueryInternalException("unexpected parent type " + parent.getType());
            }
        }
    }
}
