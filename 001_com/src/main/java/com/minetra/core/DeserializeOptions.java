/*
 * Holds one deserialization byte limit, set through the interface and read back by its getter; it
 * is 0 until set.
 */
package com.minetra.core;

import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;

public class DeserializeOptions implements MinetraDeserializeOptionsIf {

    private long indexAdderMaxBytesUsed;
    
    public long getIndexAdderMaxBytesUsed() {
        return indexAdderMaxBytesUsed;
    }

    @Override
    public void setIndexAdderMaxBytesUsed(long v) {
        indexAdderMaxBytesUsed = v;
    }

}
