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

/** Optimizes FLWOR expressions: removes unused let clauses, moves clauses forward,
 * merges where clauses into preceding for clauses and pushes order specs into
 * the path expression of a for clause.
 */

final class FlworOptimizer extends VisitorBase<Void, Void> {

    public FlworOptimizer() {
        super(null);
    }

    /**
     * Pair visits yield nothing; this visitor rewrites the tree in place and always returns null.
     */
    @Override
    public Void visitPair(AstNode2 a, AstNode2 b, Void aData, Void bData) {
        return null;
    }

    /** Merges nested FLWOR return clauses into this FLWOR and optimizes its clauses. */
    @Override
    public Void visitFlwor(FlworExpr n, Void data) {
        // The writer is null unless query plan debugging is on, so every debug line is guarded.
        PrintWriter debug = n.getExprSettings().getDebugWriter(null, Settings.Type.QUERYPLAN_DEBUG);
        // combine a FLWOR returned by this FLWOR with this one
        while (n.getReturnClause().getType() == 108) {
            // Loops because the adopted return clause may itself be a type 108 FlworExpr, so three
            // nested FLWORs flatten into one clause list. Inner clauses go after this FLWOR's own
            // clauses, keeping the binding order.
            FlworExpr returnFlwor = (FlworExpr) n.getReturnClause();
            n.addClauses(returnFlwor.getClauses());
            n.setReturnClause(returnFlwor.getReturnClause());
        }

        // When the FLWOR was removed, its return clause has already been visited, so the children
        // are not visited again.
        boolean finished = optimizeFlworClauses(n, debug, false);
        if (finished)
            return null;
        return super.visitFlwor(n, data);
    }

    /** Optimizes the clauses of a FLWOR or tuple stream clause:
     *  - removes unused let clauses,
     *  - moves clauses forward past clauses that declare none of their variables,
     *  - removes a FLWOR that has no clauses left,
     *  - merges where clauses into the preceding for clause.
     *
     * @return true if we eliminated the flwor.
     */
    private boolean optimizeFlworClauses(FlworExpr n, PrintWriter debug, boolean inTupleStream) {
        // early cleanup: remove unused let clauses except first
        for(int i=1; i<n.getClauses().size(); i++) {
            // The index starts at 1: the first clause is never removed or moved. After a removal,
            // i is not decremented.
            AstNode2 clause = n.getClause(i);


            // only clauses whose expression can be moved are considered
            if (clause instanceof SingleChildExpr && !((SingleChildExpr)clause).getExpr().isMovable())
                continue;

            if (clause.getType() == 164 && ((BoundVariableExpr) clause).getVariable().getUseCount() == 0) {
                // remove the unused clause
                n.removeClauses(i, i + 1);
                if (debug != null) {
                    debug.println(clause.getInfo() + "removing unused let clause ($" + ((BoundVariableExpr) clause).getVariable().getName() + ")");
                }
            } else if (clause.getType() == 290 || clause.getType() == 164) {
                // find the earliest position before i that follows every clause declaring
                // a variable used by this clause
                int j = i - 1;
                // Scan back to the nearest clause that declares a variable this clause uses; j + 1
                // is the first position after it. Example with [for $a, for $b, where $a = 1] and
                // i = 2: the scan stops at j = 0, and the clause is moved to position 1, before
                // 'for $b'.
                Set<Variable> vars = clause.getUsedVariables();
                while (j>=0) {
                    AstNode2 prevClause = n.getClause(j);
                    if (usesAnyVariable(prevClause, vars))
                        break;
                    j--;
                }
                j++;
                // Step past type 290 clauses already there, so a moved clause never lands in front
                // of them.
                while (j< i) {
                    AstNode2 prevClause = n.getClause(j);
                    if (prevClause.getType()!= 290) {
                        break;
                    }
                    j++;
                }
                // moveClause asserts from > to, which this guard ensures.
                if (j<i) {
                    n.moveClause(i,j);
                    if (debug != null) {
                        debug.println(clause.getInfo() + "moving FLWOR clause #" + (i + 1) +
                                " to position "+(j+1));
                    }
                }
            }
        }


        // if there are no more for clauses/etc, remove this flwor, and replace it with the return clause
        if (!inTupleStream && n.getClauses().size() == 0) {
            // The return clause takes the FLWOR's place in the parent. It is visited here because
            // super.visitFlwor is not called.
            n.getParent().replaceChild(n, n.getReturnClause());
            if (debug != null) {
                debug.println(n.getInfo() + "all FLWOR clauses are unused, FLWOR removed");
            }
            n.getReturnClause().accept(this, null);
            return true;
        }


        // Walk over successive pairs of clauses. While 'first' is a for clause, every where
        // clause directly following it is merged into it and removed from the list.
        Iterator<AstNode2> it = n.clauseIterator();
        // No clauses, so nothing to merge.
        if (!it.hasNext()) {
            return false;
        }
        AstNode2 first = it.next();

        while(it.hasNext()) {
            AstNode2 second;
            // While 'first' is a ForClause (type 111) and 'second' a WhereClause (type 290), merge
            // them.
            for (second = it.next(); first.getType() == 111 && second.getType() == 290; second = it.next()) {
                ForClause forClause = (ForClause)first;
                // A used position variable blocks merging: filtering inside the path would
                // renumber the positions it counts.
                if (forClause.getPositionVariable() != null &&
                        forClause.getPositionVariable().getUseCount() > 0) {
                    break;
                }
                // When the merge fails, the where clause stays and the next clause is paired with
                // the same for clause.
                if (moveWhereIntoFor(forClause, (WhereClause)second)) {
                    // moved successfully, remove second operation
                    it.remove();
                }
                // Stops before the loop update calls it.next() with no element left, which would
                // throw.
                if (!it.hasNext())
                    break;
            }
            // 'second' may be a where clause just removed from the list; its type is not 111, so
            // it never starts a merge.
            first = second;
        }
        return false;
    }

