/*
 * Represents the empty sequence: evaluate returns a new EmptyResult without reading the context,
 * and getCount reports 0 without building a result. The declared sequence type is built from
 * MinetraXQueryValueIf.ANY_TYPE.
 */
package com.minetra.xquery;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.context.QueryContext2;

/** This expression always delivers an empty sequence.
 */
public class EmptyExpr extends XQueryExpr
{
    public EmptyExpr(ExprInfo info)
    {
        super(info);
    }

    @Override public SequenceType getSequenceType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.ANY_TYPE, (short) 4);
    }

    @Override public ResultSequence evaluate(QueryContext2 context, boolean ordered)
    {
        return new EmptyResult(exprInfo, context);
    }

    @Override public long getCount(QueryContext2 context)
    {
        return 0;
    }

	@Override public String getElementName()
	{
		return "empty-sequence";
	}
}
