package com.minetra.core.util;

import com.minetra.core.StoredObject;
import com.minetra.kernel.Page;

/**
 * Base class for the nodes of a singly linked list that is maintained in the persistent storage. It is internal
 * functionality of the database. The subclasses can implement other methods.
 *
 */
public abstract class ListNode<T extends StoredObject> extends StoredObject {
	public ListNode(Page p,int s) {
		super(p,s);
	}
	
	/**
	 * Returns null for the last node; NodeList2 walks the chain until it reaches null.
	 */
	public abstract ListNode<T> getNext();
	public abstract void setNext(ListNode<T> next);
	public abstract T getObject();
}
