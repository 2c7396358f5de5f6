/*
 * Evaluates tumbling and sliding window clauses. Items from the input expression are read one at a
 * time. A window is opened when the start condition holds and closed when the end condition holds;
 * a tumbling window without an end condition closes when the next one starts. The items of each
 * closed window are bound to the window variable, and the return expression runs once per window.
 * The iterator keeps one item of lookahead and one of lookbehind so the previous-item and
 * next-item variables can be bound. Open and closed windows sit in separate queues, windows are
 * emitted in the order they were opened, and every window still open when the input ends is
 * flushed.
 */
package com.minetra.xquery.flwor;

import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.Binding;
import com.minetra.xquery.context.EmptyBinding;
import com.minetra.xquery.context.IntegerBinding;
import com.minetra.xquery.context.StoredResultBinding;
import com.minetra.xquery.context.UnitBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class WindowExpr extends BinaryExpr {

    private final Variable winVar;
    /**
     * Each array has four slots indexed by ITEM, ITEM_POS, PREVIOUS_ITEM and NEXT_ITEM, and null
     * slots are skipped wherever the arrays are read.
     */
    private final Variable[] startVars;
    private final Variable[] endVars;
    private final XQueryExpr startExpr;
    /**
     * May be null. A tumbling window then ends where the next one starts, and a window still open
     * at the end of input is closed without end bindings.
     */
    private final XQueryExpr endExpr;
    /**
     * When set, windows whose end condition never held are dropped at the end of input instead of
     * being emitted.
     */
    private final boolean endItemOnly;
    private final boolean tumbling;

    /**
     * Slot indexes into the four-entry variable and binding arrays.
     */
    private final static int ITEM = 0;
    private final static int ITEM_POS = 1;
    private final static int PREVIOUS_ITEM = 2;
    private final static int NEXT_ITEM = 3;

    public WindowExpr(ExprInfo info,
                      XQueryExpr e1,
                      XQueryExpr start,
                      XQueryExpr end,
                      Variable winVar,
                      Variable[] startVars,
                      Variable[] endVars,
                      boolean endItemOnly,
                      boolean tumbling,
                      XQueryExpr e2) {
        super(info, e1, e2);
        this.winVar = winVar;
        this.startVars = startVars;
        this.endVars = endVars;
        this.startExpr = start;
        this.endExpr = end;
        this.tumbling = tumbling;
        this.endItemOnly = endItemOnly;
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new WindowResult(context, ordered);
    }

    private final class WindowResult extends XQueryResult {

        private final boolean ordered;

        /**
         * Set when the window now being returned is the final one, so the next nextResult call
         * ends iteration without reading more input.
         */
        private boolean lastItem;
        private boolean atEnd;
        /**
         * Incremented before each item is processed, so the first input item has position 1.
         */
        private int index; // 1-based!

        /** Used as input for the windows.*/
        private final XQueryResult binderRes;
        /**
         * Current item with its lookahead and lookbehind; a null nextBindingItem means bindingItem
         * is the last input item.
         */
        private XQueryValueIf bindingItem;
        private XQueryValueIf nextBindingItem;
        private XQueryValueIf previousBindingItem;

        /**
         * Windows opened but not yet closed, in opening order.
         */
        private final LinkedList<Window> windows = new LinkedList<Window>();
        /**
         * Closed windows whose return expression has not run yet; they are polled one at a time.
         */
        private final LinkedList<Window> results = new LinkedList<Window>();
        /**
         * Return-expression iterator for the window being emitted; null before the first call and
         * after the input is exhausted.
         */
        private XQueryResult result;

        private WindowResult(XQueryContext context, boolean ordered) {
            super(WindowExpr.this.info, context);
            this.ordered = ordered;
            index = 0;
            binderRes = expr1.createResult(context, ordered);
        }

        public XQueryValueIf getNext() {
            if (result == null) {
                nextResult();
            }
            XQueryValueIf nextVal = null;
            // When one window's return iterator runs dry the loop moves to the next window, so a
            // window whose return expression yields nothing is skipped rather than ending
            // iteration.
            while (!atEnd && (nextVal = result.getNext()) == null) {
                nextResult();
            }
            return nextVal;
        }

        private void nextResult() {
            // A window is only marked as last when no more input and no queued windows remain.
            if (lastItem) {
                atEnd = true;
                return;
            }
            // More input is scanned only when no closed window is already queued; a queued window
            // is served first.
            if (results.isEmpty()) {
                // create windows...
                if (bindingItem == null) {
                    // initialize the binding values
                    bindingItem = binderRes.getNext();
                    if (bindingItem != null) {
                        nextBindingItem = binderRes.getNext();
                    }
                } else {
                    // The item that closed the previous batch of windows has been fully processed,
                    // so scanning resumes at the item after it.
                    nextStep();
                }
                // Each pass handles one item: it may open a window, tests end conditions, adds the
                // item to open windows and, at the last item, flushes everything. The loop stops
                // as soon as some window has been closed.
                while (bindingItem != null) {
                    boolean resultFound = false;
                    // a new item from the binder expression has been found.
                    index++;
                    // add a new window if this item is the start of the window
                    if ((tumbling && (windows.isEmpty() || endExpr == null)) || !tumbling) {
                        // Sliding windows test the start condition on every item, while tumbling
                        // windows with an end condition test it only when no window is open, so
                        // their windows never overlap.
                        setStartBindings();
                    }
                    // add a end to an open window
                    boolean empty = windows.isEmpty();
                    // The open-window check comes after the start test, so a window opened on this
                    // item can also end on this same item, giving a one-item window.
                    if (!empty) {
                        // A tumbling window without an end condition gets no end bindings here; it
                        // closes only when the next start arrives or the input ends.
                        if (!tumbling || endExpr != null) {
                            setEndBindings();
                        }
                    }
                    if (!empty) {
                        // update the windows by adding the new bindingItem
                        updateWindows();
                        // results may also have been filled by setStartBindings closing the
                        // previous tumbling window, and that too counts as a result.
                        if (!results.isEmpty()) {
                            resultFound = true;
                        }
                    }
                    // the final window will end at the last item
                    if (nextBindingItem == null && !windows.isEmpty()) {
                        // At the last item every window still open is closed, whether or not its
                        // end condition held.
                        Iterator<Window> iter = windows.iterator();
                        while (iter.hasNext()) {
                            Window window = iter.next();
                            iter.remove();
                            // With endItemOnly, windows whose end condition never held are
                            // discarded.
                            if (endItemOnly && !window.isFinished()) {
                                continue;
                            }
                            // The other unended windows get end variables bound to the last item,
                            // its position and its predecessor, with an empty next item.
                            if (endExpr != null && window.getEndBindings() == null) {
                                window.setEndBindings(getBindings(endVars,
                                        bindingItem,
                                        index,
                                        previousBindingItem,
                                        nextBindingItem));
                            }
                            results.add(window);
                        }
                    }
                    if (resultFound) {
                        break;
                    } else {
                        // No window closed on this item, so the three-item view moves forward and
                        // the loop continues.
                        nextStep();
                    }
                }
            }
            // The scan only finishes with nothing queued when the input is exhausted, so iteration
            // ends here.
            if (results.isEmpty()) {
                result = null;
                atEnd = true;
            } else {
                Window resultWindow = results.poll();
                // The window's collected items become the value of the window variable, which is
                // set only when the variable reports isBound.
                Binding resultBinding = new StoredResultBinding(resultWindow.getResult());
                XQueryContext resultContext = getWindowContext(resultWindow);
                if (winVar.isBound()) {
                    resultContext.setVar(winVar, resultBinding);
                }
                result = expr2.createResult(resultContext, ordered);
                // If the input is exhausted and no other closed window is queued, this window is
                // the last one and the next call stops instead of reading past the input.
                lastItem = nextBindingItem == null && results.isEmpty();
            }
        }

        /**
         * Update the windows with the new bindingItem. If one of the windows is finished then
         * add it to the results list. A result is found when one of the windows is finished.
         */
        private void updateWindows() {
            // add the new bindingItem to the windows
            for (Window window : windows) {
                if (!window.isFinished()) {
                    window.addResultItem(bindingItem);
                    // The item is added before the window is marked finished, so the item that met
                    // the end condition belongs to the window.
                    if (window.getEndBindings() != null) {
                        window.setFinished(true);
                    }
                }
            }
            // are any windows finished to be added into the results list?
            Iterator<Window> iter = windows.iterator();
            // Only finished windows at the head of the queue move to results, which keeps output
            // in opening order. For example, if W1 opens at item 1 and W2 at item 2, and W2 ends
            // at item 3 while W1 ends at item 5, both are emitted at item 5, W1 first.
            while (iter.hasNext()) {
                Window window = iter.next();
                if (!window.isFinished()) {
                    break;
                } else {
                    iter.remove();
                    results.add(window);
                }
            }
        }

        /**
         * Shifts the three-item view by one; once the current item is null the input is not read
         * again.
         */
        private void nextStep() {
            previousBindingItem = bindingItem;
            bindingItem = nextBindingItem;
            if (bindingItem != null) {
                nextBindingItem = binderRes.getNext();
            }
        }

        /**
         * The start condition sees the start variables, bound to the current item, its position
         * and its neighbours, in a clone of the variable context.
         */
        private void setStartBindings() {
            XQueryContext startContext = context.getVarClone();
            Binding[] startBindings = getBindings(startVars, previousBindingItem, nextBindingItem);
            setContextItems(startVars, startBindings, startContext);
            if (startExpr.createResult(startContext, ordered).getBooleanValue()) {
                Window window = new Window(startBindings);
                windows.offer(window);
                // With starts at items a and c of the input a, b, c, d, the window from a moves to
                // results when c opens a new window, so it holds a and b, and the window from c
                // later holds c and d.
                if (tumbling && windows.size() > 1 && endExpr == null) {
                    Window resultWindow = windows.poll();
                    results.add(resultWindow);
                }
            }
        }

        private void setEndBindings() {
            // Each unended window is tested with its own start bindings plus end bindings for the
            // current item, so the end condition can compare the two; end bindings already set are
            // not recomputed.
            for (Window window : windows) {
                if (window.getEndBindings() != null) {
                    continue;
                }
                XQueryContext endContext = context.getVarClone();
                setContextItems(startVars, window.getStartBindings(), endContext);
                Binding[] endBindings = getBindings(endVars,
                        previousBindingItem,
                        nextBindingItem);
                setContextItems(endVars, endBindings, endContext);
                if (endExpr.createResult(endContext, ordered).getBooleanValue()) {
                    window.setEndBindings(endBindings);
                }
            }
        }

        /**
         * End bindings may be null for a window closed at the end of input without an end
         * condition, and then the end variables are left unset.
         */
        private XQueryContext getWindowContext(Window window) {
            // for each window create a new context
            XQueryContext newContext = context.getVarClone();
            setContextItems(startVars, window.getStartBindings(), newContext);
            setContextItems(endVars, window.getEndBindings(), newContext);
            return newContext;
        }

        private void setContextItems(Variable[] variables,
                                     Binding[] bindings,
                                     XQueryContext newContext) {
            // A null bindings array binds nothing; otherwise both arrays are read as four slots,
            // matching the layout built by getBindings.
            if (bindings != null) {
                for (int k = 0; k < 4; k++) {
                    Variable var = variables[k];
                    if (var != null && var.isBound()) {
                        newContext.setVar(var, bindings[k]);
                    }
                }
            }
        }

        /**
         * Binds the current item at its 1-based position.
         */
        private Binding[] getBindings(Variable[] variables,
                                      XQueryValueIf previousItem,
                                      XQueryValueIf nextItem) {
            return getBindings(variables, bindingItem, index, previousItem, nextItem);
        }

        private Binding[] getBindings(Variable[] variables,
                                      XQueryValueIf currentItem,
                                      int position,
                                      XQueryValueIf previousItem,
                                      XQueryValueIf nextItem) {
            // Only slots whose variable is present and bound are filled. A missing neighbour, as
            // before the first or after the last item, becomes an empty binding rather than null.
            Binding[] bindings = new Binding[4];
            Variable variable = variables[ITEM];
            if (variable != null && variable.isBound()) {
                bindings[ITEM] = currentItem == null ? new EmptyBinding() : new UnitBinding(currentItem);
            }
            variable = variables[ITEM_POS];
            if (variable != null && variable.isBound()) {
                bindings[ITEM_POS] = new IntegerBinding(position);
            }
            variable = variables[PREVIOUS_ITEM];
            if (variable != null && variable.isBound()) {

                bindings[PREVIOUS_ITEM] = previousItem == null ? new EmptyBinding() : new UnitBinding(previousItem);
            }
            variable = variables[NEXT_ITEM];
            if (variable != null && variable.isBound()) {

                bindings[NEXT_ITEM] = nextItem == null ? new EmptyBinding() : new UnitBinding(nextItem);
            }
            return bindings;
        }

        public int getProperties() {
            return 0x00;
        }

    }

    public SequenceType getType() {
        return expr1.getType();
    }

    /**
     * startVars is read unconditionally, while endVars is checked for null first.
     */
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
        super.addAttributes(visitor);
        visitor.addAttribute("window-variable", winVar);
        visitor.addAttribute("start-item", startVars[ITEM]);
        visitor.addAttribute("start-item-position", startVars[ITEM_POS]);
        visitor.addAttribute("start-previous-item", startVars[PREVIOUS_ITEM]);
        visitor.addAttribute("start-next-item", startVars[NEXT_ITEM]);
        if (endVars != null) {
            visitor.addAttribute("end-item", endVars[ITEM]);
            visitor.addAttribute("end-item-position", endVars[ITEM_POS]);
            visitor.addAttribute("end-previous-item", endVars[PREVIOUS_ITEM]);
            visitor.addAttribute("end-next-item", endVars[NEXT_ITEM]);
        }
    }

    public String getElementName() {
        return "window";
    }

    /**
     * Collects one window's items with the bindings that opened it and, once known, the bindings
     * that closed it; finished is set only after the closing item has been added.
     */
    private static class Window {

        private final Binding[] startBindings;
        private Binding[] endBindings;
        private final List<XQueryValueIf> result;
        private boolean finished;

        public Window(Binding[] b) {
            result = new ArrayList<XQueryValueIf>();
            finished = false;
            this.startBindings = b;
        }

        Binding[] getStartBindings() {
            return startBindings;
        }

        Binding[] getEndBindings() {
            return endBindings;
        }

        void setEndBindings(Binding[] endBindings) {
            this.endBindings = endBindings;
        }

        List<XQueryValueIf> getResult() {
            return result;
        }

        void addResultItem(XQueryValueIf value) {
            result.add(value);
        }

        boolean isFinished() {
            return finished;
        }

        void setFinished(boolean b) {
            this.finished = b;
        }
    }
}
