package com.minetra.xquery;

public interface PlanVisitor
{
    /** Visits a plan visitable object.
     * @param etv Object to visit
     */
    void visit(PlanVisitable etv);

    public interface AttributeSink
    {
        /** Sets the attribute in the current element
         * @param name    Name of the attribute
         * @param value   Value of the attribute
         */
        void setAttribute(String name, Object value);
    }

}
