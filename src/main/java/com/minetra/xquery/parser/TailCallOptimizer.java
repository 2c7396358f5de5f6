package com.minetra.xquery.parser;

import java.io.PrintWriter;

/**
 * This tail call optimizer marks function calls that are placed in tail position
 * of a function body for later compilation as tail calls.
 *
 */
public class TailCallOptimizer extends PreOrderWalker<Void,Void> {

    public TailCallOptimizer() {
        super(null);
    }

    @Override
    public Void combine(XQueryAST aNode, XQueryAST bNode, Void a, Void b) {
        return null;
    }

    @Override
    public Void visitFunctionDecl(FunctionDeclAST node, Void data) {
        // A function without a body has nothing to mark.
        if (node.getBody() != null) {
            markTailRecursions(node.getBody());
        }
        return null;
    }

    /**
     * 
     * @param expr
     * @return true if all calls in tail position of the expression could be marked, false otherwise
     */
    private boolean markTailRecursions(XQueryAST expr) {
        // Expressions are chosen by raw token type codes and then cast to their AST class, so each
        // code must belong to that class.
        if (expr.getType() == 138) {
            IfThenElseAST ite = (IfThenElseAST) expr;
            // we can perform tail recursion on both subexpressions,
            // but cannot recurse on the test expression itself.
            // If we cannot perform tail recursion on one of the subparts,
            // we also cannot perform on the whole if-then-else expression.
            boolean result = markTailRecursions(ite.getThenClause());
            // &= rather than && so the else branch is still marked when the then branch fails.
            result &= markTailRecursions(ite.getElseClause());
            return result;
        }
        else if (expr.getType() == 108) {
            FlworAST flwor = (FlworAST) expr;
            // we cannot tail recurse variable bindings (the let clause)
            // or random expressions at the where clause
            return markTailRecursions(flwor.getReturnClause());
        }
        else if (expr.getType() == 104) {
            return walkSequenceFromRight((SequenceAST)expr);
        }
        else if (expr.getType() == 128) {
            FunctionCallAST funCall = (FunctionCallAST)expr;
            if (funCall.isBuiltin()) {
                // a builtin call itself is not recursive, so always return true
                return true;
            }
            // mark the call to the user function for tail call optimization
            funCall.tailCallable = true;
            // tattle what we just did
            PrintWriter debugStream = expr.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
            if (debugStream != null) {
                debugStream.println(expr.createInfo() + "Marking call to " + funCall.userFunction
                        + " for tail recursion");
            }
            return true;
        }
        // Any other expression cannot be marked, which also stops a sequence walk at this point.
        return false;
    }

    /**
     * a sequence needs special handling in tail call.
     * Its children are marked from right to left, stopping at the
     * first child that cannot be marked.
     * @param seq
     * @return true if all children could be marked, false otherwise
     */
    private boolean walkSequenceFromRight(SequenceAST seq) {
        // Walks from the last child backwards and stops at the first failure. For (f(), 1, g()), g
        // is marked, 1 fails, and f stays unmarked.
        for (int i = (seq.getChildren().size() - 1);
                        i >= 0;
                        --i) {
            if(!markTailRecursions(seq.getChildren().get(i))) {
                return false;
            }
        }
        return true;
    }


    @Override
    public Void visitQuery(QueryAST node, Void data) {
        // Only function declarations are walked; the query body itself is never marked.
        for (FunctionDeclAST fun : node.getFunctions()) {
            fun.accept(this, data);
        }
        return null;
    }

    @Override
    public Void visitModule(ModuleAST node, Void data) {
        for (FunctionDeclAST fun : node.getFunctions()) {
            fun.accept(this, data);
        }
        return null;
    }

}
