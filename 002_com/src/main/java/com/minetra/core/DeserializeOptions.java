package com.minetra.core;

import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;

public class DeserializeOptions implements MinetraDeserializeOptionsIf {
    /**
     * Zero until set; the setter accepts any value, including negative ones.
     */
    private long maxBytesUsed;

    @Override
    public long getIndexAdderMaxBytesUsed() {
        return maxBytesUsed;
    }

    @Override
    public void setIndexAdderMaxBytesUsed(final long bytes) {
        maxBytesUsed = bytes;
    }
}
