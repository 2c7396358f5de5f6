/*
 * Lucene attribute holding one flag telling whether a token is a component of a compound key;
 * clear resets it and copyTo moves it to another instance.
 */
package com.minetra.index.interfaces;

import org.apache.lucene.util.AttributeImpl;

/**
 * Default implementation of compound value attribute
 */
public class MinetraCompoundAttributeImpl extends AttributeImpl implements MinetraCompoundAttribute {

    private boolean isComponent = false;

    @Override
    public void clear() {
        // Reset to false so a flag set on one token does not carry over to the next.
        isComponent = false;
    }

    @Override
    public void copyTo(final AttributeImpl target) {
        // The target must implement MinetraCompoundAttribute, otherwise this cast throws
        // ClassCastException.
        MinetraCompoundAttribute targetAttr = (MinetraCompoundAttribute) target;
        targetAttr.setIsComponent(this.isComponent);
    }

    @Override
    public boolean getIsComponent() {
        return isComponent;
    }

    @Override
    public void setIsComponent(final boolean isComponent) {
        this.isComponent = isComponent;
    }
}
