package com.minetra.core.interfaces;

import com.minetra.util.interfaces.IterableIterator;

import java.util.Collection;

/**
 * A segment of a database.<br>
 * <br>
 */
public interface MinetraSegmentIf extends MinetraObjectIf {

    /**
     * Returns the name used by the database to identify the segment.
     *
     * @return a string containing the name of the segment.
     */
    public String getId();

    /**
     * Adds a file to the segment.
     * <br>
     *
     * @param fileName name of the file that will be used to extend the segment.
     * @param sizemb   size of the file.
     * @return new file that has been added.
     */
    public MinetraFileIf addFile(String fileName, long sizemb);

    /**
     *	Returns MinetraDatabaseIf to which the current segment belongs.
     *	@return MinetraDatabaseIf which owns the current segment
     */
    public MinetraDatabaseIf getDatabase();

    /**
     * Returns the default file of this segment.<br>
     * <br>
     *
     * @return MinetraFileIf object.
     */
    public MinetraFileIf getDefaultFile();

    /**
     * Returns an IterableIterator over the files of this segment.
     *
     * @return an IterableIterator over the files of this segment.
     */
    public IterableIterator<? extends MinetraFileIf> getFiles();

    /**
     * Returns the free space that can be used to create new pages.
     * <br>
     *
     * @return the free space that can be used to create new pages.
     */
    public long getFreeSpace();

    /**
     * Deletes this segment from the database.
     * <br>
     *
     */
    public void delete();

    /**
     * Deletes this segment from the database even if there are objects in it.
     * <br>
     *
     */
    public void forceDelete();

    /**
     * Returns whether this is a temporary segment.
     * <br>
     * <br>
     *
     * @return true if this segment is temporary.
     */
    public boolean isTemporary();

    /**
     * A state of segments regarding its backing file.
     */
    public enum SegmentState {
        /**
         * A switch over getState() needs a case for every constant, including this one and
         * DETACHED. Only READ_ONLY and READ_WRITE are documented as attached. Adding or reordering
         * constants changes ordinal() and compareTo(), so any code that stores or compares
         * ordinals must change with them.
         */
        DETACH_POINT,
        DETACHED,
        /** Segment currently attached that holds an underlying RO file.*/
        READ_ONLY,
        /** Segment currently attached that holds an underlying RW file.*/
        READ_WRITE,
    };

    /** Define an usage attribute of a segment */
    public enum SegmentUsage {
        /**
         * Reported by getUsage(). As with SegmentState, adding or reordering constants shifts
         * their ordinal() values, so switches and any stored ordinals must be kept in step.
         */
        UNUSED,
        NON_DETACHABLE,
        DETACHABLE,
        DETACHABLE_ROOT,
    }

    /**
     * Returns the state of this segment.
     * @return the state of this segment.
     */
    public SegmentState getState();

    /**
     * Returns the usage of this segment.
     * @return the usage of this segment.
     */
    public SegmentUsage getUsage();


    /** Get all nodes where it is possible to attach this segment.
     */
    public Collection<String> getBindingNodes();

    /**
     * Returns the name of the node on which this segment is supposed to be created
     */
    public String getBindingNode();

    /**
     * Get the path to the library for which this segment was created
     *
     * @return library path or null if no library was assigned to this segment
     */
    public String getLibraryPath();

    /**
     * Get the id the library for which this segment was created
     *
     * @return library id or 0 if no library was assigned to this segment
     */
    public long getLibraryId();

    /**
     * Check if library for this segment is marked as usable.
     *
     * @return true if corresponding library is marked as usable
     */
    public boolean isUsable();

    /**
     * Check that database doesn't contain any object in this segment
     * @return true if the segment is empty
     */
    public boolean isEmpty();

    /**
     * Check if a segment is reserved.
     * @return true if this segment is reserved.
     */
    public boolean isReserved();
}
