/*
 * Literal expression for an xs:double. TypeConverter parses the text to a primitive double when
 * the expression is built. Each evaluation wraps it in a new DoubleValue returned as a single
 * constant item.
 */
package com.minetra.xquery;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.DoubleValue;
import com.minetra.xquery.context.QueryContext2;

public class DoubleLiteral extends XQueryExpr
{
    private double value;
    public DoubleLiteral(ExprInfo info, String v)
    {
        super(info);
        value = TypeConverter.parseDouble(v);
    }

    @Override
    public SequenceType getSequenceType()
    {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.DOUBLE);
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean preserveOrder)
    {
        return ConstantResult.create(exprInfo, context, new DoubleValue(value));
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink sink)
    {
        super.visitAttributes(sink);
        // The primitive is boxed to a Double, so the attribute text is its toString form.
        sink.setAttribute("value", value);
    }
    @Override
    public String getElementName()
    {
        return "double";
    }
}
