/*
 * Sorts the tuples produced by a binder expression by a list of key expressions, then evaluates a
 * return expression once per tuple in sorted order. Evaluation creates an iterator that first
 * registers an order instruction on the context and then evaluates the binder. The number of
 * leading keys that the instruction then reports as already ordered decides the path: tuples
 * stream straight through when every key is covered, are sorted in batches when only a prefix is
 * covered, or are sorted as one batch when none is. Each tuple stores its computed keys, and a
 * non-recursive quicksort hands out sorted tuples one at a time, each bound back to the binder
 * variables.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.util.Strings;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ContextSequence;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.pathexpr.OrderInfoHolder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**The order by expression.*/
public class OrderByExpr extends XQueryExpr {
    /**Ascending order constant.*/
    public static final short SORT_ASC=0;

    /**Descending order constant.*/
    public static final short SORT_DESC=1;

    private final XQueryExpr binderExpr; // produces the tuples to sort
    private final XQueryExpr[] orderSpecs; // sorting key expressions
    private final XQueryExpr[] orderFlagExprs; // ascending/descending specifier
    /**
     * Per key a pair: index 0 true means ascending, index 1 true means an empty or NaN key counts
     * as greater than any real value; a flag expression, where given, replaces index 0 at
     * evaluation.
     */
    private final boolean[][] orderFlags; // ascending/descending specifier
    private final XQueryExpr returnExpr; // calculates the result item

    private final boolean stable; // whether ordering is stable

    private final Variable[] binderVars; // the vars that are bound to a tuple

    /**
     * Indexed in step with the flag arrays; entry 0 is also passed to the order instruction.
     */
    private final String[] collatorUris; // collator uri for each stage


    /**Constructor
     * @param e ExprInfo
     * @param binderExpr XQueryExpression
     * @param stable boolean
     * @param orderSpecs XQueryExpression[]
     * @param orderFlagExprs XQueryExpression[]
     * @param orderFlags boolean[][]
     * @param binderVars Variable[]
     * @param collations String[]
     * @param returnExpr XQueryExpression
     */
    public OrderByExpr(
                    ExprInfo e,
                    XQueryExpr binderExpr,
                    boolean stable,
                    XQueryExpr[] orderSpecs,
                    XQueryExpr[] orderFlagExprs,
                    boolean[][] orderFlags,
                    Variable[] binderVars,
                    String[] collations,
                    XQueryExpr returnExpr) {
        super(e);
        this.binderExpr=binderExpr;
        this.stable=stable;
        this.orderSpecs=orderSpecs;
        this.orderFlagExprs=orderFlagExprs;
        this.returnExpr=returnExpr;
        this.binderVars=binderVars;
        this.orderFlags=orderFlags;
        // The final flag pair is overwritten with ascending and empty-least, replacing what the
        // caller supplied in its own array; a key compared at this slot, such as a stable sort's
        // trailing position key if it lands here, always runs ascending.
        this.orderFlags[this.orderFlags.length-1]=new boolean[] { true, false };
        this.collatorUris=collations;
    }

    /**Returns the elemeny name.
     * @return String
     */
    @Override
    public String getElementName() {
        return "order-by";
    }

