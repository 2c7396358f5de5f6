/*
 * Stores the namespace, function and variable bindings that XPath evaluation looks up, and ties
 * them to the transaction that was current on the root node's session at construction. Every
 * binding and lookup method except getOrigin and getHere first calls checkValid, so once the
 * session has moved to another transaction the context throws instead of answering. Namespace
 * lookups consult the temporary bindings before the permanent ones, and clearTempNamespaceBindings
 * empties only the temporary layer. Each map is created on its first insertion, and a lookup
 * against a map that was never created returns null.
 */
package com.minetra.xpath;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.query.MinetraXPathContextInternalIf;
import com.minetra.xpath.interfaces.MinetraXPathContextIf;

import java.util.HashMap;

import org.w3c.dom.Node;

public class MinetraXPathContext
	implements MinetraXPathContextIf, MinetraXPathContextInternalIf
{
	/**
	 * Must be a DomNode, because the transaction id is read through a cast to it; any other Node
	 * fails with ClassCastException in the constructor.
	 */
	private Node absoluteRoot;

	private HashMap<String, String> namespaceBindings;
	private HashMap<String, String> functionBindings;
	private HashMap<String, Object> variableBindings;
	private HashMap<String, String> tempNamespaceBindings;

	private long transactionId;

	public MinetraXPathContext(Node absoluteRoot)
	{
		this.absoluteRoot = absoluteRoot;
		// Captured once here; checkValid compares every later call against this value.
		this.transactionId = getCurrentTransactionId();
	}

	private long getCurrentTransactionId()
	{
		return ((DomNode) absoluteRoot).getSession().getTransactionId();
	}

	// The context is only valid within the transaction it was created in.
	private void checkValid()
	{
		if (transactionId != getCurrentTransactionId())
			throw new MinetraException(MinetraException.INVALID_CONTEXT);
	}

	public Node getAbsoluteRoot()
	{
		checkValid();
		return absoluteRoot;
	}

	//-------------------------------------
	// namespaces
	//-------------------------------------
	@Override
	public String prefixLookup(String prefix)
	{
		checkValid();

		String result = null;
		if (tempNamespaceBindings != null)
			result = tempNamespaceBindings.get(prefix);
		// A temporary binding shadows a permanent one for the same prefix: with temp a→u1 and
		// permanent a→u2 the result is u1, and after clearTempNamespaceBindings it is u2.
		if (result == null && namespaceBindings != null)
			result = namespaceBindings.get(prefix);
		return result;
	}

	@Override
	public void addTempNamespaceBinding(String prefix, String uri)
	{
		checkValid();
		if (tempNamespaceBindings == null)
			tempNamespaceBindings = new HashMap<String, String>();
		tempNamespaceBindings.put(prefix, uri);
	}

	@Override
	public void addNamespaceBinding(String prefix, String uri)
	{
		checkValid();
		if (namespaceBindings == null)
			namespaceBindings = new HashMap<String, String>();
		namespaceBindings.put(prefix, uri);
	}

	@Override
	public void clearTempNamespaceBindings()
	{
		checkValid();
		if (tempNamespaceBindings != null)
			tempNamespaceBindings.clear();
	}

	//-------------------------------------
	// FuncResolv stuff
	//-------------------------------------
	@Override
	public String getClassNameForFunction(String functionName)
	{
		checkValid();
		if (functionBindings != null)
			return functionBindings.get(functionName);
		else
			return null;
	}

	@Override
	public void addFunctionBinding(String methodName, String className)
	{
		checkValid();
		if (functionBindings == null)
			functionBindings = new HashMap<String, String>();
		functionBindings.put(methodName, className);
	}

	//-------------------------------------
	// VariableBinding stuff
	//-------------------------------------
	protected void addVariableBindingInternal(String name, Object binding)
	{
		// Values stored here must be XPathResult instances, because getVariableBindingValue casts
		// them on the way out; a repeated name replaces the earlier value.
		checkValid();
		if (variableBindings == null)
			variableBindings = new HashMap<String, Object>();
		variableBindings.put(name, binding);
	}

	@Override
	public XPathResult getVariableBindingValue(String varName)
	{
		checkValid();
		if (variableBindings != null)
			return (XPathResult) variableBindings.get(varName);
		else
			return null;
	}

	@Override
	public void addVariableBinding(String name, boolean binding)
	{
		checkValid();
		addVariableBindingInternal(name, new XPathBooleanResult(binding));
	}

	@Override
	public void addVariableBinding(String name, double binding)
	{
		checkValid();
		addVariableBindingInternal(name, new XPathNumberResult(binding));
	}

	@Override
	public void addVariableBinding(String name, String binding)
	{
		checkValid();
		addVariableBindingInternal(name, new XPathStringResult(binding));
	}

	@Override
	public void addVariableBinding(String name, MinetraNodeIteratorIf binding)
	{
		checkValid();
		// Node and location iterators get different adaptors so that both are held as the same
		// node-set result type.
		addVariableBindingInternal(name, new XPathNodeSetResult(new NodeSetIfAdaptor(binding)));
	}

	@Override
	public void addVariableBinding(String name, MinetraLocationIteratorIf binding)
	{
		checkValid();
		addVariableBindingInternal(name, new XPathNodeSetResult(new LocationSetIfAdaptor(binding)));
	}

	@Override
	public Node getOrigin()
	{
		return null;
	}

	@Override
	public Node getHere()
	{
		return null;
	}
}
