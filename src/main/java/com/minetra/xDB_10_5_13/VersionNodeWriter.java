/*
 * Applies tree edits to a new document version, given the version id and snapshot. The document is
 * seen through a view filtered to that id, a stream writer builds the version, and a node-version
 * map turns DOM nodes into per-version references whose child links are changed. initialize must
 * run before any edit, and finished completes the writer and then releases the view. Insertions
 * give the node's position in the new tree, which is mapped back to the old tree through XPath
 * before linking.
 */
package com.minetra.xDB_10_5_13;

import com.minetra.core.VersionFilter;
import com.minetra.dom.DomDocument;
import com.minetra.dom.NodeVersionMap;
import com.minetra.dom.NodeVersionRef;
import com.minetra.dom.VersionStreamWriter;
import com.minetra.dom.DomNode;

class VersionNodeWriter implements TreeUpdater {

    private final NodeVersionMap nodeVersions;

    private final VersionStreamWriter versionWriter;

    private final DomDocument document;

    VersionNodeWriter(final DomDocument document, final VersionSnapshot newVersion) {
        final int newVersionId = newVersion.getVersionId();
        // The view shows only nodes visible in the new version and must be released in finished.
        this.document = (DomDocument) document.createView(new VersionFilter(newVersionId));
        versionWriter = new VersionStreamWriter(document, newVersionId, newVersion);
        nodeVersions = new NodeVersionMap(newVersionId);
    }

    @Override
    public void detachNode(final DomNode node) {
        final DomNode parent = node.getParentNode();
        // Only the version references are unlinked; the DOM node itself is not removed here.
        nodeVersions.lookup(parent).removeChild(nodeVersions.lookup(node));
    }

    @Override
    public void insertNode(final DomNode newNode, final DomNode oldContextNode, final DomNode oldContextPrev, final DomNode oldContextParent, final DomNode newContextNode) {
        // When the inserted node is the context node, it goes after the old context's previous
        // sibling, or at the front of the old parent when there was none.
        if (newContextNode.equals(newNode)) {
            if (oldContextPrev == null) {
                nodeVersions.lookup(oldContextParent).insertChildAfter(nodeVersions.lookup(newNode), null);
            } else {
                nodeVersions.lookup(oldContextParent).insertChildAfter(nodeVersions.lookup(newNode), nodeVersions.lookup(oldContextPrev));
            }
        } else {
            final DomNode newPrev = newNode.getPreviousSibling();
            if (newPrev == null) {
                final DomNode newParent = newNode.getParentNode();
                final DomNode oldParent;

                if (newContextNode.equals(newParent)) {
                    oldParent = oldContextNode;
                } else {
                    // A path is built from the new context node down to the new parent and then
                    // evaluated under the old context node to find the matching old parent.
                    final String select = XPathSupport.buildPath(newParent, newContextNode);
                    oldParent = XPathSupport.selectNode(select, oldContextNode);
                }
                final DomNode oldFirstChild = oldParent.getFirstChild();
                final NodeVersionRef vOldFirstChild = nodeVersions.lookup(oldFirstChild);
                // With no previous sibling, the node is linked after whatever precedes the old
                // parent's first child in the version, or after null when that parent has no first
                // child.
                nodeVersions.lookup(oldParent).insertChildAfter(nodeVersions.lookup(newNode), vOldFirstChild == null ? null : vOldFirstChild.getPrevious());
            } else {
                // The new previous sibling is located in the old tree the same way, and its parent
                // becomes the insertion parent.
                final String select = XPathSupport.buildPath(newPrev, newContextNode);
                final DomNode oldPrev = XPathSupport.selectNode(select, oldContextNode);
                final DomNode oldParent = oldPrev.getParentNode();
                nodeVersions.lookup(oldParent).insertChildAfter(nodeVersions.lookup(newNode), nodeVersions.lookup(oldPrev));
            }
        }
    }

    @Override
    public void initialize() {
        versionWriter.initialize();
    }

    @Override
    public void finished() {
        versionWriter.complete();
        document.releaseView();
    }
}
