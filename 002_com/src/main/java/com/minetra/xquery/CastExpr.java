/*
 * Casts a single atomized value to a target atomic type. The constructor resolves the target name
 * to a numeric type code. A code of 0 sends it to a schema lookup, which must yield an atomic
 * simple type, so every bad target fails at parse time. At evaluation createResult atomizes the
 * operand and enforces exactly one item, or none when acceptEmpty is set. It then picks one of two
 * getValue overloads: a switch over built-in codes that checks the source base type, or a schema
 * path that validates the string form with Xerces. Each failure surfaces as a MinetraXQuery
 * exception carrying an error code.
 */
package com.minetra.xquery;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.datetime.XQueryDateValue;
import com.minetra.xquery.datetime.XQueryDurationValue;
import com.minetra.xquery.datetime.XQueryGDayValue;
import com.minetra.xquery.datetime.XQueryGMonthDayValue;
import com.minetra.xquery.datetime.XQueryGMonthValue;
import com.minetra.xquery.datetime.XQueryGYearMonthValue;
import com.minetra.xquery.datetime.XQueryGYearValue;
import com.minetra.xquery.datetime.XQueryTimeValue;
import com.minetra.xquery.parser.NamespaceTable;
import com.minetra.xquery.parser.SchemaManager;
import com.minetra.xquery.types.XQueryAnyUriValue;
import com.minetra.xquery.types.XQueryBase64BinaryValue;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryDecimalValue;
import com.minetra.xquery.types.XQueryDoubleValue;
import com.minetra.xquery.types.XQueryFloatValue;
import com.minetra.xquery.types.XQueryHexBinaryValue;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryNotationValue;
import com.minetra.xquery.types.XQueryNumberValue;
import com.minetra.xquery.types.XQueryQNameValue;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValue;
import com.minetra.xquery.types.XQueryValueIf;

import javax.xml.namespace.QName;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.validation.ValidationState;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

/**
 *
 * A CastExpr is an expression e cast as t.
 *
 */

public class CastExpr extends UnaryExpr {

    // contains the namespace scope information
    private final NamespaceTable.Scope scope;

    // cast to a qname is allowed
    private final boolean allowCastToQName;

    // the target type
    private final short targetType;

    // whether the empty sequence is accepted
    private final boolean acceptEmpty;

    // the schemaType if targetType == 0
    private final XSSimpleType schemaType;

    /**
     * Kept only so the empty-sequence error in createResult can name the target as written in the
     * query.
     */
    private final QName typeName;

    /**
     * Creates a new CastExpr
     * @param info the debug info
     * @param type the target type
     * @param s contains namespace scope information
     * @param sm defines all schema types
     * @param e1 the expression to cast
     * @param acceptEmpty if true, the expressions as well as type accepts the empty
     * sequence
     * @param stringLiteralChild if true, casting to a QName is allowed
     */
    public CastExpr(ExprInfo info, QName type, NamespaceTable.Scope s, SchemaManager sm, XQueryExpr e1, boolean acceptEmpty, boolean stringLiteralChild) {
        // The operand becomes the inherited expr field, which createResult evaluates and atomizes.
        super(info, e1);
        typeName = type;
        this.acceptEmpty = acceptEmpty;
        // A result of 0 selects the schema-type branch below; any other code is handled by the
        // built-in switch in getValue.
        targetType = XQueryValue.typeFromName(type);
        // Rejected before the schema lookup, so an abstract target fails even when it would also
        // resolve as a schema type.
        checkAbstractTarget(targetType, info);

        if (targetType == 0) {
            // Three separate checks give three distinct XPST0051 messages: type not found, not a
            // simple type, or a simple type whose variety is not atomic (list or union).
            XSTypeDefinition anySchemaType = sm.getSchemaType(type);
            if (anySchemaType == null) {
                throw new MinetraXQueryParseException(info, "XPST0051", "Cannot find the schema type " + type);
            }
            if (anySchemaType.getTypeCategory() != XSTypeDefinition.SIMPLE_TYPE) {
                throw new MinetraXQueryParseException(info, "XPST0051", "Target type in cast expr is not a simple type");
            }
            // The cast is guarded by the category check just above.
            schemaType = (XSSimpleType) anySchemaType;
            if (schemaType.getVariety() != XSSimpleType.VARIETY_ATOMIC) {
                throw new MinetraXQueryParseException(info, "XPST0051", "Target type in cast expr is not an atomic type");
            }
        }
        else {
            // Left null for built-in targets; the schema overload of getValue is only called when
            // targetType is 0, so it never sees this null.
            schemaType = null;
        }

        scope = s;
        // Only meaningful for casts to a QName, where it gates whether a string-like source may be
        // resolved.
        allowCastToQName = stringLiteralChild;
    }

