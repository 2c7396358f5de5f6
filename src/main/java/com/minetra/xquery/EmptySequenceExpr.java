/*
 * Each evaluation returns a fresh EmptyResult. getCount answers zero directly, without creating a
 * result sequence.
 */
package com.minetra.xquery;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.context.QueryContext2;

/**
 * Expression that evaluates to an empty sequence.
 */
public class EmptySequenceExpr extends XQueryExpr
{
    /**
     * Constructor
     * @param info information about the current expression
     */
    public EmptySequenceExpr(ExprInfo info)
    {
        super(info);
    }

    @Override
    public SequenceType getSequenceType()
    {
        // Reports ANY_TYPE with occurrence code 4 as the static type.
        return SequenceType.atomicType(MinetraXQueryValueIf.ANY_TYPE, (short) 4);
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean preserveOrder)
    {
        return new EmptyResult(exprInfo, context);
    }

    @Override
    public long getCount(QueryContext2 context)
    {
        return 0;
    }

    @Override
    public String getElementName()
    {
        return "empty-sequence";
    }
}
