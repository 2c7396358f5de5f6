/*
 * Static helpers that turn Xerces schema type data into what the query layer uses: a numeric
 * type-code translation, lookup of union member types and list item types, and a check for
 * string-like types. The methods keep no state and can be called in any order; getListItemType
 * only narrows the result of getListItemTypes. Lookups signal "nothing found" with null rather
 * than an empty list, so callers must test for null. getUnionMemberTypes is the only method that
 * throws, raising a MinetraXQueryErrorException with code XPST0051 when its flag forbids a
 * restricted union.
 */
package com.minetra.util;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.SchemaTypeInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

public final class SchemaTypes
{
    /**
     * The private constructor stops instances from being made, since every member is static.
     */
    private SchemaTypes()
    {
    }

    // Maps a Xerces built-in type code to the internal type code; 0 if there is none
    public static short toInternalTypeCode(short xsType)
    {
        // Only codes 2 through 42 are mapped, each to the single constant on its line. Any other
        // code, such as 0, 1, 43 or a negative value, falls to the default and gives 0, so callers
        // must treat 0 as "no internal type".
        switch (xsType)
        {
            case 2:
                return MinetraXQueryValueIf.STRING;
            case 3:
                return MinetraXQueryValueIf.BOOLEAN;
            case 4:
                return MinetraXQueryValueIf.DECIMAL;
            case 5:
                return MinetraXQueryValueIf.FLOAT;
            case 6:
                return MinetraXQueryValueIf.DOUBLE;
            case 7:
                return MinetraXQueryValueIf.DURATION;
            case 8:
                return MinetraXQueryValueIf.DATE_TIME;
            case 9:
                return MinetraXQueryValueIf.TIME;
            case 10:
                return MinetraXQueryValueIf.DATE;
            case 11:
                return MinetraXQueryValueIf.G_YEAR_MONTH;
            case 12:
                return MinetraXQueryValueIf.G_YEAR;
            case 13:
                return MinetraXQueryValueIf.G_MONTH_DAY;
            case 14:
                return MinetraXQueryValueIf.G_DAY;
            case 15:
                return MinetraXQueryValueIf.G_MONTH;
            case 16:
                return MinetraXQueryValueIf.HEX_BINARY;
            case 17:
                return MinetraXQueryValueIf.BASE64_BINARY;
            case 18:
                return MinetraXQueryValueIf.ANY_URI;
            case 19:
                return MinetraXQueryValueIf.QNAME;
            case 20:
                return MinetraXQueryValueIf.NOTATION;
            case 21:
                return MinetraXQueryValueIf.NORMALIZED_STRING;
            case 22:
                return MinetraXQueryValueIf.TOKEN;
            case 23:
                return MinetraXQueryValueIf.LANGUAGE;
            case 24:
                return MinetraXQueryValueIf.NMTOKEN;
            case 25:
                return MinetraXQueryValueIf.NAME;
            case 26:
                return MinetraXQueryValueIf.NCNAME;
            case 27:
                return MinetraXQueryValueIf.ID;
            case 28:
                return MinetraXQueryValueIf.IDREF;
            case 29:
                return MinetraXQueryValueIf.ENTITY;
            case 30:
                return MinetraXQueryValueIf.INTEGER;
            case 31:
                return MinetraXQueryValueIf.NON_POSITIVE_INTEGER;
            case 32:
                return MinetraXQueryValueIf.NEGATIVE_INTEGER;
            case 33:
                return MinetraXQueryValueIf.LONG;
            case 34:
                return MinetraXQueryValueIf.INT;
            case 35:
                return MinetraXQueryValueIf.SHORT;
            case 36:
                return MinetraXQueryValueIf.BYTE;
            case 37:
                return MinetraXQueryValueIf.NON_NEGATIVE_INTEGER;
            case 38:
                return MinetraXQueryValueIf.UNSIGNED_LONG;
            case 39:
                return MinetraXQueryValueIf.UNSIGNED_INT;
            case 40:
                return MinetraXQueryValueIf.UNSIGNED_SHORT;
            case 41:
                return MinetraXQueryValueIf.UNSIGNED_BYTE;
            case 42:
                return MinetraXQueryValueIf.POSITIVE_INTEGER;
            default:
                return 0;
        }
    }

