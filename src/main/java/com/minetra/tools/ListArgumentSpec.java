/*
 * Usage entry for an argument that also records whether it accepts a list of values, read through
 * isList.
 */
package com.minetra.tools;

class ListArgumentSpec extends OptionUsagePrinter<ArgumentDeclaration> {
	private final boolean list;

	public ListArgumentSpec(ArgumentDeclaration argument, String description, boolean optional, boolean isList) {
		super(description, argument, optional);
		list = isList;
	}

	boolean isList() {
		return list;
	}

}
