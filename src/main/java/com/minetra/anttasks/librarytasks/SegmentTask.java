package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Segment;

import java.util.Iterator;
import java.util.Vector;

/**
 * The task is the superclass for all segment related tasks.
 * Tasks that extend this class should fill in getSegment and
 * segmentExecute methods to control the task.
 * @ant.task category="common"
 */
public abstract class SegmentTask extends MinetraTask {
    private String segmentid;
    private boolean failonerror = true;

    public String getSegmentid() {
        return segmentid;
    }

    /**
     * @param segmentid
     * @ant.not-required unique id for the segment to be administered. Default is deduced from child elements
     */
    public void setSegmentid(String segmentid) {
        this.segmentid = segmentid;
    }


    /**
     * @param failonerror
     * @ant.not-required Default is true. Task fails on errors.
     */
    public void setFailonerror(boolean failonerror) {
        this.failonerror = failonerror;
    }

    @Override
    protected boolean isFailonError() {
        return failonerror;
    }

    /**
     * Nested segments and the segmentid attribute must not be combined; when there are nested
     * segments they are what gets processed.
     */
    @Override
    public void minetraExecute(Database db) {
        Vector<Segment> v = db.getSegemnts();
        if (!v.isEmpty() && segmentid != null) {
            handleError(20265, new Object[0]);
        }

        if (!v.isEmpty()) {
            // Every nested segment must carry its own segmentid; this is checked one by one, so
            // segments earlier in the list are already processed when a later one fails.
            for (Iterator<Segment> i = v.iterator(); i.hasNext();) {
                Segment s = i.next();
                require(s.getSegmentid(), "segmentid");
                segmentExecute(s);
            }
        } else {
            // Without nested segments the segmentid attribute is required, and getSegment builds
            // the segment from the task's attributes.
            require (segmentid, "segmentid");
            segmentExecute(getSegment());
        }
    }

    abstract public Segment getSegment();

    abstract public void segmentExecute(Segment s);
}
