package com.minetra.core.index;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;

/**
 * Obtained through AbstractIndex.getElementProvider. Maps a document to its element.
 */
public interface ElementProvider {
    /**
     * returns the element belonging to the given document
     */
    public MinetraElementIf elementFor ( MinetraDocumentIf minetraDocumentIf );

}
