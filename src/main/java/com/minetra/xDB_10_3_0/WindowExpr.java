/*
 * Evaluates a window clause over the sequence from the first operand, grouping items into tumbling
 * or sliding windows and evaluating the second operand once per window. The iterator reads the
 * input with one item of lookahead, so each item sees its previous and next neighbours. At every
 * position it decides whether a window starts and whether open windows end, then appends the item.
 * Windows wait in start order in openWindows and move to readyWindows only from its head once
 * finished. Each ready window is bound to the window variable, together with its start and end
 * variables, for the return expression.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.Binding;
import com.minetra.xquery.context.EmptyBinding;
import com.minetra.xquery.context.ItemBinding;
import com.minetra.xquery.context.LongBinding;
import com.minetra.xquery.context.SequenceBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.AttributeWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class WindowExpr extends BinaryExpr {
    private final Variable windowVar;
    private final Variable[] startVars;
    private final Variable[] endVars;
    private final XQueryExpr startExpr;
    private final XQueryExpr endExpr;
    /**
     * When set, windows still open at the end of input are dropped instead of returned.
     */
    private final boolean endItemOnly;
    /**
     * Selects tumbling windows, which never overlap, over sliding ones, where any item may open a
     * further window.
     */
    private final boolean tumbling;

    public WindowExpr(ExprInfo ei, XQueryExpr first, XQueryExpr startExpr, XQueryExpr endExpr, Variable var, Variable[] startVars, Variable[] endVars, boolean endItemOnly, boolean tumbling, XQueryExpr second) {
        super(ei, first, second);
        this.windowVar = var;
        this.startVars = startVars;
        this.endVars = endVars;
        this.startExpr = startExpr;
        this.endExpr = endExpr;
        this.tumbling = tumbling;
        this.endItemOnly = endItemOnly;
    }

    @Override
    public ResultSequence evaluate(XQueryContext ctx, boolean ordered) {
        return new WindowIterator(ctx, ordered);
    }

    private final class WindowIterator extends ResultSequence {
        private final boolean ordered;
        private boolean lastPass;
        private boolean atEnd;
        /**
         * One-based position of currentItem, incremented before each item is examined.
         */
        private int index;
        private final ResultSequence inputIter;
        private Item currentItem;
        private Item nextItem;
        private Item previousItem;
        /**
         * Windows in start order; a finished window stays here until every earlier window has
         * finished too.
         */
        private final LinkedList<WindowExpr.Window> openWindows = new LinkedList();
        /**
         * Finished windows waiting for the return expression to be evaluated, in the order they
         * will be emitted.
         */
        private final LinkedList<WindowExpr.Window> readyWindows = new LinkedList();
        private ResultSequence resultIter;

        private WindowIterator(XQueryContext ctx, boolean ordered) {
            super(WindowExpr.this.exprInfo, ctx);
            this.ordered = ordered;
            this.index = 0;
            this.inputIter = WindowExpr.this.first.evaluate(ctx, ordered);
        }

        @Override
        public Item next() {
            if (this.resultIter == null) {
                this.advance();
            }

            Item nextVal = null;
            // A window whose return expression yields nothing is skipped by advancing to the next
            // window; atEnd is checked first because resultIter is null once advance finds no more
            // windows.
            while (! this.atEnd && (nextVal = this.resultIter.next()) == null) {
                this.advance();
            }
            return nextVal;
        }

        private void advance() {
            if (this.lastPass) {
                this.atEnd = true;
                return;
            }
            // Input is consumed only when no finished window is pending; otherwise the next
            // pending window is emitted directly.
            if (this.readyWindows.isEmpty()) {
                // First item
                if (this.currentItem == null) {
                    this.currentItem = this.inputIter.next();
                    if (this.currentItem != null) {
                        this.nextItem = this.inputIter.next();
                    }
                } else {
                    // Moves past the item that completed the previous window, which the loop left
                    // in place when it broke out.
                    this.shiftItems();
                }

                while (this.currentItem != null) {
                    boolean resultFound = false;
                    ++this.index;
                    // Sliding windows test the start condition at every item; tumbling ones test
                    // it only while no window is open, unless there is no end condition.
                    if ((WindowExpr.this.tumbling && (this.openWindows.isEmpty() || WindowExpr.this.endExpr == null)) || ! WindowExpr.this.tumbling) {
                        this.tryStartWindow();
                    }
                    // Taken after the start test, so an item that starts a window is also checked
                    // as that window's end and added to it; an item with no open window belongs to
                    // none and is skipped.
                    boolean empty = this.openWindows.isEmpty();
                    // Tumbling windows without an end condition have no end test; they are closed
                    // by tryStartWindow when the next start matches, or at end of input.
                    if (! empty && (! WindowExpr.this.tumbling || WindowExpr.this.endExpr != null)) {
                        this.tryEndWindows();
                    }
                    if (! empty) {
                        this.addToWindows();
                        if (! this.readyWindows.isEmpty()) {
                            resultFound = true;
                        }
                    }

                    // At the last item without "only end", every unfinished window is closed with
                    // end bindings for this item, which was already added to it. Finished windows
                    // keep their own end bindings. With endItemOnly, unfinished windows are never
                    // emitted.
                    if (this.nextItem == null && ! this.openWindows.isEmpty()) {
                        Iterator<WindowExpr.Window> iter = this.openWindows.iterator();
                        while (iter.hasNext()) {
                            WindowExpr.Window window = iter.next();
                            iter.remove();
                            if (WindowExpr.this.endItemOnly && ! window.isFinished()) {
                                continue;
                            }
                            if (WindowExpr.this.endExpr != null && window.getEndBindings() == null) {
                                window.setEndBindings(this.positionalBindings(WindowExpr.this.endVars, this.currentItem, this.index, this.previousItem, this.nextItem));
                            }
                            this.readyWindows.add(window);
                        }
                    }
                    // Breaks before shiftItems so the item stays current; the next advance shifts
                    // it once no window remains pending.
                    if (resultFound) {
                        break;
                    }
                    this.shiftItems();
                }
            }

            if (this.readyWindows.isEmpty()) {
                this.resultIter = null;
                this.atEnd = true;
            } else {
                WindowExpr.Window resultWindow = this.readyWindows.poll();
                // The window's items become one sequence bound to the window variable; start and
                // end variables come from the bindings stored on the window.
                Binding resultBinding = new SequenceBinding(resultWindow.getItems());
                XQueryContext resultContext = this.contextFor(resultWindow);
                if (WindowExpr.this.windowVar.isBound()) {
                    resultContext.setVar(WindowExpr.this.windowVar, resultBinding);
                }
                this.resultIter = WindowExpr.this.second.evaluate(resultContext, this.ordered);
                // Once the input is exhausted and nothing else is pending, this lets the next
                // advance end iteration directly.
                this.lastPass = this.nextItem == null && this.readyWindows.isEmpty();
            }
        }

        /**
         * Each unfinished window receives the current item and is marked finished if an end
         * binding was set for it at this item, so the end item is inside the window. Only a
         * finished run at the head moves on: if window A started at 1 and B at 2, and B ends at 3
         * while A is open, B waits until A finishes.
         */
        private void addToWindows() {
            for (WindowExpr.Window window : this.openWindows) {
                if (! window.isFinished()) {
                    window.addItem(this.currentItem);
                    if (window.getEndBindings() != null) {
                        window.setFinished(true);
                    }
                }
            }
            Iterator<WindowExpr.Window> iter = this.openWindows.iterator();
            while (iter.hasNext()) {
                WindowExpr.Window window = iter.next();
                if (! window.isFinished()) {
                    break;
                }
                iter.remove();
                this.readyWindows.add(window);
            }
        }

        private void shiftItems() {
            this.previousItem = this.currentItem;
            this.currentItem = this.nextItem;
            if (this.currentItem != null) {
                this.nextItem = this.inputIter.next();
            }
        }

        private void tryStartWindow() {
            // The start condition runs in a variable clone of the iterator's context, with the
            // start variables bound for the current item.
            XQueryContext startContext = this.context.getVarClone();
            Binding[] startBindings = this.bindingsFor(WindowExpr.this.startVars, this.previousItem, this.nextItem);
            bindVariables(WindowExpr.this.startVars, startBindings, startContext);
            if (WindowExpr.this.startExpr.evaluate(startContext, this.ordered).getBooleanValue()) {
                WindowExpr.Window window = new WindowExpr.Window(startBindings);
                this.openWindows.offer(window);
                // For tumbling windows without an end condition, a second open window means a new
                // start, so the older one is moved to the ready queue before the current item is
                // added to the new one.
                if (WindowExpr.this.tumbling && this.openWindows.size() > 1 && WindowExpr.this.endExpr == null) {
                    WindowExpr.Window resultWindow = this.openWindows.poll();
                    this.readyWindows.add(resultWindow);
                }
            }
        }

        private void tryEndWindows() {
            // Each window without an end binding gets its own context with its own start
            // variables, so the end condition can compare against where that window began.
            for (WindowExpr.Window window : this.openWindows) {
                if (window.getEndBindings() == null) {
                    XQueryContext endContext = this.context.getVarClone();
                    bindVariables(WindowExpr.this.startVars, window.getStartBindings(), endContext);
                    Binding[] endBindings = this.bindingsFor(WindowExpr.this.endVars, this.previousItem, this.nextItem);
                    bindVariables(WindowExpr.this.endVars, endBindings, endContext);
                    if (WindowExpr.this.endExpr.evaluate(endContext, this.ordered).getBooleanValue()) {
                        window.setEndBindings(endBindings);
                    }
                }
            }
        }

        private XQueryContext contextFor(WindowExpr.Window window) {
            XQueryContext newContext = this.context.getVarClone();
            bindVariables(WindowExpr.this.startVars, window.getStartBindings(), newContext);
            bindVariables(WindowExpr.this.endVars, window.getEndBindings(), newContext);
            return newContext;
        }

        private void bindVariables(Variable[] variables, Binding[] bindings, XQueryContext newContext) {
            if (bindings != null) {
                // Both variable arrays have four slots: item, position, previous item and next
                // item. Null bindings, as when there is no end clause, leave the variables unset.
                for (int k = 0; k < 4; ++k) {
                    Variable var = variables[k];
                    if (var != null && var.isBound()) {
                        newContext.setVar(var, bindings[k]);
                    }
                }
            }
        }

        private Binding[] bindingsFor(Variable[] variables, Item previousItem, Item nextItem) {
            return this.positionalBindings(variables, this.currentItem, this.index, previousItem, nextItem);
        }

        /**
         * Slots are filled only for bound variables; a missing neighbour becomes an empty binding,
         * so at the first item, position 1, the previous-item variable is bound to the empty
         * sequence.
         */
        private Binding[] positionalBindings(Variable[] variables, Item currentItem, int position, Item previousItem, Item nextItem) {
            Binding[] bindings = new Binding[4];
            Variable variable = variables[0];
            if (variable != null && variable.isBound()) {
                bindings[0] = currentItem == null ? new EmptyBinding() : new ItemBinding(currentItem);
            }
            variable = variables[1];
            if (variable != null && variable.isBound()) {
                bindings[1] = new LongBinding(position);
            }
            variable = variables[2];
            if (variable != null && variable.isBound()) {
                bindings[2] = previousItem == null ? new EmptyBinding() : new ItemBinding(previousItem);
            }
            variable = variables[3];
            if (variable != null && variable.isBound()) {
                bindings[3] = nextItem == null ? new EmptyBinding() : new ItemBinding(nextItem);
            }
            return bindings;
        }

        @Override
        public int getFlags() {
            return 0;
        }
    }

    @Override
    public SequenceType getStaticType() {
        return this.first.getStaticType();
    }

    @Override
    public void writeAttributes(AttributeWriter aw) {
        super.writeAttributes(aw);
        aw.writeAttribute("window-variable", this.windowVar);
        aw.writeAttribute("start-item", this.startVars[0]);
        aw.writeAttribute("start-item-position", this.startVars[1]);
        aw.writeAttribute("start-previous-item", this.startVars[2]);
        aw.writeAttribute("start-next-item", this.startVars[3]);
        // End variables are written only when an end array exists; start variables are written
        // unconditionally.
        if (this.endVars != null) {
            aw.writeAttribute("end-item", this.endVars[0]);
            aw.writeAttribute("end-item-position", this.endVars[1]);
            aw.writeAttribute("end-previous-item", this.endVars[2]);
            aw.writeAttribute("end-next-item", this.endVars[3]);
        }
    }

    @Override
    public String getElementName() {
        return "window";
    }

    /**
     * Holds one window's collected items, the bindings of its start item, and its end bindings
     * once the end condition matched or the input ran out; finished stops further items being
     * added.
     */
    private static class Window {
        private final Binding[] startBindings;
        private Binding[] endBindings;
        private final List<Item> items = new ArrayList<Item>();
        private boolean finished = false;

        public Window(final Binding[] startBindings) {
            this.startBindings = startBindings;
        }

        Binding[] getStartBindings() {
            return this.startBindings;
        }

        Binding[] getEndBindings() {
            return this.endBindings;
        }

        void setEndBindings(final Binding[] endBindings) {
            this.endBindings = endBindings;
        }

        List<Item> getItems() {
            return this.items;
        }

        void addItem(final Item value) {
            this.items.add(value);
        }

        boolean isFinished() {
            return this.finished;
        }

        void setFinished(final boolean finished) {
            this.finished = finished;
        }
    }
}
