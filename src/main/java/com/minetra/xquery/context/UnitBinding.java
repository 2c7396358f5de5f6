/*
 * Binding around exactly one non-null value, which it exposes to SimpleBinding through getValue.
 */
package com.minetra.xquery.context;

import com.minetra.xquery.types.XQueryValueIf;

/**
 * Implementation of a Binding that only has a single Item.
 */
public class UnitBinding extends SimpleBinding
{
    private final XQueryValueIf value;

    public UnitBinding(XQueryValueIf value)
    {
        // Checked only when assertions are enabled.
        assert value != null;
        this.value = value;
    }

    @Override
    protected XQueryValueIf getValue()
    {
        return value;
    }

    @Override
    public Binding importInto(XQueryContext targetContext)
    {
        // Imports the single value into the target context's session.
        return new UnitBinding(value.importInto(targetContext.getSession()));
    }

    @Override
    public String toString()
    {
        return value.toString();
    }
}
