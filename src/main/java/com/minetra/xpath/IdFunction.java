/*
 * Resolves the id values given by its argument expression into the matching nodes below rootNode,
 * in document order. setContext evaluates the argument once. restart and getSize then split its
 * string on whitespace, look each token up through an IndexTreeWalker in collectById, and merge
 * the hits into one sorted list. restart keeps an iterator over that list for nextNode, while
 * firstNode and getSize each rebuild the list on their own.
 */
package com.minetra.xpath;

import com.minetra.core.index.IndexTreeWalker;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNodeComparator;
import com.minetra.dom.DomLibraryChild;
import com.minetra.util.NodeMerger;
import com.minetra.xDB_10_5_11.QueryContext;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class IdFunction extends NodeSet {

    private XPathExpressionBase argument;
    /**
     * Evaluated once per setContext and reused by every later lookup until the next setContext.
     */
    private XPathObject argumentValue;
    private transient Iterator<DomLocation> resultIterator;

    public IdFunction(XPathExpressionBase arg) {
        argument = arg;
    }

    @Override
    public void setContext(QueryContext context, DomLocation aNode, int aPosition, NodeSet aNodeSet, DomLocation aRoot) {
        super.setContext(context, aNode, aPosition, aNodeSet, aRoot);
        // The argument gets the same context as this set, read back from the fields that
        // super.setContext has just filled.
        argument.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        argumentValue = argument.evaluate();
    }

    private String getArgumentString() {
        // A type 1 result is read as a node set whose string values are joined with a space,
        // e.g. "a b" and "c" give "a b c ".
        if (argumentValue.getType() == 1) {
            NodeSet nodeSet = argumentValue.toNodeSet();
            DomLocation node = nodeSet.restart();
            StringBuilder buf = new StringBuilder();
            while (node != null) {
                buf.append(node.getStringValue()).append(' ');
                node = nodeSet.nextNode();
            }
            return buf.toString();
        }
        return argumentValue.getStringValue();
    }
    
    // the root itself if it is indexed, else its owner document
    private static DomLibraryChild getRootDocument(DomLocation absoluteRoot) {
        return (absoluteRoot instanceof DomLibraryChild) ? (DomLibraryChild)absoluteRoot : (DomLibraryChild) absoluteRoot.getOwnerDocument();
    }

    // adds the nodes with the value 'id' below 'absoluteRoot' to 'result',
    // keeping 'result' in document order.
    static final void collectById(DomLocation absoluteRoot, String id, LinkedList<DomLocation> result) {
        // nodes outside the subtree of absoluteRoot are skipped
        DomLibraryChild context = getRootDocument(absoluteRoot);
        // The walker searches the whole root document, so matches outside absoluteRoot's subtree
        // are filtered out below.
        IndexTreeWalker walker = new IndexTreeWalker(context, id, 3);
        DomNode node;
        while((node = walker.nextMatch()) != null) {
            // When absoluteRoot is itself the indexed document, every match lies inside it and the
            // ancestor check is skipped.
            if (context != absoluteRoot && !XPathUtil.isAncestorOrSelf((DomNode)absoluteRoot, node)) {
                continue;
            }
            Comparator<DomLocation> comparator = DomNodeComparator.getInstance();
            // A node that sorts after the current last one is appended directly. Any other node is
            // merged into place, so a list x, z receiving y becomes x, y, z.
            if (result.size() == 0 || comparator.compare(node, result.getLast()) == +1) {
                result.add(node);
            } else {
                NodeMerger.insertSorted(node, result.listIterator(), DomNodeComparator.getInstance());
            }
        }
        
    }

    private List<DomLocation> resolveIds() {
        LinkedList<DomLocation> results = new LinkedList<DomLocation>();
        // StringTokenizer splits on whitespace, so the joined string "a b c " gives the tokens a,
        // b and c, each collected into the same list.
        StringTokenizer tokenizer = new StringTokenizer(getArgumentString());
        while (tokenizer.hasMoreTokens()) {
            collectById(rootNode, tokenizer.nextToken(), results);
        }
        return results;
    }

    @Override
    public DomLocation firstNode() {
        // Builds a fresh list and sets neither index nor resultIterator, so it cannot replace
        // restart before nextNode.
        List<DomLocation> results = resolveIds();
        return results.size() > 0 ? results.get(0) : null;
    }

    protected DomLocation nextResult() {
        if (resultIterator.hasNext()) {
            // index becomes the 1-based position of the node being returned.
            ++index;
            return resultIterator.next();
        }
        return null;
    }

    @Override
    public DomLocation restart() {
        index = 0;
        resultIterator = resolveIds().iterator();
        return nextResult();
    }

    @Override
    public DomLocation nextNode() {
        return nextResult();
    }

    @Override
    public int getSize() {
        if (size == -1) {
            // Counting needs the full resolution, including every index walk, so the result is
            // cached in size.
            size = resolveIds().size();
        }
        return size;
    }

    @Override
    public NodeSet copy() {
        // The copy shares the argument expression and evaluates it again in its own setContext.
        return new IdFunction(argument);
    }
}
