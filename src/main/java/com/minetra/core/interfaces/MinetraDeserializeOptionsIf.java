/*
 * One setting: a byte limit for the index adder used while deserializing, with getter and setter.
 */
package com.minetra.core.interfaces;

/**
 * Options for deserializing a database or library from a stream.
 */
public interface MinetraDeserializeOptionsIf {

    long getIndexAdderMaxBytesUsed();

    void setIndexAdderMaxBytesUsed(long bytes);
}
