package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.CopyOnWriteMap;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.ObjectFactory;
import com.minetra.kernel.schema.ServerType;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

final class Database2
{
    private final static String ROOT_LIBRARY_NAME = "root-library";

    private final LocalServer server;

    private String databaseName;

    /** 
     * All the segments of the database, keyed by segment id, with "default" first.
     */
    private final CopyOnWriteMap<String,Segment> segments;

    /**
     * Counts the concurrent usages of this database. If counter equals -1, then object is locked for exclusive access.
     */
    private final AtomicInteger usageCount;


    Database2( LocalServer srv, String name )
    {
        // Ordering "default" ahead of every other id lets getDefaultSegment take the first value
        // of the map.
        segments = new CopyOnWriteMap<String,Segment>( new Comparator<String>(){
            /** Compares the segment IDs, with the exception that "default" is always less than any other id. */
            public int compare( String segmentId1, String segmentId2 )
            {
                // Equal ids are checked first so that "default" compared with itself gives 0
                // rather than -1.
                if ( segmentId1.equals(segmentId2) )
                    return 0;
                else if ( "default".equals(segmentId1) )
                    return -1;
                else if ( "default".equals(segmentId2) )
                    return 1;
                else
                    return segmentId1.compareTo(segmentId2);
            }
        } );

        usageCount = new AtomicInteger(0);

        server = srv;
        databaseName = name;
    }

    void addSegment( Segment segment )
    {
        // A duplicate segment id is reported only when assertions are enabled; otherwise the new
        // segment replaces the old one.
        final Segment prev = segments.putUnlocked( segment.getId(), segment );
        assert prev == null;
    }

    void replaceSegment( Segment segment )
    {
        final Segment prev = segments.put( segment.getId(), segment );
        assert prev == null;
    }

    void removeSegment( Segment segment )
    {
        segments.remove( segment.getId() );
    }

    /** Returns the server of the database */
    LocalServer getServer() { return server; }

    /** Returns the database name */
    String getName() { return databaseName; }

    /** Returns the segments of the database. */
    Collection<Segment> getSegments() { return segments.values(); }

    /** Returns the default segment */
    Segment getDefaultSegment()
    {
        final Collection<Segment> segs = getSegments();
        assert !segs.isEmpty();
        // Relies on the comparator placing "default" first; an empty map or a missing default
        // segment is caught only by the assertions.
        final Segment segment = segs.iterator().next();
        assert segment != null && "default".equals(segment.getId());
        return segment;
    }

    /** Returns the segment with the given id, or null */
    Segment getSegment( String id ) { return segments.get(id); }

    /** Adds a description of this database and its segments to the server description. */
    void describeInto( ServerType serverDesc )
    {
        final DatabaseType databaseDesc = new ObjectFactory().createDatabaseType();
        serverDesc.getDatabase().add( databaseDesc );
        databaseDesc.setName( databaseName );
        // add segment descriptions
        for ( Segment segment: segments.values() )
        {
            // Segments are described in map order, so "default" always comes first.
            segment.describeTo( databaseDesc );
        }
    }

    //@ requires recLSN >= 0
    /**
     * Renames a database.
     * @param newDatabaseName the new database name
     * @param recLSN recovery LSN, or 0 if the method was not called during redo recovery
     */
    void renameDatabase( final String newDatabaseName, final long recLSN )
    {
        assert recLSN >= 0;
        final boolean redo = recLSN > 0;
        server.checkNotReadOnly();

        try( LocalServer.LockHandle lock = server.writeLock() )
        {
            if ( server.hasDatabase(newDatabaseName) )
            {
                // During redo an existing target name means the rename was already applied, so
                // replay does nothing.
                if ( redo )
                    return;
                throw new MinetraException( MinetraException.DATABASE_EXISTS, newDatabaseName );
            }

            // The old name is kept so the map entry and the field can be restored if the bootstrap
            // log write fails.
            final String oldDatabaseName = databaseName;    // needed for undo
            server.replaceDatabaseName(this,oldDatabaseName,newDatabaseName);
            databaseName = newDatabaseName;

            if ( server.isPrimary() )
            {
                final byte[] log = redo ? null : BootstrapLogRecord.renameDatabaseRecord( oldDatabaseName, databaseName );
                try
                {
                    server.writeLogRecords( recLSN, new byte[][]{log} );
                }
                catch ( final MinetraException e )
                {
                    // Undo in reverse order of the change so the in-memory state matches what the
                    // failed log write left on disk.
                    databaseName = oldDatabaseName;
                    server.replaceDatabaseName(this,newDatabaseName,oldDatabaseName);
                    throw e;
                }
            }
        }

        // The flush runs after the write lock is released; redo is passed through so recovery can
        // treat it differently.
        server.checkpoint( redo, null );
    }

