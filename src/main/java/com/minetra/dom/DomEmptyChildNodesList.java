/*
 * Always-empty node list: length 0, and item returns null for any index.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;

public class DomEmptyChildNodesList implements MinetraNodeListIf {
	public int getLength() {
		return 0;
	}

	public MinetraNodeIf item(int index) {
		return null;
	}
}
