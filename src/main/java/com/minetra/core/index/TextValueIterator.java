/*
 * A value iterator that also reports a text length.
 */
package com.minetra.core.index;

public interface TextValueIterator extends ValueIterator {
    int getTextLength();
}
