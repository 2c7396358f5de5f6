/*
 * Base for changeable statistics. It holds one mutable holder object that subclasses update in
 * place and read through getMutableValue, plus a valid flag that starts true and is cleared by
 * invalidate.
 */
package com.minetra.statistics.core;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MutableStatisticValue<T> extends BaseStatisticValue {
    
    private final T mutableValue;
    private final AtomicBoolean valid;
    
    MutableStatisticValue(String name, String context, T mutableValue) {
        super(name, context);
        this.mutableValue=mutableValue;
        valid = new AtomicBoolean(true);
    }
    
    void invalidate(){
        valid.set(false);
    }
    
    protected T getMutableValue(){
        return mutableValue;
    }
}
