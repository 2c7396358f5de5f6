/*
 * Evaluates an order-by clause: the binder produces tuples of variable bindings, each tuple gets
 * order keys from the orderspecs, and the return expression is evaluated once per tuple in sorted
 * order. An OrderInstruction is put into the context before the binder is created, and its order
 * width read afterwards (preOrderWidth) says how many leading orderspecs need no comparison. When
 * that covers every key, tuples stream straight from the binder; otherwise they are buffered per
 * run that the binder marks with a new-row flag and sorted lazily by an incremental quicksort that
 * only partitions as far as the next tuple needed.
 */
package com.minetra.xquery.flwor;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.util.StringUtil;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.context.Binding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.pathexpr.OrderInstruction;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;
import com.minetra.xquery.types.XQueryValueTuple;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Evaluate a flwr expression with order by clause.
 *
 *
 */
public class OrderByExpr extends XQueryExpr {

    /** Flag constant: sort order */
    public static final short ASCENDING_DESCENDING = 0x0000;

    /** Flag constant: empty order */
    public static final short   EMPTY_GREATEST_LEAST   = 0x0001;

    /**
     * Must yield XQueryValueTuple items whose bindings line up by index with binderVars.
     */
    final private XQueryExpr binderExpr;

    //the order specs for the order instruction
    final private XQueryExpr[] orderSpecs;

    /** the compile time flag expressions for the orderspecs */
    final private XQueryExpr[] orderFlagExprs;

    //the order flags for the order instruction
    final private boolean[][] orderFlags;

    final private XQueryExpr returnExpr;

    /**
     * Index i receives binding i of each tuple in setBindings.
     */
    final private Variable[] binderVars;

    //the collators for the order instruction
    final private String[] collatorUris;


    /**
     * When true, each tuple gets its 1-based position within its batch as a final order key, so
     * tuples with equal keys keep binder order.
     */
    final private boolean stable;

    /**
     * constructor for order by expr.
     * @param info - ErrorInfo
     * @param binderExpr - binder
     * @param stable - whether this is stable order by
     * @param orderSpecs - array of orderspec subexpressions
     * @param orderFlagExprs - expression to determine ascending/descending and empty greatest/least (may be null)
     * @param orderFlags - the order flags, ascending/descending and greatest/least
     * @param binderFs - the binding variables
     * @param collatorUris - collation uris for use in comparison
     * @param returnExpr - the return expression
     */
    public OrderByExpr(ExprInfo info, XQueryExpr binderExpr, boolean stable,
            XQueryExpr[] orderSpecs, XQueryExpr[] orderFlagExprs, boolean[][] orderFlags, Variable[] binderFs,
            String[] collatorUris, XQueryExpr returnExpr) {
        super(info);
        this.binderExpr = binderExpr;
        this.stable = stable;
        this.orderSpecs = orderSpecs;
        this.orderFlagExprs = orderFlagExprs;

        this.returnExpr = returnExpr;
        this.binderVars = binderFs;
        this.orderFlags = orderFlags;
        // The last flag pair is forced to ascending with empty least; the caller's array is kept,
        // so getOrderFlags shows this value too.
        this.orderFlags[this.orderFlags.length-1] = new boolean[] {true,false};
        this.collatorUris = collatorUris;
    }

    /**
     * Return a result that evaluates the order by expression.
     *
     * @param context -
     * @param ordered -
     * @return OrderByResult
     */
    public XQueryResult createResult(final XQueryContext context, boolean ordered) {
        return new OrderByResult(context, ordered);
    }

    public SequenceType getType() {
        return returnExpr.getType().inferCardinality(binderExpr.getType().getCardinality());
    }

    /**
     * Result of an order by expression.
     *
     *
     */
    private class OrderByResult extends XQueryResult {

        /**
         * The current batch of tuples with their order keys; positions below currBinding have
         * already been handed out.
         */
        private final List<XQueryValueTuple> tuples = new ArrayList<XQueryValueTuple>();

        private int currBinding;

        /**
         * Exclusive upper bounds of nested partitions still to be sorted, innermost on top;
         * stack[0] is the batch size. Doubled when full.
         */
        private int[] stack = new int[32];

        private int stackSize;

        /** Next result for the current binding. */
        private XQueryResult result;

        private final boolean ordered;

        private boolean atEnd;

        /**
         * Number of leading orderspecs needing no comparison, read from the OrderInstruction;
         * their keys are never computed or compared.
         */
        private final int preOrderWidth;

        private final XQueryResult binderRes;

        private final OrderInstruction oi;

        private int orderWidth;

        /**
         * the next binder value that was read from the result
         */
        private XQueryValueTuple nextBinderValue;

