/*
 * A name test that matches nothing: restart and nextNode always return null, restart also zeroes
 * index, and getSize is zero; copy keeps only the string name.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class NullStringNodeSet extends NamedNodeTest {

	public NullStringNodeSet(String stringName) {
		super(stringName);
	}
	
	@Override
	public DomLocation firstNode() {
		return restart();
	}

	@Override
	public DomLocation restart() {
		index = 0;
		currentNode = null;
		return currentNode;
	}

	@Override
	public DomLocation nextNode() {
		currentNode = null;
		return currentNode;
	}

	@Override
	public int getSize() {
		size = 0;
		return size;
	}

	@Override
	public NodeSet copy() {
		return new NullStringNodeSet(this.stringName);
	}

}
