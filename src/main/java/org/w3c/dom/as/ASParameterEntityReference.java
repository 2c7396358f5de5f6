/*
 * Declares an AS object type that adds no members to ASObject.
 */
package org.w3c.dom.as;

public interface ASParameterEntityReference extends ASObject
{
}
