/*
 * Base for traversal functions that collect matches into one list. A subclass decides in test
 * which nodes count and passes what it wants kept to addElement from process. Callers read the
 * list through getResult. The list is never cleared, so a reused finder still holds the matches of
 * its earlier traversals.
 */
package com.minetra.dom.xlink;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomFunction;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.IteratorWrapper;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A generic class for retrieving linking nodes in a DOM tree.
 * @minetra.intro The <b>XLinkFinder</b> class is an example of a DOM Traverser.
 * It retrieves all elements that are simple or extended XLinks.
 * @minetra.threading This class is not thread-safe.
 */
public abstract class XLinkFinder<T> extends DomFunction {

	/** @minetra.hidden
	 * The retrieved nodes.
	 */
	private final List<T> result = new ArrayList<T>();

	/**
	 * @minetra.hidden
	 * Returns an Iterator pointing to the given elements targets,
	 * or an empty one if they cannot be resolved.
	 * @return Iterator the targets.
	 */
	IterableIterator<? extends MinetraLocationIf> resolveLinkedResources(DomElement element) {
		// Any exception while resolving, not only a Minetra one, is swallowed, so a link that
		// cannot be resolved reads as a link with no targets.
		try {
			return element.getReferencedResources();
		} catch(Exception e) {
			return IteratorWrapper.empty();
		}
	}

	/**
	 * Returns an Iterator over all retrieved nodes.
	 * @return an Iterator over all retrieved nodes.
	 */
	public IterableIterator<T> getResult() {
		return IteratorWrapper.wrap(result.iterator());
	}

	/**
	 * @minetra.hidden
	 * Adds an element to the list of retrieved elements.
	 * @param node the node to add.
	 */
	void addElement(T node) {
		result.add(node);
	}

    @Override
	public boolean test(Node node) {
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return false;
		}
		DomElement element = (DomElement) node;
		String linkType = element.getLinkType();
		// Only the exact strings simple and extended pass, and the comparison is case-sensitive.
		return linkType.equals("simple")
			|| linkType.equals("extended");
	}

}
