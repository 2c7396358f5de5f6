package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraFunctionIf;

import org.w3c.dom.Node;

/**
 * This abstract class contains two functions to be used to change the behaviour
 * of a node traversal.
 * <br>
 * In this way it becomes possible to execute different function during the change
 * traversal.
 */

public abstract class DomFunction implements MinetraFunctionIf
{
	/**
	 * By default return <code>false</code>.
	 * When <code>isDone</code> returns <code>true</code> the traversal
	 * is stopped.
	 */
    @Override
	public boolean isDone(Node node)
	{
		// With both defaults the traversal never stops early and considers every node. Subclasses
		// override one or both methods.
		return false;
	}

	/**
	 * By default return <code>true</code>.
	 * Only the nodes for which <code>test()</code>
	 * return <code>true</code> are considered by
	 * the underlying change mechanism.
	 */

    @Override
	public boolean test(Node node)
	{
		return true;
	}

}
