/*
 * Records one element or attribute name exactly as the caller gives it, with no parsing: the
 * constructor stores the three name strings unchanged and turns the boolean into ELEMENT_KIND or
 * ATTRIBUTE_KIND. Only getters follow, so values never change after construction.
 */
package com.minetra.core.parser;

/**
 * A data bean holding the kind, qualified name, local name and namespace
 * of an XML element or attribute.
 */
public class XmlNodeName {

    /**
     * getKind returns one of these two codes; no other value can be stored.
     */
    public static final short ELEMENT_KIND   = 1;
    public static final short ATTRIBUTE_KIND = 2;

    private short kind;
    private String localName;
    private String namespaceUri;
    private String qualifiedName;

    /**
     * @param qualifiedName <prefix:localName>
     */
    public XmlNodeName(
            String qualifiedName,
            String localName,
            String namespaceUri,
            boolean isAttribute)
    {
        // No check that localName or namespaceUri agree with qualifiedName; nulls are stored as
        // given.
        this.localName = localName;
        this.namespaceUri = namespaceUri;
        this.qualifiedName = qualifiedName;
        if (isAttribute) {
            this.kind = ATTRIBUTE_KIND;
        }
        else {
            this.kind = ELEMENT_KIND;
        }
    }

    public short getKind() {
        return kind;
    }

    public String getLocalName() {
        return localName;
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }
    
    public String getQualifiedName() {
        return qualifiedName;
    }
}
