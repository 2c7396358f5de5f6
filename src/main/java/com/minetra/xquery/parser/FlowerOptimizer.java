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

/** Optimizes FLWOR expressions */
final class FlowerOptimizer extends PreOrderWalker<Void, Void> {

    /** Initialize FlowerOptimizer */
    public FlowerOptimizer() {
        super(null);
    }

    /** {@inheritDoc} */
    @Override
    public Void combine(XQueryAST aNode, XQueryAST bNode, Void a, Void b) {
        // This walker only rewrites the tree in place, so there is never a result to combine.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Void visitFlwor(FlworAST node, Void data) {
        PrintWriter debug = node.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
        // Flatten nested FLWOR return clauses into this FLWOR
        while (node.getReturnClause().getType() == 108) {
            // Repeats while the return clause is type 108, cast to FlworAST: after one nested
            // FLWOR is absorbed, its return clause may be another. Three nested single-clause
            // FLWORs collapse into one with three clauses.
            FlworAST otherFlwor = (FlworAST) node.getReturnClause();
            node.addClauses(otherFlwor.getClauses());
            node.setReturnClause(otherFlwor.getReturnClause());
        }

        // On removal the return clause was already walked and this node is detached, so its
        // children must not be walked again.
        if (optimizeOrRemoveFlwor(node, debug, false)) {
            return null; // don't handle children itself
        }
        return super.visitFlwor(node, data);
    }

    /**
     * Optimizes or removes this FLWOR-like node.
     * @param node FLWOR-like node
     * @param debug Stream to print debugging on
     * @param hasTupleBinderClause True if the node has a tuple binder clause and may not be removed
     * @return true if the FLWOR was removed
     */
    private boolean optimizeOrRemoveFlwor(FlworAST node, PrintWriter debug, boolean hasTupleBinderClause) {
        // remove unused let clauses and move let and where clauses
        //   to the left where possible
        for (int i = 1; i < node.getClauses().size(); i++) {
            // Index 0 is never visited because the first clause cannot move further left. The list
            // shrinks on removal and reorders on moves, so its size is re-read on every pass.
            XQueryAST clause = node.getClause(i);
            if (clause instanceof UnaryAST && !((UnaryAST) clause).getExpr().mayMove()) {
                continue; // Clause does not support variable moving
            }
            if (clause.getType() == 164
                    && ((LetClauseAST) clause).getVariable().getUseCount() == 0
            ) {
                node.removeClauses(i, i+1);
                if (debug != null) {
                    debug.println(clause.createInfo() + "removing unused let clause ($"
                            + ((LetClauseAST)clause).getVariable().getName()
                            + ")");
                }
            } else if (clause.getType() == 290
                    || clause.getType() == 164
            ) {
                // Always move where and let clauses as far left as possible
                // Calculate where we can move this clause to
                Set<Variable> usedVars = clause.getUsedVariables();

                // Find the nearest preceding clause defining a used variable
                int k = i - 1;
                // If no preceding clause defines a used variable, k ends at -1 and becomes 0.
                // Example: [for $a, for $b, let $c := $a] with i = 2: clause 1 does not define $a,
                // clause 0 does, so k becomes 1 and the let moves between the two for clauses.
                while (k >= 0 && !clauseDefinesVar(node.getClause(k), usedVars)) {
                    --k;
                }
                ++k; // Move to position right after the defining clause
                // Skip where clauses
                while (k < i && node.getClause(k).getType() == 290) {
                    // Stepping over where clauses keeps those already placed ahead of the moved
                    // clause.
                    ++k;
                }
                if (k < i) {
                    node.moveClause(i, k);
                    if (debug != null) {
                        debug.println(clause.createInfo() + "moving FLWOR clause #"
                                + (i+1) + " to position "
                                + (k+1));
                    }
                }
            }
        }

        // remove FLWOR if it is not needed
        if (!hasTupleBinderClause && node.getClauses().size() == 0) {
            // Replace this expression by its return clause
            node.getParent().replaceChild(node, node.getReturnClause());
            if (debug != null) {
                debug.println(node.createInfo() + "all FLWOR clauses are unused, FLWOR removed");
            }

            // Recurse into return clause, which is now a direct child
            node.getReturnClause().accept(this, null);
            // Returning true tells callers the return clause has already been walked in its new
            // place.
            return true;
        }

        // Now merge where clause into preceding for clause
        Iterator<XQueryAST> clauseIterator = node.getClauseIterator();
        if (clauseIterator.hasNext()) {
            // current trails next by one clause. Each where clause right after a type 111 clause
            // is merged into it, then the clause after it is checked, so several consecutive where
            // clauses can merge into one for.
            XQueryAST current = clauseIterator.next();
            while (clauseIterator.hasNext()) {
                XQueryAST next = clauseIterator.next();

                // Merge where clauses into predecessor for
                while (current.getType() == 111
                        && next.getType() == 290
                ) {
                    // cancel if the for clause uses its position variable
                    ForClauseAST forClause = (ForClauseAST) current;
                    // A used position variable counts items before filtering; filtering inside the
                    // path would change those positions, so merging stops.
                    if (forClause.getPositionVariable() != null
                        && forClause.getPositionVariable().getUseCount() > 0
                    ) {
                        // Stop trying to merge further where clauses.
                        break;
                    }

                    // merge where clause into for clause
                    if (mergeWhereClauseIntoFor(forClause, (WhereClauseAST) next)) {
                        // remove() drops the element last returned by next(), the merged where
                        // clause; a where clause that failed to merge stays in place.
                        clauseIterator.remove();
                    }
                    if (!clauseIterator.hasNext()) {
                        break;
                    }

                    // Get clause after the where clause
                    next = clauseIterator.next();
                }
                current = next;
            }
        }

        return false;
    }

