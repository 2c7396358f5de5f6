/*
 * Applies a batch of queued update modifications to the tree and then checks the result. The entry
 * point sorts the list and rejects the whole batch if any affected node lies outside the allowed
 * documents. It then applies each modification against one shared ModificationState and checks
 * that state for leftover attribute conflicts and for documents with more than one document
 * element. In lax or strict revalidation mode, it also collects library-owned documents flagged as
 * modified after validation and validates each one once the checks pass.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ValidateExpr;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers only; the class is abstract and has a private constructor, so it cannot be
 * instantiated from outside.
 */
public abstract class ModificationTracker {
    private ModificationTracker() {
        // private ctor to prevent instantiation
    }

    /**
     * Checks every affected node against allowedDocs, then applies queued modifications in sorted
     * order, then checks the collected state, then revalidates when asked. A null allowedDocs
     * allows any document.
     */
    public static void applyModifications(XQueryStackTraceElement info, List<Modification> modifications, MinetraXQueryCompilerIf.RevalidationMode revalidate, Set<DomDocument> allowedDocs) {
        // Collections.sort uses the natural ordering of Modification and reorders the caller's
        // list in place, so that list must be mutable.
        Collections.sort(modifications);
        ModificationState modState = new ModificationState();

        // Every affected node is checked before any modification is applied, so an XUDY0014 error
        // leaves the tree unchanged.
        for (Modification mod : modifications) {
            for (DomNode node : mod.getAffectedNodes()) {
                checkMayModify(info, node, allowedDocs);
            }
        }

        switch (revalidate) {
        case REVALIDATE_LAX:
        case REVALIDATE_STRICT: {
            // A set is used so that a document touched by several modifications is validated only
            // once.
            HashSet<DomDocument> docs = new HashSet<DomDocument>();
            for (Modification mod : modifications) {
                mod.apply(modState);
                for (DomNode node : mod.getAffectedNodes()) {
                    // The owner document is read after apply, so it reflects where each affected
                    // node ended up.
                    DomDocument doc = node.getOwnerDomDocument();
                    // Documents with no owning library, or not flagged as modified after
                    // validation, are not revalidated.
                    if (doc != null && doc.getOwnerLibrary() != null) {
                        if (doc.getModifiedAfterValidation()) {
                            docs.add(doc);
                        }
                    }
                }
            }
            // State checks run before revalidation, so XUDY0021 errors are reported ahead of
            // XQDY0027 errors.
            checkModState(info, modState);
            for (DomDocument doc : docs) {
                // An ExprInfo is passed on only when info is one, otherwise null; strict
                // validation is requested only in REVALIDATE_STRICT mode.
                String errorMessage = ValidateExpr.validateDocument(info instanceof ExprInfo ? (ExprInfo) info : null, doc, revalidate == MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_STRICT);
                if (errorMessage != null) {
                    throw new MinetraXQueryErrorException(info, "XQDY0027", "Revalidation of the document " + doc.getFullPath() + " after modification failed: " + errorMessage);
                }
            }
            break;
        }
        case REVALIDATE_SKIP:
            for (Modification mod : modifications) {
                mod.apply(modState);
            }
            checkModState(info, modState);
            break;
        default:
            break;
        }
    }

    private static void checkModState(XQueryStackTraceElement info, ModificationState modState) {
        // Any node still in ATTRIBUTES_NEED_DELETION after all modifications have been applied is
        // reported as a duplicate attribute insertion.
        if (!modState.getSet(ModificationState.ATTRIBUTES_NEED_DELETION).isEmpty()) {
            throw new MinetraXQueryErrorException(info, "XUDY0021", "Invalid update operations, duplicate attribute insertion");
        }
        for (DomNode node : modState.getSet(ModificationState.DOCUMENTS_NEED_ROOT_CHECKING)) {
            // Only element children are counted. For example, children comment, element, element
            // raise the error at the second element, while a document with no element child
            // passes.
            boolean hadRootNode = false;
            for (DomNode child : ((DomDocument) node).getChildren()) {
                if (child.getNodeType() == DomNode.ELEMENT_NODE) {
                    if (hadRootNode) {
                        throw new MinetraXQueryErrorException(info, "XUDY0021", "Update operation resulted in document with more than one document element");
                    }
                    hadRootNode = true;
                }
            }
        }
    }

    private static void checkMayModify(XQueryStackTraceElement info, DomNode node, Set<DomDocument> allowedDocs) {
        // The lookup uses the node's owner document, so a node without one is looked up as null.
        if (allowedDocs != null && !allowedDocs.contains(node.getOwnerDomDocument())) {
            throw new MinetraXQueryErrorException(info, "XUDY0014", "In a transform expression, it is a dynamic error if the modify clause modifies any node that was not created by the copy clause.");
        }
    }

    @SuppressWarnings("unchecked")
    static class ModificationState {
        static final int RENAMED = 0;
        static final int REPLACED = 1;
        static final int REPLACED_VALUE = 2;
        static final int ATTRIBUTES_NEED_DELETION = 3;
        static final int DOCUMENTS_NEED_ROOT_CHECKING = 4;

        /**
         * One set per constant above, created on first use. Valid indexes are 0 to 4; any other
         * index throws ArrayIndexOutOfBoundsException.
         */
        private final HashSet<DomNode>[] nodes = new HashSet[5];
        private HashSet<String> writtenUris;

        /**
         * Returns true when the node was already registered under that type, which marks a repeat
         * change.
         */
        boolean registerChange(int type, DomNode node) {
            return !getSet(type).add(node);
        }

        /**
         * Returns true only if the node was present and has now been removed.
         */
        boolean registerRemoval(int type, DomNode node) {
            return getSet(type).remove(node);
        }

        private HashSet<DomNode> getSet(int type) {
            if (nodes[type] == null) {
                nodes[type] = new HashSet<DomNode>();
            }
            return nodes[type];
        }

        public boolean putUri(String path) {
            if (writtenUris == null) {
                writtenUris = new HashSet<String>();
            }
            // Returns true when the path had already been recorded.
            return !writtenUris.add(path);
        }

    }
}