    /*
    for $i in /book[2]
    where $i
    ===>>>>>

    for $i in /book[2][$i]
     */

    /** Try to move the where clause into the for clause: if the for-clause itself
     * is a path expression, then we just add a predicate step.
     */
    private boolean moveWhereIntoFor(ForClause first, WhereClause second) {

        // if the for-clause assigns a score variable, and the where clause
        // uses that score variable, then we cannot move the where clause
        if (first.getScoreVariable() != null && second.usesVariables(Collections.singleton(first.getScoreVariable())))
            return false;

        // make sure the for clause is a path expression
        AstNode2 in = first.getExpr();
        // A type 267 NodeWrapper is unwrapped to reach a path expression inside it.
        if (in.getType() == 267)
            in = ((NodeWrapper)in).getExpr();
        if (in.getType()!=205) {
            // create a new path expression
            ArrayList<PathStep2> clauses = Lists.newArrayList();
            in = new PathExpr(in.getToken().withType(205), in.settings, first.getExpr(), clauses);
            // The new PathExpr has no steps, and its root is the whole original for expression,
            // including any wrapper.
            first.setExpr(in);
        }

        // the where condition becomes a predicate of this path expression;
        // the for clause's variables in the condition are replaced with the predicate's variables
        PathExpr pext = (PathExpr)in;
        // Fresh context item, position and size variables for the predicate. The caller has
        // already ruled out a used position variable.
        PredicateStep predicate = new PredicateStep(second.getToken().withType(211), second.settings,
                new Variable(ContextVariables.CONTEXT_ITEM_NAME, true, false),
                new Variable(ContextVariables.POSITION_NAME, true, false),
                new Variable(ContextVariables.SIZE_NAME, true, false),
                second.getExpr());
        // Only predicates marked always-boolean are later extended with 'and' below.
        predicate.setAlwaysBoolean(true);
        // now create a mapping from original variables to new variables
        HashMap<Variable, Variable> vars = Maps.newHashMapWithExpectedSize(2);
        // Use counts are copied so later unused-variable checks on the new variables see the same
        // usage as the old ones.
        predicate.getItemVariable().setUseCount(first.getItemVariable().getUseCount());
        if (first.getPositionVariable() != null)
            predicate.getPositionVariable().setUseCount(first.getPositionVariable().getUseCount());
        vars.put(first.getItemVariable(), predicate.getItemVariable());
        vars.put(first.getPositionVariable(), predicate.getPositionVariable());
        if (pext.getSteps().size()>0) {
            PathStep2 lastStep = pext.getSteps().get(pext.getSteps().size()-1);
            if (lastStep.isPredicate()) {
                PredicateStep lastPredicate = (PredicateStep)lastStep;
                // if the last step is a boolean predicate, combine both conditions with 'and'
                // instead of adding another predicate step
                if (lastPredicate.isAlwaysBoolean()) {
                    // The condition ends up inside the existing predicate, so the for clause's
                    // variables map to that predicate's variables instead.
                    vars.put(first.getItemVariable(), lastPredicate.getItemVariable());
                    vars.put(first.getPositionVariable(), lastPredicate.getPositionVariable());
                    // An existing type 9 AndExpr is extended rather than nested. Example: a
                    // predicate [a and b] merged with c becomes [a and b and c].
                    if (lastPredicate.getExpr().getType() == 9) {
                        ((AndExpr)lastPredicate.getExpr()).addOperand(predicate.getExpr());
                    } else {
                        lastPredicate.setExpr(new AndExpr(second.getToken().withType(9), second.settings,
                                Lists.newArrayList(lastPredicate.getExpr(), predicate.getExpr())));
                    }
                    // Variables are replaced only after the mapping is final, in both branches.
                    predicate.getExpr().replaceVariables(vars);
                    return true;
                }
            }
        }
        predicate.getExpr().replaceVariables(vars);
        pext.addStep(predicate);
        return true;
    }

