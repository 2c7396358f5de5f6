package com.minetra.index.interfaces;

import java.util.Collection;

/**
 * Adds external storage settings to the multi-path index configuration: a path for temporary merge
 * files and a collection of paths to existing index segments.
 */
public interface MinetraExternalIndexConfigurationIf extends MinetraMultiPathIndexConfigurationIf {
	/**
	 * @deprecated
	 */
	@Deprecated
	String getStoragePath();

	/**
	 * @deprecated
	 */
	@Deprecated
	void setStoragePath(String path);

	String getTmpMergeFilesPath();

	void setTmpMergeFilesPath(String path);

	/**
	 * <p>Set paths for existing index segments.
	 *
	 * @param indexSegmentPaths
	 */
	void setIndexSegmentPaths(Collection<String> indexSegmentPaths);

	/**
	 * <p>Returns the paths to existing index segments.</p>
	 * @return the paths to existing index segments
	 */
	Collection<String> getIndexSegmentPaths();

	/**
	 * <p>Returns IDs of existing index segments.</p>
	 * @return Collection of segment IDs
	 */
	Collection<String> getIndexSegmentIds();
}
