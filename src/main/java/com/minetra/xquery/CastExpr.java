/*
 * Casts one atomized operand value to a target type. The target is either a built-in atomic type
 * known by an internal type code or a simple type looked up in imported schemas. The constructor
 * resolves and checks the target once, at parse time. evaluate first tries the list casts through
 * castToTargetTypes, then falls back to castToSchemaType for schema targets or castValue for
 * built-in codes. castToSchemaType checks lexical forms through Xerces via validateCastString,
 * walks union member types by recursing into castValue and itself, and builds typed values with
 * createSchemaValue, which dispatches on the Xerces built-in kind of the schema type.
 */
package com.minetra.xquery;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.SchemaTypes;
import com.minetra.xDB_10_5_11.AnyUriValue;
import com.minetra.xDB_10_5_11.AtomicValue;
import com.minetra.xDB_10_5_11.AtomicValue2;
import com.minetra.xDB_10_5_11.Base64BinaryValue;
import com.minetra.xDB_10_5_11.BooleanValue;
import com.minetra.xDB_10_5_11.DateTime;
import com.minetra.xDB_10_5_11.DateValue;
import com.minetra.xDB_10_5_11.DecimalValue;
import com.minetra.xDB_10_5_11.DoubleValue;
import com.minetra.xDB_10_5_11.DurationValue;
import com.minetra.xDB_10_5_11.FloatValue;
import com.minetra.xDB_10_5_11.GDayValue;
import com.minetra.xDB_10_5_11.GMonthDayValue;
import com.minetra.xDB_10_5_11.GMonthValue;
import com.minetra.xDB_10_5_11.GYearMonthValue;
import com.minetra.xDB_10_5_11.GYearValue;
import com.minetra.xDB_10_5_11.HexBinaryValue;
import com.minetra.xDB_10_5_11.IntegerValue;
import com.minetra.xDB_10_5_11.QNameValue;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.TimeValue;
import com.minetra.xDB_10_5_11.ValueContainer;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.NamespaceContext2;
import com.minetra.xquery.parser.SchemaImporter;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.validation.ValidationState;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

/**
 * A <i>cast</i> expression.
 */
public class CastExpr extends SingleOperandExpr {

    /**
     * Prefix scope captured at parse time; evaluation uses it to resolve QName lexical forms and
     * namespace prefixes during Xerces validation.
     */
    private final NamespaceContext2.PrefixScope scope;
    /**
     * Internal type code of the target; 0 means the target is a schema-defined simple type held in
     * schemaType, and several methods branch on that zero.
     */
    private final short targetCode;
    /**
     * When true, an empty operand yields an empty result instead of raising XPTY0004.
     */
    private final boolean allowsEmpty;
    /**
     * Non-null only when targetCode is 0; the constructor guarantees it is a simple type whose
     * variety is not absent.
     */
    private final XSSimpleType schemaType;
    /**
     * Kept only so that error messages can name the requested target type.
     */
    private final QName targetName;

    /**
     * Resolves the target while the query is parsed, so a bad target fails before any evaluation.
     * checkCastTarget runs before the schema lookup, so abstract built-in targets fail with
     * XPST0080 rather than a lookup error.
     */
    public CastExpr(ExprInfo info, QName type, NamespaceContext2.PrefixScope scope, SchemaImporter
            importer, XQueryExpr operand, boolean acceptEmpty) {
        super(info, operand);
        targetName = type;
        allowsEmpty = acceptEmpty;

        targetCode = AtomicValue2.typeCodeFor(type);
        checkCastTarget(targetCode, info);
        // type code 0: not a built-in atomic type, look it up in the imported schemas
        if (targetCode == 0) {
            // Only names that did not map to a built-in type code reach the imported schemas.
            XSTypeDefinition anySchemaType = importer.getTypeDefinition(type);
            if (anySchemaType == null) {
                throw new MinetraXQueryParseException(info, "XPST0051", "Cannot find the schema type " + type);
            }
            // Complex types cannot be cast targets; the cast below to XSSimpleType relies on this
            // check.
            if (anySchemaType.getTypeCategory() != XSTypeDefinition.SIMPLE_TYPE) {
                throw new MinetraXQueryParseException(info, "XQST0052", "Target type in cast expr is not a simple type");
            }
            schemaType = (XSSimpleType) anySchemaType;
            short variety = schemaType.getVariety();
            // A simple type whose variety is absent has no atomic, list or union form to validate
            // against, so it is rejected with XPST0051.
            if (variety == XSSimpleType.VARIETY_ABSENT) {
                throw new MinetraXQueryParseException(info, "XPST0051", "Variety in target type in cast expr " +
                        "is absent");
            }
        } else {
            schemaType = null;
        }

        this.scope = scope;
    }

