/*
 * Base class for numeric atomic values that supplies the behaviour shared by all numeric types.
 * Numbers are compared with each other as doubles unless a subclass overrides compareNumber, and
 * comparison with anything non-numeric is handed to the superclass. Integer division and the
 * zero-divisor check are built on the subclasses' own divide, isZero and isNaN. Hashing also goes
 * through asDouble, so a subclass only has to supply conversions, rounding and arithmetic.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * Base class of the numeric atomic values.
 */
public abstract class AtomicValue extends AtomicValue2
{
  public AtomicValue(TypeInfo schemaTypeInfo)
  {
    super(schemaTypeInfo);
  }

  public AtomicValue()
  {
  }

  public AtomicValue toAtomicValue()
  {
    return this;
  }

  public boolean isNumber()
  {
    return true;
  }

  public abstract int asExactInt();

  public abstract int ceilingIntValue();

  public abstract int floorIntValue();

  /**
   * A numeric operand is narrowed through toNumericValue before compareNumber runs, so subclasses
   * only ever see another AtomicValue.
   */
  public int compareValues(XQueryValue other, Collation collator)
  {
    if (other.isNumber())
      return compareNumber(other.toNumericValue());
    else
      return super.compareValues(other, collator);
  }

  /**
   * Double.compare puts NaN above every number and -0.0 below 0.0, unlike the < and == operators.
   */
  protected int compareNumber(AtomicValue other)
  {
    return Double.compare(asDouble(), other.asDouble());
  }

  /**
   * Returns true when type is this value's own data model type or one of decimal, float, integer
   * and double, so any numeric comparison type is accepted.
   */
  public boolean supportsComparison(ExternallyOptimizableConditionIf.BinaryComparisonType comparisonType, short type)
  {
    return (type == getDataModelType() ||
            (type == MinetraXQueryValueIf.DECIMAL) ||
            (type == MinetraXQueryValueIf.FLOAT) ||
            (type == MinetraXQueryValueIf.INTEGER) ||
            (type == MinetraXQueryValueIf.DOUBLE));
  }

  public XQueryValue integerDivide(XQueryStackTraceElement loc, XQueryValue other)
  {
    checkOperands(loc, other, "Integer divide");
    // Zero is checked before NaN, so a zero divisor always reports FOAR0001. The quotient from
    // divide is then turned into a plain xs:integer through asInteger.
    if (other.toNumericValue().isZero())
      throw new MinetraXQueryErrorException(loc, "FOAR0001", "Division by zero");
    if (other.toNumericValue().isNaN())
      throw new MinetraXQueryErrorException(loc, "FOAR0002", "Integer division by NaN");

    return IntegerValue.create(divide(loc, other).asInteger());
  }

  public AtomicValue toNumericValue()
  {
    return this;
  }

  public abstract XQueryValue abs();

  public abstract XQueryValue ceiling();

  public abstract XQueryValue floor();

  public abstract XQueryValue round();

  public abstract XQueryValue roundDigits(BigInteger digits);

  public abstract XQueryValue roundHalfEven();

  public abstract XQueryValue roundDigitsHalfEven(BigInteger digits);

  public abstract boolean isZero();

  /**
   * These defaults report an ordinary finite number, which holds for every IntegerValue.
   */
  public boolean isNaN()
  {
    return false;
  }

  public boolean isInfinite()
  {
    return false;
  }

  public boolean isPositiveInfinity()
  {
    return false;
  }

  public boolean isNegativeInfinity()
  {
    return false;
  }

  /**
   * Package-private helper used by IntegerValue.divide and modulo for exact divisors; float and
   * double division skip it and follow IEEE rules instead.
   */
  void checkDivisor(XQueryStackTraceElement source, XQueryValue other)
  {
    if (other.toNumericValue().isZero()) {
      throw new MinetraXQueryErrorException(source, "FOAR0001", "Division by zero");
    }
  }

  /**
   * Hashing the double value makes equal numbers of different classes, such as integer 2 and
   * double 2.0, hash alike, matching compareNumber. Being final, no subclass can break that.
   */
  public final int hashCode()
  {
    final long bits = Double.doubleToLongBits(asDouble());
    return (int) (bits ^ (bits >>> 32));
  }

}
