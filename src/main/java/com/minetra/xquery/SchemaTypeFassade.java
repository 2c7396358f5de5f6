package com.minetra.xquery;

import org.apache.xerces.xs.XSConstants;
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
		// The DOM int derivation flags are mapped to the schema derivation flags, as the short that
		// XSTypeDefinition#derivedFrom takes.
		return def.derivedFrom(typeNamespaceArg, typeNameArg, toSchemaDerivation(derivationMethod));
	}

	private static short toSchemaDerivation(int derivationMethod) {
		short result = 0;
		if ((derivationMethod & TypeInfo.DERIVATION_RESTRICTION) != 0) {
			result |= XSConstants.DERIVATION_RESTRICTION;
		}
		if ((derivationMethod & TypeInfo.DERIVATION_EXTENSION) != 0) {
			result |= XSConstants.DERIVATION_EXTENSION;
		}
		if ((derivationMethod & TypeInfo.DERIVATION_UNION) != 0) {
			result |= XSConstants.DERIVATION_UNION;
		}
		if ((derivationMethod & TypeInfo.DERIVATION_LIST) != 0) {
			result |= XSConstants.DERIVATION_LIST;
		}
		return result;
	}
}
