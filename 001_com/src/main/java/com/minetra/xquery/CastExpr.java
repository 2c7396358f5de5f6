/*
 * Implements the XQuery cast expression. At parse time it resolves the target type name either to
 * a built-in type code or, when the code is 0, to an atomic simple type from the schema manager.
 * Abstract targets, unknown types and non-simple or non-atomic types are rejected there. At
 * evaluation the operand must yield exactly one item, or none if acceptEmpty is set. That item is
 * converted by castValueWithQName for built-in codes or by castToSchemaType for schema types, and
 * CastableExpr reuses both to test castability. Failures surface as MinetraXQueryTypeException
 * carrying a W3C code such as FORG0001, FOCA0002 or XPTY0004.
 */
package com.minetra.xquery;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xDB_10_3_0.AnyUriValue;
import com.minetra.xDB_10_3_0.AtomicValue;
import com.minetra.xDB_10_3_0.Base64BinaryValue;
import com.minetra.xDB_10_3_0.BooleanValue;
import com.minetra.xDB_10_3_0.DecimalValue;
import com.minetra.xDB_10_3_0.DoubleValue;
import com.minetra.xDB_10_3_0.FloatValue;
import com.minetra.xDB_10_3_0.HexBinaryValue;
import com.minetra.xDB_10_3_0.IntegerValue;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xDB_10_3_0.NameResults;
import com.minetra.xDB_10_3_0.NotationValue;
import com.minetra.xDB_10_3_0.NumericValue;
import com.minetra.xDB_10_3_0.StringValue;
import com.minetra.xDB_10_3_0.XsCalendarDate;
import com.minetra.xDB_10_3_0.XsDate;
import com.minetra.xDB_10_3_0.XsDuration;
import com.minetra.xDB_10_3_0.XsGDay;
import com.minetra.xDB_10_3_0.XsGMonth;
import com.minetra.xDB_10_3_0.XsGMonthDay;
import com.minetra.xDB_10_3_0.XsGYear;
import com.minetra.xDB_10_3_0.XsGYearMonth;
import com.minetra.xDB_10_3_0.XsTime;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.NamespaceResolver;
import com.minetra.xquery.parser.SchemaManager;

import javax.xml.namespace.QName;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.validation.ValidationState;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

public class CastExpr extends UnaryExpr {
    /**
     * Built-in type code from AtomicValue.getTypeCode; 0 means the name is not built in and
     * schemaType holds the target instead.
     */
    private final short targetTypeCode;

    /**
     * When true, an empty operand yields the empty sequence instead of raising XPTY0004.
     */
    private final boolean acceptEmpty;
    /**
     * Set only when targetTypeCode is 0, and the constructor then guarantees an atomic simple
     * type.
     */
    private final XSSimpleType schemaType; // may be null when targetTypeCode != 0
    private final QName typeName; // only used in error messages

    /**
     * Namespace bindings in force at the cast, used to resolve prefixes when a value becomes a
     * QName or is validated against a schema type.
     */
    private final NamespaceResolver.NamespaceScope scope;
    // only used when a QName is cast
    private final boolean stringLiteralChild;

