package com.minetra.dom;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;

/**
 * Iterator across DOM nodes.
 */
public interface DomNodeIterator extends MinetraNodeIteratorIf, NodeCursor {
}
