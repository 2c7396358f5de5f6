package com.minetra.dom.interfaces;

import org.apache.xerces.xs.AttributePSVI;
import org.w3c.dom.Attr;

/**
 * Minetra-specific extensions for an attribute node.
 *
 * This interface also gives access to the post-schema-validation
 * information of the attribute through AttributePSVI.
 *
 */
public interface MinetraAttrIf extends com.minetra.dom.interfaces.MinetraNodeIf, AttributePSVI, Attr {

    /**
     * Narrows the DOM Attr return type, so callers get the Minetra element interface without a cast.
     */
    public MinetraElementIf getOwnerElement();

    String getRawValue();

    void setRawValue( String value );
}
