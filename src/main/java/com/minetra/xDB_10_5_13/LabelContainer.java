/*
 * Gives a label list its owning document and a single root node that can be read and replaced, so
 * the list's head lives with the container.
 */
package com.minetra.xDB_10_5_13;

import com.minetra.dom.DomLibraryChild;

import java.util.Iterator;

interface LabelContainer {

    DomLibraryChild getDocument();

    Iterator<String> getKeys();

    LabelTreeNode getRoot();

    void setRoot(LabelTreeNode label);

}
