package com.minetra.dom;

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

    private final DomNameBaseUserNode typeNode;

    MinetraTypeInfo(DomNameBaseUserNode node) {
        this.typeNode = node;
    }

    @Override
    public String getTypeName() {
        // Outside W3C XML Schema, only attribute nodes have a type name, taken from their type
        // code; all other nodes report null.
        if (usesCustomSchemaType()) {
            return (this.typeNode instanceof DomAttr) ?
                    DomAttr.attributeTypeToString(((DomAttr) this.typeNode).getAttrType()) : null;
        } else {
            return this.typeNode.getTypeName();
        }
    }

    @Override
    public String getTypeNamespace() {
        // Outside W3C XML Schema there is never a type namespace.
        if (usesCustomSchemaType()) {
            return null;
        } else {
            return this.typeNode.getTypeNamespace();
        }
    }

    /**
     * An explicit "schema-type" parameter decides on its own: any value other than the XML Schema
     * namespace URI means custom typing. Without that parameter, custom typing applies only when
     * all of these hold: the document has no schema location, it has a document element with
     * neither schema-location attribute, and it has a DTD.
     */
    private boolean usesCustomSchemaType() {
        DomDocument ownerDoc = this.typeNode.getOwnerDomDocument();
        DomDocumentConfiguration config = ownerDoc.getDomConfig();
        String schemaType = (String) config.getParameter("schema-type");
        if (schemaType != null) { // an explicitly configured schemaType overrides the detection
            return !(schemaType.equals("http://www.w3.org/2001/XMLSchema"));
        }
        DomElement elem = ownerDoc.getDocumentElement();
        String[] schemaLocation;
        // The elem != null test comes before the attribute lookup, so getSchemaLocationAttrs never
        // receives null. A document without an element is therefore never custom unless the
        // parameter says so.
        return ownerDoc.getSchemaLocation() == null && elem != null &&
                ((schemaLocation = SchemaUtil.getSchemaLocationAttrs(elem))[0] == null &&
                        schemaLocation[1] == null) &&
                ownerDoc.getASDTDDoc() != null;
    }

    /**
     * Maps a built-in type code to its XML Schema local name; for example, 305 gives "integer".
     * Codes without a case, such as 347 and 348, fall back to "anyType", the same as 350.
     */
    public static String typeNameOf(int value) {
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
                return ANY_SIMPLE_TYPE_NAME;
            case 350:
                return ANY_TYPE_NAME;
            default:
                return ANY_TYPE_NAME;
        }
    }

    @Override
    public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg, int derivationMethod) {
        // Returns false when the node has no type definition or it is neither Xerces declaration
        // class. Unlike TypeInfoWrapper, derivationMethod is passed through unchanged.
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
