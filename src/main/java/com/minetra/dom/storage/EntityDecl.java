/*
 * Exposes a DOM node as an entity declaration, keeping its name, value, system id and public id in
 * ext:-prefixed attributes of that node. An entity with a stored value reports type 1, and one
 * without reports type 2. Setting a value drops both identifiers, and every identifier change
 * removes all children of the node.
 */
package com.minetra.dom.storage;

import org.w3c.dom.Node;
import org.w3c.dom.as.ASEntityDecl;

public class EntityDecl extends AbstractModel implements ASEntityDecl {

    public EntityDecl(Node relatedNode, DtdDocument asDoc, boolean internalSubsetOnly) {
        super((short) 4, relatedNode, asDoc, internalSubsetOnly);
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.as.ASObject#getObjectName()
     */
    public String getObjectName() {
        return getDeclAttribute("ext:name");
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.as.ASObject#setObjectName(java.lang.String)
     */
    public void setObjectName(String objectName) {
        setDeclAttribute("ext:name", objectName);
    }

    // ASEntityDecl --------------------------------------------------------------------------------

    public short getEntityType() {
        // The type follows from storage alone: any value, even an empty string, gives 1.
        if (getEntityValue() != null) {
            return 1;
        } else {
            return 2;
        }
    }

    public void setEntityType(short entityType) {
        if (entityType != getEntityType()) {
            // Type 1 is reached by storing an empty value, which also drops both identifiers; any
            // other code only removes the value.
            if (entityType == 1) {
                setEntityValue("");
            } else {
                removeDeclAttribute("ext:value");
            }
        }
    }

    public String getEntityValue() {
        return getDeclAttribute("ext:value");
    }

    public void setEntityValue(String entityValue) {
        // Value and external identifiers are kept exclusive. Both ids are removed, and each of
        // those calls also clears the node's children, so the children are cleared twice.
        setDeclAttribute("ext:value", entityValue);
        setSystemId(null);
        setPublicId(null);
    }

    public String getSystemId() {
        return getDeclAttribute("ext:system");
    }

    public void setSystemId(String systemId) {
        // null removes the attribute rather than storing an empty one.
        if (systemId == null) {
            removeDeclAttribute("ext:system");
        } else {
            setDeclAttribute("ext:system", systemId);
        }
        clearChildren();
    }

    public String getPublicId() {
        return getDeclAttribute("ext:public");
    }

    public void setPublicId(String publicId) {
        if (publicId == null) {
            removeDeclAttribute("ext:public");
        } else {
            setDeclAttribute("ext:public", publicId);
        }
        clearChildren();
    }

    /**
     * Removes every child node, reading the next sibling first because removal unlinks it.
     */
    private void clearChildren() {
        Node entity = getRelatedNode();
        Node child = entity.getFirstChild();
        while (child != null) {
            Node nextChild = child.getNextSibling();
            entity.removeChild(child);
            child = nextChild;
        }

    }
}
