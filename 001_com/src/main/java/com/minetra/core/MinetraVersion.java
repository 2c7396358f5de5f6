/*
 * Builds the version string once, in the static initializer, choosing between two texts by the
 * runtime name of MinetraDriverImpl; the getter returns it unchanged.
 */
package com.minetra.core;

/**
 * The version number of the Minetra driver
 * 
 */
public final class MinetraVersion {

	private static String MINETRA_VERSION_NUMBER;

	/**
	 * Returns the version string of the driver
	 * 
	 * @return version number
	 */
	public static String getMinetraVersionNumber() {
		return MINETRA_VERSION_NUMBER;
	}

	static {
		// the suffix marks a build in which the driver class keeps its plain name
		if (MinetraDriverImpl.class.getName().equals("com.minetra.core.MinetraDriver")) {

			MINETRA_VERSION_NUMBER = "xDB " +    "10.3.0"  + " (plain)";

		} else {

			MINETRA_VERSION_NUMBER = "xDB " + "10.3.0";
		}
	}
}
