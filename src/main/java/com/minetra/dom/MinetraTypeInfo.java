/*
 * Answers DOM type queries for a node by reading the node's own type name, namespace and schema
 * type definition, unless the owning document is judged not to use W3C XML Schema. That judgement
 * is made afresh on each call. It comes from the document's "schema-type" configuration parameter
 * or, failing that, from missing schema locations together with an attached DTD. In that mode
 * attributes report their DTD attribute type and namespaces are null. Derivation checks are handed
 * to the Xerces type declaration, and a static table maps value type codes to built-in schema type
 * names.
 */
package com.minetra.dom;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.SchemaUtil;

import org.apache.xerces.impl.dv.xs.XSSimpleTypeDecl;
import org.apache.xerces.impl.xs.XSComplexTypeDecl;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

/**
 * Implementation of {@link TypeInfo} for nodes, falling back to built-in type
 * names when the document does not use W3C XML Schema.
 */
public class MinetraTypeInfo implements TypeInfo {

    /**
     * Each flag is a distinct power of two, so several can be OR-ed into a single derivation mask
     * and tested bit by bit.
     */
    static final int DERIVATION_EXTENSION = 2;
    static final int DERIVATION_UNION = 4;
    static final int DERIVATION_LIST = 8;
    static final int DERIVATION_RESTRICTION = 16;
    static final int DERIVATION_SUBSTITUTION = 32;
    static final int DERIVATION_FLAG_64 = 64;
    static final int DERIVATION_FLAG_128 = 128;

    static final String ANY_TYPE_NAME = "anyType";
    static final String ANY_SIMPLE_TYPE_NAME = "anySimpleType";
    public static final String ANONYMOUS_TYPE_NAME = "minetra-anonymous";

    /**
     * The node whose type is described; it also leads to the owning document that decides which
     * naming mode applies.
     */
    private final DomNameBaseUserNode typeNode;

    MinetraTypeInfo(DomNameBaseUserNode node) {
        this.typeNode = node;
    }

    @Override
    public String getTypeName() {
        // In the non-schema mode only attributes have a type name, taken from their DTD attribute
        // type; every other node kind gets null.
        if (usesCustomSchemaType()) {
            return (this.typeNode instanceof DomAttr) ?
                    DomAttr.attributeTypeToString(((DomAttr) this.typeNode).getAttrType()) : null;
        } else {
            return this.typeNode.getTypeName();
        }
    }

    @Override
    public String getTypeNamespace() {
        if (usesCustomSchemaType()) {
            return null;
        } else {
            return this.typeNode.getTypeNamespace();
        }
    }

    /**
     * Returns true when types must come from the DTD rather than the node. An explicit
     * "schema-type" parameter decides on its own: any value other than the XML Schema namespace
     * URI selects DTD mode. Without it, DTD mode needs all of these at once: no document-level
     * schema location, a document element, neither schema location attribute entry set on that
     * element, and an attached DTD document.
     */
    private boolean usesCustomSchemaType() {
        DomDocument ownerDoc = this.typeNode.getOwnerDomDocument();
        DomDocumentConfiguration config = ownerDoc.getDomConfig();
        // Reading the parameter on every call means a configuration change takes effect on the
        // next type query.
        String schemaType = (String) config.getParameter("schema-type");
        if (schemaType != null) { // an explicitly configured schemaType overrides the detection
            return !(schemaType.equals("http://www.w3.org/2001/XMLSchema"));
        }
        DomElement elem = ownerDoc.getDocumentElement();
        String[] schemaLocation;
        // The null check on elem runs before the attribute lookup, so SchemaUtil is never called
        // without a document element; the assignment inside the expression lets both array slots
        // be tested from one call.
        return ownerDoc.getSchemaLocation() == null && elem != null &&
                ((schemaLocation = SchemaUtil.getSchemaLocationAttrs(elem))[0] == null &&
                        schemaLocation[1] == null) &&
                ownerDoc.getASDTDDoc() != null;
    }

    /**
     * Maps a value type code to the local name of the matching built-in XML Schema type, e.g. INT
     * gives "int" and NCNAME gives "NCName"; any code not listed falls to "anyType", so the result
     * is never null.
     */
    public static String typeNameOf(int value) {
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
                return ANY_SIMPLE_TYPE_NAME;
            case MinetraXQueryValueIf.ANY_TYPE:
                return ANY_TYPE_NAME;
            default:
                return ANY_TYPE_NAME;
        }
    }

    @Override
    public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg, int derivationMethod) {
        // Only Xerces simple and complex type declarations can answer; a node without a type
        // definition, or with any other implementation, is reported as not derived.
        XSTypeDefinition type = this.typeNode.getTypeDefinition();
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