        /** the corrected order flags */
        private final boolean[][] perRunOrderFlags;

        /** the collators determined for this orderby. */
        private final StringCollator[] collators;

        public OrderByResult(XQueryContext context, boolean ordered) {
            super(info, context);
            this.ordered = ordered;

            //need to create new flags first for use for the orderinstruction
            perRunOrderFlags = new boolean[orderFlags.length][];
            collators = new StringCollator[orderFlags.length];
            // Flags and collators are filled only for indexes below orderFlagExprs.length; flags
            // are copied so a per-run direction never alters the shared orderFlags.
            for(int i = 0; i< orderFlagExprs.length; i++){
                perRunOrderFlags[i] = Arrays.copyOf(orderFlags[i],2);
                XQueryExpr orderFlagExpr = orderFlagExprs[i];
                // A flag expression overrides only the ascending flag, with its effective boolean
                // value; the empty-greatest flag stays as compiled.
                if(orderFlagExpr != null){
                    XQueryResult subres = orderFlagExpr.createResult(context,ordered);
                    perRunOrderFlags[i][0] = subres.getBooleanValue();
                }
                collators[i] = XQueryUtil.getCollator(info,collatorUris[i],context);
            }
            // The last pair is reset to ascending, empty least after the loop, so any flag
            // expression evaluated for that index is overwritten.
            perRunOrderFlags[perRunOrderFlags.length-1] = new boolean[]{true,false};

            // Carries the first orderspec's flags and collator URI plus all collators; it goes
            // into the context before binderExpr.createResult, and getOrderWidth is read only
            // after that call.
            oi = new OrderInstruction(perRunOrderFlags[0][0], perRunOrderFlags[0][1], collatorUris[0],null,collators);
            context.putOrderInstruction(oi);
            binderRes = binderExpr.createResult(context, stable);
            orderWidth = orderSpecs.length;
            if (stable) {
                ++orderWidth;
            }
            preOrderWidth = oi.getOrderWidth();
            //debugging info:
            PrintWriter queryPlanDebug = getSettings().getDebugStream(context,Settings.Type.QUERYPLAN_DEBUG);

            // Example: with two orderspecs and not stable, a width of 2 means no sort; a width of
            // 1 means only the second key is compared, within each row.
            if(preOrderWidth != 0){
                if(queryPlanDebug != null)
                    if(preOrderWidth == orderWidth)
                        queryPlanDebug.println(info + "Found an index to support all order specs. No sort required.");
                    else
                        queryPlanDebug.println(info + "Found an index to support the first "+preOrderWidth+" of "+orderWidth+" order specs. Partial sort required.");

            } else{
                if(queryPlanDebug != null)
                    queryPlanDebug.println(info + "No indexes found to support order specs");
            }
        }


        /**
         * Starts the first tuple lazily, then moves on while the current return result is
         * exhausted, so tuples whose return yields nothing are skipped.
         */
        public XQueryValueIf getNext() {
            if (result == null) {
                nextResult();
            }
            XQueryValueIf nextVal = null;
            // Once atEnd is set the loop stops; the short-circuit also avoids reading a null
            // result when there were no tuples at all.
            while (!atEnd && (nextVal = result.getNext()) == null) {
                nextResult();
            }
            return nextVal;
        }

        /**
         * Returns true while the batch has unconsumed tuples; otherwise loads the next batch and
         * returns whether it holds any.
         */
        private boolean assertBufferFilled() {
            if (tuples.size() > currBinding) {
                return true;
            }
            try {
                currBinding = 0;
                tuples.clear();
                int pos = 0;

                // nextBinderValue is a one-tuple lookahead: the tuple that ended the previous
                // batch is kept here and becomes the first of the next one.
                if (nextBinderValue == null) {
                    nextBinderValue = (XQueryValueTuple) binderRes.getNext();
                    oi.setNewTupleRow(false);
                }
                // Without index support every tuple goes into one batch. Otherwise reading
                // continues until the binder sets the new-row flag, except that the first tuple of
                // a batch is always taken.
                while (nextBinderValue != null && (preOrderWidth == 0 || !oi.isNewTupleRow() || pos == 0)) {

                    pos++;

                    XQueryValueIf[] orderKeys = new XQueryValueIf[orderWidth];
                    Binding[] vars = nextBinderValue.getBindings();
                    XQueryContext newContext = setBindings(vars);

                    int i = preOrderWidth;

                    for (; i < orderSpecs.length; i++) {
                        XQueryResult osRes = orderSpecs[i].createResult(newContext, false);
                        XQueryValueIf key = osRes.getNext();
                        // An orderspec must yield at most one item; an empty result becomes a null
                        // key, which lessThan treats as the empty value.
                        if (key != null && osRes.getNext() != null) {
                            throw new MinetraXQueryErrorException(info, "XPTY0004",
                                                                "The orderspec #" + (i + 1)
                                                                        + " returned more than one value");
                        }
                        orderKeys[i] = key;
                    }
                    if (stable) {
                        orderKeys[i] = XQueryIntegerValue.create(pos);
                    }
                    nextBinderValue.setOrderKeys(orderKeys);
                    tuples.add(nextBinderValue);
                    nextBinderValue = (XQueryValueTuple) binderRes.getNext();
                }

                // Clears the new-row flag raised by the lookahead tuple so the next batch can run
                // until the following row starts.
                if (nextBinderValue != null) {
                    oi.setNewTupleRow(false);
                }
                stack[0] = pos;
                stackSize = 1;
                return pos > 0;
            } catch (ClassCastException cce) {
                throw new MinetraXQueryInternalException(info, "malformed order by expression");
            }
        }