    /**evaluate
     * @param context QueryContext2
     * @param ordered boolean
     * @return ResultSequence
     */
    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        return new OrderByIterator(context, ordered);
    }


    /**
     * Lazily produces the return expression's items, one sorted tuple at a time, pulling tuples
     * from the binder in batches.
     */
    class OrderByIterator extends ResultSequence {
        private final List<TupleValue> tuples=new ArrayList<>(); // the sorted list of tuples
        private int readPos; // the read position in the list of tuples
        /**
         * Holds exclusive end indexes of intervals still to be sorted; it is doubled when full, so
         * depth is not capped.
         */
        private int[] stack=new int[32]; // for quicksort
        private int stackSize;

        private ResultSequence currentResult;
        private final boolean ordered;
        private boolean atEnd;
        private final int indexedSpecCount;
        private final ResultSequence tupleSource;
        private final OrderInfoHolder orderInstruction;
        private int totalSpecCount;
        private TupleValue currentTuple;
        private final boolean[][] orderFlagValues;
        private final Collation[] collators;

        public OrderByIterator(QueryContext2 context, boolean ordered) {
            super(OrderByExpr.this.exprInfo, context);
            this.ordered=ordered;

            // Sized from orderFlags rather than orderFlagExprs, so slots past the flag expressions
            // keep null pairs and collators unless filled below.
            orderFlagValues=new boolean[OrderByExpr.this.orderFlags.length][];
            collators=new Collation[OrderByExpr.this.orderFlags.length];
            for (int i=0;i<OrderByExpr.this.orderFlagExprs.length;i++) {
                // Copied per evaluation so a computed direction never writes into the expression's
                // own flag arrays.
                orderFlagValues[i]=Arrays.copyOf(OrderByExpr.this.orderFlags[i], 2);
                XQueryExpr orderFlagExpr=OrderByExpr.this.orderFlagExprs[i];
                if (orderFlagExpr!=null) {
                    ResultSequence subres=orderFlagExpr.evaluate(context, ordered);
                    // Only the direction comes from the flag expression's effective boolean value;
                    // the empty-ordering flag stays as compiled.
                    orderFlagValues[i][0]=subres.getBooleanValue();
                }
                collators[i]=TypeConverter.getCollationByName(OrderByExpr.this.exprInfo, OrderByExpr.this.collatorUris[i], context);
            }
            // Pinned again because the loop may have written a computed direction into the last
            // slot.
            orderFlagValues[orderFlagValues.length-1]=new boolean[] { true, false };

            orderInstruction=new OrderInfoHolder(
                            orderFlagValues[0][0],
                            orderFlagValues[0][1],
                            OrderByExpr.this.collatorUris[0],
                            null,
                            collators);
            // Registered before the binder is evaluated and its order width read only afterwards,
            // so anything the binder's evaluation records in it is reflected in indexedSpecCount.
            context.putOrderInstruction(orderInstruction);

            tupleSource=OrderByExpr.this.binderExpr.evaluate(context, OrderByExpr.this.stable);
            totalSpecCount=OrderByExpr.this.orderSpecs.length;
            // A stable sort adds one more key, the tuple's 1-based arrival position in its batch,
            // so tuples with equal keys keep input order.
            if (OrderByExpr.this.stable) {
                totalSpecCount++;
            }

            // Number of leading keys the tuple source already delivers in order; those keys are
            // neither computed nor compared here.
            indexedSpecCount=orderInstruction.getOrderWidth(); // now check for indexes

            PrintWriter queryPlanDebug=OrderByExpr.this.getSettings().getDebugWriter(context, Settings.Type.QUERYPLAN_DEBUG);
            if (indexedSpecCount!=0) {
                if (queryPlanDebug!=null) {
                    if (indexedSpecCount==totalSpecCount) {
                        queryPlanDebug.println(OrderByExpr.this.exprInfo+"Found an index to support all order specs. No sort required.");
                    } else {
                        queryPlanDebug.println(OrderByExpr.this.exprInfo+"Found an index to support the first "+indexedSpecCount+" of "+totalSpecCount+" order specs. Partial sort required.");
                    }
                }
            } else {
                if (queryPlanDebug!=null) {
                    queryPlanDebug.println(OrderByExpr.this.exprInfo+"No indexes found to support order specs");
                }
            }
        }


        @Override
        public XQueryValue nextItem() {
            // Nothing is read from the source until the first item is requested.
            if (currentResult==null) {
                advance();
            }
            XQueryValue nextVal=null;
            // A return expression can yield nothing for a tuple, so advancing repeats until an
            // item appears or the tuples run out; null is returned only at the end.
            while (!atEnd&&(nextVal=currentResult.nextItem())==null) {
                advance();
            }
            return nextVal;
        }

        /**Reads the next batch of tuples from the tuple source and calculates
         * their order keys. If no tuples are left, false is returned.
         * @return boolean
         */
        private boolean fillTuples() {
            // Unread tuples remain in the current sorted batch, so no refill happens.
            if (tuples.size()>readPos) {
                return true;
            }
            try {
                readPos=0;
                tuples.clear();

                int pos=0;
                // currentTuple holds the look-ahead tuple that ended the previous batch; it is
                // null here only on the first call or once the source ran dry.
                if (currentTuple==null) {
                    currentTuple=(TupleValue)tupleSource.nextItem();
                    orderInstruction.setNewTupleRow(false);
                }
                // With no indexed prefix every tuple joins one batch; otherwise the batch ends
                // when the instruction reports a new tuple row, though pos==0 always admits the
                // carried-over tuple. Example: if the flag is raised while the third tuple is
                // read, the batch holds two tuples and the third waits in currentTuple.
                while (currentTuple!=null&&(indexedSpecCount==0||!orderInstruction.isNewTupleRow()||pos==0)) {
                    pos++;

                    // calculate the orderspecs
                    XQueryValue[] orderKeys=new XQueryValue[totalSpecCount];
                    ContextSequence[] vars=currentTuple.getBindings();
                    QueryContext2 newContext=bindVariables(vars);

                    int i;
                    // Keys below indexedSpecCount stay null; compareTuples starts at the same
                    // index, so they are never read.
                    for (i=indexedSpecCount;i<OrderByExpr.this.orderSpecs.length;i++) {
                        ResultSequence osRes=OrderByExpr.this.orderSpecs[i].evaluate(newContext, false);
                        XQueryValue key=osRes.nextItem();
                        // An empty key is stored as null and ordered by the empty-ordering flag; a
                        // second item raises XPTY0004.
                        if (key!=null&&osRes.nextItem()!=null) {
                            throw new MinetraXQueryErrorException(OrderByExpr.this.exprInfo, "XPTY0004", "The orderspec #"+(i+1)+" returned more than one value");
                        }
                        orderKeys[i]=key;
                    }
                    if (OrderByExpr.this.stable) {
                        // After the loop i equals orderSpecs.length, the slot just past the
                        // computed keys.
                        orderKeys[i]=IntegerValue.create(pos); // the last orderspec
                    }
                    currentTuple.setOrderKeys(orderKeys);
                    tuples.add(currentTuple);
                    currentTuple=(TupleValue)tupleSource.nextItem();
                }
                // Reset so the next batch detects its own boundary; the tuple that raised the flag
                // is already held for it.
                if (currentTuple!=null) {
                    orderInstruction.setNewTupleRow(false);
                }

                // The whole batch [0, pos) becomes the single pending interval; false is returned
                // only when the source yielded no tuple.
                stack[0]=pos;
                stackSize=1;
                return pos>0;
            } catch (final ClassCastException cce) {
                throw new MinetraXQueryInternalException(OrderByExpr.this.exprInfo, "malformed order by expression");
            }
        }


        /**Returns the next sorted TupleValue.
         *
         * The algorithm is non recursive quicksort, using the following variables:<br>
         * <ul>
         * <li>readPos = starting index for the next sort operation</li>
         * <li>pivot = ending index for the next sort operation</li>
         * <li>stack = a stack for ending indexes of intervals pending sorting</li>
         * <li>stackSize = number of items in the stack</li>
         * </ul>
         *
         * @return TupleValue
         */
        private TupleValue nextSortedTuple() {
            // The top of the stack is the exclusive end of the interval that starts at readPos.
            int pivot=stack[stackSize-1];

            // Splits until the interval holds at most one tuple; each pushed end lies below the
            // previous one, so the leftmost part is finished first. Example with 3 tuples: stack
            // [3], partition(0,2) returns 1, stack [3,1]; tuple 0 is returned, then [1,1) is
            // popped and the pivot at 1 returned, then tuple 2.
            while (pivot-readPos>1) {
                pivot=partition(readPos, pivot-1);

                // push the end of the left subinterval on the stack
                if (stackSize==stack.length) {
                    int[] newstack=new int[stackSize*2];
                    System.arraycopy(stack, 0, newstack, 0, stackSize);
                    stack=newstack;
                }
                stack[stackSize++]=pivot;
            }

            // pop an interval
            if (pivot==readPos&&(--stackSize)==0) {
                return null;
            }
            return tuples.get(readPos++);
        }


        private void advance() {
            // When the source covers every key, tuples pass through in source order with no
            // buffering or sorting.
            if (indexedSpecCount==totalSpecCount) { // all keys supported by an index
                TupleValue val=(TupleValue)tupleSource.nextItem();
                if (val!=null) {
                    QueryContext2 newContext=bindVariables(val.getBindings());
                    currentResult=OrderByExpr.this.returnExpr.evaluate(newContext, this.ordered);
                } else {
                    atEnd=true;
                }
            } else { // no index, or an index that supports only a prefix of the order specs
                // Otherwise the batch is refilled when used up and the next tuple in sorted order
                // is taken.
                boolean newItems=fillTuples();
                if (!newItems) {
                    atEnd=true;
                } else {
                    TupleValue tuple=nextSortedTuple();
                    QueryContext2 newContext=bindVariables(tuple.getBindings());
                    currentResult=OrderByExpr.this.returnExpr.evaluate(newContext, this.ordered);
                }
            }
        }

        /**
         * bindings[i] is bound to binderVars[i], so a tuple's bindings must follow the order of
         * binderVars.
         */
        private QueryContext2 bindVariables(ContextSequence[] bindings) {
            QueryContext2 newContext=this.context.getVarClone();
            for (int i=0;i<bindings.length;i++) {
                newContext.setVar(OrderByExpr.this.binderVars[i], bindings[i]);
            }
            return newContext;
        }

        @Override
        public int getFlags() {
            return 0;
        }


        /**Partition in quicksort.*/
        private int partition(int low, int high) {
            // Partitions [low, high] inclusive around a median-of-three pivot and returns the
            // pivot's final index; tuples left of it do not sort after it and tuples right of it
            // do not sort before it.
            TupleValue lowElt=tuples.get(low);
            TupleValue highElt=tuples.get(high);

            // 2 elements
            if (high-low==1) {
                // Two tuples are just ordered, and high is returned, leaving a one-tuple left
                // interval.
                if (compareTuples(highElt, lowElt)) {
                    tuples.set(low, highElt);
                    tuples.set(high, lowElt);
                }
                return high;
            }

            // median of three: the median of low, mid and high becomes the pivot
            int mid=(high+low)>>>1;
            TupleValue midElt=tuples.get(mid);
            boolean c1=compareTuples(midElt, lowElt);
            TupleValue pivotElt;
            // c1 says mid sorts before low; if high-before-mid agrees, mid is the median, the
            // three being either already ordered or fully reversed, in which case low and high are
            // swapped.
            if (compareTuples(highElt, midElt)==c1) {
                pivotElt=midElt;
                if (c1) {
                    tuples.set(low, highElt);
                    tuples.set(high, lowElt);
                }
            } else {
                // Otherwise mid is the smallest or largest of the three and is moved to that end,
                // and the median of the other two becomes the pivot. Example: low 5, mid 1, high 3
                // give c1 and c2 true, so low gets 1, high gets 5 and the pivot is 3.
                boolean c2=compareTuples(highElt, lowElt);
                if (c1) {
                    if (c2) {
                        tuples.set(high, lowElt);
                    }
                    tuples.set(low, midElt);
                } else {
                    if (c2) {
                        tuples.set(low, highElt);
                    }
                    tuples.set(high, midElt);
                }
                pivotElt=(c1==c2)? highElt : lowElt;
            }

            // The mid slot now acts as a hole whose value is kept in pivotElt, and the low and
            // high slots already lie on the correct sides, so scans start inside them; this phase
            // swaps misplaced pairs until a scan reaches mid.
            HIGH: for (;;) {
                do {
                    if (++low==mid) {
                        break HIGH;
                    }
                    lowElt=tuples.get(low);
                } while (compareTuples(lowElt, pivotElt));

                do {
                    // The high scan reached the hole, so the misplaced low tuple fills it and the
                    // hole moves to low.
                    if (--high==mid) {
                        // swap positions and pivot
                        tuples.set(high, lowElt);
                        break HIGH;
                    }
                    highElt=tuples.get(high);
                } while (compareTuples(pivotElt, highElt)); // high > pivot

                tuples.set(low, highElt);
                tuples.set(high, lowElt);
            }

            // The hole is now at low: it is filled alternately from the right with a tuple not
            // after the pivot and from the left with one not before it, until the scans meet and
            // the pivot is stored there.
            LOW: for (;;) {
                do {
                    if (--high==low) {
                        break LOW;
                    }
                    highElt=tuples.get(high);
                } while (compareTuples(pivotElt, highElt)); // high > pivot

                tuples.set(low, highElt);

                do {
                    if (++low==high) {
                        tuples.set(low, pivotElt);
                        return low;
                    }
                    lowElt=tuples.get(low);
                } while (compareTuples(lowElt, pivotElt));

                tuples.set(high, lowElt);
            }

            // swap positions
            tuples.set(low, pivotElt);
            // Reached when the high scan meets the hole at low.
            return low;
        }


        /**Compares two TupleValues. skip first orderspecs already satisfied by an index.
         * @param tupleA TupleValue
         * @param tupleB TupleValue
         * @return boolean
         */
        private boolean compareTuples(TupleValue tupleA, TupleValue tupleB) {
            XQueryValue[] sortA=tupleA.getOrderKeys();
            XQueryValue[] sortB=tupleB.getOrderKeys();

            int len=sortA.length;
            // Starts past the indexed prefix, whose keys are null and already ordered by the
            // source.
            for (int i=indexedSpecCount;i<len;i++) {
                int cmp;
                XQueryValue valueA;
                XQueryValue valueB;

                valueA=sortA[i];
                // Empty or NaN keys on both sides compare equal; against a real value, index 1 of
                // the flag pair decides whether the empty side counts as greater.
                if (valueA==null||(valueA.isNumber()&&valueA.toNumericValue().isNaN())) {
                    valueB=sortB[i];
                    if (valueB==null||(valueB.isNumber()&&valueB.toNumericValue().isNaN())) {
                        cmp= 0;
                    } else {
                        cmp=(orderFlagValues[i][1])? 1 : -1;
                    }
                } else {
                    valueB=sortB[i];
                    if (valueB==null||(valueB.isNumber()&&valueB.toNumericValue().isNaN())) {
                        cmp=(orderFlagValues[i][1])? -1 : 1;
                    } else {
                        Collation collator=collators[i];
                        cmp=valueA.compareValues(valueB, collator);
                    }
                }

                if (cmp!=0) {
                    // True means A sorts strictly before B: ascending (flag true) needs cmp<0, and
                    // descending flips it. Example: ascending, empty-least, A empty and B 5 give
                    // cmp -1, so the result is true.
                    return cmp>0!=orderFlagValues[i][0];
                }
            }
            // Ties return false, which lets the partition scans stop on keys equal to the pivot.
            return false;
        }

        @Override
        public int getQueryResultSizeEstimation() {
            // Size and kind come from the tuple source, since one return evaluation runs per
            // tuple.
            return this.tupleSource.getQueryResultSizeEstimation();
        }

        @Override
        public int getResultKind() {
            return this.tupleSource.getResultKind();
        }


        int getIndexedSpecCount() {
            return this.indexedSpecCount;
        }
    }

    @Override
    public SequenceType getSequenceType() {
        // The return runs once per binder tuple, so its type takes the binder's cardinality merged
        // in.
        return returnExpr.getSequenceType().withCardinalityMerged(binderExpr.getSequenceType().getCardinality());
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
        super.visitAttributes(visitor);
        visitor.setAttribute("stable", stable);
        visitor.setAttribute("binder-variables", Strings.join(binderVars, ' '));
    }

    @Override
    public void visitChildren(PlanVisitor visitor) {
        // Order specs and flag expressions are not visited here; visitOrderSpecs walks them
        // separately.
        visitor.visit(binderExpr);
        visitor.visit(returnExpr);
    }

    /**
     * Reads orderFlagExprs at each order spec index, so that array must be at least as long as
     * orderSpecs; null flag expressions are skipped.
     */
    public void visitOrderSpecs(PlanVisitor visitor) {
        for (int i=0;i<orderSpecs.length;i++) {
            XQueryExpr expr=orderSpecs[i];
            visitor.visit(expr);
            XQueryExpr orderFlag=orderFlagExprs[i];
            if (orderFlag!=null) {
                visitor.visit(orderFlag);
            }
        }
    }


    public XQueryExpr[] getOrderSpecs() {
        return orderSpecs;
    }


    public XQueryExpr[] getOrderFlagExprs() {
        return orderFlagExprs;
    }


    /**
     * Returns the array the constructor changed, so its last pair reads ascending, empty-least.
     */
    public boolean[][] getOrderFlags() {
        return orderFlags;
    }

}
