package com.minetra.index.interfaces;

import java.io.Serializable;

/**
 * Information about an entry found by a scan of an external index:
 * the index, database, segment and the id and path of the indexed object.
 */

public interface MinetraExternalIndexInfoIf extends Serializable {

    /**
     * This value stands in for an object path that cannot be retrieved. Check for it before
     * treating getObjectPath as a real path.
     */
    String CANNOT_RETRIEVE_PATH = "CANNOT_RETRIEVE_PATH";

    String getIndexName();

    String getDatabaseName();

    String getSegmentId();

    long getObjectId();

    String getObjectPath();


}
