/*
 * Package-level annotation with three settings, kept in class files but not visible to reflection
 * at run time.
 */
package com.minetra.xDB_10_5_11;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used on package level.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.PACKAGE)
public @interface SchemaHint {
    /**
     * Off by default, while validate defaults to on and values to an empty array.
     */
    boolean enabled() default false;
    boolean validate() default true;
    String[] values() default {};
}
