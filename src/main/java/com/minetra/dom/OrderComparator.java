package com.minetra.dom;

public final class OrderComparator {

	// a non-instantiable class
	private OrderComparator() {
	}

	/**
	 * Top-level library children are ordered by storage page and slot. The result is 0 only for
	 * the same stored object.
	 */
	private static int compareKeys(DomBasicLibraryChild a, DomBasicLibraryChild b) {
		long ida = a.getPageAndSlot();
		long idb = b.getPageAndSlot();
		if (ida != idb) {
			// compare library documents
			return (ida < idb) ? -1 : 1;
		}
		return 0;
	}

	/**
	 * Raises the deeper node to the depth of the other along owner libraries. It then climbs both
	 * in step until one library owns both, and that library decides the order.
	 */
	private static int compareDocs(DomBasicLibraryChild a, DomBasicLibraryChild b) {
		// for libraries and library children which are NOT document nodes
		// but must be sequenced, be consistent
		DomBasicLibraryChild ca = a;
		DomBasicLibraryChild cb = b;
		for (;;) {
			DomLibrary pa = ca.getOwnerLibrary();
			DomLibrary pb = cb.getOwnerLibrary();
			if (pa == null) {
				if (pb == null) {
					return compareKeys(ca, cb);	// shortcut for top level children
				}
				// b is deeper: restart with b raised to the depth of a
				ca = a;
				cb = b;
				do {
					cb = cb.getOwnerLibrary();
					pb = pb.getOwnerLibrary();
				} while (pb != null);
				// a owns b, so a comes first
				if (cb.equals(ca)) {
					return -1;
				}
			} else {
				if (pb == null) {
					// a is deeper: restart with a raised to the depth of b
					ca = a;
					cb = b;
					do {
						ca = ca.getOwnerLibrary();
						pa = pa.getOwnerLibrary();
					} while (pa != null);
					// b owns a, so b comes first
					if (ca.equals(cb)) {
						return 1;
					}
				} else {
					// compare two libraries
					if (pa.equals(pb)) {
						return pa.compareLibraryChildOrder(ca, cb);
					}
					ca = pa;
					cb = pb;
				}
			}
		}
	}

	/**
	 * Never returns 0, since equal ids yield 1. Callers must rule out equal nodes first.
	 */
	private static int compareNids(DomNode a, DomNode b) {
		long nida = a.getSequenceNodeId();
		long nidb = b.getSequenceNodeId();
		return (nida < nidb) ? -1 : 1;

	}

	private static int compareSameDocWalking(DomNode a, DomNode b) {
		// we walk the document trees (very slow!)
		// More specifically, we crawl from both nodes up the tree, if
		// one of the nodes is encountered along the way of the other,
		// the one encountered is less than the other.
		DomNode ca = a;
		DomNode cb = b;
		DomNode la;
		DomNode lb;
		for (;;) {
			la = ca.getParentNode();
			lb = cb.getParentNode();
			if (la == null) {
				if (lb == null) {
					// shortcut for two nodes without a parent
					return compareNids(ca, cb);
				}
				// b is deeper: climb further, raising b by the same number of levels
				do {
					// a lies on b's ancestor chain, so a contains b and comes first.
					if (lb.equals(a)) {
						return -1;
					}
					// b moves up together with cb, so a and b end at equal depth for the climb to
					// their common parent.
					b = b.getParentNode();
					cb = lb;
					lb = cb.getParentNode();
				} while (lb != null);
			} else {
				if (lb != null) {
					if (lb.equals(a)) {
						return -1;
					}
					if (la.equals(b)) {
						return 1;
					}
					if (la.equals(lb)) {
						break;	// children of a common parent
					}
					ca = la;
					cb = lb;
					continue;
				}
				// a is deeper: climb further, raising a by the same number of levels
				do {
					if (la.equals(b)) {
						return 1;
					}
					a = a.getParentNode();
					ca = la;
					la = ca.getParentNode();
				} while (la != null);
			}
			// different roots cannot be ordered by walking
			if (!ca.equals(cb)) {
				return compareNids(ca, cb);
			}
			// a and b are now at equal depth: climb to the children of their common parent
			ca = a;
			cb = b;
			for (;;) {
				la = ca.getParentNode();
				lb = cb.getParentNode();
				if (la.equals(lb)) {
					break;
				}
				ca = la;
				cb = lb;
			}
			break;
		}
		// Both siblings step forward in turn, and the first to reach the other precedes it.
		// Running off the end means that node is last, so work is bounded by twice the gap.
		la = ca;
		lb = cb;
		for (;;) {
			la = la.getNextSibling();
			if (la == null) {
				return 1;
			}
			if (la.equals(cb)) {
				return -1;
			}
			lb = lb.getNextSibling();
			if (lb == null) {
				return -1;
			}
			if (lb.equals(ca)) {
				return 1;
			}
		}
	}

