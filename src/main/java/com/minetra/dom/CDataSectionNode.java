/*
 * Represents a CDATA section stored in a page slot and reports the DOM CDATA node type and name.
 * New sections are made through the create method from the document and content. When text has to
 * be rebuilt, the node produces either a compressed CDATA node or a plain CDATA section, depending
 * on the requested action. Whitespace flags cannot be set on it, and it always counts as holding
 * non-whitespace.
 */
package com.minetra.dom;

import com.minetra.error.MinetraException;

import org.w3c.dom.Node;

/**
 * A CDATA section node.
 */
public class CDataSectionNode extends CompactNode {

    CDataSectionNode(com.minetra.kernel.Page page, int slot) {
        super(page, slot);
    }

    CDataSectionNode(com.minetra.kernel.Page page, int slot, com.minetra.core.VersionContext versionContext) {
        super(page, slot, versionContext);
    }

    static CDataSectionNode createCDataSection(DomDocument document, String content) {
        return create(document, 6, content);
    }

    /**
     * Only the first len characters of the array are copied into the new string, so a larger
     * buffer may be passed.
     */
    static CDataSectionNode createCDataSectionFromChars(DomDocument document, char[] content, int len) {
        return createCDataSection(document, new String(content, 0, len));
    }

    @Override
    DomText newTextNode(DomDocument document, String value, DomText.CompressAction choice) {
        if (choice == DomText.CompressAction.COMPRESS) {
            return CompactTextFactory.createCompressedCData(document, value);
        } else {
            return document.createPlainCDataSection(value);
        }
    }

    @Override
    public String getNodeName() {
        return "#cdata-section";
    }

    @Override
    public short getNodeType() {
        return Node.CDATA_SECTION_NODE;
    }

    @Override
    public boolean isElementContentWhitespace() {
        return false;
    }

    @Override
    public void setElementContentWhitespace(boolean value) {
        throw new MinetraException(2, "Attempt to set isElementContentWhitespace on CDATA section");
    }

    @Override
    void setIgnorableFlag(boolean v) {
        throw new MinetraException(2, "Attempt to set NotElementContentWhitespace on CDATA section");
    }

    /*
     * A CDATA section is never treated as ignorable whitespace.
     */
    @Override
    boolean hasNonWhitespace() {
        return true;
    }
}
