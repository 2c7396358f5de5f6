/*
 * Applies a list of pending updates as one unit. applyAll sorts the list by priority and checks
 * every target against the allowed documents, when a set is given, before applying anything. It
 * then applies each update in turn against one shared ModificationState and checks that state for
 * replaced attributes and for documents with more than one document element. In LAX and STRICT
 * modes it finally revalidates the owner documents of targets that belong to a library and are
 * revalidatable, and throws XQDY0027 with the validator's message on failure.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.ValidateExpr;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

public abstract class PendingUpdateList
{
	private PendingUpdateList()
	{
	}

	public static void applyAll(final XQueryStackTraceElement info, List<PendingUpdate> modifications, MinetraXQueryCompilerIf.RevalidationMode revalidate, Set<DomDocument> allowedDocs)
	{
		// The caller's list is sorted in place.
		Collections.sort(modifications);
		ModificationState modState = new ModificationState();

		// All target checks finish before the first update is applied, so a disallowed target
		// fails while nothing has yet changed.
		for (PendingUpdate mod : modifications)
		{
			for (DomNode node : mod.targetNodes())
				checkAllowedDoc(info, node, allowedDocs);
		}

		switch (revalidate)
		{
			case REVALIDATE_LAX:
			case REVALIDATE_STRICT:
				HashSet<DomDocument> docs = new HashSet<DomDocument>();
				for (PendingUpdate mod : modifications)
				{
					mod.apply(modState);
					// Targets are read after apply, which for a put gives the resolved library
					// rather than the starting one.
					for (DomNode node : mod.targetNodes())
					{
						DomDocument doc = node.getOwnerDomDocument();
						if(doc != null && doc.getOwnerLibrary() != null && doc.isRevalidatable())
							docs.add(doc);
					}
				}
				// The state checks run once every update has been applied and before any document
				// is revalidated.
				validateModState(info, modState);

				for(DomDocument doc : docs)
				{
					// Strict validation is used only in STRICT mode; LAX passes false.
					String errorMessage = ValidateExpr.validateDocument(doc, revalidate == MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_STRICT);
					if(errorMessage != null)
						throw new MinetraXQueryErrorException(info, "XQDY0027", "Revalidation of the document " + doc.getFullPath() + " after modification failed: " + errorMessage);
				}
				break;
			case REVALIDATE_SKIP:
				for (PendingUpdate mod : modifications)
					mod.apply(modState);
				validateModState(info, modState);
				break;
		}
	}

	private static void validateModState(XQueryStackTraceElement info, ModificationState modState)
	{
		// slot 3 holds attributes that an insertion replaced
		if (!modState.nodesOfType(3).isEmpty())
			throw new MinetraXQueryErrorException(info, "XUDY0021", "Invalid update operations, duplicate attribute insertion");

		// Each recorded document may end up with at most one element child; having none is
		// allowed.
		for (DomNode node : modState.nodesOfType(DOCUMENT_UPDATED))
		{
			boolean hadRootNode = false;
            DomDocument doc = (DomDocument) node;
			for (DomNode child : doc.getChildren())
			{
				if (child.getNodeType() == Node.ELEMENT_NODE)
				{
					if (!hadRootNode)
						hadRootNode = true;
					else
						throw new MinetraXQueryErrorException(info, "XUDY0021", "Update operation resulted in document with more than one document element");
				}
			}
		}
	}

	private static void checkAllowedDoc(final XQueryStackTraceElement info, DomNode node, Set<DomDocument> allowedDocs)
	{
		// A null set turns the check off; copy-modify passes its temporary documents so that only
		// those may change.
		if (allowedDocs != null && !allowedDocs.contains(node.getOwnerDomDocument()))
			throw new MinetraXQueryErrorException(info, "XUDY0014", "In a transform expression, it is a dynamic error if the modify clause modifies any node that was not created by the copy clause.");
	}

    /**
     * Slot used by InsertUpdate to record document nodes whose children changed.
     */
    static final int DOCUMENT_UPDATED = 4;

	static class ModificationState
	{
		@SuppressWarnings("unchecked")
		private final HashSet<DomNode>[] nodesByType = new HashSet[5];

		boolean addNode(int type, DomNode node)
		{
			// Returns true when the node was already recorded, the reverse of Set.add.
			return !nodesOfType(type).add(node);
		}

		boolean removeNode(int type, DomNode node)
		{
			return nodesOfType(type).remove(node);
		}

		private HashSet<DomNode> nodesOfType(int type)
		{
			if (nodesByType[type] == null)
				nodesByType[type] = new HashSet<DomNode>();

			return nodesByType[type];
		}

		/**
		 * Paths are tracked apart from the node sets; addPath likewise returns true for a path
		 * already seen.
		 */
		private HashSet<String> paths;

		public boolean addPath(String path)
		{
			if (paths == null)
				paths = new HashSet<String>();

			return !paths.add(path);
		}
	}
}
