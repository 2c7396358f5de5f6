/*
 * Stands in for an index that has been requested but not yet built. It holds the owning node,
 * name, type code, options, an optional external configuration and a description, and answers
 * MinetraIndexIf calls from these values. The index adder's anonymous subclasses supply
 * createIndex, which builds the real index when additions are carried out. They also override the
 * definition getters their index type uses. rebuildIndex always throws, and a pending index
 * reports no storage pages and is never corrupt.
 */
package com.minetra.core.index;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;

import java.util.Date;

/**
 *
 * Pending indexes, to be created later.
 */
abstract class PendingIndex implements MinetraIndexIf
{
  private final SegmentBackedNode library;
  /**
   * Can be changed through setName, which rejects empty names.
   */
  private String name;
  private final int type;
  private final int options;
  /**
   * Taken at construction and returned by both getCreated and getLastModified.
   */
  private final Date creationDate = new Date();
  /**
   * Null when the four-argument constructor is used.
   */
  private final MinetraExternalIndexConfigurationIf externalConfiguration;
  private String description;

  PendingIndex(SegmentBackedNode libraryChild, String name, int type, int options)
  {
    this(libraryChild, name, type, options, null);
  }

  PendingIndex(SegmentBackedNode libraryChild, String name, int type, int options,
    MinetraExternalIndexConfigurationIf plugin)
  {
    this.library = libraryChild;
    this.name = name;
    this.type = type;
    this.options = options;
    this.externalConfiguration = plugin;
  }

  /**
   * Called by doAddIndexes after the name check, with the node's live collection, so an
   * implementation can assert that no index of its type exists yet.
   */
  abstract AbstractIndex createIndex(IndexCollection indexList);

  SegmentBackedNode getLibrary()
  {
    return library;
  }

  // ---------------------------------------------------------------------
  // Implementation of MinetraIndexIf
  // ---------------------------------------------------------------------

  @Override
  public final int getType()
  {
    return type;
  }

  @Override
  public final MinetraIndexKeyIteratorIf getKeys()
  {
    return new BackupFile();
  }

  @Override
  public final MinetraIndexKeyIteratorIf getKeysFrom(Object key)
  {
    return new BackupFile();
  }

  @Override
  public final MinetraIndexKeyIteratorIf getKeysDescending()
  {
    return new BackupFile();
  }

  @Override
  public final MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key)
  {
    return new BackupFile();
  }

  @Override
  public final MinetraNodeIteratorIf getNodesByKey(Object key)
  {
    return new DatafileRef();
  }

  @Override
  public final MinetraNodeIf getNodeByKey(Object key)
  {
    return null;
  }

  @Override
  public final int getOptions()
  {
    return options;
  }

  @Override
  public final boolean isKeySorted()
  {
    return true;
  }

  /**
   * Definition getters return null by default; subclasses override only those their index type
   * uses.
   */
  @Override
  public String getElementURI()
  {
    return null;
  }

  @Override
  public String getElementName()
  {
    return null;
  }

  @Override
  public String getAttributeURI()
  {
    return null;
  }

  @Override
  public String getAttributeName()
  {
    return null;
  }

  @Override
  public String[] getSelectedElementIndexNames()
  {
    return null;
  }

  @Override
  public String getMetadataKeyName()
  {
    return null;
  }

  @Override
  public String getAnalyzerClassName()
  {
    return null;
  }

  @Override
  public String getPathIndexPath() {
    return null;
  }

  public MinetraExternalIndexConfigurationIf getExternalConfiguration()
  {
    return this.externalConfiguration;
  }

  @Override
  public MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration()
  {
    return null;
  }

  @Override
  public final void rebuildIndex()
  {
    // A pending index is not built yet, so it cannot be rebuilt; IndexAdder.rebuildIndex likewise
    // refuses it because it is not an AbstractIndex.
    throw new MinetraException(100,
      "Can only rebuild existing index");
  }

  @Override
  public final MinetraAuthorityIf getAuthority()
  {
    return null;
  }

  @Override
  public final Date getCreated()
  {
    return creationDate;
  }

  @Override
  public final String getDescription()
  {
    return description;
  }

  @Override
  public final Date getLastModified()
  {
    return creationDate;
  }

  @Override
  public final String getName()
  {
    return name;
  }

  @Override
  public final MinetraUserIf getOwner()
  {
    // Read from the node's session at each call, not recorded when the index was queued.
    return library.getSession().getUser();
  }

  @Override
  public final void setDescription(String description)
  {
    this.description = description;
  }

  @Override
  public final void setName(String name)
  {
    Assert.paramNotEmpty(name, "name");
    this.name = name;
  }

  @Override
  public final void lock(int mode) {
    // we need no locking.
  }

  @Override
  public final long getLockingContextId()
  {
    return 0;
  }

  @Override
  public final MinetraSegmentIf getSegment()
  {
    return library.getSegment();
  }

  @Override
  public MinetraSessionIf getSession()
  {
    return library.getSession();
  }

  @Override
  public void updateStatistics() {
    // a pending index has no statistics to update
  }

  @Override
  public long getStoragePages() {
    // Nothing is stored before creation, so the page count is zero.
    return 0L;
  }

  @Override
  public boolean isCorrupt() {
    return false;
  }

}
