package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;

/**
 * Base class of the segments of a database.
 */
public abstract class AbstractSegment implements MinetraSegmentIf {

    @Override
    public abstract Session getSession();

    /**
     * Package-private source for getDatabase, which subclasses cannot override.
     */
    abstract DatabaseImpl getDatabaseImpl();

    public abstract Segment getKernelSegment();

    /**
     * Write this segment in a format directly usable by the segment directory.
     *
     * @param out stream to write the directory entry to
     * @throws IOException when there is a problem writing to {@code out}
     */
    abstract void write(DataOutput out) throws IOException;

    /**
     * Flush the segment directory if needed.
     */
    abstract boolean flush();

    @Override
    public final DatabaseImpl getDatabase() {
        // Final, so the public accessor always returns getDatabaseImpl().
        return getDatabaseImpl();
    }

    /**
     * Hook behind addFile. It receives the file path as its directory argument and the byte limit
     * as size.
     */
    abstract AbstractDataFile createFile(String directory, long size);

    /**
     * Adds a new file to this segment.
     *
     * @param path    the name of the new file
     * @param maxSize the maximum size of the new file in bytes
     */
    @Override
    public final MinetraFileIf addFile(String path, long maxSize) {
        // Final, so every file added through the public interface goes through createFile. The
        // AbstractDataFile it returns is exposed as MinetraFileIf.
        return createFile(path, maxSize);
    }

    /**
     * Hook behind getDefaultFile.
     */
    abstract AbstractDataFile findDefaultFile();

    /**
     * Returns the default file for this segment.
     *
     * @return the default file for this segment
     */
    @Override
    public final MinetraFileIf getDefaultFile() {
        // Final; always delegates to findDefaultFile.
        return findDefaultFile();
    }

    /**
     * The wildcard lets callers treat each item as a AbstractDataFile.
     */
    @Override
    public abstract IterableIterator<? extends AbstractDataFile> getFiles();

    /**
     * Returns the library page with the information about this segment.
     */
    public abstract long getDetachableLibraryPageId();

    /**
     * Returns whether this segment is allowed to be detached.
     */
    public abstract boolean isDetachable();

    /**
     * Sets the detachable library page id.
     *
     * @param detachedPageId the page id
     */
    public abstract void setDetachableLibraryPageId(long detachedPageId);

    public abstract void setReadOnly(boolean readonly);

    public abstract void setDeleted(boolean deleted);

    public abstract void setLocation(boolean local, boolean remote, String host);

    public abstract void setState(SegmentState state);

    public abstract void setUsage(MinetraSegmentIf.SegmentUsage usage);

    /**
     * Change this segment's primary binding.
     *
     * @param stripName the binding name
     */
    public abstract void changeBinding(String stripName);

    /**
     * Adds a binding for this segment.
     *
     * @param spec the binding
     */
    public abstract void addBinding(String spec);

    /**
     * Removes a binding that was previously added for this segment.
     *
     * @param stripName the binding to remove
     */
    public abstract void removeBinding(String stripName);

    /**
     * Determine the segment usage for this segment as the child of another segment.
     *
     * @return The implied segment usage.
     */
    public abstract SegmentUsage resolveUsageForParent(boolean keepUnchanged, boolean doCreate, boolean doDelete, boolean doWrite, boolean remotesegment, String location);

    /**
     * Determine the segment usage for this segment as the parent of another segment.
     *
     * @return The implied segment usage.
     */
    public abstract SegmentUsage resolveUsageForChild(boolean keepUnchanged, boolean doCreate, boolean doDelete, boolean doWrite, boolean remotesegment, String location);

    public abstract void setLibraryPath(String path);

    public abstract void setRootPageId(long rootPageId);

    /**
     * Attach the pages in the list to this segment.
     */
    public abstract void addPages(BasicPagesList list);

    /**
     * Remove the pages in the list from this segment.
     */
    public abstract void removePages(BasicPagesList removethesepages);

    /**
     * Replace pages of this segment with the pages in the list.
     */
    public abstract void replacePages(BasicPagesList set);

    public abstract boolean hasPage(long pgid);

    public abstract boolean isOpen();

    public abstract void setTemporary(boolean temp);

    /**
     * Returns a list of all bindings that reference this segment.
     *
     * @return a list of all bindings that reference this segment.
     */
    public abstract Collection<String> listBindings();

    /**
     * Removes all bindings from this segment.
     */
    public abstract void clearBindings();

    abstract void checkError();
}
