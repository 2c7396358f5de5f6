package com.minetra.query.interfaces;

import java.util.Iterator;

/**
 * A function written in Java that a query calls: bound to a name with
 * setFunction, used as highlighter, or named in a minetra:java call.
 */
public interface MinetraXQueryExtensionFunctionIf {

    /**
     * Calls the function.
     *
     * @param args one iterator over the values of each argument
     * @return the items of the result sequence; an element that is an
     *         iterator or an array is unfolded into the sequence
     */
    public Object[] call(Iterator<? extends MinetraXQueryValueIf>[] args);
}
