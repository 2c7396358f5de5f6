/*
 * Collects index definitions and rebuild requests for one library or document node, then carries
 * them out in doAddIndexes. Each add method queues a PendingIndex subclass whose createIndex
 * builds the real index later. doAddIndexes checks each name and registers each new index in the
 * node's collection. It sorts new and rebuilt indexes into element, metadata and library modifiers
 * that share one MemoryBudgetCache, fills them through LibraryIndexUpdater.flushModifiers, and
 * finishes the cache. buildIndexes repeats the filling step for every index a node already holds.
 * Until doAddIndexes runs, getIndex, iterator and size answer from the queued additions.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNameBaseUserNode;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionListIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.kernel.Session;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.DOMException;

/**
 *
 * An {@link com.minetra.index.interfaces.MinetraIndexAdderIf} implementation.
 */
public final class IndexAdder implements IndexList, MinetraIndexAdderIf {

  /**
   * Node that owns every addition and rebuild; it may be a library or a DomDocument, and
   * rebuildIndex compares index owners against it with equals.
   */
  private final SegmentBackedNode library;
  /**
   * Additions are kept in call order and created in that order, so an index created earlier is
   * already in the collection when a later one's createIndex checks it.
   */
  private final List<PendingIndex> additions = Lists.newLinkedList();
  /**
   * Existing indexes queued by rebuildIndex; they are not registered again, only refilled.
   */
  private final List<AbstractIndex> rebuilds = Lists.newLinkedList();
  /**
   * Byte budget for the MemoryBudgetCache that each doAddIndexes call creates; it starts at
   * computeMaxBytes for the node's session.
   */
  private long maxBytesUsed;

  public IndexAdder(SegmentBackedNode libraryChild) {
    library = libraryChild;
    maxBytesUsed = computeMaxBytes(libraryChild.getSession());
  }

  @Override
  public final Session getSession() {
    return library.getSession();
  }

  /**
   * Takes half of the heap left after the page cache, but never less than one page. Example:
   * maxMemory 1,000,000,000 with 100,000 cache pages of 4096 bytes leaves 590,400,000, giving
   * 295,200,000. If the cache alone exceeds the heap, the difference is negative and the page size
   * 4096 is returned.
   */
  public static long computeMaxBytes(Session session) {
    final long cachesize = session.getCacheMaximumPages();
    final long pagesize = session.getPageSize();
    final long maxJVM = Runtime.getRuntime().maxMemory();
    return Math.max((maxJVM - cachesize * pagesize) / 2, pagesize);
  }

  /**
   * Returns null when the node is not a MinetraLibraryIf, such as a document; that null is handed
   * on to the name check.
   */
  private MinetraIndexInConstructionListIf getIndexInConstructionList() {
    if (library instanceof MinetraLibraryIf) {
      return ((MinetraLibraryIf)library).getIndexInConstructionList();
    } else {
      return null;
    }
  }

  @Override
  public void doAddIndexes() {
    // When nothing is queued, no critical section is entered and no cache is built.
    if (additions.isEmpty() && rebuilds.isEmpty()) {
      return;
    }
    final MinetraIndexInConstructionListIf listConstr = getIndexInConstructionList();
    // The critical section spans creation, filling and the final cache flush, and it ends only
    // after cache.finish.
    library.beginCriticalSection();
    final IndexCollection indexList = library.getIndexList();
    final LinkedList<ElementIndexModifier> elementIndexes = Lists.newLinkedList();
    final List<MetadataIndexModifier> metadataIndexes = Lists.newLinkedList();
    final List<LibraryIndexModifier> libraryIndexes = Lists.newLinkedList();
    // One cache is shared by all modifiers of this run, so new and rebuilt indexes draw on the
    // same byte budget.
    MemoryBudgetCache cache = new MemoryBudgetCache(maxBytesUsed);
    for (PendingIndex addition : additions) {
      final String name = addition.getName();
      // Each name is checked against the node's collection and against indexes under construction
      // before anything is created; a name already taken stops the run here.
      IndexCollection.checkNameAvailable(name, indexList, listConstr);
      // An options value with bit 8 set is refused whenever the server has a registered
      // replicator.
      if (((addition.getOptions() & 8) != 0)
        && getSession().getServer().hasRegisteredReplicator()) {
        throw new MinetraException(100, "Cannot create index " +
          name + " without logging while replication is used");
      }
      final AbstractIndex index = addition.createIndex(indexList);
      final String description = addition.getDescription();
      if (description != null) {
        index.setDescription(description);
      }
      // The index is registered before its modifier is collected and before the next addition's
      // createIndex runs, so one-per-type assertions see indexes added earlier in this loop.
      indexList.addIndex(index);
      collectModifiers(elementIndexes, metadataIndexes, libraryIndexes, cache, index);
    }
    for (AbstractIndex index : rebuilds) {
      // Rebuilds whose index reports isOrdered are skipped; only the others get modifiers.
      boolean done = index.isOrdered();
      if (done) {
        continue;
      }
      collectModifiers(elementIndexes, metadataIndexes, libraryIndexes, cache, index);
    }
    // Fills all collected modifiers together for the node.
    LibraryIndexUpdater.flushModifiers(library, elementIndexes, metadataIndexes, libraryIndexes);
    // Flushes whatever the builders still buffer and lets them finish; this must come after
    // flushModifiers, which produces the buffered data.
    cache.finish();
    library.endCriticalSection();
  }

