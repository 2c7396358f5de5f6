/*
 * Derived DOUBLE statistic that, on each read, divides one counter by the sum of the others; it
 * stores no value of its own.
 */
package com.minetra.statistics.core;

public class RatioStatisticValue extends BaseStatisticValue {

    private final MutableLongStatisticValue ratioOf;
    private final MutableLongStatisticValue[] ratioTo;

    public RatioStatisticValue(String name, String context, MutableLongStatisticValue ratioOf, MutableLongStatisticValue... ratioTo) {
        super(name, context);
        this.ratioOf = ratioOf;
        this.ratioTo = ratioTo;
    }

    @Override
    public ValueType getValueType() {
        return ValueType.DOUBLE;
    }

    @Override
    public double asDouble() {
        final long toValue = ratioOf.asLong();
        long fromValue = 0;
        for (MutableLongStatisticValue value : ratioTo) {
            fromValue += value.asLong();
        }
        // A zero sum, including an empty ratioTo, yields 0 rather than NaN or infinity; for
        // example, ratioOf 3 over counters 2 and 4 gives 3/6 = 0.5.
        if (fromValue == 0) {
            return 0;
        }
        return (double) toValue / (double) fromValue;
    }

    @Override
    public String toString() {
        // Prints only the number, without the context.
        return Double.toString(asDouble());
    }

}
