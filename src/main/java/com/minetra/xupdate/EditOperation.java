package com.minetra.xupdate;

import com.minetra.core.StoredObject;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.util.ReportPrinter;

import java.util.StringTokenizer;

public abstract class EditOperation extends StoredObject {

	// Implemented op types
	final static int OP_REMOVE = 1;
	final static int OP_INSERT_AFTER = 2;
	final static int OP_INSERT_APPEND = 3;

	EditOperation(Page p, int slot) {
		super(p, slot);
	}

	/**
	 * The type code selects the subclass; an unknown code throws error 2 naming the page and slot.
	 */
	static EditOperation newEditOperation(Page p, int slot, int type) {
		switch (type) {
			case OP_REMOVE :
				return new Remove(p, slot);
			case OP_INSERT_AFTER :
				return new InsertAfter(p, slot);
			case OP_INSERT_APPEND :
				return new InsertAppend(p, slot);
			default :
				throw new MinetraException(
					MinetraException.INTERNAL_ERROR, "Unknown operation type " + type + " (page: " + p.getPageId() + " slot: " + slot + ")");
		}
	}

	static EditOperation newEditOperation(Page p, int slot) {
		int type = getTypeByte(p, slot);
		return newEditOperation(p, slot, type);
	}

	abstract String getSelect();

	abstract void setSelect(String select);

	public abstract void perform(DomDocument d);

	// Computes a Xpath expression that selects a particular node relative to its
	// owner document. Returns "" for null and "/" for a node without owner document.
	// A possible return value is:
	// /node()[3]/node()[1]
	public static String getNodePosition(DomNode origchild) {
		if (origchild == null)
			return ("");

		DomDocument origdoc = origchild.getOwnerDocument();
		if (origdoc == null)
			return ("/");

		return getNodePosition(origchild, origdoc);
	}

	// Builds a path of /node()[n] steps from the contextnode (excluded) down to origchild.
	// At least one step is always produced.
	public static String getNodePosition(DomNode origchild, DomNode contextnode) {
		// set initial value of childcount to 1,because the origchild itself is not counted,but does exist
		int childcount = 1;
		DomNode child = origchild;
		String step = "";
		String whole = "";

		// Each pass walks back to the first sibling while counting, so the parent taken below is
		// also the parent of the original node. The loop runs at least once, and contextnode must
		// be an ancestor of origchild. Example: a node with two previous siblings, whose parent is
		// contextnode, yields /node()[3].
		do {

			// count the previous siblings to find the position of this node
			DomNode prevchild = null;

			// initialize childcount
			childcount = 1;

			while ((prevchild = child.getPreviousSibling()) != null) {
				childcount++;
				child = prevchild;
			}

			step = "/node()[" + childcount + "]";
			whole = step + whole;

			// continuing looping to parent, until we reach the contextnode
			child = child.getParentNode();
		} while (!contextnode.equals(child));
		return whole;
	}

	// the context node is the parent-node for the first step
	public static DomNode getNodeFromNodePosition(String nodeposition, DomNode contextnode) {
		DomNode result = null;
		int childcount;
		int index;

		// StringTokenizer skips empty tokens, so a leading "/" yields no empty step, and "" or "/"
		// resolves to contextnode itself.
		StringTokenizer st = new StringTokenizer(nodeposition, "/");
		// first steps are a child of the context-node
		DomNode child = contextnode;

		while (st.hasMoreTokens()) {
			String namewithindex = st.nextToken();

			if ((index = namewithindex.indexOf('[')) > -1) {
				String name = namewithindex.substring(0, index);
				childcount = Integer.parseInt(namewithindex.substring(index + 1, namewithindex.indexOf(']')));

				if (name.equals("text()")) {
					// for text we do not take the element-name in account
					child = child.getFirstChild();
					int i = 0;
					// i counts text siblings reached so far; the loop stops on the childcount-th
					// text node. For text()[2], the first text child sets i to 1 and the next text
					// sibling ends the loop.
					if (child.getNodeType() == DomNode.TEXT_NODE) {
						i = 1;
					}
					while (i < childcount || child.getNodeType() != DomNode.TEXT_NODE) {
						child = child.getNextSibling();
						if (child.getNodeType() == DomNode.TEXT_NODE) {
							i++;
						}
					}

				} else if (name.equals("node()")) {
					// Positions in the path are 1-based, while getChildByIndex is 0-based, so
					// node()[1] is child 0.
					child = child.getChildByIndex(childcount - 1);
				} else {
					child = getElementByName(child, name);

					// get the Xth, by skipping the first X-1 elements
					for (int i = 1; i < childcount; i++) {
						child = getNextElementByName(child, name);
					}
				}
			} else if (namewithindex.equals("text()")) {
				child = child.getFirstChild();
				while (child.getNodeType() != DomNode.TEXT_NODE) {
					child = child.getNextSibling();
				}
			} else {
				// A name without an index selects the first child with that name.
				child = getElementByName(child, namewithindex);
			}
		}
		result = child;
		return result;
	}

	private static DomNode getElementByName(DomNode parent, String name) {
		DomNode child = parent.getFirstChild();
		while (child != null) {
			// A document type node can carry the same name as an element, so it is skipped when
			// looking for the first match. Later matches are not filtered this way.
			if (child.getNodeName().equals(name) && (child.getNodeType() != DomNode.DOCUMENT_TYPE_NODE)) {
				return child;
			}
			child = child.getNextSibling();
		}
		return null;
	}

	private static DomNode getNextElementByName(DomNode element, String name) {
		DomNode nextElement = element.getNextSibling();
		while (nextElement != null) {
			if (nextElement.getNodeName().equals(name)) {
				return nextElement;
			}
			nextElement = nextElement.getNextSibling();
		}
		return null;
	}

	abstract EditOperation copyDeep(DomDocument targetDoc);
	
	abstract void changeNamebaseCodes(Namebase db);

	// deletes the EditOperation only
	void deleteEditOperation() {
		deletePersistentObject();
	}

	abstract void deleteReferencedOwnerObjects();

	abstract long getOwnedStoragePages();

	abstract void markReferencedOwnerObjectsPagesList(BasicPagesList dbPagesList);

	abstract boolean checkReferencedOwnerObjectsPagesOwner(ReportPrinter out);
}
