/*
 * Represents xs:string and its derived string types, keeping the lexical value together with the
 * specific type code. Every constructor ends in the four-argument one. That constructor checks and
 * normalises the text through the XQueryUtil parser for the given type, using XML 1.0 rules unless
 * a version is passed. Casts to other types parse the stored text through XQueryUtil or the
 * date/time constructors. Strings and anyURI values are ordered by the supplied collator. The hash
 * depends only on the text, so different string subtypes with the same text hash alike.
 */
package com.minetra.xquery.types;

import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.datetime.XQueryDateValue;
import com.minetra.xquery.datetime.XQueryDayTimeDurationValue;
import com.minetra.xquery.datetime.XQueryDurationValue;
import com.minetra.xquery.datetime.XQueryGDayValue;
import com.minetra.xquery.datetime.XQueryGMonthDayValue;
import com.minetra.xquery.datetime.XQueryGMonthValue;
import com.minetra.xquery.datetime.XQueryGYearMonthValue;
import com.minetra.xquery.datetime.XQueryGYearValue;
import com.minetra.xquery.datetime.XQueryTimeValue;
import com.minetra.xquery.datetime.XQueryYearMonthDurationValue;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * This class represents an xs:string and all string-related XML Schema data
 * types.
 */
public class XQueryStringValue extends XQueryValue {
    /** Value */
    private final String value;
    /** the nodeType */
    private final short type;

    /**
     * Creates a new xs:string value.
     *
     * @param v the value.
     */
    public XQueryStringValue(TypeInfo typeInfo, String v) {
        this(typeInfo, v, MinetraXQueryValueIf.STRING);
    }

    /**
     * Creates a new xs:string value without schema type information.
     *
     * @param v the value.
     */
    public XQueryStringValue(String v) {
        this(null, v, MinetraXQueryValueIf.STRING);
    }

    /**
     * Creates a new string value of the given type without schema type
     * information.
     *
     * @param v the value.
     * @param t the type.
     */
    public XQueryStringValue(String v, short t) {
        this(null, v, t);
    }

    public XQueryStringValue(TypeInfo typeInfo, String v, short t) {
        // Callers that give no XML version get XML 1.0 rules, which only the list types IDREFS,
        // ENTITIES and NMTOKENS use.
        this(typeInfo, v, t, MinetraXQueryCompilerIf.XMLVersion.XML10);
    }

    /**
     * Creates a new XQueryStringValue.
     *
     * @param v the value
     * @param t the type
     */
    public XQueryStringValue(TypeInfo typeInfo, String v, short t, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        super(typeInfo);
        // A null argument becomes "", so the stored value is never null and toString and hashCode
        // can use it directly.
        if (v == null) {
            v = "";
        }
        // Only the derived types listed below are parsed. STRING and any other code keep the text
        // exactly as given.
        switch (t) {
        case MinetraXQueryValueIf.NORMALIZED_STRING: {
            v = XQueryUtil.parseNormalizedString(v);
            break;
        }
        case MinetraXQueryValueIf.TOKEN: {
            v = XQueryUtil.parseToken(v);
            break;
        }
        case MinetraXQueryValueIf.LANGUAGE: {
            v = XQueryUtil.parseLanguage(v);
            break;
        }
        case MinetraXQueryValueIf.NAME: {
            v = XQueryUtil.parseName(v);
            break;
        }
        case MinetraXQueryValueIf.NCNAME: {
            v = XQueryUtil.parseNCName(v);
            break;
        }
        case MinetraXQueryValueIf.ID: {
            v = XQueryUtil.parseID(v);
            break;
        }
        case MinetraXQueryValueIf.IDREF: {
            v = XQueryUtil.parseIDRef(v);
            break;
        }
        case MinetraXQueryValueIf.IDREFS: {
            // The list types also receive the XML version, which the single-token parsers do not
            // take.
            v = XQueryUtil.parseIDRefs(v, xmlVersion);
            break;
        }
        case MinetraXQueryValueIf.ENTITY: {
            v = XQueryUtil.parseEntity(v);
            break;
        }
        case MinetraXQueryValueIf.ENTITIES: {
            v = XQueryUtil.parseEntities(v, xmlVersion);
            break;
        }
        case MinetraXQueryValueIf.NMTOKEN: {
            v = XQueryUtil.parseNMToken(v);
            break;
        }
        case MinetraXQueryValueIf.NMTOKENS: {
            v = XQueryUtil.parseNMTokens(v, xmlVersion);
            break;
        }
        default:
            break;
        }
        // The stored text is the parsed result, not the raw argument.
        this.value = v;
        this.type = t;
    }

