/*
 * Holds an arbitrary Java object as an atomic query item. The node type and the data model type
 * both report the same JAVA_VALUE code. Both string forms go through String.valueOf, so a null
 * object prints as "null". Equality and hashing follow the wrapped object, so two wrappers around
 * equal objects count as the same item.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.xquery.types.XQueryValueIf;

/**
 * Wraps a plain Java object that a Java extension function returned, so that
 * it can travel through a query as an item (kind 401) and be handed back to
 * Java code unchanged.
 */
public class JavaObjectValue extends AtomicValue2 {

	private final Object value;

	public JavaObjectValue(Object value) {
		this.value = value;
	}

	/**
	 * @return the wrapped Java object
	 */
	public Object getValue() {
		return value;
	}

	@Override
	public Object getJavaValue() {
		return value;
	}

	@Override
	public short getNodeType() {
		return XQueryValueIf.JAVA_VALUE;
	}

	@Override
	public short getDataModelType() {
		return XQueryValueIf.JAVA_VALUE;
	}

	@Override
	public String asString() {
		return String.valueOf(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	@Override
	public String getXQueryTypeName() {
		// A null object has no class to name, so it gets a fixed name. Otherwise the runtime class
		// is used, e.g. "java:java.util.ArrayList" for an ArrayList.
		return value == null ? "java:null" : "java:" + value.getClass().getName();
	}

	/**
	 * Two wrappers are equal when they hold equal objects.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		return other instanceof JavaObjectValue && java.util.Objects.equals(value, ((JavaObjectValue) other).value);
	}

	@Override
	public int hashCode() {
		// This agrees with equals: a null object hashes to 0, as Objects.hashCode would give.
		return value == null ? 0 : value.hashCode();
	}
}