    /** Merges where clause into for clause
     * @param forClause to merge in a where clause
     * @param whereClause to merge in
     * @return true if merge was successful
     */
    private boolean mergeWhereClauseIntoFor(ForClauseAST forClause, WhereClauseAST whereClause) {
        // First see if we can apply the merge
        if (forClause.getScoreVariable() != null
                && whereClause.usesVariables(Collections.singleton(forClause.getScoreVariable()))
        ) {
            // Where clause uses score variable.
            // Cannot move where clause.
            return false;
        }

        XQueryAST in;

        // Merge where in path step for clause
        in = forClause.getExpr();
        // One treat-as wrapper is looked through; a path inside it receives the predicate while
        // the treat-as stays in the for clause.
        if (in.getType() == 267) {
            in = ((TreatAsAST)in).getExpr();
        }
        // The new path is rooted at the original for expression, including any treat-as, and
        // starts with no steps.
        if (in.getType() != 205) {
            // for clause expression is not a path expression, we wrap it
            //  into a path expression without steps instead.
            ArrayList<PathPartAST> clauses = Lists.newArrayList();
            in = new PathExprAST(in.getToken().withType(205),
                    in.settings, forClause.getExpr(), clauses);
            forClause.setExpr(in);
        }
        // in is type 205 here, either found above or just built.
        PathExprAST pext = (PathExprAST) in;

        // Build predicate
        PathPredicateAST predicate = new PathPredicateAST(
                whereClause.getToken().withType(211),
                whereClause.settings,
                new Variable(ParserBase.CONTEXT_ITEM_QN, true, false),
                new Variable(ParserBase.CONTEXT_POSITION_QN, true, false),
                new Variable(ParserBase.CONTEXT_SIZE_QN, true, false),
                whereClause.getExpr());
        // Only a last predicate carrying this mark is merged into below, so later where clauses
        // can join this one.
        predicate.setAlwaysBoolean(true);

        // Replace the variables with those from the predicate by default
        // If the last step in pext is a predicate and that is boolean,
        //  we will replace with its variables instead.

        HashMap<Variable, Variable> vars = Maps.newHashMapWithExpectedSize(2);
        // At least usecount must be the same for clause variables and
        //  the new predicate.
        predicate.getItemVariable().setUseCount(forClause.getItemVariable().getUseCount());
        // The position variable may be null; the null key put into vars below is allowed by
        // HashMap.
        if (forClause.getPositionVariable() != null) {
            predicate.getPositionVariable().setUseCount(forClause.getPositionVariable().getUseCount());
        }
        // vars maps the for clause variables to the predicate's context variables;
        // replaceVariables substitutes them in the where expression.
        vars.put(forClause.getItemVariable(), predicate.getItemVariable());
        vars.put(forClause.getPositionVariable(), predicate.getPositionVariable());

        if (pext.getSteps().size() > 0) {
            PathPartAST lastStep = pext.getSteps().get(pext.getSteps().size()-1);
            if (lastStep.isPredicate()) {
                PathPredicateAST lastPredicate = (PathPredicateAST) lastStep;
                if (lastPredicate.isAlwaysBoolean()) {
                    // Merge predicate into existing predicate
                    vars.put(forClause.getItemVariable(), lastPredicate.getItemVariable());
                    vars.put(forClause.getPositionVariable(), lastPredicate.getPositionVariable());

                    // Type 9 is cast to AndAST. Appending keeps one flat conjunction: a and b plus
                    // c gives and(a, b, c), not a nested and.
                    if (lastPredicate.getExpr().getType() == 9) {
                        // As the existing expression is an and,
                        //  we reuse and by adding to it.
                        ((AndAST) lastPredicate.getExpr()).addChild(predicate.getExpr());
                    } else {
                        // Add and for the first time.
                        lastPredicate.setExpr(new AndAST(whereClause.getToken().withType(9),
                                whereClause.settings,
                                Lists.<XQueryAST>newArrayList(
                                        lastPredicate.getExpr(),
                                        predicate.getExpr())));
                    }

                    // Now adjust the variables
                    predicate.getExpr().replaceVariables(vars);
                    return true;
                }
            }
        }

        predicate.getExpr().replaceVariables(vars);

        // We could not merge into predicate; add it to the path.
        pext.addStep(predicate);
        return true;
    }

