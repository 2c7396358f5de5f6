/*
 * Request that merges external index resources for a segment. It hands the index name,
 * temporary-files path, path list and useFinalIndexesNum to the session and returns the session's
 * list of string pairs.
 */
package com.minetra.kernel;

import com.minetra.util.Pair;

import java.io.IOException;
import java.util.List;

final class RemoteSession$86 extends RemoteSession.RemoteRequest<List<Pair<String, String>>>
{
    final RemoteSession session;
    private final SegmentBase segment;
    private final String liName;
    private final String tempFilesPath;
    /**
     * This is a raw List, so its element type is not checked here and it is passed through to
     * requestMergeExternalIndexResources as given.
     */
    private final List paths;
    private final int useFinalIndexesNum;

    RemoteSession$86( final RemoteSession session, final SegmentBase segment, final String liName, final String tempFilesPath, final List paths, final int useFinalIndexesNum )
    {
        // session.super() supplies the enclosing instance required by the inner base class.
        session.super();
        this.session = session;
        this.segment = segment;
        this.liName = liName;
        this.tempFilesPath = tempFilesPath;
        this.paths = paths;
        this.useFinalIndexesNum = useFinalIndexesNum;
    }
    
    @Override
    List<Pair<String, String>> execute() throws IOException
    {
        return session.requestMergeExternalIndexResources(segment, liName, tempFilesPath, paths, useFinalIndexesNum);
    }
}
