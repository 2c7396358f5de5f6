/*
 * Binds a variable to a list of values kept by reference: items are read by index and counted from
 * that list, and copyForSession builds a new list with each value copied for another session.
 */
package com.minetra.xquery.context;

import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_3_0.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * A binding backed by a list of values.
 */
public final class SequenceBinding implements Binding {

    /**
     * The list containing the values of the bound variable
     */
    private final List<? extends MinetraXQueryValueIf> contents;

    private int position;

    /**
     * Creates a binding over the given values
     */
    public SequenceBinding(final List<? extends MinetraXQueryValueIf> contents) {
        this.contents = contents;
    }

    @Override
    public Item getItem(final int index) {
        // An index at or past the list size yields null rather than an exception; with 3 values,
        // getItem(3) returns null.
        if (index < contents.size()) {
            return (Item) contents.get(index);
        } else {
            return null;
        }
    }

    @Override
    public List<? extends Item> getValues() {
        return null;
    }

    @Override
    public long getCount() {
        return contents.size();
    }

    @Override
    public int getItemType() {
        return position;
    }

    @Override
    public Binding copyForSession(final Session session) {
        final List<MinetraXQueryValueIf> contentsCopy = new ArrayList<MinetraXQueryValueIf>();
        for (final MinetraXQueryValueIf value : contents) {
            // Each value is cast to Item before copying, so every element must be an Item here.
            contentsCopy.add(((Item) value).copyForSession(session));
        }
        final SequenceBinding binding = new SequenceBinding(contentsCopy);
        // position is carried over so the copy reports the same getItemType.
        binding.position = this.position;
        return binding;
    }
}
