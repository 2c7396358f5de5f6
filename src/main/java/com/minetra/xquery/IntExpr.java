/*
 * Represents an integer literal. The text is parsed once at construction, and each result returns
 * that same value. When the literal is used as a predicate, the result supplies a non-negative int
 * adjusted for the predicate type.
 */
package com.minetra.xquery;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.PredicateExpr;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class IntExpr extends XQueryExpr {

    private final XQueryIntegerValue value;

    public IntExpr(ExprInfo info, String v) {
        super(info);
        this.value = XQueryIntegerValue.create(v);
    }

    public SequenceType getType() {
        return SequenceType.atomicSingleType((short) 307);
    }

    @Override
    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new IntResult(context);
    }

    private final class IntResult extends SimpleResult {

        /**
         * -1 marks the int value as not yet read, so asInt is called once and reused afterwards.
         */
        private int cachedIntValue = -1;

        private IntResult(XQueryContext context) {
            super(IntExpr.this.info, context);
        }

        public XQueryValueIf getValue() {
            return value;
        }

        @Override
        public int getPredicateValue(PredicateExpr.PredicateType predType) {
            if (cachedIntValue == -1) {
                cachedIntValue = getValue().asInt();
            }
            int adjusted;
            switch (predType) {
            case NORMAL:
            case LE_UNI:
            case LE_MULTI:
                adjusted = cachedIntValue;
                break;
            // Less-than predicate types use one less than the literal: LT with 5 gives 4, while
            // NORMAL or LE with 5 gives 5.
            case LT_UNI:
            case LT_MULTI:
                adjusted = cachedIntValue - 1;
                break;
            default:
                throw new MinetraXQueryInternalException(info, "Unexpected predicate type in an integer expression.");
            }
            // Negative results are clamped to 0; for example, LT with 0 gives -1, so 0 is
            // returned.
            return adjusted >= 0 ? adjusted : 0;
        }

    }

    @Override
    public String getStringRepresentation() {
        return value.toString();
    }

    @Override
    public String toString() {
        return value.toString();
    }

    @Override
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget etvn) {
        etvn.addAttribute("value", value);
    }

    public String getElementName() {
        return "int";
    }

}
