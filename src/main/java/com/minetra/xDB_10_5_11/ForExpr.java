package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SortedResult;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ConstantValueSequence;
import com.minetra.xquery.context.ContextSequence;
import com.minetra.xquery.context.DoubleLiteralExpr;
import com.minetra.xquery.context.EmptySequence;
import com.minetra.xquery.context.LazyValueSequence;
import com.minetra.xquery.context.LongLiteralExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.PlanVisitor.AttributeSink;

import java.util.ArrayList;

/**
 * A for/return expression.
 */
public final class ForExpr extends BinaryExpr {
    private final Variable variable;
    private final Variable positionalVar;
    private final Variable sizeVar;
    private final Variable scoreVar;
    private final boolean isPathStep;
    private final boolean isAllowingEmpty;

    /**
     * Creates a for/return expression with additional number variables.
     *
     * @param exprInfo   metadata about this expression
     * @param isPathStep if true then this expression was an XPath step, otherwise it was a real for clause
     * @param isAllowingEmpty if true generate a single tuple for an empty sequence
     * @param variable   the variable associated with this for/return expr
     * @param numberVar  the variable that is bound to the numbers of input items
     * @param sizeVar    if not null sizeVar is bound to the total size; requires the query to look ahead
     * @param scoreVar   the variable that is bound to the score
     * @param inExpr     the in expression of this for/return expr
     * @param returnExpr the return expression of this for/return expr
     */
    public ForExpr(ExprInfo exprInfo, boolean isPathStep, boolean isAllowingEmpty, Variable variable, Variable numberVar, Variable sizeVar, Variable scoreVar, XQueryExpr inExpr, XQueryExpr returnExpr) {
        super(exprInfo, inExpr, returnExpr);
        this.variable = variable;
        this.positionalVar = numberVar;
        this.sizeVar = sizeVar;
        this.scoreVar = scoreVar;
        this.isPathStep = isPathStep;
        this.isAllowingEmpty = isAllowingEmpty;
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        ForIterator res = new ForIterator(context, ordered);
        // A path step is sorted only when its result holds nodes, or when the input is empty and
        // an empty tuple is allowed; atomic results pass through unsorted.
        if (isPathStep) {
            // check if first one is a node or atomic value
            XQueryValue firstVal = res.peekFirst();
            if ((firstVal != null && firstVal.isNode()) || (firstVal == null && isAllowingEmpty)) {
                return SortedResult.create(exprInfo, context, ordered, res);
            }
        }
        return res;

    }


    @Override
    public SequenceType getSequenceType() {
        // The result may be empty if the input may be empty, and may hold many items if the input
        // may yield many.
        SequenceType retType = secondOperand.getSequenceType();
        SequenceType inExpType = firstOperand.getSequenceType();
        if (inExpType.isEmptyAllowed()) {
            retType = retType.withEmptyAllowed(true);
        }
        if (inExpType.allowsMany()) {
            retType = retType.withMultiplicity(true);
        }
        return retType;
    }


    private final class ForIterator extends ResultSequence {
        private final boolean ordered;

        /**
         * Flag indicating if the input is empty.
         */
        private boolean empty;

        /**
         * Flag indicating whether this iterator has already returned a node.
         */
        private boolean sawNode;

        /**
         * The input iterator.
         */
        private ResultSequence inputIter;

        /**
         * The return iterator.
         */
        private ResultSequence bodyIter;

        /**
         * The current counter for the numbers variable if used.
         */
        private long position;

        /**
         * One item read ahead by peekFirst, returned by the next nextItem call.
         */
        private XQueryValue peeked;

        /**
         * Container for the size variable if used, so we donot retest after use.
         */
        private PositionalSizeVar sizeSequence;

        /**
         * True once the size variable has read the rest of the input into storedItems.
         */
        private boolean isStored;

        /**
         * Next index in storedItems to bind.
         */
        private int storeIndex;

        /**
         * Remaining input items, stored when the size variable needs to look ahead.
         */
        private ArrayList<XQueryValue> storedItems;

        /**
         * Creates a new for iterator.
         *
         * @param context the context of the for/return expression
         * @param ordered whether the input iterator must return values in order
         */
        private ForIterator(QueryContext2 context, boolean ordered) {
            super(ForExpr.this.exprInfo, context);
            this.ordered = ordered;
            QueryContext2 newContext = context;
            // With a score variable, the input is evaluated in a cloned context.
            if (scoreVar != null) {
                newContext = context.clone(true);
            }

            if (sizeVar != null) {
                sizeSequence = new PositionalSizeVar();
            }
            // A positional variable forces ordered input so that positions follow sequence order.
            if (positionalVar != null) {
                inputIter = firstOperand.evaluate(newContext, true);
            } else {
                inputIter = firstOperand.evaluate(newContext, ordered);
            }

            // The first input item is pulled at once. With isAllowingEmpty an empty input still
            // yields one tuple: the variable is bound to an empty sequence, the position to 0 and
            // the score to 0.0.
            XQueryValue first = inputIter.nextItem();
            empty = (first == null && !isAllowingEmpty);
            // When the input is empty, the body is never evaluated and bodyIter stays null.
            if (empty) {
                return;
            }
            position = 1;
            bindVariables(first);

            isStored = false;
        }

