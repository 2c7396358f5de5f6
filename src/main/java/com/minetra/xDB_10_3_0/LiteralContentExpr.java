/*
 * Wraps a fixed string as a constant expression: the value is built once in the constructor, each
 * evaluation passes it to a constant result, and the same value is written out under the attribute
 * name "value".
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

/**
 * Literal text written in a constructor. Type code 400 lets the attribute constructor join it
 * without inserted spaces.
 */
public class LiteralContentExpr extends XQueryExpr {
    private final StringValue literalValue;

    public LiteralContentExpr(ExprInfo info, String value) {
        super(info);
        // Tagging the value with code 400 here, and reporting that same code as the static type,
        // keeps the runtime item and the declared type in agreement.
        this.literalValue = new StringValue(value, (short) 400);
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.atomicSingleType((short) 400);
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        // Each call passes the same stored field, so nothing is recomputed per evaluation.
        return ConstantResult.ofValue(exprInfo, context, literalValue);
    }

    @Override
    public void writeAttributes(ExprVisitor.AttributeWriter visitor) {
        super.writeAttributes(visitor);
        visitor.writeAttribute("value", this.literalValue);
    }

    @Override
    public String getElementName() {
        return "literal-content";
    }
}
