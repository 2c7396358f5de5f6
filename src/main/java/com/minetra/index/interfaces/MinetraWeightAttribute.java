package com.minetra.index.interfaces;

import org.apache.lucene.util.Attribute;

/**
 * Weight attribute
 */
public interface MinetraWeightAttribute extends Attribute {
    /**
     * Like MinetraCompoundAttribute, this is a Lucene attribute carried with each token. No range is
     * enforced on the weight here.
     */
    float getWeight();

    void setWeight(float w);
}
