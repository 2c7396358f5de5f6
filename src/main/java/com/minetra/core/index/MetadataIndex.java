/*
 * Indexes metadata entries of library children; each stored value is the page-and-slot of a
 * metadata entry, and getNode maps it back to the owning node, possibly a view of an older
 * version. Changes come in through onChange or through visitor handlers built by the create
 * methods. Each handler pairs a DateRangeMatcher dispatcher with a listener. The dispatcher
 * decides which change type and date range reach the subclass's indexChange or indexValue. A null
 * key name indexes every metadata key; otherwise only the entry with that key is touched.
 * Subclasses supply the key name, the value type and the two indexing methods.
 */
package com.minetra.core.index;

import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.minetra.core.VersionContext;
import com.minetra.dom.DeletedVersion;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.kernel.Page;
import com.minetra.util.ComparableRange;
import com.minetra.dom.metadata.MetadataEntry;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

abstract class MetadataIndex
  extends MinetraIndex
{
  /**
   * Used only by onChange. It is built on first use with the version-info flag read at that
   * moment, and kept for the life of this instance.
   */
  private IndexChangeDispatcher cachedStrategy;
  
  MetadataIndex(Page page, int slot)
  {
    super(page, slot);
  }
  
  public final String getMetadataKeyName() {
    return getKeyName();
  }
  
  abstract String getKeyName();
  
  static long getEntryValue(MetadataEntry entry) {
    return entry.getPageAndSlot();
  }
  
  private IndexChangeDispatcher getStrategy() {
    if (this.cachedStrategy == null) {
      this.cachedStrategy = new DateRangeMatcher.ElementChangeHandler(hasVersionInfo());
    }
    return this.cachedStrategy;
  }
  




  public DomNode getNode(long value, int lockType)
  {
    // The value is the page-and-slot of a metadata entry, not of the node.
    Page metadataPage = getPageFromPS(value);
    

    // The owner id read from the metadata page is the page number passed to getSession().getPage
    // below.
    long owner = metadataPage.getOwnerId(lockType);
    

    // The slot half of the value picks the entry on that page; its version id decides which node
    // view is returned.
    MetadataEntry entry = MetadataEntry.newMetadataEntry(metadataPage, getSlotFromPS(value));
    int versionId = entry.getVersionId();
    

    // The owning node is at slot 0 of the owner page.
    DomBasicLibraryChild newDomBasicLibraryChild = 
      DomBasicLibraryChild.newDomBasicLibraryChild(getSession().getPage(owner), 0);
    
    // Version 0 means the current node. Any other id gives a view of that version.
    if (versionId != 0) {
      return newDomBasicLibraryChild.withVersion(new VersionContext(versionId));
    }
    
    return newDomBasicLibraryChild;
  }
  

  public Iterator<DomNode> getNodes(long value, int lockType)
  {
    // Each value maps to exactly one node, so the iterator always yields one element.
    return Iterators.singletonIterator(getNode(value, lockType));
  }
  
  abstract void indexValue(IndexCreator creator, String key, MetadataEntry value, ComparableRange<Date> range);
  
  abstract void indexChange(MetadataEntry entry, MinetraIndex.ChangeType change, ComparableRange<Date> range);
  
  /**
   * Uses the cached dispatcher, unlike the handlers below, which build a new one each time.
   */
  public final void onChange(MetadataEntry entry, MinetraIndex.ChangeType change)
  {
    String keyName = getKeyName();
    // A null key name indexes every metadata key. Otherwise only entries with that exact key are
    // indexed.
    if ((keyName == null) || (keyName.equals(entry.getKey()))) {
      applyStrategy(getStrategy(), change, entry);
    }
  }
  
  abstract int getValueType();
  
  public <T extends PathNode<T>> T resolveFactory(PathNodeFactory<T> factory)
  {
    // The inner spec describes the metadata key and its full-text settings. The outer spec wraps
    // it and is the one returned.
    T mdSpec = factory.create(false, false, false, true, null, 
      null, null, null, 
    
      getValueType(), null, 
      getKeyName(), 1, 
      getFtSpec());
    

    return factory.create(false, true, false, false, mdSpec, 
      null, null, null, 
    
      0, null, null, 
      0, null);
  }
  
  /**
   * Value indexes keep this null; MetadataFullTextIndex overrides it with its options and analyzer
   * class name.
   */
  FTSpecBase getFtSpec() {
    return null;
  }
  
  IndexChange createChangeHandler(MinetraIndex.ChangeType change) {
    // A new dispatcher on every call. Only onChange uses the cached one.
    IndexChangeDispatcher strategy = new DateRangeMatcher.ElementChangeHandler(hasVersionInfo());
    

    return createHandler(change, strategy, null);
  }
  
  /**
   * Passing the index under construction makes visitEntry record each change there as well as, for
   * removals, applying it.
   */
  IndexChange createChangeHandler(MinetraIndex.ChangeType change, MinetraIndexInConstruction iic)
  {
    IndexChangeDispatcher strategy = new DateRangeMatcher.ElementChangeHandler(hasVersionInfo());
    

    return createHandler(change, strategy, iic);
  }
  
  /**
   * The visitor reads the node's metadata map and hands each matching entry to visitEntry. The key
   * name is captured when the handler is made, not when it visits.
   */
  private IndexChange createHandler(final MinetraIndex.ChangeType change, final IndexChangeDispatcher strategy, MinetraIndexInConstruction iic) {
    return new IndexChange(change, iic) {
      private final String keyName = MetadataIndex.this.getKeyName();
      
      void visit(DomBasicLibraryChild node) {
        MinetraMetadataMapIf md = node.getMetadata();
        // Nodes without metadata are skipped.
        if (md == null) {
          return;
        }
        if (this.keyName == null) {
          Iterator<MinetraMetadataEntryIf> itr = md.iterator();
          while (itr.hasNext()) {
            MetadataEntry entry = (MetadataEntry)itr.next();
            visitEntry(node, entry);
          }
        }
        else
        {
          // A node without an entry for this key is left unchanged.
          MetadataEntry entry = (MetadataEntry)md.getEntry(this.keyName);
          if (entry != null) {
            visitEntry(node, entry);
          }
        }
      }
      
      private void visitEntry(DomBasicLibraryChild node, MetadataEntry entry) {
        if (hasConstruction()) {
          // While the index is being built only removals are applied at once
          getConstructionIndex().recordChange(node, change);
          if (change == MinetraIndex.ChangeType.REMOVE)
          {
            MetadataIndex.this.applyStrategy(strategy, change, entry);
          }
        } else {
          MetadataIndex.this.applyStrategy(strategy, change, entry);
        }
      }
    };
  }
  
  /**
   * The listener forwards changeInner, not change, so the type that reaches indexChange is the one
   * the dispatcher chooses for each date range.
   */
  private void applyStrategy(IndexChangeDispatcher strategy, MinetraIndex.ChangeType change, final MetadataEntry entry) {
    strategy.dispatchChange(entry, change, new IndexChangeListener() {
      public void onChange(MinetraIndex.ChangeType changeInner, ComparableRange<Date> range) {
        MetadataIndex.this.indexChange(entry, changeInner, range);
      }
    });
  }
  
  /**
   * The dispatcher and the creator are made once per handler and shared by every node it visits.
   */
  IndexChange createAddHandler(IndexCache cache) {
    final IndexChangeDispatcher strategy = new DateRangeMatcher.AddChangeHandler(hasVersionInfo());
    
    // Fills the index through a creator for bulk building, instead of changing postings one by
    // one.
    return new IndexChange(MinetraIndex.ChangeType.ADD) {
      private final String keyName = MetadataIndex.this.getKeyName();
      private final IndexCreator creator = MetadataIndex.this.getCreator(cache);
      
      void visit(DomBasicLibraryChild node) {
        MinetraMetadataMapIf md = node.getMetadata();
        if (md == null) {
          return;
        }
        if (this.keyName == null) {
          Iterator<MinetraMetadataEntryIf> itr = md.iterator();
          while (itr.hasNext()) {
            MetadataEntry entry = (MetadataEntry)itr.next();
            MetadataIndex.this.addEntry(this.creator, strategy, entry);
          }
        }
        else {
          MetadataEntry entry = (MetadataEntry)md.getEntry(this.keyName);
          if (entry != null) {
            MetadataIndex.this.addEntry(this.creator, strategy, entry);
          }
        }
      }
    };
  }
  
  /**
   * The change type the dispatcher reports is ignored here; every callback becomes an addition
   * through indexValue, with the entry's own value as the key text.
   */
  private void addEntry(final IndexCreator creator, IndexChangeDispatcher strategy, final MetadataEntry entry) {
    strategy.dispatchChange(entry, MinetraIndex.ChangeType.ADD, new IndexChangeListener() {
      public void onChange(MinetraIndex.ChangeType change, ComparableRange<Date> range) {
        MetadataIndex.this.indexValue(creator, entry.getValue(), entry, range);
      }
    });
  }
  
  public Set<Integer> getDefaultNodeTypes() {
    // A new empty set on each call, so metadata indexes have no default node types.
    return Sets.newHashSet();
  }
  
  abstract static class MetadataElementBuilder extends MinetraIndex.IndexDescriptor {
    protected MetadataElementBuilder(MetadataIndex index) { super(index); }
    
    public MinetraElementIf toElement(MinetraDocumentIf doc)
    {
      MinetraElementIf elem = super.toElement(doc);
      // The key name goes into both the element and the characteristic vector. So indexes that
      // differ only in key are kept apart.
      elem.setAttribute("key", ((MetadataIndex)getIndex()).getMetadataKeyName());
      return elem;
    }
    
    /**
     * Appending the key name makes two indexes that differ only in metadata key produce different
     * vectors.
     */
    protected List<Object> getCharacteristicVector() {
      List<Object> vector = super.getCharacteristicVector();
      vector.add(((MetadataIndex)getIndex()).getMetadataKeyName());
      return vector;
    }
  }
  
  /**
   * No construction index is passed, so every change is applied at once.
   */
  public IndexChange createUpdateHandler(MinetraIndex.ChangeType change)
  {
    IndexChangeDispatcher strategy = new DateRangeMatcher.UpdateRangeHandler(hasVersionInfo());
    

    return createHandler(change, strategy, null);
  }
  
  IndexChange createRemoveHandler(DeletedVersion deletedVersion) {
    IndexChangeDispatcher strategy = new DateRangeMatcher.DeleteVersionHandler(hasVersionInfo(), deletedVersion);
    


    // ADD is only the type given to the dispatcher and visitEntry; the type each indexChange call
    // gets comes from the DeleteVersionHandler callbacks.
    return createHandler(MinetraIndex.ChangeType.ADD, strategy, null);
  }
  
  IndexChange createDeleteHandler(DeletedVersion deletedVersion) {
    IndexChangeDispatcher strategy = new DateRangeMatcher.SingleVersionRemover(hasVersionInfo(), deletedVersion);
    


    // As in createRemoveHandler, the SingleVersionRemover callbacks decide the actual change type
    // and range.
    return createHandler(MinetraIndex.ChangeType.ADD, strategy, null);
  }
}
