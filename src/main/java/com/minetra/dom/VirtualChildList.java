/*
 * Gathers a parent's children and, on commit, adds an entry to each child's versioned parent list
 * that names a new parent for the given version.
 */
package com.minetra.dom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VirtualChildList {

	private final List<DomNode> children = new ArrayList<DomNode>();

	public void addChild(DomNode child) {
		children.add(child);
	}

	public void commitChildren(int versionId, VirtualDomNode virtualParent) {
		Set<DomNode> nodeLists = new HashSet<DomNode>();
		DomNode parent = virtualParent.getNode();
		boolean newListRequired = false;
		List<DomNode> childrenWithoutNodeList = new ArrayList<DomNode>();
		for (DomNode child : children) {
			DomNode parents = child.getParents();
			if (parents instanceof VersionEntryList) {
				nodeLists.add(parents);
			} else {
				newListRequired = true;
				childrenWithoutNodeList.add(child);
			}
		}
		// Children whose parent is still a plain node share one new list. Its first entry is fixed
		// to version 1 and holds the first such child's old parent, so all of these children are
		// taken to share that parent. Each child added raises the list's reference count.
		if (newListRequired) {
			VersionEntryList list = VersionEntryList.create(childrenWithoutNodeList.get(0).getOwnerRoot());
			list.addEntry(1, childrenWithoutNodeList.get(0).getParents());
			nodeLists.add(list);
			for (DomNode child : childrenWithoutNodeList) {
				child.setParents(list);
				list.addReference();
			}
		}
		// Because nodeLists is a set, a list shared by several children gets the new version's
		// entry only once.
		for (DomNode listNode : nodeLists) {
			VersionEntryList list = (VersionEntryList) listNode;
			list.addEntry(versionId, parent);
		}
	}

}
