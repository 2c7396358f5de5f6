package com.minetra.dom;

import org.apache.xerces.impl.dv.xs.XSSimpleTypeDecl;
import org.apache.xerces.impl.xs.XSComplexTypeDecl;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

/**
 * TypeInfo that passes name and namespace straight to the node, without the DTD check DomTypeInfo
 * makes.
 */
public class DomTypeFassade implements TypeInfo {
    private final DomNameBaseUserNode node;

    public DomTypeFassade(DomNameBaseUserNode node) {
        this.node = node;
    }

    /**
     * Return the name of this type.
     * 
     * @return The name of the type.
     */
    @Override
    public String getTypeName() {
        return node.getTypeName();
    }

    /**
     * The namespace of this type.
     * 
     * @return The namespace of this type.
     */
    @Override
    public String getTypeNamespace() {
        return node.getTypeNamespace();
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
        // List derivation is always added to the caller's mask, so it is accepted whichever
        // methods were asked for.
        derivationMethod |= TypeInfo.DERIVATION_LIST;
        // Without a type definition there is no derivation. Anything that is not a complex type
        // is cast to XSSimpleTypeDecl.
        XSTypeDefinition typeDefinition = node.getTypeDefinition();
        if (typeDefinition == null) {
            return false;
        }
        if (typeDefinition.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) {
            return ((XSComplexTypeDecl) typeDefinition).isDOMDerivedFrom(typeNamespaceArg, typeNameArg,
                    (short) derivationMethod);
        }
        return ((XSSimpleTypeDecl) typeDefinition).isDOMDerivedFrom(typeNamespaceArg, typeNameArg,
                (short) derivationMethod);
    }

}