    @Override
    public short getNodeType() {
        // The node type is the specific code given at construction, such as TOKEN, while the base
        // type below is always STRING.
        return type;
    }

    /**
     * Returns the string representation of this string value
     *
     * @return the string value
     */
    @Override
    public String toString() {
        return value;
    }

    @Override
    public short getBaseType() {
        return MinetraXQueryValueIf.STRING;
    }

    @Override
    public short getActualType() {
        return type;
    }

    @Override
    public XQueryAnyUriValue asAnyUri() {
        // Each cast builds or parses a new value from the stored text, so a malformed string fails
        // at the cast, not at construction.
        return new XQueryAnyUriValue(value);
    }

    @Override
    public boolean asBoolean() {
        return XQueryUtil.parseBoolean(value);
    }

    @Override
    public float asFloat() {
        return XQueryUtil.parseFloat(value);
    }

    @Override
    public double asDouble() {
        return XQueryUtil.parseDouble(value);
    }

    @Override
    public BigDecimal asDecimal() {
        return XQueryUtil.parseDecimal(value);
    }

    @Override
    public BigInteger asInteger() {
        return XQueryUtil.parseInteger(value);
    }

    @Override
    public long asLong() {
        return XQueryUtil.parseLong(value);
    }

    @Override
    public int asInt() {
        return XQueryUtil.parseInt(value);
    }

    @Override
    public XQueryDateTimeValue asDateTime() {
        return new XQueryDateTimeValue(value);
    }

    @Override
    public XQueryDateValue asDate() {
        return new XQueryDateValue(value);
    }

    @Override
    public XQueryTimeValue asTime() {
        return new XQueryTimeValue(value);
    }

    @Override
    public XQueryGDayValue asGDay() {
        return new XQueryGDayValue(value);
    }

    @Override
    public XQueryGMonthDayValue asGMonthDay() {
        return new XQueryGMonthDayValue(value);
    }

    @Override
    public XQueryGMonthValue asGMonth() {
        return new XQueryGMonthValue(value);
    }

    @Override
    public XQueryGYearMonthValue asGYearMonth() {
        return new XQueryGYearMonthValue(value);
    }

    @Override
    public XQueryGYearValue asGYear() {
        return new XQueryGYearValue(value);
    }

    @Override
    public XQueryDurationValue asDuration() {
        return new XQueryDurationValue(value);
    }

    @Override
    public XQueryYearMonthDurationValue asYearMonthDuration() {
        return new XQueryYearMonthDurationValue(value);
    }

    @Override
    public XQueryDayTimeDurationValue asDayTimeDuration() {
        return new XQueryDayTimeDurationValue(value);
    }

    @Override
    public boolean isComparableTo(ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType, short otherType) {
        // The comparison kind is ignored; only anyURI and string operands count as comparable.
        return otherType == MinetraXQueryValueIf.ANY_URI || otherType == MinetraXQueryValueIf.STRING;
    }

    @Override
    public String debugString() {
        // The quoted text is cut after ten characters: "hello world" becomes "'hello world'",
        // which is 13 long, so it is shown as "'hello wor..." followed by " (xs:string)".
        String debugString = "'" + asString() + "'";
        if (debugString.length() > 10) {
            debugString = debugString.substring(0, 10) + "...";
        }
        return debugString + " (" + getXQueryTypeName() + ")";
    }

    @Override
    public int compare(XQueryValueIf v, StringCollator collator) {
        // The operand's base type is checked, so derived string types take the collator path.
        // Other types, untypedAtomic among them, take the superclass path.
        short modeltype = v.getBaseType();
        if (modeltype == MinetraXQueryValueIf.ANY_URI || modeltype == MinetraXQueryValueIf.STRING) {
            String s1 = asString();
            String s2 = v.asString();
            return collator.compare(s1, s2);
        } else {
            return super.compare(v, collator);
        }
    }

    @Override
    public String getXQueryTypeName() {
        return "xs:string";
    }

    @Override
    public int hashCode()
    {
        // Only the text is hashed; the type code is not part of it.
        return value.hashCode();
    }

}