  /**
   * Puts an index into the list for its kind by creating a modifier tied to the shared cache; an
   * index of any other class gets no modifier. Returns true only for element indexes.
   */
  private boolean collectModifiers(
    List<ElementIndexModifier> elementIndexes,
    List<MetadataIndexModifier> metadataIndexes,
    List<LibraryIndexModifier> libraryIndexes,
    MemoryBudgetCache cache,
    AbstractIndex index) {
    if (index instanceof AbstractElementIndex) {
      elementIndexes.add(((AbstractElementIndex)index).createCacheModifier(cache));
      return true;
    } else if (index instanceof MetadataKeyIndex) {
      metadataIndexes.add(((MetadataKeyIndex)index).createCacheModifier(cache));
    } else if (index instanceof LibraryIndex) {
      libraryIndexes.add(((LibraryIndex)index).createNodeVisitor(cache));
    }
    return false;
  }

  @Override
  public void rebuildIndex(MinetraIndexIf index) {
    // Pending additions are not AbstractIndex instances, so only stored indexes can be queued
    // here.
    if (!(index instanceof AbstractIndex)) {
      throw new MinetraException(100, "Can only rebuild existing index");
    }
    AbstractIndex indexBase = (AbstractIndex)index;
    final SegmentBackedNode context = indexBase.getOwnerNode();
    // An index owned by another node is refused, so every rebuild runs on this adder's node.
    if (!library.equals(context)) {
      throw new MinetraException(100, "Can only rebuild index from the library " +
        "child this index adder was created on");
    }
    // The index is only queued here; doAddIndexes does the work and skips indexes that are already
    // ordered.
    rebuilds.add(indexBase);
  }

  @Override
  public long getMaxBytesUsed() {
    return maxBytesUsed;
  }

  @Override
  public void setMaxBytesUsed(long maxBytesUsed) {
      // The field is read when doAddIndexes builds its cache, so a new budget applies only to
      // later runs.
      this.maxBytesUsed = maxBytesUsed;
  }

  /**
   * Refills every index already in the node's collection, with no name check and no critical
   * section. A maxBytesUsed of 0 selects computeMaxBytes, and a node without an index list does
   * nothing.
   */
  public static void buildIndexes(SegmentBackedNode libraryChild, long maxBytesUsed) {
    final IndexCollection indexList = libraryChild.openIndexList();
    if (indexList != null) {
      final List<ElementIndexModifier> elementIndexes = Lists.newLinkedList();
      final List<MetadataIndexModifier> metadataIndexes = Lists.newLinkedList();
      final List<LibraryIndexModifier> libraryIndexes = Lists.newLinkedList();
      final long maxCacheBytes = maxBytesUsed == 0 ?
        computeMaxBytes(libraryChild.getSession()) : maxBytesUsed;
      MemoryBudgetCache cache = new MemoryBudgetCache(maxCacheBytes);
      final Iterator<AbstractIndex> itr = indexList.iterator();
      while (itr.hasNext()) {
        final AbstractIndex index = itr.next();
        if (index instanceof AbstractElementIndex) {
          elementIndexes.add(((AbstractElementIndex)index).createCacheModifier(cache));
        } else if (index instanceof MetadataKeyIndex) {
          metadataIndexes.add(((MetadataKeyIndex)index).createCacheModifier(cache));
        } else if (index instanceof LibraryIndex) {
          libraryIndexes.add(((LibraryIndex)index).createNodeVisitor(cache));
        }
      }
      LibraryIndexUpdater.flushModifiers(libraryChild, elementIndexes, metadataIndexes, libraryIndexes);
      cache.finish();
    }
  }

