/*
 * Records whether any segment seen by findMerges was written by a Lucene version other than the
 * current main version, and leaves merge selection itself to LogByteSizeMergePolicy.
 */
package com.minetra.lucene.merge;

import java.io.IOException;

import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.SegmentInfoPerCommit;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.util.Constants;

public class LegacyMergePolicy extends LogByteSizeMergePolicy
{
    /**
     * Sticky: once true it is never reset, and later findMerges calls skip the scan.
     */
    private boolean legacySegmentsFound;

    @Override
    public MergeSpecification findMerges( MergeTrigger mergeTrigger, SegmentInfos infos )
        throws IOException
    {
        if( !legacySegmentsFound )
        {
            for( SegmentInfoPerCommit info : infos )
            {
                // A segment whose version is null also counts as legacy, since equals(null)
                // returns false.
                if( !Constants.LUCENE_MAIN_VERSION.equals( info.info.getVersion() ) )
                {
                    legacySegmentsFound = true;
                    break;
                }
            }

        }
        return super.findMerges( mergeTrigger, infos );
    }

    public boolean getLegacySegmentsFound()
    {
        return legacySegmentsFound;
    }
}
