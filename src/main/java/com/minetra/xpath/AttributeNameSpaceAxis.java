/*
 * Walks the attributes of the context node and yields only those whose namespace code matches the
 * code that setCodes derives from the axis name against the context node's name base. getFirst
 * must run before getNext, because it loads the attribute map and resets lastIndex, the position
 * from which getNext resumes scanning. currentIndex counts the matches returned so far, so it is
 * the 1-based position of currentNode. getSize counts matches apart from the iteration and caches
 * the total in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;

import org.w3c.dom.NamedNodeMap;

public class AttributeNameSpaceAxis extends NameAxis {

    private transient NamedNodeMap attributes;
    private int lastIndex;

    public AttributeNameSpaceAxis(QName aName) {
        super(aName);
    }

    public DomLocation getMin() {
        return getFirst();
    }

    public DomLocation getFirst() {
        setCodes(contextNode.getNameBase());
        currentIndex = 0;
        lastIndex=0;
        attributes = contextNode.getAttributes();
        if (attributes == null) {
            currentNode = null;
            return currentNode;
        }

        for ( int i = 0 ; i < attributes.getLength() ; i++ ) {
                lastIndex = i;
            currentNode = (DomLocation) attributes.item(i);
            // Only the namespace code is compared and the local part is ignored, so attributes a:x
            // and a:y both match.
            if ( ((DomAttr)currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode ) {
                currentIndex++;
                return currentNode;
                }
        }
        currentNode = null;
        return currentNode;
    }

    public DomLocation getNext() {
        for ( int i = lastIndex+1 ; i < attributes.getLength() ; i++ ) {
            lastIndex = i;
            currentNode = (DomLocation) attributes.item(i);
            if ( ((DomAttr)currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode ) {
                currentIndex++;
                return currentNode;
                }
        }
        currentNode = null;
        return currentNode;
    }

    public int getSize() {
        setCodes(contextNode.getNameBase());

        // A value other than -1 is a count cached by an earlier call and is returned without
        // rescanning.
        if (size != -1)
            return size;

        size = 0;
        NamedNodeMap nodeAttributes = contextNode.getAttributes();

        if (nodeAttributes == null) {
            size = 0;
            return size;
        }

        for ( int i = 0 ; i < nodeAttributes.getLength() ; i++ ) {
            DomLocation cNode = (DomLocation) nodeAttributes.item(i);
            if ( ((DomAttr)cNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode )
                size++;
        }
        return size;
    }

    public NodeSet copy() {
        return new AttributeNameSpaceAxis(name);
    }
}
