/*
 * Converts a PathSpec tree into a chain of persistent page-slot nodes, and converts that chain
 * back into a tree. fromPathSpec flattens the tree in post-order and stores each child or sibling
 * reference as a position in that order. It links the stored nodes in the same order with
 * setLinkedObject. toPathSpec walks the chain from its head and rebuilds each node from nodes it
 * has already rebuilt, so the root, which is stored last, comes out last. deleteAll removes a
 * node's analyzer entry before the node itself.
 */
package com.minetra.core.index;

import com.minetra.dom.DomLibraryChild;
import com.minetra.kernel.Page;

import java.util.ArrayList;

/**
 * Persistent PathSpec.
 */
final class PersistentPathSpec extends PackedIndexNode {
    public PersistentPathSpec(Page page, int slot) {
        super(page, slot);
    }

    static PersistentPathSpec fromPageSlot(Page page, int slot) {
        return new PersistentPathSpec(page, slot);
    }

    /**
     * The type is not stored with the spec, so it is ignored.
     */
    static PersistentPathSpec createForType(Page page, int slot, int type) {
        return new PersistentPathSpec(page, slot);
    }

    private static void collectNodes(ArrayList<PathSpec> nodes, PathSpec node) {
        // PathNode does not override equals, so this check compares by identity. A step node
        // reached from several parents is therefore stored once.
        if (node == null || nodes.contains(node)) {
            return;
        }

        collectNodes(nodes, node.getFirstChild());
        collectNodes(nodes, node.getNextSibling());
        collectNodes(nodes, node.getFirstChildStep());
        collectNodes(nodes, node.getNextSiblingStep());
        // Adding the node after all four of its referenced nodes means every reference points to a
        // smaller position, and the root ends up last.
        nodes.add(node);
    }

    static PersistentPathSpec fromPathSpec(DomLibraryChild manager, PathSpec root) {
        ArrayList<PathSpec> nodes = new ArrayList<>();
        // Position 0 holds null, so indexOf returns 0 for an absent reference and real nodes start
        // at 1. A null root leaves only this entry, the loop never runs, and the method returns
        // null.
        nodes.add(null);
        collectNodes(nodes, root);

        PersistentPathSpec prev = null;
        PersistentPathSpec head = null;

        int l = nodes.size() - 1;
        for (int i = 1; i <= l; i++) {
            PathSpec n = nodes.get(i);
            boolean descendant = n.isDescendant();
            boolean selfaxis = n.isSelfAxis();
            boolean attribute = n.isAttribute();
            boolean metadata = n.isMetadata();
            int firstChild = nodes.indexOf(n.getFirstChild());
            int nextSib = nodes.indexOf(n.getNextSibling());
            int firstChildStep = nodes.indexOf(n.getFirstChildStep());
            int nextSibStep = nodes.indexOf(n.getNextSiblingStep());
            // This is the number of nodes stored after this one. With three nodes, the first gets
            // 2 and the last gets 0. toPathSpec reads this value from the head to size its list.
            int numNextInStorage = l - i;
            int type = n.getType();
            String uri = n.getUri();
            String localname = n.getLocalName();
            int cardinality = n.getCardinality();

            PersistentPathSpec node = create(manager, descendant, selfaxis, attribute, metadata,
                    firstChild, nextSib, firstChildStep, nextSibStep, numNextInStorage, type, cardinality, uri, localname);

            FTSpecBase ftSpecBase = n.getFullTextInfo();
            if (ftSpecBase != null) {
                // Full-text settings are persisted as a separate analyzer entry attached as the
                // node's secondary reference.
                DefaultIndexEntry ftSpec = AnalyzerEntry.create(manager, ftSpecBase.getFullTextOptions(), ftSpecBase.getAnalyzerClassName());
                node.setSecondaryReference(ftSpec);
            }

            if (prev != null) {
                prev.setLinkedObject(node);
            } else {
                head = node;
            }
            prev = node;
        }

        // The head is the first collected node, not the root.
        return head;
    }

    /**
     * Constructs a path node tree from a persisted path spec.
     */
    static <T extends PathNode<T>> T toPathSpec(PersistentPathSpec root, PathNodeFactory<T> factory) {
        PersistentPathSpec cur = root;
        // The extra slot is for the leading null. The last rebuilt node is never added, so with
        // three stored nodes the list ends as null plus two nodes, which gives a size of 3.
        int capacity = cur.getNumNextInStorage() + 1;
        ArrayList<T> nodes = new ArrayList<>(capacity);

        T node = null;
        do {
            // This adds the node built in the previous pass, so the list mirrors fromPathSpec's
            // positions and every backward reference below resolves.
            nodes.add(node);

            boolean descendant = cur.isDescendant();
            boolean selfaxis = cur.isSelfAxis();
            boolean attribute = cur.isAttribute();
            boolean metadata = cur.isMetadata();
            T firstChild = nodes.get(cur.getFirstChildValue());
            T nextSib = nodes.get(cur.getNextSiblingValue());
            T firstChildStep = nodes.get(cur.getFirstChildStep());
            T nextSibStep = nodes.get(cur.getNextSiblingStep());
            int type = cur.getType();
            String uri = cur.getURI();
            String localname = cur.getLocalname();
            int cardinality = cur.getCardinality();

            DefaultIndexEntry ftSpec = cur.getSecondaryReference();
            FTSpecBase ftSpecBase = null;
            if (ftSpec != null) {
                ftSpecBase = new FTSpecBase(ftSpec.getFullTextOptions(), ftSpec.getAnalyzerClassName());
            }
            node = factory.create(descendant, selfaxis, attribute, metadata, firstChild, nextSib, firstChildStep, nextSibStep, type, uri, localname, cardinality, ftSpecBase);

            cur = cur.getLinkedObject();
        } while (cur != null);

        assert (nodes.size() == capacity);
        return node;
    }

    void deleteAll() {
        DefaultIndexEntry ftSpec = getSecondaryReference();
        if (ftSpec != null) {
            ftSpec.deletePersistentObject();
        }
        deletePersistentObject();
    }

}