    /**
     * Resolves the target eagerly, so an unknown or unsuitable type fails once at parse time
     * rather than on every evaluation; checkAbstractTarget runs before any schema lookup.
     */
    public CastExpr(ExprInfo info, QName typeName, NamespaceResolver.NamespaceScope scope, SchemaManager schemas, XQueryExpr childExpr,
                    final boolean acceptEmpty, final boolean stringLiteralChild) {
        super(info, childExpr);

        this.typeName = typeName;
        this.acceptEmpty = acceptEmpty;
        this.targetTypeCode = AtomicValue.getTypeCode(typeName);
        checkAbstractTarget(targetTypeCode, info);

        // Code 0 means no built-in type matched, so the name is looked up among the schema types;
        // each rejection below raises XPST0051.
        if (targetTypeCode == 0) {
            final XSTypeDefinition anySchemaType = schemas.getTypeDefinition(typeName);
            if (anySchemaType == null) {
                throw new MinetraXQueryParseException(info, "XPST0051", "Cannot find the schema type " + typeName);
            }
            if (anySchemaType.getTypeCategory() != XSTypeDefinition.SIMPLE_TYPE) {
                throw new MinetraXQueryParseException(info, "XPST0051", "Target type in cast expr is not a simple type");
            }
            // The downcast is valid because the category check above confirmed a simple type; only
            // the atomic variety is then admitted, so list and union types fail.
            schemaType = (XSSimpleType) anySchemaType;
            if (schemaType.getVariety() != XSSimpleType.VARIETY_ATOMIC) {
                throw new MinetraXQueryParseException(info, "XPST0051", "Target type in cast expr is not an atomic type");
            }
        } else {
            schemaType = null;
        }

        this.scope = scope;
        this.stringLiteralChild = stringLiteralChild;

    }

    /**
     * Public entry point for built-in casts that never permits string-to-QName conversion, so such
     * a cast raises XPTY0004 in castValueWithQName.
     */
    public static Item castValue(final Item item, final short targetType, final NamespaceResolver.NamespaceScope scope, final XQueryStackTraceElement info) {
        return castValueWithQName(item, targetType, scope, info, false);
    }