	// compare two nodes that are in the same document
	// the client is responsible to test for a and b equal

	private static int compareSameDoc(DomDocument doc, DomNode a, DomNode b) {
		// nodes not in docorder means that the integrity of the nodeids
		// has been compromised.
		if (doc.getNodesNotInDocOrder()) {
			return compareSameDocWalking(a, b);
		}
		return compareNids(a, b);
	}

	// compare two attribute nodes
	private static int compareAttr(DomElement owner, DomNode a, DomNode b) {
		// Whichever attribute appears first in the owner's list comes first in order.
		for (DomAttr n = owner.getFirstAttr(); n != null; n = n.getNextAttr()) {
			if (n.equals(a)) {
				return -1;
			}
			if (n.equals(b)) {
				return 1;
			}
		}
		// unattached attribute
		return compareNids(a, b);
	}

	public static int compare(DomNode na, DomNode nb) {
		// initial shortcut
		if (na.equals(nb)) {
			return 0;
		}
		DomDocument doca = na.getOwnerDocument();
		DomDocument docb = nb.getOwnerDocument();
		// A null owner document means the node is itself a library child, as the casts require. A
		// document precedes the nodes it contains.
		if (doca == null) {
			if (docb == null) {
				// two library entries, probably library docs or second level
				return compareDocs((DomBasicLibraryChild) na, (DomBasicLibraryChild) nb);
			}
			if (docb.equals(na)) {
				return -1;
			}
			return compareDocs((DomBasicLibraryChild) na, docb);
		}
		if (docb == null) {
			if (doca.equals(nb)) {
				return 1;
			}
			return compareDocs(doca, (DomBasicLibraryChild) nb);
		}
		if (!doca.equals(docb)) {
			return compareDocs(doca, docb);
		}
		if (na.getNodeType() == DomNode.ATTRIBUTE_NODE) {
			DomElement ownera = ((DomAttr) na).getOwnerElement();
			if (nb.getNodeType() == DomNode.ATTRIBUTE_NODE) {
				// na - attribute, nb - attribute
				DomElement ownerb = ((DomAttr) nb).getOwnerElement();
				if (ownera == null) {
					if (ownerb == null) {
						// two unattached attributes
						return compareNids(na, nb);
					}
					return 1;	// unattached after attached
				}
				if (ownerb == null) {
					return -1;	// attached before unattached
				}
				if (ownerb.equals(ownera)) {
					return compareAttr(ownera, na, nb);
				}
				// Attributes of different elements follow the order of their elements.
				return compareSameDoc(doca, ownera, ownerb);
			}
			// na = attribute, nb = any
			if (ownera == null || ownera.equals(nb)) {
				return 1;
			}
			return compareSameDoc(doca, ownera, nb);
		}
		if (nb.getNodeType() == DomNode.ATTRIBUTE_NODE) {
			// na = any, nb = attribute
			DomElement ownerb = ((DomAttr) nb).getOwnerElement();
			if (ownerb != null && !ownerb.equals(na)) {
				return compareSameDoc(doca, na, ownerb);
			}
			// Here nb is an attribute of na or is unattached, so na comes first.
			return -1;
		}
		// na = any, nb = any
		return compareSameDoc(doca, na, nb);
	}
}
