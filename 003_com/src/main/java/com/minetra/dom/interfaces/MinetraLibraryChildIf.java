package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraLockingContextIf;
import com.minetra.core.interfaces.MinetraNamedItemIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.w3c.dom.traversal.DocumentTraversal;

/**
 * An abstract interface for library children, such as {@link MinetraDocumentIf} and {@link MinetraLibraryIf}.
 */
public interface MinetraLibraryChildIf
        extends
            MinetraLockingContextIf,
            MinetraNamedItemIf,
            MinetraNodeIf,
            DocumentTraversal {
    /**
     * Returns the unique identifier of this library child.
     * 
     * @return long
     * @see MinetraLibraryIf#get(long)
     */
    public long getId();

    /**
     * Returns the library that this node belongs to.
     * 
     * @return MinetraLibraryIf
     */
    public MinetraLibraryIf getOwnerLibrary();

    /**
     * Indicates if the lock of this node is tied to that of its parent.
     * 
     * @return boolean
     * @see MinetraLockingContextIf#lock(short)
     * @see MinetraLockingContextIf#unlock(boolean)
     */
    public boolean locksWithParent();

    /**
     * Counterpart of locksWithParent(); the force flag is passed on as given.
     */
    public void unlockFromParent(boolean force);

    public String getFullPath();

    public MinetraIndexListIf getIndexList();

    public MinetraIndexAdderIf getIndexAdder();

    int getOptions();

    void serialize(OutputStream outputStream) throws IOException;

    public MinetraMetadataMapIf getMetadata();

    public MinetraMetadataMapIf getMetadata(boolean create);

    public MinetraVersionIf getMinetraVersion();

    public MinetraVersionIf getInstanceMinetraVersion();

    public MinetraVersionIf makeVersionable();

    public MinetraVersionIf makeVersionable(boolean recursive);

    public MinetraVersionIf makeVersionable(boolean recursive, Date LastModified);

    long getStoragePages();

    /**
     * Narrows MinetraNodeIf.getParentNode to MinetraLibraryIf, so a non-null parent of any library
     * child is always a library. Because MinetraLibraryIf itself extends this interface, changing
     * this return type also changes what every library returns as its parent.
     */
    public MinetraLibraryIf getParentNode();

    /**
     * Siblings are narrowed to library children, so callers walking a library's children need no
     * casts.
     */
    public MinetraLibraryChildIf getPreviousSibling();

    public MinetraLibraryChildIf getNextSibling();

    String getContentType();

    void setContentType(String contentType);

    IterableIterator<? extends MinetraLocationIf> executeFullPathXPointerQuery(String query);

    public MinetraLibraryChildIf getByPath(String relativePath);
}
