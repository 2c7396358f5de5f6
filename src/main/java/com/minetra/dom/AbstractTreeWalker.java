package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;
import com.minetra.dom.namebase.Namebase;

/**
 * Base class of the DOM Level 2 Traversal TreeWalker implementations.
 */
public abstract class AbstractTreeWalker implements MinetraTreeWalkerIf {

  DomNode root;
  /** The nameCode of the current name filter. */
  int nameCode;
  /** The namespaceCode of the current namespace filter. */
  int namespaceCode;
  /** The name filter. Can be null. */
  String name;
  /** The namespaceURI filter. Can be null. */
  String namespaceURI;

  AbstractTreeWalker(DomNode rootNode, String name, String namespaceURI) {
    root = rootNode;
    this.name = name;
    this.namespaceURI = namespaceURI;
    // The codes are cached from the root's name base. Changing name or namespaceURI requires
    // calling resolveNameCodes again.
    resolveNameCodes();
  }

  /** Prepares the cursor for a new walk. */
  abstract void init();

  public final DomNode rootNode() {
    return root;
  }

  /**
   * Resolves the name and prefix codes for the given parameter strings and the name base of the
   * tree walker root.
   */
  final void resolveNameCodes() {
    Namebase nameBase = root.getNameBase();
    nameCode = nameBase.get(name);
    namespaceCode = nameBase.get(namespaceURI);
  }

  /** Returns true if the current name filter is a namebase name. */
  final boolean hasNameCode() {
    return nameCode != -2;
  }

  /**
   * Returns true if the localname and namespace of the given element match the current local name
   * and namespace filter.
   */
  final boolean matchesElement(DomElement element) {
    return element.getNameBasePostfixCode() == nameCode && matchesNamespace(element.getNameBaseNamespaceURICode());
  }

  /**
   * Returns true if the given namespace uri code match the code of the current namespace filter.
   * The code -1 stands for no namespace.
   */
  final boolean matchesNamespace(int elemNamespaceURICode) {
    // A null filter matches only elements without a namespace (-1). A non-null filter never
    // matches -1, whatever namespaceCode holds.
    return (elemNamespaceURICode == -1 && namespaceURI == null)
        || (elemNamespaceURICode != -1 && elemNamespaceURICode == namespaceCode);
  }

  /**
   * Returns true if the qualified name of the given element matches the current name and namespace
   * filter.
   */
  final boolean matchesQualifiedName(DomElement element) {
    // Without a namespace filter the full node name, prefix included, is compared. With one, the
    // local name and URI are compared.
    return (namespaceURI == null && element.getNodeName().equals(name))
        || (namespaceURI != null
            && name.equals(element.getLocalName())
            && namespaceURI.equals(element.getNamespaceURI()));
  }

  /**
   * Advances the cursor to the next node in the iteration. Returns null when there are no more
   * nodes.
   */
  public final DomNode advance() {
    return advanceCursor();
  }

  /**
   * Advances to cursor to the next node and returns the next node when there is
   * a (valid) node, or null otherwise.
   */
  abstract DomNode advanceCursor();

  /** Returns the node pointed to by the cursor. */
  abstract DomElement nodeAtCursor();

  /** Returns the last node in the iteration. */
  public final DomNode findLast() {
    // The cursor ends past the last node. With no further nodes, the result is the current node.
    DomNode lastElement = nodeAtCursor();
    while (advance() != null) {
      lastElement = nodeAtCursor();
    }
    return lastElement;
  }

  public final DomNode firstNodeInternal() {
    // init must run first so the walk begins at the start regardless of earlier cursor moves.
    init();
    // the first node is found by advancing from the start
    return advance();
  }

  /** Returns the current node the user has at his disposal. */
  public final DomNode currentElement() {
    return nodeAtCursor();
  }

  public abstract DomNode previousElement();

  // MinetraTreeWalkerIf implementation

  @Override
  public MinetraNodeIf currentNode() {
    return currentElement();
  }

  @Override
  public MinetraNodeIf firstNode() {
    return firstNodeInternal();
  }

  @Override
  public MinetraNodeIf lastNode() {
    return findLast();
  }

  @Override
  public MinetraNodeIf previousNode() {
    return previousElement();
  }

  @Override
  public MinetraNodeIf nextNode() {
    return advance();
  }

  @Override
  public MinetraNodeIf getRoot() {
    return rootNode();
  }
}
