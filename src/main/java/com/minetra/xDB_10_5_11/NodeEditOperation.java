/*
 * Gives edit operations that carry a stored DOM node their shared storage handling, built on the
 * subclass's getNode. Deleting and renaming act on any node, while clearing, page counting, page
 * collecting and validating only do work when the node is a document type node with an internal
 * subset.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocumentType;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.namebase.Namebase;
import com.minetra.kernel.Page;
import com.minetra.util.ReportPrinter;

import org.w3c.dom.Node;

abstract class NodeEditOperation extends EditOperation {

    NodeEditOperation(final Page page, final int slot) {
        super(page, slot);
    }

    /**
     * Method to retrieve the node stored in this edit operation
     */
    abstract DomNode getNode();

    /**
     * Method to get a copy of the given node so that it can be added to the given document.
     */
    final DomNode copyNode(final DomDocument doc, final DomNode node) {
        // The result comes from the target document's copyNode, so callers insert that instead of
        // the node kept by the operation.
        return doc.copyNode(node);
    }

    @Override
    void delete() {
        final DomNode node = getNode();
        // The stored node is removed before EditOperation.delete removes the operation's own
        // persistent object.
        node.deleteNode();
        super.delete();
    }

    @Override
    void rename(final Namebase oldNamebase) {
        final DomNode node = getNode();
        node.changeNamebaseCodes(oldNamebase);
    }

    @Override
    void clearInternalSubset() {
        final DomNode node = getNode();
        if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
            final DomDocumentType docType = (DomDocumentType) node;
            docType.removeInternalSubset();
        }
    }

    @Override
    long storagePages() {
        final DomNode node = getNode();
        if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
            final DomDocumentType docType = (DomDocumentType) node;
            final DomSchemaDocument internalSubsetDoc = docType.getInternalSubsetDoc();
            if (internalSubsetDoc != null) {
                return internalSubsetDoc.getStoragePages();
            }
        }
        // Zero is returned for any other node type and for a document type without an internal
        // subset document.
        return 0;
    }

    @Override
    void collectPages(BasicPagesList dbPagesList) {
        final DomNode node = getNode();
        if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
            final DomDocumentType docType = (DomDocumentType) node;
            docType.markInternalSubsetPagesList(dbPagesList);
        }
    }

    @Override
    boolean validate(final ReportPrinter rp) {
        final DomNode node = getNode();
        // Nodes other than document types have nothing to check and count as valid.
        boolean result = true;
        if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
            final DomDocumentType docType = (DomDocumentType) node;
            result = docType.checkInternalSubsetOwnerPagesOwner(rp);
        }
        return result;
    }
}
