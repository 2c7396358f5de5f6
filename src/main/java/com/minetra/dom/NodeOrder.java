package com.minetra.dom;

import org.w3c.dom.Node;

/**
 * NodeOrder compares two nodes in document order.
 */
public final class NodeOrder {

    private NodeOrder() { }


    /**
     * Orders by the packed page-and-slot id; returns 0 only for the same id.
     */
    private static int compareIds(DomBasicLibraryChild na, DomBasicLibraryChild nb) {
        long ida = na.getPageAndSlot();
        long idb = nb.getPageAndSlot();
        if (ida != idb)
            return ida < idb ? -1 : 1;
        return 0;
    }


    /*
        Compares two nodes by going up the tree until a common parent node is found (and comparing the two
        lineages that way).
    */
    private static int compareByAncestry(DomBasicLibraryChild na, DomBasicLibraryChild nb) {
        // Both chains climb in step. When one reaches its root first, both restart from the
        // original nodes and the deeper one is raised by the remaining depth difference. The next
        // pass then compares nodes of equal depth. Two roots are ordered by id.
        DomBasicLibraryChild createLocalRef = na;
        DomBasicLibraryChild process1b = nb;
        for (; ; ) {
            DomLibrary parenta = createLocalRef.getOwnerLibrary();
            DomLibrary parentb = process1b.getOwnerLibrary();
            if (parenta == null) {
                if (parentb == null) {
                    int i = compareIds(createLocalRef, process1b);
                    return i;
                }
                // Example: with na at depth 1 and nb at depth 3, parentb is at depth 1 when na's
                // chain ends. The loop then raises nb twice, to depth 1.
                createLocalRef = na;
                process1b = nb;
                do {
                    process1b = process1b.getOwnerLibrary();
                    parentb = parentb.getOwnerLibrary();
                } while (parentb != null);
                // na owns nb, so na comes first
                if (process1b.equals(createLocalRef))
                    return -1;
                continue;
            }
            if (parentb == null) {
                createLocalRef = na;
                process1b = nb;
                do {
                    createLocalRef = createLocalRef.getOwnerLibrary();
                    parenta = parenta.getOwnerLibrary();
                } while (parenta != null);
                // nb owns na, so nb comes first
                if (createLocalRef.equals(process1b))
                    return 1;
                continue;
            }
            // Common parent found: it orders its two children.
            if (parenta.equals(parentb)) {
                return parenta.compareChildOrder(createLocalRef, process1b);
            }
            createLocalRef = parenta;
            process1b = parentb;
        }
    }


    /**
     * Equal ids yield 1, never 0. compareDocumentOrder rules out equal nodes before any call.
     */
    private static int compareSequenceIds(LocalSegment na, LocalSegment nb) {
        long nida = na.getSequenceNodeId();
        long nidb = nb.getSequenceNodeId();

        return nida < nidb ? -1 : 1;
    }


    /**
     * Orders nodes by walking parent and sibling links. First it reaches either an ancestor
     * relation or the two distinct children directly below the common parent.
     */
    private static int compareSiblingOrder(LocalSegment na, LocalSegment nb) {
        LocalSegment iter_a = na;
        LocalSegment iter_b = nb;
        LocalSegment next_a;
        LocalSegment next_b;
        for (; ; ) {
            next_a = iter_a.getParentRef();
            next_b = iter_b.getParentRef();

            if (next_a == null) {
                if (next_b == null) {
                    // Both reached a root at the same depth, so sequence ids decide.
                    return compareSequenceIds(iter_a, iter_b);
                }
                // nb is the deeper node: if na is among its ancestors, na comes first
                do {
                    if (next_b.equals(na)) {
                        return -1;
                    }
                    // nb climbs along with the search, so afterwards it sits at na's depth for the
                    // second climb.
                    nb = nb.getParentRef();
                    iter_b = next_b;
                    next_b = iter_b.getParentRef();
                } while (next_b != null);
            } else if (next_b == null) {
                // na is the deeper node: if nb is among its ancestors, nb comes first
                do {
                    if (next_a.equals(nb)) {
                        return +1;
                    }
                    na = na.getParentRef();
                    iter_a = next_a;
                    next_a = iter_a.getParentRef();
                } while (next_a != null);
            } else {
                // an ancestor comes before its descendants
                if (next_b.equals(na)) return -1;
                if (next_a.equals(nb)) return +1;

                // common parent found
                if (next_a.equals(next_b)) {
                    break;
                }
                iter_a = next_a;
                iter_b = next_b;
                continue;
            }

            // different roots: the nodes are not in one tree
            if (!iter_a.equals(iter_b)) {
                return compareSequenceIds(iter_a, iter_b);
            }
            // both at the same depth now; climb until the parents meet
            iter_a = na;
            iter_b = nb;
            for (; ; ) {
                next_a = iter_a.getParentRef();
                next_b = iter_b.getParentRef();
                if (next_a.equals(next_b)) {
                    break;
                }
                iter_a = next_a;
                iter_b = next_b;
            }
            break;
        }
        /*
            iter_a and iter_b are now siblings under the common parent. Walk both
            sibling chains forward to find which of the two comes first.
        */
        LocalSegment iterator_a = iter_a;
        LocalSegment iterator_b = iter_b;
        // Steps on the two chains are interleaved, so the walk ends soon after whichever outcome
        // comes first. Reaching the end of one chain means the other node comes first.
        do {
            iterator_a = iterator_a.getNextSiblingRef();
            if (iterator_a == null) return 1;
            if (iterator_a.equals(iter_b)) return -1;
            iterator_b = iterator_b.getNextSiblingRef();
            if (iterator_b == null) return -1;
        } while (!iterator_b.equals(iter_a));
        return 1;
    }


