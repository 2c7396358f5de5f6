/*
 * Exposes a simple link's xlink attributes as strings. As with a locator, getReferencedResources
 * resolves the href and may throw MalformedURLException or SAXException.
 */
package com.minetra.dom.xlink.interfaces;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import java.net.MalformedURLException;

import org.xml.sax.SAXException;

/**
 * A simple link: one element that points at the resources its xlink:href refers to.
 */
public interface MinetraSimpleLinkIf extends MinetraXLinkIf {
    public String getHRef();
    public String getRole();
    public String getArcRole();
    public String getTitle();
    public String getShow();
    public String getActuate();

    public IterableIterator<? extends MinetraLocationIf> getReferencedResources() throws MalformedURLException, SAXException;
}