    @Override
    public Void visitGroupBy(GroupByAST groupBy, Void data) {
        PrintWriter debug = groupBy.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
        if (!optimizeOrRemoveFlwor(groupBy, debug, groupBy.getTupleBinderClause() != null)) {
            return super.visitGroupBy(groupBy, data);
        }
        return null;
    }

    @Override
    public Void visitOrderBy(OrderByAST orderBy, Void data) {
        boolean hasTupleBinderClause = orderBy.getTupleBinderClause() != null;

        PrintWriter debug = orderBy.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);

        if (optimizeOrRemoveFlwor(orderBy, debug, hasTupleBinderClause)) {
            return super.visitOrderBy(orderBy, data);
        }

        // Only tried without a tuple binder clause. A true result means the rewritten tree was
        // already walked, so orderBy must not be walked again.
        if (!hasTupleBinderClause && splitOrRemoveOrderBy(orderBy, debug)) {
            return null; // splitOrRemoveOrderBy already visited the rewritten tree
        }

        ExprInfo info = orderBy.createInfo();

        // ------- Optimize the ordering expression itself
        if (orderBy.isStable()) {
            if (debug != null) {
                debug.println(info + "Cannot optimize stable order by");
            }
            return super.visitOrderBy(orderBy, data);
        }

        // Find variable being used
        Variable orderVar = rootVar(orderBy.getOrderSpecs().get(0));
        if (orderVar == null) {
            return super.visitOrderBy(orderBy, data);
        }

        if (orderBy.getOrderFlagExprs().get(0) != null) {
            // Use of a flag expr for the first order key, bail out
            if (debug != null) {
                debug.println(info + "Cannot optimize ascending if (...)");
            }
            return super.visitOrderBy(orderBy, data);
        }

        ForClauseAST theClause = null;
        boolean scoreOrder = false;
        List<XQueryAST> clauses = orderBy.getClauses();

