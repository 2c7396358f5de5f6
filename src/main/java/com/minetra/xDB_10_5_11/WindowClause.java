package com.minetra.xDB_10_5_11;

import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ContextSequence;
import com.minetra.xquery.context.ConstantValueSequence;
import com.minetra.xquery.context.EmptySequence;
import com.minetra.xquery.context.LongLiteralExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.context.ValueListSequence;
import com.minetra.xquery.parser.Variable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A window clause expression. It handles all the different kinds of windows.
 */
public final class WindowClause extends BinaryExpr {
    /**
     * The index of the current item.
     */
    private static final int SLOT_ITEM = 0;

    /**
     * The index of the position of the current item.
     */
    private static final int SLOT_POSITION = 1;

    /**
     * The index of the previous item.
     */
    private static final int SLOT_PREVIOUS = 2;

    /**
     * The index of the next item.
     */
    private static final int SLOT_NEXT = 3;

    /**
     * The Variable for the window.
     */
    private final Variable windowVariable;

    /**
     * The Variables which can be bound by the start condition. The array has SLOT_x of variables. If the variable is
     * unbound (i.e. it's never used) the index will be null.
     */
    private final Variable[] startVariables;

    /**
     * The Variables which can be bound by the end condition. The array has SLOT_x of variables. If the variable is
     * unbound (i.e. it's never used) the index will be null.
     */
    private final Variable[] endVariables;

    /**
     * The start condition.
     */
    private final XQueryExpr startExpr;

    /**
     * The end condition.
     */
    private final XQueryExpr endExpr;

    /**
     * Whether windows that are still open when the input ends are left out of the result.
     */
    private final boolean endItemOnly;
    
    /**
     * Whether the window is tumbling (i.e. only one window is open at a time) or sliding (multiple windows can be open
     * at a time).
     */
    private final boolean tumbling;

    /**
     * Creates a new window clause.
     *
     * @param exprInfo          The Elementary expression builder info of this window clause.
     * @param expr              The expression this window clause iterates over.
     * @param startExpr         The start condition expression of this window clause.
     * @param endExpr           The end condition expression of the window clause.
     * @param winVar            The variable of this window.
     * @param startVars         The start condition variables.
     * @param endVars           The end condition variables.
     * @param endItemOnly       Whether windows still open at the end of the input are left out.
     * @param tumbling          Whether the window is tumbling.
     * @param returnExprOperand The expression which is run against each item in the window.
     */
    public WindowClause(final ExprInfo exprInfo, final XQueryExpr expr, final XQueryExpr startExpr,
                        final XQueryExpr endExpr, final Variable winVar, final Variable[] startVars,
                        final Variable[] endVars, final boolean endItemOnly, final boolean tumbling, final XQueryExpr returnExprOperand) {
        // The first operand supplies the input items and the second is the return expression
        // evaluated once per window.
        super(exprInfo, expr, returnExprOperand);

        windowVariable = winVar;
        // Both variable arrays are indexed by the SLOT_ constants and are read at indices 0 to 3,
        // so each needs at least four entries.
        startVariables = startVars;
        endVariables = endVars;
        this.startExpr = startExpr;
        this.endExpr = endExpr;
        this.tumbling = tumbling;
        this.endItemOnly = endItemOnly;
    }

    @Override
    public ResultSequence evaluate(final QueryContext2 context, final boolean ordered) {
        // Every call gets a fresh iterator with its own window state, so the clause can be
        // evaluated more than once.
        return new WindowIterator(context, ordered);
    }

    /**
     * ResultSequence implementation.
     */
    private final class WindowIterator extends ResultSequence {
        /**
         * Whether the result should be ordered.
         */
        private final boolean ordered;

        /**
         * Whether all windows of the iteration have been evaluated.
         */
        private boolean exhausted;

        /**
         * Whether this iteration is completed.
         */
        private boolean atEnd;

        /**
         * The position of the current item in the input.
         */
        private int index;

        /**
         * The iterator returning the items over which this Windows iterates.
         */
        private final ResultSequence inputIterator;

        /**
         * The context item which is currently being tested.
         */
        private XQueryValue currentItem;

        /**
         * The item which comes after the context item which is currently being tested.
         */
        private XQueryValue nextItem;

        /**
         * The item which comes before the context item which is currently being tested.
         */
        private XQueryValue previousItem;
        
        /**
         * The windows which have been opened, but not yet closed.
         */
        private final LinkedList<WindowState> openWindows = new LinkedList<WindowState>();

