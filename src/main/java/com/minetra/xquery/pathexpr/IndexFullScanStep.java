/*
 * Scans every key of an index and returns all nodes stored under each key, one at a time. FullScan
 * pulls keys lazily: nextNode moves to the next key only when the current key's nodes are used up.
 * It remembers that key, so getKey reports the key of the node last returned. Only value and
 * path-value indexes report their keys and key type.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.MinetraIndex;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.parser.Settings;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Step which scans all keys of an index and returns the nodes stored
 * under them.
 * 
 */
public class IndexFullScanStep extends IndexLookupBase {

	/**
	 * True if this step matches a full path.
	 */
	private final boolean matchesCompletePath;

	public IndexFullScanStep(MinetraIndex index, boolean matchesCompletePath) {
		super(index);
		this.matchesCompletePath = matchesCompletePath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean matchesCompletePath() {
		return matchesCompletePath;
	}

	@Override
	Element buildElement(Document doc, Element parent) {
		final Element xindex = doc.createElement("inodefullindexscan");
		final Element indexElem = doc.createElement("index");
		xindex.appendChild(indexElem);
		indexElem.setAttribute("name", index.getName());
		indexElem.setAttribute("ordering", index.getOrderingName());
		return xindex;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	StepResults createResults(IndexedPathExpr result) {
		return new FullScan(result);
	}
	
	private final class FullScan extends BaseIterator {

		private final MinetraIndexKeyIteratorIf keyIterator;

		private MinetraNodeIteratorIf nodeIterator;

		private Object key;

		private int keyOptions;

		private boolean keyed;

		/**
		 * The key iterator is opened at construction. Index use is recorded with the query monitor
		 * and optionally written to the index debug output before any node is fetched.
		 */
		private FullScan(IndexedPathExpr result) {
			super(result);
			keyIterator = index.allKeys();
			// For other index types keyed stays false and keyOptions stays 0, so no keys are
			// reported.
			if (index.getType() == MinetraIndexIf.VALUE_INDEX ||
					index.getType() == MinetraIndexIf.PATH_VALUE_INDEX) {
				keyed = true;
				// record the key options of the index
				keyOptions = index.getOptions() & MinetraIndexIf.TYPE_MASK;
			}

			index.getSession().getServer().getQueryMonitor().recordIndexUsed(index.getSession().getContext(), index.getName());
			PrintWriter indexDebugOut = result.getPathExpr().getSettings().
								getWriter(result.getQueryContext(), Settings.Type.INDEX_DEBUG);
			if (indexDebugOut != null) {
				indexDebugOut.println(result.getExprInfo() + "Full scan on index \"" + index.getName() + "\""
					+ (index.isVersioned() ? " with date restriction: " + index.getDateRestriction() : ""));
			}
		}

		@Override
		XQueryValue nextNode() {
			// Keys with no nodes are skipped by looping. When the keys run out, null signals the
			// end, so an empty index returns null on the first call.
			while (nodeIterator == null || !nodeIterator.hasNext()) {
				if (keyIterator.hasNext()) {
					key = keyIterator.next();
					nodeIterator = keyIterator.getNodes();
				} else
					return null;
			}
			return (XQueryValue) nodeIterator.next();
		}

		@Override
		boolean yieldsIndexKeys() {
			return keyed;
		}

		@Override
		int getKeyType() {
			return keyOptions;
		}

		@Override
		Object getKey() {
			return key;
		}
	}
}
