/*
 * Walks the AST, tracking how deeply each bound variable is nested. Subexpressions that reference
 * only shallower variables are replaced with a reference to a new variable bound at that shallower
 * level. Depth starts at 0. Function bodies, VariableBindingExpr right operands and FLWOR clauses
 * of type 111 each open one more level and push their node on ancestors, so ancestors.get(d) is
 * the node in front of which a binding for level d is placed. markVarDepths stamps bound variables
 * with their level, MaxDepthCalculator reads those stamps back, and createBinding inserts the new
 * binding.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.minetra.xDB_10_3_0.FunctionRegistry;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Loop invariant hoisting.
 * <p/>
 * Moves context independent subexpressions out of loops into let clauses, or into
 * prolog variable declarations when the enclosing loop is a function body.
 */
final class LoopInvariantHoister extends VisitorBase<Void, Integer> {
    /**
     * Stack of the nodes that opened each nesting level. Each visit method that pushes also pops
     * before returning.
     */
    private final ArrayList<AstNode2> ancestors = Lists.newArrayList();
    private final MaxDepthCalculator maxDepthCalc = new MaxDepthCalculator();
    private final SymbolTable symbols;
    /**
     * Numbers the generated variables, so each hoisted expression gets a distinct name within one
     * run.
     */
    private int counter;
    private final Prolog root;

    static void hoistInvariants(Prolog root, SymbolTable symbols) {
        // A fresh instance is used per call, so counter and ancestors start empty, and the root is
        // visited at depth 0.
        root.accept(new LoopInvariantHoister(root, symbols), 0);
    }

    private LoopInvariantHoister(Prolog root, SymbolTable symbols) {
        super(null);
        this.root = root;
        this.symbols = symbols;
    }

    @Override
    protected Integer visit(AstNode2 node, Integer depth) {
        // maxDepth is the deepest level among the variables this node references, or 0 when it
        // references none.
        int maxDepth = node.accept(maxDepthCalc, null);
        // Hoisting needs the node to depend on nothing bound at the current level. For example, at
        // depth 2 a node reading only a depth-1 variable gets maxDepth 1 and is bound at level 1,
        // while a node reading a depth-2 variable stays where it is.
        if (maxDepth < depth && isHoistable(node) && node.isContextIndependent()) {
            PrintWriter debug = node.settings.getDebugWriter(null, Settings.Type.QUERYPLAN_DEBUG);
            if (debug != null) {
                debug.println(node.toExprInfo() + "moving context independent subexpression out of loop");
            }
            // The parent is captured before the node is handed to the new binding.
            AstNode2 insertionPoint = node.getParent();
            Variable var = createBinding(maxDepth, node);
            // The new variable lives at maxDepth, so later references to it count at that level
            // rather than the current one.
            var.setDepth(maxDepth);
            VariableRefExpr2 reference = new VariableRefExpr2(node.getToken().withType(284), node.settings, var);
            insertionPoint.replaceChild(node, reference);
            // Returning maxDepth lets a caller whose own node was just hoisted continue its
            // children at the level that node now sits in.
            return maxDepth;
        }
        return depth;
    }

    @Override
    public Void visit(OrderByExpr node, Integer data) {
        // OrderByExpr is handled as a FLWOR, and the type checks below pick up its extra parts.
        return visit((FlworExpr)node, data);
    }

    @Override
    public Void visit(FlworExpr node, Integer data1) {
        // data is the level after a possible hoist of the whole FLWOR, and depth then grows as
        // clauses open new levels.
        final Integer data = visit((AstNode2)node, data1);
        int depth = data;

        // visit the order flag expressions before the clauses
        if (node.getType() == 196) {
            // The cast relies on type 196 being an OrderByExpr. Flag slots that are null are
            // skipped, and the rest run at the FLWOR's own level.
            OrderByExpr order = (OrderByExpr)node;
            for (AstNode2 flag : order.getOrderFlagExprs()) {
                if (flag != null) {
                    flag.accept(this, depth);
                }
            }
        }

        List<AstNode2> clauses = node.getClauses();
        int cachedSize = clauses.size();
        // Indexing by position rather than with an iterator, because visiting a child can insert
        // clauses into this very list.
        for (int i = 0; i < cachedSize; i++) {
            AstNode2 clause = clauses.get(i);
            if (clause instanceof SingleChildExpr)
                ((SingleChildExpr)clause).getChild().accept(this, depth);
            // visiting the child might insert new clauses before this one;
            // skip past them so they are not visited again
            int newSize = clauses.size();
            // For instance, at i = 2 with 5 clauses, one inserted let makes 6. i becomes 3, where
            // the current clause now sits, and the loop then moves on to 4.
            if (newSize > cachedSize) {
                i += (newSize - cachedSize);
                cachedSize = newSize;
            }
            // A clause of type 111 opens a level. Its variables, stamped after the increment, sit
            // one deeper than its own expression, which was already visited at the previous depth.
            if (clause.getType() == 111) {
                ancestors.add(clause);
                depth++;
            }
            markVarDepths(clause, depth);
        }

        if (node.getType() == 196) {
            OrderByExpr order = (OrderByExpr)node;
            // Order specs, and grouping specs below, run at the innermost level, after every
            // clause has stamped its variables.
            for (AstNode2 spec : order.getOrderSpecs()) {
                spec.accept(this, depth);
            }
        }

        if (node.getType() == 132) {
            GroupByClause order = (GroupByClause)node;
            for (AstNode2 spec : order.getGroupingSpecs()) {
                spec.accept(this, depth);
            }
        }

        node.getReturnClause().accept(this, depth);
        // Pops exactly the levels this FLWOR pushed, one for each increment of depth above data.
        for (; data < depth; depth--) {
            ancestors.remove(ancestors.size() - 1);
        }
        return null;
    }

