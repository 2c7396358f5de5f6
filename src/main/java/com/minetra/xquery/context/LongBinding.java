package com.minetra.xquery.context;

import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.IntegerFactory;
import com.minetra.xDB_10_3_0.Item;

public class LongBinding extends SingleValueBinding {
    private long value;

    public LongBinding(long value) {
        this.value = value;
    }

    @Override
    protected Item createValue() {
        // Builds the integer item from the long on each request. Because nothing depends on the
        // session, copyForSession can return this.
        return IntegerFactory.valueOf(value);
    }

    @Override
    public Binding copyForSession(Session session) {
        // no need to copy for this class - the value does not depend on the session
        return this;
    }
}