    /**
     * Returns the value of the expression e cast as t. The empty sequence is not
     * allowed as a value.
     * @param value the value to cast
     * @param targetType the target type
     * @param scope the namespace table
     * @param info the debug info
     * @return the value of e cast as t
     */
    public static XQueryValueIf getValue(XQueryValueIf value, short targetType, NamespaceTable.Scope scope, XQueryStackTraceElement info) {
        // Delegates with allowCastToQName false. So through this entry a value reaches target code
        // 332 only if its base type is already 332; sources of base type 318 or 347 throw
        // XPTY0004.
        return getValue(value, targetType, scope, info, false);

    }

    /**
     * Returns the value of the expression e cast as t. The empty sequence is not
     * allowed as a value.
     * @param value the value to cast
     * @param targetType the target type
     * @param scope the namespace table
     * @param info the debug info
     * @param allowCastToQName cast to a qname is allowed
     * @return the value of e cast as t
     */
    static XQueryValueIf getValue(XQueryValueIf value, short targetType, NamespaceTable.Scope scope, XQueryStackTraceElement info, boolean allowCastToQName) {
        // Fast path that returns the same instance unconverted. It compares the actual type, while
        // the switch below tests the base type.
        if (value.getActualType() == targetType) {
            return value;
        }
        // Source checks use the base type, so a value of a derived type is accepted wherever its
        // base type is listed.
        short type = value.getBaseType();
        // Only NumberFormatException is caught here, turning failed parsing into FOCA0002. A
        // disallowed source type instead breaks out of the switch and reaches the XPTY0004 throw
        // at the end.
        try {
            switch (targetType) {
                // Targets 301 to 317 all accept exactly the source codes whitelisted by
                // isCastableToNumber.
                case 301:
                    if (isCastableToNumber(type)) {
                        return XQueryBooleanValue.getBooleanValue(value.asBoolean());
                    }
                    break;
                case 302:
                    if (isCastableToNumber(type)) {
                        return new XQueryFloatValue(value.asFloat());
                    }
                    break;
                case 303:
                case 450:
                    if (isCastableToNumber(type)) {
                        return new XQueryDoubleValue(value.asDouble());
                    }
                    break;
                case 304:
                    if (isCastableToNumber(type)) {
                        // NaN and the infinities have no decimal form, so they raise FOCA0002 here
                        // instead of being passed to asDecimal.
                        checkInfNaN(value, (short) 304, info);
                        return new XQueryDecimalValue(value.asDecimal());
                    }
                    break;
                case 305:
                    if (isCastableToNumber(type)) {
                        checkInfNaN(value, (short) 305, info);
                        return XQueryIntegerValue.create(value.asInteger());
                    }
                    break;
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
                case 317:
                    // Each integer-subtype target parses the string form with its own code, so
                    // XQueryIntegerValue.create can apply that code's range.
                    if (isCastableToNumber(type)) {

                        // Working on the string means boolean sources must be mapped first: a
                        // value whose string is "TRUE" or "true" becomes "1", and "False" becomes
                        // "0", before parsing.
                        String v = value.asString();
                        // catch the special boolean values
                        if (v.equalsIgnoreCase("true")) {
                            v = "1";
                        }
                        else if (v.equalsIgnoreCase("false")) {
                            v = "0";
                        }

                        // Tested on the original value rather than v, so a numeric NaN source is
                        // reported as FOCA0002 instead of failing inside the parse.
                        checkInfNaN(value, targetType, info);

                        // An unparsable string throws NumberFormatException here, which the catch
                        // below turns into FOCA0002.
                        return XQueryIntegerValue.create(v, targetType);
                    }
                    break;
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
                    // String-like targets 318 to 330 take any source through asString, tagged with
                    // the requested code; there is no source-type check, so any facet checks must
                    // happen in the value class.
                    return new XQueryStringValue(value.asString(), targetType);

                case 331:
                    // Only these four source codes may become an XQueryAnyUriValue; anything else
                    // falls to XPTY0004.
                    if (type == 347 || type == 349
                        || type == 318
                        || type == 331) {
                        return new XQueryAnyUriValue(value.asString());
                    }
                    break;
                case 332:
                    if (type == 332) {
                        // A QName source is re-read against the current scope, not returned
                        // unchanged.
                        return value.asQNameAttribute(scope);
                    }
                    else if (type == 318 || type == 347) {
                        // A string-like source needs both the flag and a scope; without either,
                        // casting to a QName is refused at run time.
                        if (allowCastToQName && scope != null) {
                            XQueryQNameValue result = value.asQNameAttribute(scope);
                            // An unprefixed name is rebuilt in the namespace bound to the empty
                            // prefix, so "foo" cast under a default namespace becomes a QName in
                            // that namespace with local name "foo".
                            if (result.getPrefix().length() == 0) {
                                // handle default namespace
                                String uri = scope.lookup("");
                                result = XQueryQNameValue.createFromURI(uri, result.getLocalName());
                            }
                            return result;
                        }
                        else {
                            throw new MinetraXQueryTypeException(info, "XPTY0004",
                                                               "Dynamic casting to xs:QName is not allowed.");
                        }
                    }
                    break;
                case 334:
                    // Binary targets convert among themselves by copying raw bytes rather than
                    // re-parsing text. A base type of 335 is assumed to mean an
                    // XQueryHexBinaryValue instance, otherwise the cast would throw
                    // ClassCastException.
                    if (347 == type || type == 318) {
                        return new XQueryBase64BinaryValue(value.asString());
                    }
                    else if (type == 335) {
                        return new XQueryBase64BinaryValue(((XQueryHexBinaryValue) value).getByteArray());
                    }
                    else if (type == 334) {
                        return value;
                    }
                    break;

                case 335:
                    if (347 == type || type == 318) {
                        // Mirror of the base64 case: text is parsed as hex, and a base64 source is
                        // converted by copying its bytes.
                        return new XQueryHexBinaryValue(value.asString());
                    }
                    else if (type == 334) {
                        return new XQueryHexBinaryValue(((XQueryBase64BinaryValue) value).getByteArray());
                    }
                    else if (type == 335) {
                        return value;
                    }
                    break;

                case 336:
                    // The three duration targets 336, 345 and 346 each accept the other two as
                    // sources, and each uses its own conversion method.
                    if (type == 347
                        || type == 349
                        || type == 318
                        || type == 336
                        || type == 345
                        || type == 346) {
                        return value.asDuration();
                    }
                    break;

                case 348:
                    // The constructor rejects 348 through checkAbstractTarget, but callers of the
                    // static overloads can still reach this case, and they get the value back
                    // unchanged.
                    return value;

                case 337:
                    // Besides the string-like sources, dateTime accepts 337 and 339; time further
                    // down accepts 337 and 338; each g-type target accepts 337, 339 and itself.
                    if (type == 347
                        || type == 349
                        || type == 318
                        || type == 337
                        || type == 339) {
                        return value.asDateTime();
                    }
                    break;

                case 338:
                    if (type == 347
                        || type == 349
                        || type == 318
                        || type == 337
                        || type == 338) {
                        return value.asTime();
                    }
                    break;

                case 339:
                    if (type == 347
                        || type == 349
                        || type == 318
                        || type == 337
                        || type == 339) {
                        return value.asDate();
                    }
                    break;

                case 345:
                    if (type == 347
                        || type == 349
                        || type == 318
                        || type == 336
                        || type == 346
                        || type == 345) {
                        return value.asYearMonthDuration();
                    }
                    break;

                case 346:
                    if (type == 347
                        || type == 349
                        || type == 318
                        || type == 336
                        || type == 345
                        || type == 346) {
                        return value.asDayTimeDuration();
                    }
                    break;

                case 341:
                    if (type == 347
                        || type == 349
                        || type == 318
                        || type == 337
                        || type == 339
                        || type == 341) {
                        return value.asGYear();
                    }
                    break;

                case 340:
                    if (type == 347
                        || type == 349
                        || type == 318
                        || type == 337
                        || type == 339
                        || type == 340) {
                        return value.asGYearMonth();
                    }
                    break;

                case 344:
                    if (type == 347
                        || type == 349
                        || type == 318
                        || type == 337
                        || type == 339
                        || type == 344) {
                        return value.asGMonth();
                    }
                    break;

                case 342:
                    if (type == 347
                        || type == 349
                        || type == 318
                        || type == 337
                        || type == 339
                        || type == 342) {
                        return value.asGMonthDay();
                    }
                    break;

                case 343:
                    if (type == 347
                        || type == 349
                        || type == 318
                        || type == 337
                        || type == 339
                        || type == 343) {
                        return value.asGDay();
                    }
                    break;

                case 347:
                    // Any source is accepted; asUntypedAtomic is expected to handle every value.
                    return value.asUntypedAtomic();

                default:
                    // Codes not listed above, including 0 and 333, end here as XPST0051, not as a
                    // casting error.
                    throw new MinetraXQueryTypeException(info, "XPST0051", "unsupported data type in cast "
                        + XQueryValue.nameFromType(targetType));
            }
        }
        catch (NumberFormatException nfe) {
            throw new MinetraXQueryTypeException(info, "FOCA0002", "casting error, cannot cast '" + value
                + "' from " + value.getXQueryTypeName()
                + " to " + XQueryValue.nameFromType(targetType));
        }
        // Reached only by a break, meaning the pair of source and target types is not allowed, as
        // opposed to a value that failed to parse.
        throw new MinetraXQueryTypeException(info, "XPTY0004", "casting error, cannot cast '" + value + "' from "
            + value.getXQueryTypeName()
            + " to " + XQueryValue.nameFromType(targetType));
    }

