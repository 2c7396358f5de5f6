/*
 * Gives a fragment node its fixed name and node type, no parent, and child links kept in the
 * inherited ref fields; createFragment makes new fragments for a document.
 */
package com.minetra.dom;

import com.minetra.kernel.Page;

import org.w3c.dom.DocumentFragment;

/**
 * A document fragment: a parentless holder of a list of nodes of its document. Inserting it
 * moves its children.
 */
public class DomDocumentFragment extends DomDocumentFragmentStore implements DocumentFragment {

    /**
     * The node name that DOM core gives every document fragment.
     */
    private static final String FRAGMENT_NODENAME = "#document-fragment";

    /**
     * The kind code of a fragment in the node type table of {@link DomNode}.
     */
    private static final int FRAGMENT_NODETYPE = 7;

    DomDocumentFragment(Page page, int slot) {
        super(page, slot);
    }

    static DomDocumentFragment createFragment(DomDocument document) {
        // Builds the record with kind code 7, the document fragment entry that DomNode.newDomNode
        // reads back from the low six bits.
        return createDomDocumentFragment(document, 2, FRAGMENT_NODETYPE);
    }

    public String getNodeName() {
        return FRAGMENT_NODENAME;
    }

    public short getNodeType() {
        return DOCUMENT_FRAGMENT_NODE;
    }

    public DomDocument getOwnerDomDocument() {
        return getOwnerObject();
    }

    public DomNode getParentNodeInternal() {
        return null;
    }

    /**
     * This public getter checks read authority; getLastChildInternal and the setters used by the
     * tree code do not.
     */
    public DomNode getFirstChild() {
        checkReadAuthority();
        return getFirstChildRef();
    }

    DomNode getLastChildInternal() {
        return getLastChildRef();
    }

    void setFirstChild(DomNode child) {
        setFirstChildRef(child);
    }

    void setLastChild(DomNode child) {
        setLastChildRef(child);
    }
}
