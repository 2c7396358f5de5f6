/*
 * Holds a value set once at construction; subclasses read it through getReadonlyValue and expose
 * it through the one accessor that matches their type.
 */
package com.minetra.statistics.core;

public abstract class ImmutableStatisticValue<T> extends BaseStatisticValue {
    private final T readonlyValue;
    
    public ImmutableStatisticValue(String name, String context, T readonlyValue) {
        super(name, context);
        this.readonlyValue=readonlyValue;
    }
    
    protected final T getReadonlyValue(){
        return readonlyValue;
    }
}