    /**
     * Only values reporting isNumber are checked; a string such as "NaN" passes here and must fail
     * later during parsing.
     */
    private static void checkInfNaN(XQueryValueIf value, short targetType, XQueryStackTraceElement info) {
        if (value.isNumber()) {
            XQueryNumberValue number = value.asNumber();
            if (number.isNaN() || number.isNegativeInfinity() || number.isPositiveInfinity()) {
                throw new MinetraXQueryTypeException(info, "FOCA0002", "casting error, cannot cast '" + value
                    + "' from " + value.getXQueryTypeName()
                    + " to " + XQueryValue.nameFromType(targetType));
            }
        }

    }

    /**
     * Schema-typed casts reduce the source to its string, validate that string against the Xerces
     * type, then build a value of the matching built-in kind. The result carries the user schema
     * type through a TypeInfo wrapper.
     */
    static XQueryValueIf getValue(XQueryValueIf origVal, XSSimpleType schemaType, final NamespaceTable.Scope scope, ExprInfo info,
            boolean allowCastToQName) {
        // The source type matters only in error messages; every conversion here starts from this
        // string.
        String value = origVal.asString();
        try {
            // Built-in kind 29 skips Xerces validation and goes straight to the string value
            // created for it below.
            if (schemaType.getBuiltInKind() != 29) {
                // The anonymous ValidationState resolves prefixes through the query scope, so
                // lexical forms that contain prefixes can be checked. An empty prefix yields null,
                // and the null third argument collects no validated info.
                schemaType.validate(value, new ValidationState() {

                    public String getURI(String prefix) {
                        if ("".equals(prefix)) {
                            return null;
                        }
                        String res = scope.lookup(prefix);
                        
                        return res.intern();
                    }
                }, null);
            }
            // Wrapping the schema type lets the created value report the user-defined type rather
            // than its built-in base.
            TypeInfo typeInfo = new SchemaTypeFassade(schemaType);
            // Kinds 21 to 29 become string values and 30 to 42 integer values, each tagged with an
            // internal code so the value keeps the built-in type's behaviour.
            switch (schemaType.getBuiltInKind()) {
                case 2:
                    return new XQueryStringValue(typeInfo, value);
                case 3:
                    return new XQueryBooleanValue(typeInfo, value);
                case 4:
                    return new XQueryDecimalValue(typeInfo, value);
                case 5:
                    return new XQueryFloatValue(typeInfo, value);
                case 6:
                    return new XQueryDoubleValue(typeInfo, value);
                case 7:
                    return new XQueryDurationValue(typeInfo, value, info);
                case 8:
                    return new XQueryDateTimeValue(typeInfo, value, info);
                case 9:
                    return new XQueryTimeValue(typeInfo, value, info);
                case 10:
                    return new XQueryDateValue(typeInfo, value, info);
                case 11:
                    return new XQueryGYearMonthValue(typeInfo, value, info);
                case 12:
                    return new XQueryGYearValue(typeInfo, value, info);
                case 13:
                    return new XQueryGMonthDayValue(typeInfo, value, info);
                case 14:
                    return new XQueryGDayValue(typeInfo, value, info);
                case 15:
                    return new XQueryGMonthValue(typeInfo, value, info);
                case 16:
                    return new XQueryHexBinaryValue(typeInfo, value);
                case 17:
                    return new XQueryBase64BinaryValue(typeInfo, value);
                case 18:
                    return new XQueryAnyUriValue(typeInfo, value);
                case 19:
                    // Unlike the built-in path, refusal here raises FORG0001, and the message
                    // tells the user that only string literals may be cast to a QName.
                    if (allowCastToQName) {
                        return XQueryQNameValue.createFromString(typeInfo, scope, value, true);
                    }
                    else {
                        throw new MinetraXQueryTypeException(info, "FORG0001",
                                                           "casting error, cannot cast '" + value + "' from "
                            + origVal.getXQueryTypeName() + " to " +
                            "{" + schemaType.getNamespace() + "}" + schemaType.getName() +
                            ", casting to QNames is only allowed from string literals");
                    }
                case 20:
                    return new XQueryNotationValue(typeInfo, value);

                case 21:
                    return new XQueryStringValue(typeInfo, value, (short) 319);
                case 22:
                    return new XQueryStringValue(typeInfo, value, (short) 320);
                case 23:
                    return new XQueryStringValue(typeInfo, value, (short) 321);
                case 24:
                    return new XQueryStringValue(typeInfo, value, (short) 329);
                case 25:
                    return new XQueryStringValue(typeInfo, value, (short) 322);
                case 26:
                    return new XQueryStringValue(typeInfo, value, (short) 323);
                case 27:
                    return new XQueryStringValue(typeInfo, value, (short) 324);
                case 28:
                    return new XQueryStringValue(typeInfo, value, (short) 325);
                case 29:
                    return new XQueryStringValue(typeInfo, value, (short) 327);

                case 30:
                    return XQueryIntegerValue.create(typeInfo, value);
                case 31:
                    return XQueryIntegerValue.create(typeInfo, value, (short) 316);
                case 32:
                    return XQueryIntegerValue.create(typeInfo, value, (short) 317);
                case 33:
                    return XQueryIntegerValue.create(typeInfo, value, (short) 306);
                case 34:
                    return XQueryIntegerValue.create(typeInfo, value, (short) 307);
                case 35:
                    return XQueryIntegerValue.create(typeInfo, value, (short) 308);
                case 36:
                    return XQueryIntegerValue.create(typeInfo, value, (short) 309);
                case 37:
                    return XQueryIntegerValue.create(typeInfo, value, (short) 310);
                case 38:
                    return XQueryIntegerValue.create(typeInfo, value, (short) 311);
                case 39:
                    return XQueryIntegerValue.create(typeInfo, value, (short) 312);
                case 40:
                    return XQueryIntegerValue.create(typeInfo, value, (short) 313);
                case 41:
                    return XQueryIntegerValue.create(typeInfo, value, (short) 314);
                case 42:
                    return XQueryIntegerValue.create(typeInfo, value, (short) 315);
                default:
                    // Any kind outside 2 to 42 has no mapping and is treated as an internal error,
                    // not a user error.
                    throw new MinetraXQueryInternalException(info, "unrecognized base type in cast expr");
            }
        }
        catch (InvalidDatatypeValueException e) {
            // Both validation failure and lexical rejection in a constructor end here as FORG0001,
            // keeping the Xerces exception as the cause and its message.
            throw new MinetraXQueryTypeException(info, "FORG0001", e,
                                               "casting error, cannot cast '" + value + "' from "
                    + origVal.getXQueryTypeName() + " to " +
                    "{" + schemaType.getNamespace() + "}" + schemaType.getName() +
                    ": " + e.getMessage());
        }
    }

