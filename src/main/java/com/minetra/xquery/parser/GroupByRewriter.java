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
 * optimizes
 * for $x in "//foo/bar"
 * group by $x/text()
 * 
 */
final class GroupByRewriter extends ExprTreeVisitor<Void, Void> {

    /**
     * Rewrites the tree in place, starting from the given root.
     */
    static void rewrite(AstNode ast) {
        ast.accept(new GroupByRewriter(), null);  
    }     
    
    private GroupByRewriter() {
        super(null);
    }    
    
    @Override
    public Void combine(AstNode parent, AstNode node, Void left, Void right) {
        return null;
    }
    
    /**
     * Stays null until a candidate for clause is found; messages are written only when it is
     * non-null.
     */
    private PrintWriter debugWriter;

    @Override
    public Void visit(ForClause node, Void data) {
        // check whether node is of the form for $x in childaxis::some-path
        AstNode input = node.getChild();
        // The raw type codes must agree with the casts that follow; a wrapper the code casts to
        // TypeAssertExpr is stripped first.
        if (input.getType() == XQueryParser.TREAT) {
            input = ((TypeAssertExpr)input).getChild();
        }
        if (input.getType() == XQueryParser.DISTINCT_VALUES) {
            // Only the first argument of the call is examined, so the call needs at least one; it
            // must be a PathNode.
            AstNode inpath = ((FunctionCallNode)input).getChildren().get(0);
            if (inpath.getType() == XQueryParser.PATH) {
                // The search runs over the return clause of the parent, which is assumed to be a
                // FlworExpr.
                debugWriter = node.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
                // find group by clause using same input path
                ((FlworExpr)node.getParent()).getReturnClause().accept(new GroupingMatcher(node, (PathNode)inpath), null);
            }
        }
        return null;
    }

    /**
     * helper class to find groupings matching the given input path which can be rewritten
     */
    private final class GroupingMatcher extends ExprTreeVisitor<Boolean, Void> {

        // the "for x in path"
        private final ForClause flworNode;

        // the input path of the for clause
        private final PathNode inputPath;

        /**
         * After the first rewrite, later matches must reuse the same prefix length and the same
         * group key node.
         */
        private boolean rewritten;
        private int groupedPrefixLength;

        private GroupKeyNode groupKeyNode;

        private GroupingMatcher(ForClause node, PathNode inpath) {
            // combine ORs the children, so a visit reports true if any subtree rewrote a path.
            super(false);
            this.flworNode = node;
            this.inputPath = inpath;
        }

        @Override
        public Boolean combine(AstNode parent, AstNode node, Boolean left, Boolean right) {
            return left || right;
        }    

        /*
         * match paths against predicates
         */
        @Override
        public Boolean visit(PathNode node, Void data) {

            // do we have the same context node?
            AstNode root = node.getRoot();

            // A fresh map for each path, so variable pairings found on one path do not carry over
            // to the next.
            HashMap<Variable, Variable> equivalentVars = Maps.newHashMap();
            if (root.isEquivalent(inputPath.getRoot(), equivalentVars)) {
                // same context nodes, compare the steps
                List<PathStep2> steps = node.getSteps();
                List<PathStep2> valueSteps = inputPath.getSteps();                

                // compare the first steps of the input paths
                int valueStepsStart;
                
                if (!rewritten) {
                    // On the first match the prefix is the longest run of equivalent leading
                    // steps; e.g. input steps a,b,c against this path's steps a,b,[pred] give a
                    // prefix of 2.
                    for (valueStepsStart = 0; valueStepsStart < steps.size() && valueStepsStart < valueSteps.size(); valueStepsStart++) {
                        if (!steps.get(valueStepsStart).isEquivalent(valueSteps.get(valueStepsStart), equivalentVars)) {
                            break;
                        }
                    }
                } else {
                    // Later matches must share exactly the prefix chosen by the first rewrite,
                    // since the group key node is already built on it.
                    for (int i = 0; i < groupedPrefixLength; i++) {
                        if (i >= steps.size() || !steps.get(i).isEquivalent(valueSteps.get(i), equivalentVars)) {
                            return false;
                        }
                    }
                    valueStepsStart = groupedPrefixLength;
                }
                
                // No shared leading step means there is nothing to group on.
                if (valueStepsStart == 0) {
                    return false;
                }

                // we have at least a matching prefix of the path, check whether we have an matching filter 
                // expression (= prefix) for all remaining groupings specs
                for (int i = valueStepsStart; i < steps.size(); i++) {
                    // Every step after the prefix must be a predicate; the first other step ends
                    // the search for this path.
                    PathStep2 p = steps.get(i);
                    if (p.isPredicate()) {
                        PredicateStep predicate = (PredicateStep)p;
                        AstNode expr = predicate.getExpr();
                        
                        // Returns at the first rewritten predicate, so at most one predicate per
                        // path is rewritten and its subtree is not searched further.
                        if (matchPredicate(node, equivalentVars, valueSteps, valueStepsStart, predicate, expr)) {
                            return true;
                        }
                    } else {
                        // only interested in predicates
                        return false;
                    }
                }
            }
            // Also reached when the roots differ, so paths nested deeper are still searched.
            return super.visit(node, data);
        }

