/*
 * Answers DOM TypeInfo questions for a node by choosing between DTD and schema typing. hasDTDType
 * reads the owner document's configuration and schema locations. Under DTD typing the name comes
 * from an attribute's declared type and the namespace is null. Otherwise the name, namespace and
 * derivation checks go to the node's schema type definition. A static helper maps XQuery value
 * codes to XML Schema built-in type names.
 */
package com.minetra.dom;

import com.minetra.dom.xs.MinetraXSSchemaLocator;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import org.apache.xerces.impl.dv.xs.XSSimpleTypeDecl;
import org.apache.xerces.impl.xs.XSComplexTypeDecl;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

public class DomTypeInfo implements TypeInfo {
    /**
     * Each setting is a distinct power of two, so several can be OR-ed into one int and tested
     * with a bit mask without overlapping.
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
    /**
     * Every query reads this node afresh, so later changes to its type or to its document's
     * configuration show up in later calls.
     */
    private final DomNameBaseUserNode node;

    /* package */ DomTypeInfo(DomNameBaseUserNode node) {
        this.node = node;
    }

    /**
     * Under DTD typing only attributes have a type name, taken from their declared attribute type,
     * and elements and other nodes get null. Without DTD typing the node's own schema type name is
     * returned.
     */
    @Override
    public String getTypeName() {
        if (hasDTDType()) {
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
     * True when the document is read with DTD types. An explicit schema-type parameter decides on
     * its own: any value other than the XML Schema namespace string means DTD. Without that
     * parameter, DTD typing needs all of these: no document schema location, a document element,
     * no schema location pair on that element, and a DTD grammar document.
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
            // The && chain is ordered so getSchemaLocation runs only for a non-null element. Its
            // result is kept in schemaLocation so both entries are checked from a single lookup.
            return ownerDoc.getSchemaLocation() == null &&
                    elem != null &&
                    (schemaLocation = MinetraXSSchemaLocator.getSchemaLocation(elem))[0] == null &&
                    schemaLocation[1] == null &&
                    ownerDoc.getASDTDDoc() != null;
        }
    }

    /**
     * Maps an XQuery value code to the local name of the matching XML Schema built-in type, for
     * example INTEGER to integer and NCNAME to NCName, keeping the schema's own capitalisation.
     */
    public static String xQueryValue2String(int value) {
        switch (value) {
            case MinetraXQueryValueIf.BOOLEAN:
                return "boolean";
            case MinetraXQueryValueIf.FLOAT:
                return "float";
            case MinetraXQueryValueIf.DOUBLE:
                return "double";
            case MinetraXQueryValueIf.DECIMAL:
                return "decimal";
            case MinetraXQueryValueIf.INTEGER:
                return "integer";
            case MinetraXQueryValueIf.LONG:
                return "long";
            case MinetraXQueryValueIf.INT:
                return "int";
            case MinetraXQueryValueIf.SHORT:
                return "short";
            case MinetraXQueryValueIf.BYTE:
                return "byte";
            case MinetraXQueryValueIf.NON_NEGATIVE_INTEGER:
                return "nonNegativeInteger";
            case MinetraXQueryValueIf.UNSIGNED_LONG:
                return "unsignedLong";
            case MinetraXQueryValueIf.UNSIGNED_INT:
                return "unsignedInt";
            case MinetraXQueryValueIf.UNSIGNED_SHORT:
                return "unsignedShort";
            case MinetraXQueryValueIf.UNSIGNED_BYTE:
                return "unsignedByte";
            case MinetraXQueryValueIf.POSITIVE_INTEGER:
                return "positiveInteger";
            case MinetraXQueryValueIf.NON_POSITIVE_INTEGER:
                return "nonPositiveInteger";
            case MinetraXQueryValueIf.NEGATIVE_INTEGER:
                return "negativeInteger";
            case MinetraXQueryValueIf.STRING:
                return "string";
            case MinetraXQueryValueIf.NORMALIZED_STRING:
                return "normalizedString";
            case MinetraXQueryValueIf.TOKEN:
                return "token";
            case MinetraXQueryValueIf.LANGUAGE:
                return "language";
            case MinetraXQueryValueIf.NAME:
                return "Name";
            case MinetraXQueryValueIf.NCNAME:
                return "NCName";
            case MinetraXQueryValueIf.ID:
                return "ID";
            case MinetraXQueryValueIf.IDREF:
                return "IDREF";
            case MinetraXQueryValueIf.IDREFS:
                return "IDREFS";
            case MinetraXQueryValueIf.ENTITY:
                return "ENTITY";
            case MinetraXQueryValueIf.ENTITIES:
                return "ENTITIES";
            case MinetraXQueryValueIf.NMTOKEN:
                return "NMTOKEN";
            case MinetraXQueryValueIf.NMTOKENS:
                return "NMTOKENS";
            case MinetraXQueryValueIf.ANY_URI:
                return "anyURI";
            case MinetraXQueryValueIf.QNAME:
                return "QName";
            case MinetraXQueryValueIf.NOTATION:
                return "NOTATION";
            case MinetraXQueryValueIf.BASE64_BINARY:
                return "base64Binary";
            case MinetraXQueryValueIf.HEX_BINARY:
                return "hexBinary";
            case MinetraXQueryValueIf.DURATION:
                return "duration";
            case MinetraXQueryValueIf.DATE_TIME:
                return "dateTime";
            case MinetraXQueryValueIf.TIME:
                return "time";
            case MinetraXQueryValueIf.DATE:
                return "date";
            case MinetraXQueryValueIf.G_YEAR_MONTH:
                return "gYearMonth";
            case MinetraXQueryValueIf.G_YEAR:
                return "gYear";
            case MinetraXQueryValueIf.G_MONTH_DAY:
                return "gMonthDay";
            case MinetraXQueryValueIf.G_DAY:
                return "gDay";
            case MinetraXQueryValueIf.G_MONTH:
                return "gMonth";
            case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
                return "yearMonthDuration";
            case MinetraXQueryValueIf.DAY_TIME_DURATION:
                return "dayTimeDuration";
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                return ANY_SIMPLE_TYPE;
            case MinetraXQueryValueIf.ANY_TYPE:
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
        // Only Xerces simple and complex type declarations can answer the derivation question. A
        // null definition, or any other XSTypeDefinition implementation, gives false rather than
        // an exception.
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