    /**
     * @param allowCastToQName whether a string or untyped value may be cast to xs:QName using the given scope
     */
    static Item castValueWithQName(final Item item, final short targetType, final NamespaceResolver.NamespaceScope scope, final XQueryStackTraceElement info, final boolean allowCastToQName) {
        // Compares the exact type code, while the switch below tests the source's primitive code,
        // so sources of a derived type are matched through their primitive type.
        if (item.getTypeCode() == targetType) return item; // no casting necessary
        final short type = item.getPrimitiveTypeCode();
        // The catch covers only NumberFormatException from the conversions and reports it as
        // FOCA0002; every case that breaks out of the switch falls through to the XPTY0004 at the
        // end.
        try {
            switch (targetType) {
                case 301: // xs:boolean
                    if (isCastableSource(type)) return BooleanValue.fromBoolean(item.asBoolean());
                    break;
                case 302: // xs:float
                    if (isCastableSource(type)) return new FloatValue(item.asFloat());
                    break;
                case 303: // xs:double
                case 450:
                    if (isCastableSource(type)) return new DoubleValue(item.asDouble());
                    break;
                case 304: // xs:decimal
                    if (isCastableSource(type)) {
                        // Decimal and integer cannot hold NaN or the infinities, so numeric
                        // sources with those values are rejected with FOCA0002 before conversion.
                        checkCastableNumber(item, (short) 304, info);
                        return new DecimalValue(item.asDecimal());
                    }
                    break;
                case 305: // xs:integer
                    if (isCastableSource(type)) {
                        checkCastableNumber(item, (short) 305, info);
                        return IntegerValue.valueOf(item.asInteger());
                    }
                    break;
                // types derived from xs:integer
                case 306:
                case 307:
                case 308:
                case 309:
                case 310:
                case 311:
                case 312:
                case 313:
                case 314:
                case 315:
                case 316:
                case 317: {
                    if (isCastableSource(type)) {
                        // The source goes through its string form so IntegerValue.parse can apply
                        // the target subtype; a string equal to "true" or "false" in any case is
                        // first mapped to "1" or "0", so a true boolean parses as 1.
                        String s = item.asString();
                        if (s.equalsIgnoreCase("true")) s = "1";
                        else if (s.equalsIgnoreCase("false")) s = "0";
                        checkCastableNumber(item, targetType, info);
                        return IntegerValue.parse(s, targetType);
                    }
                    break;
                }

                // xs:string and the types derived from it
                case 318:
                case 319:
                case 320:
                case 321:
                case 322:
                case 323:
                case 324:
                case 325:
                case 326:
                case 327:
                case 328:
                case 329:
                case 330:
                    // Every source is accepted because every item has a string form; the target
                    // code is passed on so the result keeps the derived string type.
                    return new StringValue(item.asString(), targetType);

                case 331: // xs:anyURI
                    // Only the listed source codes, among them untypedAtomic and string, may
                    // become an anyURI; any other source breaks to XPTY0004.
                    if (type == 347 || type == 349 || type == 318 || type == 331)
                        return new AnyUriValue(item.asString());
                    break;

                case 332: // xs:QName
                    if (type == 332) return item.toQName(scope); // no conversions required
                    // String and untypedAtomic sources need a scope and explicit permission, which
                    // CastExpr grants only when its operand is a string literal; otherwise
                    // XPTY0004.
                    if (type == 318 || type == 347) {
                        if (!allowCastToQName || scope == null) throw new MinetraXQueryTypeException(info, "XPTY0004", "Dynamic casting to xs:QName is not allowed.");
                        final NameResults name = item.toQName(scope);
                        // An unprefixed name takes the namespace bound to the empty prefix, so
                        // "item" with a default namespace U becomes the name item in U.
                        if (name.getPrefix().length() == 0) {
                            // the string is unprefixed; resolve it.
                            final String uri = scope.resolvePrefix("");
                            return NameResults.create(uri, name.getLocalName());
                        }
                        else return name;
                    }
                    break;

                case 334: // xs:base64Binary
                    // A string or untypedAtomic source is parsed as base64 text, while a hexBinary
                    // source is carried over through its raw bytes, so only the encoding changes.
                    if (type == 347 || type == 318) {
                        return new Base64BinaryValue(item.asString());
                    }
                    else if (type == 335) {
                        return new Base64BinaryValue(((HexBinaryValue) item).getBytes());
                    }
                    else if (type == 334) {
                        return item;
                    }
                    break;

                case 335: // xs:hexBinary
                    // Mirror of the base64Binary case: text is parsed as hex, and a base64Binary
                    // source is converted through its raw bytes.
                    if (type == 347 || type == 318) {
                        return new HexBinaryValue(item.asString());
                    }
                    else if (type == 334) {
                        return new HexBinaryValue(((Base64BinaryValue) item).getBytes());
                    }
                    else if (type == 335) {
                        return item;
                    }
                    break;

                // Each case from here on accepts untypedAtomic, string, its own type and the
                // listed related codes, and delegates to the matching Item conversion; any other
                // source breaks to XPTY0004.
                case 336:
                    if (type == 347 || type == 349 || type == 318 || type == 336 || type == 345 || type == 346)
                        return item.toDuration();
                    break;
                case 337:
                    if (type == 347 || type == 349 || type == 318 || type == 337 || type == 339)
                        return item.toDateTime();
                    break;
                case 338:
                    if (type == 347 || type == 349 || type == 318 || type == 337 || type == 338)
                        return item.toTime();
                    break;
                case 339:
                    if (type == 347 || type == 349 || type == 318 || type == 337 || type == 339)
                        return item.toDate();
                    break;
                case 340:
                    if (type == 347 || type == 349 || type == 318 || type == 337 || type == 339 || type == 340)
                        return item.toGYearMonth();
                    break;
                case 341:
                    if (type == 347 || type == 349 || type == 318 || type == 337 || type == 339 || type == 341)
                        return item.toGYear();
                    break;
                case 342:
                    if (type == 347 || type == 349 || type == 318 || type == 337 || type == 339 || type == 342)
                        return item.toGMonthDay();
                    break;
                case 343:
                    if (type == 347 || type == 349 || type == 318 || type == 337 || type == 339 || type == 343)
                        return item.toGDay();
                    break;
                case 344:
                    if (type == 347 || type == 349 || type == 318 || type == 337 || type == 339 || type == 344)
                        return item.toGMonth();
                    break;
                case 345:
                    if (type == 347 || type == 349 || type == 318 || type == 336 || type == 346 || type == 345)
                        return item.toYearMonthDuration();
                    break;
                case 346:
                    if (type == 347 || type == 349 || type == 318 || type == 336 || type == 345 || type == 346)
                        return item.toDayTimeDuration();
                    break;
                case 347: // xs:untypedAtomic
                    // Every source type can be cast to untypedAtomic.
                    return item.toUntypedAtomic();
                case 348: // xs:anyAtomicType
                    return item;
                default:
                    // Targets not handled above report XPST0051, which CastableExpr rethrows
                    // instead of answering false.
                    throw new MinetraXQueryTypeException(info, "XPST0051", "unsupported data type in cast " + AtomicValue.getTypeName(targetType));
            }
        }
        catch (final NumberFormatException e) {
            throw new MinetraXQueryTypeException(info, "FOCA0002", "casting error, cannot cast '" + item + "' from " + item.getXQueryTypeName() + " to " + AtomicValue.getTypeName(targetType));
        }
        // Reached when a case breaks because the source's primitive type may not be cast to the
        // target.
        throw new MinetraXQueryTypeException(info, "XPTY0004", "casting error, cannot cast '" + item + "' from " + item.getXQueryTypeName() + " to " + AtomicValue.getTypeName(targetType));
    }

