package com.minetra.tools;

/**
 * All argument declarations used by this tool.
 *
 */
enum ArgumentDeclaration implements OptionDeclarationBase {

	/**
	 * The display name is the lowercase string given here, not the constant's name, so FS_ARGUMENT
	 * is shown as "federationset".
	 */
	CONTENT_ARGUMENT("content"),

	COMMAND_ARGUMENT("command"),

	PATH_ARGUMENT("path"),

	FILES_ARGUMENT("files"),

	TARGET_ARGUMENT("target"),

	SEGMENT_ARGUMENT("segment"),

	FS_ARGUMENT("federationset"),

	XQUERY_ARGUMENT("xquery"),

	DATABASE_ARGUMENT("database");

	/**
	 * The name of this argument, to be displayed in help pages.
	 */
	final String name;

	private ArgumentDeclaration(String name) {
		this.name = name;
	}

	/**
	 * Create a {@link ListArgumentSpec}.
	 *
	 * @param description the description for this argument
	 * @param optional true if this argument is optional, false if it is mandatory
	 * @param list true if this argument represents a list
	 * @return the created {@link ListArgumentSpec}
	 */
	public ListArgumentSpec createArgument(String description, boolean optional,
			boolean list) {
		// Binds the new spec to this constant, so the spec and the help page share the same name.
		return new ListArgumentSpec(this, description, optional, list);
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public boolean isSecret() {
		// No argument declared here has its value flagged as secret.
		return false;
	}
}