    @Override
    public Void visitGroupBy(GroupByClause n, Void data) {
        PrintWriter debug = n.getExprSettings().getDebugWriter(null, Settings.Type.QUERYPLAN_DEBUG);
        // With a tuple binder the clause list is treated as a tuple stream, so an empty list does
        // not remove the node.
        boolean res = optimizeFlworClauses(n, debug, n.getTupleBinderClause() != null);
        if (!res)
            return super.visitGroupBy(n, data);
        else
            return null;
    }

    @Override
    public Void visitOrderBy(OrderByExpr n, Void data) {
        // Order-by nodes with a tuple binder are never split and never removed when empty.
        boolean inTupleStream = n.getTupleBinderClause() != null;
        PrintWriter debug = n.getExprSettings().getDebugWriter(null, Settings.Type.QUERYPLAN_DEBUG);

        boolean finished = optimizeFlworClauses(n, debug, inTupleStream);
        if (finished) {
            return super.visitOrderBy(n, data);
        }

        if (!inTupleStream) {
            // move leading and trailing clauses that do not affect the order out of the order by
            finished = splitOrderByClauses(n, debug);
            // Splitting has already re-visited the new parent, which reaches this node, so stop
            // here.
            if (finished)
                return null;
        }


        // push the order specs into the path expression of the for clause that declares the order variable
        ExprInfo info = n.getInfo();
        // A stable order by is left as it is.
        if (n.isStable()) {
            if (debug != null) {
                debug.println(info + "Cannot optimize stable order by");
            }
            return super.visitOrderBy(n, data);
        }

        // Only the first order spec picks the variable. It must be a variable reference or a path
        // rooted at one, otherwise nothing is pushed.
        Variable v = orderVariableOf(n.getOrderSpecs().get(0));
        if (v == null)
            return super.visitOrderBy(n, data);

        // An order flag expression on the first spec blocks the optimization.
        if (n.getOrderFlagExprs().get(0) != null) {
            if (debug != null)
                debug.println(info + "Cannot optimize ascending if (...)");
            return super.visitOrderBy(n, data);
        }

        ForClause theClause = null;
        // v must be declared by a for clause.

        boolean scoreOrder = false;
        List<AstNode2> clauses = n.getClauses();

        // Variables of earlier clauses that do not bind v. The chosen clause must not use
        // them, or moving it first would break that dependency.
        Set<Variable> declaredVars = Sets.newHashSet();

        for(int i=0; i<clauses.size(); i++) {
            AstNode2 clause = clauses.get(i);
            if (clause.getType() == 111) {
                ForClause forClause = (ForClause)clause;
                if (forClause.getItemVariable() == v) {
                    theClause = forClause;
                } else if (forClause.getScoreVariable() == v) {
                    theClause = forClause;
                    scoreOrder = true;
                    // Ordering by score: v becomes the item variable, so later specs must be
                    // rooted at the item variable.
                    v = forClause.getItemVariable();
                } else {
                    declaredVars.addAll(clause.getDeclaredVariables());
                    continue;
                }

                // we cannot optimize if we move around another for clause.
                if (clause.usesVariables(declaredVars)) {
                    if (debug != null) {
                        debug.println(info + "Order by not on first for clause, cannot optimize.");
                    }
                    return super.visitOrderBy(n, data);
                }


                if (i>0) {
                    // if we are not the first clause, move this for clause to the beginning of the list,
                    // provided it can be moved

                    if (!clause.isMovable()) {
                        if (debug != null) {
                            debug.println(clause.getInfo() + "Order by clause not first, and cannot move clause.");
                        }
                        return super.visitOrderBy(n, data);
                    } else {
                        if (debug != null) {
                            debug.println(clause.getInfo() + "Order by not on first for clause, moving clause #" + (i + 1) +
                                    " to first place.");
                        }
                        // The clause moves to the front so its path order becomes the outer
                        // iteration order.
                        n.moveClause(i, 0);
                    }
                }
                // Only the first for clause that binds v is considered.
                break;
            } else {
                declaredVars.addAll(clause.getDeclaredVariables());
            }
        }

        if (theClause == null) {
            if (debug!=null) {
                debug.println(info + "Order by on variable not declared by for clause in FLWOR, cannot optimize.");
            }
            return super.visitOrderBy(n, data);
        }
        // Sorting inside the path would change the positions a used position variable counts.
        if (theClause.getPositionVariable() != null && theClause.getPositionVariable().getUseCount() > 0) {
            if (debug != null) {
                debug.println(info + "For clause has position variable, cannot optimize order by.");
            }
            return super.visitOrderBy(n, data);
        }

        // Returns null unless the expression is a path, possibly inside type 267 wrappers.
        PathExpr thePath = asPathExpr(theClause.getExpr());
        if (thePath == null) {
            return super.visitOrderBy(n, data);
        }

        // add the order specs to the path expression
        List<OrderSpec> orderInfos = Lists.newArrayListWithCapacity(n.getOrderSpecs().size());

        if (scoreOrder) {
            // Score order is pushed only when the first spec is a plain variable reference (type
            // 284); only its first flag is used.
            if (n.getOrderSpecs().get(0).getType() != 284)
                return super.visitOrderBy(n, data);
            orderInfos.add(OrderSpec.emptyOrder(n.getOrderFlags()[0][0]));
        } else {
            addOrderSpec(n, orderInfos, 0, n.getOrderSpecs().get(0));
        }


        for(int i=1;i<n.getOrderSpecs().size(); i++) {
            AstNode2 orderSpec = n.getOrderSpecs().get(i);
            // Specs are added in order until the first one that has a flag expression or is rooted
            // at another variable. Example: 'order by $x/name, $y, $x/age' pushes only $x/name.
            if (n.getOrderFlagExprs().get(i)!=null || orderVariableOf(orderSpec) != v)
                break;

            // we have multiple order specs eg
            // for $x in /bla order by $x/name, $x/age
            addOrderSpec(n, orderInfos, i, orderSpec);
        }

        thePath.setOrderInfos(orderInfos);
        return super.visitOrderBy(n, data);
    }
    /** Split 'n' into an inner flwor (if any) without order, followed by the order by and whatever is remaining.
     * @return true if code actually changes */
    private boolean splitOrderByClauses(OrderByExpr n, PrintWriter debug) {
        // collect the variables used by the order specs
        HashSet<Variable> vars = Sets.newHashSet();
        // Variables from the order specs and their non-null flag expressions.
        for (AstNode2 orderSpec : n.getOrderSpecs()) {
            VariableUsage.collectVariables(orderSpec, vars);
        }
        for (AstNode2 orderFlagExpr : n.getOrderFlagExprs()) {
            if (orderFlagExpr != null)
                VariableUsage.collectVariables(orderFlagExpr, vars);
        }


        // start becomes the index of the first clause of type 111 or 292, or the list size if none
        // exists.
        int start = 0;
        List<AstNode2> clauses = n.getClauses();
        while (start < clauses.size()) {
            AstNode2 clause = clauses.get(start);
            // leading clauses up to the first for clause (or type 292 clause) can move out
            if (clause.getType() == 111 || clause.getType() == 292)
                break;
            start++;
        }

        // end moves back over trailing clauses, stopping at a type 290 clause or a clause that
        // declares an order variable.
        int end = clauses.size();
        // skip trailing clauses that declare none of the order variables
        while (end > start) {
            AstNode2 clause = clauses.get(end-1);
            if (clause.getType() == 290 || usesAnyVariable(clause, vars))
                break;
            end--;
        }

        AstNode2 parentExpr = n.getParent();
        // The list is not empty here, because optimizeFlworClauses has already removed an empty
        // order by outside a tuple stream.
        if (start==end) {
            // no clause affects the order: replace by an unordered FLWOR
            FlworExpr inner = new FlworExpr(clauses.get(0).getToken().withType(108),
                    clauses.get(0).settings, Lists.newArrayList(clauses), n.getReturnClause());
            UnorderedExpr unorderedInner = new UnorderedExpr(n.getToken().withType(277), n.settings, inner);
            if (debug!=null) {
                debug.println(n.getInfo()+"WARNING: order by is constant, replacing with unordered FLWOR expression" +
                        " (this is probably an error in the query)");
            }
            parentExpr.replaceChild(n, unorderedInner);
            // The new node is visited directly, since the caller stops visiting n.
            unorderedInner.accept(this, null);
            return true;
        }

        boolean modifiedClauses = false;
        // Trailing clauses are split first, while end still indexes the full list; splitting the
        // leading part first would shift it.
        if (end < clauses.size()) {
            ArrayList<AstNode2> newInner = Lists.newArrayList(clauses.subList(end, clauses.size()));
            clauses = clauses.subList(0, end);
            AstNode2 firstClause = newInner.get(0);
            FlworExpr inner = new FlworExpr(firstClause.getToken().withType(108),
                    firstClause.settings, newInner, n.getReturnClause());
            // n's return clause becomes an inner FLWOR holding the trailing clauses and the old
            // return clause.
            n.setReturnClause(inner);
            if (debug != null)
                debug.println(n.getInfo() + "moving last " + newInner.size() +
                        " clauses out of order by");
            modifiedClauses = true;
        }

        if (start > 0) {
            ArrayList<AstNode2> newInner = Lists.newArrayList(clauses.subList(0, start));
            clauses = clauses.subList(start, clauses.size());
            AstNode2 firstClause = newInner.get(0);
            FlworExpr inner = new FlworExpr(firstClause.getToken().withType(108),
                    firstClause.settings, newInner, n);
            // The outer FLWOR holds the leading clauses and returns n. parentExpr was read before
            // n was re-parented.
            parentExpr.replaceChild(n, inner);
            if (debug != null) {
                debug.println(n.getInfo() + "moving first " + start + " clauses out of order by");
            }
            modifiedClauses = true;
        }

        if (modifiedClauses) {
            // start < end here, so setClauses gets the non-empty list it asserts.
            n.setClauses(Lists.newArrayList(clauses));
        }
        // Returns true only when leading clauses were moved out; after a trailing-only split the
        // caller goes on optimizing n.
        if (start>0) {
            parentExpr.accept(this, null);
            return true;
        }
        return false;
    }

