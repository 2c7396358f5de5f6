/*
 * Pairs a reflected Java field with the XQuery variable name derived from the field's name and a
 * type comprehension built from its generic type. Instances come only from construct, and getType
 * reports the XQuery sequence type of that comprehension.
 */
package com.minetra.xquery.java;

import com.minetra.xquery.SequenceType;

import java.lang.reflect.Field;

public final class JavaXQueryVariable {

    private final Field field;
    private final JavaModule.JavaTypeComprehension type;
    private final String xqname;

    private JavaXQueryVariable(Field javaField, String xqname, JavaModule.JavaTypeComprehension javaType) {
        this.field = javaField;
        this.xqname = xqname;
        this.type = javaType;
    }

    public String getJavaName() {
        return field.getName();
    }

    public String getXQueryName() {
        return xqname;
    }

    static JavaXQueryVariable construct(Field f) {
        String xqname = JavaModule.javaToXQueryName(f.getName());
        JavaModule.JavaTypeComprehension st = JavaModule.JavaTypeComprehension.fromType(f.getGenericType());
        return new JavaXQueryVariable(f, xqname, st);
    }
    
    public Field getField() {
        return  field;
    }

    public SequenceType getType() {
        return type.getSequenceType();
    }
}
