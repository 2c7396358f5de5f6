/*
 * Supplies XPath evaluation with a root node, resettable namespace prefix bindings, function
 * bindings, variables, and here and context nodes.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.xpath.XPathObject;

import org.w3c.dom.Node;

public interface QueryContext
{
  Node getRoot();

  String getNamespaceUri(String prefix);

  void addNamespace(String prefix, String namespaceUri);

  void resetNamespaces();

  String getFunctionBinding(String functionName);

  XPathObject getVariable(String name);

  Node getHere();

  Node getContextNode();
}
