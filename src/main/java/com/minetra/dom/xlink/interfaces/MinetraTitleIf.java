/*
 * Gives the title text of a title element or of a title attribute.
 */
package com.minetra.dom.xlink.interfaces;

/**
 * An XLink title element (xlink:type="title") or an element with an xlink:title attribute.
 */
public interface MinetraTitleIf extends MinetraXLinkIf {
    public String getTitle();
}
