/*
 * Holds one attribute declaration: its name, owning element name, numeric type, usage, default
 * value and enumeration, all fixed at construction. Equality and hash use only the attribute and
 * owner element names, so DTDDeclCache.getAttributes, which merges local and parent lists through
 * a HashSet, keeps one entry per element/attribute pair.
 */
package com.minetra.dom.as;

import com.minetra.dom.DomAttr;

public final class AttrDeclCache {

    private int type;
    private short usage;
    private String defaultValue;
    private String enumeration;
    private String attrName;
    private String ownerElementName;

    public AttrDeclCache(final String attrName, final String ownerElementName, final int type, final short usage,
            final String defaultValue, final String enumeration) {
        this.attrName = attrName;
        this.ownerElementName = ownerElementName;
        this.type = type;
        this.usage = usage;
        this.defaultValue = defaultValue;
        this.enumeration = enumeration;
    }

    public String getTypeAsString() {
        return DomAttr.attributeTypeToString(type);
    }

    public int getType() {
        return type;
    }
    
    public short getUsage() {
        return usage;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getEnum() {
        return enumeration;
    }

    public String getAttrName() {
        return attrName;
    }

    /**
     * Type, usage, default and enumeration are ignored; a null attrName or ownerElementName here
     * throws NullPointerException.
     */
    public boolean equals(final Object obj) {
        if (!(obj instanceof AttrDeclCache)) return false;
        final AttrDeclCache compObj = (AttrDeclCache) obj;
        return compObj.attrName.equals(attrName) && compObj.ownerElementName.equals(ownerElementName);
    }

    /**
     * Summing both name hashes gives equal objects, which share both names, equal hashes.
     */
    public int hashCode() {
        return attrName.hashCode() + ownerElementName.hashCode();
    }
}