    /**
     * Casts one atomic value to a built-in target type code. The switch picks the target, and each
     * case checks whether the source's data-model type is allowed. An unsupported source breaks
     * out of the switch and reaches the XPTY0004 throw at the end. A NumberFormatException raised
     * during any conversion becomes FOCA0002. A target with no case raises XPST0051. Union
     * handling in castToSchemaType calls this method for each built-in member type.
     */
    public static XQueryValue castValue(XQueryValue value, short targetType, NamespaceContext2.PrefixScope scope,
            XQueryStackTraceElement info) {
        // The shortcut compares getTypeCode, while the switch below decides on getDataModelType.
        if (value.getTypeCode() == targetType) {
            // there is nothing to cast
            return value;
        }
        // This is the data-model type, so the allowed-source lists below see it rather than the
        // exact type code.
        short type = value.getDataModelType();

        try {
            switch (targetType) {
                case MinetraXQueryValueIf.BOOLEAN: {
                    if (isSimpleSourceType(type)) {
                        return BooleanValue.valueOf(value.asBoolean());
                    }
                    break;
                }
                case MinetraXQueryValueIf.FLOAT: {
                    if (isSimpleSourceType(type)) {
                        return new FloatValue(value.asFloat());
                    }
                    break;
                }
                case MinetraXQueryValueIf.DOUBLE:
                // A NUMERIC target is treated as xs:double.
                case XQueryValueIf.NUMERIC: {
                    if (isSimpleSourceType(type)) {
                        return new DoubleValue(value.asDouble());
                    }
                    break;
                }
                case MinetraXQueryValueIf.DECIMAL: {
                    if (isSimpleSourceType(type)) {

                        // Refuses NaN and infinities before asDecimal is tried; for example,
                        // xs:double('INF') fails here with FOCA0002.
                        checkNumberCastable(value, MinetraXQueryValueIf.DECIMAL, info);

                        return new DecimalValue(value.asDecimal());
                    }
                    break;
                }
                case MinetraXQueryValueIf.INTEGER: {
                    if (isSimpleSourceType(type)) {

                        checkNumberCastable(value, MinetraXQueryValueIf.INTEGER, info);

                        return IntegerValue.create(value.asInteger());
                    }
                    break;
                }
                case MinetraXQueryValueIf.LONG:
                case MinetraXQueryValueIf.INT:
                case MinetraXQueryValueIf.SHORT:
                case MinetraXQueryValueIf.BYTE:
                case MinetraXQueryValueIf.NON_NEGATIVE_INTEGER:
                case MinetraXQueryValueIf.UNSIGNED_LONG:
                case MinetraXQueryValueIf.UNSIGNED_INT:
                case MinetraXQueryValueIf.UNSIGNED_SHORT:
                case MinetraXQueryValueIf.UNSIGNED_BYTE:
                case MinetraXQueryValueIf.POSITIVE_INTEGER:
                case MinetraXQueryValueIf.NON_POSITIVE_INTEGER:
                case MinetraXQueryValueIf.NEGATIVE_INTEGER: {
                    if (isSimpleSourceType(type)) {
                        // The lexical forms of a boolean are mapped to digits, so the string
                        // "true" becomes "1" and "false" becomes "0". IntegerValue.create then
                        // parses that string against the derived target code, for example xs:byte.
                        String v = value.asString(); // support boolean when
                        // casting to derived type of xs:integer
                        if (v.equalsIgnoreCase("true")) {
                            v = "1";
                        } else if (v.equalsIgnoreCase("false")) {
                            v = "0";
                        }

                        checkNumberCastable(value, targetType, info);

                        return IntegerValue.create(v, targetType);
                    }
                    break;
                }
                case MinetraXQueryValueIf.STRING:
                case MinetraXQueryValueIf.NORMALIZED_STRING:
                case MinetraXQueryValueIf.TOKEN:
                case MinetraXQueryValueIf.LANGUAGE:
                case MinetraXQueryValueIf.NAME:
                case MinetraXQueryValueIf.NCNAME:
                case MinetraXQueryValueIf.ID:
                case MinetraXQueryValueIf.IDREF:
                case MinetraXQueryValueIf.IDREFS:
                case MinetraXQueryValueIf.ENTITY:
                case MinetraXQueryValueIf.ENTITIES:
                case MinetraXQueryValueIf.NMTOKEN:
                case MinetraXQueryValueIf.NMTOKENS: {
                    // Every source type is accepted. The string form of the value is wrapped with
                    // the requested string-derived type code.
                    return new StringValue(value.asString(), targetType);
                }
                case MinetraXQueryValueIf.ANY_URI: {
                    // Only string-like sources and xs:anyURI itself may become xs:anyURI; numbers,
                    // for example, fall through to XPTY0004.
                    if (type == MinetraXQueryValueIf.UNTYPED_ATOMIC ||
                            type == MinetraXQueryValueIf.ANY_SIMPLE_TYPE ||
                            type == MinetraXQueryValueIf.STRING ||
                            type == MinetraXQueryValueIf.ANY_URI) {
                        return new AnyUriValue(value.asString());
                    }
                    break;
                }
                case MinetraXQueryValueIf.QNAME: {
                    if (type == MinetraXQueryValueIf.QNAME) {
                        // A QName source is re-resolved against the current scope rather than
                        // returned as it is.
                        return value.resolveQName(scope);
                    }
                    if (type == MinetraXQueryValueIf.STRING || type == MinetraXQueryValueIf.UNTYPED_ATOMIC) {
                        // A null scope means there is no static namespace context to resolve
                        // prefixes in, so casting from a string is refused.
                        if (scope == null) {
                            throw new MinetraXQueryTypeException(info, "XPTY0004", "Dynamic casting to xs:QName is not " +
                                    "allowed.");
                        }
                        QNameValue result = value.resolveQName(scope);
                        // An unprefixed name is rebuilt with the namespace the scope binds to the
                        // empty prefix. For example, "item" becomes a QName with that namespace
                        // and local name "item".
                        if (result.getPrefix().length() == 0) {
                            String uri = scope.resolvePrefix("");
                            result = QNameValue.ofUriAndName(uri, result.getLocalName());
                        }
                        return result;
                    }
                    break;
                }
                case MinetraXQueryValueIf.DURATION: {
                    // Any of the three duration types, or a string-like value, may become a
                    // general xs:duration.
                    if (type == MinetraXQueryValueIf.UNTYPED_ATOMIC ||
                            type == MinetraXQueryValueIf.ANY_SIMPLE_TYPE ||
                            type == MinetraXQueryValueIf.STRING ||
                            type == MinetraXQueryValueIf.DURATION ||
                            type == MinetraXQueryValueIf.YEAR_MONTH_DURATION ||
                            type == MinetraXQueryValueIf.DAY_TIME_DURATION) {
                        return value.toDurationValue();
                    }
                    break;
                }
                case MinetraXQueryValueIf.DATE_TIME: {
                    // An xs:date source is also accepted for xs:dateTime.
                    if (type == MinetraXQueryValueIf.UNTYPED_ATOMIC ||
                            type == MinetraXQueryValueIf.ANY_SIMPLE_TYPE ||
                            type == MinetraXQueryValueIf.STRING ||
                            type == MinetraXQueryValueIf.DATE_TIME ||
                            type == MinetraXQueryValueIf.DATE) {
                        return value.toDateTimeValue();
                    }
                    break;
                }
                case MinetraXQueryValueIf.TIME: {
                    if (type == MinetraXQueryValueIf.UNTYPED_ATOMIC ||
                            type == MinetraXQueryValueIf.ANY_SIMPLE_TYPE ||
                            type == MinetraXQueryValueIf.STRING ||
                            type == MinetraXQueryValueIf.DATE_TIME ||
                            type == MinetraXQueryValueIf.TIME) {
                        return value.toTimeValue();
                    }
                    break;
                }
                case MinetraXQueryValueIf.DATE: {
                    if (type == MinetraXQueryValueIf.UNTYPED_ATOMIC ||
                            type == MinetraXQueryValueIf.ANY_SIMPLE_TYPE ||
                            type == MinetraXQueryValueIf.STRING ||
                            type == MinetraXQueryValueIf.DATE_TIME ||
                            type == MinetraXQueryValueIf.DATE) {
                        return value.toDateValue();
                    }
                    break;
                }
                case MinetraXQueryValueIf.G_YEAR_MONTH: {
                    // The Gregorian part types accept full dateTime and date values as well as
                    // their own type; the to... conversion takes the needed components from them.
                    if (type == MinetraXQueryValueIf.UNTYPED_ATOMIC ||
                            type == MinetraXQueryValueIf.ANY_SIMPLE_TYPE ||
                            type == MinetraXQueryValueIf.STRING ||
                            type == MinetraXQueryValueIf.DATE_TIME ||
                            type == MinetraXQueryValueIf.DATE ||
                            type == MinetraXQueryValueIf.G_YEAR_MONTH) {
                        return value.toGYearMonthValue();
                    }
                    break;
                }
                case MinetraXQueryValueIf.G_YEAR: {
                    if (type == MinetraXQueryValueIf.UNTYPED_ATOMIC ||
                            type == MinetraXQueryValueIf.ANY_SIMPLE_TYPE ||
                            type == MinetraXQueryValueIf.STRING ||
                            type == MinetraXQueryValueIf.DATE_TIME ||
                            type == MinetraXQueryValueIf.DATE ||
                            type == MinetraXQueryValueIf.G_YEAR) {
                        return value.toGYearValue();
                    }
                    break;
                }
                case MinetraXQueryValueIf.G_MONTH_DAY: {
                    if (type == MinetraXQueryValueIf.UNTYPED_ATOMIC ||
                            type == MinetraXQueryValueIf.ANY_SIMPLE_TYPE ||
                            type == MinetraXQueryValueIf.STRING ||
                            type == MinetraXQueryValueIf.DATE_TIME ||
                            type == MinetraXQueryValueIf.DATE ||
                            type == MinetraXQueryValueIf.G_MONTH_DAY) {
                        return value.toGMonthDayValue();
                    }
                    break;
                }
                case MinetraXQueryValueIf.G_DAY: {
                    if (type == MinetraXQueryValueIf.UNTYPED_ATOMIC ||
                            type == MinetraXQueryValueIf.ANY_SIMPLE_TYPE ||
                            type == MinetraXQueryValueIf.STRING ||
                            type == MinetraXQueryValueIf.DATE_TIME ||
                            type == MinetraXQueryValueIf.DATE ||
                            type == MinetraXQueryValueIf.G_DAY) {
                        return value.toGDayValue();
                    }
                    break;
                }
                case MinetraXQueryValueIf.G_MONTH: {
                    if (type == MinetraXQueryValueIf.UNTYPED_ATOMIC ||
                            type == MinetraXQueryValueIf.ANY_SIMPLE_TYPE ||
                            type == MinetraXQueryValueIf.STRING ||
                            type == MinetraXQueryValueIf.DATE_TIME ||
                            type == MinetraXQueryValueIf.DATE ||
                            type == MinetraXQueryValueIf.G_MONTH) {
                        return value.toGMonthValue();
                    }
                    break;
                }
                case MinetraXQueryValueIf.YEAR_MONTH_DURATION: {
                    // Both other duration types are accepted here, so a dayTimeDuration source is
                    // converted too; the conversion itself is done by toYearMonthDurationValue.
                    if (type == MinetraXQueryValueIf.UNTYPED_ATOMIC ||
                            type == MinetraXQueryValueIf.ANY_SIMPLE_TYPE ||
                            type == MinetraXQueryValueIf.STRING ||
                            type == MinetraXQueryValueIf.DURATION ||
                            type == MinetraXQueryValueIf.DAY_TIME_DURATION ||
                            type == MinetraXQueryValueIf.YEAR_MONTH_DURATION) {
                        return value.toYearMonthDurationValue();
                    }
                    break;
                }
                case MinetraXQueryValueIf.DAY_TIME_DURATION: {
                    if (type == MinetraXQueryValueIf.UNTYPED_ATOMIC ||
                            type == MinetraXQueryValueIf.ANY_SIMPLE_TYPE ||
                            type == MinetraXQueryValueIf.STRING ||
                            type == MinetraXQueryValueIf.DURATION ||
                            type == MinetraXQueryValueIf.YEAR_MONTH_DURATION ||
                            type == MinetraXQueryValueIf.DAY_TIME_DURATION) {
                        return value.toDayTimeDuration();
                    }
                    break;
                }
                case MinetraXQueryValueIf.UNTYPED_ATOMIC: {
                    // Any source may become xs:untypedAtomic.
                    return value.toUntypedAtomic();
                }
                case MinetraXQueryValueIf.ANY_ATOMIC_TYPE: {
                    // The value passes through unchanged; checkCastTarget keeps this target out of
                    // parsed cast expressions, but the static method still handles it for other
                    // callers.
                    return value;
                }
                case MinetraXQueryValueIf.BASE64_BINARY: {
                    if (type == MinetraXQueryValueIf.UNTYPED_ATOMIC || type == MinetraXQueryValueIf.STRING) {
                        // String-like sources are parsed as base64 text; a parse failure surfaces
                        // from the constructor.
                        return new Base64BinaryValue(value.asString());
                    } else if (type == MinetraXQueryValueIf.HEX_BINARY) {
                        // Primitive code 335 is relied on to mean a HexBinaryValue. The same
                        // bytes are reused, so only the encoding changes.
                        return new Base64BinaryValue(((HexBinaryValue) value).getByteArray());
                    } else if (type == MinetraXQueryValueIf.BASE64_BINARY) {
                        return value;
                    }
                    break;
                }
                case MinetraXQueryValueIf.HEX_BINARY: {
                    if (type == MinetraXQueryValueIf.UNTYPED_ATOMIC || type == MinetraXQueryValueIf.STRING) {
                        return new HexBinaryValue(value.asString());
                    } else if (type == MinetraXQueryValueIf.BASE64_BINARY) {
                        // Mirror of the hexBinary-to-base64 branch above: the decoded bytes are
                        // kept and only the encoding changes.
                        return new HexBinaryValue(((Base64BinaryValue) value).getByteArray());
                    } else if (type == MinetraXQueryValueIf.HEX_BINARY) {
                        return value;
                    }
                    break;
                }
                default: {
                    // Reached only for target codes with no case above, such as a list type code.
                    throw new MinetraXQueryTypeException(info, "XPST0051", "unsupported data type in cast " +
                            AtomicValue2.nameOfTypeCode(targetType));
                }
            }
        } catch (NumberFormatException e) {
            // Conversion failures inside the switch are reported as FOCA0002, with the source's
            // XQuery type name and the target's name.
            throw new MinetraXQueryTypeException(info, "FOCA0002", "casting error, " +
                    "cannot cast '" + value + "' from " + value.getXQueryTypeName() +
                    " to " + AtomicValue2.nameOfTypeCode(targetType));
        }
        // Reached whenever a case breaks because the source type is not allowed for that target.
        throw new MinetraXQueryTypeException(info, "XPTY0004", "casting error, " +
                "cannot cast '" + value + "' from " + value.getXQueryTypeName() +
                " to " + AtomicValue2.nameOfTypeCode(targetType));
    }

