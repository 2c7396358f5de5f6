/*
 * Expression that reads a bound variable from a numbered slot of the evaluation context. Each
 * evaluation returns a new cursor that fetches the slot's Binding once and then reads items from
 * it by position, pausing the context's timers for that slot around each call that may evaluate
 * the binding.
 */
package com.minetra.xquery.context;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.parser.Variable;

import java.util.List;

public class VariableAccess extends XQueryExpr {
    private final int slot;
    private final Variable variable;

    public VariableAccess(ExprInfo info, Variable variable) {
        super(info);
        // Only checked when assertions are enabled.
        assert variable.isBound() : "Variable must be bound " + info.toString();
        this.variable = variable;
        slot = getVariableSlot(variable);
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new VariableCursor(context);
    }

    @Override
    public SequenceType getSequenceType() {
        // Always the most general type, whatever the variable holds.
        return SequenceType.ITEM_STAR;
    }

    private final class VariableCursor extends ResultSequence {
        private final Binding source;
        /**
         * Zero-based index of the next item nextItem asks the binding for; it only grows.
         */
        private int position;

        private VariableCursor(XQueryContext context) {
            super(VariableAccess.this.info, context);
            source = context.getMultiVar(slot);
            position = 0;
        }

        @Override
        public Item nextItem() {
            context.pauseAllTimers(slot);
            Item value = source.getItem(position++);
            context.resumeAllTimers(slot);
            return value;
        }

        @Override
        public List<? extends Item> getLibraryValue() {
            context.pauseAllTimers(slot);
            List<? extends Item> libraryValue = source.getValues();
            context.resumeAllTimers(slot);
            return libraryValue;
        }

        @Override
        public Item getItemAt(long n) {
            // n is one-based: n = 1 reads binding index 0; an index beyond the int range returns
            // null without touching the binding.
            final long index = n - 1;
            if (index > Integer.MAX_VALUE) {
                // really no use trying
                return null;
            }
            context.pauseAllTimers(slot);
            Item value = source.getItem((int) index);
            context.resumeAllTimers(slot);
            return value;
        }

        @Override
        public long getCount() {
            // Count and type code go straight to the binding without pausing timers.
            return source.getCount();
        }

        @Override
        public int getItemTypeCode() {
            return source.getItemType();
        }
    }


    @Override
    public void accept(ExprVisitor.AttributeWriter visitor) {
        super.accept(visitor);
        visitor.writeAttribute("variable", variable);
    }

    @Override
    public String getElementName() {
        return "variable-access";
    }
}