  @Override
  public MinetraIndexIf getIndex(String name) {
    // Searches the queued additions only, not the node's stored indexes. The first addition with a
    // matching name wins, and a null name gives null.
    if (name == null) {
      return null;
    }
    for (PendingIndex addition : additions) {
      if (name.equals(addition.getName())) {
        return addition;
      }
    }
    return null;
  }

  @Override
  public IterableIterator<? extends MinetraIndexIf> iterator() {
    return com.minetra.util.IteratorWrapper.wrap(additions.iterator());
  }

  @Override
  public ListIterator<? extends MinetraIndexIf> listIterator() {
    // A read-only view of the queued additions, so this iterator cannot remove or insert entries.
    return Collections.unmodifiableList(additions).listIterator();
  }

  /**
   * Maps "" to null, so an empty argument counts as absent in validateNames and in the stored
   * definition.
   */
  static private String emptyToNull(String name) {
    return "".equals(name) ? null : name;
  }

  /**
   * At least one of element name and attribute name must be given. For example, elementName ""
   * with attributeName null arrives here as two nulls and fails with 1813.
   */
  static private void validateNames(String elementURI, String elementName,
    String attributeURI, String attributeName) {
    if (elementName == null && attributeName == null) {
      throw new MinetraException(1813,
        "Define element and/or attribute name");
    }
    validateName(elementURI, elementName);
    validateName(attributeURI, attributeName);
  }
  /**
   * A null name passes. A given name must be a valid XML name, and when a namespace URI comes with
   * it, it must carry no prefix: "p:item" with a URI fails, while without a URI the prefix check
   * is skipped.
   */
  static private void validateName(String namespaceURI, String name) {
    if (name != null) {
      if (!com.minetra.util.XmlNameChecker.isValidName(name, false)) {
        throw new DOMException(DOMException.INVALID_CHARACTER_ERR,
          "invalid character in tagname: "+ name);
      }
      if (namespaceURI != null) {
        final String prefix = DomNameBaseUserNode.getPrefixFromQName(name);
        if (prefix != null) {
          throw new MinetraException(1813,
            "Expected a localname (no prefix)");
        }
      }
    }
  }

  // check whether the index adder is on document or library level, and throw an
  // exception if it is no valid combination
  // top level indices can not be created on documents
  private void checkNotDocumentLevel()
  {
    if (library instanceof DomDocument) {
      throw new MinetraException(1809, "This index type is not allowed on document-level");
    }
  }

  /**
   * Only queues the addition and returns it as the caller's handle; nothing is created until
   * doAddIndexes.
   */
  private <T extends PendingIndex> T addAddition(T addition) {
    additions.add(addition);
    return addition;
  }

  //-- public index create functions

  @Override
  public MinetraCCIndexIf addNodeFilterIndex(final String nodeFilter, final String name) {
    return addNodeFilterIndex(nodeFilter, name, 0);
  }

  @Override
  public MinetraCCIndexIf addNodeFilterIndex(final String nodeFilter, final String name, final int options) {
    // The filter is checked now, at queue time, unlike the one-per-type checks made inside
    // createIndex.
    Assert.paramNotNull(nodeFilter, "nodeFilter");
    Assert.paramNotEmpty(nodeFilter, "nodeFilter");
    return addAddition(new PendingNodeFilterIndex(library, name, 0,
      options, nodeFilter) {
      @Override
      AbstractIndex createIndex(IndexCollection indexList) {
        return DocumentIndex.create(getLibrary(), nodeFilter, getName());
      }
    });
  }

  @Override
  public MinetraIndexIf addIdAttributeIndex(String name) {
    return addIdAttributeIndex(name, 0);
  }

  @Override
  public MinetraIndexIf addIdAttributeIndex(String name, int options) {
    // Type code 3 is also checked in createIndex, so a second ID attribute index fails when
    // additions are carried out, even one queued in the same run.
    return addAddition(new PendingIndex(library, name, 3, options) {
      @Override
      AbstractIndex createIndex(IndexCollection indexList) {
        indexList.assertNoIndexOfType(3);
        return IdAttributeIndex.createIdIndex(getLibrary(), getName(), getOptions());
      }

    });
  }

  @Override
  public MinetraIndexIf addValueIndex(String name, String elementURI,
    String elementName, String attributeURI, String attributeName) {
    return addValueIndex(name, elementURI, elementName, attributeURI, attributeName, 0);
  }

