/*
 * Plain holder of a library path together with its segments and segment ids.
 */
package com.minetra.kernel;

import java.util.Collection;

class LibrarySegments {
    public Collection<LocalSegment> segments;

     public String libraryPath;
     
     public Collection<String> segmentIds;
}
