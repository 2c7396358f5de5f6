package com.minetra.xquery;

import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

/**
 * Fassade to make the given type appear as a TypeInfo object
 */
public class SchemaTypeFassade implements TypeInfo {

	private final XSTypeDefinition def;

	public SchemaTypeFassade(XSTypeDefinition def) {
		this.def = def;
	}

	@Override
	public String getTypeName() {
		return def.getName();
	}

	@Override
	public String getTypeNamespace() {
		return def.getNamespace();
	}

	@Override
	public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg, int derivationMethod) {
		// The DOM int derivation flags are passed through unchanged, narrowed to the short that
		// XSTypeDefinition#derivedFrom takes.
		return def.derivedFrom(typeNamespaceArg, typeNameArg, (short) derivationMethod);
	}
}
