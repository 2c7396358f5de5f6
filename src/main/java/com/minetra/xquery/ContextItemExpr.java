package com.minetra.xquery;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Evaluates to the current context item.
 */
public class ContextItemExpr extends XQueryExpr {

    public ContextItemExpr(ExprInfo info) {
        super(info);
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        DomNode contextNode = context.getContextNode();
        // Without a context node the expression fails with XPDY0002.
        if (contextNode == null) {
            throw new MinetraXQueryErrorException(exprInfo, "XPDY0002", "Context item undefined");
        } else if (contextNode instanceof DomBasicLibraryChild) {
            // DomBasicLibraryChild nodes are wrapped in a node sequence that honours the ordered flag; any
            // other node becomes a single-item result.
            return new NodeTreeIterator(exprInfo, context, ordered, false, (DomBasicLibraryChild) contextNode);
        }
        else {
            return ConstantResult.create(exprInfo, context, contextNode);
        }
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.create(XQueryValueIf.NODE, null, (short) 0, (short) 1);
    }

    @Override
    public String getElementName() {
        return "context-access";
    }

}
