/*
 * A mutable box around one boolean, read with getValue and changed in place with setValue.
 */
package com.minetra.xpath;

public class BoolWrap {
    private boolean mBoolean;

    public BoolWrap(boolean aBoolean) {
        mBoolean = aBoolean;
    }
    
    public boolean getValue() {
        return mBoolean;
    }
    
    public void setValue(boolean aBoolean) {
        mBoolean = aBoolean;
    }
}
