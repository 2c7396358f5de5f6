/*
 * Ant data type that gathers the settings of one index sub-path: an xpath, a value type defaulting
 * to "string", a set of option flags and a score boost defaulting to 1.0. Each boolean setter adds
 * or removes one SubPathOptions flag. addMinetraSubPath copies the flags and boost onto a supplied
 * MinetraSubPathIf, while xpath and type are exposed only through their getters.
 */
package com.minetra.anttasks.types;

import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.index.interfaces.MinetraSubPathIf.SubPathOptions;

import java.util.EnumSet;
import java.util.Set;

import org.apache.tools.ant.types.DataType;

public final class AntSubPath extends DataType 
{
    /**
     * Starts empty, so an option is on only if its attribute was set to true.
     */
    private final Set<SubPathOptions> options = EnumSet.noneOf(SubPathOptions.class);
    private String                    xpath;
    private String                    type="string";
    private float                     boost = 1.0f;

    public AntSubPath()
    {
	super();
    }

    /**
     * Removing on false lets a later false value cancel an earlier true.
     */
    private void setOption(final SubPathOptions opt, final boolean setIt)
    {
	if (setIt)
	{
	    options.add(opt);
	}
	else
	{
	    options.remove(opt);
	}
    }

    public void setXpath(final String xpath)
    {
	this.xpath = xpath;
    }

    public String getXpath()
    {
	return xpath;
    }

    public void setType(final String type)
    {
	this.type = type;
    }

    public String getType()
    {
	return type;
    }

    public void setLeadingWildcard(final boolean leadingWidlcard)
    {
	setOption(SubPathOptions.LEADING_WILDCARD, leadingWidlcard);
    }

    public void setFulltextsearch(final boolean useIt)
    {
	setOption(SubPathOptions.FULL_TEXT_SEARCH, useIt);
    }

    public void setIncludeDescendants(final boolean useIt)
    {
	setOption(SubPathOptions.INCLUDE_DESCENDANTS, useIt);
    }

    public void setCompressed(final boolean useIt)
    {
	setOption(SubPathOptions.COMPRESS, useIt);
    }

    public void setReturningContents(final boolean useIt)
    {
	setOption(SubPathOptions.RETURNING_CONTENTS, useIt);
    }

    public void setStartEndMarkers(final boolean useIt)
    {
	setOption(SubPathOptions.START_END_MARKERS, useIt);
    }

    public void setValuecomparison(final boolean useIt)
    {
	setOption(SubPathOptions.VALUE_COMPARISON, useIt);
    }

    /**
     * Sets the same flag as setReturningContents, and whichever runs last decides;
     * setStartendmarkers pairs with setStartEndMarkers the same way.
     */
    public void setReturningcontents(final boolean set)
    {
	setOption(SubPathOptions.RETURNING_CONTENTS, set);    
    }

    public void setEnumerateelements(final boolean set)
    {
	setOption(SubPathOptions.ENUMERATE_REPEATING_ELEMENTS, set);
    }

    public void setStartendmarkers(final boolean set)
    {
	setOption(SubPathOptions.START_END_MARKERS, set);
    }

    public void setSortable(final boolean set)
    {
	setOption(SubPathOptions.SORTABLE, set);
    }
	
    public void setScoreboost(final float scoreboost)
    {
	boost = scoreboost;
    }

    /**
     * Adds this type's flags to those already on sp without clearing any, overwrites its boost,
     * and returns the same object.
     */
    public MinetraSubPathIf addMinetraSubPath(final MinetraSubPathIf sp)
    {
	sp.getOptions().addAll(options);
	sp.setScoreBoost(boost);
	return sp;
    }
}
