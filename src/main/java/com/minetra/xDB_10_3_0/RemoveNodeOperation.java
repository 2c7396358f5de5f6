package com.minetra.xDB_10_3_0;

import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.kernel.Page;
import com.minetra.util.ReportPrinter;
import com.minetra.dom.namebase.Namebase;

/**
 * Represents an EditOperation for removing a node.
 */
public class RemoveNodeOperation extends StringNode {

    /**
     * @param     slotpage  page where the object is stored.
     * @param     slot      local slot of the object.
     */
    RemoveNodeOperation(Page slotpage, int slot) {
        super(slotpage, slot);
    }

    /**
     * The stored string is the select expression for the node. It is resolved again on every
     * execute.
     */
    public static RemoveNodeOperation create(DomDocument doc,
                                             DomNode node) {
        return create(doc, 1,
                EditOperation.toSelectString(node));
    }

    /**
     * Executes the remove EditOperation on the given document.
     *
     * @param     document the document for which the EditOperation will be executed.
     */
    @Override
    public void execute(DomDocument document) {

        // The node is looked up in the document passed in, not in the one the operation was
        // created with.
        DomNode selectedNode = selectNode(getStringValue(), document);
        DomNode parentNode = selectedNode.getParentNode();
        // removing the selected node
        parentNode.removeChild(selectedNode);
    }

    /**
     * Returns a string representation of the remove EditOperation.
     *
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("\n*********** Remove EditOperation *************");
        result.append("\nNode to be removed          : " + getStringValue());
        result.append("\n**********************************************");
        return result.toString();
    }

    @Override
    EditOperation createInverse(DomDocument doc) {
        // The new operation gets the same select string as this one.
        RemoveNodeOperation op = create(doc, 1,
                getStringValue());
        return op;
    }

    @Override
    void onNamebaseChanged(Namebase oldNamebase) {
    }

    @Override
    void clearPending() {
    }

    @Override
    void collectPages(BasicPagesList dbPagesList) {
    }

    @Override
    long getSizeHint() {
        return 0L;
    }

    @Override
    boolean isWritable(ReportPrinter pw) {
        return true;
    }


}
