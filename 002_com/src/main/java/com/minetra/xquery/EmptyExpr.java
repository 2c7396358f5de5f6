package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;

/** This expression always delivers an empty sequence.
 */
public class EmptyExpr extends XQueryExpr
{
    public EmptyExpr(ExprInfo info)
    {
        super(info);
    }

    @Override public SequenceType getType() {
        return SequenceType.atomicType((short) 350, (short) 4);
    }

    @Override public XQueryResult createResult(XQueryContext context, boolean ordered)
    {
        return new EmptyResult(info, context);
    }

    /**
     * The count is answered directly, without creating a result.
     */
    @Override public long getCount(XQueryContext context)
    {
        return 0;
    }

	@Override public String getElementName()
	{
		return "empty-sequence";
	}
}
