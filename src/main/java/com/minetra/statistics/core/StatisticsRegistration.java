/*
 * Runtime-retained annotation for types that lists StatisticsConstants.Info entries, readable
 * through reflection.
 */
package com.minetra.statistics.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface StatisticsRegistration {

    StatisticsConstants.Info[] values();

}
