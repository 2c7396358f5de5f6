/*
 * Supplies the fixed DOM type TEXT_NODE and the name "#text" for text node subclasses, leaving
 * storage and construction over pages and slots to DomText.
 */
package com.minetra.dom;

/**
 * Base class for nodes reported as text nodes.
 */
public abstract class TextNodeBase extends DomText {

    TextNodeBase(com.minetra.kernel.Page page, int slot) {
        super(page, slot);
    }

    TextNodeBase(com.minetra.kernel.Page page, int slot, com.minetra.core.VersionContext versionContext) {
        super(page, slot, versionContext);
    }

    @Override
    public short getNodeType() {
        return TEXT_NODE;
    }

    @Override
    public String getNodeName() {
        return "#text";
    }

}
