package com.minetra.xquery.context;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A BufferedBinding will evaluate an underlying expression only once, by default lazily:
 * the first time its value is asked for.
 * <p/>
 * All parameters have to be provided when the BufferedBinding is constructed; they cannot
 * be filled in later.
 */
public final class BufferedBinding implements Binding, Cloneable {
    private final XQueryExpr expr;
    private XQueryContext context;
    private ResultSequence iterator;
    private boolean atStart;
    private boolean atEnd;
    private List<Item> contents = Lists.newArrayListWithCapacity(1);
    private List<? extends Item> libraryValue;
    private final ExprInfo info;
    private final SequenceType type;
    private final boolean typePromotion;
    private final String errorMessage;
    private int itemType;
    private final Object[] formatArgs;
    private final boolean ordered;
    private QName name;

    /**
     * Create a new BufferedBinding for the given parameters. Evaluation will begin
     * when the value is first requested, and will use the context provided in this constructor.
     *
     * @param expr         the expression to evaluate
     * @param context      the context to use for evaluation
     * @param ordered      whether document order must be preserved
     * @param type         if non-null, this type must be matched
     * @param info         expression information for generating error messages
     * @param errorMessage a message to include in the error message, if the type doesn't match
     * @param formatArgs   the arguments for formatting the error message
     * @param typePromotion whether type promotion is allowed on this expression
     */
    public BufferedBinding(XQueryExpr expr, XQueryContext context, boolean ordered, SequenceType type, ExprInfo info, String errorMessage, Object[] formatArgs, boolean typePromotion) {
        this.expr = expr;
        this.context = context;
        this.ordered = ordered;
        this.atStart = true;
        this.type = type;
        this.info = info;
        this.typePromotion = typePromotion;
        this.errorMessage = errorMessage;
        this.formatArgs = formatArgs;
    }

    public BufferedBinding(XQueryExpr expr, XQueryContext context, boolean ordered, SequenceType type, ExprInfo info, String errorMessage, Object[] formatArgs, boolean typePromotion, boolean force) {
        this(expr, context, ordered, type, info, errorMessage, formatArgs, typePromotion);
        // Buffers the whole sequence before the constructor returns.
        if(force) {
            forceEvaluate(false);
        }
    }

    /**
     * When evaluateOnlyLibValue is true, items are pulled only if there is no library value.
     * Otherwise every item is buffered. The loop stops at the first null from getItem.
     */
    private void forceEvaluate(boolean evaluateOnlyLibValue) {
        List<? extends Item> value = getValues();
        if(!evaluateOnlyLibValue || value == null) {
            for(int i = 0; getItem(i++) != null; );
        }
    }


    public BufferedBinding(XQueryExpr expr, XQueryContext context, boolean ordered) {
        this(expr, context, ordered, null, null, null, null, false);
    }

    /**
     * Start evaluating the expression. Will set atStart to false.
     */
    private void start() {
        iterator = expr.evaluate(context, ordered);
        if (type != null) {
            iterator = iterator.checkType(info, errorMessage, formatArgs, type, typePromotion);
        }
        // Item type and library value are taken from the iterator, after any type check is
        // applied, before any item is read.
        itemType = iterator.getItemTypeCode();
        libraryValue = iterator.getLibraryValue();
        atStart = false;
        atEnd = false;
        contents.clear();
    }

    @Override
    public Item getItem(int index) {
        int pos;
        Item value;
        if (atStart) {
            start();
        }

        // Items already buffered are served without touching the iterator, so repeated or backward
        // reads cost nothing more.
        if (index < contents.size()) {
            return (contents.get(index));
        }
        if (atEnd) {
            return null;
        }
        pos = contents.size();
        do {
            pos = pos + 1;
            value = iterator.nextItem();
            if (value == null) {
                atEnd = true;
                // Context and iterator are released at the end. start never runs again because
                // atStart stays false.
                context = null;
                iterator = null;
                return null;
            }
            contents.add(value);
        } while (index >= contents.size());
        return value;
    }


    @Override
    public List<? extends Item> getValues() {
        if (atStart) {
            start();
        }
        return libraryValue;
    }


    @Override
    public long getCount() {
        forceEvaluate(false);
        return contents.size();
    }


    @Override
    public int getItemType() {
        if (atStart) {
            start();
        }
        return itemType;
    }

    public void setName(QName varName) {
        name = varName;
    }

    public QName getName() {
        return name;
    }

    /**
     * Create a deep copy of this Binding, for use by another session.
     *
     * @param session the session that the copy will use
     * @return a copy of the binding
     */
    @Override
    public Binding copyForSession(Session session) {
        // The whole sequence is buffered first, so the copy holds every item, plus a copied
        // library value.
        forceEvaluate(false);

        try {
            // clone is shallow. contents and libraryValue are replaced below, while expr, context
            // and iterator stay shared with the original.
            BufferedBinding binding = (BufferedBinding) clone();
            ArrayList<Item> contentsCopy = new ArrayList<Item>(contents.size());
            for (Item value : contents) {
                contentsCopy.add(value.copyToSession(session));
            }
            binding.contents = contentsCopy;
            if (libraryValue != null) {
                List<Item> libValue = Lists.newArrayListWithCapacity(libraryValue.size());
                for (Item value : libraryValue) {
                    libValue.add(value.copyToSession(session));
                }
                binding.libraryValue = libValue;
            }
            return binding;
        } catch (CloneNotSupportedException e) {
            throw new MinetraException(2, e);
        }
    }

    public String toString() {
        // Shows only the items buffered so far.
        return (name != null ? name + ":" : "") + contents.toString();
    }

}