  @Override
  public MinetraIndexIf addValueIndex(String name, String elementURI,
    String elementName, String attributeURI, String attributeName, int options) {
    elementName = emptyToNull(elementName);
    // The parameters are reassigned above, so the anonymous class needs these final copies to
    // capture them.
    final String elementName2 = elementName;
    elementURI = emptyToNull(elementURI);
    final String elementURI2 = elementURI;
    attributeName = emptyToNull(attributeName);
    final String attributeName2 = attributeName;
    attributeURI = emptyToNull(attributeURI);
    final String attributeURI2 = attributeURI;
    // Names are validated when the index is queued, so bad names fail before doAddIndexes.
    validateNames(elementURI2, elementName2, attributeURI2, attributeName2);
    return addAddition(new PendingIndex(library, name, 4, options) {
      @Override
      AbstractIndex createIndex(IndexCollection indexList) {
        return ValueIndex.create(getLibrary(), getName(),
          getOptions(), elementURI2, elementName2, attributeURI2, attributeName2);
      }

      @Override
      public final String getElementURI() {
        return elementURI2;
      }

      @Override
      public final String getElementName() {
        return elementName2;
      }

      @Override
      public final String getAttributeURI() {
        return attributeURI2;
      }

      @Override
      public String getAttributeName() {
        return attributeName2;
      }

    });
  }

  @Override
  public MinetraIndexIf addFullTextIndex(String name, String elementURI, String elementName,
    String attributeURI, String attributeName, String analyzerClassName, int options) {
    elementName = emptyToNull(elementName);
    final String elementName2 = elementName;
    elementURI = emptyToNull(elementURI);
    final String elementURI2 = elementURI;
    attributeName = emptyToNull(attributeName);
    final String attributeName2 = attributeName;
    attributeURI = emptyToNull(attributeURI);
    final String attributeURI2 = attributeURI;
    analyzerClassName = emptyToNull(analyzerClassName);
    final String analyzerClassName2 = analyzerClassName;

    validateNames(elementURI2, elementName2, attributeURI2, attributeName2);

    // The four-argument PendingIndex constructor leaves the external configuration null, so
    // getExternalConfiguration passes null to FullTextIndex.create.
    return addAddition(new PendingIndex(library, name, 4, options) {
      @Override
      AbstractIndex createIndex(IndexCollection indexList) {
        return FullTextIndex.create(getLibrary(), getName(), getOptions(),
          elementURI2, elementName2, attributeURI2, attributeName2, analyzerClassName2,
          getExternalConfiguration());
      }

      @Override
      public final String getElementURI() {
        return elementURI2;
      }

      @Override
      public final String getElementName() {
        return elementName2;
      }

      @Override
      public final String getAttributeURI() {
        return attributeURI2;
      }

      @Override
      public String getAttributeName() {
        return attributeName2;
      }

      @Override
      public String getAnalyzerClassName() {
        return analyzerClassName2;
      }

    });
  }

  @Override
  public MinetraIndexIf addElementNameIndex(String name) {
    return addElementNameIndex(name, null, 0);
  }

  @Override
  public MinetraIndexIf addElementNameIndex(String name, int options) {
    return addElementNameIndex(name, null, options);
  }

  @Override
  public MinetraIndexIf addElementNameIndex(String name, String[] names) {
    return addElementNameIndex(name, names, 0);
  }

  @Override
  public MinetraIndexIf addElementNameIndex(final String name, final String[] names, int options) {
    // An empty array is refused, while null means all element names. Null selects type code 5 and
    // a non-empty array selects code 6.
    if (names != null && names.length == 0) {
      throw new MinetraException(1814);
    }

    return addAddition(new PendingIndex(library, name, names == null
      ? 5
      : 6, options) {
      @Override
      AbstractIndex createIndex(IndexCollection indexList) {
        // Both codes are checked, so a collection can hold one element-name index of either kind
        // but not both.
        indexList.assertNoIndexOfType(5);
        indexList.assertNoIndexOfType(6);

        if (names == null) {
          return ElementNameIndex.create(getLibrary(), getName(), getOptions());
        } else {
          return SelectedElementNamesIndex.create(getLibrary(), getName(), names, getOptions());
        }
      }

      @Override
      public final String[] getSelectedElementIndexNames() {
        return names;
      }

    });
  }

  @Override
  public MinetraIndexIf addLibraryNameIndex(String name) {
    return addLibraryNameIndex(name, 0);
  }

  @Override
  public MinetraIndexIf addLibraryNameIndex(String name, int options) {
    // The document-level check runs inside createIndex, so on a DomDocument this call is accepted
    // and fails only in doAddIndexes.
    return addAddition(new PendingIndex(library, name, 2, options) {
      @Override
      AbstractIndex createIndex(IndexCollection indexList) {
        // this is only possible on library-level
        checkNotDocumentLevel();
        indexList.assertNoIndexOfType(2);

        return LibraryNameIndex.createLibraryNameIndex(getLibrary(),
          getName(), getOptions());
      }
    });
  }

