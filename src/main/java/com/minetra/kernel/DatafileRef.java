package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFileIf;

/**
 * Superclass for file objects that refer to a datafile page.
 */

public abstract class DatafileRef implements MinetraFileIf {

	/**
	 * Returns the pageid of the datafile page this object refers to.
	 */
	public abstract long getDatafilePage();
}
