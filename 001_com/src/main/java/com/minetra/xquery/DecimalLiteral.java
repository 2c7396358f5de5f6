/*
 * Literal node for xs:decimal: the source text is parsed once into a DecimalValue at construction,
 * and every evaluation returns that same value as a one-item result.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_3_0.DecimalValue;
import com.minetra.xquery.context.XQueryContext;

public class DecimalLiteral extends XQueryExpr {
    private DecimalValue value;

    public DecimalLiteral(ExprInfo info, String v) {
        super(info);
        // Created once and shared by all evaluations of this literal.
        this.value = new DecimalValue(v);
    }

    @Override
    public SequenceType getSequenceType() {
        // Always exactly one xs:decimal, code 304, the same code CastExpr uses for decimal
        // targets.
        return SequenceType.atomicSingleType((short) 304);
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return ConstantResult.ofValue(info, context, value);
    }

    @Override
    public void addVisitorAttributes(final ExprVisitor.AttributeWriter vis) {
        super.addVisitorAttributes(vis);
        vis.writeAttribute("value", value);
    }

    @Override
    public String getElementName() {
        return "decimal";
    }
}
