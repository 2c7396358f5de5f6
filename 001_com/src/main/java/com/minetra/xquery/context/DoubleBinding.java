package com.minetra.xquery.context;

import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.DoubleValue;
import com.minetra.xDB_10_3_0.Item;

public class DoubleBinding extends SingleValueBinding {
    private final double value;

    public DoubleBinding(double value) {
        this.value = value;
    }

    /**
     * A new DoubleValue is built on every call. Because the double never changes, copyForSession
     * can return this.
     */
    @Override
    protected Item createValue() {
        return new DoubleValue(value);
    }

    @Override
    public Binding copyForSession(Session session) {
        // no need to copy for this class - the value does not depend on the session
        return this;
    }
}