    /**
     * Only numeric sources are checked. A NaN or infinite value cannot become a decimal or an
     * integer, so it fails with FOCA0002. A non-numeric source passes here and may fail later
     * during conversion.
     */
    private static void checkNumberCastable(XQueryValue value, short targetType, XQueryStackTraceElement info) {
        if (value.isNumber()) {
            AtomicValue number = value.toNumericValue();
            if (number.isNaN() || number.isPositiveInfinity() || number.isNegativeInfinity()) {
                throw new MinetraXQueryTypeException(info, "FOCA0002",
                        "casting error, cannot cast '" + value + "' from " + value.getXQueryTypeName() + " to "
                                + AtomicValue2.nameOfTypeCode(targetType));
            }
        }
    }

    /**
     * Runs Xerces validation of the string against the schema type. The ValidationState resolves
     * namespace prefixes through the captured scope: the empty prefix maps to null, and any other
     * prefix's URI is interned before it is returned. No ValidatedInfo is requested, so only the
     * pass or fail result matters.
     */
    static void validateLexical(String value, final XSSimpleType schemaType, final NamespaceContext2.PrefixScope scope)
            throws InvalidDatatypeValueException {
        schemaType.validate(value, new ValidationState() {
            public String getURI(String prefix) {
                if ("".equals(prefix)) {
                    return null;
                }
                String res = scope.resolvePrefix(prefix);
                return res.intern();
            }
        }, null);
    }

