/*
 * Presents an entity declaration as a view over one schema DOM element. Its name, replacement
 * text, system id and public id are stored in the "ext:name", "ext:value", "ext:system" and
 * "ext:public" attributes. The entity type is derived from whether a value is stored. Setting the
 * value drops both ids, and every id change removes all children of the element.
 */
package com.minetra.dom.as;

import org.w3c.dom.Node;
import org.w3c.dom.as.ASEntityDecl;

public class ASEntityDeclImpl extends ASObjectImpl implements ASEntityDecl {
    public ASEntityDeclImpl(Node node, DomSchemaDocument dsd, boolean intOnly) {
        super((short) 4, node, dsd, intOnly);
    }

    public String getObjectName() {
        return getRelatedAttribute("ext:name");
    }

    public void setObjectName(String name) {
        setRelatedAttribute("ext:name", name);
    }

    public short getEntityType() {
        // The type follows from the stored value alone: a non-null value gives 1, otherwise 2.
        if(getEntityValue()!=null) return 1;
        else return 2;
    }

    public void setEntityType(short type) {
        if (type!=getEntityType()) {
            // Switching to 1 stores an empty value, which through setEntityValue also clears both
            // ids and the children; switching to 2 drops only the value.
            if (type==1) {
                setEntityValue("");
            } else {
                removeRelatedAttribute("ext:value");
            }
        }
    }

    public String getEntityValue() {
        return getRelatedAttribute("ext:value");
    }

    public void setEntityValue(String entityValue) {
		setRelatedAttribute("ext:value", entityValue);
		// The ids are cleared after the value is set, so a valued entity keeps no system or public
		// id.
		setSystemId(null);
		setPublicId(null);
    }

    public String getSystemId() {
    	return getRelatedAttribute("ext:system");
    }

    public void setSystemId(String id) {
		if(id == null) {
			removeRelatedAttribute("ext:system");
		} else {
			setRelatedAttribute("ext:system", id);
		}
		clearContents();
    }

    public String getPublicId() {
    	return getRelatedAttribute("ext:public");
    }

    public void setPublicId(String id) {
		if(id == null) {
			removeRelatedAttribute("ext:public");
		} else {
			setRelatedAttribute("ext:public", id);
		}
		clearContents();
    }

	private void clearContents() {
		// The next sibling is captured before each removal because a removed node loses its
		// sibling link.
		Node delNode = getRelatedNode();
		for(Node child = delNode.getFirstChild(); child != null;) {
			Node next = child.getNextSibling();
			delNode.removeChild(child);
			child = next;
		}
	}
}
