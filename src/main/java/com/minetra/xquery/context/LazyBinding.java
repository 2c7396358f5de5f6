/*
 * Lazily evaluates a variable definition's expression and buffers its items as they are requested.
 * The first access clones the context with a fresh BufferedBinding array sized from the
 * definition, evaluates in order, and appends each item fetched to contents; once the iterator is
 * exhausted, close records the library value and item type and drops the iterator, so later calls
 * read only the buffer.
 */
package com.minetra.xquery.context;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.ResultSequence;

import java.util.ArrayList;
import java.util.List;

public class LazyBinding implements Cloneable {
    private final VariableDef varDef;
    private final XQueryContext context;
    private ResultSequence iterator;
    private List<Item> contents;
    private boolean atEnd;
    private boolean libraryLoaded;
    private List<? extends Item> libraryValue;
    private int itemType;

    LazyBinding(VariableDef varDef, XQueryContext context) {
        this.varDef = varDef;
        this.context = context;
    }

    private void ensureStarted() {
        // Both checks are needed: after close the iterator is null again, and atEnd keeps the
        // expression from being evaluated a second time.
        if (iterator == null && !atEnd) {
            XQueryExpr expr = varDef.getExpr();
            XQueryContext newContext = context.clone(new BufferedBinding[varDef.getNumVars()]);
            iterator = expr.evaluate(newContext, true);
            contents = new ArrayList<>();
        }
    }

    public Item getItem(int index) {
        ensureStarted();
        // Evaluation has already started by this point, even for a negative index.
        if (index < 0) {
            return null;
        }

        Item value;
        if (index < contents.size()) {
            value = contents.get(index);
        } else if (atEnd) {
            value = null;
        } else {
            // Example: with two buffered items and index 4, items are fetched until contents holds
            // five and the fifth is returned; if the sequence ends first, null is returned.
            do {
                value = fetchNext();
                if (value == null) {
                    return null;
                }
            } while (index >= contents.size());
        }
        return value;
    }

    private Item fetchNext() {
        Item value = iterator.nextItem();
        if (value == null) {
            close();
            return null;
        }
        contents.add(value);
        return value;
    }

    private void close() {
        atEnd = true;
        // Skipped when getValues already read the library value, so the earlier value is kept.
        if (!libraryLoaded) {
            libraryValue = iterator.getLibraryValue();
            libraryLoaded = true;
        }
        itemType = iterator.getItemTypeCode();
        iterator = null;
    }

    public List<? extends Item> getValues() {
        ensureStarted();
        if (!libraryLoaded) {
            libraryValue = iterator.getLibraryValue();
            libraryLoaded = true;
        }
        return libraryValue;
    }

    public long getCount() {
        fetchAll();
        return contents.size();
    }

    public int getItemType() {
        if (atEnd) {
            return itemType;
        } else {
            ensureStarted();
            return iterator.getItemTypeCode();
        }
    }


    LazyBinding copyForSession(Session session) {
        // Draining first leaves the clone with atEnd set and no iterator; it still shares varDef
        // and context but gets its own session copies of the items and library value.
        fetchAll();
        try {
            LazyBinding dv = (LazyBinding) clone();
            ArrayList<Item> contentsCopy = new ArrayList<>(contents.size());
            for (Item value : contents) {
                contentsCopy.add(value.copyToSession(session));
            }
            dv.contents = contentsCopy;
            if (libraryValue != null) {
                ArrayList<Item> list = new ArrayList<>(libraryValue.size());
                for (Item value : libraryValue) {
                    list.add(value.copyToSession(session));
                }
                dv.libraryValue = list;
            }
            return dv;
        } catch (CloneNotSupportedException e) {
            throw new MinetraException(2, e);
        }
    }

    private void fetchAll() {
        if (!atEnd) {
            ensureStarted();
            Item value;
            while ((value = iterator.nextItem()) != null) {
                contents.add(value);
            }
            close();
        }
    }
}
