/*
 * Base for bindings holding exactly one item: index 0 maps to createValue, any other index to
 * null, and the count is 1.
 */
package com.minetra.xquery.context;

import com.minetra.xDB_10_3_0.Item;

import java.util.List;

public abstract class SingleValueBinding implements Binding {
    protected abstract Item createValue();

    @Override
    public Item getItem(int index) {
        if (index == 0) {
            // Called on every request, so caching is up to the subclass.
            return createValue();
        }
        else {
            return null;
        }
    }

    @Override
    public List<? extends Item> getValues() {
        return null;
    }

    @Override
    public long getCount() {
        return 1;
    }

    @Override
    public int getItemType() {
        return 15;
    }
}
