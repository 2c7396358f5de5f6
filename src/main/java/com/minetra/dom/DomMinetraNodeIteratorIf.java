package com.minetra.dom;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;

/**
 * Joins the internal node iterator with MinetraNodeIteratorIf and declares nothing of its own.
 */
public interface DomMinetraNodeIteratorIf extends DomNodeIteratorIf, MinetraNodeIteratorIf {

}
