/*
 * Provides an updating function that takes a path string and a document node and records a pending
 * put modification against the query's context library. When applied, the modification rejects a
 * second put to the same path within one application, resolves or creates the directory part of
 * the path as libraries, imports a deep copy of the document under the file name, and replaces any
 * existing child of that name.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_5_13.ItemValue;
import com.minetra.xquery.EmptySequenceExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.ExprContext;
import com.minetra.xquery.functions.AbstractNonUpdatingFunctionBase;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

/**
 * Extension function that stores a document at a path.
 *
 */
public class PutFn extends AbstractNonUpdatingFunctionBase {

    static class PutModification extends Modification {
        /**
         * Not final: apply replaces it with the library resolved from the path's directory part,
         * so getTargets returns that library once apply has run.
         */
        private DomLibrary parentLibrary;
        private final String path;
        private final DomDocument doc;
        private final XQueryStackTraceElement info;

        PutModification(final XQueryStackTraceElement info, final DomLibrary parent, final String path, final DomDocument doc) {
            this.info = info;
            parentLibrary = parent;
            this.path = path;
            this.doc = doc;
        }

        @Override
        public Collection<? extends DomNode> getTargets() {
            return Collections.singleton(parentLibrary);
        }

        @Override
        public void apply(final PendingUpdates.UpdateState modState) {
            // Paths are compared as plain strings, so 'a/doc' and './a/doc' are not seen as the
            // same place.
            if (modState.addPathOnce(path)) {
                throw new MinetraXQueryErrorException(info, "XUDY0031", "Duplicate put of document at " + path);
            }
            // Example: '/a/b/doc.xml' gives index 4, directory '/a/b/' resolved from the root with
            // a and b created if missing, and file name 'doc.xml'; a path without a slash stores
            // into the starting library.
            final int slashIndex = path.lastIndexOf("/");
            String filename;
            if (slashIndex != -1) {
                // keep the trailing slash so that a leading "/" still selects the root library
                parentLibrary = CreateLibraryFn.getOrCreateLibrary(parentLibrary, path.substring(0, slashIndex + 1), true, info);
                filename = path.substring(slashIndex + 1);
            } else {
                filename = path;
            }
            // Looked up before the import so a same-named child is replaced in place rather than
            // added beside it.
            final DomLibraryChild oldChild = parentLibrary.findChild(filename);
            // The stored document is a deep import, not the argument node itself.
            final DomDocument importedDocument = (DomDocument) parentLibrary.importNode(doc, true);
            importedDocument.setName(filename);
            if (oldChild != null) {
                parentLibrary.replaceChildNode((Node) importedDocument, (Node) oldChild);
            } else {
                parentLibrary.appendChild(importedDocument);
            }
        }

        @Override
        public boolean requiresLock() {
            return false;
        }

        @Override
        public boolean isUpdating() {
            return true;
        }

        @Override
        int getSortOrder() {
            // Highest priority, so puts run after lower-order modifications such as insertions in
            // the sorted list.
            return ORDER_6;
        }
    }

    /**
     * Arguments: an atomic path value and a document node.
     */
    private static final SequenceType[] signature = new SequenceType[]{SequenceType.ATOMIC_318, SequenceType.nodeType((short) Node.DOCUMENT_NODE, (short) 0)};

    @Override
    public SequenceType[] getArgumentTypes(final int argcount) {
        return signature;
    }

    @Override
    public ResultSequence invoke(final ExprInfo eInfo, final ExprContext context, final boolean docOrder, final ResultSequence[] params) {
        // The path is read as a string and resolved only when the modification is applied.
        final String uri = params[0].nextItem().asString();
        final ItemValue content = params[1].nextItem();
        final DomDocument docContent = (DomDocument) content.getNode();
        // Relative paths resolve from the context library captured at call time.
        final DomLibrary from = context.getContextLibrary();

        context.addModification(new PutModification(eInfo, from, uri, docContent), eInfo);

        return new EmptySequenceExpr(eInfo, context);
    }

    /**
     * This expression is always updating
     */
    @Override
    public boolean isUpdating() {
        return true;
    }

    @Override
    public boolean acceptsArgCount(final int argcount) {
        return argcount == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.EMPTY_SEQUENCE;
    }

}
