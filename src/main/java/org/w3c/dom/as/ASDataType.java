/*
 * Exposes only the short type code of a declaration's data type.
 */
package org.w3c.dom.as;

/**
 * Data type of a declaration, given by its type code (1 for string data, 1001 for complex
 * content).
 */
public interface ASDataType
{
    public short getDataType();
}