  @Override
  public MinetraIndexIf addLibraryIdIndex(String name) {
    return addLibraryIdIndex(name, 0);
  }

  @Override
  public MinetraIndexIf addLibraryIdIndex(String name, int options) {
    // As with the library name index, a document-level adder accepts this call and fails when
    // additions are carried out.
    return addAddition(new PendingIndex(library, name, 1, options) {
      @Override
      AbstractIndex createIndex(IndexCollection indexList) {
        // this is only possible on library-level
        checkNotDocumentLevel();
        indexList.assertNoIndexOfType(1);

        return LibraryIdIndex.createLibraryIdIndex(getLibrary(),getName(), getOptions());
      }
    });
  }

  @Override
  public MinetraIndexIf addMetadataValueIndex(String name, final String keyName, int options) {
    // keyName is taken as given, with no empty-to-null conversion and no validation.
    return addAddition(new PendingIndex(library, name, 8, options) {
      @Override
      AbstractIndex createIndex(IndexCollection indexList) {
        return MetadataValueIndex.create(getLibrary(), getName(),
          getOptions(), keyName);
      }

      @Override
      public final String getMetadataKeyName() {
        return keyName;
      }

    });
  }

  @Override
  public MinetraIndexIf addMetadataFullTextIndex(String name, final String keyName, String analyzerClassName, int options) {
    // Only the analyzer name is normalized here; an empty one becomes null.
    analyzerClassName = emptyToNull(analyzerClassName);
    final String analyzerClassName2 = analyzerClassName;

    return addAddition(new PendingIndex(library, name, 9, options) {
      @Override
      AbstractIndex createIndex(IndexCollection indexList) {
        return MetadataFullTextIndex.createMetadataFullTextIndex(getLibrary(), getName(), getOptions(),
          keyName, analyzerClassName2, getExternalConfiguration());
      }

      @Override
      public final String getMetadataKeyName() {
        return keyName;
      }

      @Override
      public String getAnalyzerClassName() {
        return analyzerClassName2;
      }

    });
  }

  @Override
  public MinetraIndexIf addPathValueIndex(String name, final String path, int options) {
    // No external configuration is supplied here, so PathValueIndex.create receives null from
    // getExternalConfiguration.
    return addAddition(new PendingIndex(library, name, 10, options) {
      @Override
      AbstractIndex createIndex(IndexCollection indexList) {
        return PathValueIndex.create(getLibrary(), getName(),
          getOptions(), path, getExternalConfiguration());
      }
      @Override
      public final String getPathIndexPath() {
        return path;
      }

    });
  }

  @Override
  public void removeIndex(MinetraIndexIf index) {
    // Removes only a queued addition, matched by List.remove through equals; stored indexes and
    // queued rebuilds are untouched.
    additions.remove(index);
  }

  @Override
  public int size() {
    // Counts queued additions only, not rebuilds.
    return additions.size();
  }

  @Override
  public MinetraIndexIf addMultiPathIndex(String name, final String path,
    final MinetraMultiPathIndexConfigurationIf configuration) {
    // configuration must be null or an MinetraExternalIndexConfigurationIf. With assertions
    // disabled, any other type fails at the cast below. Options are always 0 here.
    assert (configuration == null || configuration instanceof MinetraExternalIndexConfigurationIf);
    // The five-argument constructor stores the configuration, so getExternalConfiguration on this
    // pending index returns it.
    return addAddition(new PendingIndex(library, name, 11,
      0, (MinetraExternalIndexConfigurationIf)configuration) {
      @Override
      AbstractIndex createIndex(IndexCollection indexList) {
        return MultiPathIndex.create(getLibrary(), getName(),
          path, (MinetraExternalIndexConfigurationIf)configuration);
      }

      @Override
      public final String getPathIndexPath() {
        return path;
      }

    });
  }

  @Override
  public MinetraExternalIndexConfigurationIf createExternalIndexConfiguration() {
    // Returns a fresh configuration on each call; this adder does not store it.
    return new MinetraMultiPathConfiguration();
  }

  @Override
  public void addFromXml(MinetraDocumentIf doc) {
    CreateIndexFromXml.createIndexes(doc, this, library.getIndexList(), CreateIndexFromXml.IfExists.FAIL);
  }

  @Override
  public MinetraDocumentIf definitionsToXml() {
    // Built from the node's index collection, so queued additions appear only after doAddIndexes
    // registers them.
    return library.getIndexList().definitionsToXml();
  }

}
