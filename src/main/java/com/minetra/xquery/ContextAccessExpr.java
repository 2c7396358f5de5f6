/*
 * Evaluates the context item: the context node is read from the query context and turned into a
 * result. Library children get a RootsResult and any other node goes through ConstantResult.
 */
package com.minetra.xquery;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.context.XQueryContext;

public class ContextAccessExpr extends XQueryExpr
{
	 public ContextAccessExpr(ExprInfo info)
	 {
            super(info);
         }

    @Override
    public XQueryResult createResult(XQueryContext context, boolean ordered)
    {
        // The node is read on each createResult call, so the result follows the context that is
        // current at evaluation time.
        DomNode contextNode = context.getContextNode();

        // A missing context node raises XPDY0002 instead of yielding an empty sequence.
        if (contextNode == null)
            throw new MinetraXQueryErrorException(info, "XPDY0002", "Context item undefined");
        else if (contextNode instanceof DomBasicLibraryChild)
            return new RootsResult(info, context, ordered, (DomBasicLibraryChild)contextNode);
        else
            return ConstantResult.createResult(info, context, contextNode);
    }

    @Override
    public SequenceType getType() {
        // The context access expression always returns an item*
        return SequenceType.create((short) 502, null, (short) 0, (short) 1);
    }

    @Override public String getElementName() {
        // ExpressionTreeVisitor uses this name as the element tag in the query plan.
        return "context-access";
    }
}
