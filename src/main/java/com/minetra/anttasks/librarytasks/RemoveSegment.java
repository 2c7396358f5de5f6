/*
 * Deletes database segments through the SegmentTask loop, which calls segmentExecute once per
 * nested segment, or once for getSegment when only the segmentid attribute is given. A missing
 * segment, whether signalled by a null lookup or by an unknown-id exception, goes to handleError,
 * so failonerror decides whether the build fails.
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.types.Segment;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;

/**
* @ant.task category="administration"
*/
public class RemoveSegment extends SegmentTask {
   public RemoveSegment() {
   }


   @Override
   public Segment getSegment() {
       Segment s = new Segment();
       s.setSegmentid(getSegmentid());
       return s;
   }

   @Override
   public void segmentExecute(Segment s) {
       MinetraDatabaseIf xhivedatabase = getDatabase();
       Object[] logArray = new Object[]{getResource("SEGMENT"),
               s.getSegmentid(), getResource("DATABASE"),
               xhivedatabase.getName()};

       try {
           MinetraSegmentIf xs = xhivedatabase.getSegment(s.getSegmentid());
           if (xs != null) {
               xs.delete();
               log(20004, logArray);
           } else {
               handleError(20006, logArray);
           }
       } catch (MinetraException e) {
           // 7007: the segment does not exist
           if (e.getErrorCode() == MinetraException.SEGMENT_ID_UNKNOWN) {
               handleError(20006, logArray);
           } else {
               // Any other database error is not softened by failonerror.
               throw e;
           }
       }
   }
}