        /**
         * The closed windows which have not yet been evaluated.
         */
        private final LinkedList<WindowState> closedWindows = new LinkedList<WindowState>();

        /**
         * The iterator returning the results for the results of the result clause for a specific window.
         */
        private ResultSequence resultIterator;

        /**
         * Creates a new iteration.
         *
         * @param context The context of the expr.
         * @param ordered Whether the result should be ordered.
         */
        private WindowIterator(final QueryContext2 context, final boolean ordered) {
            super(WindowClause.this.exprInfo, context);

            this.ordered = ordered;

            // The index is incremented before each item is tested, so the first input item has
            // position 1.
            this.index = 0;

            this.inputIterator = WindowClause.this.firstOperand.evaluate(context, ordered);
        }

        /**
         * Returns the next item for this Window expression.
         *
         * @return The next XQueryValue in the iteration.
         */
        @Override
        public XQueryValue nextItem() {
            if (resultIterator == null) {
                advanceWindows(); // the first iteration
            }

            XQueryValue nextVal = null;
            // A window whose return expression yields nothing is skipped by moving on to the next
            // window. After advanceWindows, either atEnd is set or resultIterator is non-null, so
            // this call cannot be made on null.
            while (!atEnd && (nextVal = resultIterator.nextItem()) == null) {
                advanceWindows();
            }

            return nextVal;
        }

        private void advanceWindows() {
            // Exhausted is set once the last window has been handed out, so the following call
            // only ends the iteration.
            if (exhausted) {
                // the last window was processed, there is no other closed window to process
                atEnd = true;
                return;
            }

            // Input is read only when no closed window is pending, so queued windows are returned
            // one per call before more items are consumed.
            if (closedWindows.isEmpty()) {
                // start evaluating the next window
                if (currentItem == null) {
                    currentItem = inputIterator.nextItem();
                    if (currentItem != null) {
                        nextItem = inputIterator.nextItem();
                    }
                } else {
                    // This moves past the item that closed the previously returned windows.
                    advanceInput();
                }

                while (currentItem != null) {
                    boolean resultFound = false; 
                    index++;
                    
                    // Sliding windows, and tumbling windows without an end condition, test the
                    // start condition on every item. A tumbling window with an end condition tests
                    // it only while no window is open, so at most one is open at a time.
                    if (tumbling && openWindows.isEmpty() || !tumbling || endExpr == null){
                        startWindow();
                    }
                    
                    // This is computed after startWindow, so an item that opens a window is also
                    // counted as its first member.
                    final boolean empty = openWindows.isEmpty();
                    // The end condition is tested on the same item that opened the window, so a
                    // window can be a single item long.
                    if (!empty && (!tumbling || endExpr != null)) {
                        evaluateWindowEnds();
                    }

                    if (!empty) {
                        collectFinishedWindows();
                        // Scanning stops as soon as a window closes; the rest of the input is read
                        // on later calls.
                        resultFound = !closedWindows.isEmpty();
                    }

                    // At the last item every open window is closed there, or with endItemOnly only
                    // those whose end matched. The current item was already added, because a
                    // non-empty open list here means collectFinishedWindows ran.
                    if (nextItem == null && !openWindows.isEmpty()) {
                        // finish any open windows when the last item has been evaluated
                        for (final Iterator<WindowState> iter = openWindows.iterator(); iter.hasNext();) {
                            final WindowState window = iter.next();
                            iter.remove();

                            // With endItemOnly only windows whose end matched are kept; they
                            // may wait here behind an unfinished earlier window.
                            if (endItemOnly && !window.isFinished()) {
                                continue;
                            }
                            // Windows closed without an end condition keep null end bindings, so
                            // no end variables are bound for them. A finished window keeps its own.
                            if (endExpr != null && window.getEndBindings() == null) {
                                window.setEndBindings(createPositionalBindings(WindowClause.this.endVariables,
                                        currentItem, index, previousItem, nextItem));
                            }

                            closedWindows.add(window);
                        }
                    }

                    if (resultFound) {
                        break;
                    }
                    
                    advanceInput();
                }
            }

            // No window closed and the input is used up, so the iteration ends.
            if (closedWindows.isEmpty()) {
                resultIterator = null;
                atEnd = true;
            } else {
                // Closed windows are returned in the order they were queued.
                final WindowState resultWindow = closedWindows.poll();

                // The window variable contained in this clause. Creates a sequence that
                // iterates over all XQueryValues in this window
                final ContextSequence resultBinding = new ValueListSequence(resultWindow.getResult());
                final QueryContext2 resultContext = newWindowContext(resultWindow);

                if (windowVariable.isBound()) {
                    resultContext.setVar(windowVariable, resultBinding);
                }

                // evaluate the return expression on the newly bound context
                resultIterator = secondOperand.evaluate(resultContext, ordered);

                // Once the input is consumed and nothing is queued, this is the last window; the
                // next advanceWindows call ends the iteration.
                exhausted = nextItem == null && closedWindows.isEmpty();
            }
        }

