/*
 * Literal node for xs:double: TypeConverter.parseDouble turns the text into a primitive double
 * once, and each evaluation wraps it in a new DoubleValue returned as a one-item result.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_3_0.DoubleValue;
import com.minetra.xquery.context.XQueryContext;

public class DoubleLiteral extends XQueryExpr {
    private double value;

    public DoubleLiteral(ExprInfo info, String v) {
        super(info);
        this.value = TypeConverter.parseDouble(v);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.atomicSingleType((short) 303);
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        // A new DoubleValue is made per evaluation, unlike DecimalLiteral, which reuses one value
        // object.
        return ConstantResult.ofValue(info, context, new DoubleValue(value));
    }

    @Override
    public void addVisitorAttributes(final ExprVisitor.AttributeWriter vis) {
        super.addVisitorAttributes(vis);
        vis.writeAttribute("value", value);
    }

    @Override
    public String getElementName() {
        return "double";
    }
}
