/*
 * Declares the read side of a query result: one type code, plus one accessor for each kind of
 * result.
 */
package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;

/**
 * The result of an XPath or XPointer query. Its type tells which accessor
 * gives the result: 1 node set, 2 boolean, 3 string, 4 number.
 */
public interface MinetraQueryResultIf {

    /**
     * @return the type of the result: 1 node set, 2 boolean, 3 string, 4 number
     */
    public short getType();

    /**
     * The accessor for type 3.
     */
    public String getStringValue();

    /**
     * The accessor for type 2.
     */
    public boolean getBooleanValue();

    /**
     * The accessor for type 4.
     */
    public double getNumberValue();

    /**
     * @return the locations of a node set result, in document order
     */
    public MinetraLocationIteratorIf getLocationSetValue();
}
