package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Finds "for $i in grouped-nodes($p)" clauses. Where the enclosing return clause filters a path
 * sharing $p's prefix with a predicate comparing $i to the rest of $p, the for binding is replaced
 * by a GroupedNodesExpr.
 */
final class GroupByRewriter extends VisitorBase<Void, Void> {

    private PrintWriter debugWriter;

    /**
     * Uses a fresh instance per call, so the debug writer state is never shared between trees.
     */
    static void rewrite(AstNode2 ast) {
        ast.accept(new GroupByRewriter(), null);
    }

    private GroupByRewriter() {
        super(null);
    }

    @Override
    public Void visitDefault(AstNode2 parent, AstNode2 node, Void ignoredFirst, Void ignoredSecond) {
        return null;
    }

    @Override
    public Void visitFlwor(ForClause node, Void data) {
        // check for "for $i in grouped-nodes($p)"
        AstNode2 input = node.getExpr();
        // A NodeWrapper around the input is stripped first, so a wrapped call is still matched.
        if (input.getType() == 267) {
            input = ((NodeWrapper) input).getExpr();
        }
        if (input.getType() == 70) {
            // Only the first argument is inspected, and it must pass the path type check before it
            // is cast below.
            AstNode2 inpath = (AstNode2) ((FunctionCallExpr) input).getChildren().get(0);
            if (inpath.getType() == 205) {
                // The writer may be null, in which case nothing is traced. The parent is cast to
                // FlworExpr, and only its return clause is searched.
                debugWriter = node.getSettings().getDebugWriter(null, Settings.Type.QUERYPLAN_DEBUG);
                ((FlworExpr) node.getParent()).getReturnClause().accept(new GroupEquivalenceRewriter(node, (PathExpr) inpath), null);
            }
        }
        return null;
    }

    /**
     * Rewrites paths in the return clause that match inPath's prefix. A true result means a
     * rewrite happened somewhere in the visited subtree.
     */
    private final class GroupEquivalenceRewriter extends VisitorBase<Boolean, Void> {

        // The "for $i in grouped-nodes($p)" flwor clause
        private final ForClause flwor;

        // The path in the grouped-nodes($p) expression
        private final PathExpr inPath;

        // true if this expression has been rewritten (ie grouped)
        private boolean grouped;

        // the number of steps that are grouped in groupBinding, combined from "for $i in grouped-nodes($p)" and later on in "$i/path1 = $value"
        private int groupedStepCount;

        // the binding that replaces the for clause (lazily instantiated)
        private GroupedNodesExpr groupBinding;

        private GroupEquivalenceRewriter(ForClause node, PathExpr inpath) {
            super(false);
            this.flwor = node;
            this.inPath = inpath;
        }

        @Override
        public Boolean visitDefault(AstNode2 parent, AstNode2 node, Boolean leftResult, Boolean rightResult) {
            // A rewrite in either subtree counts for the whole node.
            return leftResult || rightResult;
        }

        @Override
        public Boolean visitPath(PathExpr node, Void data) {
            AstNode2 root = node.getRoot();

            HashMap<Variable, Variable> equivalentVars = Maps.newHashMap();
            // Only paths rooted like inPath are candidates. equivalentVars is fresh for each path,
            // so mappings never leak between paths.
            if (root.isEquivalentTo(inPath.getRoot(), equivalentVars)) {
                List<PathStep2> steps = node.getSteps();

                List<PathStep2> valueSteps = inPath.getSteps();
                int valueStepsStart;
                if (!grouped) {
                    // Counts the common step prefix of this path and inPath. For example,
                    // $doc/a/b[...] against $doc/a/b/@c gives 2.
                    for (valueStepsStart = 0; valueStepsStart < steps.size() && valueStepsStart < valueSteps.size(); ++valueStepsStart) {
                        if (!steps.get(valueStepsStart).isEquivalentTo(valueSteps.get(valueStepsStart), equivalentVars)) {
                            break;
                        }
                    }
                } else {
                    // ensure for this new expression the same prefix apply (eg. if
                    // $j:=$doc/a/@b but $k:=$doc/a
                    // we should not group these
                    for (int i = 0; i < groupedStepCount; ++i) {
                        if (i >= steps.size() || !steps.get(i).isEquivalentTo(valueSteps.get(i), equivalentVars)) {
                            return false;
                        }
                    }
                    // After the first rewrite the split point is fixed; every later path must
                    // share exactly that prefix.
                    valueStepsStart = groupedStepCount;
                }

                // Without a single shared step there is nothing to group on.
                if (valueStepsStart == 0) {
                    return false;
                }

                // Each step after the prefix must be a predicate. The first non-predicate step
                // abandons this path without visiting its children.
                for (int k = valueStepsStart; k < steps.size(); ++k) {
                    PathStep2 part = steps.get(k);
                    if (!part.isPredicate()) {
                        return false;
                    }

                    PredicateStep predicate = (PredicateStep) part;
                    AstNode2 expr = predicate.getExpr();
                    // The first predicate that matches performs the rewrite and ends the scan.
                    if (matchPredicate(node, equivalentVars, valueSteps, valueStepsStart, predicate, expr)) {
                        return true;
                    }
                }
            }
            // No rewrite on this path itself, so its children are searched.
            return super.visitPath(node, data);
        }

