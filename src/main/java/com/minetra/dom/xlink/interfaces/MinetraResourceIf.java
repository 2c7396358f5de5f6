/*
 * Exposes a local resource's role and title, and the label that arcs match it by.
 */
package com.minetra.dom.xlink.interfaces;

/**
 * A local resource of an extended link, found by arcs through its label.
 */
public interface MinetraResourceIf extends MinetraXLinkIf {
    public String getRole();
    public String getTitle();
    public String getLabel();
}