    @Override
    public Void visit(VariableBindingExpr node, Integer data1) {
        // Pushed first so that its right operand, visited one level deeper, can place bindings in
        // front of this node.
        ancestors.add(node);
        final Integer data = visit((AstNode2)node, data1);
        // The left operand is outside the new scope and stays at the current level. The bound
        // variables get data + 1 before the right operand is walked.
        node.getLeft().accept(this, data);
        markVarDepths(node, data + 1);
        node.getRight().accept(this, data + 1);
        ancestors.remove(ancestors.size() - 1);
        return null;
    }

    @Override
    public Void visit(FunctionDeclaration node, Integer data1) {
        // External and inline functions are skipped entirely, so nothing inside them is hoisted by
        // this pass.
        if (node.isExternal() || node.isInline()) {
            return null;
        }
        ancestors.add(node);
        final Integer data = visit((AstNode2)node, data1);
        // Parameters sit at level data + 1. For a function visited at level 0, a body expression
        // using no parameters gets maxDepth 0 and is bound through this node, which then sits at
        // ancestors index 0.
        markVarDepths(node, data + 1);
        node.getBody().accept(this, data + 1);
        ancestors.remove(ancestors.size() - 1);
        return null;
    }


    public @Override Void markVarDepths(AstNode2 node, Integer data) {
        // Stamps each variable bound by node with its level, which MaxDepthCalculator later reads
        // back from references.
        for (Variable var : node.getVariables()) {
            var.setDepth(data);
        }
        return null;
    }

    private Variable createBinding(int depth, AstNode2 expr) {
        // The ancestor that opened level depth + 1 decides where the new binding goes.
        AstNode2 node = ancestors.get(depth);
        // An ancestor of type 127 gets a prolog variable declaration appended to the root instead
        // of a let clause.
        if (node.getType() == 127) {
            // counter is pre-incremented, so the first generated name ends in 1, matching the
            // token text CIS vardecl 1.
            Variable var = symbols.declare(new QName(root.moduleNamespace, "%context_independent_subexpression" + ++counter), false, true);
            var.markUsed();
            XQToken token = expr.getToken().withType(285);
            token.setText("CIS vardecl " + counter);
            VariableDecl decl = new VariableDecl(token, expr.settings, var, expr, false);
            root.addVariable(decl);
            return var;
        }
        Variable var = symbols.declare(new QName(root.moduleNamespace, "%context_independent_subexpression" + ++counter), false);
        var.markUsed();
        XQToken token = expr.getToken().withType(164);
        token.setText("CIS let " + counter);
        BoundVariableExpr newClause = new BoundVariableExpr(token, expr.settings, false, var, expr);
        // A Marker ancestor is a clause of an existing FLWOR, so the let is inserted right before
        // it. Any other ancestor is wrapped in a new FLWOR whose only clause is the let and whose
        // return is that ancestor.
        if (node instanceof Marker) {
            FlworExpr parent = (FlworExpr) node.getParent();
            parent.insertClauseBefore(newClause, node);
        } else {
            AstNode2 parent = node.getParent();
            ArrayList<AstNode2> clauses = Lists.newArrayList(new AstNode2[]{newClause});
            FlworExpr flwor = new FlworExpr(expr.getToken().withType(108), expr.settings, clauses, node);
            parent.replaceChild(node, flwor);
        }
        return var;
    }

    private boolean isHoistable(AstNode2 node) {
        if (!node.isContextIndependent())
            return false;
        switch (node.getType()) {
            // Type 128 is cast to FunctionCallExpr. Calls to the registry's doc and collection
            // functions stay in place, while other calls fall through and are hoistable.
            case 128:
                FunctionCallExpr call = (FunctionCallExpr) node;
                if (call.builtinFunction == FunctionRegistry.docFunction || call.builtinFunction == FunctionRegistry.collectionFunction) {
                    return false;
                }
                // fall through
            case 71:
            case 137:
            case 170:
            case 171:
            case 205:
            case 208:
            case 250:
                return true;
            // Any other node type is never hoisted, even when it is context independent.
            default:
                return false;
        }
    }

    @Override
    public Void combine(AstNode2 parent, AstNode2 node, Void data1, Void data2) {
        return null;
    }

    /**
     * Returns the deepest variable level referenced anywhere under a node. A variable reference
     * gives its variable's depth, a tuple binder gives the largest depth among its bound
     * variables, and combine keeps the larger of two results. Nodes without variables yield the
     * default 0.
     */
    private static class MaxDepthCalculator extends VisitorBase<Integer, Void> {
        public MaxDepthCalculator() {
            super(0);
        }

        @Override
        public Integer visit(VariableRefExpr2 node, Void data) {
            return node.getVariable().getDepth();
        }

        @Override
        public Integer visit(TupleBinder node, Void data) {
            int maxDepth = 0;
            for(Variable var : node.getBoundVariables()) {
                if (var.getDepth() > maxDepth)
                    maxDepth = var.getDepth();
            }
            return maxDepth;
        }

        @Override
        public Integer combine(AstNode2 parent, AstNode2 node, Integer leftDepth, Integer rightDepth) {
            return leftDepth > rightDepth ? leftDepth : rightDepth;
        }
    }
}
