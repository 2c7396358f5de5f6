/*
 * Holds the context that a caller stores through setContext before calling evaluate, plus a short
 * result type code and an optional SList of names that can be set, read or cleared.
 */
package com.minetra.xpath;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomLocation;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_5_11.QueryContext;

/**
 * Base class for XPath expressions; holds the evaluation context
 * and an optional list of names.
 */

public abstract class XPathExpressionBase extends XPathOperators {
	
  /**
   * The context fields are transient, so Java serialization leaves them out and setContext must
   * supply them again before evaluate. Only type and names are kept.
   */
  protected transient QueryContext context;
  protected transient DomLocation contextNode;
  protected transient NodeSet contextNodeSet;
  protected transient int contextPosition;
  protected transient DomLocation rootNode;
  protected short type;

  /**
   * Stays null until setNames; clearNames returns it to null.
   */
  protected SList names=null;

  public SList getNames() {
    return names;
  }

  public void setNames(SList names) {
    this.names=names;
  }

  public void setType(short type) {
    this.type = type;
  }

  public short getType() {
	  return type;
  }

  /**
   * Subclasses compute their value from the fields setContext filled, so setContext must run
   * first.
   */
  public abstract XPathObject evaluate();

  /**
   * Sets the context in which this expression is evaluated.
   */
  public void setContext(QueryContext context, DomLocation contextNode, int contextPosition, NodeSet contextNodeSet, DomLocation rootNode) {
    this.contextNode=contextNode;
    this.contextPosition=contextPosition;
    this.contextNodeSet=contextNodeSet;
    this.rootNode=rootNode;
    this.context = context;	  
  }

  public void clearNames() {
    names=null;
  }
  
  /**
   * Reads the session through the root node, so it needs the context set first.
   */
  protected Session getSession() {
    // Requires rootNode to be a DomNode. A null root or another node type makes this cast or
    // call fail.
    return ((DomNode)this.rootNode).getSession();
  }
}