    //@ requires recLSN >= 0
    //@ ensures \result != null
    /**
     * Creates a segment.
     * @param session the session requesting the operation
     * @param maxSize maximum size of data files in bytes, or 0 to leave the size unset
     * @param recLSN recovery LSN, or 0 if the method was not called during redo recovery
     * @param forceCreateOnPrimary true means the flag is set in the BOOTSTRAP log and the primary is the target node
     */
    Segment createSegment( final String nodeName, final TransactionSession session, final String segmentId, final String path, final long maxSize,
                           final boolean temporary, final long recLSN, final int segmType, final boolean forceCreateOnPrimary )
    {
        DataFile.validateMaxSize( getServer().getPageSize(), maxSize );
        assert recLSN >= 0;
        final boolean redo = recLSN > 0;
        
        // add segment to database
        try( final LocalServer.LockHandle lock = server.writeLock() )
        {
            server.checkNodeRegistered( nodeName );

            final Segment existingSegment = getSegment( segmentId );
            if ( existingSegment != null )
            {
                // Replaying creation of an existing segment returns it, so redo can be applied
                // more than once.
                if ( redo )
                    return existingSegment;
                throw new MinetraException( MinetraException.SEGMENT_ID_EXISTS, segmentId );
            }

            // The segment is registered in memory before the bootstrap record is written, and
            // removed again if that write fails.
            final Segment segment = Segment.createSegment(nodeName, this, segmentId, temporary, segmType, MinetraSegmentIf.SegmentState.READ_WRITE, 
                                                         MinetraSegmentIf.SegmentUsage.UNUSED, true, false);
            final DataFile file = server.allocateDataFile( nodeName, redo, segment, path, 0, forceCreateOnPrimary );
            segment.addDataFile( file );
            replaceSegment(segment);

            if ( server.isPrimary() )
            {
                final byte[] log = redo ? null : BootstrapLogRecord.addPrimarySegmentRecord( getName(), segmentId, path, temporary, forceCreateOnPrimary);
                try
                {
                    server.writeLogRecords( recLSN, new byte[][]{log} );
                }
                catch ( final MinetraException e )
                {
                    // Roll back both the map entry and the data file so no half-created segment
                    // stays registered.
                    removeSegment(segment);
                    server.releaseDataFile( file, false );
                    throw e;
                }
            }    
              
            // Only the target node initializes the new data file, and not during redo.
            final boolean isTargetNode = forceCreateOnPrimary ? server.isPrimary() : server.getNodeName().equals(nodeName);
            // Only one node writes the header and super page, and redo skips this because the file
            // already holds them.
            if ( !redo && (isTargetNode) )
            {
                file.createHeader( session );
                segment.writeSuperPage( session );
                // A maxSize of 0 leaves the data file size limit unset.
                if ( maxSize != 0 )
                    file.setMaxSize( session, maxSize );
            }

            return segment;
        }
    }

