/*
 * Provides a two-argument rename function and the RenameModification it queues, which RenameExpr
 * also uses. When applied, the modification chooses a renaming method by node kind. Elements and
 * attributes are renamed through their owner document, and documents and blobs get the QName's
 * string form as their name. Processing instructions take only the local name, and any other kind
 * raises XPTY0004. After renaming, the node is registered with the modification state, and a
 * repeated rename of the same node raises XUDY0015.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomProcessingInstruction;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.QNameValue;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

public class RenameFunction extends com.minetra.xquery.functions.ArgumentCheckedFunction {
    private final SequenceType[] signature = new SequenceType[]{SequenceType.NODE_ONE, SequenceType.atomicSingleType(MinetraXQueryValueIf.QNAME)};


    @Override
    public ResultSequence invoke(ExprInfo exprInfo, QueryContext2 queryContext, boolean reverseAxis, ResultSequence[] argResults) {
        DomNode target = argResults[0].nextItem().getDomNode();
        // No prefix scope is involved here, unlike RenameExpr, so no prefix is checked or bound.
        QNameValue qname = argResults[1].nextItem().resolveElementQName(null);
        queryContext.addModification(new RenameModification(exprInfo, target, qname), exprInfo);
        return new EmptyResult(exprInfo, queryContext);
    }

    @Override
    public boolean acceptsArgCount(int length) {
        return length == 2;
    }

    @Override
    public SequenceType getResultType() {
        // updating function
        return SequenceType.ITEM_STAR;
    }

    static class RenameModification extends Modification {
        private final DomNode node;
        private final QNameValue newName;
        /**
         * Source location attached to any error raised while applying.
         */
        private final XQueryStackTraceElement info;

        RenameModification(XQueryStackTraceElement info, DomNode node, QNameValue qname) {
            this.info = info;
            this.node = node;
            this.newName = qname;
        }

        @Override
        public Collection<? extends DomNode> getAffectedNodes() {
            return Collections.singleton(node);
        }

        @Override
        public void apply(ModificationTracker.ModificationState modState) {
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                case Node.ATTRIBUTE_NODE: {
                    DomDocument doc = node.getOwnerDomDocument();
                    doc.renameNode(node, newName.getURI(), newName.getQName());
                    break;
                }
                // Documents and blobs are cast to DomBasicLibraryChild and get newName.toString()
                // as their name, with no namespace check.
                case Node.DOCUMENT_NODE:
                case MinetraNodeIf.BLOB_NODE: {
                    ((DomBasicLibraryChild) node).setName(newName.toString());
                    break;
                }
                case Node.PROCESSING_INSTRUCTION_NODE: {
                    DomDocument doc = node.getOwnerDomDocument();
                    // Any non-empty URI is rejected with XUDY0025 before the owner document is
                    // touched, because a processing instruction is renamed by local name alone.
                    if (newName.getURI().length() != 0) {
                        throw new MinetraXQueryErrorException(info, "XUDY0025", "Cannot rename a processing instruction to a QName that has a URI part.");
                    }
                    doc.renameProcessingInstruction((DomProcessingInstruction) node, newName.getLocalName());
                    break;
                }
                default:
                    throw new MinetraXQueryErrorException(info, "XPTY0004", "Cannot rename a node of type " + node.getXQueryTypeName());
            }
            // Registration runs after the rename, and a true result from registerChange is treated
            // as a second rename of this node, raising XUDY0015.
            if (modState.registerChange(0, node)) {
                throw new MinetraXQueryErrorException(info, "XUDY0015", "Duplicate renaming of node " + node);
            }
        }

        @Override
        public boolean isDeleting() {
            return false;
        }

        @Override
        public boolean isUpdating() {
            return true;
        }

        @Override
        int getPriority() {
            return 0;
        }
    }

    @Override
    public SequenceType[] getSignatures(int arguments) {
        return signature;
    }

    @Override
    public boolean isUpdating() {
        return true;
    }

}
