package com.minetra.dom.xlink.interfaces;

/**
 * An element that takes part in an XLink: its link type is the xlink:type attribute, or "simple"
 * for an element with a non-empty xlink:href.
 */
public interface MinetraXLinkIf {
    public boolean isLink();

    public String getLinkType();
}
