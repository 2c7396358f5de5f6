/*
 * Abstract node set that keeps a short type code for its subclasses.
 */
package com.minetra.xpath;

public abstract class TypeAxis extends NodeSet {
    protected short mType;

    public TypeAxis(short aType) {
        mType = aType;
    }
}