        // Locate index of for clause we can optimize; may require moving
        //  clauses. declaredVars collects the variables defined by the
        //  preceding clauses.
        Set<Variable> declaredVars = Sets.newHashSet();

        // declaredVars gathers variables of all clauses before the matching one.
        for (int i = 0; i < clauses.size(); i++) {
            XQueryAST clause = clauses.get(i);
            if (clause.getType() == 111) {
                ForClauseAST forClause = (ForClauseAST) clause;
                if (forClause.getItemVariable() == orderVar) {
                    theClause = forClause;
                } else if (forClause.getScoreVariable() == orderVar) {
                    theClause = forClause;
                    scoreOrder = true;
                    // Score ordering still orders the item sequence, so later specs are matched
                    // against the item variable.
                    orderVar = forClause.getItemVariable();
                } else {
                    // Not the for clause we're looking for
                    declaredVars.addAll(clause.getDefinedVariables());
                    continue; // to next clause
                }

                // Check we can move path to initial sequence
                if (clause.usesVariables(declaredVars)) {
                    if (debug != null) {
                        debug.println(info + "Order by not on first for clause, cannot optimize.");
                    }
                    return super.visitOrderBy(orderBy, data);
                }

                // Possibly move for clause
                if (i > 0) {
                    if (!clause.mayMove()) {
                        if (debug != null) {
                            debug.println(clause.createInfo() + "Order by clause not first, and cannot move clause.");
                        }
                        return super.visitOrderBy(orderBy, data);
                    }

                    if (debug != null) {
                        debug.println(clause.createInfo() + "Order by not on first for clause, moving clause #"
                            + (i+1) + " to first place.");
                    }
                    // Moving the clause first makes its sequence the outermost iteration, so its
                    // path order gives the primary tuple order. The checks above ensured it uses
                    // no variable from preceding clauses.
                    orderBy.moveClause(i, 0);
                }
                break;
            } else {
                declaredVars.addAll(clause.getDefinedVariables());
            }
        }

        if (theClause == null) {
            if (debug != null) {
                debug.println(info + "Order by on variable not declared by for clause in FLWOR, cannot optimize.");
            }
            return super.visitOrderBy(orderBy, data);
        }


        // Note: position variable prevents pushing order by into path
        if (theClause.getPositionVariable() != null
                && theClause.getPositionVariable().getUseCount() > 0
        ) {
            // for clause with position var
            if (debug != null) {
                debug.println(info + "For clause has position variable, cannot optimize order by.");
            }
            return super.visitOrderBy(orderBy, data);
        }

        // See if we can find a PathAST for the for clause
        PathExprAST thePath = getPath(theClause.getExpr());

        // getPath looks through any chain of treat-as wrappers; any other expression gives null.
        if (thePath == null) {
            return super.visitOrderBy(orderBy, data);
        }


        // We found a FOR clause and order by expression we can handle properly

        // Generate a set of orderInfos for the path as relative order by
        //  expressions, which we can use as an initial step in the ordering
        //  full ordering.

        List<PathOrderInfo> orderInfos = Lists.newArrayListWithCapacity(
                orderBy.getOrderSpecs().size());

        int i = 0;
        // Score order needs the first spec to be a plain variable reference; a path from the score
        // variable is left unoptimized.
        if (scoreOrder) {
            // if "order by $score" we make score approximately the path order
            if (orderBy.getOrderSpecs().get(i).getType() != 284) {
                // Score order only on a plain variable reference
                return super.visitOrderBy(orderBy, data);
            }
            // Only the first flag of the pair is passed for score order; pathOrder also gets the
            // second flag and the collator.
            orderInfos.add(PathOrderInfo.scoreOrder(orderBy.getOrderFlags()[i][0]));
        } else {
            addOrderInfo(orderBy, orderInfos, i, orderBy.getOrderSpecs().get(i));
        }