    /**
     * Checks the clause's declared variables, not the ones it uses: true when the clause binds any
     * variable in vars.
     */
    private boolean usesAnyVariable(AstNode2 clause, Set<Variable> vars) {
        Set<Variable> s = clause.getDeclaredVariables();
        for (Variable n : s) {
            if (vars.contains(n))
                return true;
        }
        return false;
    }

    private void addOrderSpec(OrderByExpr orderBy, List<OrderSpec> specs, int i, AstNode2 orderSpec) {
        // A path (type 205) adds its steps; a variable reference (type 284) adds an empty step
        // list. Any other type adds nothing.
        if (orderSpec.getType() == 205) {
            specs.add(OrderSpec.create(((PathExpr)orderSpec).getSteps(), orderBy.getOrderFlags()[i][0], orderBy.getOrderFlags()[i][1], orderBy.getCollations()[i]));
        } else if (orderSpec.getType() == 284) {
            specs.add(OrderSpec.create(Collections.<PathStep2>emptyList(), orderBy.getOrderFlags()[i][0], orderBy.getOrderFlags()[i][1], orderBy.getCollations()[i]));
        }
    }

    private PathExpr asPathExpr(AstNode2 expr) {
        // Unwraps any number of nested type 267 wrappers; null for any other type.
        if (expr.getType() == 205) {
            return ((PathExpr)expr);
        } else if (expr.getType() == 267) {
            return asPathExpr(((NodeWrapper)expr).getExpr());
        } else {
            return null;
        }
    }

    /** If expr is a reference, return that variable, if it is a path expr, check its root. */
    private Variable orderVariableOf(AstNode2 orderSpec) {
        // Paths are resolved through their root, so $x/name/first yields $x.
        if (orderSpec.getType() == 284) {
            return ((VariableRefExpr2)orderSpec).getVariable();
        } else if (orderSpec.getType()==205) {
            return orderVariableOf(((PathExpr)orderSpec).getRoot());
        }
        return null;
    }
}
