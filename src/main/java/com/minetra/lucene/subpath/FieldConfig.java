/*
 * Derives the value and token field names from the base field name once, at construction, and
 * keeps them with the XPath and subpath setting they belong to.
 */
package com.minetra.lucene.subpath;

import com.minetra.index.interfaces.MinetraSubPathIf;

/**
 * Holds the resolved configuration of the minetra subpath index field to
 * eliminate calculations which are done more than once, e.g. field name
 * generation.
 */
public final class FieldConfig {
	/**
	 * Joins base name and suffix: base name "title" gives value field "title txt" and token field
	 * "title tkn".
	 */
	static final char SEPARATOR = ' ';
	static final String tokenSuffix = "tkn";
	static final String VALUE = "txt";
	private final String fieldName;
	private final String valueFieldName;
	private final String tokenFieldName;
	private final MinetraSubPathIf subPath;
	private final String xpath;

	FieldConfig(String fieldName, String xpath, MinetraSubPathIf subPath) {
		this.fieldName = fieldName;
		this.valueFieldName = fieldName + SEPARATOR + VALUE;
		this.tokenFieldName = fieldName + SEPARATOR + tokenSuffix;
		this.xpath = xpath;
		this.subPath = subPath;
	}

	String getFieldName() {
		return fieldName;
	}

	public String getValueFieldName() {
		return valueFieldName;
	}

	String getTokenFieldName() {
		return tokenFieldName;
	}

	MinetraSubPathIf getSubPath() {
		return subPath;
	}

	String getXPath() {
		return xpath;
	}

	@Override
	public String toString() {
		// Only the derived names are printed, not the base field name.
		return "FieldConfig{vfn=" + valueFieldName + ",tfn=" + tokenFieldName + ",path=" + xpath + ", config=" + subPath + '}';
	}
}
