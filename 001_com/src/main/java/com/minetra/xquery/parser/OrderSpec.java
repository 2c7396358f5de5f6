/*
 * Holds one ordering key as path steps plus direction, empty-greatest flag and collation; a null
 * step list marks an empty order, which emptyOrder builds and isEmpty tests.
 */
package com.minetra.xquery.parser;

import java.util.List;

class OrderSpec {

    final List<PathStep2> steps;
    final boolean ascending;
    final boolean orderGreatest;
    final String collator;

    public OrderSpec(List<PathStep2> steps, boolean ascending, boolean orderGreatest, String collator) {
        this.steps = steps;
        this.ascending = ascending;
        this.orderGreatest = orderGreatest;
        this.collator = collator;
    }

    boolean isEmpty() {
        return steps == null;
    }
    
    static OrderSpec emptyOrder(boolean ascending) {
        return new OrderSpec(null, ascending, false, null);
    }

    /**
     * Same as the constructor; steps must be non-null for isEmpty to report false.
     */
    public static OrderSpec create(List<PathStep2> steps, boolean ascending, boolean orderGreatest, String collator) {
        return new OrderSpec(steps, ascending, orderGreatest, collator);
    }
    

}
