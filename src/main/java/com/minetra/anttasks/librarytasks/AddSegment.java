package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.types.Segment;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;

/**
 * Adds a segment to a database.
 *
 * @see com.minetra.anttasks.types.Segment
 * @see com.minetra.core.interfaces.MinetraDatabaseIf
 * @see com.minetra.core.interfaces.MinetraSegmentIf
 *
 */
@SuppressWarnings("serial")
public class AddSegment extends SegmentTask {

	private String path;
	private long maxSize;
	private boolean temp;
	private String nodeName;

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
	 * Returns <code>true</code> if this is a temporary segment.
	 * 
	 * @return <code>true</code> if this is a temporary segment
	 */
	public boolean isTemp() {
		return temp;
	}

	/**
	 * Specifies if this segment should be added as a temporary segment.
	 * 
	 * @param temp
	 *            <code>true</code> if this is a temporary segment
	 */
	public void setTemp(final boolean temp) {
		this.temp = temp;
	}

	/**
	 * Returns the name of the node.
	 * 
	 * @return the name of the node
	 */
	public String getNodename() {
		return nodeName;
	}

	/**
	 * Sets the nodename for this task
	 * 
	 * @param nodename
	 *            the nodename for this task
	 */
	public void setNodename(final String nodename) {
		this.nodeName = nodename;
	}

	/**
	 * Copies this task's attributes into a new Segment, which segmentExecute then uses.
	 */
	@Override
	public Segment getSegment() {
		Segment segment = new Segment();
		segment.setSegmentid(getSegmentid());
		segment.setPath(getPath());
		segment.setMaxsize(getMaxsize());
		segment.setTemp(isTemp());
		segment.setNodename(getNodename());
		return segment;
	}

	@Override
	public void segmentExecute(final Segment segment) {
		MinetraDatabaseIf database = getDatabase();
		Object[] logArray = {
				getResource("SEGMENT"),
				segment.getSegmentid(),
				getResource("DATABASE"),
				database.getName()
		};
		try {
			// A temporary segment ignores the nodename. Only a regular segment is created on a
			// node.
			if (segment.isTemp()) {
				database.createTemporaryDataSegment(segment.getSegmentid(), segment.getPath(), segment.getMaxsize());
			} else {
				// Without a nodename, the node "primary" is used. The segment is created only if
				// that node is alive.
				String nodeName = (segment.getNodename() == null ? "primary" : segment.getNodename());
				if (getSession().isNodeAlive(nodeName)) {
					database.createSegment(nodeName, segment.getSegmentid(), segment.getPath(), segment.getMaxsize());
				}
			}
			log(20002, logArray);
		} catch (MinetraException e) {
			// Only error code 7006 goes to handleError with message 20008. Any other error first
			// removes a segment with this id, if one exists, and is then rethrown.
			if (e.getErrorCode() == MinetraException.SEGMENT_ID_EXISTS) {
				handleError(20008, logArray);
			} else {
				try {
					MinetraSegmentIf deleteSegment = database.getSegment(segment.getSegmentid());
					if (deleteSegment != null) {
						deleteSegment.delete();
					}
				} catch (MinetraException f) {
					// cleanup failure is ignored, the original error is rethrown
				}
				throw e;
			}
		}
	}
}
