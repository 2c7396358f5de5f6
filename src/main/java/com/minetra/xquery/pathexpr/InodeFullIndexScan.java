package com.minetra.xquery.pathexpr;

import com.minetra.core.index.MinetraIndex;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class that models a full index scan. It is an Inode leaf,
 * in a sense that has no children. It scans completely the
 * index and iterates all the nodes found.
 */
public class InodeFullIndexScan extends InodeIndexProbeWithPlan {
	/**
	 * Does this index match the complete path.
	 */
	private final boolean matchesCompletePath;

	/**
	 * Constructor.
	 * 
	 * @param index
	 * @param matchesCompletePath
	 */
	public InodeFullIndexScan(MinetraIndex index, boolean matchesCompletePath) {
		super(index);
		this.matchesCompletePath = matchesCompletePath;
	}

	@Override
	boolean matchesCompletePath() {
		return this.matchesCompletePath;
	}

	@Override
	Element addIndexPlanCore(Document doc, Element parent) {
		Element probe = doc.createElement("inodefullindexscan");
		Element indexElement = doc.createElement("index");
		probe.appendChild(indexElement);
		indexElement.setAttribute("name", index.getName());
		indexElement.setAttribute("ordering", index.getOrderingAsString());
		return probe;
	}

	@Override
	InodeResult createInodeResult(PathExprResultWithIndex result) {
		return new InodeFullIndexScanResult(result);
	}

	/**
	 * Result of a {@link InodeFullIndexScan}
	 */
	private final class InodeFullIndexScanResult extends InodeIndexResult {
	    /**
         * Iterator on the keys.
         */
        private final MinetraIndexKeyIteratorIf keyIterator;
        /**
         * Iterator on the nodes.
         */
        private MinetraNodeIteratorIf nodeIterator;


        /**
         * Constructor.
         * 
         * @param result
         */
        private InodeFullIndexScanResult(PathExprResultWithIndex result) {
            super(result);
            // The key iterator is opened when the result object is built, not on the first call
            // for a node.
            keyIterator = index.getKeys();
            PrintWriter logStream = result.getPathExpr().getSettings().getDebugStream(result.getContext(), Settings.Type.INDEX_DEBUG);
            if (logStream != null) {
                logStream.println(result.getInfo() + "Full scan on index \"" + index.getName() + "\"");
            }
        }

        @Override
        XQueryValueIf getNextNodeFromIndex() {
            // nodeIterator is null before the first key. When the current key's nodes run out, the
            // loop moves to the next key. Keys with no nodes are skipped by looping again, so null
            // is returned only after the last key.
            while (true) {
                if (nodeIterator == null || !nodeIterator.hasNext()) {
                    if (!keyIterator.hasNext()) {
                        // index key lookup is complete
                        break;
                    }
                    // The key returned here is not needed; advancing is what makes getNodes()
                    // refer to the new key.
                    keyIterator.next();
                    nodeIterator = keyIterator.getNodes();
                    continue;
                }
                return (XQueryValueIf) nodeIterator.next();
            }
            return null;
        }
	}

}
