package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.Iterator;
import java.util.List;

/**
 * A node set backed by a List<DomLocation>.
 * Whether the nodes are in document order is given by the ordered flag.
 *
 */
public class ListNodeSet extends NodeSet{
    private transient List<DomLocation> list;
    private transient Iterator<DomLocation> iterator;
    private boolean ordering = true;
    
    public ListNodeSet(List<DomLocation> nodeList){
        this(nodeList,true);
    }
    
    /**
     * The list is kept as given, not copied; ordered tells whether it is in document order.
     */
    public ListNodeSet(List<DomLocation> nodeList, boolean ordered){
        list = nodeList;
        ordering = ordered;
    }
    
    @Override
    public boolean isOrdered(){
        return ordering;
    }
    
    @Override
    public DomLocation firstNode(){
        return restart();
    }

    @Override
    public DomLocation restart(){
        // A fresh iterator on each restart lets iteration begin again; nextNode needs restart or
        // firstNode first.
        iterator = list.listIterator();
        return nextNode();
    }
    
    @Override
    public DomLocation nextNode(){
        return (iterator.hasNext() ?
            iterator.next() : null);
    }
   
	@Override
	public int getSize(){
		// The size comes straight from the list and needs no iteration.
		return list.size();    
	}
	
	/**
	 * the list of DomLocation is shared between copies
	 */
	@Override
	public NodeSet copy(){
		return new ListNodeSet(list, ordering);
	}

    /**
     * does nothing
     */
    public void delete(){}
	
}
