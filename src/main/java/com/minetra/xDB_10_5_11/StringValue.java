/*
 * Holds an xs:string, or one of its derived subtypes, as normalized text plus a separate subtype
 * code. Every constructor ends in the four-argument one. That constructor turns null into "" and,
 * for the subtypes it lists, passes the text through the matching TypeConverter parser before
 * storing it. Boolean, numeric, date/time and duration conversions parse the stored text again on
 * each call. Comparison against string or anyURI values uses the given collation; other types go
 * to the superclass.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.TypeConverter;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * Represents a XQueryValue of type xs:string.
 */
public class StringValue
		extends AtomicValue2 {

	/**
	 * Never null once constructed, because the constructor replaces null with "", so toString and
	 * hashCode need no null check.
	 */
	private final String value;
	// subtype of this String, e.g. xs:NCName
	private final short type;

    public StringValue(TypeInfo typeInfo, String s) {
    	this(typeInfo, s, MinetraXQueryValueIf.STRING);
    }
    

	public StringValue(String s) {
		this(null, s, MinetraXQueryValueIf.STRING);
	}

	public StringValue(String s, short type) {
		this(null, s, type);
	}

	/*
	 * Creates a String from the given s, normalized according to the
	 * subtype.
	 */
	public StringValue(TypeInfo typeInfo, String s, short type) {
		// Defaults to XML 1.0 rules, which only the list types IDREFS, ENTITIES and NMTOKENS pass
		// on to their parsers.
		this(typeInfo, s, type, MinetraXQueryCompilerIf.XMLVersion.XML10);
	}
	
	public StringValue(TypeInfo typeInfo, String s, short type, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
		super(typeInfo);
		if (s == null)
			s = "";
		// Codes with no case here, STRING among them, keep the text exactly as given; if a parser
		// throws, the exception leaves the constructor and no value is created.
		switch (type) {
			case MinetraXQueryValueIf.NORMALIZED_STRING :
				s = TypeConverter.parseString(s);
				break;
			case MinetraXQueryValueIf.TOKEN :
				s = TypeConverter.parseToken(s);
				break;
			case MinetraXQueryValueIf.LANGUAGE :
				s = TypeConverter.parseLanguage(s);
				break;
			case MinetraXQueryValueIf.NAME :
				s = TypeConverter.parseName(s);
				break;
			case MinetraXQueryValueIf.NCNAME :
				s = TypeConverter.parseNCName(s);
				break;
			case MinetraXQueryValueIf.ID :
				s = TypeConverter.parseID(s);
				break;
			case MinetraXQueryValueIf.IDREF :
				s = TypeConverter.parseIDREF(s);
				break;
			case MinetraXQueryValueIf.IDREFS :
				s = TypeConverter.parseIDREFS(s, xmlVersion);
				break;
			case MinetraXQueryValueIf.ENTITY :
				s = TypeConverter.parseENTITY(s);
				break;
			case MinetraXQueryValueIf.ENTITIES :
				s = TypeConverter.parseENTITIES(s, xmlVersion);
				break;
			case MinetraXQueryValueIf.NMTOKEN :
				s = TypeConverter.parseNMTOKEN(s);
				break;
			case MinetraXQueryValueIf.NMTOKENS :
				s = TypeConverter.parseNMTOKENS(s, xmlVersion);
				break;
		}
		value = s;
		this.type = type;
	}
	

	/**
	 * Node type and type code report the subtype, while getDataModelType always reports STRING;
	 * for example, an NCNAME value answers NCNAME here but STRING as its data model type.
	 */
	@Override
	public short getNodeType() {
		return type;
	}

    @Override
    public String toString() {
        return value;
    }

	@Override
	public short getDataModelType() {
		return MinetraXQueryValueIf.STRING;	
	}

	@Override
	public short getTypeCode() {
		return type;
	}

	@Override
	public AnyUriValue toAnyUriValue() {
		return new AnyUriValue(value);
	}
    
	@Override
	public boolean asBoolean() {
		return TypeConverter.parseBoolean(value);
	}

	@Override
	public float asFloat() {
		return TypeConverter.parseFloat(value);
	}

	@Override
	public double asDouble() {
		return TypeConverter.parseDouble(value);
	}

	@Override
	public BigDecimal asDecimal() {
		return TypeConverter.parseDecimal(value);
	}

	@Override
	public BigInteger asInteger() {
		return TypeConverter.parseInteger(value);
	}

	@Override
	public long asLong() {
		return TypeConverter.parseLong(value);
	}

	@Override
	public int asInt() {
		return TypeConverter.parseInt(value);
	}
	
    @Override
    public DateTime toDateTimeValue() {
    	return new DateTime(value);
    }
    
    @Override
    public DateValue toDateValue() {
    	return new DateValue(value);
    }
    
    @Override
    public TimeValue toTimeValue() {
    	return new TimeValue(value);
    }

    @Override
    public GDayValue toGDayValue() {
    	return new GDayValue(value);
    }
    
    @Override
    public GMonthDayValue toGMonthDayValue() {
    	return new GMonthDayValue(value);
    }
    
    @Override
    public GMonthValue toGMonthValue() {
    	return new GMonthValue(value);
    }

    @Override
    public GYearMonthValue toGYearMonthValue() {
    	return new GYearMonthValue(value);
    }
    
    @Override
    public GYearValue toGYearValue() {
    	return new GYearValue(value);
    }
    
    @Override
    public DurationValue toDurationValue() {
    	return new DurationValue(value);
    }

    @Override
    public YearMonthDurationValue toYearMonthDurationValue() {
    	return new YearMonthDurationValue(value);
    }
    
    @Override
    public DayTimeDuration toDayTimeDuration() {
    	return new DayTimeDuration(value);
    }

    @Override
    public boolean supportsComparison(ExternallyOptimizableConditionIf.BinaryComparisonType operator, short type) {
    	// The operator is ignored; only the target type code decides, and only ANY_URI or STRING
    	// is accepted.
    	return (type == MinetraXQueryValueIf.ANY_URI) || (type == MinetraXQueryValueIf.STRING);
    }
    	
    @Override
    public String toDebugString() {
    	// Example: asString "abcdefghij" gives "'abcdefghij'", 12 characters, which is cut to
    	// "'abcdefghi" plus "...", then " (xs:string)" is appended.
    	String debugString = "'" + asString() + "'";
    	if (debugString.length() > 10) {
    		debugString = debugString.substring(0, 10) + "...";
    	} 
    	return debugString + " (" + getXQueryTypeName() + ")";
    }
    
	@Override
	public int compareValues(XQueryValue v, Collation compCollator) {
		short modeltype = v.getDataModelType();
		// Tests the other value's data model type, so a StringValue of any subtype also compares
		// by collation, because its data model type is STRING.
		if((modeltype == MinetraXQueryValueIf.ANY_URI) || (modeltype == MinetraXQueryValueIf.STRING)) {
			String s1= this.asString();
			String s2= v.asString();
			return compCollator.compare(s1, s2);
		} else return super.compareValues(v, compCollator);
	}
    @Override
    public String getXQueryTypeName() {
    	// Reported as xs:string whatever the stored subtype.
    	return "xs:string";
    }
    
	@Override
	public int hashCode() {
		// Hashes the text alone, so values that differ only in subtype get the same hash.
		return value.hashCode();
	}

}
