/*
 * Supplies the fixed DOM name "#text" and type TEXT_NODE shared by every text node, while the page
 * and slot pass on to DomText.
 */
package com.minetra.dom;

import com.minetra.kernel.Page;

/**
 * A text node, stored plain or compressed.
 */
abstract class DomTextImpl extends DomText {

    private static final String TEXT_NODENAME = "#text";

    DomTextImpl(Page page, int slot) {
        super(page, slot);
    }

    public String getNodeName() {
        return TEXT_NODENAME;
    }

    public short getNodeType() {
        return TEXT_NODE;
    }
}
