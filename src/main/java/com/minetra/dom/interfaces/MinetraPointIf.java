/*
 * Gives a point as three parts: its container node, an index into that node, and a point type that
 * tells how the index is read.
 */
package com.minetra.dom.interfaces;

/**
 * A position in the repository: a container node and an index into it (a child index, or a
 * character index for a text container).
 */
public interface MinetraPointIf extends MinetraLocationIf {

    MinetraNodeIf getContainerNode();

    int getIndex();

    /**
     * The kind of position: before a child, or inside character data.
     */
    short getPointType();
}