        /**
         * Every unfinished open window receives the current item, including one whose end matched
         * on it, so the end item belongs to the window. Windows are then released from the head
         * only, so a later window that finished first waits until the earlier ones close.
         */
        private void collectFinishedWindows(){
            for(final WindowState window : openWindows) {
                if (!window.isFinished()) {
                    window.addItem(currentItem);

                    if (window.getEndBindings() != null) {
                        window.setFinished(true);
                    }
                }
            }
            
            for (final Iterator<WindowState> iter = openWindows.iterator(); iter.hasNext();) {
                final WindowState window = iter.next();
                
                if (window.isFinished()) {
                    iter.remove();
                    closedWindows.add(window);
                }
                else {
                    break;
                }
            }
        }
        
        private void advanceInput() {
            // This shifts the previous/current/next view by one. nextItem is read only while input
            // remains, so it stays null once the end is reached.
            previousItem = currentItem;
            currentItem = nextItem;
            if (currentItem != null) {
                nextItem = inputIterator.nextItem();
            }
        }
        
        private void startWindow() {
            // The condition is evaluated in a clone of the outer variables, so start bindings do
            // not leak into the outer context.
            final QueryContext2 startContext = context.getVarClone();
            // Start bindings are captured when the window opens and stored on it. They are rebound
            // for end evaluation and for the return clause.
            final ContextSequence[] startBindings = createBindings(startVariables, previousItem, nextItem);

            bindWindowVariables(startVariables, startBindings, startContext);
            if (startExpr.evaluate(startContext, ordered).getBooleanValue()) {
                final WindowState window = new WindowState(startBindings);
                openWindows.offer(window);

                // For a tumbling window without an end condition, a new start closes the oldest
                // open window. That window ends before the starting item, since items are added
                // only later by collectFinishedWindows.
                if (tumbling && openWindows.size() > 1 && endExpr == null) {
                    final WindowState resultWindow = openWindows.poll();
                    closedWindows.add(resultWindow);
                }
            }            
        }
        
        private void evaluateWindowEnds(){
            for(final WindowState window : openWindows) {
                // Once a window's end has matched, its end bindings are fixed and it is not tested
                // again.
                if (window.getEndBindings() == null) {
                    final QueryContext2 endContext = context.getVarClone();
                    // The end condition may refer to its own window's start variables, so those
                    // are rebound before the end variables.
                    bindWindowVariables(startVariables, window.getStartBindings(), endContext);
                    final ContextSequence[] endBindings = createBindings(endVariables, previousItem, nextItem);
                    bindWindowVariables(endVariables, endBindings, endContext);
                    
                    if (endExpr.evaluate(endContext, ordered).getBooleanValue()) {
                        window.setEndBindings(endBindings);
                    }
                }
            }
        }
        
        /**
         * Creates a new query context for evaluating the result clause in the current window.
         *
         * @param window The window state.
         * @return A new query context.
         */
        private QueryContext2 newWindowContext(final WindowState window) {
            final QueryContext2 newContext = context.getVarClone();

            // A window with null end bindings binds only its start variables.
            bindWindowVariables(WindowClause.this.startVariables, window.getStartBindings(), newContext);
            bindWindowVariables(WindowClause.this.endVariables, window.getEndBindings(), newContext);

            return newContext;
        }

        private void bindWindowVariables(final Variable[] variables, final ContextSequence[] bindings, final QueryContext2 newContext) {
            if (bindings != null) {
                // A null binding array binds nothing. Slots of unreferenced variables are null in
                // the bindings and are skipped by the isBound check.
                for (int k = 0; k < 4; k++) {
                    final Variable var = variables[k];
                    if (var != null && var.isBound()) {
                        newContext.setVar(var, bindings[k]);
                    }
                }
            }
        }
        
