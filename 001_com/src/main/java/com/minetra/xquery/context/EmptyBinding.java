/*
 * Binding with no items: every lookup yields null, the count and item type are zero, and a session
 * copy is simply a fresh instance.
 */
package com.minetra.xquery.context;

import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.Item;

import java.util.List;

public class EmptyBinding implements Binding {
    @Override
    public Item getItem(int index) {
        return null;
    }

    @Override
    public List<? extends Item> getValues() {
        return null;
    }

    @Override
    public long getCount() {
        return 0;
    }

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public Binding copyForSession(Session session) {
        return new EmptyBinding();
    }
}
