/*
 * Represents an uncompressed CDATA section node held in a page slot. Factory methods build one
 * from a string or from a char buffer. Derived text nodes keep the CDATA kind, and the whitespace
 * flags are fixed so CDATA content is never treated as ignorable whitespace.
 */
package com.minetra.dom;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import org.w3c.dom.Node;

public class DomRegularCDATASection extends DomRegularCDATASectionStore {

    DomRegularCDATASection(Page page, final int slot) {
        super(page, slot);
    }

    static DomRegularCDATASection createRegularCDATASection(DomDocument document, String content) {
        return createDomRegularCDATASection(document, 6, content);
    }

    static DomRegularCDATASection createRegularCDATASection(DomDocument document, char[] content, int len) {
        // Only the first len characters of content are used, so a reused buffer longer than the
        // text works: len 3 of a 10-character array gives a 3-character section.
        return createRegularCDATASection(document, new String(content, 0, len));
    }

    /**
     * Builds a replacement node of the same kind. COMPRESS gives a compressed CDATA section. Any
     * other choice, including null, gives a regular one from the document, so a CDATA section
     * never turns into plain text here.
     */
    @Override
    DomText createTextNode(DomDocument document, String value, DomText.CompressAction choice) {
        if (choice == DomText.CompressAction.COMPRESS) {
            return DomCompressedCDATASection.createCompressedCDATASection(document, value);
        } else {
            return document.createCDATASection(value);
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

    // always false for CDATASections
    @Override
    public boolean isElementContentWhitespace() {
        return false;
    }

    // It makes no sense to allow setting of isElementContentWhitespace
    @Override
    public void setElementContentWhitespace(boolean value) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Attempt to set isElementContentWhitespace on CDATA section");
    }

    // It makes no sense to allow setting of notElementContentWhitespace
    /* package */
    @Override
    void setNotElementContentWhitespace(boolean value) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Attempt to set NotElementContentWhitespace on CDATA section");
    }

    // always true for CDATASections
    @Override
    /* package */ boolean getNotElementContentWhitespace() {
        return true;
    }

}