        @Override
        public XQueryValue nextItem() {
            if (empty)
                return null;

            // An item fetched by peekFirst is handed out before the body continues.
            if (peeked != null) {
                XQueryValue value = peeked;
                peeked = null;
                return value;
            }
            while (true) {
                XQueryValue value = bodyIter.nextItem();
                if (value != null) {
                    // Once a node has been returned, an atomic value from a path step raises
                    // XPTY0018.
                    if (sawNode) {
                        if (isPathStep && !value.isNode()) {
                            throw new MinetraXQueryTypeException(getExprInfo(), "XPTY0018",
                                    "The result of the last step in a path expression contains both nodes and atomic values");
                        }
                    } else {
                        sawNode |= value.isNode();
                    }
                    return value;
                } else {
                    // After the size variable has looked ahead, the remaining input comes from
                    // storedItems instead of the drained input iterator.
                    if (isStored) {
                        if (storeIndex < storedItems.size()) {
                            value = storedItems.get(storeIndex++);
                        } else {
                            value = null;
                        }
                    } else {
                        value = inputIter.nextItem();
                    }
                    if (value == null) {
                        // Marking the iterator empty makes later calls return null at once.
                        empty = true;
                        finish();
                        return null;
                    }
                    position += 1;
                    bindVariables(value);
                }
            }
        }

        private void finish() {
            if (isStored) {
                storedItems.clear();
            }
        }

        private void bindVariables(XQueryValue value) {
            QueryContext2 pContext;
            // if no values have to be bound then keep context.
            if ((variable != null || positionalVar != null || sizeVar != null || scoreVar != null)) {
                // Each tuple gets its own clone, so one item's bindings never reach another; with
                // no variables the context is reused.
                pContext = context.getVarClone();
                if (variable != null) {
                    pContext.setVar(variable, value != null ? new ConstantValueSequence(value) : new EmptySequence());
                }
                if (positionalVar != null) {
                    pContext.setVar(positionalVar, value != null ? new LongLiteralExpr(position) : new LongLiteralExpr(0L));
                }
                if (sizeVar != null) {
                    // Every tuple shares one lazy size sequence, so the look-ahead runs at most
                    // once.
                    pContext.setVar(sizeVar, sizeSequence);
                }
                if (scoreVar != null) {
                    pContext.setVar(scoreVar, (value != null) ? new DoubleLiteralExpr(value.getScore().doubleValue()) : new DoubleLiteralExpr(0.0));
                }
            } else {
                pContext = context;
            }
            this.bodyIter = secondOperand.evaluate(pContext, ordered);
        }

        /**
         * Returns the first item without consuming it.
         *
         * @return the first item of the for/return, or null if there is none
         */
        private XQueryValue peekFirst() {
            if (peeked == null) {
                peeked = nextItem();
                // Recording emptiness here lets getFlags and isAtomizing report an empty result
                // before iteration starts.
                empty = peeked == null;
            }
            return peeked;
        }

        @Override
        public int getFlags() {
            // An empty or finished iterator reports the fixed value; any other reports 0.
            return empty ? 15
                    : 0;
        }

        @Override
        public boolean isAtomizing() {
            // The empty check comes first because bodyIter is null when the input was empty.
            return empty || bodyIter.isAtomizing();
        }

        @Override
        public int getQueryResultSizeEstimation() {
            return inputIter.getQueryResultSizeEstimation();
        }

        @Override
        public int getResultKind() {
            return inputIter.getResultKind();
        }

        private final class PositionalSizeVar extends LazyValueSequence {
            private XQueryValue storedValue;

            @Override
            public ContextSequence rebind(QueryContext2 contextForEval) {
                // Rebinding to another context is not supported.
                throw new UnsupportedOperationException();
            }

            private void store() {
                if (storedItems == null) {
                    storedItems = new ArrayList<XQueryValue>();
                }
                storedItems.clear();
                XQueryValue value;
                // The count starts from the items already consumed and adds the rest: at position
                // 3 with 4 items left the size is 7. This drains the input iterator, and nextItem
                // then reads from storedItems.
                int n = (int) position;
                while ((value = inputIter.nextItem()) != null) {
                    storedItems.add(value);
                    n++;
                }
                storedValue = IntegerValue.create(n);
                storeIndex = 0;
                isStored = true;
            }

            @Override
            protected XQueryValue computeValue() {
                if (!isStored) {
                    store();
                }
                return storedValue;
            }
        }
    }

    @Override
    public void visitAttributes(AttributeSink sink) {
        super.visitAttributes(sink);
        // Variables are emitted only for real for clauses, not for path steps.
        if (!isPathStep) {
            sink.setAttribute("variable", variable);
            sink.setAttribute("positional-variable", positionalVar);
            sink.setAttribute("score-variable", scoreVar);
        }
    }

    @Override
    public String getElementName() {
        return "for";
    }
}
