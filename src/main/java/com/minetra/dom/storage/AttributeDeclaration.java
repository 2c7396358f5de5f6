/*
 * Holds one attribute declaration: its name, its owner element's name, a numeric type, a usage
 * code, a default value and an enumeration string. Equality and hashing use only the attribute and
 * owner element names.
 */
package com.minetra.dom.storage;

public final class AttributeDeclaration {
	private int type;
	private short usage;
	private String defaultValue;
	private String enumeration;
	private String attrName;
	private String ownerElementName;

	public AttributeDeclaration(String attrName, String ownerElementName, int type, short usage,
			String defaultValue, String enumeration) {
		this.attrName = attrName;
		this.ownerElementName = ownerElementName;
		this.type = type;
		this.usage = usage;
		this.defaultValue = defaultValue;
		this.enumeration = enumeration;
	}
	
	public String getTypeName() {
		return com.minetra.dom.DomAttr.attributeTypeToString(type);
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

	public String getEnumeration() {
		return enumeration;
	}

	public String getAttrName() {
		return attrName;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof AttributeDeclaration)) {
			return false;
		}
		AttributeDeclaration compObj = (AttributeDeclaration)obj;
		// Type, usage, default and enumeration are ignored, so two declarations of the same
		// attribute on the same element are equal; both names must be non-null here.
		return compObj.attrName.equals(this.attrName) && compObj.ownerElementName.equals(this.ownerElementName);
	}

	@Override
	public int hashCode() {
	    // Summing the two name hashes keeps equal declarations hashing alike.
	    return attrName.hashCode() + ownerElementName.hashCode(); 
	}
}
