/*
 * Evaluates an insert expression. The target operand must be exactly one node (XUTY0005
 * otherwise). The source operand is then evaluated with that node's document as the creation
 * document and normalized into a list of nodes. The position given to the constructor and the
 * collected nodes are queued as an InsertFn.InsertUpdate, which validates the anchor and does the
 * insertion when the pending list is applied.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.xDB_10_3_0.ElementConstructorExpr;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.EmptySequenceExpr2;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

import java.util.ArrayList;

/**
 * subclass of BinaryExpr, represents:
 * <pre>
 * "insert" ("node" | "nodes") SourceExpr InsertPosition TargetExpr.
 * </pre>
 */
public class InsertExpr extends BinaryExpr
{
    private final InsertFn.InsertionType insertionType;

	public InsertExpr(ExprInfo info, InsertFn.InsertionType type, XQueryExpr first, XQueryExpr second)
	{
		super(info, first, second);
        this.insertionType = type;
    }

	@Override
	public ResultSequence evaluate(XQueryContext context, boolean reverse)
	{
		// The target is evaluated before the source so that its owner document is known before any
		// source nodes are constructed.
		ResultSequence anchorRes = second.evaluate(context, reverse);
		anchorRes = anchorRes.validateType(info, "Target for insert expression", new Object[0], SequenceType.NODE_ONE, false, "XUTY0005");
		DomNode anchor = anchorRes.next().getNode();

        DomDocument ownerDocument = anchor.getOwnerDomDocument();
        DomDocument backup = context.getCreationDocument();

		final ArrayList<DomNode> nodes = new ArrayList<DomNode>();
        try
		{
            // Nodes built by the source expression are created in the anchor's document; the
            // finally block puts the previous creation document back even when evaluation throws.
            context.getStaticContext().setCreationDocument(ownerDocument);
			ResultSequence content = first.evaluate(context, reverse);
            // The normalizing sequence turns the evaluated content into DOM nodes for the anchor's
            // document, in sequence order.
            ElementConstructorExpr.ContentNormalizingSequence exprContentRes = new ElementConstructorExpr.ContentNormalizingSequence(context, content, ownerDocument, true);
            for (DomNode node = exprContentRes.next(); node != null; node = exprContentRes.next())
				nodes.add(node);
        }
        finally
		{
			context.getStaticContext().setCreationDocument(backup);
		}

        // for the rest, we just execute the InsertUpdate code as for an InsertFn call
		context.addModification(new InsertFn.InsertUpdate(info, insertionType, anchor, nodes, context.getPreserveTypes()), info);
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
		return "insert";
	}
}
