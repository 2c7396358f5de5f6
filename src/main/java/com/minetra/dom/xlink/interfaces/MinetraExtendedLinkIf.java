/*
 * Exposes an extended link's role and title, and iterates its children by kind: arcs, resources
 * and locators.
 */
package com.minetra.dom.xlink.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * An extended link: an element whose children are its locators, resources, arcs and titles.
 */
public interface MinetraExtendedLinkIf extends MinetraXLinkIf {
    public String getRole();
    public String getTitle();

    public IterableIterator<? extends MinetraArcIf> getArcs();
    public IterableIterator<? extends MinetraResourceIf> getResources();
    public IterableIterator<? extends MinetraLocatorIf> getLocators();
}
