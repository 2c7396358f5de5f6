/*
 * Visits each function declaration and walks its body only along paths in tail position: both
 * branches of an if, a FLWOR's return clause, the items of a sequence, and function calls. Every
 * user-function call that is reached sets tail-callable on its FunctionDefinition. combine returns
 * null because the walk collects no result; it only sets flags.
 */
package com.minetra.xquery.parser;

import java.util.List;

import com.minetra.xquery.functions.FunctionDefinition;

/**
 * Marks the calls of user functions that stand in tail position of a function body, so that
 * AstToExprCompiler compiles them as tail calls (FunctionDefinition.isTailCallable).
 */
class TailRecursionMarker extends ExprTreeVisitor<Void, Void>
{
    TailRecursionMarker()
    {
        super(null);
    }

    @Override
    public Void combine(AstNode parent, AstNode child, Void result, Void childResult)
    {
        return null;
    }

    @Override
    public Void visit(FunctionDeclaration expr, Void param)
    {
        if (expr.getBody() != null)
        {
            // A declaration with a null body is left untouched.
            markTailCalls(expr.getBody());
        }
        return null;
    }

    /**
     * @return true if every call in tail position of expr could be marked
     */
    private boolean markTailCalls(AstNode expr)
    {
        if (expr instanceof IfNode)
        {
            // both branches are in tail position, the condition is not
            IfNode ite = (IfNode) expr;
            boolean result = markTailCalls(ite.getThenClause());
            // The non-short-circuit &= walks and marks the else branch even when the then branch
            // holds something that cannot be marked.
            result &= markTailCalls(ite.getElseClause());
            return result;
        }
        if (expr instanceof FlworExpr)
        {
            // only the return clause is in tail position
            return markTailCalls(((FlworExpr) expr).getReturnClause());
        }
        if (expr instanceof SequenceExpr2)
        {
            // from the last item backwards, up to the first that cannot be marked
            List<AstNode> items = ((SequenceExpr2) expr).getChildren();
            for (int i = items.size() - 1; i >= 0; --i)
            {
                if (!markTailCalls(items.get(i)))
                {
                    return false;
                }
            }
            return true;
        }
        if (expr instanceof FunctionCallExpr)
        {
            // The flag is set on the call's FunctionDefinition, not on the call node.
            FunctionDefinition fd = ((FunctionCallExpr) expr).getDefinition();
            // a builtin call is not recursive
            if (fd.getUserFunction() != null)
            {
                fd.setTailCallable(true);
            }
            return true;
        }
        // Any other kind of expression ends the walk here and reports false, which also stops the
        // sequence loop above.
        return false;
    }
}
