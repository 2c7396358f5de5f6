/*
 * Binding backed by a list of result values, offering indexed access, a count and an int
 * properties value, and able to recreate itself in another context's session.
 */
package com.minetra.xquery.context;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;
import java.util.List;

public final class StoredResultBinding implements Binding
{
    private final List<? extends MinetraXQueryValueIf> contents;

    private int properties;

    public StoredResultBinding(List<? extends MinetraXQueryValueIf> contents)
    {
        this.contents = contents;
    }

    /**
     * An index past the end returns null instead of throwing; each element must be an
     * XQueryValueIf or the cast fails.
     */
    public XQueryValueIf getValue(int index)
    {
        if (index < contents.size())
            return (XQueryValueIf) contents.get(index);
        return null;
    }

    /**
     * Always null for this binding.
     */
    public List<? extends XQueryValueIf> getLibraryValue()
    {
        return null;
    }

    public long getCount()
    {
        return contents.size();
    }

    public void setProperties(int properties)
    {
        this.properties = properties;
    }

    public int getProperties()
    {
        return properties;
    }

    /**
     * Returns a new Binding holding each value imported into the session of the target context, with the same
     * properties as this Binding.
     */
    public Binding importInto(XQueryContext targetContext)
    {
        List<MinetraXQueryValueIf> contentsCopy = new ArrayList<MinetraXQueryValueIf>();
        for (MinetraXQueryValueIf value : contents)
        {
            contentsCopy.add(((XQueryValueIf) value).importInto(targetContext.getSession()));
        }
        StoredResultBinding binding = new StoredResultBinding(contentsCopy);
        // Copied directly so the new binding keeps the same flags.
        binding.properties = properties;
        return binding;
    }
}