        /**
         * Returns the tuple at currBinding in sorted position, splitting the top partition until
         * that tuple sits alone at its start. Example with 5 tuples, stack [5]: pushes 2 then 1
         * and returns tuple 0; the next calls pop 1 and 2 and return tuples 1 and 2,
         * already-placed pivots; then [3,4] is partitioned.
         */
        private XQueryValueTuple getNextTuple() {
            int pivot = stack[stackSize - 1];
            // Partition until the tuple at the current binding is in place
            while (pivot - currBinding > 1) {
                pivot = partition(currBinding, pivot - 1);
                if (stackSize == stack.length) {
                    int[] newstack = new int[stackSize * 2];
                    System.arraycopy(stack, 0, newstack, 0, stackSize);
                    stack = newstack;
                }
                stack[stackSize++] = pivot;
            }
            // An empty top partition means the tuple at currBinding is an earlier pivot already in
            // its final place; popping exposes the enclosing bound. An empty stack means the batch
            // is used up.
            if (pivot == currBinding) {
                if (--stackSize == 0) {
                    return null;
                }
            }
            return tuples.get(currBinding++);
        }

        /**
         * Sets result to the return expression evaluated for the next tuple, or sets atEnd when
         * none remain.
         */
        private void nextResult() {
            //if everything is sorted use natural ordering
            if(preOrderWidth == orderWidth){
                // No sorting needed: tuples come straight from the binder, with no buffering or
                // order keys.
                XQueryValueTuple val = (XQueryValueTuple) binderRes.getNext();
                if (val != null) {
                    XQueryContext newContext = setBindings(val.getBindings());
                    result = returnExpr.createResult(newContext, ordered);
                } else {
                    atEnd = true;
                }
            } else{
                //fill the buffer with the next tuple row if needed and
                //take the next tuple in sort order
                boolean newItems = assertBufferFilled();
                if (!newItems) {
                    atEnd = true;
                } else {
                    XQueryValueTuple tuple = getNextTuple();
                    XQueryContext newContext = setBindings(tuple.getBindings());
                    result = returnExpr.createResult(newContext, ordered);
                }
            }
        }

        /**
         * Binds each of a tuple's bindings to the binder variable of the same index in a clone of
         * this result's context; binderVars must have at least as many entries.
         */
        private XQueryContext setBindings(Binding[] bindings) {
            XQueryContext newContext = context.getVarClone();
            for (int i = 0; i < bindings.length; i++) {
                newContext.setVar(binderVars[i], bindings[i]);
            }
            return newContext;
        }

        public int getProperties() {
            return 0;
        }

