/*
 * Describes one Java field that queries see as a variable. The constructor is private, so
 * instances come only from fromField. fromField derives the XQuery name with JavaModule.toDashCase
 * and builds the parameter type descriptor from the field's generic type. getSequenceType asks
 * that descriptor on each call, and getField exposes the reflected Field itself.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.xquery.SequenceType;

import java.lang.reflect.Field;

/**
 * A Java field which is visible to the xquery engine as a variable.
 */
public final class JavaStaticField {
    private final Field field;
    private final JavaModule.JavaParamType type;
    private final String xqName;
    private final String namespaceURI;

    private JavaStaticField(String namespaceURI, Field f, String xqname, JavaModule.JavaParamType st) {
        this.namespaceURI = namespaceURI;
        this.field = f;
        this.xqName = xqname;
        this.type = st;
    }

    public String getJavaName() {
        // The Java name is read from the Field on every call, while the XQuery name is fixed when
        // the instance is built.
        return field.getName();
    }

    public String getXQueryName() {
        return xqName;
    }

    /**
     * The XQuery variable name uses the same name mapping as Java module functions. The generic
     * type is used so parameterized field types keep their type arguments.
     */
    static JavaStaticField fromField(String namespaceURI, Field field) {
        // The XQuery name is computed once here, so renaming the mapping in JavaModule only
        // affects fields wrapped afterwards.
        String xqname = JavaModule.toDashCase(field.getName());
        JavaModule.JavaParamType st = JavaModule.JavaParamType.fromType(field.getGenericType());
        return new JavaStaticField(namespaceURI, field, xqname, st);
    }

    public Field getField() {
        return field;
    }

    /**
     * The namespace of the Java module that declares this field.
     */
    public String getNamespaceURI() {
        return namespaceURI;
    }

    /**
     * Derived from the descriptor on every call, not cached.
     */
    public SequenceType getSequenceType() {
        return type.getSequenceType();
    }

}
