/*
 * Read-only access by position, through a length and an item lookup.
 */
package org.w3c.dom.as;

/**
 * Ordered list of AS objects, read by index.
 */
public interface ASObjectList
{
    public int getLength();

    public ASObject item(int index);
}
