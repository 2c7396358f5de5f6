package com.minetra.xpath;

import com.minetra.dom.DocumentOrderComparator;
import com.minetra.dom.DomNodeLocation;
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
    
    private LinkedList<DomNodeLocation> collectNodes(){
        LinkedList<DomNodeLocation> targets = new LinkedList<DomNodeLocation>();
        IdFunction.collectById(rootNode, id, targets);
        LinkedList<DomNodeLocation> finalResults = new LinkedList<DomNodeLocation>();
        
        Iterator<DomNodeLocation> i = targets.iterator();
        while(i.hasNext()){
            DomNodeLocation root = i.next();
            // Each id target contributes at most one node; a null result from the path is skipped.
            DomNodeLocation child = ChildPathResolver.resolve((Node)root,pathEnum);
            if(child != null){
                // Inserting at the sorted position keeps finalResults in document order, which the
                // ListNodeSet then reports.
                NodeMerger.insertSorted(child,finalResults.listIterator(),DocumentOrderComparator.getInstance());
            }
        }
        return finalResults;
    }
    
	@Override
	public XPathObject evaluate(){
		LinkedList<DomNodeLocation> results = collectNodes();
		return new NodeSetResult(new ListNodeSet(results));//ordered!
	}

}
