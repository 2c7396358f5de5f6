/*
 * Boxes an arbitrary Java object, including null, as an XQuery item whose node type and base type
 * are both JAVA_VALUE, so it can be carried through a query and read back unchanged through
 * getValue.
 */
package com.minetra.xquery.types;

/**
 * Wraps a plain Java object that no XQuery type fits (the fallback of XQueryValue.toValue, and
 * what a Java extension function returns), so that it can travel through a query as an item and
 * be handed back to Java code unchanged.
 */
public class XQueryJavaValue extends XQueryValue {

    private final Object value;

    public XQueryJavaValue(Object value) {
        this.value = value;
    }

    /**
     * @return the wrapped Java object
     */
    public Object getValue() {
        return value;
    }

    public short getNodeType() {
        return JAVA_VALUE;
    }

    public short getBaseType() {
        return JAVA_VALUE;
    }

    public String asString() {
        // String.valueOf turns a null object into the text "null" instead of throwing.
        return String.valueOf(value);
    }

    public String toString() {
        return String.valueOf(value);
    }

    public String getXQueryTypeName() {
        // The name includes the runtime class; a wrapped java.lang.Integer gives
        // "java:java.lang.Integer".
        return value == null ? "java:null" : "java:" + value.getClass().getName();
    }

    /**
     * Two wrappers are equal when they hold equal objects.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof XQueryJavaValue && java.util.Objects.equals(value, ((XQueryJavaValue) other).value);
    }

    public int hashCode() {
        // Consistent with equals: two wrappers of null are equal, and both hash to 0.
        return value == null ? 0 : value.hashCode();
    }
}
