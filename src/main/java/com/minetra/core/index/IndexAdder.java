/*
 * Collects index definitions and rebuild requests for one library child and builds them in one
 * pass. The add methods check their arguments and queue an anonymous BaseIndex whose
 * createIndexEntry makes the real index later; rebuildIndex queues existing indexes. Inside the
 * library's critical section, doAddIndexes registers each queued definition in the index list and
 * sorts entries into element, metadata and library batches that share one IndexCache bounded by
 * maxBytesUsed. It passes the batches to IndexUpdater.applyAllModifiers and then finishes the
 * cache's creators. Lookup, iteration, size and removal see only queued additions, while the XML
 * and entry methods read the library's index list.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNameBaseUserNode;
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
import com.minetra.util.IteratorView;
import com.minetra.util.XmlNameValidator;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.DOMException;

public final class IndexAdder implements IndexListView, MinetraIndexAdderIf {
    /**
     * Target of every queued definition; rebuildIndex rejects indexes whose owner is any other
     * child.
     */
    private final DomLibraryChild library;

    /**
     * Queued definitions in call order; getIndex, both iterators, size and removeIndex work on
     * this list alone.
     */
    private final List<BaseIndex> additions = Lists.newLinkedList();
    /**
     * Existing indexes queued by rebuildIndex; the same index can appear more than once.
     */
    private final List<BaseIndex2> rebuilds = Lists.newLinkedList();

    /**
     * Byte bound for the IndexCache of one build; starts at defaultMaxBytes and can be changed
     * before doAddIndexes.
     */
    private long maxBytesUsed;

    public IndexAdder(DomLibraryChild libraryChild) {
        this.library = libraryChild;
        this.maxBytesUsed = defaultMaxBytes(libraryChild.getSession());
    }

    @Override
    public Session getSession() {
        return library.getSession();
    }
    
    /**
     * Half of the heap left after the page cache, never below one page. E.g. a 1,000,000,000-byte
     * heap with 10,000 pages of 10,000 bytes gives (1,000,000,000 - 100,000,000) / 2 =
     * 450,000,000; if the cache exceeds the heap the difference is negative and pagesize is
     * returned.
     */
    public static long defaultMaxBytes(Session session) {
        long cachesize = session.getCacheMaximumPages();
        long pagesize = session.getPageSize();
        long maxJVM = Runtime.getRuntime().maxMemory();
        return Math.max((maxJVM - cachesize * pagesize) / 2, pagesize);
    }
    
    /**
     * Only a MinetraLibraryIf has a list of indexes in construction; for anything else null goes
     * to the name check.
     */
    private MinetraIndexInConstructionListIf getIndexInConstructionList() {
        if (library instanceof MinetraLibraryIf) {
            return ((MinetraLibraryIf) library).getIndexInConstructionList();
        }
        return null;
    }

    @Override
    public void doAddIndexes() {
        // Returning here avoids entering the critical section when nothing is queued.
        if (additions.isEmpty() && rebuilds.isEmpty()) {
            return;
        }
        MinetraIndexInConstructionListIf listConstr = getIndexInConstructionList();
        
        library.beginCriticalSection();
        MinetraIndexList indexList = library.getIndexList();
        
        List<ElementIndexModifier> elementIndexes = Lists.newLinkedList();
        List<IndexChange> metadataIndexes = Lists.newLinkedList();
        List<DomVisitorBase> libraryIndexes = Lists.newLinkedList();
        List<BaseIndex2> disableMergingIndexes = Lists.newLinkedList();
        // One cache built from maxBytesUsed is handed to every modifier, handler and builder of
        // this run.
        IndexCache cache = new IndexCache(maxBytesUsed);

        for (BaseIndex addition : additions) {
            String name = addition.getName();
            // Runs before addIndex, so each name is checked against entries registered by earlier
            // iterations of this loop as well as the in-construction list.
            MinetraIndexList.checkName(name, indexList, listConstr);
            
            // option 8: index created without logging
            if ((addition.getOptions() & MinetraIndexIf.NO_LOGGING) != 0 && getSession().getServer().hasRegisteredReplicator()) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot create index " + name + " without logging while replication is used");
            }

            // The definition builds its concrete index only here, so checks inside
            // createIndexEntry, such as checkMultipleIndex and checkNotDocument, throw now, after
            // earlier entries of this loop are already in the list.
            BaseIndex2 index = addition.createIndexEntry(indexList);
            String description = addition.getDescription();
            if (description != null) {
                index.setDescription(description);
            }
            // Registered before batching, so the entry is in the list when its content is built.
            indexList.addIndex(index);
            addToBatches(elementIndexes, metadataIndexes, libraryIndexes, cache, index);
            
			// Every new entry, whatever its kind, goes into disableMergingIndexes.
			disableMergingIndexes.add(index);
        }
        for (BaseIndex2 index : rebuilds) {
        	// Entries for which needsRebuild() returns true are skipped and get no batch in this
        	// pass.
        	boolean done = index.needsRebuild();
			if (done) {
				continue;
			}
        	addToBatches(elementIndexes, metadataIndexes, libraryIndexes, cache, index);
			disableMergingIndexes.add(index);
        }
        // Content is filled only after all entries are registered, and finishCreators runs after
        // the update.
        IndexUpdater.applyAllModifiers(library, elementIndexes, metadataIndexes, libraryIndexes, disableMergingIndexes);
        cache.finishCreators();
        library.endCriticalSection();
    }

    /**
     * Element indexes are tested first and are the only kind that returns true; metadata and
     * library indexes get a handler or posting builder on the shared cache, and any other kind
     * joins no batch.
     */
    private boolean addToBatches(List<ElementIndexModifier> elementIndexes, List<IndexChange> metadataIndexes, List<DomVisitorBase> libraryIndexes, IndexCache cache, BaseIndex2 index) {
        if (index instanceof ElementIndexBase) {
            elementIndexes.add(((ElementIndexBase) index).createCachedModifier(cache));
            return true;
        }
        if (index instanceof MetadataIndex) {
            metadataIndexes.add(((MetadataIndex) index).createAddHandler(cache));
        } else if (index instanceof LibraryIndex) {
            libraryIndexes.add(((LibraryIndex) index).createPostingBuilder(cache));
        }
        return false;
    }

    @Override
    public void rebuildIndex(MinetraIndexIf index) {
        // Anything that is not a BaseIndex2 is rejected before the owner is compared.
        if (!(index instanceof BaseIndex2)) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Can only rebuild existing index");
        }
        BaseIndex2 indexBase = (BaseIndex2) index;
        DomLibraryChild context = indexBase.getOwnerDocument();
        // Ownership is compared with equals against the child given to the constructor.
        if (!library.equals(context)){
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Can only rebuild index from the library child this index adder was created on");
        }
        // Nothing is built here; the work happens in the next doAddIndexes.
        this.rebuilds.add(indexBase);
    }

    @Override
    public long getMaxBytesUsed() {
        return this.maxBytesUsed;
    }

    
    @Override
    public void setMaxBytesUsed(long maxBytesUsed) {
        // No range check: the value goes as is to the IndexCache of the next doAddIndexes.
        this.maxBytesUsed = maxBytesUsed;
    }
    
    
    /**
     * Rebuilds all indexes of the given library child; a maxBytesUsed of 0 selects the default cache size.
     */
    public static void restoreIndexes(DomLibraryChild libraryChild, long maxBytesUsed) {
        // Unlike doAddIndexes this enters no critical section, checks no names and covers every
        // entry in the list; a null list does nothing.
        MinetraIndexList indexlist = libraryChild.getIndexList();
        if (indexlist != null ) {
            List<ElementIndexModifier> elementIndexes = Lists.newLinkedList();
            List<IndexChange> metadataIndexes = Lists.newLinkedList();
            List<DomVisitorBase> libraryIndexes = Lists.newLinkedList();
            List<BaseIndex2> disableMergingIndexes = Lists.newLinkedList();
            // Only exactly 0 selects the default; any other value, negative included, is used as
            // is.
            long maxCacheBytes = maxBytesUsed == 0 ? defaultMaxBytes(libraryChild.getSession()) : maxBytesUsed;
            IndexCache cache = new IndexCache(maxCacheBytes);
            // Same split as addToBatches, and every entry lands in disableMergingIndexes even if
            // it fits none of the three batches.
            for (Iterator<BaseIndex2> itr = indexlist.iterator(); itr.hasNext();) {
                BaseIndex2 index = itr.next();
                if (index instanceof ElementIndexBase) {
                    elementIndexes.add(((ElementIndexBase) index).createCachedModifier(cache));
                } else if (index instanceof MetadataIndex) {
                    metadataIndexes.add(((MetadataIndex) index).createAddHandler(cache));
                } else if (index instanceof LibraryIndex) {
                    libraryIndexes.add(((LibraryIndex) index).createPostingBuilder(cache));
                }
                disableMergingIndexes.add(index);
            }
            IndexUpdater.applyAllModifiers(libraryChild, elementIndexes, metadataIndexes, libraryIndexes, disableMergingIndexes);
            cache.finishCreators();
        }
    }
    
    @Override
    public MinetraIndexIf getIndex(String name) {
        // Searches only queued additions and returns the first whose name equals the argument; a
        // null name or an index only in the library's list yields null.
        if (name != null) {
            for (BaseIndex addition : additions) {
                if (name.equals(addition.getName())) {
                    return addition;
                }
            }
        }
        return null;
    }

    @Override
    public IterableIterator<? extends MinetraIndexIf> iterator() {
        // Both iterators cover only queued additions; the list iterator is a read-only view, so
        // set, add and remove on it throw.
        return IteratorView.wrap(additions.iterator());
    }

    @Override
    public ListIterator<? extends MinetraIndexIf> listIterator() {
        return Collections.unmodifiableList(additions).listIterator();
    }
    
    /**
     * Maps "" to null and returns any other value, null included, unchanged, so the add methods
     * treat an empty string and null alike.
     */
    static String emptyToNull(String name) {
        return "".equals(name) ? null : name;
    }

    
    /**
     * At least one of element and attribute name must be non-null; each given name is then checked
     * against its own namespace URI.
     */
    static void checkNames(String elementURI, String elementName, String attributeURI, String attributeName) {
        if (elementName == null && attributeName == null) {
            throw new MinetraException(MinetraException.INDEX_DEFINITION_ERROR, "Define element and/or attribute name");
        }
        checkName(elementURI, elementName);
        checkName(attributeURI, attributeName);
    }

    /**
     * A null name passes. A non-null name must be a valid XML name, else a DOMException is thrown;
     * when a namespace URI is also given, the name must carry no prefix.
     */
    static void checkName(String namespaceURI, String name) {
        if (name != null) {
            if (!XmlNameValidator.isValidName(name, false)) {
                throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "invalid character in tagname: " + name);
            }
            if (namespaceURI != null) {
                String prefix = DomNameBaseUserNode.getPrefixFromQName(name); 
                if (prefix != null) {
                    throw new MinetraException(MinetraException.INDEX_DEFINITION_ERROR, "Expected a localname (no prefix)");
                }
            }
        }
    }
    
    /**
     * Called from createIndexEntry, so the error surfaces during doAddIndexes, not when the
     * definition is queued.
     */
    private void checkNotDocument() {
        if (library instanceof DomDocument) {
            throw new MinetraException(MinetraException.INDEX_NOT_ALLOWED, "This index type is not allowed on document-level");
        }
    }
    
    /**
     * Queues an index definition; the index is created by doAddIndexes.
     */
    private <T extends BaseIndex> T addAddition(T addition) {
        additions.add(addition);
        return addition;
    }
    
    @Override    
    public MinetraCCIndexIf addNodeFilterIndex(String nodeFilter, String name) {
    	return addNodeFilterIndex(nodeFilter, name, 0);
    }
    
    @Override
    public MinetraCCIndexIf addNodeFilterIndex(final String nodeFilter, String name, int options) {
    	Assert.paramNotNull(nodeFilter, "nodeFilter");
    	Assert.paramNotEmpty(nodeFilter, "nodeFilter");
    	return addAddition(new AbstractCCIndex(library, name, 0, options, nodeFilter) {
			@Override
			BaseIndex2 createIndexEntry(MinetraIndexList indexList) {
				return CharacteristicIndex.create(getNode(), nodeFilter, getName());
			}
    	});
    }
    
    @Override
    public MinetraIndexIf addIdAttributeIndex(String name) {
        return addIdAttributeIndex(name, 0);
    	
    }
    
    @Override
    public MinetraIndexIf addIdAttributeIndex(String name, int options) {
        // checkMultipleIndex runs with the same code given to the constructor, at creation time
        // inside doAddIndexes.
        return addAddition(new BaseIndex(library, name, 3, options) {
            @Override
            BaseIndex2 createIndexEntry(MinetraIndexList indexList) {
                indexList.checkMultipleIndex(3);
                return IdAttributeIndex.createIdAttributeIndex(getNode(), getName(), getOptions());
            }
        });
    }
    
    
    @Override
    public MinetraIndexIf addValueIndex(String name, String elementURI, String elementName, String attributeURI, String attributeName) {
        return addValueIndex(name, elementURI, elementName, attributeURI, attributeName, 0);
    }
    
    @Override
    public MinetraIndexIf addValueIndex(String name, final String elementURI, final String elementName, final String attributeURI, final String attributeName, int options) {
        // empty strings are treated as null
        final String elementName2 = emptyToNull(elementName);
        final String elementURI2 = emptyToNull(elementURI);
        final String attributeName2 = emptyToNull(attributeName);
        final String attributeURI2 = emptyToNull(attributeURI);
        
        // Checks run now, so bad names fail the add call itself rather than doAddIndexes.
        checkNames(elementURI2, elementName2, attributeURI2, attributeName2);

        // The getters return the normalised values, so a caller reading the definition back sees
        // null where it passed an empty string.
        return addAddition(new BaseIndex(library, name, 4, options) {
            @Override
            BaseIndex2 createIndexEntry(MinetraIndexList indexList) {
                return ValueIndex.create(getNode(), getName(), getOptions(), elementURI2, elementName2, attributeURI2, attributeName2);
            }

            @Override
            public String getElementURI() {
                return elementURI2;
            }

            @Override
            public String getElementName() {
                return elementName2;
            }

            @Override
            public String getAttributeURI() {
                return attributeURI2;
            }

            @Override
            public String getAttributeName() {
                return attributeName2;
            }
        });
    }

    
    @Override
    public MinetraIndexIf addFullTextIndex(String name, final String elementURI, final String elementName, final String attributeURI, final String attributeName,
        final String analyzerClassName, int options) {
        // empty strings are treated as null
        final String elementName2 = emptyToNull(elementName);
        final String elementURI2 = emptyToNull(elementURI);
        final String attributeName2 = emptyToNull(attributeName);
        final String attributeURI2 = emptyToNull(attributeURI);
        // The analyzer class name is normalised too but is not checked here.
        final String analyzerClassName2 = emptyToNull(analyzerClassName);
        
        checkNames(elementURI2, elementName2, attributeURI2, attributeName2);
        
        // Uses the same constructor code as addValueIndex; getPlugin() is read only when the index
        // is created.
        return addAddition(new BaseIndex(library, name, 4, options) {
            @Override
            BaseIndex2 createIndexEntry(MinetraIndexList indexList) {
                return FullTextIndex.create(getNode(), getName(), getOptions(), elementURI2, elementName2, attributeURI2, attributeName2,
                    analyzerClassName2, getPlugin());
            }

            @Override
            public String getElementURI() {
                return elementURI2;
            }

            @Override
            public String getElementName() {
                return elementName2;
            }

            @Override
            public String getAttributeURI() {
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
    public MinetraIndexIf addElementNameIndex(String name, final String[] names, int options) {
        // A null array selects code 5; an empty array is rejected and a non-empty one selects code
        // 6.
        if (names != null && names.length == 0) {
            throw new MinetraException(MinetraException.ELEMENT_NAMES_ERROR);
        }
        return addAddition(new BaseIndex(library, name, names == null ? 5 : 6, options) {
			@Override
			BaseIndex2 createIndexEntry(MinetraIndexList indexList) {
				// Both codes are checked whichever variant is built, so an existing entry of the
				// other variant is also seen by the check.
				indexList.checkMultipleIndex(5);
				indexList.checkMultipleIndex(6);

				if (names == null) {
					return ElementNameIndex.create(getNode(), getName(), getOptions());
				}
				return SelectedElementNameIndex.create(getNode(), getName(), names, getOptions());
			}

			@Override
			public String[] getSelectedElementIndexNames() {
				// Returns the caller's array itself; it is not copied, so later changes to it show
				// here and at creation time.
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
        return addAddition(new BaseIndex(library, name, 2,  options) {
            @Override
            BaseIndex2 createIndexEntry(MinetraIndexList indexList) {
                // Runs before checkMultipleIndex, so on a document the document-level error is
                // raised first.
                checkNotDocument();
                indexList.checkMultipleIndex(2);
                return LibraryNameIndex.create(getNode(), getName(), getOptions());
            }
        });
    }

    @Override
    public MinetraIndexIf addLibraryIdIndex(String name) {
        return addLibraryIdIndex(name, 0);
    }

    @Override
    public MinetraIndexIf addLibraryIdIndex(String name, int options) {
        return addAddition(new BaseIndex(library, name, 1, options) {
            @Override
            BaseIndex2 createIndexEntry(MinetraIndexList indexList) {
                checkNotDocument();
                indexList.checkMultipleIndex(1);
                return LibraryIdIndex.create(getNode(), getName(), getOptions());
            }
        });
    }

    @Override
    public MinetraIndexIf addMetadataValueIndex(String name, final String keyName, int options) {
        // keyName is captured as given, with no emptyToNull or name check.
        return addAddition(new BaseIndex(library, name, 8, options) {
            @Override
            BaseIndex2 createIndexEntry(MinetraIndexList indexList) {
                return MetadataValueIndex.create(getNode(), getName(), getOptions(), keyName);
            }
    
            @Override
            public String getMetadataKeyName() {
                return keyName;
            }
        });
    }

    @Override
    public MinetraIndexIf addMetadataFullTextIndex(String name, final String keyName, final String analyzerClassName, int options) {
        // Only the analyzer class name is normalised; keyName is used as given.
        final String analyzerClassName2 = emptyToNull(analyzerClassName);
        return addAddition(new BaseIndex(library, name, 9, options) {
            @Override
            BaseIndex2 createIndexEntry(MinetraIndexList indexList) {
                return MetadataFullTextIndex.create(getNode(), getName(), getOptions(), keyName, analyzerClassName2, getPlugin());
            }
    
            @Override
            public String getMetadataKeyName() {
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
        // The path is not checked here; it is first used when createIndexEntry runs.
        return addAddition(new BaseIndex(library, name, 10, options) {
            @Override
            BaseIndex2 createIndexEntry(MinetraIndexList indexList) {
                return PathValueIndex.create(getNode(), getName(), getOptions(), path, getPlugin());
            }
    
            @Override
            public String getPathIndexPath() {
                return path;
            }
        });
    }

    @Override
    public void removeIndex(MinetraIndexIf index) {
        // Affects only queued additions; an index already in the library's list stays there.
        additions.remove(index);
    }
    
    
    @Override
    public int size() {
        // Counts queued additions only; queued rebuilds are not included.
        return additions.size();
    }

    /**
     * configuration must be null or an MinetraExternalIndexConfigurationIf. With assertions
     * disabled, any other type fails with a ClassCastException at the cast. Options are always 0.
     */
    @Override
    public MinetraIndexIf addMultiPathIndex(String name, final String path, MinetraMultiPathIndexConfigurationIf configuration) {
        assert (configuration == null || configuration instanceof MinetraExternalIndexConfigurationIf);

        return addAddition(new BaseIndex(library, name, 11, 0, (MinetraExternalIndexConfigurationIf) configuration) {
            @Override
            BaseIndex2 createIndexEntry(MinetraIndexList indexList) {
                // The cast is repeated at creation time on the configuration captured from the
                // call.
                return MinetraMultiPathIndex.createIndex(getNode(), getName(), path, (MinetraExternalIndexConfigurationIf) configuration);
            }
    
            @Override
            public String getPathIndexPath() {
                return path;
            }
        });
    }

    @Override
    public MinetraExternalIndexConfigurationIf createExternalIndexConfiguration() {
        // Each call returns a new configuration object.
        return new MinetraMultiPathConfiguration();
    }

    @Override
    public void addFromXml(MinetraDocumentIf doc) {
        // Passes this adder and the library's current index list, with IfExists.FAIL.
        CreateIndexFromXml.createIndexes(doc, this, library.getIndexList(), CreateIndexFromXml.IfExists.FAIL);
    }
    
    @Override
    public MinetraDocumentIf definitionsToXml() {
        // This and the following methods read the library's index list, so definitions still
        // queued here are not reflected until doAddIndexes registers them.
        return library.getIndexList().definitionsToXml();
    }
    
    @Override
    public Iterator<? extends MinetraIndexIf> entryIterator() {
        return library.getIndexList().entryIterator();
    }

    @Override
    public boolean hasXQueryUsableIndexes() {
        return library.getIndexList().hasXQueryUsableIndexes();
    }
    
    @Override
    public ElementNameIndex getElementNameIndex() {
        return library.getIndexList().getElementNameIndex();
    }
}
