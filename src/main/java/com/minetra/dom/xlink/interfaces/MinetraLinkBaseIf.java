/*
 * Lists the links a node holds. getLinksBy filters on any attribute key and value, while the role
 * and title methods each filter on one fixed attribute.
 */
package com.minetra.dom.xlink.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * A node that holds links: its links may be listed all, or by role, title or any xlink attribute.
 */
public interface MinetraLinkBaseIf {
    public IterableIterator<? extends MinetraXLinkIf> getLinks();
    public IterableIterator<? extends MinetraXLinkIf> getLinksByRole(String role);
    public IterableIterator<? extends MinetraXLinkIf> getLinksByTitle(String title);
    public IterableIterator<? extends MinetraXLinkIf> getLinksBy(String key, String value);
}
