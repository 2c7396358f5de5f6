/*
 * Gives XPath evaluation its absolute root, prefix-to-namespace lookup with temporary bindings,
 * function class names, variable values, and here and origin nodes.
 */
package com.minetra.query;

import com.minetra.xpath.XPathResult;

import org.w3c.dom.Node;

public interface MinetraXPathContextInternalIf {
	
	Node getAbsoluteRoot();


	String prefixLookup(String prefix);
	
	void addTempNamespaceBinding(String prefix, String namespaceUri);

	void clearTempNamespaceBindings();
	
	String getClassNameForFunction(String name);

	XPathResult getVariableBindingValue(String name);

	Node getHere();

	Node getOrigin();
}
