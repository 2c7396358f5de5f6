/*
 * Evaluates the target of a delete expression and requires it to be a sequence of nodes, raising
 * XUTY0007 otherwise. All target nodes are queued as one DeleteFn.DeleteUpdate, so nothing is
 * removed until the pending update list is applied. The expression itself yields an empty
 * sequence.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomNode;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.EmptySequenceExpr2;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

import java.util.ArrayList;

/**
 * subclass of UnaryExpr to represent the following updating expression.
 *
 * <pre>
 * "delete" ("nodes" | "node") TargetExpr
 * </pre>
 */
public class DeleteExpr extends UnaryExpr
{
	public DeleteExpr(ExprInfo info, XQueryExpr operand)
	{
		super(info, operand);
	}

	@Override
	public ResultSequence evaluate(XQueryContext context, boolean reverse)
	{
		ResultSequence res = operand.evaluate(context, reverse);
        res = res.validateType(info, "Target for delete expression", new Object[0], SequenceType.NODE_STAR, false, "XUTY0007");

		ArrayList<DomNode> nodes = new ArrayList<DomNode>();
        // The whole target sequence is drained here; an empty target still queues an update, just
        // with an empty node list.
        for (Item value = res.next(); value != null; value = res.next())
			nodes.add(value.getNode());

		context.addModification(new DeleteFn.DeleteUpdate(nodes), info);
		return new EmptySequenceExpr2(info, context);
	}

	@Override
	public SequenceType getSequenceType()
	{
		return SequenceType.EMPTY_SEQUENCE;
	}

	@Override
    public String getElementName()
	{
		return "delete";
	}
}
