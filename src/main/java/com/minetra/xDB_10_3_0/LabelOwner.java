/*
 * Gives a label list its head node, the library child for new nodes, and label texts.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomBasicLibraryChild;

import java.util.Iterator;

interface LabelOwner {

	void addLabelNode(LabelNode node);

	DomBasicLibraryChild getHeadLibraryChild();

	LabelNode getLabelHead();

	Iterator<String> getLabelIterator();

}
