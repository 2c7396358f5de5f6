/*
 * Offers the walker's root and its current node, and moves to the first, last, next or previous
 * selected node; each move returns the node reached or null.
 */
package com.minetra.dom.interfaces;

/**
 * Walks the nodes of a tree that a walker selects, starting below its root. Each move returns the
 * node walked to and makes it current, or returns null and stays where it was.
 */
public interface MinetraTreeWalkerIf {

    MinetraNodeIf getRoot();

    MinetraNodeIf currentNode();

    MinetraNodeIf firstNode();

    MinetraNodeIf lastNode();

    MinetraNodeIf nextNode();

    MinetraNodeIf previousNode();
}
