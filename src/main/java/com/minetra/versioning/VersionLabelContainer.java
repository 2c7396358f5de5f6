/*
 * Gives a label list access to the owning library child and to the stored head node, which the
 * list reads and replaces.
 */
package com.minetra.versioning;

import com.minetra.dom.DomBasicLibraryChild;

import java.util.Iterator;

interface VersionLabelContainer {

	DomBasicLibraryChild getHeadLibraryChild();
	VersionLabelListNode getVersionLabelListHead();
	void setVersionLabelListHead(VersionLabelListNode node);
	Iterator<String> getLabels();
}