    /**
     * Only numeric items are checked; string sources pass through unchecked.
     */
    private static void checkCastableNumber(Item item, short targetType, XQueryStackTraceElement info) {
        if (item.isNumber()) {
            NumericValue number = item.asNumeric();
            if (number.isNaN() || number.isPositiveInfinity() || number.isNegativeInfinity()) throw new MinetraXQueryTypeException(info, "FOCA0002", "casting error, cannot cast '" + item + "' from " + item.getXQueryTypeName() + " to " + AtomicValue.getTypeName(targetType));
        }
    }

    /**
     * Validates the item's string form against the schema type, then builds a value of the type's
     * built-in kind tagged with a SchemaTypeInfo of that schema type, so a user-derived type keeps
     * its identity. Validation failure becomes FORG0001, and a QName kind is built only when
     * allowCastToQName is set.
     */
    static Item castToSchemaType(final Item item, final XSSimpleType schemaType, final NamespaceResolver.NamespaceScope scope, final ExprInfo info, final boolean allowCastToQName) {
        final String value = item.asString();
        try {
            // ENTITY kinds skip validation and go straight to the StringValue case below.
            if (schemaType.getBuiltInKind() != XSConstants.ENTITY_DT)
                schemaType.validate(value, new ValidationState() {
                    public String getURI(String prefix) {
                        if ("".equals(prefix)) return null;
                        final String res = scope.resolvePrefix(prefix);
                        return res.intern();
                    }
                }, null);
            final TypeInfo typeInfo = new SchemaTypeInfo(schemaType);
            // The switch keys on the built-in kind, so a schema type restricting xs:int lands on
            // INT_DT and yields an IntegerValue with subtype code 307.
            switch (schemaType.getBuiltInKind()) {
                case XSConstants.ANYURI_DT:
                    return new AnyUriValue(typeInfo, value);
                case XSConstants.QNAME_DT:
                    if (allowCastToQName) return NameResults.parse(typeInfo, scope, value, true);
                    throw new MinetraXQueryTypeException(info, "FORG0001", "casting error, cannot cast '" + value + "' from " + item.getXQueryTypeName() + " to " + "{" + schemaType.getNamespace() + "}" + schemaType.getName() + ", casting to QNames is only allowed from string literals");
                case XSConstants.NOTATION_DT:
                    return new NotationValue(typeInfo, value);
                case XSConstants.HEXBINARY_DT:
                    return new HexBinaryValue(typeInfo, value);
                case XSConstants.BASE64BINARY_DT:
                    return new Base64BinaryValue(typeInfo, value);
                case XSConstants.STRING_DT:
                    return new StringValue(typeInfo, value);

                case XSConstants.DATETIME_DT:
                    return new XsDate(typeInfo, value, info);
                case XSConstants.DATE_DT:
                    return new XsCalendarDate(typeInfo, value, info);
                case XSConstants.TIME_DT:
                    return new XsTime(typeInfo, value, info);
                case XSConstants.GYEARMONTH_DT:
                    return new XsGYearMonth(typeInfo, value, info);
                case XSConstants.GYEAR_DT:
                    return new XsGYear(typeInfo, value, info);
                case XSConstants.GMONTHDAY_DT:
                    return new XsGMonthDay(typeInfo, value, info);
                case XSConstants.GDAY_DT:
                    return new XsGDay(typeInfo, value, info);
                case XSConstants.GMONTH_DT:
                    return new XsGMonth(typeInfo, value, info);

                case XSConstants.DURATION_DT:
                    return new XsDuration(typeInfo, value, info);

                // Derived string kinds pass the type code matching them, from the same range
                // castValueWithQName uses for string targets.
                case XSConstants.NORMALIZEDSTRING_DT:
                    return new StringValue(typeInfo, value, (short) 319);
                case XSConstants.TOKEN_DT:
                    return new StringValue(typeInfo, value, (short) 320);
                case XSConstants.LANGUAGE_DT:
                    return new StringValue(typeInfo, value, (short) 321);
                case XSConstants.NMTOKEN_DT:
                    return new StringValue(typeInfo, value, (short) 329);
                case XSConstants.NAME_DT:
                    return new StringValue(typeInfo, value, (short) 322);
                case XSConstants.NCNAME_DT:
                    return new StringValue(typeInfo, value, (short) 323);
                case XSConstants.ID_DT:
                    return new StringValue(typeInfo, value, (short) 324);
                case XSConstants.IDREF_DT:
                    return new StringValue(typeInfo, value, (short) 325);
                case XSConstants.ENTITY_DT:
                    return new StringValue(typeInfo, value, (short) 327);

                case XSConstants.DECIMAL_DT:
                    return new DecimalValue(typeInfo, value);
                case XSConstants.INTEGER_DT:
                    return IntegerValue.ofType(typeInfo, value);
                case XSConstants.LONG_DT:
                    return IntegerValue.ofSubtype(typeInfo, value, (short) 306);
                case XSConstants.INT_DT:
                    return IntegerValue.ofSubtype(typeInfo, value, (short) 307);
                case XSConstants.SHORT_DT:
                    return IntegerValue.ofSubtype(typeInfo, value, (short) 308);
                case XSConstants.BYTE_DT:
                    return IntegerValue.ofSubtype(typeInfo, value, (short) 309);
                case XSConstants.NONNEGATIVEINTEGER_DT:
                    return IntegerValue.ofSubtype(typeInfo, value, (short) 310);
                case XSConstants.UNSIGNEDLONG_DT:
                    return IntegerValue.ofSubtype(typeInfo, value, (short) 311);
                case XSConstants.UNSIGNEDINT_DT:
                    return IntegerValue.ofSubtype(typeInfo, value, (short) 312);
                case XSConstants.UNSIGNEDSHORT_DT:
                    return IntegerValue.ofSubtype(typeInfo, value, (short) 313);
                case XSConstants.UNSIGNEDBYTE_DT:
                    return IntegerValue.ofSubtype(typeInfo, value, (short) 314);
                case XSConstants.POSITIVEINTEGER_DT:
                    return IntegerValue.ofSubtype(typeInfo, value, (short) 315);
                case XSConstants.NONPOSITIVEINTEGER_DT:
                    return IntegerValue.ofSubtype(typeInfo, value, (short) 316);
                case XSConstants.NEGATIVEINTEGER_DT:
                    return IntegerValue.ofSubtype(typeInfo, value, (short) 317);
                case XSConstants.BOOLEAN_DT:
                    return new BooleanValue(typeInfo, value);
                case XSConstants.FLOAT_DT:
                    return new FloatValue(typeInfo, value);
                case XSConstants.DOUBLE_DT:
                    return new DoubleValue(typeInfo, value);
                // Any built-in kind not listed here is reported as an internal error, not as a
                // cast failure.
                default:
                    throw new MinetraXQueryInternalException(info, "unrecognized base type in cast expr");
            }
        }
        catch (final InvalidDatatypeValueException e) {
            throw new MinetraXQueryTypeException(info, "FORG0001", e, "casting error, cannot cast '" + value + "' from " + item.getXQueryTypeName() + " to {" + schemaType.getNamespace() + "}" + schemaType.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Pulls at most two items from the operand: none gives the empty sequence if acceptEmpty,
     * otherwise XPTY0004; a second item is XPTY0004; a single item is cast and returned as a
     * one-item result. stringLiteralChild is passed as the QName permission, so only a literal
     * operand may be cast to xs:QName.
     */
    @Override
    public ResultSequence evaluate(final XQueryContext context, final boolean ordered) {
        final ResultSequence res = operand.evaluate(context, ordered).toIterator();
        final Item origVal = res.nextItem();
        Item val;
        if (origVal == null) {
            if (acceptEmpty) return new EmptySequenceExpr2(info, context);
            else
                throw new MinetraXQueryTypeException(info, "XPTY0004", "casting error, cannot cast the empty sequence to " + typeName + " (did you forget to supply a '?'?).");
        }
        if (res.nextItem() != null) {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Found more than one value in a cast expr");
        }
        if (targetTypeCode == 0) val = castToSchemaType(origVal, schemaType, scope, info, stringLiteralChild);
        else val = castValueWithQName(origVal, targetTypeCode, scope, info, stringLiteralChild);
        return ConstantResult.ofValue(info, context, val);
    }

    @Override
    public SequenceType getSequenceType() {
        // The static type is the target code, or code 350 for schema targets, with the cardinality
        // code chosen by acceptEmpty.
        if (targetTypeCode != 0)
            return SequenceType.create(targetTypeCode, acceptEmpty ? (short) 3 : (short) 0);
        else
            return SequenceType.create((short) 350, acceptEmpty ? (short) 3 : (short) 0);
    }

    @Override
    public void addVisitorAttributes(final ExprVisitor.AttributeWriter vis) {
        super.addVisitorAttributes(vis);
        // Writes the built-in type name, or the schema type object itself when the target comes
        // from a schema.
        if (targetTypeCode != 0) vis.writeAttribute("type", AtomicValue.getTypeName(targetTypeCode));
        else vis.writeAttribute("type", schemaType);
    }

    @Override
    public String getElementName() {
        return "cast";
    }

    /**
     * Shared with CastableExpr; rejects the two abstract targets with XPST0080 during
     * construction.
     */
    static void checkAbstractTarget(final short targetType, final XQueryStackTraceElement info) {
        if (targetType == 333) throw new MinetraXQueryTypeException(info, "XPST0080", "xs:NOTATION may not be used in cast expressions, it is an abstract type");
        if (targetType == 348) throw new MinetraXQueryTypeException(info, "XPST0080", "xs:anyAtomicType may not be used in cast expressions, it is an abstract type");
    }

    // numeric, boolean, string and untyped source types
    private static boolean isCastableSource(final short type) {
        // Any other primitive, such as a date or binary type, makes the numeric, boolean and
        // integer-subtype cases break to XPTY0004.
        switch (type) {
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
            case 318:
            case 347:
            case 349:
                return true;
        }
        return false;
    }
}
