/*
 * Base for Ant data types that loads the MinetraAntResourceBundle once per instance and builds
 * messages from it by string key or numeric code, optionally filled in with MessageFormat.
 */
package com.minetra.anttasks.types;

import com.minetra.messages.MinetraAntResourceBundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.DataType;

/**
 * Base class for ant data types that need message resources.
 */
public class BasicDataType extends DataType
{
    private ResourceBundle bundle;

    public BasicDataType()
    {
	super();
	bundle = MinetraAntResourceBundle.getBundle(MinetraAntResourceBundle.class.getName());
    }

    protected String getResource(final String name)
    {
	return bundle.getString(name);
    }

    /**
     * Numeric codes become bundle keys through MinetraAntResourceBundle.asString.
     */
    protected String getResource(final int resource)
    {
	return bundle.getString(MinetraAntResourceBundle.asString(resource));
    }

    protected String getResource(final int resource, final Object[] parameters)
    {
	final String message = getResource(resource);
	return MessageFormat.format(message, parameters);
    }

    /**
     * Fails the build with message 20000, parameterised by the option name, when the option is
     * unset.
     */
    protected void require(final Object option, final String optionName)
    {
	if (option == null)
	{
	    throw new BuildException(getResource(20000, new String[] { optionName }));
	}
    }
}
