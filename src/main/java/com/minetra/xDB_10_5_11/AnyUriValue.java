/*
 * Holds an xs:anyURI atomic value for the XQuery engine as a string whose whitespace is already
 * collapsed. asString, toString, the hash and comparisons all read that string.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.TypeConverter;

import org.w3c.dom.TypeInfo;

/**
 * Represents a value of type xs:anyURI. The lexical form is whitespace
 * collapsed; it compares with xs:string and xs:anyURI values as a string.
 */
public class AnyUriValue extends AtomicValue2 {

	private final String value;

	public AnyUriValue(String value) {
		// A null value becomes the empty string before collapsing, so asString never returns null.
		this.value = TypeConverter.normalizeSpace(value == null ? "" : value);
	}

	public AnyUriValue(TypeInfo schemaTypeInfo, String value) {
		super(schemaTypeInfo);
		this.value = TypeConverter.normalizeSpace(value == null ? "" : value);
	}

	@Override
	public short getNodeType() {
		return MinetraXQueryValueIf.ANY_URI;
	}

	@Override
	public short getDataModelType() {
		return MinetraXQueryValueIf.ANY_URI;
	}

	@Override
	public AnyUriValue toAnyUriValue() {
		return this;
	}

	@Override
	public String asString() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public String getXQueryTypeName() {
		return "xs:anyURI";
	}

	/**
	 * xs:anyURI and xs:string values compare as strings under the collation;
	 * other values go to the superclass.
	 */
	@Override
	public int compareValues(XQueryValue other, Collation collator) {
		short type = other.getDataModelType();
		if (type == MinetraXQueryValueIf.ANY_URI || type == MinetraXQueryValueIf.STRING) {
			// Only the collation decides the result, and the anyURI type plays no part, so the
			// anyURI a and the string a compare as 0.
			return collator.compare(asString(), other.asString());
		}
		return super.compareValues(other, collator);
	}

	@Override
	public boolean supportsComparison(ExternallyOptimizableConditionIf.BinaryComparisonType comparisonType, short type) {
		// The comparison kind is not consulted: every comparison against a string or anyURI is
		// reported as supported, and any other type as not.
		return type == MinetraXQueryValueIf.ANY_URI || type == MinetraXQueryValueIf.STRING;
	}

	@Override
	public int hashCode() {
		// Hashes the collapsed form, so inputs that differ only in whitespace hash alike.
		return value.hashCode();
	}
}
