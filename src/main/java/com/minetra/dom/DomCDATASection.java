package com.minetra.dom;

import com.minetra.kernel.Page;

import org.w3c.dom.CDATASection;

/**
 * A CDATA section, stored plain or compressed. Its content is never whitespace in element
 * content.
 */
public abstract class DomCDATASection extends DomText implements CDATASection {

    private static final String CDATA_NODENAME = "#cdata-section";

    DomCDATASection(Page page, int slot) {
        super(page, slot);
    }

    public String getNodeName() {
        return CDATA_NODENAME;
    }

    public short getNodeType() {
        return CDATA_SECTION_NODE;
    }

    boolean getNotElementContentWhitespace() {
        return true;
    }

    void setNotElementContentWhitespace(boolean value) {
        // a CDATA section always counts as content
    }
}
