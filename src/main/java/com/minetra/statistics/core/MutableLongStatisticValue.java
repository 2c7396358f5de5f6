/*
 * Changeable LONG counter on an AtomicLong that starts at 0, with atomic increment, add and set,
 * plus a decrement guarded by a zero check.
 */
package com.minetra.statistics.core;

import java.util.concurrent.atomic.AtomicLong;

public class MutableLongStatisticValue extends MutableStatisticValue<AtomicLong> {

    public MutableLongStatisticValue(String name, String context) {
        super(name, context, new AtomicLong());
    }

    public void increment() {
        getMutableValue().incrementAndGet();
    }

    // skips the decrement when the value is zero
    public void decrement() {
        // compareAndSet(0,0) only tests for zero and leaves the value unchanged; for example, 3
        // becomes 2 while 0 stays 0.
        if(!getMutableValue().compareAndSet(0,0)){
            getMutableValue().decrementAndGet();            
        }
    }

    public void setValue(long newValue) {
        getMutableValue().set(newValue);
    }

    public void add(long delta) {
        // The delta may be negative, and unlike decrement it is not checked against zero.
        getMutableValue().addAndGet(delta);

    }

    @Override
    public ValueType getValueType() {
        return ValueType.LONG;
    }

    @Override
    public long asLong() {
        return getMutableValue().get();
    }

    @Override
    public String toString() {
        return getContext() + ":" + Long.toString(asLong());
    }

}
