package com.minetra.xquery;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.IntegerValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.PredicateExpr;

/**
 * Literal integer expression class, used for integer constants.
 */
public class IntegerLiteralExpr extends XQueryExpr {

    // create a constant value that is returned and reused each time
    private final IntegerValue atomicValue;

    /**
     * Initialize expression with an integer constant value.
     * 
     * @param text
     *            The string representation of the integer constant that was parsed from the query.
     */
    public IntegerLiteralExpr(ExprInfo info, String text) {
        super(info);
        // Parsed once here, and every iterator returned by evaluate hands out this same value
        // object.
        this.atomicValue = IntegerValue.parse(text);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.INT);
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean DOMOrdering) {
        return new IntegerLiteralValue(context);
    }

    // special optimized version of once iterator for literal integers
    private final class IntegerLiteralValue extends OnceIterator {

        // for optimization: lazy creation of integer value
        // used when evaluating predicate expr
        private int cachedValue = -1;

        private IntegerLiteralValue(QueryContext2 context) {
            super(exprInfo, context);
        }

        @Override
        public XQueryValue getSingleItem() {
            return atomicValue;
        }

        /**
         * Override general predicate evaluation for optimization purposes. Return the constant value.
         */
        @Override
        public int evaluatePredicate(PredicateExpr.PredicateType predType) {

            // actually create a number and cache it
            if (cachedValue == -1) {
                // -1 marks "not yet computed", so a literal whose value is -1 is recomputed on
                // each call. The result is the same either way.
                cachedValue = getSingleItem().asInt();
            }

            int v;
            switch (predType) {
            case NORMAL:
            case LE_UNI:
            case LE_MULTI:
                v = cachedValue;
                break;
            case LT_UNI:
            case LT_MULTI:
                // Strict "less than" shifts the bound down by one. For example, a literal 5 gives
                // 4, and a literal 0 gives -1, which is clamped to 0 below.
                v = cachedValue - 1;
                break;
            default:
                throw new MinetraXQueryInternalException(exprInfo, "Unexpected predicate type in an integer expression."); //$NON-NLS-1$
            }
            // Negative bounds are clamped to 0, so a negative literal behaves like 0.
            return v >= 0 ? v : 0;
        }
 

    }

    @Override
    public String toDisplayString() {
        return atomicValue.toString();
    }
    
    @Override
    public String toString() {
        return atomicValue.toString();
    }
    
    
    // dump fields in plan
    @Override
    public void visitAttributes(PlanVisitor.AttributeSink sink) {
    	sink.setAttribute("value", atomicValue);
    }
    
    @Override
    public String getElementName() {
    	return "int"; //$NON-NLS-1$
    }
    
}
