package com.minetra.kernel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for a field that holds a statistic.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface Statistic {

    /**
     * The name of the field.
     */
    String name();

    /**
     * The order in which this field appears in the table.
     */
    int order();
}
