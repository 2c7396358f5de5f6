/*
 * Defines an annotation, kept at run time and placed on types, that lists the Info declarations of
 * a class's statistic values.
 */
package com.minetra.statistics.core;

import com.minetra.statistics.core.StatisticsConstants.Info;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface StatisticsValues {
    public Info[] values();
}
