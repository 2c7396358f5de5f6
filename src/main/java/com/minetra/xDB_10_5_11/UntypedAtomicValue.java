/*
 * Holds an xdt:untypedAtomic value as its raw string and converts it only when asked. Each
 * boolean, numeric, date/time and duration conversion parses asString() anew, either with
 * TypeConverter or with the target type's string constructor. The arithmetic operators first call
 * checkOperands, then convert both sides to double and return a DoubleValue. integerDivide is the
 * exception: it works on BigInteger and returns an IntegerValue. Two untyped values compare by
 * collation; every other pairing goes to the superclass.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.TypeConverter;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Represents a XQueryValue of type xdt:untypedAtomic.
 */
public class UntypedAtomicValue 
        extends AtomicValue2 {

    /**
     * Stored exactly as passed in, with no normalization, unlike the subtype handling in
     * StringValue.
     */
    private final String value;

    public UntypedAtomicValue(String s) {
        value = s;
    }

    @Override
    public short getNodeType() {
        return MinetraXQueryValueIf.UNTYPED_ATOMIC;
    }

    @Override
    public short getDataModelType() {
        return MinetraXQueryValueIf.UNTYPED_ATOMIC;
    }

    @Override
    public AnyUriValue toAnyUriValue() {
        return new AnyUriValue(value);
    }

    @Override
    public boolean asBoolean() {
        // Goes through asString(), which below returns the stored text, so the conversions read
        // the same string the value prints as.
        return TypeConverter.parseBoolean(asString());
    }

    @Override
    public float asFloat() {
        return TypeConverter.parseFloat(asString());
    }
    
    @Override
    public double asDouble() {
            return TypeConverter.parseDouble(asString());
    }

    @Override
    public BigDecimal asDecimal() {
    	return TypeConverter.parseDecimal(asString());
    }
    
	@Override
	public BigInteger asInteger() {
		return TypeConverter.parseInteger(asString());
    }

	@Override
	public long asLong() {
		return TypeConverter.parseLong(asString());
	}

	@Override
	public int asInt() {
		return TypeConverter.parseInt(asString());
	}
	
    @Override
    public DateTime toDateTimeValue() {
    	return new DateTime(asString());
    }
    
    @Override
    public DateValue toDateValue() {
    	return new DateValue(asString());
    }
    
    @Override
    public TimeValue toTimeValue() {
    	return new TimeValue(asString());
    }
    
    @Override
    public GDayValue toGDayValue() {
    	return new GDayValue(asString());
    }
    
    @Override
    public GMonthDayValue toGMonthDayValue() {
    	return new GMonthDayValue(asString());
    }
    
    @Override
    public GMonthValue toGMonthValue() {
    	return new GMonthValue(asString());
    }
    
    @Override
    public GYearMonthValue toGYearMonthValue() {
    	return new GYearMonthValue(asString());
    }
    
    @Override
    public GYearValue toGYearValue() {
    	return new GYearValue(asString());
    }
    
    @Override
    public DurationValue toDurationValue() {
    	return new DurationValue(asString());
    }
    
    @Override
    public YearMonthDurationValue toYearMonthDurationValue() {
    	return new YearMonthDurationValue(asString());
    }
    
    @Override
    public DayTimeDuration toDayTimeDuration() {
    	return new DayTimeDuration(asString());
    }

    @Override
    public String asString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
    
    /**
     * Already untyped, so the conversion returns this instance itself.
     */
    @Override
    public UntypedAtomicValue toUntypedAtomic() {
    	return this;
    }

	@Override
	public int compareValues(XQueryValue v, Collation compCollator) {
		short type = v.getDataModelType();
		// Only another untyped value takes the collation path; comparing against an xs:string
		// falls through to the superclass.
		if(type == MinetraXQueryValueIf.UNTYPED_ATOMIC) {
			String s1= this.asString();
			String s2= v.asString();			
			return compCollator.compare(s1, s2);
		} else return super.compareValues(v, compCollator);
	}
	

	@Override
	public XQueryValue add(XQueryStackTraceElement info, XQueryValue v) {
		checkOperands(info, v, "Plus");
			// Example: "1.5" plus a value whose asDouble is 2.0 yields DoubleValue 3.5, even when
			// both operands look integral.
			return new DoubleValue(asDouble()+v.asDouble());
	}	

	@Override
	public XQueryValue subtract(XQueryStackTraceElement info, XQueryValue v) {
		checkOperands(info, v, "Minus");
			return new DoubleValue(asDouble()-v.asDouble());
	}	

	@Override
	public XQueryValue multiply(XQueryStackTraceElement info, XQueryValue v) {
		checkOperands(info, v, "Multiply");
		return new DoubleValue(asDouble()*v.asDouble());
	}

	@Override
	public XQueryValue divide(XQueryStackTraceElement info, XQueryValue v) {
			checkOperands(info, v, "Divide");
			return new DoubleValue(asDouble()/v.asDouble());
	}

	@Override
	public XQueryValue integerDivide(XQueryStackTraceElement info, XQueryValue v) {
			checkOperands(info, v, "Integer divide");
			// BigInteger.divide truncates toward zero: "7" idiv "2" gives 3, "-7" idiv "2" gives
			// -3, and a zero divisor throws ArithmeticException.
			BigInteger valueBD = asInteger();            
			BigInteger valueBDv = v.asInteger();
			return IntegerValue.create(valueBD.divide(valueBDv));
	}
	
	@Override
	public XQueryValue modulo(XQueryStackTraceElement info, XQueryValue v) {
			checkOperands(info, v, "Mod");
			// Java's double remainder keeps the sign of the dividend, so "-7" mod "2" gives -1.0.
			return new DoubleValue(asDouble() % v.asDouble());
	}

    @Override
    public String getXQueryTypeName() {
    	return "xdt:untypedAtomic";
    }
    
	@Override
	public int hashCode() {
		// Hashes the raw string, so untyped values with equal text hash alike.
		return value.hashCode();
	}

}