    /**
     * Reads at most two items from the atomized operand: one to cast and one to prove there are no
     * more.
     */
    public XQueryResult createResult(final XQueryContext context, boolean ordered) {
        XQueryResult res = expr.createResult(context, ordered).atomize();
        XQueryValueIf origVal = res.getNext();
        // An empty operand becomes an empty result only when acceptEmpty is set; otherwise the
        // error hints at the missing optional marker.
        if (origVal == null) {
            if (acceptEmpty) {
                return new EmptyResult(info, context);
            }
            throw new MinetraXQueryTypeException(info, "XPTY0004", "casting error, cannot cast the empty sequence to " + typeName
                + " (did you forget to supply a '?'?).");

        }
        // Only a single extra item is consumed to detect cardinality, so a long sequence fails
        // without being fully read.
        if (res.getNext() != null) {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Found more than one value in a cast expr");
        }
        else {
            XQueryValueIf val;
            // Schema targets use the XSSimpleType overload; built-in targets use the code-based
            // switch, passing this expression's QName permission.
            if (targetType == 0) {
                val = getValue(origVal, schemaType, scope, info, allowCastToQName);
            }
            else {
                val = getValue(origVal, targetType, scope, info, allowCastToQName);
            }
            // The single cast value is wrapped as a constant result tied to this expression's info
            // and the current context.
            return ConstantResult.createResult(info, context, val);
        }
    }

