/*
 * Wraps a fixed piece of literal text from a constructor as a single string value and hands it out
 * as a constant result on every evaluation.
 */
package com.minetra.xquery.constructors;

import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryStringValue;

public class LiteralContentExpr extends XQueryExpr {

    private final XQueryStringValue value;

    public LiteralContentExpr(ExprInfo info, String value) {
        super(info);
        // The value carries code 400, the same code AttributeExpr tests for so that it inserts no
        // space between literal and computed content.
        this.value = new XQueryStringValue(value, (short) 400);
    }

    public SequenceType getType() {
        return SequenceType.atomicSingleType((short) 400);
    }

    public XQueryResult createResult(final XQueryContext context, boolean streamable) {
        return ConstantResult.createResult(info, context, value);
    }

    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget builder) {
        super.addAttributes(builder);
        builder.addAttribute("value", value);
    }

    public String getElementName() {
        return "literal-content";
    }
}
