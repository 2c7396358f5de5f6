/*
 * Implements an updating function that renames one node to a QName, and defines
 * RenameModification, which RenameExpr also queues. Applying it renames elements and attributes
 * through their owner document and renames processing instructions by local name only. It sets the
 * name of document nodes and one other listed node kind from the QName's string form. Any other
 * node kind raises XPTY0004. After a successful rename, the node is recorded under RENAMED, and
 * XUDY0015 is raised when that record reports a repeat.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomProcessingInstruction;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryQNameValue;

import java.util.Collection;
import java.util.Collections;

public class RenameToFn extends DeterministicTypeCheckedFunction {
    private final SequenceType[] signature = {
            SequenceType.NODE_ONE,
            SequenceType.atomicSingleType((short) 332)};

    @Override
    public XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered, XQueryResult[] args) {
        DomNode target = args[0].getNext().asNode();
        XQueryQNameValue qname = args[1].getNext().asQNameElement(null);

        context.addModification(new RenameModification(info, target, qname), info);
        return new EmptyResult(info, context);
    }

    @Override
    public boolean checkNargs(int argc) {
        return argc == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    static class RenameModification extends Modification {
        private final DomNode node;
        private final XQueryQNameValue qname;
        private final XQueryStackTraceElement info;

        RenameModification(XQueryStackTraceElement info, DomNode node, XQueryQNameValue qname) {
            this.info = info;
            this.node = node;
            this.qname = qname;
        }

        @Override
        public Collection<? extends DomNode> affectedNodes() {
            return Collections.singleton(node);
        }

        @Override
        public void apply(Modifier.ModificationState modState) {
            switch (node.getNodeType()) {
            case DomNode.ELEMENT_NODE:
            case DomNode.ATTRIBUTE_NODE:
                DomDocument doc = node.getOwnerDocument();
                // Elements and attributes share one path: the document renames the node using the
                // QName's namespace URI and its full qualified name.
                doc.renameNode(node, qname.getURI(), qname.getQName());
                break;
            case DomNode.PROCESSING_INSTRUCTION_NODE:
                doc = node.getOwnerDocument();
                // Only a QName with an empty URI is accepted here, and only its local part becomes
                // the new target name.
                if (qname.getURI().length() != 0) {
                    throw new MinetraXQueryErrorException(info, "XUDY0025", "Cannot rename a processing instruction to a QName that has a URI part.");
                }
                doc.renameProcessingInstruction((DomProcessingInstruction) node, qname.getLocalName());
                break;
            case DomNode.DOCUMENT_NODE:
            case 203:
                ((DomBasicLibraryChild) node).setName(qname.toString());
                break;
            default:
                throw new MinetraXQueryErrorException(info, "XPTY0004", "Cannot rename a node of type " + node.getXQueryTypeName());
            }
            // The record is made only after a rename succeeds; unsupported kinds and processing
            // instructions with a URI throw before reaching it.
            if (modState.put(Modifier.ModificationState.RENAMED, node)) {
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
        int getSortOrder() {
            return 0;
        }
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }

    @Override
    public boolean isUpdating() {
        return true;
    }
}
