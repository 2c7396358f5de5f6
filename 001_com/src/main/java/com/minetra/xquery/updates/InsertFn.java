/*
 * Provides the function form of insert and the InsertUpdate that both this function and InsertExpr
 * queue. call takes one anchor node and any content, normalizes the content into nodes for the
 * anchor's document, and queues an InsertUpdate. The InsertUpdate constructor resolves the parent
 * to insert into and the reference node right away, and rejects unsuitable anchors before anything
 * is applied. apply later inserts the nodes in their original order, puts attribute nodes into the
 * target's attribute map, and records facts in the shared ModificationState for
 * PendingUpdateList's final checks.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.AttributeMap;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_3_0.AbstractSimpleFunction;
import com.minetra.xDB_10_3_0.ElementConstructorExpr;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.EmptySequenceExpr2;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.xerces.xs.ItemPSVI;
import org.w3c.dom.Node;

/**
 * Updating function that inserts nodes before, after or into an anchor node.
 */
public class InsertFn extends AbstractSimpleFunction
{
	/**
	 * Each instance is fixed to one insertion position, chosen when it is constructed.
	 */
	private final InsertionType insertionType;
	private final SequenceType[] signature = new SequenceType[] {SequenceType.NODE_ONE, SequenceType.ITEM_STAR};

	public enum InsertionType {BEFORE, AFTER, INTO_AS_FIRST, INTO_AS_LAST}

	public InsertFn(InsertionType type)
	{
		insertionType = type;
	}

	@Override
    public ResultSequence call(ExprInfo info, XQueryContext context, boolean reverse, ResultSequence[] args)
	{
		// The signature requires exactly one node for the first argument, so a single next() is
		// enough.
		final Item value = args[0].next();
		DomNode anchor = value.getNode();

        DomDocument ownerDocument = anchor.getOwnerDomDocument();
		// Unlike InsertExpr, the creation document is not switched here; only the normalization is
		// tied to the anchor's document.
		ElementConstructorExpr.ContentNormalizingSequence exprContentRes = new ElementConstructorExpr.ContentNormalizingSequence(context, args[1], ownerDocument, true);
		final Collection<DomNode> nodes = new ArrayList<DomNode>();
		for (DomNode node = exprContentRes.next(); node != null; node = exprContentRes.next())
		    nodes.add(node);

		context.addModification(new InsertUpdate(info, insertionType, anchor, nodes, context.getPreserveTypes()), info);
		return new EmptySequenceExpr2(info, context);
	}

	static class InsertUpdate extends PendingUpdate
	{
		private final DomNode target;
		/**
		 * Node the inserts are placed relative to; it is not final because AFTER moves it forward
		 * after each insert.
		 */
		private DomNode reference;
		private final Collection<DomNode> nodes;
		private final XQueryStackTraceElement info;
		private final InsertFn.InsertionType insertionType;
        private final boolean preserveTypes;
		/**
		 * Position used by apply: INTO_AS_FIRST becomes BEFORE, and every other position stays as
		 * requested.
		 */
		private final InsertionType effectiveType;

		InsertUpdate(XQueryStackTraceElement info, InsertFn.InsertionType type, DomNode location, Collection<DomNode> nodes, boolean preserveTypes)
		{
			this.info = info;
			this.nodes = nodes;
			this.insertionType = type;
            this.preserveTypes = preserveTypes;

			switch (type)
			{
                // Into-as-first becomes a BEFORE insert relative to the current first child, then
                // falls through so the anchor itself becomes the target. Example: an element with
                // children x and y gets reference x, and new nodes go before x.
                case INTO_AS_FIRST:
                    reference = location.getFirstDomChild();
                    type = InsertionType.BEFORE;
                // Into-as-last keeps a null reference; the anchor must be an element, document or
                // document fragment node, or XUTY0005 is thrown.
                case INTO_AS_LAST:
                    switch(location.getNodeType())
                    {
                        case Node.ELEMENT_NODE:
                        case Node.DOCUMENT_NODE:
                        case Node.DOCUMENT_FRAGMENT_NODE:
                            target = location;
                            break;
                        default:
                            throw new MinetraXQueryErrorException(info, "XUTY0005", "Can only insert into a single element or document node.");
                    }
                    break;
                default:
				    // For before and after, the anchor's parent is the target and the anchor is
				    // the reference; attributes and other kinds of node raise XUTY0006, and a
				    // parentless anchor raises XUDY0029.
				    switch(location.getNodeType())
				    {
					    case Node.ELEMENT_NODE:
					    case Node.TEXT_NODE:
					    case Node.PROCESSING_INSTRUCTION_NODE:
					    case Node.COMMENT_NODE:
						    target = location.getParentDomNode();
						    if (target == null)
							    throw new MinetraXQueryErrorException(info, "XUDY0029", "First argument to upd:insert-after() or upd:insert-before() does not have a parent node." +
									    " The argument must be owned by another node and must not be an attribute.");
						    reference = location;
						    break;
					    default:
						    throw new MinetraXQueryErrorException(info, "XUTY0006", "Can only insert " + (type == InsertionType.BEFORE ? "before" : "after") +
								    " a single element, text, comment, or processing instruction node.");
				    }
            }
			effectiveType = type;
		}