    /**
     * Returns the member types of a simple union type, or null if the definition is not one or has
     * no members. Members that are not XSSimpleType are dropped, so the list can be shorter than
     * the member count.
     */
    public static List<XSSimpleType> getUnionMemberTypes(XSTypeDefinition definition, boolean allowUnionDerivedByRestriction)
    {
        // A definition that is not an XSSimpleType skips every branch and returns null, as does
        // any simple type whose variety is not union.
        if (definition instanceof XSSimpleType)
        {
            XSSimpleType simpleType = (XSSimpleType)definition;
            if (simpleType.getVariety() == XSSimpleType.VARIETY_UNION)
            {
                // With a null base type the restriction check is skipped, even when
                // allowUnionDerivedByRestriction is false.
                XSTypeDefinition baseType = simpleType.getBaseType();
                // When unions derived by restriction are not allowed, a union that derives by
                // restriction from its base type raises XPST0051.
                if (!allowUnionDerivedByRestriction && baseType != null)
                {
                    // The union is wrapped so the DOM TypeInfo derivation test can be run against
                    // the base type's namespace and name with the restriction method.
                    SchemaTypeInfo typeInfo = new SchemaTypeInfo(simpleType);
                    if (typeInfo.isDerivedFrom(baseType.getNamespace(), baseType.getName(), TypeInfo.DERIVATION_RESTRICTION))
                        throw new MinetraXQueryErrorException(null, "XPST0051", "target type is a union type derived by restriction: {" + simpleType.getNamespace()
                                + "}" + simpleType.getName());
                }
                XSObjectList memberTypes = simpleType.getMemberTypes();
                // An empty member list also ends in null, so a caller cannot tell an empty union
                // apart from a definition that is not a union.
                if (!memberTypes.isEmpty())
                {
                    // The capacity is the full member count, although dropped members can leave
                    // the list shorter.
                    List<XSSimpleType> result = new ArrayList<XSSimpleType>(memberTypes.getLength());
                    for (int k = 0; k < memberTypes.getLength(); k++)
                    {
                        XSObject objectType = memberTypes.item(k);
                        if (objectType instanceof XSSimpleType)
                            result.add((XSSimpleType)objectType);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * The first of getListItemTypes, or null when there is none.
     */
    public static XSSimpleType getListItemType(XSSimpleType simpleType)
    {
        List<XSSimpleType> listItemTypes = getListItemTypes(simpleType);
        // The size test only guards against an empty list, which getListItemTypes does not return,
        // because it gives null instead.
        return listItemTypes != null && listItemTypes.size() > 0 ? listItemTypes.get(0) : null;
    }

    /**
     * For a list type, returns its single item type. For a union, returns the item types of those
     * members that are list types, in member order, or null if no member is one. Any other variety
     * gives null.
     */
    public static List<XSSimpleType> getListItemTypes(XSSimpleType simpleType)
    {
        // Only direct members are examined. A member that is itself a union is not searched, so
        // list types nested inside it are not found.
        if (simpleType.getVariety() == XSSimpleType.VARIETY_UNION)
        {
            XSObjectList memberTypes = simpleType.getMemberTypes();
            if (!memberTypes.isEmpty())
            {
                List<XSSimpleType> result = new ArrayList<XSSimpleType>(memberTypes.getLength());
                for (int k = 0; k < memberTypes.getLength(); k++)
                {
                    XSObject objectType = memberTypes.item(k);
                    if (objectType instanceof XSSimpleType && ((XSSimpleType)objectType).getVariety() == XSSimpleType.VARIETY_LIST)
                        result.add((XSSimpleType)((XSSimpleType)objectType).getItemType());
                }
                // Example: a union whose members are an atomic type and a list type gives a
                // one-element result holding that list's item type. A union with no list members
                // gives null.
                return (result.size() == 0) ? null : result;
            }
        }
        else if (simpleType.getVariety() == XSSimpleType.VARIETY_LIST)
            return Lists.newArrayList((XSSimpleType)simpleType.getItemType());
        // Atomic types, and any variety other than union or list, end here with null.
        return null;
    }

    /**
     * False for null. Otherwise, true if the type derives from xs:string or xs:untypedAtomic as
     * checked by TypeInfo.isDerivedFrom.
     */
    public static boolean isStringOrUntyped(TypeInfo typeInfo)
    {
        // The null test runs first, so isDerivedFrom is never called on null. The untypedAtomic
        // test runs only when the string test fails. Both tests use the XML Schema namespace and
        // pass the extension derivation flag.
        return typeInfo != null
                && (typeInfo.isDerivedFrom("http://www.w3.org/2001/XMLSchema", "string", TypeInfo.DERIVATION_EXTENSION) || typeInfo.isDerivedFrom(
                        "http://www.w3.org/2001/XMLSchema", "untypedAtomic", TypeInfo.DERIVATION_EXTENSION));
    }
}
