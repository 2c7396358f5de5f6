/*
 * Adds link checks to a DOM element: whether it is a link, and its link type string.
 */
package com.minetra.dom.xlink.interfaces;

import org.w3c.dom.Element;

/**
 * An element that takes part in an XLink: its link type is the xlink:type attribute, or "simple"
 * for an element with a non-empty xlink:href.
 */
public interface MinetraXLinkIf extends Element {
    public boolean isLink();

    public String getLinkType();
}
