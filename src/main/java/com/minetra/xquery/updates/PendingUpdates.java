/*
 * Applies a list of pending modifications in one pass: the list is sorted by priority, every
 * target node is checked against an optional set of allowed documents, each modification is
 * applied to a shared UpdateState, and the state is then checked for conflicts such as duplicate
 * attribute inserts or a document left with two document elements. In lax and strict revalidation
 * modes the touched documents that were schema validated are revalidated afterwards, and a failure
 * becomes XQDY0027.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.Revalidator;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * This is a helper class to apply updates
 *
 */
public abstract class PendingUpdates {
    private PendingUpdates() {
        // Private constructor for this utility class
    }

    /**
     * Applies the modifications to the tree and then validates the state.
     *
     * @param info Stack trace info
     * @param list Modifications to apply
     * @param revalidate Revalidation mode to use (skip, lax or strict)
     * @param allowedDocs Set of documents that may be modified, or null for no restriction
     */
    public static void applyUpdates(final XQueryStackTraceElement info, final List<Modification> list, final MinetraXQueryCompilerIf.RevalidationMode revalidate, final Set<DomDocument> allowedDocs) {
        // Sorts the caller's list in place; Collections.sort is stable, so equal priorities keep
        // their recorded order.
        Collections.sort(list);

        // One state object is shared by all modifications of this call, so duplicates across
        // different modifications are detected.
        final UpdateState modState = new UpdateState();

        // Every target is checked before any modification is applied, so an XUDY0014 error
        // leaves the tree unchanged.
        for (final Modification mod : list) {
            for (final DomNode node : mod.getTargets()) {
                checkAllowedNode(info, node, allowedDocs);
            }
        }

        switch (revalidate) {
            case REVALIDATE_LAX:
            case REVALIDATE_STRICT:
                // We want to assemble the list of nodes to revalidate after first calling all
                // checks on the update list.
                final HashSet<DomDocument> docs = new HashSet<DomDocument>();
                for (final Modification mod : list) {
                    mod.apply(modState);
                    // Targets are read after apply, so a modification that changes its target
                    // while applying reports the new one here.
                    for (final DomNode node : mod.getTargets()) {
                        final DomDocument doc = node.getOwnerDomDocument();
                        // Only documents with a schema model that were already schema-validated
                        // are revalidated.
                        if (doc != null && doc.getSchemaModel() != null && doc.isSchemaValidated()) {
                            docs.add(doc);
                        }
                    }
                }
                // Structural checks run before revalidation, so conflicts are reported as XUDY0021
                // rather than as schema errors.
                validateModState(info, modState);
                for (final DomDocument doc : docs) {
                    // A null result means success; any other value is the failure message.
                    final String errorMessage = Revalidator.revalidate(null, doc,
                            revalidate == MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_STRICT);
                    if (errorMessage != null) {
                        throw new MinetraXQueryErrorException(info, "XQDY0027", "Revalidation of the document " + doc.getFullPath() + " after modification failed: " + errorMessage);
                    }
                }
                break;
            case REVALIDATE_SKIP:
                for (final Modification mod : list) {
                    mod.apply(modState);
                }
                validateModState(info, modState);
        	break;
        default:
            break;
        }

    }

    private static void validateModState(final XQueryStackTraceElement info, final UpdateState modState) {
        // Any node left under ATTRIBUTE_INSERT is treated as a conflict.
        if (!modState.getNodes(UpdateState.ATTRIBUTE_INSERT).isEmpty()) {
            throw new MinetraXQueryErrorException(info, "XUDY0021", "Invalid update operations, duplicate attribute insertion");
        }
        // Each registered document may have at most one element child; e.g. children comment,
        // element, element fail at the second element, while other node kinds never count.
        for (final DomNode node : modState.getNodes(UpdateState.DOCUMENT_CHILD)) {
            boolean hadRootNode = false;
            for (final DomNode child : ((DomDocument) node).getChildren()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    if (hadRootNode) {
                        throw new MinetraXQueryErrorException(info, "XUDY0021", "Update operation resulted in document with more than one document element");
                    }
                    hadRootNode = true;
                }
            }
        }

    }

    private static void checkAllowedNode(final XQueryStackTraceElement info, final DomNode node, final Set<DomDocument> allowedDocs) {
        // A null set means no restriction; a non-null empty set rejects every node.
        if (allowedDocs != null && !allowedDocs.contains(node.getOwnerDomDocument())) {
            throw new MinetraXQueryErrorException(info, "XUDY0014",
                    "In a transform expression, it is a dynamic error if the modify clause modifies any node that was not created by the copy clause.");
        }
    }

    /**
     * Bookkeeping for one application: five lazily created node sets indexed by the constants
     * below, plus a lazily created set of paths already stored.
     */
    static class UpdateState {
        static final int DELETE = 0;
        static final int REPLACE = 1;
        static final int RENAME = 2;
        static final int ATTRIBUTE_INSERT = 3;
        static final int DOCUMENT_CHILD = 4;

        /**
         * Indexed by DELETE through DOCUMENT_CHILD; an index outside 0 to 4 throws
         * ArrayIndexOutOfBoundsException.
         */
        private final HashSet<DomNode>[] nodesByType = new HashSet[5];
        private HashSet<String> pathSet;

        /**
         * Returns true when the node was already in the set, i.e. a duplicate; the first call for
         * a node returns false.
         */
        boolean addNodeOnce(final int type, final DomNode node) {
            return !getNodes(type).add(node);
        }

        boolean removeNode(final int type, final DomNode node) {
            return getNodes(type).remove(node);
        }

        private HashSet<DomNode> getNodes(final int type) {
            if (nodesByType[type] == null) {
                nodesByType[type] = new HashSet<DomNode>();
            }
            return nodesByType[type];
        }

        /**
         * Same inverted result as addNodeOnce: true means the path was seen before, which the put
         * modification reports as XUDY0031.
         */
        public boolean addPathOnce(final String path) {
            if (pathSet == null) {
                pathSet = new HashSet<String>();
            }
            return !pathSet.add(path);
        }

    }
}
