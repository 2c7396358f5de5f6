/*
 * Binds a variable to one fixed item: createValue hands back that stored item, and copyForSession
 * wraps the item's session copy in a new binding.
 */
package com.minetra.xquery.context;

import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.Item;

public class ItemBinding extends SingleValueBinding {

    private final Item value;

    public ItemBinding(final Item value) {
        // A null item is rejected when assertions are enabled.
        assert value != null;
        this.value = value;
    }

    @Override
    protected Item createValue() {
        return value;
    }

    @Override
    public Binding copyForSession(final Session session) {
        return new ItemBinding(value.copyForSession(session));
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
