package com.minetra.dom;

import org.apache.xerces.impl.dv.xs.XSSimpleTypeDecl;
import org.apache.xerces.impl.xs.XSComplexTypeDecl;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

/**
 * Implementation of {@link TypeInfo} backed by a node's schema type definition.
 */
public class TypeInfoWrapper implements TypeInfo {

    private final DomNameBaseUserNode typeNode;

    public TypeInfoWrapper(DomNameBaseUserNode node) {
        this.typeNode = node;
    }

    @Override
    public String getTypeName() {
        return this.typeNode.getTypeName();
    }

    @Override
    public String getTypeNamespace() {
        return this.typeNode.getTypeNamespace();
    }

    @Override
    public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg, int derivationMethod) {
        // Adds the bit TypeInfo defines as DERIVATION_LIST (8) to whatever methods the caller
        // passed, before the value is narrowed to short.
        derivationMethod |= 8;
        XSTypeDefinition typeDefinition = this.typeNode.getTypeDefinition();
        // Without a type definition there is no derivation. Any category other than complex is
        // cast to XSSimpleTypeDecl.
        if (typeDefinition == null) {
            return false;
        }
        if (typeDefinition.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) {
            return ((XSComplexTypeDecl) typeDefinition).isDOMDerivedFrom(typeNamespaceArg, typeNameArg, (short) derivationMethod);
        } else {
            return ((XSSimpleTypeDecl) typeDefinition).isDOMDerivedFrom(typeNamespaceArg, typeNameArg, (short) derivationMethod);
        }
    }

}
