/*
 * Defines the segment reference contract behind MinetraSegmentIf, leaving the session, database,
 * data files, library and Lucene state, page-list bookkeeping and attach or detach handling to
 * concrete subclasses. Three interface methods are final and delegate to package-private abstract
 * hooks. Subclasses implement only the hooks, while getDatabase exposes DatabaseRef and addFile
 * and getDefaultFile return MinetraFileIf.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;

public abstract class SegmentRef implements MinetraSegmentIf {

    @Override
    public abstract Session getSession();

    abstract DatabaseRef getDatabaseRef();

    /**
     * Final so that subclasses change behaviour only through getDatabaseRef; the public method
     * returns whatever that hook returns.
     */
    @Override
    final public DatabaseRef getDatabase() {
        return getDatabaseRef();
    }

    /**
     * Hook behind addFile: the name and maxsize pass through unchanged, and the DatafileRef it
     * returns reaches callers typed as MinetraFileIf.
     */
    abstract DatafileRef doAddFile(String name, long maxsize);

    @Override
    final public MinetraFileIf addFile(String name, long maxsize) {
        return doAddFile(name, maxsize);
    }

    /**
     * Hook behind getDefaultFile; callers see its DatafileRef only as MinetraFileIf.
     */
    abstract DatafileRef doGetDefaultFile();

    @Override
    final public MinetraFileIf getDefaultFile() {
        return doGetDefaultFile();
    }

    /**
     * The wildcard lets a subclass iterate over any DatafileRef subtype.
     */
    @Override
    public abstract IterableIterator<? extends DatafileRef> getFiles();

    public abstract Segment getSegment();

    public abstract long getDetachableLibraryPageId();

    public abstract boolean isEmptyAndLuceneIndexDeleted();

    public abstract void setDetachableLibraryPageId(long detachableLibraryPageId);

    abstract void forceDeleteButReserve();

    abstract void write(DataOutput out) throws IOException;

    public abstract void upgradeSegmentRefIfNecessary(boolean version130FormatHasBeenSeen);

    abstract boolean isRamSegmentRef();

    public abstract void detach(boolean force);

    public abstract void attach(boolean readonly, boolean lucene, String libraryPath);

    public abstract void setState(MinetraSegmentIf.SegmentState state);

    public abstract void setUsage(MinetraSegmentIf.SegmentUsage usage);

    public abstract void changeBinding(String wonName);

    public abstract void addBinding(String wonName);

    public abstract void removeBinding(String wonName);

    /**
     * Both usage checks take the segment's properties as boolean flags together with a library
     * path, and each returns a SegmentUsage.
     */
    public abstract MinetraSegmentIf.SegmentUsage checkAndSetUsageForLibraryCreation(boolean isLocalSegment, boolean hasDiskFile, boolean doesNotReferenceChildSegment, boolean hasNoPawn, boolean hasNoRoot, String libraryPath);

    public abstract MinetraSegmentIf.SegmentUsage checkAndSetUsageForChildSegmentSetting(boolean isLocalSegment, boolean hasDiskFile, boolean hasNoPawn, boolean hasNoRoot, boolean hasNoIndex, String libraryPath);

    public abstract void setLibraryPath(String libraryPath);

    public abstract void setLibraryId(long libraryId);

    public abstract void markAdministrationPagesList(BasicPagesList administrationPagesList);

    public abstract void markFreePagesList(BasicPagesList freePagesList);

    public abstract void checkPagesByList(BasicPagesList administrationPagesList);

    public abstract boolean isPageInFreePagesList(long pagenr);

    public abstract boolean isSegmentQueueEmpty();

    public abstract void setUsable(boolean usable);

    public abstract Collection<String> getAllDetachableRootDescendants();

    public abstract void flushWritablePagesOnDisk();

}
