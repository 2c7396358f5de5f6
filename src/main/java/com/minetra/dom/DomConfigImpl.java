/*
 * Builds once, in a static initializer, an immutable table of default DOM configuration
 * parameters: the base entries from buildParameterMap, W3C parameters, product-specific boolean
 * parameters and one class-valued security manager entry. Every instance returns that same shared
 * table from getDefaultParameters, and ConfigBase handles the rest of the parameter logic.
 */
package com.minetra.dom;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * DOM configuration parameters.
 */
public final class DomConfigImpl extends ConfigBase {

	static final Map<String, ConfigParameters.Parameter> defaultParameters;
	static {
		final ImmutableMap.Builder<String, ConfigParameters.Parameter> buf = buildParameters();
		// Guava's ImmutableMap.Builder.build throws on a duplicate key, so a name added twice here
		// or in buildParameterMap makes class initialization fail.
		defaultParameters = buf.build();
	}

	private static ImmutableMap.Builder<String, ConfigParameters.Parameter> buildParameters() {
		final ImmutableMap.Builder<String, ConfigParameters.Parameter> buf =
				buildParameterMap();
		// W3C Parameters
		addParameter(buf, "canonical-form", false, false, 0, false);
		addParameter(buf, "element-content-whitespace", false, true, 0, false);
		addParameter(buf, "charset-overrides-xml-encoding", true, true, 0, false);
		addParameter(buf, "disallow-doctype", false, true, 0, false);
		addParameter(buf, "supported-media-types-only", false, true, 0, false);
		// non-W3C Parameters
		addParameter(buf, "minetra-character-references", false, true, 0, false);
		addParameter(buf, "minetra-parameter-entities", false, true, 0, false);
		addParameter(buf, "minetra-predefined-entities", false, true, 0, false);
		addParameter(buf, "minetra-store-schema-only-internal-subset", false, true, 0, false);
		addParameter(buf, "minetra-sync-features", false, true, 0, false);
		// Object-valued parameter
		addClassParameter(buf, "minetra-security-manager", org.apache.xerces.util.SecurityManager.class);
		return buf;
	}

	public DomConfigImpl(final MinetraDomFactory domImplementation) {
		super(domImplementation);
	}

	@Override
	Map<String, ConfigParameters.Parameter> getDefaultParameters() {
		// All instances share one immutable map, so a per-instance change cannot alter these
		// defaults.
		return defaultParameters;
	}

}
