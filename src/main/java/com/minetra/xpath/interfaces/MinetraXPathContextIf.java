/*
 * Declares how a caller registers, before a query runs, the namespace prefixes, Java-implemented
 * functions and variable values an expression may use. addVariableBinding is overloaded for the
 * XPath value kinds boolean, number, string and node set, plus location sets.
 */
package com.minetra.xpath.interfaces;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;

/**
 * The context of an XPath or XPointer query: the namespace prefixes, user
 * functions and variables the expression may use (see
 * MinetraNodeIf.createXPathContext).
 */
public interface MinetraXPathContextIf {

    /**
     * Binds a namespace prefix for the expression.
     */
    public void addNamespaceBinding(String prefix, String uri);

    /**
     * Binds a function name to the Java class that implements it.
     */
    public void addFunctionBinding(String methodName, String className);

    /**
     * Binds a variable to a boolean value.
     */
    public void addVariableBinding(String name, boolean binding);

    /**
     * Binds a variable to a number value.
     */
    public void addVariableBinding(String name, double binding);

    /**
     * Binds a variable to a string value.
     */
    public void addVariableBinding(String name, String binding);

    /**
     * Binds a variable to a node set.
     */
    public void addVariableBinding(String name, MinetraNodeIteratorIf binding);

    /**
     * Binds a variable to a location set.
     */
    public void addVariableBinding(String name, MinetraLocationIteratorIf binding);
}
