/*
 * A CDATA section node that reuses DomText storage and reports the DOM CDATA name and type. Its
 * content always counts as not being element-content whitespace.
 */
package com.minetra.dom;

import com.minetra.error.MinetraException;

import org.w3c.dom.CDATASection;

public abstract class CDataNode extends DomText implements CDATASection {

    CDataNode(com.minetra.kernel.Page page, int offset) {
        super(page, offset);
    }

    CDataNode(com.minetra.kernel.Page page, int offset, com.minetra.core.VersionContext vc) {
        super(page, offset, vc);
    }

    @Override
    public String getNodeName() {
        return "#cdata-section";
    }

    @Override
    public short getNodeType() {
        return CDATA_SECTION_NODE;
    }

    @Override
    void setNotElementContentWhitespace(boolean flag) {
        // The flag is fixed at true for CDATA, so any attempt to set it is an internal error.
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Attempt to set NotElementContentWhitespace on CDATA section");
    }

    @Override
    boolean getNotElementContentWhitespace() {
        return true;
    }
}
