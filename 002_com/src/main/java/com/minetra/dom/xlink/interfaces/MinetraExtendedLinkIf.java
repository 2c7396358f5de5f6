package com.minetra.dom.xlink.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * An extended link: an element whose children are its locators, resources, arcs and titles.
 */
public interface MinetraExtendedLinkIf extends MinetraXLinkIf {
    public String getRole();
    public String getTitle();

    public IterableIterator<? extends MinetraXLinkIf> getArcs();
    public IterableIterator<? extends MinetraXLinkIf> getResources();
    public IterableIterator<? extends MinetraXLinkIf> getLocators();
}