        /**
         * Returns true after rewriting when expr, or any conjunct of it, compares $i with a path
         * from the predicate's context item whose steps equal inPath's steps from valueStepsStart
         * on.
         */
        private boolean matchPredicate(PathExpr node, HashMap<Variable, Variable> equivalentVars, List<PathStep2> valueSteps, int valueStepsStart,
                PredicateStep predicate, AstNode2 expr) {
            if (expr.getType() == 9) {
                // boolean expressions: look for our components in any element
                AndExpr and = (AndExpr) expr;
                // Nested conjunctions are searched recursively. Only the first matching operand is
                // rewritten.
                for (AstNode2 e2 : and.getChildren()) {
                    if (matchPredicate(node, equivalentVars, valueSteps, valueStepsStart, predicate, e2)) {
                        return true;
                    }
                }
            } else if (expr.getType() == 94 || expr.getType() == 151) {
                // TODO: should check op to figure out whether rewriting is semantics-preserving (eg > won't work)
                ComparisonExpr2 cmp = (ComparisonExpr2) expr;

                // see if one side is our item variable
                AstNode2 path = null;
                // Either operand order is accepted ($i = path or path = $i). Variables are
                // compared by reference.
                if (cmp.getLeft().getType() == 284
                        && ((VariableRefExpr2) cmp.getLeft()).getVariable() == this.flwor.getItemVariable()) {
                    path = cmp.getRight();
                } else if (cmp.getRight().getType() == 284
                        && ((VariableRefExpr2) cmp.getRight()).getVariable() == this.flwor.getItemVariable()) {
                    path = cmp.getLeft();
                }

                if (path != null && path.getType() == 205) {
                    // the other side is a path
                    PathExpr cmpPath = (PathExpr) path;
                    // The other side must start at the predicate's own item variable.
                    if (cmpPath.getRoot().getType() == 284
                            && ((VariableRefExpr2) cmpPath.getRoot()).getVariable() == predicate.getItemVariable()) {
                        List<PathStep2> cmpSteps = cmpPath.getSteps();
                        // The length must equal the rest of inPath. For example, with inPath
                        // $doc/a/@b split after 1 step, exactly one step like @b is required.
                        if (cmpSteps.size() != valueSteps.size() - valueStepsStart) {
                            return false;
                        }
                        for (int j = 0; j < cmpSteps.size(); ++j) {
                            if (!cmpSteps.get(j).isEquivalentTo(valueSteps.get(j + valueStepsStart), equivalentVars)) {
                                return false;
                            }
                        }

                        // The tree is changed in place. Returning true stops further matching on
                        // this path.
                        rewriteGroupedPath(node, valueStepsStart, expr);
                        return true;

                    }
                }
            }
            return false;
        }

