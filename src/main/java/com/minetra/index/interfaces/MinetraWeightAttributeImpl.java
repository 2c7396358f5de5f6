/*
 * Stores one float weight that starts at 1 and goes back to 1 on clear; copyTo writes the weight
 * into another weight attribute.
 */
package com.minetra.index.interfaces;

import org.apache.lucene.util.AttributeImpl;

/**
 * Default implementation of the weight attribute; Lucene's attribute factory finds it by name.
 */
public class MinetraWeightAttributeImpl extends AttributeImpl implements MinetraWeightAttribute {

    private float weight = 1;

    /**
     * Resets to 1, the same value as the field initializer.
     */
    @Override
    public void clear() {
        weight = 1;
    }

    @Override
    public void copyTo(final AttributeImpl target) {
        // The target must implement MinetraWeightAttribute; any other attribute fails the cast
        // with ClassCastException.
        MinetraWeightAttribute targetAttr = (MinetraWeightAttribute) target;
        targetAttr.setWeight(this.weight);
    }

    @Override
    public float getWeight() {
        return weight;
    }

    @Override
    public void setWeight(final float w) {
        this.weight = w;
    }
}
