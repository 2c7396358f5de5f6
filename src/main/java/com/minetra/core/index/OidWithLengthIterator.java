/*
 * getTextLength refers to the latest nextValue, so read it before advancing.
 */
package com.minetra.core.index;

/**
 * An oid iterator that also gives the text length indexed with the oid last returned by
 * nextValue.
 */
public interface OidWithLengthIterator extends OidIterator {

    public int getTextLength();
}