        // Continue to see if there are other order by expressions
        //  that we can handle.
        for (++i; i < orderBy.getOrderSpecs().size(); ++i) {
            // Keys are taken in order and the scan stops at the first unusable key, because a
            // later key only breaks ties of all earlier ones. For order by $x/a, $y, $x/b only
            // $x/a is pushed.
            XQueryAST spec = orderBy.getOrderSpecs().get(i);
            if(orderBy.getOrderFlagExprs().get(i) != null) {
                // ascending if (..) modifier, we can't handle
                break;
            }

            // Only order specs rooted at the same variable can be added
            Variable orderVar2 = rootVar(spec);
            if (orderVar2 == orderVar) {
                // This is a valid order by term for us
                addOrderInfo(orderBy, orderInfos, i, spec);
            } else {
                break; // The loop over i
            }
        }

        // orderInfos holds at least the entry for index 0 here.
        thePath.setOrderInfos(orderInfos);

        // Continue recursion here
        return super.visitOrderBy(orderBy, data);
    }
    
    /** Tries to split the full FLWOR expression inside the <code>order by</code>
     * clause into the part that is still used in the ordering and the part that
     * is not used and hence can be moved out of the ordering.
     * @param orderBy Ordering to modify if possible
     * @param debug Print information about rewrite to the stream
     * @return true if the rewritten tree has already been visited
     */
    private boolean splitOrRemoveOrderBy(OrderByAST orderBy, PrintWriter debug) {
        HashSet<Variable> varsInOrderBy = Sets.newHashSet();

        // Flag expressions count as well, since they also decide the ordering.
        for (XQueryAST orderSpec : orderBy.getOrderSpecs()) {
            VariableWalkers.collectUsedVariables(orderSpec, varsInOrderBy);
        }
        for (XQueryAST orderFlagExpr : orderBy.getOrderFlagExprs()) {
            if (orderFlagExpr != null) {
                VariableWalkers.collectUsedVariables(orderFlagExpr, varsInOrderBy);
            }
        }

        int firstUsed = 0;
        List<XQueryAST> clauses = orderBy.getClauses();
        // Skip leading clauses up to the first for clause or clause of type 292
        for (; firstUsed < clauses.size(); firstUsed++) {
            XQueryAST clause = clauses.get(firstUsed);
            if (clause.getType() == 111
                    || clause.getType() == 292
            ) {
                break;
            }
        }
        
        // Find the last where clause or clause defining a variable used in the ordering
        int lastUsed = clauses.size();
        // Scanning back, lastUsed stops after the last where clause or clause defining an ordering
        // variable. Example: [let $a, for $x, for $y, let $z] ordered by $x gives firstUsed 1 and
        // lastUsed 2: the order by keeps [for $x], its return becomes a FLWOR of [for $y, let $z],
        // and a FLWOR of [let $a] wraps it.
        for (; lastUsed > firstUsed; lastUsed--) {
            XQueryAST clause = clauses.get(lastUsed-1);
            if (clause.getType() == 290 || clauseDefinesVar(clause, varsInOrderBy)) {
                break;
            }
        }

        XQueryAST parentExpr = orderBy.getParent();

        // Equal bounds mean all clauses go into one unordered FLWOR.
        if (firstUsed == lastUsed) {
            // No clause defines a variable used in the order by.
            // We turn the order by into an unordered FLWOR expression.
            FlworAST flwor = new FlworAST(clauses.get(0).getToken().withType(108), clauses.get(0).settings,
                    Lists.newArrayList(clauses),
                    orderBy.getReturnClause());
            
            // Surround FLWOR with UNORDERED
            UnorderedAST unordered = new UnorderedAST(orderBy.getToken().withType(277), orderBy.settings, flwor); 
            if (debug != null) {
                debug.println(orderBy.createInfo() + "WARNING: order by is constant, "
                    + "replacing with unordered FLWOR expression"
                    + " (this is probably an error in the query)");
            }

            parentExpr.replaceChild(orderBy, unordered);
            // The replacement is walked here, so the caller must not walk orderBy.
            unordered.accept(this, null);
            return true;
        }


        boolean modified = false;

        // The tail is split first: it leaves indices below lastUsed unchanged, so firstUsed still
        // marks the same clause for the head split.
        if (lastUsed < clauses.size()) {
            ArrayList<XQueryAST> stripped = Lists.newArrayList(clauses.subList(lastUsed, clauses.size()));
            // remove stripped items from orderBy, creating a FLWOR for them
            //  as return clause.
            clauses = clauses.subList(0, lastUsed);
            XQueryAST first = stripped.get(0);
            FlworAST flwor = new FlworAST(first.getToken().withType(108), first.settings, stripped, orderBy.getReturnClause()); 
            orderBy.setReturnClause(flwor);

            if (debug != null) {
                debug.println(orderBy.createInfo() + "moving last "
                        + stripped.size()
                        + " clauses out of order by");
            }
            modified = true;
        }
        if (firstUsed > 0) {
            ArrayList<XQueryAST> stripped = Lists.newArrayList(clauses.subList(0, firstUsed));
            // remove stripped items from orderBy, creating a FLWOR for them
            //  that wraps the order by.
            clauses = clauses.subList(firstUsed, clauses.size());
            XQueryAST first = stripped.get(0);
            FlworAST flwor = new FlworAST(first.getToken().withType(108), first.settings, stripped, orderBy); 
            parentExpr.replaceChild(orderBy, flwor);
            if (debug != null) {
                debug.println(orderBy.createInfo() + "moving first "
                        + firstUsed
                        + " clauses out of order by");
            }
            modified = true;
        }

        if (modified) {
            // A fresh list is made because clauses may be a subList view of the list being
            // replaced.
            orderBy.setClauses(Lists.newArrayList(clauses));
        }

        // The new outer FLWOR has not been walked yet; walking the original parent reaches it and
        // the order by inside it.
        if (firstUsed > 0) {
            // A FLWOR expression was inserted into the tree; 
            // the order by is now inside the FLWOR return clause
            // So we recurse over its parent
            parentExpr.accept(this, null);
            return true;
        }

        // false means orderBy stays in place and the caller goes on optimizing it.
        return false;
    }

    /**
     * True if the clause defines any variable in vars; an empty vars set never matches.
     */
    private boolean clauseDefinesVar(XQueryAST clause, Set<Variable> vars) {
        Set<Variable> defined = clause.getDefinedVariables();
        for (Variable var: defined) {
            if (vars.contains(var)) {
                return true;
            }
        }
        return false;
    }

    private void addOrderInfo(OrderByAST orderBy, List<PathOrderInfo> specs,
            int i, XQueryAST spec
            ) {
        // Callers only pass specs whose rootVar is non-null, so one of these two branches always
        // adds an entry. A plain variable gets an empty step list, so the items themselves are
        // compared.
        if (spec.getType() == 205) {
            specs.add(PathOrderInfo.pathOrder(((PathExprAST)spec).getSteps(),
                    orderBy.getOrderFlags()[i][0],
                    orderBy.getOrderFlags()[i][1],
                    orderBy.getCollators()[i]));
        } else if (spec.getType() == 284) {
            specs.add(PathOrderInfo.pathOrder(Collections.<PathPartAST>emptyList(),
                    orderBy.getOrderFlags()[i][0],
                    orderBy.getOrderFlags()[i][1],
                    orderBy.getCollators()[i]));
        }
    }

    /**
     * @param expr Expression to match
     * @return The path expression, or null if there is none
     */
    private PathExprAST getPath(XQueryAST expr) {
        if (expr.getType() == 205) {
            return (PathExprAST) expr;
        } else if (expr.getType() == 267) {
            return getPath(((TreatAsAST) expr).getExpr());
        }
        return null;
    }

    private Variable rootVar(XQueryAST spec) {
        // $x/a/b yields $x; a path whose root is not a variable reference yields null.
        if (spec.getType() == 284) {
            return ((VariableAST)spec).getVariable();
        } else if (spec.getType() == 205) {
            return rootVar(((PathExprAST)spec).getRoot());
        } else {
            return null;
        } 
    }
}
