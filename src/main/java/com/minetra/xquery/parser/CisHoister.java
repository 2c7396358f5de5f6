package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.minetra.xquery.functions.BuiltinFunction;
import com.minetra.xquery.functions.FunctionRegistry;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/** Searches for context independent subexpressions inside loop expressions (for/flwor) and hoists them
 * out of the loop into a new variable.
 */
final class CisHoister extends ExprTreeVisitor<Void,Integer> {
    /**
     * Starts with '%', which is not allowed in an XML name, so generated names stay apart from
     * names written in a query.
     */
    static final String CONTEXT_INDEPENDENT_PREFIX = "%context_independent_subexpression";
    /**
     * Stack of scope nodes: the node at index d is where an expression whose deepest variable is
     * at depth d gets its new let. Each scope pushes an entry on entry and pops it on leaving.
     */
    private final ArrayList<AstNode> hoistedClauses = Lists.newArrayList();
    /**
     * Shared by all nodes; it keeps no state between calls.
     */
    private final MaxDepthCalculator depthCalculator = new MaxDepthCalculator();
    private final VariableContext symbolTable;
    private final ModuleExpr rootNode;
    /**
     * Numbers the generated variables so that each name and token text in one run is distinct.
     */
    private int varCounter = 0;

    /** Hoists any context-independent subexpressions out to the outermost expression where it is allowed */
    static void hoist(ModuleExpr root, VariableContext symbols) {
        // Traversal starts at depth 0.
        root.accept(new CisHoister(root, symbols), 0);
    }

    private CisHoister(ModuleExpr root, VariableContext symbols) {
        // The default result is null because this visitor returns Void.
        super(null);
        rootNode = root;
        symbolTable = symbols;
    }

    @Override
    protected Integer enter(AstNode node, Integer depth) {
        int maxDepth = node.accept(depthCalculator, null);
        // Hoist only when every variable the node uses is bound strictly outside the current
        // depth, so the value is the same on every iteration of the inner levels. Example: at
        // depth 2 inside two loops, an expression using only a depth-1 variable has maxDepth 1 and
        // moves to a let at entry 1.
        if (maxDepth < depth && isHoistable(node) && node.isConstant()) {
            // Context independent subexpression at depth i of hoistedClauses detected, move to clause i
            PrintWriter debug = node.settings.getDebugWriter(null, Settings.Type.QUERYPLAN_DEBUG);
            if (debug != null) {
                debug.println(node.exprInfo() + "moving context independent subexpression out of loop");
            }
            
            // The parent is read before createVariable hands the node to its new binding.
            AstNode insertionPoint = node.getParent();

            Variable var = createVariable(maxDepth, node);
            // The new variable lives at the level where it was placed, so expressions using it can
            // later be hoisted to that same level.
            var.setDepth(maxDepth);
            VariableRef3 reference = new VariableRef3(node.getToken().withType(XQueryParser.VAR),
                                                      node.settings,
                                                      var);
            insertionPoint.replaceChild(node, reference);
            // The node's subtree is then visited at the depth where the node now lives.
            return maxDepth;
        } else
            return depth;
    }

    @Override
    public Void visit(OrderedFlworExpr node, Integer data) {
        // All flwor kinds share the handling in visit(FlworExpr).
        return visit((FlworExpr) node, data);
    }
    
    @Override
    public Void visit(GroupByClause node, Integer data) {
        return visit((FlworExpr) node, data);
    }

