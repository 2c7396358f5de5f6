/*
 * Maps stored nodes to their virtual replacements for one edit, records which nodes that edit
 * created as temporary, and holds the version id every change is written under.
 */
package com.minetra.dom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VirtualDomCache {

	private Map<DomNode, VirtualDomNode> virtualNodes = new HashMap<DomNode, VirtualDomNode>();
	private Set<DomNode> temporaryNodes = new HashSet<DomNode>();
	private int versionId;

	public VirtualDomCache(int newVersionId) {
		versionId = newVersionId;
	}

	/**
	 * If no replacement is registered, each call builds a fresh wrapper that is not stored; only
	 * wrappers passed to putVirtualNode are returned again.
	 */
	public VirtualDomNode getVirtualNode(DomNode node) {
		if (node != null) {
			VirtualDomNode result = virtualNodes.get(node);
			return result == null ? VirtualDomNode.create(this, node) : result;
		} else {
			return null;
		}
	}

	public void putVirtualNode(DomNode source, VirtualDomNode target) {
		virtualNodes.put(source, target);
	}

	public void markTemporary(DomNode node) {
		temporaryNodes.add(node);
	}

	public boolean isTemporary(DomNode node) {
		return temporaryNodes.contains(node);
	}

	public int getVersionId() {
		return versionId;
	}
}
