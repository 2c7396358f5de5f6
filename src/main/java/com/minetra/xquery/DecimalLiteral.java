/*
 * Literal expression for an xs:decimal. The lexical text is parsed once into a DecimalValue at
 * construction, and each evaluation returns that same value as a one-item constant sequence, typed
 * statically as a single decimal.
 */
package com.minetra.xquery;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.DecimalValue;
import com.minetra.xquery.context.QueryContext2;

public class DecimalLiteral extends XQueryExpr
{
    private DecimalValue decimalValue;
    public DecimalLiteral(ExprInfo info, String v)
    {
        super(info);
        decimalValue = new DecimalValue(v);
    }

    @Override
    public SequenceType getSequenceType()
    {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.DECIMAL);
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean preserveOrder)
    {
        return ConstantResult.create(exprInfo, context, decimalValue);
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink sink)
    {
        super.visitAttributes(sink);
        // The plan writer records the literal through the DecimalValue's toString.
        sink.setAttribute("value", decimalValue);
    }

    @Override
    public String getElementName()
    {
        return "decimal";
    }
}
