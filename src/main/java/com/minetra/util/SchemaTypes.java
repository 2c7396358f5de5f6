package com.minetra.util;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryErrorException;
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
    private SchemaTypes()
    {
    }

    // Maps a Xerces built-in type code to the internal type code; 0 if there is none
    public static short toInternalTypeCode(short xsType)
    {
        switch (xsType)
        {
            case 2:
                return 318;
            case 3:
                return 301;
            case 4:
                return 304;
            case 5:
                return 302;
            case 6:
                return 303;
            case 7:
                return 336;
            case 8:
                return 337;
            case 9:
                return 338;
            case 10:
                return 339;
            case 11:
                return 340;
            case 12:
                return 341;
            case 13:
                return 342;
            case 14:
                return 343;
            case 15:
                return 344;
            case 16:
                return 335;
            case 17:
                return 334;
            case 18:
                return 331;
            case 19:
                return 332;
            case 20:
                return 333;
            case 21:
                return 319;
            case 22:
                return 320;
            case 23:
                return 321;
            case 24:
                return 329;
            case 25:
                return 322;
            case 26:
                return 323;
            case 27:
                return 324;
            case 28:
                return 325;
            case 29:
                return 327;
            case 30:
                return 305;
            case 31:
                return 316;
            case 32:
                return 317;
            case 33:
                return 306;
            case 34:
                return 307;
            case 35:
                return 308;
            case 36:
                return 309;
            case 37:
                return 310;
            case 38:
                return 311;
            case 39:
                return 312;
            case 40:
                return 313;
            case 41:
                return 314;
            case 42:
                return 315;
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
        if (definition instanceof XSSimpleType)
        {
            XSSimpleType simpleType = (XSSimpleType)definition;
            if (simpleType.getVariety() == XSSimpleType.VARIETY_UNION)
            {
                XSTypeDefinition baseType = simpleType.getBaseType();
                // When unions derived by restriction are not allowed, a union that derives by
                // restriction from its base type raises XPST0051.
                if (!allowUnionDerivedByRestriction && baseType != null)
                {
                    SchemaTypeInfo typeInfo = new SchemaTypeInfo(simpleType);
                    if (typeInfo.isDerivedFrom(baseType.getNamespace(), baseType.getName(), TypeInfo.DERIVATION_RESTRICTION))
                        throw new MinetraXQueryErrorException(null, "XPST0051", "target type is a union type derived by restriction: {" + simpleType.getNamespace()
                                + "}" + simpleType.getName());
                }
                XSObjectList memberTypes = simpleType.getMemberTypes();
                if (!memberTypes.isEmpty())
                {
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
        return listItemTypes != null && listItemTypes.size() > 0 ? listItemTypes.get(0) : null;
    }

    /**
     * For a list type, returns its single item type. For a union, returns the item types of those
     * members that are list types, in member order, or null if no member is one. Any other variety
     * gives null.
     */
    public static List<XSSimpleType> getListItemTypes(XSSimpleType simpleType)
    {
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
                return (result.size() == 0) ? null : result;
            }
        }
        else if (simpleType.getVariety() == XSSimpleType.VARIETY_LIST)
            return Lists.newArrayList((XSSimpleType)simpleType.getItemType());
        return null;
    }

    /**
     * False for null. Otherwise, true if the type derives from xs:string or xs:untypedAtomic as
     * checked by TypeInfo.isDerivedFrom.
     */
    public static boolean isStringOrUntyped(TypeInfo typeInfo)
    {
        return typeInfo != null
                && (typeInfo.isDerivedFrom("http://www.w3.org/2001/XMLSchema", "string", TypeInfo.DERIVATION_EXTENSION) || typeInfo.isDerivedFrom(
                        "http://www.w3.org/2001/XMLSchema", "untypedAtomic", TypeInfo.DERIVATION_EXTENSION));
    }
}
