/*
 * Keeps an element's attributes in a list, in the order of its getFirstAttr/getNextAttr chain, and
 * serves them by index or by namespace and local name. setNamedItemNS only appends to this list
 * and refuses an attribute already in it, so indexes handed out earlier stay valid. The other
 * name-based lookups and removals throw.
 */
package com.minetra.dom.xs;

import com.google.common.collect.Lists;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomAttrMap;
import com.minetra.dom.DomElement;
import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class AttributesWrapper implements DomAttrMap {
	private ArrayList<DomAttr> attrs;
	public AttributesWrapper(DomElement elem){
		attrs = Lists.newArrayList();
		for(DomAttr attr = elem.getFirstAttr(); attr!= null; attr = attr.getNextAttr()){
			attrs.add(attr);
		}
	}
	/**
	 * An index outside the list gives null rather than an exception.
	 */
	public DomAttr item(int index) {
		if(index >= 0 && index < attrs.size())
			return attrs.get(index);
		return null;
	}

	public int getLength() {
		return attrs.size();
	}
	/**
	 * Scans in list order and returns the first attribute whose namespace and local name both
	 * match. A null namespace matches only attributes with a null namespace.
	 */
	public DomAttr getNamedItemNS(String namespaceURI, String localName) {
		Iterator<DomAttr> attrList = attrs.iterator();
		while(attrList.hasNext()) {
			DomAttr attr = attrList.next();
			if(checkEquals(namespaceURI, attr.getNamespaceURI())
					&& checkEquals(localName, attr.getLocalName()))
				return attr;
		}
		return null;
	}
	/**
	 * Finds the position by equals() on the stored attributes, not by name. Returns -1 for null or
	 * for an attribute that is not in the list.
	 */
	int getIndex(Attr attr) {
		if (attr == null) {
			return -1;
		}
		for(int i=0; i<attrs.size(); i++) {
			if(attrs.get(i).equals(attr))
				return i;
		}
		return -1;
	}
	private boolean checkEquals(String s1, String s2) {
		if(s1 == null)
			return s2 == null;
		return s1.equals(s2);
	}
	/**
	 * Always returns null because nothing is ever replaced. A duplicate is judged by getIndex, so
	 * it must be the same attribute, not just one with the same name.
	 */
	public DomAttr setNamedItemNS(Node node) {
		DomAttr attr = (DomAttr) node;
		if (getIndex(attr) != -1) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Attribute " + node + " already exists");
		}
		attrs.add(attr);
		return null;
	}		
	public DomAttr getNamedItem(String name) {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "AttributesWrapper should not be used in this way");
	}
	public DomAttr setNamedItem(Node arg) {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "AttributesWrapper should not be used in this way");
	}
	public DomAttr removeNamedItem(String name) {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "AttributesWrapper should not be used in this way");
	}
	public DomAttr removeNamedItemNS(String namespaceURI, String localName) {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "AttributesWrapper should not be used in this way");
	}


}
