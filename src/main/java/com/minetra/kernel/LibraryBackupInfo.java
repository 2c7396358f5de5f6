package com.minetra.kernel;

import java.util.Collection;

/**
 * (Private) class containing info for backup/restore of library databases.
 */
class LibraryBackupInfo
{
    /** path of the library */
    public String libraryPath;
    /** segment ids already in database */
    public Collection<String> bindingNodes;
    /** segments in library */
    public Collection<LocalSegment> segments;
}
