package com.minetra.xquery.context;

import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.Item;

import java.util.List;

/**
 * A Binding binds a variable name to a value.  It can be used for any type,
 * as well as for single and multiple values.
 */
public interface Binding {
    /**
     * The index is zero-based. A null result marks the end of the sequence, and VariableCursor
     * passes it on as end of input.
     */
    public Item getItem(int index);

    public List<? extends Item> getValues();

    public long getCount();

    public int getItemType();

    /**
     * Create a deep copy of this Binding, for use by another session.
     *
     * @param session the session that the copy will use
     * @return a copy of the binding
     */
    public Binding copyForSession(Session session);
}