    /**
     * Turns a Xerces validation failure into FORG0001, naming the target as {namespace}name
     * together with the Xerces message. Types of built-in kind 29, which createSchemaValue builds
     * as ENTITY strings, skip validation here.
     */
    static void validateCastString(String value, String xqueryTypeName, XSSimpleType schemaType,
            NamespaceContext2.PrefixScope scope, ExprInfo info) {
        if (schemaType.getBuiltInKind() != 29) {
            try {
                validateLexical(value, schemaType, scope);
            } catch (InvalidDatatypeValueException e) {
                throw new MinetraXQueryTypeException(info, "FORG0001", e, "casting error, " +
                        "cannot cast '" + value + "' from " + xqueryTypeName + " to {" + schemaType.getNamespace() +
                        "}" + schemaType.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Casts a value to a schema-defined simple type. One of four paths is chosen. The value may
     * already derive from the target. It may be a string or untyped value that is validated and
     * then built. The target may derive from the value's own type. Or a primitive value may be
     * cast through a built-in base type or through union members. Every path returns a value
     * carrying the target's TypeInfo, except the union paths, which return the member result. A
     * failure raises FORG0001 or the error from a failed step.
     */
    static XQueryValue castToSchemaType(XQueryValue origVal, XSSimpleType schemaType, NamespaceContext2.PrefixScope
            scope, ExprInfo info) {
        // A NOTATION value is turned into text with toString instead of asString.
        String value = (origVal.getNodeType() == MinetraXQueryValueIf.NOTATION) ? origVal.toString() : origVal.asString();

        TypeInfo valueTypeInfo = origVal.getSchemaTypeInfo();

        // A value counts as primitive when it has no schema type info or its node type code is
        // non-zero. The derivation checks below then ignore its schema type info.
        boolean isPrimitiveValue = valueTypeInfo == null || origVal.getNodeType() != 0;

        // When the value's type already derives from the target by extension, its string is
        // rebuilt as a target-typed value without further validation.
        if (!isPrimitiveValue && valueTypeInfo.isDerivedFrom(schemaType.getNamespace(),
                schemaType.getName(), TypeInfo.DERIVATION_EXTENSION)) {
            return createSchemaValue(value, origVal.getTypeCode(), schemaType, scope, info);
        } else {
            short valueActualType = origVal.getTypeCode();
            // A value is string-like when its type code says so or when its schema type info is
            // string or untyped by SchemaTypes' test.
            boolean isStringOrUntypedAtomic = valueActualType == MinetraXQueryValueIf.STRING ||
                    valueActualType == MinetraXQueryValueIf.UNTYPED_ATOMIC || SchemaTypes.isStringOrUntyped(valueTypeInfo);
            if (isStringOrUntypedAtomic) {
                // The whole string is validated against the target first, so for a union it must
                // already match some member. The loop then returns the first member, in the order
                // getUnionMemberTypes gives, whose cast succeeds. A null result or any
                // MinetraXQueryException moves on to the next member, and if none succeeds the cast
                // fails with FORG0001.
                validateCastString(value, origVal.getXQueryTypeName(), schemaType, scope, info);
                // A null member list sends the value straight to createSchemaValue. A non-null
                // list makes the loop below the only way to succeed.
                List<XSSimpleType> memberTypes = SchemaTypes.getUnionMemberTypes(schemaType, true);
                if (memberTypes != null) {
                    for (XSSimpleType memberType : memberTypes) {
                        short memberTargetType = AtomicValue2.typeCodeFor(new QName(memberType.getNamespace(),
                                memberType.getName()));
                        try {
                            final XQueryValue memberValue;
                            if (memberTargetType != 0) {
                                memberValue = castValue(origVal, memberTargetType, scope, info);
                            } else {
                                memberValue = castToSchemaType(origVal, memberType, scope, info);
                            }
                            if (memberValue == null) {
                                continue;
                            }
                            return memberValue;
                        } catch (MinetraXQueryException ex) {
                            // ignore this type and continue
                        }
                    }
                    // No union member accepted the value, even though the whole string passed
                    // validation against the union.
                    throw new MinetraXQueryErrorException(info, "FORG0001", "Unable to cast " + value + " " +
                            "to a union member type of " + schemaType);
                }
                return createSchemaValue(value, origVal.getTypeCode(), schemaType, scope, info);
            } else {
                // The value is not string-like, so any conversion has to go through type
                // derivation or a built-in base type.
                TypeInfo targetTypeInfo = new SchemaTypeInfo(schemaType);

                // A primitive value with no schema info is described by its XQuery type name in
                // the XML Schema namespace, so the derivation test below still has a type to check
                // against.
                String inputTypeNamespace = valueTypeInfo != null ? valueTypeInfo.getTypeNamespace() :
                        "http://www.w3.org/2001/XMLSchema";
                String inputTypeName = valueTypeInfo != null ? valueTypeInfo.getTypeName() : origVal
                        .getXQueryTypeName();
                // When the target restricts or extends the value's own type, the lexical form is
                // kept. It is re-wrapped with the target's TypeInfo and checked against the
                // target's facets. For example, a value of a user type A cast to a type B derived
                // from A goes this way.
                if (targetTypeInfo.isDerivedFrom(inputTypeNamespace, inputTypeName,
                        TypeInfo.DERIVATION_EXTENSION)) {
                    XQueryValue resultValue = new StringValue(targetTypeInfo, value);
                    validateCastString(value, resultValue.getXQueryTypeName(), schemaType, scope, info);
                    return resultValue;
                }

                if (isPrimitiveValue) {
                    // The Xerces built-in kind of the target is mapped to an internal code; 0
                    // means no built-in base could be used.
                    short schemaBuiltinType = schemaType.getBuiltInKind();
                    short builtinTargetType = SchemaTypes.toInternalTypeCode(schemaBuiltinType);
                    if (builtinTargetType != 0) {
                        // The value is cast to the built-in base first, then rebuilt from that
                        // string with the target's TypeInfo and validated against the target. For
                        // example, xs:integer 5 cast to a user type restricting xs:int becomes
                        // xs:int 5, then the string "5" is rebuilt as the user type and its facets
                        // are checked.
                        XQueryValue val = castValue(origVal, builtinTargetType, scope, info);
                        String strValue = val.asString();
                        val = createSchemaValue(strValue, origVal.getTypeCode(), schemaType, scope, info);
                        validateCastString(strValue, origVal.getXQueryTypeName(), schemaType, scope, info);
                        return val;
                    }

                    // Same member walk as for string sources, except that each member result is
                    // also validated against the whole union before it is returned.
                    List<XSSimpleType> memberTypes = SchemaTypes.getUnionMemberTypes(schemaType, true);
                    if (memberTypes != null) {
                        for (XSSimpleType memberType : memberTypes) {
                            short memberTargetType = AtomicValue2.typeCodeFor(new QName(memberType.getNamespace(),
                                    memberType.getName()));
                            try {
                                final XQueryValue memberValue;
                                if (memberTargetType != 0) {
                                    memberValue = castValue(origVal, memberTargetType, scope, info);
                                } else {
                                    memberValue = castToSchemaType(origVal, memberType, scope, info);
                                }
                                if (memberValue == null) {
                                    continue;
                                }
                                validateCastString(memberValue.asString(), memberValue.getXQueryTypeName(),
                                        schemaType, scope, info);
                                return memberValue;
                            } catch (MinetraXQueryException ex) {
                                // ignore this type and continue
                            }
                        }
                        throw new MinetraXQueryErrorException(info, "FORG0001", "Unable to cast " + value + " " +
                                "to a union member type of " + schemaType);
                    }
                }
                // Reached for non-primitive values whose type is unrelated to the target, and for
                // primitive values with neither a built-in base nor union members.
                throw new MinetraXQueryErrorException(info, "FORG0001", "Unable to cast " + value + " " +
                        "to " + schemaType);
            }
        }
    }

    /**
     * Builds a value of the matching value class from a lexical string, dispatching on the Xerces
     * built-in kind of the schema type. Each result carries the schema type's TypeInfo, and the
     * string- and integer-derived kinds also pass the matching internal type code. Lexical errors
     * come from the value constructors. sourceType is used only by the QName case and its message.
     */
    static XQueryValue createSchemaValue(String value, short sourceType, XSSimpleType schemaType,
            NamespaceContext2.PrefixScope scope, ExprInfo info) {
        TypeInfo typeInfo = new SchemaTypeInfo(schemaType);
        // dispatch on the Xerces built-in kind of the schema type
        switch (schemaType.getBuiltInKind()) {
            case 2:
                return new StringValue(typeInfo, value);
            case 3:
                return new BooleanValue(typeInfo, value);
            case 4:
                return new DecimalValue(typeInfo, value);
            case 5:
                return new FloatValue(typeInfo, value);
            case 6:
                return new DoubleValue(typeInfo, value);
            case 7:
                return new DurationValue(typeInfo, value, info);
            case 8:
                return new DateTime(typeInfo, value, info);
            case 9:
                return new TimeValue(typeInfo, value, info);
            case 10:
                return new DateValue(typeInfo, value, info);
            case 11:
                return new GYearMonthValue(typeInfo, value, info);
            case 12:
                return new GYearValue(typeInfo, value, info);
            case 13:
                return new GMonthDayValue(typeInfo, value, info);
            case 14:
                return new GDayValue(typeInfo, value, info);
            case 15:
                return new GMonthValue(typeInfo, value, info);
            case 16:
                return new HexBinaryValue(typeInfo, value);
            case 17:
                return new Base64BinaryValue(typeInfo, value);
            case 18:
                return new AnyUriValue(typeInfo, value);
            case 19: {
                // A QName may be built from a string or untypedAtomic source, or from any source
                // when the type derives from xs:QName by restriction. Either way a scope is needed
                // to resolve the prefix.
                boolean allowCast = sourceType == MinetraXQueryValueIf.STRING || sourceType == MinetraXQueryValueIf.UNTYPED_ATOMIC;
                if (scope != null &&
                        (allowCast || typeInfo.isDerivedFrom("http://www.w3.org/2001/XMLSchema", "QName",
                                TypeInfo.DERIVATION_RESTRICTION))) {
                    return QNameValue.parseTypedQName(typeInfo, scope, value, true);
                }
                throw new MinetraXQueryTypeException(info, "FORG0001", "casting error, " +
                        "cannot cast '" + value + "' from " + AtomicValue2.nameOfTypeCode(sourceType) +
                        " to " + "{" + schemaType.getNamespace() + "}" + schemaType.getName() +
                        ", casting to QNames is only allowed from string literals");
            }
            case 20:
                // This built-in kind is wrapped in a generic ValueContainer and not parsed into a
                // typed value.
                return new ValueContainer(typeInfo, value);
            case 21:
                return new StringValue(typeInfo, value, MinetraXQueryValueIf.NORMALIZED_STRING);
            case 22:
                return new StringValue(typeInfo, value, MinetraXQueryValueIf.TOKEN);
            case 23:
                return new StringValue(typeInfo, value, MinetraXQueryValueIf.LANGUAGE);
            case 24:
                return new StringValue(typeInfo, value, MinetraXQueryValueIf.NMTOKEN);
            case 25:
                return new StringValue(typeInfo, value, MinetraXQueryValueIf.NAME);
            case 26:
                return new StringValue(typeInfo, value, MinetraXQueryValueIf.NCNAME);
            case 27:
                return new StringValue(typeInfo, value, MinetraXQueryValueIf.ID);
            case 28:
                return new StringValue(typeInfo, value, MinetraXQueryValueIf.IDREF);
            case 29:
                return new StringValue(typeInfo, value, MinetraXQueryValueIf.ENTITY);
            case 30:
                return IntegerValue.create(typeInfo, value);
            case 31:
                return IntegerValue.create(typeInfo, value, MinetraXQueryValueIf.NON_POSITIVE_INTEGER);
            case 32:
                return IntegerValue.create(typeInfo, value, MinetraXQueryValueIf.NEGATIVE_INTEGER);
            case 33:
                return IntegerValue.create(typeInfo, value, MinetraXQueryValueIf.LONG);
            case 34:
                return IntegerValue.create(typeInfo, value, MinetraXQueryValueIf.INT);
            case 35:
                return IntegerValue.create(typeInfo, value, MinetraXQueryValueIf.SHORT);
            case 36:
                return IntegerValue.create(typeInfo, value, MinetraXQueryValueIf.BYTE);
            case 37:
                return IntegerValue.create(typeInfo, value, MinetraXQueryValueIf.NON_NEGATIVE_INTEGER);
            case 38:
                return IntegerValue.create(typeInfo, value, MinetraXQueryValueIf.UNSIGNED_LONG);
            case 39:
                return IntegerValue.create(typeInfo, value, MinetraXQueryValueIf.UNSIGNED_INT);
            case 40:
                return IntegerValue.create(typeInfo, value, MinetraXQueryValueIf.UNSIGNED_SHORT);
            case 41:
                return IntegerValue.create(typeInfo, value, MinetraXQueryValueIf.UNSIGNED_BYTE);
            case 42:
                return IntegerValue.create(typeInfo, value, MinetraXQueryValueIf.POSITIVE_INTEGER);
            default:
                // Kinds outside the listed range, for example list or union kinds with no atomic
                // base, cannot be built here.
                throw new MinetraXQueryInternalException(info, "unrecognized base type in cast expr");
        }
    }

    /**
     * Atomizes the operand and inspects at most two items. The list casts are tried on the first
     * item. The cardinality check follows. Only when no list result exists does the scalar cast
     * run, through castToSchemaType for schema targets or castValue otherwise.
     */
    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        ResultSequence castResult = null;

        ResultSequence res = operand.evaluate(context, ordered).atomize();

        XQueryValue origVal = res.nextItem();

        // An empty operand is allowed only when the cast was declared with an optional type; the
        // message suggests the missing '?'.
        if (origVal == null) {
            if (allowsEmpty) {
                return new EmptyResult(exprInfo, context);
            } else {
                throw new MinetraXQueryTypeException(exprInfo, "XPTY0004", "casting error, " +
                        "cannot cast the empty sequence to " + targetName + " (did you forget to supply a '?'?).");
            }
        }

        // List casts run before the check for a second item, so a failing list cast on the first
        // item is reported ahead of the cardinality error.
        List<XQueryValue> listValues = castToTargetTypes(origVal, targetCode, schemaType, exprInfo, scope);
        if (listValues != null) {
            // A list cast may produce several values; they are returned as one sequence by
            // evaluating a MultipleValuesExpr.
            castResult = new MultipleValuesExpr(exprInfo, listValues).evaluate(context, ordered);
        }

        // A cast accepts exactly one item, so a second atomized item fails with XPTY0004 even when
        // the list cast already succeeded.
        if (res.nextItem() != null) {
            throw new MinetraXQueryTypeException(exprInfo, "XPTY0004", "Found more than one value in a cast expr");
        }

        if (castResult == null) {
            XQueryValue val;
            // A target code of 0 means the constructor stored a schema type, so the schema path is
            // taken.
            if (targetCode == 0) {
                val = castToSchemaType(origVal, schemaType, scope, exprInfo);
            } else {
                val = castValue(origVal, targetCode, scope, exprInfo);
            }
            castResult = ConstantResult.create(exprInfo, context, val);
        }
        return castResult;
    }

    /**
     * Returns the items of a list cast, or null when neither a list source nor a built-in list
     * target is involved. Source-side splitting is tried first, string-to-list second.
     */
    static List<XQueryValue> castToTargetTypes(XQueryValue origVal, short targetType, XSSimpleType schemaType,
            ExprInfo info, NamespaceContext2.PrefixScope scope) {
        List<XQueryValue> values = castListValues(origVal, targetType, schemaType, info, scope);
        if (values == null) {
            values = castToListType(origVal, targetType, info);
        }
        return values;
    }

    /**
     * Handles two list cases. With a schema target whose item type exists, the whole string is
     * validated against the list type and then split on whitespace, and each token is built as the
     * item type. For example, "a b  c" gives three values. Otherwise, a built-in list source is
     * split and each token is cast to targetType. Any other source returns null.
     */
    static List<XQueryValue> castListValues(XQueryValue origVal, short targetType, XSSimpleType schemaType, ExprInfo
            info, NamespaceContext2.PrefixScope scope) {

        short inputType = origVal.getNodeType();
        if (schemaType != null) {
            XSSimpleType itemSchemaType = SchemaTypes.getListItemType(schemaType);
            if (itemSchemaType != null) {
                String input = origVal.asString();
                validateCastString(input, origVal.getXQueryTypeName(), schemaType, scope, info);

                // StringTokenizer's default delimiters are space, tab, newline, carriage return
                // and form feed, so runs of whitespace produce no empty tokens.
                StringTokenizer tokenizer = new StringTokenizer(origVal.asString());
                List<XQueryValue> values = new ArrayList<>();
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    values.add(createSchemaValue(token, origVal.getTypeCode(), itemSchemaType, scope, info));
                }
                return values;
            }
        }

        // The source list check uses the node type, and only these three codes are treated as
        // built-in lists.
        if (inputType != MinetraXQueryValueIf.NMTOKENS && inputType != MinetraXQueryValueIf.IDREFS && inputType != MinetraXQueryValueIf.ENTITIES) {
            return null;
        }

        StringTokenizer tokenizer = new StringTokenizer(origVal.asString());
        List<XQueryValue> values = new ArrayList<>();
        // inputType is one of the three list codes here, so listItemType always finds an item
        // type.
        short itemType = listItemType(inputType);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            XQueryValue tokenValue = new StringValue(token, itemType);
            // Each token is typed as the source's item type before it is cast, so castValue sees,
            // for example, an NMTOKEN rather than a plain string.
            values.add(castValue(tokenValue, targetType, scope, info));
        }
        return values;
    }

    /**
     * Splits a string or untypedAtomic value into the items of a built-in list target. Returns
     * null when the target is not NMTOKENS, IDREFS or ENTITIES. Any other source raises XPTY0004.
     * The tokens are not validated here; they are only wrapped with the item type code.
     */
    static List<XQueryValue> castToListType(XQueryValue origVal, short targetType, ExprInfo info) {
        if (targetType != MinetraXQueryValueIf.NMTOKENS && targetType != MinetraXQueryValueIf.IDREFS && targetType != MinetraXQueryValueIf.ENTITIES) {
            return null;
        }

        short origType = origVal.getNodeType();
        if (origType == MinetraXQueryValueIf.STRING || origType == MinetraXQueryValueIf.UNTYPED_ATOMIC) {
            StringTokenizer tokenizer = new StringTokenizer(origVal.asString());
            List<XQueryValue> values = new ArrayList<>();
            short itemType = listItemType(targetType);
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                XQueryValue tokenValue = new StringValue(token, itemType);
                values.add(tokenValue);
            }
            // A list type needs at least one item, so an empty or whitespace-only string such as "
            // " fails with FORG0001.
            if (values.size() == 0) {
                throw new MinetraXQueryErrorException(info, "FORG0001", "Cast to " + AtomicValue2.nameOfTypeCode
                        (targetType) + " must return at least one value of type " +
                        AtomicValue2.nameOfTypeCode(itemType));
            }
            return values;
        } else {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Can only cast to list type when input type is" +
                    " xs:string or xs:untypedAtomic");
        }
    }

    /**
     * Schema-defined targets report ANY_TYPE, because no internal code exists for them. The
     * occurrence code differs only by whether the empty sequence is allowed.
     */
    @Override
    public SequenceType getSequenceType() {
        if (targetCode != 0) {
            return SequenceType.atomicType(targetCode, this.allowsEmpty ? (short) 3 : (short) 0);
        } else {
            return SequenceType.atomicType(MinetraXQueryValueIf.ANY_TYPE, this.allowsEmpty ? (short) 3 : (short) 0);
        }
    }

    /**
     * Rejects the three abstract types as cast targets with XPST0080; other codes, including 0,
     * pass.
     */
    static void checkCastTarget(short targetType, XQueryStackTraceElement info) {
        if (targetType == MinetraXQueryValueIf.NOTATION) {
            throw new MinetraXQueryTypeException(info, "XPST0080", "xs:NOTATION may not be used in cast expressions, " +
                    "it is an abstract type");
        } else if (targetType == MinetraXQueryValueIf.ANY_ATOMIC_TYPE) {
            throw new MinetraXQueryTypeException(info, "XPST0080", "xs:anyAtomicType may not be used in cast " +
                    "expressions, it is an abstract type");
        } else if (targetType == MinetraXQueryValueIf.ANY_SIMPLE_TYPE) {
            throw new MinetraXQueryTypeException(info, "XPST0080", "xs:anySimpleType may not be used in cast " +
                    "expressions, it is an abstract type");
        }
    }

    /**
     * Lists the source types accepted for numeric and boolean targets; any other source, such as a
     * date, makes those casts fail with XPTY0004.
     */
    private static boolean isSimpleSourceType(short type) {
        switch (type) {
            case MinetraXQueryValueIf.BOOLEAN:
            case MinetraXQueryValueIf.FLOAT:
            case MinetraXQueryValueIf.DOUBLE:
            case MinetraXQueryValueIf.DECIMAL:
            case MinetraXQueryValueIf.INTEGER:
            case MinetraXQueryValueIf.STRING:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps a built-in list type to its item type. Callers pass only the three list codes, checked
     * just before each call, so the -1 result does not reach them.
     */
    private static short listItemType(short listType) {
        switch (listType) {
            case MinetraXQueryValueIf.IDREFS:
                return MinetraXQueryValueIf.IDREF;
            case MinetraXQueryValueIf.ENTITIES:
                return MinetraXQueryValueIf.ENTITY;
            case MinetraXQueryValueIf.NMTOKENS:
                return MinetraXQueryValueIf.NMTOKEN;
            default:
                return -1;
        }
    }

    /**
     * Element name used when the query plan is written out.
     */
    @Override
    public String getElementName() {
        return "cast";
    }

    /**
     * Adds the target type as the "type" attribute: the type's name for built-in targets, or the
     * schema type object itself otherwise.
     */
    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
        super.visitAttributes(visitor);
        if (targetCode != 0) {
            visitor.setAttribute("type", AtomicValue2.nameOfTypeCode(targetCode));
        } else {
            visitor.setAttribute("type", schemaType);
        }
    }
}
