package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.xquery.ExprInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Optimizes FLWOR expressions: nested FLWOR expressions in return clauses are collapsed, unused let
 * clauses are removed, let and where clauses are moved forward, where clauses are merged into the
 * path of a preceding for clause, and order by specs on a for clause variable are pushed into its path.
 */
final class FlworOptimizer extends ExprTreeVisitor {

    public FlworOptimizer() {
        super(null);
    }

    /**
     * Merges nothing; this visitor works by rewriting the tree, not by returning results.
     */
    public Void combine(AstNode aNode, AstNode bNode, Void aData, Void bData) {
        return null;
    }


    public Void visitFlwor(FlworExpr node, Void data) {
        PrintWriter debug = node.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);

        {// collapse nested FLWOR expressions in a return clause
            while (node.getReturnClause().getType() == XQueryParser.FLWOR) {
                FlworExpr otherFlwor = (FlworExpr) node.getReturnClause();
                node.addClauses(otherFlwor.getClauses());
                node.setReturnClause(otherFlwor.getReturnClause());
            }
        }

        // optimize let and where clauses, and merge where clauses into for clauses
        if (optimizeClauses(node, debug, false)) {
            return null;
        }

        return (Void) super.visit(node, data);
    }

    /**
     * Returns true only when the whole FLWOR was replaced by its return clause.
     */
    private boolean optimizeClauses(FlworExpr node, PrintWriter debug, boolean hasTupleBinderClause) {
        // remove unused let clauses and move let and where clauses forward
        for (int i = 1; i < node.getClauses().size(); i++) {
            AstNode clause = node.getClause(i);
            if (clause instanceof SingleChildExpr && !((SingleChildExpr) clause).getChild().isConstant()) {
                // only clauses without a child or with a constant child are handled
                continue;
            }

            if (clause.getType() == XQueryParser.LET
                    && ((VariableRef2) clause).getVariable().getUseCount() == 0) {
                // unused let clause is removed
                node.removeClauses(i, i + 1);
                if (debug != null)
                    debug.println(clause.exprInfo() + "removing unused let clause ($" + ((VariableRef2) clause).getVariable().getName() + ")");
            } else if (clause.getType() == XQueryParser.WHERE || clause.getType() == XQueryParser.LET) {
                Set<Variable> usedVars = clause.getVariables();
                int k;
                // find the position right after the last preceding clause that binds one of the variables that is used by this clause
                for (k = i - 1; k >= 0; k--) {
                    if (usesAnyVar(node.getClause(k), usedVars))
                        break;
                }
                k++;
                // Example: with [for $a, where, where, let] and a let using only $a, the let moves
                // to index 3, so it still follows both where clauses.
                for (; k < i; k++) {
                    // stay behind the where clauses that directly follow that position
                    if (node.getClause(k).getType() != XQueryParser.WHERE)
                        break;
                }
                if (k < i) {
                    node.moveClause(i,  k);
                    if (debug != null)
                        debug.println(clause.exprInfo() + "moving FLWOR clause #" + (i + 1) + " to position " + (k + 1));
                }
            }
        }

        // Only a plain FLWOR is dropped; a tuple binder still needs its clause list.
        if (!hasTupleBinderClause && node.getClauses().size() == 0) {
            node.getParent().replaceChild(node, node.getReturnClause());
            if (debug != null)
                debug.println(node.exprInfo() + "all FLWOR clauses are unused, FLWOR removed");
            node.getReturnClause().accept(this, null);
            return true;
        }

        // merge where clauses into for clauses
        Iterator<AstNode> clauseIterator = node.clauseIterator();
        if (clauseIterator.hasNext()) {
            AstNode current = clauseIterator.next();
            // current stays on the for clause while the where clauses after it are merged, so
            // several consecutive where clauses all fold into one path.
            while (clauseIterator.hasNext()) {
                // if a following where clause was merged, check again with the next one
                AstNode next = clauseIterator.next();
                while (current.getType() == XQueryParser.FOR && next.getType() == XQueryParser.WHERE) {
                    ForClause forClause = (ForClause) current;
                    if (forClause.getPositionVariable() != null && forClause.getPositionVariable().getUseCount() > 0) {
                        // don't merge a where clause into a for clause whose position variable is used
                        break;
                    }
                    BooleanExpr2 whereClause = (BooleanExpr2) next;
                    if (mergeWhereIntoFor(forClause, whereClause)) {
                        // Removes the where clause through the iterator, so the list is never
                        // changed behind the iterator.
                        clauseIterator.remove();
                    }
                    if (!clauseIterator.hasNext())
                        break;
                    next = clauseIterator.next();
                }
                current = next;
            }
        }

        return false;
    }

    /**
     * Tries to merge the given where clause into the given for clause.
     *
     * @param forClause   for clause
     * @param whereClause where clause
     * @return whether the where clause could be merged
     */
    private boolean mergeWhereIntoFor(ForClause forClause, BooleanExpr2 whereClause) {
        if (forClause.getScoreVariable() != null && whereClause.refersTo(Collections.singleton(forClause.getScoreVariable()))) {
            // where clauses on the score variable are not merged
            return false;
        }

        // if the iterand of the for clause is not a path, add one.
        AstNode in = forClause.getChild();
        if (in.getType() == XQueryParser.TREAT) {
            // ignore type assertions
            in = ((TypeAssertExpr) in).getChild();
        }
        if (in.getType() != XQueryParser.PATH) {
            // change the iterand into a path expression.
            ArrayList<PathStep2> clauses = Lists.newArrayList();
            in = new PathNode(in.getToken().withType(XQueryParser.PATH), in.settings, forClause.getChild(), clauses);
            forClause.setChild(in);
        }

        PathNode pext = (PathNode) in;

        // put the where clause in a PredicateStep, which is appended to the path below,
        // or merged into the last predicate step if that is suitable
        PredicateStep predicate = new PredicateStep(
                whereClause.getToken().withType(XQueryParser.PREDICATE),
                whereClause.settings,
                new Variable(XQueryBaseParser.contextItemQName, true, false),
                new Variable(XQueryBaseParser.positionQName, true, false),
                new Variable(XQueryBaseParser.sizeQName, true, false),
                whereClause.getChild()
        );
        // Marks the predicate as purely boolean, which also lets a later where clause merge into
        // this same step.
        predicate.setAlwaysBoolean(true);
        // Maps the for clause's item and position variables to the predicate's context variables,
        // so the where expression refers to the context item. A null position variable only adds a
        // null key.
        HashMap<Variable, Variable> vars = Maps.newHashMapWithExpectedSize(2);
        predicate.getItemVariable().setUseCount(forClause.getItemVariable().getUseCount());
        if (forClause.getPositionVariable() != null) {
            predicate.getPositionVariable().setUseCount(forClause.getPositionVariable().getUseCount());
        }
        vars.put(forClause.getItemVariable(), predicate.getItemVariable());
        vars.put(forClause.getPositionVariable(), predicate.getPositionVariable());
        // An earlier always-boolean last predicate absorbs the new condition, so no second step is
        // added.
        if (pext.getSteps().size() > 0) {
            PathStep2 lastStep = pext.getSteps().get(pext.getSteps().size() - 1);
            if (lastStep.isPredicate()) {
                PredicateStep lastPredicate = (PredicateStep) lastStep;
                if (lastPredicate.isAlwaysBoolean()) {
                    // Re-maps to the existing predicate's variables, because the condition will
                    // live inside that step.
                    vars.put(forClause.getItemVariable(), lastPredicate.getItemVariable());
                    vars.put(forClause.getPositionVariable(), lastPredicate.getPositionVariable());
                    // combine the two predicates into a single predicate step
                    if (lastPredicate.getExpr().getType() == XQueryParser.AND) {
                        ((SequenceExpr3) lastPredicate.getExpr()).addChild(predicate.getExpr());
                    } else {
                        lastPredicate.setExpr(new SequenceExpr3(whereClause.getToken().withType(XQueryParser.AND), whereClause.settings, Lists.newArrayList(lastPredicate.getExpr(), predicate.getExpr())));
                    }
                    // Renaming must use the final map, whichever predicate receives the
                    // expression.
                    predicate.getExpr().renameVars(vars);
                    return true;
                }
            }
        }
        predicate.getExpr().renameVars(vars);
        pext.addStep(predicate);
        return true;
    }

    public Void visitGroupBy(GroupByClause groupBy, Void data) {
        PrintWriter debug = groupBy.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
        if (optimizeClauses(groupBy, debug, groupBy.getTupleBinderClause() != null)) {
            return null;
        }

        // if the tuple binder clause is an order by expression, check to what extent
        // the order by expressions match the group by expressions
        if (groupBy.getTupleBinderClause() != null && groupBy.getTupleBinderClause() instanceof OrderedFlworExpr) {
            OrderedFlworExpr orderBy = (OrderedFlworExpr) groupBy.getTupleBinderClause();
            visitOrderBy(orderBy, data);
            List<AstNode> assignedExpressions = groupBy.getGroupingExpressions();
            List<AstNode> orderingSpecs = orderBy.getOrderSpecs();
            String[] orderByCollators = orderBy.getCollators();
            String[] groupByCollators = groupBy.getCollators();
            int matchingExpressions = 0;
            for (int k = 0; k < orderingSpecs.size(); k++) {
                AstNode orderingSpec = orderingSpecs.get(k);
                // Order specs beyond the number of grouping expressions never count.
                if (assignedExpressions.size() > k) {
                    AstNode assignedExpression = assignedExpressions.get(k);
                    HashMap<Variable, Variable> equivalentVars = Maps.newHashMap();
                    if (orderingSpec.isEquivalent(assignedExpression, equivalentVars)
                            && (orderByCollators[k] == null && groupByCollators[k] == null
                            || orderByCollators[k] != null && orderByCollators[k].equals(groupByCollators[k])))
                        matchingExpressions++;
                    else
                        break;
                }
            }
            groupBy.setMatchingOrderingSpecs(matchingExpressions);

        }
        return (Void) super.visit(groupBy, data);
    }

    public Void visitOrderBy(OrderedFlworExpr orderBy, Void data) {
        boolean hasTupleBinderClause = orderBy.getTupleBinderClause() != null;
        PrintWriter debug = orderBy.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
        if (optimizeClauses(orderBy, debug, hasTupleBinderClause)) {
            return (Void) super.visit(orderBy, data);
        }
        // Only a plain order by is split; with a tuple binder the clause list is left intact.
        if (!hasTupleBinderClause) {
            // move clauses that the order by does not depend on out of the order by
            if (splitOrderBy(orderBy, debug)) {
                return null;
            }
        }

        ExprInfo info = orderBy.exprInfo();

        // A stable order cannot be pushed into a path.
        if (orderBy.isStable()) {
            if (debug != null) {
                debug.println(info + "Cannot optimize stable order by");
            }
            return (Void) super.visit(orderBy, data);
        }

        // Only the variable of the first order spec is considered; every later spec must use the
        // same variable.
        Variable orderVar = orderVarOf(orderBy.getOrderSpecs().get(0));

        if (orderVar == null) {
            return (Void) super.visit(orderBy, data);
        }

        if (orderBy.getOrderFlagExprs().get(0) != null) {
            if (debug != null) {
                debug.println(info + "Cannot optimize ascending if (...)");
            }
            return (Void) super.visit(orderBy, data);
        }

        // find the for clause declaring the order variable
        ForClause theClause = null;
        boolean scoreOrder = false;

        List<AstNode> clauses = orderBy.getClauses();
        Set<Variable> declaredVars = Sets.newHashSet();
        // Variables bound by the preceding clauses are collected, so the chosen clause can be
        // checked for dependence on them.
        for (int i = 0; i < clauses.size(); i++) {
            AstNode clause = clauses.get(i);
            if (clause.getType() == XQueryParser.FOR) {
                ForClause forClause = (ForClause) clause;

                if (forClause.getItemVariable() == orderVar) {
                    theClause = forClause;

                } else if (forClause.getScoreVariable() == orderVar) {
                    // order by the score of the for clause
                    theClause = forClause;
                    scoreOrder = true;
                    orderVar = forClause.getItemVariable();
                } else {
                    declaredVars.addAll(clause.getBoundVars());
                    continue;
                }

                if (clause.refersTo(declaredVars)) {
                    if (debug != null) {
                        debug.println(info + "Order by not on first for clause, cannot optimize.");
                    }
                    return (Void) super.visit(orderBy, data);
                }

                // Moving to the front is allowed only for a constant clause, so no binding it
                // depends on is lost.
                if (i > 0) {
                    // move the clause to the front
                    if (!clause.isConstant()) {
                        if (debug != null) {
                            debug.println(clause.exprInfo() + "Order by clause not first, and cannot move clause.");
                        }
                        return (Void) super.visit(orderBy, data);
                    }
                    if (debug != null) {
                        debug.println(clause.exprInfo() + "Order by not on first for clause, moving clause #" + (i + 1) + " to first place.");
                    }
                    orderBy.moveClause(i, 0);
                }
                break;
            } else {
                declaredVars.addAll(clause.getBoundVars());
            }
        }
        if (theClause == null) {
            if (debug != null) {
                debug.println(info + "Order by on variable not declared by for clause in FLWOR, cannot optimize.");
            }
            return (Void) super.visit(orderBy, data);
        }

        // Sorting inside the path would change the positions that a used position variable sees.
        if (theClause.getPositionVariable() != null && theClause.getPositionVariable().getUseCount() > 0) {
            if (debug != null) {
                debug.println(info + "For clause has position variable, cannot optimize order by.");
            }
            return (Void) super.visit(orderBy, data);
        }

        PathNode thePath = findPathExpr(theClause.getChild());
        if (thePath == null) {
            return (Void) super.visit(orderBy, data);
        }

        List<OrderSpec> orderInfos = Lists.newArrayListWithCapacity(orderBy.getOrderSpecs().size());

        // try to add as many "order by" clauses as possible
        if (scoreOrder) {
            // A score order is pushed down only when the first spec is a plain variable reference
            // (type 301).
            if (orderBy.getOrderSpecs().get(0).getType() != XQueryParser.VAR) {
                return (Void) super.visit(orderBy, data);
            }
            orderInfos.add(OrderSpec.emptyOrderBy(orderBy.getOrderFlags()[0][0]));
        } else {
            addOrderSpec(orderBy, orderInfos, 0, orderBy.getOrderSpecs().get(0));
        }
        // Stops at the first spec with a flag expression or a different root variable. Example:
        // for "order by $x/a, $x/b, $y", two specs are pushed.
        for (int i = 1; i < orderBy.getOrderSpecs().size(); i++) {
            // make sure that the first component of each additional order by
            // expression is the ordering variable
            AstNode spec = orderBy.getOrderSpecs().get(i);
            if (orderBy.getOrderFlagExprs().get(i) != null || orderVarOf(spec) != orderVar) {
                break;
            }
            addOrderSpec(orderBy, orderInfos, i, spec);
        }

        thePath.setOrderSpecs(orderInfos);
        return (Void) super.visit(orderBy, data);
    }

    /**
     * Example: with clauses [let $a, for $x, let $b, let $c] and "order by $x", firstUsed=1 and
     * lastUsed=2. The let $a moves into an outer FLWOR, and let $b and let $c move into the return
     * clause.
     */
    private boolean splitOrderBy(OrderedFlworExpr orderBy, PrintWriter debug) {
        if (orderBy.getParent() == null) {
            return false;
        }

        HashSet<Variable> varsInOrderBy = Sets.newHashSet();
        for (AstNode orderSpec : orderBy.getOrderSpecs()) {
            VariableSets.collectVariables(orderSpec, varsInOrderBy);
        }
        for (AstNode orderFlagExpr : orderBy.getOrderFlagExprs()) {
            if (orderFlagExpr != null)
                VariableSets.collectVariables(orderFlagExpr, varsInOrderBy);
        }

        int firstUsed = 0;
        List<AstNode> clauses = orderBy.getClauses();
        // Leading clauses before the first clause of type 118 or 310 are candidates to move
        // outward.
        for (; firstUsed < clauses.size(); firstUsed++) {
            // skip clauses until the first for clause or clause of type 310
            AstNode clause = clauses.get(firstUsed);
            if (clause.getType() == XQueryParser.FOR || clause.getType() == XQueryParser.WINDOW)
                break;
        }

        int lastUsed;
        for (lastUsed = clauses.size(); lastUsed > firstUsed; lastUsed--) {
            // drop clauses from the back until we hit a where clause or a clause that binds
            // a variable that is used by the order by.
            AstNode clause = clauses.get(lastUsed - 1);
            // A where clause stops the trailing strip, since it filters the tuples being sorted.
            if (clause.getType() == XQueryParser.WHERE || usesAnyVar(clause, varsInOrderBy)) {
                break;
            }
        }

        AstNode parentExpr = orderBy.getParent();

        // No clause in range leaves nothing to sort, so the order by is replaced by an unordered
        // FLWOR.
        if (firstUsed == lastUsed) {
            FlworExpr flwor = new FlworExpr(clauses.get(0).getToken().withType(XQueryParser.FLWOR), clauses.get(0).settings, Lists.newArrayList(clauses), orderBy.getReturnClause());
            PassThroughExpr unordered = new PassThroughExpr(orderBy.getToken().withType(XQueryParser.UNORDERED), orderBy.settings, flwor);
            if (debug != null)
                debug.println(orderBy.exprInfo() + "WARNING: order by is constant, replacing with unordered FLWOR expression (this is probably an error in the query)");
            parentExpr.replaceChild(orderBy, unordered);
            unordered.accept(this, null);
            return true;
        }

        boolean modified = false;

        // Trailing clauses are stripped before leading ones because lastUsed indexes the original
        // list; stripping the front first would shift those indexes.
        if (lastUsed < clauses.size()) {
            ArrayList<AstNode> stripped = Lists.newArrayList(clauses.subList(lastUsed, clauses.size()));
            clauses = clauses.subList(0, lastUsed);
            AstNode first = stripped.get(0);
            FlworExpr flwor = new FlworExpr(first.getToken().withType(XQueryParser.FLWOR), first.settings, stripped, orderBy.getReturnClause());
            orderBy.setReturnClause(flwor);
            if (debug != null) {
                debug.println(orderBy.exprInfo() + "moving last " + stripped.size() + " clauses out of order by");
            }
            modified = true;
        }

        if (firstUsed > 0) {
            ArrayList<AstNode> stripped = Lists.newArrayList(clauses.subList(0, firstUsed));
            clauses = clauses.subList(firstUsed, clauses.size());
            AstNode first = stripped.get(0);
            FlworExpr flwor = new FlworExpr(first.getToken().withType(XQueryParser.FLWOR), first.settings, stripped, orderBy);
            parentExpr.replaceChild(orderBy, flwor);
            if (debug != null) {
                debug.println(orderBy.exprInfo() + "moving first " + firstUsed + " clauses out of order by");
            }
            modified = true;
        }

        if (modified) {
            // The sublist is copied, because setClauses takes an ArrayList and the sublist is a
            // view of the old list.
            orderBy.setClauses(Lists.newArrayList(clauses));
        }

        if (firstUsed > 0) {
            // The parent is re-visited so that the new outer FLWOR is optimized as well.
            parentExpr.accept(this, null);
            return true;
        }
        return false;
    }

    /**
     * Checks the variables the clause binds, not the ones it references.
     */
    private boolean usesAnyVar(AstNode clause, Set<Variable> vars) {
        Set<Variable> defined = clause.getBoundVars();
        for (Variable var : defined) {
            if (vars.contains(var))
                return true;
        }
        return false;
    }

    private void addOrderSpec(OrderedFlworExpr orderBy, List<OrderSpec> specs, int i, AstNode spec) {
        // A path contributes its steps and a variable reference contributes no steps; any other
        // spec type adds nothing.
        if (spec.getType() == XQueryParser.PATH) {
            specs.add(OrderSpec.of(((PathNode) spec).getSteps(), orderBy.getOrderFlags()[i][0], orderBy.getOrderFlags()[i][1], orderBy.getCollators()[i]));
        } else if (spec.getType() == XQueryParser.VAR) {
            specs.add(OrderSpec.of(Collections.<PathStep2>emptyList(), orderBy.getOrderFlags()[i][0], orderBy.getOrderFlags()[i][1], orderBy.getCollators()[i]));
        }
    }

    /**
     * Looks through any number of nested type assertions; returns null if no path is found beneath
     * them.
     */
    private PathNode findPathExpr(AstNode expr) {
        if (expr.getType() == XQueryParser.PATH) {
            return (PathNode) expr;
        } else if (expr.getType() == XQueryParser.TREAT) {
            return findPathExpr(((TypeAssertExpr) expr).getChild());
        } else {
            return null;
        }
    }

    /**
     * Example: for $x/a/b the root $x is found through the path's root; returns null for anything
     * else.
     */
    private Variable orderVarOf(AstNode spec) {
        if (spec.getType() == XQueryParser.VAR) {
            return ((VariableRef3) spec).getVariable();
        } else if (spec.getType() == XQueryParser.PATH) {
            return orderVarOf(((PathNode) spec).getRoot());
        } else {
            return null;
        }
    }


    @Override
    public Object visit(GroupByClause node, Object data) {
        return visitGroupBy(node, (Void) data);
    }

    @Override
    public Object visit(OrderedFlworExpr node, Object data) {
        return visitOrderBy(node, (Void) data);
    }

    @Override
    public Object visit(FlworExpr node, Object data) {
        return visitFlwor(node, (Void) data);
    }

    @Override
    public Object combine(AstNode aNode, AstNode bNode, Object aData, Object bData) {
        return combine(aNode, bNode, (Void) aData, (Void) bData);
    }
}
