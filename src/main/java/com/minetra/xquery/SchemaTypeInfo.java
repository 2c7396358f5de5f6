/*
 * Adapts a Xerces schema type definition to the DOM TypeInfo interface. Name and namespace are
 * read straight from the definition. Derivation checks are either handed to the definition itself,
 * when it is also a TypeInfo, or translated into a call to the Xerces derivedFrom method.
 */
package com.minetra.xquery;

import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

/**
 * The DOM type information of a value whose type comes from a schema type
 * definition (a cast to a schema type, a typed value read from a schema).
 */
public class SchemaTypeInfo implements TypeInfo {

    private final XSTypeDefinition definition;

    public SchemaTypeInfo(XSTypeDefinition definition) {
        this.definition = definition;
    }

    /**
     * @return the schema type definition
     */
    public XSTypeDefinition getTypeDefinition() {
        return definition;
    }

    @Override
    public String getTypeName() {
        return definition.getName();
    }

    @Override
    public String getTypeNamespace() {
        return definition.getNamespace();
    }

    /**
     * @param derivationMethod a mask of the TypeInfo.DERIVATION_* flags; 0 means any method
     */
    @Override
    public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg, int derivationMethod) {
        if (definition instanceof TypeInfo) {
            return ((TypeInfo) definition).isDerivedFrom(typeNamespaceArg, typeNameArg, derivationMethod);
        }
        // Each DOM derivation bit is mapped to its Xerces counterpart; example:
        // DERIVATION_RESTRICTION | DERIVATION_LIST becomes XSConstants.DERIVATION_RESTRICTION |
        // XSConstants.DERIVATION_LIST. A 0 mask stays 0, and bits outside these four are dropped.
        short methods = 0;
        if ((derivationMethod & TypeInfo.DERIVATION_RESTRICTION) != 0) methods |= XSConstants.DERIVATION_RESTRICTION;
        if ((derivationMethod & TypeInfo.DERIVATION_EXTENSION) != 0) methods |= XSConstants.DERIVATION_EXTENSION;
        if ((derivationMethod & TypeInfo.DERIVATION_UNION) != 0) methods |= XSConstants.DERIVATION_UNION;
        if ((derivationMethod & TypeInfo.DERIVATION_LIST) != 0) methods |= XSConstants.DERIVATION_LIST;
        return definition.derivedFrom(typeNamespaceArg, typeNameArg, methods);
    }

    @Override
    public String toString() {
        // Uses the {namespace}name form, built from the same getters that DOM callers see.
        return "{" + getTypeNamespace() + "}" + getTypeName();
    }
}
