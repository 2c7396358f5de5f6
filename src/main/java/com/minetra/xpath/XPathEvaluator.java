package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNode;
import com.minetra.kernel.Session;
import com.minetra.query.MinetraXPathContextInternalIf;

/**
 * This is the base class for all XPath expression evaluators. It minimally declares a
 * go method that is used to evaluate the expression. It also holds the members
 * in which an evaluator can hold some state; this data is needed for evaluation.
 */
public abstract class XPathEvaluator extends XPathComparator {
    /**
     * Node which is the context of this XPathEvaluator.
     */
    protected transient DomLocation contextNode;
    /**
     * Position in the context nodeset.
     */
    protected transient int contextPosition;
    /**
     * The contextNodeSet this XPathEvaluator is operating in.
     */
    protected transient NodeSet contextNodeSet;
    /**
     * The root of the document this query is executed on.
     */
    protected transient DomLocation absoluteRoot;
    
    /**
     * Declare the <code>MinetraXPathContextInternalIf</code> that is the host to this
     * XPathEvaluator.
     */
    protected transient MinetraXPathContextInternalIf context;

    /**
     * Declare the type of this <code>XPathEvaluator</code>.
     */
    protected short type;

    /**
     * Null until setNames; removeNames sets it back to null.
     */
    protected SList names = null;

    /**
     * Get the namelist of this XPathEvaluator.
     * @return the namelist.
     */
    public SList getNames() {
        return names;
    }

    /**
     * Set the namelist for this XPathEvaluator.
     */
    public void setNames(SList l) {
        names = l;
    }

    /**
     * Set the type of this XPathEvaluator.
     */
    public void setType(short t) {
        // Codes: 1 node set, 2 boolean, 3 string, 4 number, matching XPathResult.getType().
        type = t;
    }

    /**
     * Get the type of this XPathEvaluator.
     * @return the type.
     */
    public short getType() {
        return type;
    }

    /**
     * This does the evaluation for the XPath expression this XPathEvaluator
     * is responsible for.
     * @return this method returns a XPathResult instance holding the result
     * of evaluating this method.
     * @exception XPathException usually when something is wrong.
     */
    public abstract XPathResult go();

    /**
     * Sets the contextNode of this XPathEvaluator.
     */
    public void setContextNode(MinetraXPathContextInternalIf inContext, DomLocation loc, int pos, NodeSet nSet, DomLocation ar) {
        // Must run before go(): evaluators read context, contextNode and absoluteRoot during
        // evaluation. UserFunction passes these same values to each argument.
        contextNode = loc;
        contextPosition = pos;
        contextNodeSet = nSet;
        absoluteRoot = ar;
        context = inContext;
    }

    /**
     * Remove the namelist.
     */
    public void removeNames() {
        names = null;
    }

    protected Session getSession() {
        // Requires absoluteRoot to be a DomNode and already set by setContextNode; otherwise this
        // cast fails.
        return ((DomNode)absoluteRoot).getSession();
    }
}