        /*
         * Quicksort partition of tuples(low)..tuples(high), using the
         * median of the low, middle and high elements as pivot.
         * Returns the final position of the pivot.
         */
        private int partition(int low, int high) {
            // After median-of-three, tuples(low) is not greater than the pivot value and
            // tuples(high) not less; the mid slot acts as a hole, the pivot is held in pivotElt
            // while elements move, then written into the final hole. Example: keys [3,1,2] become
            // [1,1,3] with pivot 2, and 2 is written at index 1, which is returned.
            XQueryValueTuple lowElt = tuples.get(low);
            XQueryValueTuple highElt = tuples.get(high);

            XQueryValueTuple pivotElt;
            boolean c1, c2;
            // Two elements: order them and return high, leaving the smaller alone at low.
            if (high - low == 1) {
                if (lessThan(highElt, lowElt)) {
                    tuples.set(low, highElt);
                    tuples.set(high, lowElt);
                }
                return high;
            }

            int mid = (high + low) >>> 1;

            XQueryValueTuple midElt = tuples.get(mid);

            c1 = lessThan(midElt, lowElt);
            if (lessThan(highElt, midElt) == c1) {
                if (c1) {
                    tuples.set(low, highElt);
                    tuples.set(high, lowElt);
                }
                pivotElt = midElt;
            } else {
                c2 = lessThan(highElt, lowElt);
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

                if (c1 == c2) {
                    pivotElt = highElt;
                } else {
                    pivotElt = lowElt;
                }
            }

            // at this point: low < pivotElt < high
            l1: while (++low != mid) {
                lowElt = tuples.get(low);
                if (!lessThan(lowElt, pivotElt)) {
                    do {
                        if (--high == mid) {
                            tuples.set(high, lowElt);
                            break l1;
                        }
                        highElt = tuples.get(high);
                    } while (lessThan(pivotElt, highElt));
                    tuples.set(low, highElt);
                    tuples.set(high, lowElt);
                }
            }
            // Scans down from high; an element not greater than the pivot fills the hole at low,
            // then low scans up for an element belonging above and moves it to high.
            while (--high != low) {
                highElt = tuples.get(high);
                if (!lessThan(pivotElt, highElt)) {
                    tuples.set(low, highElt);
                    do {
                        if (++low == high) {
                            tuples.set(low, pivotElt);
                            return low;
                        }
                        lowElt = tuples.get(low);
                    } while (lessThan(lowElt, pivotElt));
                    tuples.set(high, lowElt);
                }
            }
            tuples.set(low, pivotElt);
            return low;
        }

        /**
         * Strict ordering by the keys from preOrderWidth on: the first differing key decides, and
         * fully equal keys give false, so only the stable position key breaks ties.
         */
        private boolean lessThan(XQueryValueTuple a, XQueryValueTuple b) {
            XQueryValueIf[] sortA = a.getOrderKeys();
            XQueryValueIf[] sortB = b.getOrderKeys();
            int len = sortA.length;
            int cmp;
            for (int i = preOrderWidth; i < len; i++) {
                XQueryValueIf valueA = sortA[i];
                XQueryValueIf valueB = sortB[i];

                // An empty key and NaN rank the same; against a real value they come last when the
                // empty-greatest flag is true, first otherwise, and the direction flag then
                // applies to that result as to any other.
                if (valueA == null || (valueA.isNumber() && valueA.asNumber().isNaN())) {
                    if (valueB == null || (valueB.isNumber() && valueB.asNumber().isNaN())) {
                        cmp = 0;
                    } else {
                        cmp = perRunOrderFlags[i][1] ? 1 : -1;
                    }
                } else if ((valueB == null) || (valueB.isNumber() && valueB.asNumber().isNaN())) {
                    cmp = perRunOrderFlags[i][1] ? -1 : 1;
                } else {

                    StringCollator collator = collators[i];
                    cmp = valueA.compare(valueB, collator);
                }
                if (cmp != 0) {
                    // Example: ascending (flag true) with cmp -1 gives true, so a sorts first;
                    // descending gives false.
                    return (cmp > 0) != perRunOrderFlags[i][0];
                }
            }
            return false;
        }

        /**
         * Size estimates and queue counts come from the binder, as each tuple produces one return
         * result.
         */
        public int getQueryResultSizeEstimation() {
            return binderRes.getQueryResultSizeEstimation();
        }

        public int getSubResultsInQueue() {
            return binderRes.getSubResultsInQueue();
        }
    }

    @Override
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget etvn) {
        super.addAttributes(etvn);
        etvn.addAttribute("stable", stable);
        etvn.addAttribute("binder-variables", StringUtil.join(binderVars, ' '));
    }

    /**
     * Only the binder and return expressions are visited; orderspecs and flag expressions are
     * reachable through the getters below.
     */
    @Override
    public void traverseSubtree(ExpressionTreeVisitorIf etvn) {
        etvn.accept(binderExpr);
        etvn.accept(returnExpr);
    }

    /**
     * returns the orderspecs
     * @return the orderspec exprs
     */
    public XQueryExpr[] getOrderSpecs() {
        return orderSpecs;
    }

    /**
     * returns the order flag expressions
     * @return ordering flag expressions (may contain nulls)
     */
    public XQueryExpr[] getOrderFlagExprs() {
        return orderFlagExprs;
    }

    /**
     * returns the orderflags
     * @return ordering flags: ascending/descending & empty greatest/least
     */
    public boolean[][] getOrderFlags() {
        return orderFlags;
    }


    @Override
    public String getElementName() {
        return "order-by";
    }
}
