/*
 * Evaluates a copy-modify-return expression. Each copy source that has a variable is evaluated to
 * exactly one node, deep-copied into a fresh temporary document, and bound to its variable in a
 * cloned context. The modify clause then runs against a new, empty modification list that is
 * swapped into the context, so its updates are collected apart from the enclosing query's. They
 * are applied at once, limited to the copy documents and without revalidation. Only after that
 * does the return clause run in the cloned context, so it sees the modified copies.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.Visitable;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ItemBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Represents the following XQUF expr:
 * "copy" "modify" "return"
 */
public class CopyModifyExpr extends XQueryExpr
{
	/**
	 * Sources are kept in declaration order and are all evaluated in the cloned context, so a
	 * later source can use the variable bound by an earlier one.
	 */
	private final List<CopySource> sources = new ArrayList<CopySource>(1);
	private XQueryExpr returnExpr;
	private XQueryExpr modifyExpr;

	public CopyModifyExpr(ExprInfo info)
	{
		super(info);
	}

	public void addCopySource(XQueryExpr source, Variable variable)
	{
		sources.add(new CopySource(source, variable));
	}

	public void setModifyExpr(XQueryExpr modifyExpr)
	{
		this.modifyExpr = modifyExpr;
	}

	public void setReturnExpr(XQueryExpr returnClause)
	{
		this.returnExpr = returnClause;
	}

	@Override
	public ResultSequence evaluate(XQueryContext context, boolean reverse)
	{
		// Variable bindings for the copies are set only on this clone, never on the caller's
		// context.
		final XQueryContext newContext = context.getVarClone();
		HashSet<DomDocument> targetDocs = new HashSet<DomDocument>(2);

		for (CopySource source : sources)
		{
			// A source without a variable is skipped entirely, and its expression is not
			// evaluated.
			if (source.variable != null)
			{
				// Every source gets its own temporary document, and these documents form the only
				// set of documents the modify clause may change.
				DomDocument targetDocument = context.getSession().getTemporaryDOMImplementation().createDocument();
				ResultSequence input = source.sourceExpr.evaluate(newContext, reverse);
				// Any source that does not yield exactly one node raises XUTY0013.
				input = input.validateType(source.sourceExpr.getInfo(), "input to copy expression", new Object[0], SequenceType.NODE_ONE, false, "XUTY0013");

				DomNode node = copySource(targetDocument, input);

				ItemBinding binding = new ItemBinding(node);
				newContext.setVar(source.variable, binding);
				targetDocs.add(targetDocument);
			}
		}

		List<PendingUpdate> list = new ArrayList<PendingUpdate>();
		try
		{
			// The first swap puts in the empty local list and returns the outer one; the second
			// swap in finally restores the outer list, even on error, and hands back the updates
			// the modify clause collected.
			list = context.swapModificationList(list);
			// The result is drained so that every updating subexpression runs and queues its
			// update.
			ResultSequence result = modifyExpr.evaluate(newContext, reverse);
			while (result.next() != null);
		}
		finally
		{
			list = context.swapModificationList(list);
		}
		// Passing the copy documents as the allowed set makes any update aimed at another document
		// fail with XUDY0014.
		PendingUpdateList.applyAll(info, list, MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_SKIP, targetDocs);

		return returnExpr.evaluate(newContext, reverse);
	}

	private DomNode copySource(DomDocument targetDocument, ResultSequence input)
	{
		final DomNode node = input.next().getNode();
		// A document source has its children imported one by one, so the temporary document itself
		// becomes the copy; any other node is deep-copied into the temporary document, and that
		// copy is returned.
		if (node.getNodeType() == Node.DOCUMENT_NODE)
		{
			for (DomNode childNode : node.getChildren())
			{
				DomNode importedNode = targetDocument.importNode(childNode, true);
				targetDocument.appendDocumentChild(importedNode);
			}
			return targetDocument;
		}
		else
			return targetDocument.copyNode(node, true, true);
	}

	@Override
    public SequenceType getSequenceType()
	{
		// The whole expression's type is the return clause's type, because the modify clause
		// produces no value.
		return returnExpr.getSequenceType();
	}

	private static final class CopySource implements Visitable
	{
		private final XQueryExpr sourceExpr;
		private final Variable variable;

		private CopySource(XQueryExpr source, Variable variable)
		{
			this.sourceExpr = source;
			this.variable = variable;
		}

		@Override
		public void accept(ExprVisitor.AttributeWriter visitor)
		{
			visitor.writeAttribute("variable", variable);
		}

		@Override
		public String getElementName()
		{
			return "copy-source";
		}

		@Override
		public void accept(ExprVisitor visitor)
		{
			visitor.visit(sourceExpr);
		}
	}

	@Override
    public void accept(ExprVisitor visitor)
	{
		// Children are visited in evaluation order: the copy sources, then modify, then return.
		super.accept(visitor);
		for (CopySource source : sources)
			visitor.visit(source);

		visitor.visit(modifyExpr);
		visitor.visit(returnExpr);
	}

	@Override
    public String getElementName()
	{
		return "copy-modify";
	}
}
