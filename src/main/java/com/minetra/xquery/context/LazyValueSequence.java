/*
 * Base for context sequences holding one value produced on demand: itemAt(0) calls the subclass's
 * computeValue, any other index yields null, and getCount reports 1.
 */
package com.minetra.xquery.context;

import com.minetra.xDB_10_5_11.XQueryValue;

public abstract class LazyValueSequence implements ContextSequence{

    protected abstract XQueryValue computeValue();

    @Override
    public XQueryValue itemAt(int index) {
        if (index == 0){
            return computeValue();
        }
        return null;
    }

    @Override
    public Iterable<? extends XQueryValue> getIterable() {
        return null;
    }

    @Override
    public long getCount() {
        return 1;
    }

    @Override
    public int getValueKind() {
        return 15;
    }
}
