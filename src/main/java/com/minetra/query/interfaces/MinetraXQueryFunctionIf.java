package com.minetra.query.interfaces;

import javax.xml.namespace.QName;

/**
 * Interface that represents an XQuery function.  It is extension of <code>MinetraXQueryValueIf</code>.
 *
 * In addition to the <code>MinetraXQueryValueIf</code> data (the default string value) and
 * structure (the sequence of children), wraps the name and arity.
 *
 * 
 * 
 * @see MinetraXQueryValueIf
 */
public interface MinetraXQueryFunctionIf extends  MinetraXQueryValueIf {
    /**
     * Get the name of this function
     *
     * @return the name
     */
    QName getName();
    /**
     * Get the arity of this function
     *
     * @return the arity
     */
    int getArity();
}
