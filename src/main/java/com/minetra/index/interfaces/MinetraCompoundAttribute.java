package com.minetra.index.interfaces;

import org.apache.lucene.util.Attribute;

/**
 * Compound value attribute
 */
public interface MinetraCompoundAttribute extends Attribute {

    /**
     * getter for is-component
     *
     * @return this token's is-component value.
     */
    boolean getIsComponent();

    /**
     * setter for is-component
     *
     * @param isComponent Whether this token is a component of a compound key.
     */
    void setIsComponent(boolean isComponent);
}
