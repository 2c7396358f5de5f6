/*
 * Evaluates a delete expression by collecting every node its target yields and recording one
 * pending delete modification for them; nothing is removed until the pending updates are applied,
 * and the expression itself yields the empty sequence.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomNode;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.QueryContext2;

import java.util.ArrayList;

/**
 * Represents the delete expression: "delete nodes ... "
 *
 */
public class DeleteExpr extends UnaryExpr {

    /**
     * @param info Stack trace info
     * @param target expression to select node(s) to delete
     */
    public DeleteExpr(final ExprInfo info, final XQueryExpr target) {
        super(info, target);
    }

    @Override
    public ResultSequence evaluate(final QueryContext2 context, final boolean docOrder) {
        // Any number of nodes is accepted, including none; a non-node item fails with XUTY0007.
        final ResultSequence res = expr.evaluate(context, docOrder)
                .checkTypeWithCode(exprInfo, "Target for delete expression", new Object[0], SequenceType.NODE_STAR, false, "XUTY0007");
        final ArrayList<DomNode> nodes = new ArrayList<DomNode>();
        XQueryValue iVal = res.nextItem();
        while (iVal != null) {
            nodes.add(iVal.getDomNode());
            iVal = res.nextItem();
        }
        // One modification is recorded even when the node list is empty.
        context.addModification(new DeleteNodes.DeleteModification(nodes), exprInfo);
        return new EmptyResult(exprInfo, context);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.EMPTY_SEQUENCE;
    }

    @Override
    public String getElementName() {
        return "delete";
    }

}
