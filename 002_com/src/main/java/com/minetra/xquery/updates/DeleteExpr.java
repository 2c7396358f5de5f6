package com.minetra.xquery.updates;

import com.minetra.dom.DomNode;
import com.minetra.xDB_10_5_13.ItemValue;
import com.minetra.xquery.EmptySequenceExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.ExprContext;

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
    public ResultSequence evaluate(final ExprContext context, final boolean docOrder) {
        // The target must be a sequence of nodes (XUTY0007). An empty sequence queues a
        // modification with an empty list.
        final ResultSequence res = operand.evaluate(context, docOrder)
                .checkType(exprInfo, "Target for delete expression", new Object[0], SequenceType.NODE_STAR, false, "XUTY0007");
        // Nodes are collected now; the deletion itself runs when the pending updates are applied.
        final ArrayList<DomNode> nodes = new ArrayList<DomNode>();
        ItemValue iVal = res.nextItem();
        while (iVal != null) {
            nodes.add(iVal.getNode());
            iVal = res.nextItem();
        }
        context.addModification(new DeleteFn.DeleteModification(nodes), exprInfo);
        return new EmptySequenceExpr(exprInfo, context);
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.EMPTY_SEQUENCE;
    }

    @Override
    public String getElementName() {
        return "delete";
    }

}
