/*
 * Wraps an array of variable bindings as a value that can optionally carry order keys, set after
 * construction through setOrderKeys. A tuple is not an XQuery data-model item, so the base-type
 * and node-type queries throw, and it is comparable to nothing.
 */
package com.minetra.xquery.types;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.xquery.context.Binding;

public final class XQueryValueTuple extends XQueryValue {
	private final Binding[] bindings;

	/**
	 * Stays null until setOrderKeys is called, and toString prints the keys section only when this
	 * is non-null.
	 */
	private XQueryValueIf[] orderKeys;

	public XQueryValueTuple(Binding[] bindings) {
		this.bindings = bindings;
	}

	public Binding[] getBindings() {
		return bindings;
	}

	public short getBaseType() {
		throw new MinetraXQueryInternalException("XQueryValueTuple does not have a data model type");
	}

	public short getNodeType() {
		throw new MinetraXQueryInternalException("XQueryValueTuple is not a node");
	}

	public String getXQueryTypeName() {
		return "minetra:valueTuple";
	}

	public void setOrderKeys(XQueryValueIf[] orderKeys) {
		this.orderKeys = orderKeys;
	}

	public XQueryValueIf[] getOrderKeys() {
		return orderKeys;
	}

	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (Binding bd : bindings) {
			// Each binding prints its first value, then ".." if a second value exists; for
			// example, two bindings where only the second has a second value print "{a,b..,}".
			sb.append(bd.getValue(0));
			if (bd.getValue(1) != null) {
				sb.append("..");
			}
			sb.append(",");
		}
		sb.append('}');
		if (orderKeys != null) {
			sb.append(" keys {");
			for (XQueryValueIf val : orderKeys) {
				sb.append(val);
				sb.append(' ');
			}
			sb.append('}');
		}
		return sb.toString();
	}

	public boolean isComparableTo(ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType,
			short otherType) {
		// Returns false for every comparison type and every other type, so no comparison is ever
		// offered for a tuple.
		return false;
	}

	
	@Override
	public int hashCode() {
		// Returns the same constant for every tuple, whatever its bindings or order keys.
		return 1234;
	}
}