    //@ requires recLSN >= 0
    /**
     * Releases a segment from the database file.
     * @param segment the segment to release
     * @param reserve true means it reserves in the BOOTSTRAP file as a detached segment
     * @param skipDataFiles true means the data files are not deleted
     * @param recLSN recovery LSN, or 0 if the method was not called during redo recovery
     * @param forceBF force BF after segment is removed
     */
    void releaseSegment( Segment segment, boolean reserve, boolean skipDataFiles, long recLSN, boolean forceBF )
    {
        server.checkNotReadOnly();
        assert recLSN >= 0;
        final boolean redo = recLSN > 0;
        final boolean temporary = segment.isTemporary();

        try( final LocalServer.LockHandle lock = server.writeLock() )
        {
            segment.isReserved();
            if ( !reserve )
                removeSegment(segment);
            else
               segment.setReserved( reserve );
            if ( server.isPrimary() )
            {
                final byte[] log = redo ? null : BootstrapLogRecord.removeSegmentRecord( getName(), segment.getId(), skipDataFiles, reserve );
                try
                {
                    server.writeLogRecords( recLSN, new byte[][]{log} );
                }
                catch ( final MinetraException e )
                {
                    // Restore exactly what was changed above: reinsert a removed segment or clear
                    // the reserved flag.
                    if ( !reserve )
                        replaceSegment(segment);    // put segment back into the segment map
                    else
                        segment.setReserved( !reserve );
                    throw e;
                }
            }    
 
            // Data files are released only after the bootstrap record is written, so a failed
            // write leaves them attached.
            for ( DataFile file : segment.getDataFiles() )         
                server.releaseDataFile( file, reserve );
        }
                   
        if ( forceBF )
            server.checkpoint( redo, null );
        // Files are deleted outside the lock and after the optional flush, and only on the node
        // the segment is bound to, and not for detached segments.
        if ( !skipDataFiles && ( segment.getState() != MinetraSegmentIf.SegmentState.DETACHED && segment.getState() != MinetraSegmentIf.SegmentState.DETACH_POINT ) && segment.isBoundTo( server.getNodeName() ) )
        {
            // Delete the data files of the released segment on this node.
            for ( final DataFile dataFile : segment.getDataFiles() )
            {
                server.removeDataFile( dataFile );
            }
        }
    }

    /** Returns the page following the header page of the default segment's first data file */
    long getDatabasePage()
    {
        // For example, a header page id of 0 gives database page 1.
        return getDefaultSegment().getFirstDataFile().getHeaderPageId()+1L;
    }

    void initialize( final TransactionSession session, final String adminPassword, final Set<MinetraFederationIf.DatabaseOption> options )
    {
        final LocalSegment segment = new LocalSegment( getDefaultSegment(), session );
        final DatabaseImpl db = DatabaseImpl.createDatabase( segment );
        db.setTemporaryDataSegment( "temporary" );

        // Create the Administrator user
        db.createUserList().addUser( "Administrator", adminPassword );
        // Create root library
        final boolean concurrentRoot = options != null && options.contains( MinetraFederationIf.DatabaseOption.CONCURRENT_ROOT );
        final DomLibrary root = DomLibrary.createDomLibrary( segment, db, null, 0, concurrentRoot ? 128 : 0 );
        db.setNodeRef( root );
        root.setName( ROOT_LIBRARY_NAME );
        int idxOpt = concurrentRoot ? 16 : 0;
        root.getIndexList().addLibraryNameIndex( "Library Name Index", idxOpt );
        // The id index gets the name index options with bit 2 added, for example 16 | 2 = 18 for a
        // concurrent root, or 2 otherwise.
        root.getIndexList().addLibraryIdIndex( "Library Id Index", idxOpt | 2 );
        root.addLocalCatalog();
    }

    /**
     * Acquire database, or fail if not possible.
     */
    void acquireUsage()
    {
        // Increment usage count, unless exclusive write lock (usageCount == -1) is acquired.
        // In the latter case, fail with an exception.
        int oldValue;
        // Retry when another thread changed the count between the read and the compare-and-set; a
        // count of -1 means an exclusive holder, so fail instead of incrementing.
        do{
            oldValue = usageCount.get();
            if ( oldValue == -1 )
                throw new MinetraException( MinetraException.DATABASE_NOT_FOUND, databaseName );
        } while ( !usageCount.compareAndSet(oldValue, oldValue+1) );
    }

    /**
     * Release database
     */
    void releaseUsage()
    {
        // Must pair with a successful acquireUsage; a count of 0 or -1 before the decrement trips
        // the assertion.
        final int oldValue = usageCount.getAndDecrement();
        assert oldValue > 0;
    }

    /**
     * Acquire the database exclusively. This causes all further usage acquisitions to fail.
     */
    void lockExclusive()
    {
        // Set usageCount to -1, but only if there are no other usages
        if ( !usageCount.compareAndSet(0,-1) )
            throw new MinetraException( MinetraException.DATABASE_IN_USE, databaseName );
    }

    /**
     * Rebuilds the segments of the database. Requires the write lock.
     */
    void checkpointSegments( )
    {
        // Rebuilding while other threads can change segments is not allowed; the write lock must
        // already be held.
        assert server.isWriteLockHeld();
        for ( Segment segment : segments.values() )
        {
            segment.rebuild();

        }
    }




}