        /**
         * Creates position depending context sequences of the context item, the previous item and the next item for
         * the current position.
         *
         * @return An array containing context sequences for: <ol> <li>The context item</li> <li>The position of the
         *         context item</li> <li>The previous  item</li> <li>The next item</li> </ol> The position of the
         *         context item is returned as a LongLiteralExpr and the previous and next item are returned as an
         *         EmptySequence when they contain no item.
         */
        private ContextSequence[] createBindings(final Variable[] variables, final XQueryValue previousItem, final XQueryValue nextItem) {
            // This uses the current item and index as they are at the time of the call.
            return createPositionalBindings(variables, currentItem, index, previousItem, nextItem);
        }

        private ContextSequence[] createPositionalBindings(final Variable[] variables, final XQueryValue currentItem,
                                                           final int position, final XQueryValue previousItem, final XQueryValue nextItem) {
            final ContextSequence[] bindings = new ContextSequence[4];

            Variable variable = variables[SLOT_ITEM];
            if (variable != null && variable.isBound()) {
                // A missing item is bound to an empty sequence, never to null.
                bindings[SLOT_ITEM] = currentItem == null
                        ? new EmptySequence()
                        : new ConstantValueSequence(currentItem);
            }

            variable = variables[SLOT_POSITION];
            if (variable != null && variable.isBound()) {
                bindings[SLOT_POSITION] = new LongLiteralExpr(position);
            }

            variable = variables[SLOT_PREVIOUS];
            if (variable != null && variable.isBound()) {
                bindings[SLOT_PREVIOUS] = previousItem == null
                        ? new EmptySequence()
                        : new ConstantValueSequence(previousItem);
            }

            variable = variables[SLOT_NEXT];
            if (variable != null && variable.isBound()) {
                bindings[SLOT_NEXT] = nextItem == null
                        ? new EmptySequence()
                        : new ConstantValueSequence(nextItem);
            }

            return bindings;
        }

        @Override
        public int getFlags() {
            return 0;
        }
    }

    @Override
    public SequenceType getSequenceType() {
        // The reported type is that of the input expression, not of the return clause.
        return firstOperand.getSequenceType();
    }

    @Override
    public void visitAttributes(final PlanVisitor.AttributeSink etvn) {
        super.visitAttributes(etvn);
        etvn.setAttribute("window-variable", windowVariable);
        // startVariables is indexed unconditionally, while endVariables may be null here.
        etvn.setAttribute("start-item", startVariables[SLOT_ITEM]);
        etvn.setAttribute("start-item-position", startVariables[SLOT_POSITION]);
        etvn.setAttribute("start-previous-item", startVariables[SLOT_PREVIOUS]);
        etvn.setAttribute("start-next-item", startVariables[SLOT_NEXT]);
        if(endVariables != null){
            etvn.setAttribute("end-item", endVariables[SLOT_ITEM]);
            etvn.setAttribute("end-item-position", endVariables[SLOT_POSITION]);
            etvn.setAttribute("end-previous-item", endVariables[SLOT_PREVIOUS]);
            etvn.setAttribute("end-next-item", endVariables[SLOT_NEXT]);    
        }
    }

    @Override
    public String getElementName() {
        return "window";
    }

    @Override
    public void visitChildren(final PlanVisitor visitor) {
        super.visitChildren(visitor);
        if (startExpr!= null) {
            visitor.visit(startExpr);
        }
        if (endExpr != null) {
            visitor.visit(endExpr);
        }
    }
    
    /**
     * This holds the state of one window: its start bindings, the items collected so far, the end
     * bindings once the end has matched, and whether it takes further items.
     */
    private static class WindowState{
        private final ContextSequence[] startBindings;
        private ContextSequence[] endBindings;
        private final List<XQueryValue> items = new ArrayList<XQueryValue>();
        private boolean finished = false;
        
        public WindowState(ContextSequence[] startBindings) {
            this.startBindings = startBindings;
        }
    
        ContextSequence[] getStartBindings() {
            return startBindings;
        }
    
        ContextSequence[] getEndBindings() {
            return endBindings;
        }
    
        void setEndBindings(ContextSequence[] endBindings) {
            this.endBindings = endBindings;
        }
        
        List<XQueryValue> getResult() {
            return items;
        }
        
        void addItem(XQueryValue value) {
            items.add(value);
        }
    
        boolean isFinished() {
            return finished;
        }
    
        void setFinished(boolean finished) {
            this.finished = finished;
        }
    }
}
