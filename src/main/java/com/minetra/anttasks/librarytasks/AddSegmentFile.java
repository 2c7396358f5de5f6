package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.types.Segment;

/**
 * Adds a segment file to a database.
 *
 * @see com.minetra.anttasks.types.Segment
 *
 */
@SuppressWarnings("serial")
public class AddSegmentFile extends SegmentTask {

	private String path;
	private long maxSize;

	/**
	 * Returns the path to the segment.
	 *
	 * @return the path to the segment
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Sets the path where the segment file or directory should be created.
	 *
	 * @param path
	 *            the path where the segment file or directory should be created
	 */
	public void setPath(final String path) {
		this.path = path;
	}

	/**
	 * Returns the maximum size of the segment file.
	 *
	 * @return the maximum size of the segment file in bytes
	 */
	public long getMaxsize() {
		return maxSize;
	}

	/**
	 * Sets the maximum size of the segment file in bytes.
	 *
	 * @param maxsize
	 *            the maximum size in bytes
	 */
	public void setMaxsize(final long maxsize) {
		this.maxSize = maxsize;
	}

	/**
	 * Carries only the id, path and max size. This task has no temp or nodename attributes.
	 */
	@Override
	public Segment getSegment() {
		Segment segment = new Segment();
		segment.setSegmentid(getSegmentid());
		segment.setPath(getPath());
		segment.setMaxsize(getMaxsize());
		return segment;
	}

	/**
	 * Adding the file is left to userAction with the current session. That call is deprecated,
	 * hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void segmentExecute(final Segment segment) {
		String segmentId = getSegment().getSegmentid();
		userAction.addSegmentFile(getSession(), segmentId, getPath(), getMaxsize());
	}
}
