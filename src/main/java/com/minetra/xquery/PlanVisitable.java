/*
 * Implemented by plan nodes that QueryPlanWriter turns into elements.
 */
package com.minetra.xquery;

public interface PlanVisitable
{
    public void visitAttributes(PlanVisitor.AttributeSink sink);
    public void visitChildren(PlanVisitor visitor);
    public String getElementName();
}
