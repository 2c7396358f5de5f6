/*
 * Builds a new node from a single string argument by delegating to the creation document held in
 * the evaluation context. The node is created with both boolean flags set to true and is returned
 * as the result.
 */
package com.minetra.xquery.functions;

import com.minetra.xDB_10_5_13.ItemValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.ExprContext;

public class CreateDocumentFunction extends AbstractFunction
{
    public CreateDocumentFunction()
    {
    }
        
    @Override
    public boolean acceptsArgumentCount(int nargs) { return nargs == 1; }

    @Override
    public ItemValue evaluate(ExprInfo info, ExprContext context, ItemValue[] args) {
        // The argument is reduced to its string value first, and only that string is passed on.
        return context.getCreationDocument().createNode(args[0].getStringValue(), true, true);
    }
    
    @Override
    public SequenceType getResultType()
    {
        return SequenceType.NODE;
    }
    
    /**
     * A fresh one-element array is built on every call, whatever argc is.
     */
    @Override
	public SequenceType[] getArgumentTypes(int argc)
    {
        return new SequenceType[]  {SequenceType.nodeType((short) 502, (short) 3)};
    }

}
