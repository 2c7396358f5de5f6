/*
 * Context sequence over a list of values addressed by position, with a kind flag set by callers
 * through setProperties. rebind produces a new sequence whose values are converted to the target
 * context's session and which keeps the same kind flag.
 */
package com.minetra.xquery.context;

import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.XQueryValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Sequence of XQueryValues held in a list.
 *
 */
public final class ValueListSequence implements ContextSequence {
    private final List<? extends MinetraXQueryValueIf> contents;
    /**
     * Zero until setProperties is called; getValueKind returns it unchanged.
     */
    private int properties;
    public ValueListSequence(List<? extends MinetraXQueryValueIf> contents){
        this.contents = contents;
    }

    @Override
    public XQueryValue itemAt(int index) {
        // An index at or past the end gives null, which lets callers iterate by increasing
        // position until null.
        if ( index < contents.size() ) {
            return (XQueryValue) contents.get(index);
        }
        return null;
    }

    @Override
    public Iterable<? extends XQueryValue> getIterable() {
        return null;
    }

    @Override
    public long getCount() {
        return contents.size();
    }

    /**
     * Sets the properties reported by {@link #getValueKind()}.
     * @param properties the properties of this sequence
     * */
    public void setProperties(int properties){
        this.properties = properties;
    }

    @Override
    public int getValueKind() {
        return properties;
    }

    @Override
    public ContextSequence rebind(QueryContext2 targetContext){
        //work on copy
        List<MinetraXQueryValueIf> contentsCopy = new ArrayList<MinetraXQueryValueIf>();

        Session session = targetContext.getSession();
        for (MinetraXQueryValueIf value : contents) {
            contentsCopy.add(((XQueryValue) value).withSession(session));
        }

        ValueListSequence binding = new ValueListSequence(contentsCopy);
        binding.setProperties(properties);
        return (ContextSequence) binding;

    }

}
