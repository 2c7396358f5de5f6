package com.minetra.xquery;

import com.google.common.collect.Lists;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xquery.context.StaticContext;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Iterator that returns all readable (descendant) documents, and optionally blobs, of the given roots.
 */
public class RootsResult extends XQueryResult {
	private Iterator<? extends MinetraLibraryChildIf> roots;
	private final List<? extends DomBasicLibraryChild> libraryValue;
	/**
	 * Holds the last item produced by nextDocument.
	 */
	private MinetraLibraryChildIf current; 
	private final boolean returnBlobs;
	private final boolean ordered;

	/**
	 * filtered is not null iff a document filter is set; it then iterates over the filtered
	 * documents of the current batch.
	 */
	private Iterator<? extends MinetraXQueryFilterIf.Item> filtered;
	private final Deque<IterableIterator<? extends MinetraLibraryChildIf>> iteratorStack;

	public RootsResult(ExprInfo info, XQueryContext context, boolean ordered, List<? extends DomBasicLibraryChild> roots) {
		super(info, context);
		this.ordered = ordered;
		this.roots = roots.iterator();
		this.libraryValue = roots;
		this.current = null;
		this.returnBlobs = info.getSettings().isEnabled(context, Settings.Type.RETURN_BLOBS);
		if (context.getStaticContext().hasDocumentFilter()) {
			// An empty iterator makes the first getNextFiltered call fetch a batch. Without a
			// filter, filtered stays null, which selects the plain path in getNext.
			this.filtered = Collections.<MinetraXQueryFilterIf.Item> emptySet().iterator();
		}
		this.iteratorStack = new ArrayDeque<IterableIterator<? extends MinetraLibraryChildIf>>();
	}

	public RootsResult(ExprInfo info, XQueryContext context, boolean ordered, DomBasicLibraryChild contextNode) {
		this(info, context, ordered, Lists.newArrayList(contextNode));
	}

	@Override
	public XQueryValueIf getNext() {
		if (filtered == null) { 
			if (roots == null) {
				return null;
			}
			current = nextDocument();
			if (current == null) {
				// A null roots marks the result as exhausted, so later calls return null without
				// walking again. getProperties also relies on it.
				roots = null;
			}
			return (XQueryValueIf) current;
		} else {
			return (XQueryValueIf) getNextFiltered();
		}
	}

	/**
	 * Returns the next root that passes the document filter. Documents are passed to the
	 * filter in batches of at most the filter's size hint.
	 */
	private MinetraLibraryChildIf getNextFiltered() {
		while (true) {
			if (!filtered.hasNext()) {
				if (roots == null) {
					return null; // there are no more roots
				}
				StaticContext staticContext = context.getStaticContext();
				int sizeHint = staticContext.getDocumentFilterSizeHint();
				List<MinetraXQueryFilterIf.Item> sequence = Lists.newArrayList();
				// A size hint of zero or less means no limit: every document below the roots goes
				// into a single batch.
				for (int i = 0; sizeHint <= 0 || i < sizeHint; i++) {
					// fetch a bulk of documents, up to either sizeHint or we retrieved all matching root-like library items
					current = nextDocument();
					if (current == null) {
						break;
					} else {
						sequence.add((MinetraXQueryFilterIf.Item) current);
					}
				}
				List<? extends MinetraXQueryFilterIf.Item> filteredSequence = staticContext.applyDocumentFilter(sequence);
				filtered = filteredSequence.iterator();
			} else {
				MinetraXQueryFilterIf.Item nextFiltered = filtered.next();
				// The filter may return null items or items without a library child. These are
				// skipped, not returned.
				MinetraLibraryChildIf next = nextFiltered == null ? null : nextFiltered.getLibraryChild();
				if (next != null) {
					// only return non-null results.
					return next;
				}
			}
		}
	}

	/**
	 * Iterate over all readable documents (and blobs, if enabled) below the roots.
	 */
	private MinetraLibraryChildIf nextDocument() {
		MinetraLibraryChildIf next;
		while (true) {
			next = null;
			// get the next child in the library tree
			if (iteratorStack.isEmpty()) {
				// we need to get a new child of the libraries
				next = nextRoot();
				if (next == null) {
					return null; // no new children.
				}
			}
			if (next == null) {
				// there is no new child. So it is on the stack.
				IterableIterator<? extends MinetraLibraryChildIf> iterator = iteratorStack.peek();
				if (!iterator.hasNext()) {
					iteratorStack.pop();
					continue;
				}
				next = iterator.next();
			}
			// filter the acl
			if (!next.getAuthority().isReadable()) {
				// An unreadable library is skipped before its children are pushed, so its whole
				// subtree is left out.
				continue; // unreadable libraries may not be returned.
			}
			// check for documents and blobs
			if (next.getNodeType() == (short) 9) {
				return next;
			}
			if (returnBlobs && next.getNodeType() == 203) {
				// return blobs automatically
				return next;
			}
			// there is an inner library involved somewhere.
			if (next.getNodeType() == 201) {
				// iteratorStack is empty here only when next came from nextRoot, so that test
				// tells a root from a nested library.
				DomLibrary library = (DomLibrary) next;
				// Non-searchable libraries are only searched when given as a root.
				if (library.getNonSearchable() && !iteratorStack.isEmpty())
					continue;
				// we add the library's children to the iteration.
				if (ordered) {
					// Pushing onto the stack gives a depth-first walk: a library's children are
					// finished before its later siblings.
					iteratorStack.push(library.getChildren());
				} else {
					iteratorStack.push(library.getChildrenUnordered());
				}
			}
		}
	}

	/**
	 * Returns next library among given compile-time-constant roots.
	 */
	private MinetraLibraryChildIf nextRoot() {
		if (roots.hasNext()) {
			return roots.next();
		}
		roots = null;
		// Clearing the stack keeps a finished result from resuming a partly walked library.
		iteratorStack.clear();
		return null;
	}

	@Override
	public List<? extends XQueryValueIf> getLibraryValue() {
		return libraryValue;
	}

	/**
	 * Returns 15 once iteration has ended, or when the only root is not a library; otherwise
	 * returns 7.
	 */
	@Override
	public int getProperties() {
		// Do we know that there is only one library value?
		return roots == null //
				|| (libraryValue.size() == 1 //
						&& (libraryValue.get(0).getNodeType() != 201)) //
				? 15 : 7;
	}
}
