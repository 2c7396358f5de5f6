package com.minetra.statistics.core;

/**
 * Changeable STRING statistic on a StringBuffer that starts empty, offering append, whole-text
 * set, and replacement of the first match of a substring.
 */
public class MutableStringStatisticsValue extends MutableStatisticValue<StringBuffer> {

    private final Object lock = new Object();

    public MutableStringStatisticsValue(String name, String context) {
        super(name, context, new StringBuffer());
    }

    @Override
    public ValueType getValueType() {
        return ValueType.STRING;
    }
    
    public void append(String appendedValue){
        getMutableValue().append(appendedValue);
    }

    public void replace(String originValue, String newValue) {
        StringBuffer stringBuffer = getMutableValue();
        // Both lookup and replacement run under the private lock, so a concurrent set or replace
        // cannot move the text between the two steps; append stays outside that lock.
        synchronized (lock) {
            // A missing originValue gives index -1, and the following replace then throws
            // StringIndexOutOfBoundsException.
            final int originalIndex = stringBuffer.indexOf(originValue);
            // For example, the text x:1 with replace("1", "2") becomes x:2.
            stringBuffer.replace(originalIndex, originalIndex + originValue.length(), newValue);
        }
    }
    
    public void set(String value) {
        final StringBuffer stringBuffer = getMutableValue();
        synchronized (lock) {
            stringBuffer.setLength(0);
            stringBuffer.append(value);
        }
    }


    @Override
    public String asString() {
        return getMutableValue().toString();
    }

    @Override
    public String toString() {
        return getContext()+":" +asString();
    }

}