    /**
     * The occurrence argument is 3 when acceptEmpty is set and 0 otherwise. A schema target has no
     * built-in code, so the fixed code 350 is reported instead.
     */
    public SequenceType getType() {
        if (targetType != 0)
            return SequenceType.atomicType(targetType, (acceptEmpty) ? (short) 3 : (short) 0);
        else {
            return SequenceType.atomicType((short) 350, (acceptEmpty) ? (short) 3 : (short) 0);
        }
    }

    /**
     * Static so other expressions can share it; it throws XPST0080 for the two codes whose
     * messages name xs:NOTATION and xs:anyAtomicType.
     */
    static void checkAbstractTarget(short targetType, XQueryStackTraceElement info) {
        if (targetType == 333)
            throw new MinetraXQueryTypeException(info, "XPST0080", "xs:NOTATION may not be used in cast expressions, it is an abstract type");
        if (targetType == 348)
            throw new MinetraXQueryTypeException(info, "XPST0080", "xs:anyAtomicType may not be used in cast expressions, it is an abstract type");
    }

    /**
     * The whitelist of eight source codes shared by every target from 301 to 317; any other source
     * type leads to XPTY0004 in getValue.
     */
    private static boolean isCastableToNumber(short type) {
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


    /**
     * Element name used when the expression tree is visited or serialized.
     */
    public String getElementName() {
        return "cast";
    }

    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
        super.addAttributes(visitor);

        // Built-in targets are written by name, while schema targets pass the XSSimpleType object
        // itself as the attribute value.
        if (targetType != 0) {
            visitor.addAttribute("type", XQueryValue.nameFromType(targetType));
        }
        else {
            visitor.addAttribute("type", schemaType);
        }
    }
}
