/*
 * Declares a collection of AS objects read by name or by index, set, and removed by name.
 */
package org.w3c.dom.as;

public interface ASNamedObjectMap
{
    public int getLength();

    public ASObject getNamedItem(String name);

    public ASObject item(int index);

    public ASObject removeNamedItem(String name);

    public ASObject setNamedItem(ASObject arg);
}
