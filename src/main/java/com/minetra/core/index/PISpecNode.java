/*
 * store flattens a spec tree into persistent nodes and load rebuilds the tree, both through a list
 * whose slot 0 holds null. When storing, indexOf(null) gives 0 for a missing link; when loading,
 * get(0) turns 0 back into null. collectNodes adds children before parents, so every link points
 * to an earlier slot, and load can build nodes in storage order with their targets already made.
 * Each node's full-text info is kept as its own persistent FTSpec.
 */
package com.minetra.core.index;

import com.minetra.dom.DomLibraryChild;
import com.minetra.kernel.Page;

import java.util.ArrayList;

/**
 * One stored node of a path index specification. A spec is stored as a list of these, linked
 * through NextInStorage; the tree links (FirstChildValue, NextSiblingValue, FirstChildStep,
 * NextSiblingStep) are the 1-based positions of the linked nodes in that list, 0 meaning none.
 * A node is stored after every node it links to, so the last node of the list is the root.
 */
final class PISpecNode extends PISpecNodeStore {

    PISpecNode(Page p, int slot) {
        super(p, slot);
    }

    /**
     * Post-order: the nodes a node links to are added before it. A node reached twice (a step
     * shared by the branches of an alternation) is added once.
     */
    private static void collectNodes(ArrayList<PISpec> nodes, PISpec node) {
        // The contains check stops the walk at a node already collected, so each node is stored
        // once and every link to it gets the same position.
        if (node == null || nodes.contains(node)) {
            return;
        }
        collectNodes(nodes, node.getFirstChildValue());
        collectNodes(nodes, node.getNextSiblingValue());
        collectNodes(nodes, node.getFirstChildStep());
        collectNodes(nodes, node.getNextSiblingStep());
        nodes.add(node);
    }

    /**
     * Stores a spec and returns the head of its list. The head's NumNextInStorage is the number of
     * nodes that follow it.
     */
    static PISpecNode store(DomLibraryChild owner, PISpec root) {
        ArrayList<PISpec> nodes = new ArrayList<PISpec>();
        // position 0 stands for "no link"
        nodes.add(null);
        // After this, every link target sits at a lower index than the node that links to it,
        // which load relies on.
        collectNodes(nodes, root);

        // With a null root the loop never runs and null is returned.
        PISpecNode head = null;
        PISpecNode prev = null;
        int last = nodes.size() - 1;
        for (int i = 1; i <= last; i++) {
            PISpec n = nodes.get(i);
            // last - i counts the nodes that follow. Example: a root with one value child gives
            // [null, child, root]; child is stored with all links 0 and NumNextInStorage 1, and
            // root with FirstChildValue 1 and NumNextInStorage 0.
            PISpecNode node = createPISpecNode(owner, n.isDescendant(), n.isSelfAxis(), n.isAttribute(), n.isMetadata(),
                    nodes.indexOf(n.getFirstChildValue()), nodes.indexOf(n.getNextSiblingValue()),
                    nodes.indexOf(n.getFirstChildStep()), nodes.indexOf(n.getNextSiblingStep()), last - i, n.getType(),
                    n.getCardinality(), n.getURI(), n.getLocalname());
            FTSpecBase fullTextInfo = n.getFullTextInfo();
            if (fullTextInfo != null) {
                node.setFullTextInfo(FTSpec.createFTSpec(owner, fullTextInfo.getFullTextOptions(),
                        fullTextInfo.getAnalyzerClassName()));
            }
            // The first node stored becomes the head; each later one is chained after the previous
            // one, in list order.
            if (prev == null) {
                head = node;
            } else {
                prev.setNextInStorage(node);
            }
            prev = node;
        }
        return head;
    }

    /**
     * Builds the spec tree of a stored list with the given factory and returns its root.
     */
    static <T extends PISpecBase<T>> T load(PISpecNode head, PISpecFactory<T> factory) {
        // Capacity covers the nodes after the head, the head itself and the null slot.
        ArrayList<T> nodes = new ArrayList<T>(head.getNumNextInStorage() + 2);
        nodes.add(null);
        T node = null;
        for (PISpecNode cur = head; cur != null; cur = cur.getNextInStorage()) {
            FTSpec ftSpec = cur.getFullTextInfo();
            FTSpecBase fullTextInfo = ftSpec == null ? null
                    : new FTSpecBase(ftSpec.getFullTextOptions(), ftSpec.getAnalyzerClassName());
            // Every link position is already filled, since a node comes after the nodes it links
            // to, and position 0 yields null.
            node = factory.createPISpec(cur.getIsDescendant(), cur.getIsSelfAxis(), cur.getIsAttribute(),
                    cur.getIsMetadata(), nodes.get(cur.getFirstChildValue()), nodes.get(cur.getNextSiblingValue()),
                    nodes.get(cur.getFirstChildStep()), nodes.get(cur.getNextSiblingStep()), cur.getType(),
                    cur.getURI(), cur.getLocalname(), cur.getCardinality(), fullTextInfo);
            nodes.add(node);
        }
        // The last node built is the root, because store writes it last.
        return node;
    }

    /**
     * Deletes this node and its full-text information; the rest of the list is left alone.
     */
    void deletePISpecObject() {
        // The full-text object is reached through this node, so it is deleted first.
        FTSpec ftSpec = getFullTextInfo();
        if (ftSpec != null) {
            ftSpec.deletePersistentObject();
        }
        deletePersistentObject();
    }
}
