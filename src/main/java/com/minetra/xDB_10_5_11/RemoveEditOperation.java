/*
 * Records the removal of a DOM node as a stored edit operation that holds only the node's position
 * string. forNode captures that position, apply later resolves it in a target document and
 * detaches the node from its parent, and copy writes a new record with the same position into
 * another document.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.namebase.Namebase;
import com.minetra.kernel.Page;
import com.minetra.util.ReportPrinter;

public class RemoveEditOperation extends StringFieldBase {
    RemoveEditOperation(Page page, int slot) {
        super(page, slot);
    }

    public static RemoveEditOperation forNode(DomDocument doc, DomNode node) {
        return createStringValue(doc, TYPE_REMOVE, EditOperation.positionOf(node));
    }

    @Override
    public void apply(DomDocument document) {
        // The position is resolved against the document passed in, not the one the operation was
        // created in, so it must still name an existing node there.
        DomNode selectedNode = resolvePosition(getPosition(), document);
        DomNode parentNode = selectedNode.getParentNode();
        parentNode.removeChild(selectedNode);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("\n*********** Remove EditOperation *************");
        result.append("\nNode to be removed          : " + getPosition());
        result.append("\n**********************************************");
        return result.toString();
    }

    @Override
    EditOperation copy(DomDocument doc) {
        return createStringValue(doc, TYPE_REMOVE, getPosition());
    }

    @Override
    void rename(Namebase oldNamebase) {}

    @Override
    void clearInternalSubset() {}

    @Override
    long storagePages() {
        return 0L;
    }

    @Override
    void collectPages(BasicPagesList dbPagesList) {}

    @Override
    boolean validate(ReportPrinter printer) {
        return true;
    }
}