        private boolean matchPredicate(PathNode node, HashMap<Variable, Variable> equivalentVars, List<PathStep2> valueSteps, int valueStepsStart, PredicateStep predicate, AstNode expr) {
            // Conjunctions are searched term by term; the first matching term is rewritten and the
            // other terms stay.
            if (expr.getType() == XQueryParser.AND) {
                // check all subexpressions
                SequenceExpr3 and = (SequenceExpr3)expr;
                for (AstNode e2 : and.getChildren()) {
                    if (matchPredicate(node, equivalentVars, valueSteps, valueStepsStart, predicate, e2)) {
                        return true;
                    }
                }
            } else if (expr.getType() == XQueryParser.EQ || expr.getType() == XQueryParser.KW_EQ) {

                // search for cmpPath(predvar) = ...
                ComparisonExpr3 cmp = (ComparisonExpr3)expr;
                AstNode path = null;
                // The for variable may appear on either side of the comparison; the other side is
                // the candidate path.
                if (cmp.getLeftOperand().getType() == XQueryParser.VAR && ((VariableRef3)cmp.getLeftOperand()).getVariable() == flworNode.getItemVariable()) {
                    path = cmp.getRightOperand();
                } else if (cmp.getRightOperand().getType() == XQueryParser.VAR && ((VariableRef3)cmp.getRightOperand()).getVariable() == flworNode.getItemVariable()) {
                    path = cmp.getLeftOperand();
                }

                // The candidate must be a path rooted at the predicate's own item variable.
                if (path != null && path.getType() == XQueryParser.PATH) {
                    PathNode cmpPath = (PathNode)path;
                    
                    // do we have a matching variable reference?
                    if (cmpPath.getRoot().getType() == XQueryParser.VAR && ((VariableRef3)cmpPath.getRoot()).getVariable() == predicate.getItemVariable()) {

                        // yes, see whether the prefixes of both input paths are equivalent
                        List<PathStep2> cmpSteps = cmpPath.getSteps();
                        // The compared path must cover exactly the input steps after the prefix;
                        // e.g. input a,b,c with prefix 2 needs one step equivalent to c.
                        if (cmpSteps.size() != valueSteps.size() - valueStepsStart) {
                            return false;
                        }

                        for (int j = 0; j < cmpSteps.size(); j++) {
                            if (!cmpSteps.get(j).isEquivalent(valueSteps.get(j + valueStepsStart), equivalentVars)) {
                                return false;
                            }
                        }

                        // match!
                        rewritePath(node, valueStepsStart, expr);
                        // The tree has already been changed by the time true is returned.
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * 
         * @param path the path expr which contains the predicate to be rewritten
         * @param valueStepsStart index where the location steps of the path expr to be rewritten start
         * @param expr the matched predicate expression
         */
        private void rewritePath(PathNode path, int valueStepsStart, AstNode expr) {
            if (debugWriter != null) {
                debugWriter.println(path.exprInfo() + "Detected group by equivalent clause rooted at " + flworNode.exprInfo() + ", rewriting query.");
            }

            Variable groupedNodes;
            // First match: split the input path at the prefix and replace the whole for clause
            // with a GroupKeyNode; later matches only reuse its grouped-nodes variable.
            if (!rewritten) {
                // split inputPath and replace the for clause with a group key node
                List<PathStep2> originalSteps = inputPath.getSteps();                

                // preceding step expr
                List<PathStep2> stepsToNodes = Lists.newArrayList(originalSteps.subList(0, valueStepsStart));

                // value expr (without context item)
                List<PathStep2> valueSteps = Lists.newArrayList(originalSteps.subList(valueStepsStart, originalSteps.size()));

                // Example: input steps a,b,c with prefix 2 give a node path over a,b and a value
                // path $single/c.
                PathNode nodePath = new PathNode(inputPath.getToken().withType(XQueryParser.PATH), inputPath.settings, inputPath.getRoot(), stepsToNodes);

                // create a new flwor for detected grouping spec
                Variable singleNodeVar = new Variable(new QName("%generated group path"), true, false); 
                VariableRef3 valueRoot = new VariableRef3(inputPath.getToken().withType(XQueryParser.VAR), inputPath.settings, singleNodeVar);
                PathNode valuePath = new PathNode(inputPath.getToken().withType(XQueryParser.PATH), inputPath.settings, valueRoot, valueSteps);

                groupedNodes = new Variable(new QName("%generated grouped nodes"), false, false);
                this.groupKeyNode = new GroupKeyNode(flworNode.getToken().withType(142),
                        flworNode.settings,
                        flworNode.getItemVariable(), singleNodeVar, groupedNodes, nodePath, valuePath);

                // The for clause is detached from here on; its item variable becomes the key value
                // bound by the group key node.
                flworNode.getParent().replaceChild(flworNode, groupKeyNode);

                // done, now just rewrite return expr
            } else {
                // replace node in orignal return expr by reference to matching grouped nodes
                groupedNodes = groupKeyNode.getGroupedNodes();
            }

            // remove predicate from path
            removePredicate(expr);

            // create a new path expression to the replace the filtering path
            ArrayList<PathStep2> stepsFromGroupedNodes = Lists.newArrayList(path.getSteps().subList(valueStepsStart, path.getSteps().size()));

            // Every rewritten path reads the same grouped-nodes variable; with no steps left the
            // whole path is replaced by it, otherwise only its root changes.
            VariableRef3 groupedNodesAccess = new VariableRef3(path.getToken().withType(XQueryParser.VAR), path.settings, groupedNodes);
            // if there are no paths remaining
            if (stepsFromGroupedNodes.size() == 0) {
                // replace whole path with var
                path.getParent().replaceChild(path, groupedNodesAccess);
            } else {
                // replace the root of the original path
                path.setRoot(groupedNodesAccess);
                path.setSteps(stepsFromGroupedNodes);
            }
            
            // Recorded last, so the fixed-prefix check in visit(PathNode) applies only to later matches.
            this.rewritten = true;
            this.groupedPrefixLength = valueStepsStart;
        }

        private void removePredicate(AstNode expr) {
            AstNode parent = expr.getParent();
            // The parent is either a path step, which is removed from its enclosing path, or a
            // conjunction, from which only this term is dropped; any other parent throws.
            if (parent.getType() == XQueryParser.PREDICATE) {
                PathNode pathExpr = (PathNode)parent.getParent();
                pathExpr.removeStep((PathStep2)parent);
            } else if (parent.getType() == XQueryParser.AND) {
                ((SequenceExpr3)parent).removeChild(expr);
            } else {
                throw new MinetraXQueryInternalException("unexpected parent type " + parent.getType());
            }                        
        }
    }      
}
