/*
 * Walks an element's attribute map in order and yields a new DomNamespaceNode for each xmlns
 * declaration, default or prefixed, skipping every other attribute.
 */
package com.minetra.dom;

import com.minetra.util.AbstractIterableIterator;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

public class DomNamespaceNodesIterator extends AbstractIterableIterator<DomNamespaceNode> {

    // internal state
	private DomNamespaceNode next;
    private int index;
    private final NamedNodeMap attributes;
    /**
     * True when hasNext has already looked ahead and stored the result in next. next() clears it,
     * so the following hasNext searches again from index.
     */
    private boolean hasNextCalled;

	DomNamespaceNodesIterator(DomElement element) {
        this.attributes=element.getAttributes();
        this.index=0;
	}

    private boolean findNext() {
        while (index<attributes.getLength()) {
            Attr attribute=(Attr)attributes.item(index++);
            String attributeName=attribute.getNodeName();
            String prefix=attribute.getPrefix();
            // Matches the default declaration by its full name and prefixed ones such as xmlns:p
            // by their prefix.
            if (attributeName.equals("xmlns") || (prefix!=null && prefix.equals("xmlns"))) {
                next=new DomNamespaceNode((DomAttr)attribute);
                return true;
            }
        }
        next=null;
        return false;
    }

	public boolean hasNext() {
        if (hasNextCalled)
            return next!=null;
        hasNextCalled=true;
        return findNext();
	}

	public DomNamespaceNode next() {
		if (!hasNextCalled)
            findNext();
        hasNextCalled=false;
        return next;
	}

}
