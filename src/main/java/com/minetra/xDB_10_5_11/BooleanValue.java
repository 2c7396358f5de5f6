/*
 * Models an xs:boolean value that reports the BOOLEAN type code for both its node type and data
 * model type. Every numeric view maps true to one and false to zero, so numeric promotion yields
 * the integer 1 or 0. Comparisons with another boolean are done locally, and all other operands go
 * to the superclass. Shared TRUE and FALSE instances come from valueOf; the public constructors
 * make fresh instances carrying schema type information.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.TypeConverter;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * Represents a value of type xs:boolean. valueOf hands out two shared
 * instances; the constructors with type information make new ones.
 */
public class BooleanValue extends AtomicValue2 {

	/**
	 * Both shared instances use the private constructor, which passes no schema type information
	 * to the superclass.
	 */
	public static final BooleanValue TRUE = new BooleanValue(true);
	public static final BooleanValue FALSE = new BooleanValue(false);

	private final boolean value;

	private BooleanValue(boolean value) {
		this.value = value;
	}

	public BooleanValue(TypeInfo schemaTypeInfo, boolean value) {
		super(schemaTypeInfo);
		this.value = value;
	}

	/**
	 * @param value the lexical form: true, false, 1 or 0
	 */
	public BooleanValue(TypeInfo schemaTypeInfo, String value) {
		super(schemaTypeInfo);
		this.value = TypeConverter.parseBoolean(value);
	}

	public static BooleanValue valueOf(boolean value) {
		return value ? TRUE : FALSE;
	}

	@Override
	public short getNodeType() {
		return MinetraXQueryValueIf.BOOLEAN;
	}

	@Override
	public short getDataModelType() {
		return MinetraXQueryValueIf.BOOLEAN;
	}

	@Override
	public boolean asBoolean() {
		return value;
	}

	@Override
	public float asFloat() {
		return value ? 1.0f : 0.0f;
	}

	@Override
	public double asDouble() {
		return value ? 1.0 : 0.0;
	}

	@Override
	public BigDecimal asDecimal() {
		return value ? BigDecimal.ONE : BigDecimal.ZERO;
	}

	@Override
	public BigInteger asInteger() {
		return value ? BigInteger.ONE : BigInteger.ZERO;
	}

	@Override
	public long asLong() {
		return value ? 1 : 0;
	}

	@Override
	public int asInt() {
		return value ? 1 : 0;
	}

	/**
	 * Numeric promotion gives the integer 1 or 0.
	 */
	@Override
	public AtomicValue toNumericValue() {
		// For example, TRUE gives asInt() = 1, which becomes the integer 1.
		return IntegerValue.create(asInt());
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	@Override
	public String getXQueryTypeName() {
		return "xs:boolean";
	}

	/**
	 * Another boolean compares with false before true; other values go to the
	 * superclass.
	 */
	@Override
	public int compareValues(XQueryValue other, Collation collator) {
		// The check uses the reported data model type rather than the class, so any value
		// reporting BOOLEAN is compared through asBoolean().
		if (other.getDataModelType() != MinetraXQueryValueIf.BOOLEAN) {
			return super.compareValues(other, collator);
		}
		boolean otherValue = other.asBoolean();
		// For example, true against false gives 1, false against true gives -1, and equal values
		// give 0.
		return value == otherValue ? 0 : (value ? 1 : -1);
	}

	@Override
	public boolean supportsComparison(ExternallyOptimizableConditionIf.BinaryComparisonType comparisonType, short type) {
		// The comparison kind is ignored; only the operand type decides.
		return type == MinetraXQueryValueIf.BOOLEAN;
	}

	@Override
	public int hashCode() {
		// These are the same constants java.lang.Boolean.hashCode uses, so true hashes to 1231.
		return value ? 1231 : 1237;
	}
}
