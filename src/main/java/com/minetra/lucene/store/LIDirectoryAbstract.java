package com.minetra.lucene.store;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

import org.apache.lucene.store.Directory;

/**
 * This is an abstract class extending the generic Directory class.
 * The different kind of directories will extend from this.
 */
public abstract class LIDirectoryAbstract extends Directory {

	/**
	 * The kinds of directory
	 */
	public enum DirectoryType {
		/**
		 * Regular directory, not being merged
		 */
		NORNAL_DIR,
		/**
		 * Merge directory
		 */
		MERGE_DIR;
	}

	/**
	 * Holds information about the directory configuration
	 */
	private final ExternalIndexDescriptor liCtx;

	/**
	 * Class constructor
	 *
	 * @param liCtx The descriptor holding configuration options for the directory
	 */
	public LIDirectoryAbstract(ExternalIndexDescriptor liCtx) {
		// The descriptor is kept as passed, without copying. getContext hands back this same
		// instance to subclasses and callers, for the whole lifetime of the directory.
		this.liCtx = liCtx;
	}

	/**
	 * Write an entry to the directory.
	 *
	 * @param file The blob to write
	 * @param name The name to assign to the entry
	 * @param isCommited Indicating if the entry is commited.
	 */
	public abstract void writeEntry(Blob file, String name, boolean isCommited) throws IOException;

	/**
	 * Abstract method indicating whether the directory is a merge directory
	 *
	 * @return A boolean indicating whether the directory is a merge directory
	 */
	public abstract boolean isMergeDirectory();

	/**
	 * Getter for the ExternalIndexDescriptor class instance holding index configuration information
	 *
	 * @return ExternalIndexDescriptor class instance holding index configuration information
	 */
	public ExternalIndexDescriptor getContext() {
		return liCtx;
	}

	/**
	 * Getter for the directory type
	 *
	 * @return An enum holding the directory type as defined in enum DirectoryType
	 */
	public abstract DirectoryType getDirectoryType();

}