        private void rewriteGroupedPath(PathExpr path, int valueStepsStart, AstNode2 expr) {
            // ok, we can perform the rewrite: replace the path $p/value-path with $grouped-value (initiated one time)
            // we replace the initial for-binding with a grouped binding and we relocate a shortcut if the value path was
            // at the end of an expression.

            // now replace the entire subexpr with a reference to our grouped value
            if (debugWriter != null) {
                debugWriter.println(path.toExprInfo() + "Detected group by equivalent clause rooted at " + flwor.toExprInfo()
                        + ", rewriting query.");
            }

            Variable groupedNodes;
            // The first rewrite builds the binding and replaces the for clause. Later rewrites
            // reuse its grouped-nodes variable.
            if (!grouped) {
                // $p is the outer path reference which defines the part of the path that is executed once per value

                // create the grouped path expr, which finds all our grouped values
                List<PathStep2> originalSteps = inPath.getSteps();
                // The subLists are copied so the new paths do not share backing lists with inPath.
                // For example, $doc/a/@b split at 1 gives nodePath $doc/a and valuePath
                // <single>/@b.
                List<PathStep2> stepsToNodes = Lists.newArrayList(originalSteps.subList(0, valueStepsStart));
                List<PathStep2> valueSteps = Lists.newArrayList(originalSteps.subList(valueStepsStart, originalSteps.size()));

                // create an expression where $p is a a subset of our steps
                PathExpr nodePath = new PathExpr(inPath.getPayload().withType(205), inPath.settings, inPath.getRoot(), stepsToNodes);

                // create our 'single-value' expression, which is $p where $i is used instead of $p
                Variable singleNodeVar = new Variable(new QName("%generated group path"), true, false);
                VariableRefExpr2 valueRoot = new VariableRefExpr2(inPath.getPayload().withType(284), inPath.settings, singleNodeVar);
                PathExpr valuePath = new PathExpr(inPath.getPayload().withType(205), inPath.settings, valueRoot, valueSteps);

                // create our special expression which combines the value(or) node of the group-by clause and with a subpath of
                // the nodes of the for $i in statement
                groupedNodes = new Variable(new QName("%generated grouped nodes"), false, false);
                // The for clause's item variable becomes the value variable, so existing
                // references to $i now read the grouped value.
                groupBinding = new GroupedNodesExpr(flwor.getPayload().withType(134), flwor.settings, flwor.getItemVariable(),
                        singleNodeVar, groupedNodes, nodePath, valuePath);

                // rewrite the for $i binding from our source selection to our constructed grouped loop.
                flwor.getParent().replaceChild(flwor, groupBinding);
            } else {
                groupedNodes = groupBinding.getGroupedNodes();
            }

            // update the current expression: detach the value comparison in the predicate
            // The matched comparison is removed, because the path is now rooted at the grouped
            // nodes rather than filtered by it.
            detachExpr(expr);
            ArrayList<PathStep2> stepsFromGroupedNodes = Lists.newArrayList(path.getSteps().subList(valueStepsStart, path.getSteps().size()));

            // connect the remainder of the outer expression after $i to our grouped value
            VariableRefExpr2 groupedNodesAccess = new VariableRefExpr2(path.getPayload().withType(284), path.settings, groupedNodes);
            // If no steps follow the prefix, the whole path is replaced by a reference to the
            // grouped nodes.
            if (stepsFromGroupedNodes.size() == 0) {
                path.getParent().replaceChild(path, groupedNodesAccess);
            } else {
                path.setRoot(groupedNodesAccess);
                path.setSteps(stepsFromGroupedNodes);
            }

            grouped = true;
            // Later paths must use this same split point (see the grouped branch in visitPath).
            groupedStepCount = valueStepsStart;
        }

        /**
         * Only a predicate step directly under a path, or an operand of an and-expression, can be
         * removed. Any other parent raises an internal exception.
         */
        private void detachExpr(AstNode2 expr) {
            AstNode2 parent = expr.getParent();
            if (parent.getType() == 211) {
                // detach predicate from path expression:
                PathExpr pathExpr = (PathExpr) parent.getParent();
                pathExpr.removeStep((PathStep2) parent);
            } else if (parent.getType() == 9) {
                // detach expr from and
                ((AndExpr) parent).removeOperand(expr);
            } else {
                throw new MinetraXQueryInternalException("unexpected parent type " + expr.getType());
            }
        }
    }
}
