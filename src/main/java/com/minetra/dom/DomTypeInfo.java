package com.minetra.dom;

import com.minetra.dom.xs.MinetraXSSchemaLocator;

import org.apache.xerces.impl.dv.xs.XSSimpleTypeDecl;
import org.apache.xerces.impl.xs.XSComplexTypeDecl;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

/**
 * TypeInfo that reports the DTD attribute type when the document counts as DTD-typed, and the
 * node's schema type otherwise.
 */
public class DomTypeInfo implements TypeInfo {
    /**
     * Each setting is a separate power of two, from 2 to 128, so several can be combined in one
     * int.
     */
    static final int SETTING_VALIDITY_VALID = 2;
    static final int SETTING_VALIDITY_INVALID = 4;
    static final int SETTING_VALIDATION_FULL = 8;
    static final int SETTING_VALIDATION_PARTIAL = 16;
    static final int SETTING_XML_SCHEMA_TYPE = 32;
    static final int SETTING_EQUAL_TYPE_NAMESPACE = 64;
    static final int SETTING_SCHEMA_SPECIFIED = 128;

    static final String ANY_TYPE = "anyType";
    static final String ANY_SIMPLE_TYPE = "anySimpleType";
    public static final String ANONYMOUS_STRING = "minetra-anonymous";
    private final DomNameBaseUserNode node;

    /* package */ DomTypeInfo(DomNameBaseUserNode node) {
        this.node = node;
    }

    @Override
    public String getTypeName() {
        if (hasDTDType()) {
            // Under DTD typing only attributes have a type name; other nodes give null.
            return node instanceof DomAttr ? DomAttr.attributeTypeToString(((DomAttr) node).getAttrType()) : null;
        }
        return node.getTypeName();
    }

    /**
     * The namespace of this type.
     * 
     * @return The namespace of this type.
     */
    @Override
    public String getTypeNamespace() {
        // dtd types are not namespace aware, so return null
        if (hasDTDType()) {
            return null;
        }
        return node.getTypeNamespace();
    }

    /**
     * An explicit "schema-type" parameter decides alone: any value other than the XML Schema
     * namespace counts as DTD. Without it, the document is DTD-typed only if no schema location is
     * set anywhere and a DTD abstract schema exists.
     */
    private boolean hasDTDType() {
        DomDocument ownerDoc = node.getOwnerDomDocument();
        DomDocumentConfiguration config = ownerDoc.getDomConfig();
        String schemaType = (String) config.getParameter("schema-type");
        if (schemaType != null) {
            return !schemaType.equals("http://www.w3.org/2001/XMLSchema");
        } else {
            DomElement elem = ownerDoc.getDocumentElement();
            String[] schemaLocation;
            // The document element is checked for null before the locator is called on it. Both
            // entries of the returned location pair must be null.
            return ownerDoc.getSchemaLocation() == null &&
                    elem != null &&
                    (schemaLocation = MinetraXSSchemaLocator.getSchemaLocation(elem))[0] == null &&
                    schemaLocation[1] == null &&
                    ownerDoc.getASDTDDoc() != null;
        }
    }

    /**
     * Maps codes 301 to 346, 349 and 350 to built-in type local names; for example, 305 gives
     * "integer". 347, 348 and any other value give anyType.
     */
    public static String xQueryValue2String(int value) {
        switch (value) {
            case 301:
                return "boolean";
            case 302:
                return "float";
            case 303:
                return "double";
            case 304:
                return "decimal";
            case 305:
                return "integer";
            case 306:
                return "long";
            case 307:
                return "int";
            case 308:
                return "short";
            case 309:
                return "byte";
            case 310:
                return "nonNegativeInteger";
            case 311:
                return "unsignedLong";
            case 312:
                return "unsignedInt";
            case 313:
                return "unsignedShort";
            case 314:
                return "unsignedByte";
            case 315:
                return "positiveInteger";
            case 316:
                return "nonPositiveInteger";
            case 317:
                return "negativeInteger";
            case 318:
                return "string";
            case 319:
                return "normalizedString";
            case 320:
                return "token";
            case 321:
                return "language";
            case 322:
                return "Name";
            case 323:
                return "NCName";
            case 324:
                return "ID";
            case 325:
                return "IDREF";
            case 326:
                return "IDREFS";
            case 327:
                return "ENTITY";
            case 328:
                return "ENTITIES";
            case 329:
                return "NMTOKEN";
            case 330:
                return "NMTOKENS";
            case 331:
                return "anyURI";
            case 332:
                return "QName";
            case 333:
                return "NOTATION";
            case 334:
                return "base64Binary";
            case 335:
                return "hexBinary";
            case 336:
                return "duration";
            case 337:
                return "dateTime";
            case 338:
                return "time";
            case 339:
                return "date";
            case 340:
                return "gYearMonth";
            case 341:
                return "gYear";
            case 342:
                return "gMonthDay";
            case 343:
                return "gDay";
            case 344:
                return "gMonth";
            case 345:
                return "yearMonthDuration";
            case 346:
                return "dayTimeDuration";
            case 349:
                return ANY_SIMPLE_TYPE;
            case 350:
                return ANY_TYPE;
        }
        // unknown values fall back to anyType
        return ANY_TYPE;
    }

    /**
     * This method returns if there is a derivation between the reference type definition.
     * 
     * @param typeNamespaceArg The namespace of the reference type.
     * @param typeNameArg The name of the reference type
     * @param derivationMethod The type of the derivation.
     * @return If the derivation from the reference type definition specified occurs, <code>true</code> is returned, otherwise <code>false</code> is returned.
     */
    @Override
    public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg, int derivationMethod) {
        // A null or other kind of type definition gives false. Unlike DomTypeFassade, the mask is
        // passed on unchanged.
        XSTypeDefinition type = node.getTypeDefinition();
        if (type != null) {
            if (type instanceof XSSimpleTypeDecl) {
                return ((XSSimpleTypeDecl) type).isDOMDerivedFrom(typeNamespaceArg, typeNameArg, derivationMethod);
            } else if (type instanceof XSComplexTypeDecl) {
                return ((XSComplexTypeDecl) type).isDOMDerivedFrom(typeNamespaceArg, typeNameArg, derivationMethod);
            }
        }
        return false;

    }

}
