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
 * The abstract library child class.
 * Defines methods available for objects that can reside in an MinetraLibrary.
 *
 * MinetraLibraryChildIf extends MinetraLockingContextIf,
 * which means that it implements some lock functionality.
 *
 * @see MinetraLockingContextIf
 * @see org.w3c.dom.traversal.DocumentTraversal
 */
public interface MinetraLibraryChildIf extends MinetraLockingContextIf, MinetraNamedItemIf, MinetraNodeIf,
        DocumentTraversal {

    /* executes a full path XPointer query
      * @param a_xPointer XPointer query to execute
      * @return the locations found by the query
      */
    IterableIterator<? extends MinetraLocationIf> executeFullPathXPointerQuery( String a_xPointer );

    public MinetraLibraryChildIf getByPath( String path );

    /**
     * This id is the key that MinetraLibraryIf.get(long) takes to retrieve the object from its
     * library.
     */
    public long getId();

    /**
     * Returns the library that this object resides in.
     * @return the library that this object belongs in.
     */
    public MinetraLibraryIf getOwnerLibrary();

    /**
     * Returns whether this object is locked together with its parent.
     * @return true if this object locks with its parent.
     */
    public boolean locksWithParent();

    /**
     * Makes this object no longer lock together with its parent.
     * @param commit the flag passed for this operation
     */
    public void unlockFromParent( boolean commit );

    /**
     * Returns the full path of this MinetraLibraryChild
     * @return The full path of this MinetraLibraryChild
     */
    public String getFullPath();

    public MinetraIndexListIf getIndexList();

    public MinetraIndexAdderIf getIndexAdder();

    /**
     * Bit options; for a library these combine the MinetraLibraryIf short flags such as
     * LOCK_WITH_PARENT and CONCURRENT_LIBRARY. Test a single flag with a bitwise AND, not with
     * equality.
     */
    public int getOptions();

    /**
     * An IOException from the stream is passed on to the caller.
     */
    public void serialize( OutputStream out ) throws IOException;

    /**
     * Returns the metadata associated with this object.
     * @return the metadata associated with this object.
     */
    public MinetraMetadataMapIf getMetadata();

    /**
     * Returns the metadata associated with this object.
     * @param newSession the flag passed for retrieving the metadata
     * @return the metadata associated with this object.
     */
    public MinetraMetadataMapIf getMetadata( boolean newSession );

    public MinetraVersionIf getMinetraVersion();

    /**
     * The version this instance of the library child stands for.
     */
    public MinetraVersionIf getInstanceMinetraVersion();

    public MinetraVersionIf makeVersionable();

    /**
     * Makes this object versionable like makeVersionable(); its first version takes the date
     * lastModified. recursive asks that library children below this object are made versionable
     * too.
     */
    public MinetraVersionIf makeVersionable(boolean recursive, Date lastModified);

    public long getStoragePages();

    /**
     * The MinetraLibraryChild has a MinetraLibrary as parentNode.
     * @return The parent MinetraLibrary of the MinetraLibraryChild.
     */
    public MinetraLibraryIf getParentNode();

    /**
     * Covariant override of Node: the parent is a library, and its children are library children,
     * so siblings are library children too.
     */
    public MinetraLibraryChildIf getPreviousSibling();

    public MinetraLibraryChildIf getNextSibling();

}