    @Override
    public Void visit(FlworExpr node, Integer data) {
        // Enter new clause, all clause variables and constants are at this depth
        Integer newData = enter(node, data);
        // newData keeps the entry depth for the pops at the end; depth grows with each clause that
        // opens a level.
        int depth = newData;

        // Order flags are visited at the entry depth, before any clause has raised it.
        if (node.getType() == XQueryParser.ORDER) {
            OrderedFlworExpr order = (OrderedFlworExpr) node;
            for (AstNode flag : order.getOrderFlagExprs()) {
                if (flag != null)
                    flag.accept(this, depth);
            }
        }
        // First visit the binding variables to determine depths of each binding
        List<AstNode> clauses = node.getClauses();
        // Hoisting while visiting a clause can insert let clauses before it in this same list,
        // shifting it right. i skips by the number inserted so the next pass resumes after the
        // current clause. Example: current clause at 2, one let inserted, i becomes 3 and the next
        // pass reads 4.
        int cachedSize = clauses.size();
        for (int i = 0; i < cachedSize; ++i) {
            AstNode clause = clauses.get(i);
            if (clause instanceof SingleChildExpr)
                ((SingleChildExpr) clause).getChild().accept(this, depth);
            // Skip clauses that were inserted before the current one while visiting it
            int newSize = clauses.size();
            if (newSize > cachedSize) {
                i += newSize - cachedSize;
                cachedSize = newSize;
            }
            // Clauses of this type open a new level: they are pushed on the stack and their
            // variables get the raised depth. Other clauses keep the current depth.
            if (clause.getType() == XQueryParser.FOR) {
                hoistedClauses.add(clause);
                depth++;
            }
            // Set all bound variables to this depth (note previous depth when still in let clause)
            initialResult(clause, depth);
        }
        // Order specs, grouping specs and the tuple binder can use every clause variable, so they
        // are visited at the final depth.
        if (node.getType() == XQueryParser.ORDER) {
            initialResult(node, depth);
            OrderedFlworExpr order = (OrderedFlworExpr) node;
            for (AstNode spec : order.getOrderSpecs())
                spec.accept(this, depth);
            if (order.getTupleBinderClause() != null)
                order.getTupleBinderClause().accept(this, depth);
        }
        if (node.getType() == XQueryParser.GROUP) {
            initialResult(node, depth);
            GroupByClause group = (GroupByClause) node;
            for (AstNode spec : group.getGroupingSpecs())
                spec.accept(this, depth);
            if (group.getTupleBinderClause() != null)
                group.getTupleBinderClause().accept(this, depth);
        }
        node.getReturnClause().accept(this, depth);
        // Pop variables and go back up a level
        while (newData < depth) {
            depth--;
            hoistedClauses.remove(hoistedClauses.size() - 1);
        }
        return null;
    }

    @Override
    public Void visit(ForExpr node, Integer depth) {
        // This entry is the insertion point for expressions hoisted out of the loop body.
        hoistedClauses.add(node);
        Integer newDepth = enter(node, depth);
        // First visit inputs (must be done before the bound variables are set)
        node.getLeftOperand().accept(this, newDepth);
        // The range variable is bound only after the input was visited, so input expressions are
        // judged at the outer depth.
        initialResult(node, newDepth + 1);
        // Then visit the return expressions
        node.getRightOperand().accept(this, newDepth + 1);
        hoistedClauses.remove(hoistedClauses.size() - 1);
        return null;
    }

    @Override
    public Void visit(FunctionDeclaration node, Integer depth) {
        // External and inline functions are skipped entirely; no body is traversed.
        if (node.isExternal() || node.isInline())
            return null; // these functions are not relevant/valid for this
        hoistedClauses.add(node);
        Integer newDepth = enter(node, depth);
        // Parameters sit one level deeper, so expressions using them stay in the body while
        // constant ones move out.
        initialResult(node, newDepth + 1);
        node.getBody().accept(this, newDepth + 1);
        hoistedClauses.remove(hoistedClauses.size() - 1);
        return null;
    }

    /** Update variable depths */
    @Override
    public Void initialResult(AstNode node, Integer depth) {
        // Every variable bound by the node gets the given depth.
        for (Variable var : node.getBoundVars())
            var.setDepth(depth);
        return null;
    }