    /**
     * Compare two nodes that are known to be in one document
     */
    private static int compareInDocument(DomDocument doc, LocalSegment na, LocalSegment nb) {

        // Sequence ids decide order only while the document reports no structural change; after
        // that, the tree links are walked.
        if (doc.isStructureModified()) {
            return compareSiblingOrder(na, nb);
        } else {
            return compareSequenceIds(na, nb);
        }
    }


    /**
     * Compare two attributes of one element
     */
    private static int compareAttributes(DomElement owner, LocalSegment na, LocalSegment nb) {
        // Whichever of the two appears first in the owner's attribute list comes first. If neither
        // is found, sequence ids decide.
        for (DomAttr n = owner.getFirstAttributeNode(); n != null; n = n.getNextAttributeNode()) {
            if (n.equals(na)) return -1;
            if (n.equals(nb)) return 1;
        }
        return compareSequenceIds(na, nb);
    }


    /**
     * Returns a negative number if na comes before nb in document order, a positive number if after, 0 if equal.
     */
    public static int compareDocumentOrder(LocalSegment na, LocalSegment nb) {
        if (na.equals(nb)) {
            return 0;
        }

        // A document node has no containing document of its own, hence the docb.equals(na) and
        // doca.equals(nb) tests below.
        DomDocument doca = na.getContainingDocument();
        DomDocument docb = nb.getContainingDocument();

        // Nodes outside any document are cast to DomBasicLibraryChild for the ancestry walk.
        if (doca == null) {
            //na is not inside a document
            if (docb == null) {
                //nb is not inside a document either
                return compareByAncestry((DomBasicLibraryChild)na, (DomBasicLibraryChild)nb);
            } else if (docb.equals(na)) {
                //na is the document of nb
                return -1;
            } else {
                //compare based on ancestry, starting with the document of nb
                return compareByAncestry((DomBasicLibraryChild)na, docb);
            }
        } else {
            if (docb == null) {
                //na is inside a document, nb is not
                if (doca.equals(nb)) {
                    //nb is the document of na
                    return 1;
                } else {
                    //compare based on ancestry, starting with the document of na
                    return compareByAncestry(doca, (DomBasicLibraryChild)nb);
                }
            } else {
                //both nodes are inside a document
                if (!doca.equals(docb)) {
                    //different documents - compare based on ancestry
                    return compareByAncestry(doca, docb);
                } else if (na.getNodeType() == Node.ATTRIBUTE_NODE) {
                    //same document, na is an attribute
                    DomElement ownera = ((DomAttr)na).getOwnerElement();

                    // Attributes without an owner sort after owned ones; two ownerless ones fall
                    // back to sequence ids.
                    if (nb.getNodeType() == Node.ATTRIBUTE_NODE) {
                        //both attributes
                        DomElement ownerb = ((DomAttr)nb).getOwnerElement();
                        if (ownera == null) {
                            if (ownerb == null) {
                                return compareSequenceIds(na, nb);
                            } else {
                                //attributes with an owner come first
                                return 1;
                            }
                        } else if (ownerb == null) {
                            //attributes with an owner come first
                            return -1;
                        } else if (ownerb.equals(ownera)) {
                            //same owner
                            return compareAttributes(ownera, na, nb);
                        } else {
                            //different owner nodes
                            return compareInDocument(doca, ownera, ownerb);
                        }
                    } else {
                        //na is attribute, nb is not
                        if (ownera == null || ownera.equals(nb)) {
                            //owner always before its children/attributes
                            return 1;
                        } else {
                            //either owner or some other node preceedes nb
                            return compareInDocument(doca, ownera, nb);
                        }
                    }
                } else if (nb.getNodeType() == Node.ATTRIBUTE_NODE) {
                    //na is not an attribute, nb is
                    DomElement ownerb = ((DomAttr)nb).getOwnerElement();
                    // Other attributes are placed by their owner element, and an attribute sorts
                    // after its owner.
                    if (ownerb == null || ownerb.equals(na)) {
                        //owner always before its children/attributes
                        return -1;
                    } else {
                        //either owner or some other node preceedes na
                        return compareInDocument(doca, na, ownerb);
                    }
                } else {
                    //neither node is an attribute, both nodes in same document
                    return compareInDocument(doca, na, nb);
                }
            }
        }
    }
}
