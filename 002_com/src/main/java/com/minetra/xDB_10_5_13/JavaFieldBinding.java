package com.minetra.xDB_10_5_13;

import com.minetra.xquery.SequenceType;

import java.lang.reflect.Field;

/**
 * A Java field which is visible to the xquery engine as a variable.
 */
public final class JavaFieldBinding {
    private final Field field;
    private final JavaTypeMapper.TypeDescriptor type;
    private final String xqName;

    private JavaFieldBinding(Field f, String xqname, JavaTypeMapper.TypeDescriptor st) {
        this.field = f;
        this.xqName = xqname;
        this.type = st;
    }

    public String getJavaName() {
        return field.getName();
    }

    public String getXqName() {
        return xqName;
    }

    /**
     * The XQuery variable name uses the same name mapping as Java module functions. The generic
     * type is used so parameterized field types keep their type arguments.
     */
    static JavaFieldBinding create(Field field) {
        String xqname = JavaTypeMapper.toXQueryName(field.getName());
        JavaTypeMapper.TypeDescriptor st = JavaTypeMapper.TypeDescriptor.forType(field.getGenericType());
        return new JavaFieldBinding(field, xqname, st);
    }

    public Field getField() {
        return field;
    }

    /**
     * Derived from the descriptor on every call, not cached.
     */
    public SequenceType getSequenceType() {
        return type.toSequenceType();
    }

}
