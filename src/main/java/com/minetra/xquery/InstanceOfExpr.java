/*
 * Implements "instance of" as a lazy boolean iterator. When its boolean value is requested, it
 * checks the operand's items against the target SequenceType one at a time. Its own static type is
 * a single boolean, and it adds the target type to the plan output.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

public class InstanceOfExpr extends SingleOperandExpr {

    private final SequenceType sequenceType;

    public InstanceOfExpr(ExprInfo info, SequenceType type, XQueryExpr operand) {
        super(info, operand);
        sequenceType = type;
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean DOMOrdering) {
        return new InstanceOfIterator(context, DOMOrdering);
    }

    private class InstanceOfIterator extends BooleanIterator {

        private final ResultSequence sourceIterator;

        public InstanceOfIterator(QueryContext2 context, boolean DOMOrdering) {
            super(exprInfo, context);
            sourceIterator = operand.evaluate(context, DOMOrdering);
        }

        @Override
        public boolean getBooleanValue() {
            XQueryValue val = sourceIterator.nextItem();
            // An empty operand sequence matches only when the target type allows empty.
            if (val == null) {
                return sequenceType.isEmptyAllowed();
            }
            if (sequenceType.getCardinality() == 4) {
                return false;
            }
            // Every item must match the type, and the result is true only once the source is
            // exhausted without a mismatch.
            while (val != null) {
                if (!sequenceType.matchesValue(val)) {
                    return false;
                }
                // Reads one item ahead. If a second item exists and the type does not allow many,
                // the match fails. For example, two matching items against a type that allows one
                // return false.
                if (((val = sourceIterator.nextItem()) != null) && !sequenceType.allowsMany()) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
        super.visitAttributes(visitor);
        visitor.setAttribute("type", sequenceType);
    }

    @Override
    public String getElementName() {
        return "instance-of"; //$NON-NLS-1$
    };
    
}
