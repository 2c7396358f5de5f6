/*
 * Resolves the XQuery context item "." to a result sequence. It first looks for an external
 * parameter named "%." in the query context, allowing at most one item. Only when that yields
 * nothing does it fall back to the context node, raising XPDY0002 if that is also missing.
 * Library-child nodes are returned through a NodeTreeIterator. Other values become a single
 * constant item, with objects that are not XQueryValues converted by AtomicValue2.fromObject.
 */
package com.minetra.xquery;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_5_11.AtomicValue2;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class ContextItemExpr2 extends XQueryExpr
{

    /**
     * Creates a new Context Item expression
     * @param info expression info for tracing
     */
    public ContextItemExpr2(ExprInfo info)
    {
        super(info);
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean preserveOrder)
    {
        Iterator<?> params = context.getParam(new QName("%."));
        Object contextItem = null;
        if (params != null)
        {
            if (params.hasNext())
            {
                contextItem = params.next();
                if (params.hasNext())
                {
                    // A bound parameter with two or more items is rejected with XPTY0004 after
                    // reading only the second item.
                    throw new MinetraXQueryErrorException(null, "XPTY0004", "The context item cannot consist of a sequence with multiple items");
                }
            }
        }
        // An unbound or empty parameter leaves contextItem null, so the context node from the
        // query context is used instead.
        if (contextItem != null)
        {
            if (contextItem instanceof DomBasicLibraryChild)
            {
                return new NodeTreeIterator(exprInfo, context, preserveOrder, false, (DomBasicLibraryChild) contextItem);
            }
            else
            {
                XQueryValue value = (contextItem instanceof XQueryValue ? (XQueryValue) contextItem : AtomicValue2.fromObject(contextItem, context));
                return ConstantResult.create(exprInfo, context, value);
            }
        }
        else
        {
            DomNode contextNode = context.getContextNode();
            if (contextNode == null)
            {
                throw new MinetraXQueryErrorException(exprInfo, "XPDY0002", "Context item undefined");
            }
            else if (contextNode instanceof DomBasicLibraryChild)
            {
                return new NodeTreeIterator(exprInfo, context, preserveOrder, false, (DomBasicLibraryChild) contextNode);
            }
            else
            {
                // A context node that is not a DomBasicLibraryChild is returned as a single constant item
                // rather than a node tree iterator.
                return ConstantResult.create(exprInfo, context, contextNode);
            }
        }
    }

    @Override
    public SequenceType getSequenceType()
    {
        // Declares the static type as node kind, with the bounds 0 and 1 passed to
        // SequenceType.create.
        return SequenceType.create(XQueryValueIf.NODE, null, (short) 0, (short) 1);
    }

    @Override
    public String getElementName()
    {
        return "context-access";
    }

}
