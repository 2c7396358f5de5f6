package com.minetra.dom;

import com.google.common.collect.ImmutableMap;

/**
 * Provides access to the configuration of an LSInput or LSOutput.
 */
public abstract class DomLSConfiguration extends DomConfiguration
{
	/**
	 * return false if something is unknown or cannot be normalized
	 * <br> values:	<code>true</code>[<code>default</code>], <code>false</code>
	 */
	public static final String FEATURE_UNKNOWN_CHARACTERS       = "ignore-unknown-character-denormalizations";
	/**
	 * return &lt;minetra:attribute /&gt; instead of attributes commonly used in other DOM implementations.
	 * The typical example is attributes on the root element of a document like
     * <code>xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"</code> or
     * <code>xsi:schemaLocation="..."</code>
	 * <br> values:	<code>true</code>, <code>false</code>[<code>default</code>]
	 */
	public static final String FEATURE_MINETRA_RAW_ATTRIBUTES = "minetra-raw-attributes";
	/**
	 * enhances an element with one or more of &quot; xml:base &quot; attributes if there
	 * is an outer XML base
	 * <br> values:	<code>true</code>, <code>false</code>[<code>default</code>]
	 */
	public static final String FEATURE_MINETRA_INSERT_XMLBASE = "minetra-insert-xmlbase";

	static ImmutableMap.Builder<String, Feature> createLSFeatureMap()
	{
		// The LS features are added on top of the core features. A key added twice makes
		// ImmutableMap.Builder.build() throw.
		ImmutableMap.Builder<String, Feature> map = createCoreFeatureMap();

		addBoolean(map, FEATURE_UNKNOWN_CHARACTERS, true, false, 0, false);
		addBoolean(map, FEATURE_MINETRA_RAW_ATTRIBUTES, false, true, 0, false);
		addBoolean(map, FEATURE_MINETRA_INSERT_XMLBASE, false, true, 0, false);

		return map;
	}

	private MinetraDomImplementation domImplementation;
	private int configurationSettings;
	private String schemaLocation;

	/**
	 * creates a new configuration with the default feature settings
	 */
	public DomLSConfiguration(MinetraDomImplementation domImplementation)
	{
		// The settings are taken from the feature defaults before domImplementation is assigned.
		// Nothing reached from these calls can rely on the field, which is still null here.
		setConfigurationSettings(getDefaultConfigurationSettings(getFeatureMap()));
		this.domImplementation = domImplementation;
	}

    @Override
	public DomCatalog getCatalog()
	{
		// The constructor does not reject a null implementation, so a null one fails here instead.
		return domImplementation.getCatalog();
	}

    @Override
	public int getConfigurationSettings()
	{
		return configurationSettings;
	}

    @Override
	public void setConfigurationSettings(int settings)
	{
		configurationSettings = settings;
	}

    @Override
	public void setSchemaLocation(String uris)
	{
		// Stored as given, without validation; null is accepted.
		this.schemaLocation = uris;
	}

    @Override
	public String getSchemaLocation()
	{
		return schemaLocation;
	}

	/**
	 * Schema IDs are not collected by this configuration.
	 * @return always <code>null</code>
	 */
    @Override
	public String getSchemaIds()
	{
		return null;
	}
}
