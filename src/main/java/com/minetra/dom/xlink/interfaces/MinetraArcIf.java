/*
 * Exposes an arc's xlink attributes as strings, and iterates the resources at each end: those
 * matching its from label and those matching its to label.
 */
package com.minetra.dom.xlink.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * An arc of an extended link: it goes from the resources labelled xlink:from to those labelled
 * xlink:to.
 */
public interface MinetraArcIf extends MinetraXLinkIf {
    public String getArcRole();
    public String getTitle();
    public String getShow();
    public String getActuate();
    public String getFrom();
    public String getTo();

    public IterableIterator<? extends MinetraXLinkIf> getStartingResources();
    public IterableIterator<? extends MinetraXLinkIf> getEndingResources();
}
