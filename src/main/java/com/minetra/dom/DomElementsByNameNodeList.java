/*
 * Node list computed on demand from a tree walker: item restarts at firstNode and steps forward
 * index times, and getLength walks the whole sequence. Each call therefore resets the shared
 * walker and costs a full or partial traversal.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

import org.w3c.dom.Node;

public class DomElementsByNameNodeList implements MinetraNodeListIf {
	private MinetraTreeWalkerIf walker;

	DomElementsByNameNodeList(MinetraTreeWalkerIf walker) {
		this.walker = walker;
	}

	public MinetraNodeIf item(int index) {
		MinetraNodeIf node;
		for (node = this.walker.firstNode(); node != null && index > 0; --index) {
			node = this.walker.nextNode();
		}

		return node;
	}

	public int getLength() {
		int count = 0;

		Node node;
		for (node = this.walker.firstNode(); node != null; node = this.walker.nextNode()) {
			++count;
		}

		return count;
	}
}
