package com.minetra.xDB_10_3_0;

import com.minetra.xpath.XPathValue;

import org.w3c.dom.Node;

/**
 * XPointerQuery rejects context nodes that are not the absolute root or one of its descendants.
 */
public interface XPathContext {
  public Node getAbsoluteRoot();

  // Methods to provide namespace context

  /**
   * Looks up the namespace URI bound to a particular prefix.
   *
   * @param prefix
   *            The prefix for which the namespace URI is required.
   * @return The namespace URI which matches to the prefix, or null.
   */
  String lookupNamespaceUri(String prefix);

  void declareNamespace(String prefix, String namespaceURI);

  /**
   * evaluateXPointer calls this first, so bindings do not carry over from one evaluation to the
   * next.
   */
  void clearNamespaces();

  /**
   * Get the prefix to which the uri is bound. This is not a 1-1 function, because there may be
   * multiple prefixes that are bound to the same URI. If there are multiple prefixes, which one
   * is returned by this function is implementation specific.
   * <p>
   * The prefix for the default namespace is defined by xml as the empty string.
   * </p>
   * @param uri
   * @return The prefix to which uri is bound, or null if the uri is not defined in the namespace
   *         context
   */
  String lookupPrefix(String uri);

  // extensions
  public XPathValue getFunction(String name);

  Node getHere();
  Node getRootNode();
}
