package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Library;
import com.minetra.anttasks.types.Segment;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.util.Vector;

/**
 * attaches the library of a segment to a library
 * <p/>
 * <ul>
 * <li>args <ul>
 * <li>segmentid <i>id of the segment to attach (alternatively nested segments)</i></li>
 * </ul>
 * </li>
 * <li>nested libraries<ul>
 * <li>at most one; the root library is used if none is given</li>
 * </ul>
 * </li>
 * </ul>
 * <br>
 * result: new sub library
 */
@SuppressWarnings("serial")
public class AttachLibrary extends MinetraTask {

	private String segmentId;

	/**
	 * Returns the id of the segment which contains this library.
	 *
	 * @return the id of the segment which contains this library
	 */
	public String getSegmentid() {
		return segmentId;
	}

	/**
	 * Sets the segmentid for this task.
	 *
	 * @param segmentid
	 *            the segmentid for this task
	 */
	public void setSegmentid(final String segmentid) {
		this.segmentId = segmentid;
	}

	@Override
	public void minetraExecute(final Database database) {
		// A segment comes either from nested segments or from the segmentid attribute, not from
		// both.
		Vector<Segment> segments = database.getSegemnts();
		Vector<Library> libraries = database.getLibraries();

		if (!segments.isEmpty() && getSegmentid() != null) {
			handleError(20265, new Object[] {});
		}
		// At most one nested library is accepted as the attach target.
		if (libraries.size() > 1) {
			handleError(20266, new Object[] {});
		}

		MinetraLibraryIf parentLib;
		// With no nested library, the root library "/" is the target.
		if (libraries.isEmpty()) {
			Library library = new Library();
			library.setPath("/");
			parentLib = getLibraryFromPath(library.getPath());
		} else {
			parentLib = getLibraryFromPath(libraries.get(0).getPath());
		}
		// Every nested segment must have its own segmentid. Each is attached in order.
		if (!segments.isEmpty()) {
			for (Segment segment : segments) {
				require(segment.getSegmentid(), "segmentid");
				attachSegment(parentLib, segment.getSegmentid());
			}
		} else {
			require(getSegmentid(), "segmentid");
			attachSegment(parentLib, getSegmentid());
		}
	}

	/**
	 * attach returns the segment's library. It has to be appended to the target before it appears
	 * in the tree.
	 */
	private void attachSegment(final MinetraLibraryIf tgt, final String segmentId) {
		MinetraLibraryIf detachedLibrary = tgt.attach(segmentId);
		tgt.appendChild(detachedLibrary);
		log(20262, new Object[] {
				segmentId,
				tgt.getFullPath()
		});
	}
}
