package com.minetra.dom;

import com.minetra.core.VersionContext;
import com.minetra.util.BaseIterator;
import com.minetra.util.ComparableRange;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.NoSuchElementException;

/**
 * Static helpers for references that can differ per version: a reference is either a plain node, a
 * VersionEntryList keyed by version number, or a DeletedVersion root.
 */
public final class VersionedRefs {
    
    private VersionedRefs() {
        
    }
    /**
     * Resolves a reference to a DomNode. If the reference is a version entry list, the entry
     * for the provided VersionContext is resolved. A reference resolving to a version root
     * yields the owner root of the reference instead.
     */
    static DomNode resolveRef(DomNode ref, VersionContext versionContext) {
        // A DeletedVersion here can only come out of a list, since a root passed in directly is
        // already mapped. It is replaced by the owner root of the reference.
        DomNode refFromVersionList = resolveVersionRef(ref, versionContext);
        if (refFromVersionList instanceof DeletedVersion) {
            return ref.getOwnerRoot();
        } else {
            return refFromVersionList;
        }
    }
    /**
     * Resolves a reference to either a DomNode or DeletedVersion. If the reference is a
     * version entry list, the entry for the provided VersionContext is resolved.
     */
    static DomNode resolveVersionRef(DomNode ref, VersionContext versionContext) {
        DomNode result = ref;
        if (ref instanceof VersionEntryList) {
            VersionEntryList nvl = (VersionEntryList) ref;
            result = nvl.resolve(versionContext);
        } else if (ref instanceof DeletedVersion) {
            DeletedVersion dver = (DeletedVersion) ref;
            result = dver.getOwnerRoot();
        }
        return result;
    }
    /**
     * Returns the previous sibling of the provided node.
     * Warning: this method assumes that the provided node has the correct parent pointer. Otherwise,
     * the correct previous sibling might not be returned.
     */
    static DomNode previousSibling(DomNode node) {
        // Linear scan from the parent's first child. Returns null when node is the first child or
        // is not found among the parent's children.
        DomNode parent = node.getParentNode();
        DomNode sibling = parent.getFirstChild();
        while (sibling!=null) {
            DomNode nextSibling = sibling.getNextSibling();
            if (node.equals(nextSibling)) {
                return sibling;
            }
            sibling = nextSibling;
        }
        return null;
    }
    /**
     * Updates a versioned reference so that it points to the target from the given version on. If the
     * current reference is already a version entry list, its last entry is replaced when it belongs to
     * the new version, otherwise a new entry is added. Any other reference is turned into a new list
     * holding the old reference for the originator's first version and the target for the new version.
     * @param originator The owner of the reference; its first version id is used for the old reference.
     * @param currentRef This can be either a plain node reference, or it can be a nodelist.
     * @param target This is the target node to which the node reference is to be set. A document is
     * replaced by its root in the new version.
     * @param newVersionId This is the version identifier of the version that is the first to have this node reference.
     * @param ignoreCurrentNull If true and currentRef==null, the target is returned as is.
     * @return The reference which should be assigned back to the owner.
     */
    static DomNode updateRef(DomNode originator, DomNode currentRef, DomNode target, int newVersionId, boolean ignoreCurrentNull) {
        DomNode newTarget = target;
        // A document is never stored as a target; its root as seen in newVersionId is stored
        // instead.
        if (target!=null && target.getNodeType()==org.w3c.dom.Node.DOCUMENT_NODE) {
            newTarget = ((DomDocument) target.inVersion(new VersionContext(newVersionId))).getDocumentRoot();
        }
        DomNode newRef;
        // Without ignoreCurrentNull, a null current reference is still recorded as the old entry,
        // so earlier versions keep resolving to null.
        if (ignoreCurrentNull && currentRef==null) {
            newRef = newTarget;
        } else if (currentRef instanceof VersionEntryList) {
            VersionEntryList current = (VersionEntryList) currentRef;
            VersionEntry lastEntry = current.getLastEntry();
            // Repeated updates within one version overwrite the tail entry instead of appending,
            // leaving a single tail entry for that version.
            if (lastEntry.getVersionNumber()==newVersionId) {
                lastEntry.setTarget(newTarget);
            } else {
                current.addEntry(newVersionId, newTarget);
            }
            newRef = currentRef;
        } else {
            // The old reference is dated from the originator's first version, so every version
            // before newVersionId still resolves to it. Example: originator first seen in version
            // 3, update in version 7 gives entries {3: old, 7: target}.
            VersionEntryList nvl = VersionEntryList.create(originator.getOwnerRoot());
            nvl.addEntry(getFirstVersionId(originator), currentRef);
            nvl.addEntry(newVersionId, newTarget);
            newRef = nvl;
        }
        return newRef;
    }
    /**
     * If the reference points to a VersionEntryList whose last version is the provided versionId, 
     * that version is removed from it. Otherwise the reference is returned unchanged.
     * @return The reference node with the update reflecting removal of the version. If the nodelist references contain
     * no more versions due to this removal, then null is returned.
     */
    static DomNode pruneVersion(DomNode currentRef, int versionId) {
        DomNode newRef = currentRef;
        if (currentRef instanceof VersionEntryList) { 
            VersionEntryList mcl = (VersionEntryList) currentRef;
            // Only the last entry is examined; an earlier entry for versionId stays in place.
            // Expects a non-empty list.
            VersionEntry lastEntry = mcl.getEntry(mcl.getEntryCount()-1);
            if (lastEntry.getVersionNumber()==versionId) {
                // A non-list reference is returned unchanged here, because removeVersion is
                // reached only for lists.
                newRef = removeVersion(currentRef, versionId);
            }
        }
        return newRef;
    }
    /**
     * If the reference points to a VersionEntryList whose last entry corresponds to the provided versionId,
     * that entry is removed. If no entries remain, the nodelist is disposed and null is returned; if one entry
     * remains, the nodelist is disposed and the target of that entry is returned.
     * A reference that is not a VersionEntryList yields null.
     * @return The reference node with the update reflecting removal of the version.
     */
    static DomNode removeVersion(DomNode currentRef, int versionId) {
        DomNode newRef;
        if (currentRef==null) {
            newRef = null;
        } else if (currentRef instanceof VersionEntryList) {
            VersionEntryList mcl = (VersionEntryList) currentRef;
            VersionEntry lastEntry = mcl.getEntry(mcl.getEntryCount()-1); 
            if (lastEntry.getVersionNumber()==versionId) {
                mcl.removeLastEntry();
                // A list left with one entry collapses back to a plain reference; no list is kept
                // for a single version.
                if (mcl.getEntryCount()==0) {
                    mcl.dispose();
                    newRef = null;
                } else if (mcl.getEntryCount()==1) {
                    // The target is read before dispose so it survives the list.
                    newRef = mcl.getEntry(0).getTarget();
                    mcl.dispose();
                } else {
                    newRef = currentRef;
                }
            } else {
                newRef = currentRef;
            }
        } else {
            // A plain reference is dropped to null, unlike in pruneVersion.
            newRef = null;
        }
        return newRef;
    }
    /**
     * Consistency check: each top-level child of every version root must point back to that root,
     * and each descendant's parentNode must match the tree walk. The first mismatch throws
     * IllegalStateException.
     */
    public static void checkDocument(DomDocument document) {
        for (DeletedVersion versionRoot : document.getVersionRoots()) {
            checkVersionRoot(versionRoot);
        }
    }
    private static void assertTrue(boolean b) {
        assertTrue(null, b);
    }
    /**
     * A failed check throws IllegalStateException; msg may be null.
     */
    private static void assertTrue(String msg, boolean b) {
        if (!b) {
            fail(msg);
        }
    }
    private static void fail(String msg) {
        throw new IllegalStateException(msg);
    }
    /**
     * Compares two documents
     * @param ignoreRefCount If true, all tests requiring equal reference count are omitted,
     * if false they are also checked.
     */
    public static void compareDocuments(DomDocument doc1, DomDocument doc2, boolean ignoreRefCount) {
        // Version roots are paired by index, so both documents must list them in the same order.
        assertTrue(doc1.getVersionRoots().getSize()==doc2.getVersionRoots().getSize());
        for (int i = 0; i < doc1.getVersionRoots().getSize(); i++) {
            DeletedVersion root1 = doc1.getVersionRoots().get(i);
            DeletedVersion root2 = doc2.getVersionRoots().get(i);
            compareVersionRoots(root1, root2, ignoreRefCount);
        }
    }
    private static void compareVersionRoots(DeletedVersion root1,
            DeletedVersion root2, boolean ignoreRefCount) {
        assertTrue(root1.getVersionNumber()==root2.getVersionNumber());
        DomNode node1 = root1.firstChild();
        DomNode node2 = root2.firstChild();
        // Each root must have at least one child, since node1 is used before the null test. The
        // loop ends on the first document's child count; the second must have at least as many.
        while (true) {
            compareNodes(root1, node1, root2, node2, ignoreRefCount);
            node1 = node1.getNextSibling();
            node2 = node2.getNextSibling();
            if (node1==null) {
                break;
            }
        }
    }
    private static void compareNodes(DomNode parent1, DomNode node1,
            DomNode parent2, DomNode node2, boolean ignoreRefCount) {
        if (node1 instanceof DomElement) {
            assertTrue(((DomElement) node1).getQName().equals(((DomElement) node2).getQName()));
            DomNode nvl1 = node1.getNextSibling();
            DomNode nvl2 = node2.getNextSibling();
            // A list on one side may match a plain reference on the other only when the list holds
            // a single entry.
            if (nvl1!=null && nvl1.isVersionList()) {
                assertTrue(nvl2.isVersionList() || ((VersionEntryList) nvl1).getEntryCount()==1);
                if (nvl2.isVersionList()) {
                    assertTrue(((VersionEntryList) nvl1).getEntryCount()==((VersionEntryList) nvl2).getEntryCount());
                    assertTrue(ignoreRefCount || ((VersionEntryList) nvl1).getReferenceCount()==((VersionEntryList) nvl2).getReferenceCount());
                }
            }
            DomNode nnvl1 = node1.getParents();
            DomNode nnvl2 = node2.getParents();
            if (nnvl1!=null && nnvl1.isVersionList()) {
                assertTrue(nnvl2.isVersionList() || ((VersionEntryList) nnvl1).getEntryCount()==1);
                if (nnvl2.isVersionList()) {
                    assertTrue(((VersionEntryList) nnvl1).getEntryCount()==((VersionEntryList) nnvl2).getEntryCount());
                    VersionEntryList nvl1_ = (VersionEntryList) nnvl1;
                    VersionEntryList nvl2_ = (VersionEntryList) nnvl2; 
                    // Private lists are compared only by privacy; reference counts are checked for
                    // shared lists.
                    if (ignoreRefCount==false) {
                        if (nvl1_.isPrivate()) {
                            assertTrue(nvl2_.isPrivate());
                        } else {
                            assertTrue("NVL of "+node1.getNodeName()+" differs :"+nnvl1+" vs "+nnvl2,
                                    nvl1_.getReferenceCount()==nvl2_.getReferenceCount());
                        }
                    }
                }
            }
        } else if (node1 instanceof DomText) {
            String data1 = ((DomText) node1).getData();
            String data2 = ((DomText) node2).getData();
            assertTrue(data1.equals(data2));
        }
        // Children are walked in step; only the first document's child count ends the loop.
        DomNode child2 = node2.getFirstChild();
        DomNode child1 = node1.getFirstChild();
        while (child1!=null) {
            compareNodes(node1, child1, node2, child2, ignoreRefCount);
            child1 = child1.getNextSibling();
            child2 = child2.getNextSibling();
        }
    }
    private static void checkVersionRoot(DeletedVersion versionRoot) {
        // The root must have at least one child. A parent list is reduced to its sole target
        // before it is compared with this root.
        DomNode child = versionRoot.firstChild(); 
        while (true) {
            DomNode parent = child.getParents();
            if (parent instanceof VersionEntryList) {
                parent = ((VersionEntryList) parent).getSoleTarget();
            }
            assertTrue(parent.equals(versionRoot));
            checkParentLinks(versionRoot, child);
            child = child.getNextSibling();
            if (child==null) {
                break;
            }
        }
    }
    private static void checkParentLinks(DomNode parent, DomNode child) {
        // Top-level children are exempt here because their link to the version root is checked
        // through getParents in checkVersionRoot.
        if (!(parent instanceof DeletedVersion) && !parent.equals(child.getParentNode())) {
            fail("expected parent: "+parent+" instead of "+child.getParentNode());
        }
        parent = child;
        DomNode ref = child.getFirstChild();
        while (true) {
            if (ref==null) {
                break;
            }
            checkParentLinks(parent, ref);
            ref = ref.getNextSibling();
        }
    }
    /**
     * Number of versioned targets: null gives 0, a plain reference 1, a list its entry count.
     */
    public static int getRefCount(DomNode ref) {
        if (ref==null) {
            return 0;
        } else if (ref instanceof VersionEntryList) {
            return((VersionEntryList) ref).getEntryCount();
        } else {
            return 1;
        }
    }
    /**
     * Walks parent references up to a version root, following each list's first target. A document
     * yields its root's version number.
     */
    public static int getFirstVersionId(DomNode node) {
        if (node instanceof DomDocument) {
            DomDocument document = (DomDocument) node;
            return document.getDocumentRoot().getVersionNumber();
        }
        DomNode par = node.getParents();
        DeletedVersion dver;
        while (true) {
            if (par==null || par instanceof DeletedVersion) {
                dver = (DeletedVersion) par;
                break;
            } else if (par instanceof VersionEntryList) {
                VersionEntryList nvl = (VersionEntryList) par;
                par = nvl.getFirstTarget();
            } else if (par instanceof DomElement) {
                DomElement ele = (DomElement) par;
                par = ele.getParents();
            } else if (par instanceof DomEntityReference) {
                DomEntityReference eref = (DomEntityReference) par;
                par = eref.getParents();
            } else {
                // Any node kind other than those above throws IllegalStateException.
                throw new IllegalStateException();
            }
        }
        int versionId = dver.getVersionNumber();
        return versionId;
    }
    /**
     * Same walk as getFirstVersionId but following each list's last target. Here a null parent is
     * not a stopping point and throws IllegalStateException.
     */
    public static int getLastVersionId(DomNode node) {
        if (node instanceof DomDocument) {
            DomDocument document = (DomDocument) node;
            return document.getDocumentRoot().getVersionNumber();
        }
        DomNode par = node.getParents();
        DomNode child;
        while (true) {
            if (par instanceof DeletedVersion) {
                child = (DeletedVersion) par;
                break;
            } else if (par instanceof VersionEntryList) {
                VersionEntryList nvl = (VersionEntryList) par;
                par = nvl.getLastTarget();
            } else if (par instanceof DomElement) {
                DomElement ele = (DomElement) par;
                par = ele.getParents();
            } else if (par instanceof DomEntityReference) {
                DomEntityReference eref = (DomEntityReference) par;
                par = eref.getParents();
            } else {
                throw new IllegalStateException();
            }
        }
        DeletedVersion lastRoot = (DeletedVersion) child;
        int versionId = lastRoot.getVersionNumber();
        return versionId;
    }
    /**
     * Follows the parent references of the node up to its version roots and returns the node
     * as seen in each version whose root matches the date range (and is visible, if requested).
     */
    public static IterableIterator<DomNode> iterateByDate(final DomNode originalNode, ComparableRange<Date> dateRange, final boolean visibleOnly) {
        final Deque<DomNode> stack = new ArrayDeque<DomNode>();
        stack.push(originalNode);
        final ComparableRange<Date> dateRangePrime;
        if (dateRange==null) {
            // With no range, a degenerate range at the largest representable date is used.
            dateRangePrime = new ComparableRange<Date>(new Date(Long.MAX_VALUE), new Date(Long.MAX_VALUE));
        } else {
            dateRangePrime = dateRange;
        }
        return new BaseIterator() {
            private DomNode pending;
            @Override
            public boolean hasNext() {
                // Fetches ahead into pending, so a following nextNode returns that node instead of
                // advancing again.
                if (this.pending!=null) {
                    return true;
                }
                this.pending = findNext();
                return this.pending!=null;
            }
            public DomNode nextNode() {
                if (this.pending==null) {
                    DomNode next = findNext();
                    if (next!=null) {
                        return next;
                    } else {
                        throw new NoSuchElementException();
                    }
                } else {
                    DomNode copy = this.pending;
                    this.pending = null;
                    return copy;
                }
            }
            private DomNode findNext() {
                boolean found = false;
                DomNode result = null;
                while (!found) {
                    if (stack.isEmpty()) {
                        result = null;
                        found = true;
                    } else {
                        // Depth-first walk over parent references; a list pushes all its targets.
                        // Nothing marks visited nodes, so a root reached along two paths is
                        // returned twice.
                        DomNode node = stack.pop();
                        if (node instanceof DeletedVersion) {
                            DeletedVersion versionRoot = (DeletedVersion) node;
                            if (dateRangePrime.overlaps(versionRoot.getDate()) && isVisibleRoot(versionRoot)) {
                                int versionId = versionRoot.getVersionNumber();
                                // The result is the original node viewed in the matched version,
                                // not the root itself.
                                result = originalNode.inVersion(new VersionContext(versionId));
                                found = true;
                            }
                        } else {
                            DomNode parents = node.getParents();
                            if (parents instanceof VersionEntryList) {
                                VersionEntryList nvl = (VersionEntryList) parents;
                                for (DomNode parent : nvl.getTargets()) {
                                    stack.push(parent);
                                }
                            } else if (parents!=null) {
                                stack.push(parents);
                            }
                        }                            
                    }
                }
                return result;
            }
            private boolean isVisibleRoot(DeletedVersion versionRoot) {
                if (visibleOnly) {
                    return versionRoot.isVisible();
                } else {
                    return true;
                }
            }
            @Override
            public Object next() {
                return nextNode();
            }
        };
    }
}
