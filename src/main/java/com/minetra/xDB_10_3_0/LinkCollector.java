package com.minetra.xDB_10_3_0;

import com.minetra.dom.DefaultNodeFilter;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.IteratorWrapper;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/*
 * Base class for collector like finders
 */
public abstract class LinkCollector<T> extends DefaultNodeFilter {

	/**
	 * Items are kept in the order they were added, which is the walk order.
	 */
	private final List<T> items = new ArrayList<T>();

	IterableIterator<? extends MinetraLocationIf> getResources(DomElement element) {
		// obtain all resources refered to by link

		try {
			return element.getReferencedResources();
		}
		catch (Exception e) {
			// A link whose resources cannot be resolved is treated as linking to nothing; the
			// error is not reported.
			return IteratorWrapper.<MinetraLocationIf>empty();
		}
	}

	public IterableIterator<T> getItems() {
		return IteratorWrapper.wrap(items.iterator());
	}

	void addElement(T node) {
		items.add(node);
	}

	// override this to test for relevant elements in a document walk
	@Override
	public boolean test(Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			DomElement element = (DomElement)node;
			String linkType = element.getLinkType();
			// By default only simple and extended link elements are selected.
			return linkType.equals("simple") || linkType.equals("extended");
		}
		
		return false;
	}

}
