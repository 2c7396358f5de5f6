package com.minetra.core;

/**
 * Class to hold xDB version number
 */
public final class MinetraVersion {

	/**
	 * xDB version number
	 */
				  private static String MINETRA_VERSION_NUMBER;
	static {
	      // The "(plain)" suffix depends on the runtime class name of FederationDriver and is
	      // fixed once, when this class is initialized.
	      if (FederationDriver.class.getName().equals("com.minetra.core.MinetraDriver")) {
	          MINETRA_VERSION_NUMBER = "xDB 10.5.11 (plain)";
	      } else {
	          MINETRA_VERSION_NUMBER = "xDB 10.5.11";        
	      }
	  }	  

	/**
	 * Get version number for xDB
	 * @return String containing version number
	 */
	static public String getMinetraVersionNumber() {
		return MINETRA_VERSION_NUMBER;
	}	

}
