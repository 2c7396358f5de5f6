/*
 * Lets an expression describe itself to a query plan writer: its element name, its attributes and
 * its child expressions.
 */
package com.minetra.xquery;

public interface Visitable
{
   void accept(ExprVisitor visitor);


   void accept(ExprVisitor.AttributeWriter attributeWriter);


   String getElementName();

}
