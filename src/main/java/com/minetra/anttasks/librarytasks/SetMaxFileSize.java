package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.types.Segment;

/**
* Allows you to set the maximum file size of a segment.
*
* @ant.task category="administration"
*/

public class SetMaxFileSize  extends SegmentTask {
   private String path;
   private long maxsize;

   public String getPath() {
       return path;
   }

   /**
    * @param s
    * @ant.not-required File system path to container files for this segment.
    */
   public void setPath(String s) {
       path = s;
   }

   public long getMaxsize() {
       return maxsize;
   }

   /**
    * @param l
    * @ant.not-required Maximum filesize for the segment.
    */
   public void setMaxsize(long l) {
       maxsize = l;
   }

   /**
    * The segment is built only from the task's own attributes; an unset maxsize stays 0.
    */
   @Override
   public Segment getSegment() {
       Segment s  = new Segment();
       s.setSegmentid(getSegmentid());
       s.setPath(getPath());
       s.setMaxsize(getMaxsize());
       return s;
   }

   @Override
   public void segmentExecute(Segment e) {
       // The id comes from the task's segmentid attribute, not from the segment passed in.
       String segmentId = getSegment().getSegmentid();
       userAction.setMaxFileSize(getSession(), segmentId, getPath(), getMaxsize());
   }
}
