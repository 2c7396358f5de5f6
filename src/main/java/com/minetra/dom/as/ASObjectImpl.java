/*
 * Adds a fixed object-type code to ASBase, passing it the wrapped node, the schema document and
 * the internal-subset flag; the code is set once by the constructor and never changes.
 */
package com.minetra.dom.as;

import org.w3c.dom.Node;
import org.w3c.dom.as.ASObject;

/**
 * Base of the abstract schema objects that wrap a declaration element of a schema document. The
 * object type is 1 element declaration, 2 attribute declaration, 3 notation declaration, 4 entity
 * declaration, 5 content model, 6 model.
 */
abstract class ASObjectImpl extends ASBase implements ASObject {

    private final short objectType;

    ASObjectImpl(short objectType, Node relatedNode, DomSchemaDocument asDoc, boolean internalSubsetOnly) {
        super(relatedNode, asDoc, internalSubsetOnly);
        this.objectType = objectType;
    }

    short getObjectType() {
        return objectType;
    }
}