		@Override
		public void apply(PendingUpdateList.ModificationState modState)
		{
			// Attribute nodes are never placed among the children in any position; they always go
			// to insertAttribute.
			switch(effectiveType)
			{
				case AFTER:
					// The reference advances to each inserted node so the order is kept: with
					// anchor a and nodes n1, n2, the result is a, n1, n2.
					for (DomNode node : nodes)
					{
						if (node.getNodeType() == Node.ATTRIBUTE_NODE)
							insertAttribute(modState, node);
						else
						{
							target.insertAfter(node, reference);
							recordDocumentChange(modState);
							reference = node;
						}
					}
					break;
				case BEFORE:
					// The reference stays fixed and each node goes in just before it, which also
					// keeps order: n1, n2, a.
					for (DomNode node : nodes)
					{
						if (node.getNodeType() == Node.ATTRIBUTE_NODE)
							insertAttribute(modState, node);
						else
						{
							target.insertBefore(node, reference);
							recordDocumentChange(modState);
						}
					}
					break;
				case INTO_AS_LAST:
					for (DomNode node : nodes)
					{
						if (node.getNodeType() == Node.ATTRIBUTE_NODE)
							insertAttribute(modState, node);
						else
						{
							target.appendChild(node);
							recordDocumentChange(modState);
						}
					}
					break;
				case INTO_AS_FIRST:
					// The constructor never leaves INTO_AS_FIRST as the effective type, so
					// reaching this case is an internal error.
					throw new MinetraXQueryInternalException(info, "Unexpected insertion type " + effectiveType);
			}
		}

		private void insertAttribute(PendingUpdateList.ModificationState modState, DomNode attribute)
		{
			// Attributes can only go onto an element target; the error code follows the requested
			// position, XUTY0022 for the two "into" forms and XUDY0030 for before and after.
			if (target.getNodeType() != Node.ELEMENT_NODE)
			{
				boolean isInto = insertionType == InsertFn.InsertionType.INTO_AS_FIRST || insertionType == InsertFn.InsertionType.INTO_AS_LAST;
				String errorCode = isInto ? "XUTY0022" : "XUDY0030";
				throw new MinetraXQueryErrorException(info, errorCode, "Cannot insert attributes after a child of a document node.");
			}
			final AttributeMap attributes = target.getAttributeMap();
			DomAttr oldAttr = attributes.findAttributeNS(attribute.getNamespaceURI(), attribute.getLocalName());
			// validateModState turns any entry here into XUDY0021 after all updates have run, so
			// replacing an existing attribute of the same namespace and local name fails the whole
			// update set.
			if (oldAttr != null)
				modState.addNode(3, oldAttr); // slot 3 collects attributes replaced by an insertion

			DomAttr newAttr = attributes.setNamedItemNS(attribute);
			// When types are preserved, the inserted attribute's schema information is copied to
			// the stored attribute.
			if(preserveTypes)
                newAttr.setPSVI((ItemPSVI) attribute);
		}

		private void recordDocumentChange(PendingUpdateList.ModificationState modState)
		{
			// Only document targets are recorded, so the later check for a single document element
			// covers just those documents.
			if (target.getNodeType() == Node.DOCUMENT_NODE)
				modState.addNode(PendingUpdateList.DOCUMENT_UPDATED, target);
		}

		@Override
		public Collection<? extends DomNode> targetNodes()
		{
			return Collections.singleton(target);
		}

		@Override
		int priority()
		{
			// Uses the requested position: into-as-last sorts after before, after and
			// into-as-first (priority 1), and both sort ahead of the priority 6 library and
			// document updates.
			return (insertionType == InsertionType.INTO_AS_LAST ? 2 : 1);
		}
	}

	@Override
	public SequenceType[] getSignature(int numberOfArgs)
	{
		return signature;
	}

	@Override
	public boolean isUpdating()
	{
		return true;
	}

	@Override
	public boolean acceptsArity(int numberOfArgs)
	{
		return numberOfArgs == 2;
	}

	@Override
	public SequenceType getResultType()
	{
		return SequenceType.EMPTY_SEQUENCE;
	}
}