    /** Creates a new let variable above the clause at depth i, binds expr at it and returns the new variable */
    private Variable createVariable(int depth, AstNode expr) {
        // The node type at the target level decides the form: for the type checked here the
        // expression becomes a variable declaration added to the module; otherwise it becomes a
        // let clause.
        AstNode node = hoistedClauses.get(depth);
        if (node.getType() == XQueryParser.FUNCTION) {
            // The name is the prefix plus the counter, in the root module's namespace.
            Variable var = symbolTable.declareVariable(new QName(rootNode.label, CONTEXT_INDEPENDENT_PREFIX + (++varCounter)), false, true);
            var.incrementUseCount(); // a reference to it is created below
            XQToken token = expr.getToken().withType(XQueryParser.VARIABLE);
            token.setText("CIS vardecl " + varCounter);
            VariableDecl decl = new VariableDecl(token, expr.settings, var, expr, false);
            rootNode.addVariable(decl);
            return var;
        } else {
            Variable var = symbolTable.declareVariable(new QName(rootNode.label, CONTEXT_INDEPENDENT_PREFIX + (++varCounter)), false);
            var.incrementUseCount(); // a reference to it is created below
            XQToken token = expr.getToken().withType(XQueryParser.LET);
            token.setText("CIS let " + varCounter);
            VariableRef2 newClause = new VariableRef2(token, expr.settings, false, var, expr);
    
            // When the entry is a binding clause, the let goes right before it in its flwor, so it
            // is evaluated once per iteration of the outer levels only.
            if (node instanceof BindingClause) {
                // Insert new let clause to the flwor expression from which the for clause at index i comes
                FlworExpr parent = (FlworExpr) node.getParent();
                parent.insertClauseBefore(newClause, node);
            } else {
                // Surround the node with a new flwor expression and use the let clause as the binding clause
                AstNode parent = node.getParent();
                ArrayList<AstNode> clauses = com.google.common.collect.Lists.newArrayList(newClause);
                FlworExpr flwor = new FlworExpr(expr.getToken().withType(XQueryParser.FLWOR), expr.settings, clauses, node);
                parent.replaceChild(node, flwor);
            }
            return var;
        }
    }

    /** Returns true if the expression may be hoisted */
    private boolean isHoistable(AstNode node) {
        if (!node.isConstant())
            return false; // Depends on variables/context
        // Only the node types listed are hoisted; any other type stays in place even when
        // constant.
        switch (node.getType()) {
            case XQueryParser.DIV:
            case XQueryParser.IDIV:
            case XQueryParser.MINUS:
            case XQueryParser.MOD:
            case XQueryParser.PATH:
            case XQueryParser.PLUS:
            case XQueryParser.STAR:
                return true;

            case XQueryParser.FUNCTION_CALL: {
                FunctionCallNode call = (FunctionCallNode) node;
                BuiltinFunction builtinFunction = call.getFunctionDefinition().getBuiltinFunction();
                // Calls to doc and collection are never hoisted; every other constant function
                // call is.
                if (builtinFunction == FunctionRegistry.docFunction || builtinFunction == FunctionRegistry.collectionFunction) {
                    return false;
                }
                return true;
            }

            default:
                return false;
        }
    }

    @Override
    public Void combine(AstNode parent, AstNode node, Void leftResult, Void rightResult) {
        // There is nothing to combine because the results are Void.
        return null;
    }

    /** Calculate the maximum depth of any variable that this expression depends on. If not using any variable
     * the depth is 0.
     */
    private static class MaxDepthCalculator extends ExprTreeVisitor<Integer,Void> {
        public MaxDepthCalculator() {
            // 0 is the result for nodes that use no variable.
            super(0);
        }

        @Override
        public Integer visit(VariableRef3 node, Void data) {
            return node.getVariable().getDepth();
        }

        @Override
        public Integer visit(VariableTupleExpr node, Void data) {
            // The maximum over the tuple's variables; 0 when there are none.
            int maxDepth = 0;
            for (Variable var : node.getTupleVariables()) {
                if (var.getDepth() > maxDepth)
                    maxDepth = var.getDepth();
            }
            return maxDepth;
        }

        @Override
        public Integer combine(AstNode parent, AstNode node, Integer leftResult, Integer rightResult) {
            // The depth of a subtree is the deepest depth among its parts.
            return (leftResult > rightResult) ? leftResult : rightResult;
        }
    }
}
