/*
 * Exposes a locator's href, role, title and label. getReferencedResources resolves the href and
 * may throw MalformedURLException for a bad URL, or SAXException.
 */
package com.minetra.dom.xlink.interfaces;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import java.net.MalformedURLException;

import org.xml.sax.SAXException;

/**
 * A remote resource of an extended link, given by its xlink:href and found by arcs through its
 * label.
 */
public interface MinetraLocatorIf extends MinetraXLinkIf {
    public String getHRef();
    public String getRole();
    public String getTitle();
    public String getLabel();

    public IterableIterator<? extends MinetraLocationIf> getReferencedResources() throws MalformedURLException, SAXException;
}
