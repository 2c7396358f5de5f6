/*
 * Runtime-visible marker for fields that pairs each annotated field with a name and an integer
 * position.
 */
package com.minetra.kernel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@interface FieldAnnotation
{
    String name();
    int position();
}
