package com.minetra.xpath;

import com.minetra.dom.DomNodeComparator;
import com.minetra.dom.DomLocation;
import com.minetra.util.NodeMerger;

import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Node;

/**
 * This class implements the id function followed by a path: the nodes
 * with the given id are collected, the path is followed from each of them
 * and the results are merged in document order.
 *
 */
public class IdFunction2 extends XPathExpressionBase{
    private String id;
    private SListIterator pathEnum;
    
    public IdFunction2(String id, SList intList){
        this.id = id;
        // The cursor is created once and reused for every target node and every evaluation.
        this.pathEnum = intList.begin();
    }
    
    private LinkedList<DomLocation> collectNodes(){
        LinkedList<DomLocation> targets = new LinkedList<DomLocation>();
        IdFunction.collectById(rootNode, id, targets);
        LinkedList<DomLocation> finalResults = new LinkedList<DomLocation>();
        
        Iterator<DomLocation> i = targets.iterator();
        while(i.hasNext()){
            DomLocation root = i.next();
            // Each id target contributes at most one node; a null result from the path is skipped.
            DomLocation child = ChildSequence.resolveChildSequence((Node)root,pathEnum);
            if(child != null){
                // Inserting at the sorted position keeps finalResults in document order, which the
                // ListNodeSet then reports.
                NodeMerger.insertSorted(child,finalResults.listIterator(),DomNodeComparator.getInstance());
            }
        }
        return finalResults;
    }
    
	@Override
	public XPathObject evaluate(){
		LinkedList<DomLocation> results = collectNodes();
		return new NodeSetResult(new ListNodeSet(results));//ordered!
	}

}
