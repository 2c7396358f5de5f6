/*
 * Yields every node stored in an index, key by key, as the candidates of a step. The iterator
 * takes the index's key iterator when created and logs the scan when index debugging is on;
 * nextNode then walks each key's node list in turn until the keys run out.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.MinetraIndex;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.parser.Settings;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A full index scan retrieves a set of candidates directly from an index. The
 * file containing the index is referenced by a {@link DatafileRef}.
 */

public class FullIndexScan extends DatafileRef {
	private final boolean matchesCompletePath;

	public FullIndexScan(MinetraIndex index, boolean matchesCompletePath) {
		super(index);
		this.matchesCompletePath = matchesCompletePath;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.pathexpr.DatafileRef#matchesCompletePath()
	 */

	@Override
	boolean matchesCompletePath() {
		return matchesCompletePath;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.pathexpr.DatafileRef#createDomElement(org.w3c.dom
	 * .Document, org.w3c.dom.Element)
	 */

	@Override
	Element createDomElement(Document document, Element parent) {
		// Returns an inodefullindexscan element with an index child carrying name and ordering; it
		// is not attached to parent here.
		Element element = document.createElement("inodefullindexscan");

		Element indexElement = document.createElement("index");
		element.appendChild(indexElement);
		indexElement.setAttribute("name", index.getName());
		indexElement.setAttribute("ordering", index.getOrderingName());
		return element;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.pathexpr.DatafileRef#createResultIterator(com.
	 * minetra.xquery.pathexpr.Session2)
	 */

	@Override
	ScoredResultIterator createResultIterator(Session2 result) {
		return new FullIndexScanIterator(result);
	}

	private final class FullIndexScanIterator extends DatafileRefIterator {
		private final MinetraIndexKeyIteratorIf keys;
		private MinetraNodeIteratorIf nodeIterator;

		private FullIndexScanIterator(Session2 result) {
			super(result);
			// Taken once per iterator, so each session gets its own pass over the keys.
			keys = index.getKeys();
			Settings.OptionFrame pathOptions = result.getPathExpr()
					.getOptionFrame();
			PrintWriter indexDebugOut = pathOptions.getDebugWriter(result
					.getContext(), Settings.Type.INDEX_DEBUG);
			if (indexDebugOut != null)
				indexDebugOut.println(result.getIndentation()
						+ "Full scan on index \"" + index.getName() + "\"");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.minetra.xquery.pathexpr.DatafileRef.DatafileRefIterator#nextNode()
		 */

		@Override
		Item nextNode() {
			// Advances to the next key whenever the current node list is absent or spent, skipping
			// keys with no nodes; keys.next() must precede getNodes to move the key. Keys A (2
			// nodes), B (0), C (1) yield A1, A2, C1, then null.
			while (nodeIterator == null || !nodeIterator.hasNext()) {
				if (!keys.hasNext())
					return null;
				keys.next();
				nodeIterator = keys.getNodes();
			}
			return (Item) nodeIterator.next();
		}
	}

}
