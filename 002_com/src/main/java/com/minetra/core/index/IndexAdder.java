/*
 * Queues index definitions and rebuild requests for one library child, then carries them out
 * together in doAddIndexes. Each add method checks its arguments at once and stores an anonymous
 * IndexAddition whose doAddIndex creates the real index later. rebuildIndex accepts only existing
 * MinetraIndexBase instances from the same library child. Inside the library child's critical
 * section, doAddIndexes checks each name, creates and registers the new indexes, and sorts their
 * creation modifiers by index class. It then hands them to IndexUpdater with a shared
 * IndexCreatorCache bounded by maxCacheBytes. restoreIndexes uses the same sorting to rebuild
 * every index already in a list.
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
import com.minetra.util.IteratorWrapper;
import com.minetra.util.XmlNames;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.DOMException;

/**
 * Collects index additions and rebuilds for a library child and performs them in {@link #doAddIndexes()}. The pending
 * additions are IndexAddition instances, which implement MinetraIndexIf themselves, so they can be looked up by name.
 */

public final class IndexAdder implements MinetraIndexAdderIf, IndexListIf {	
	/**
	 * Library child whose index list receives the new indexes; it also supplies the session and
	 * the critical section used while building.
	 */
	private final DomLibraryChild libraryChild;
	/**
	 * Pending definitions in call order; doAddIndexes builds them in this order, and getIndex,
	 * iterator, listIterator, size and removeIndex all work on this list.
	 */
	private final List<IndexAddition> additions = Lists.newLinkedList();
	/**
	 * Existing indexes queued by rebuildIndex; as a list rather than a set, an index queued twice
	 * appears twice in the rebuild loop.
	 */
	private final List<MinetraIndexBase> rebuilds = Lists.newLinkedList();
	/**
	 * Byte budget for the IndexCreatorCache built in doAddIndexes; starts at
	 * getDefaultMaxCacheBytes and can be changed with setMaxBytesUsed before the build.
	 */
	private long maxCacheBytes;
		
	public IndexAdder( DomLibraryChild libraryChild ) {
		this.libraryChild = libraryChild;
		maxCacheBytes = getDefaultMaxCacheBytes( libraryChild.getSession() );
	}
	
	@Override
	public Session getSession() {
		return libraryChild.getSession();
	}
	
	/**
	 * Half of what the JVM maximum heap leaves after the page cache, but never less than one page.
	 * Example: a 1024 MiB heap with 10000 cache pages of 4096 bytes gives (1073741824 - 40960000)
	 * / 2 = 516390912 bytes; if the cache alone exceeds the heap, the result falls back to
	 * pagesize.
	 */
	public static long getDefaultMaxCacheBytes( Session session ) {
		long cachesize = session.getCacheMaximumPages();
		long pagesize = session.getPageSize();
		long maxJVM = Runtime.getRuntime().maxMemory();
		return Math.max( ( maxJVM - cachesize * pagesize ) / 2, pagesize );
	}
	
	/**
	 * Returns the in-construction list only when the library child is a MinetraLibraryIf;
	 * otherwise null, which doAddIndexes passes to checkName as is.
	 */
	private MinetraIndexInConstructionListIf getIndexInConstructionList() {
		if ( libraryChild instanceof MinetraLibraryIf ) {
			return ( (MinetraLibraryIf) libraryChild ).getIndexInConstructionList();
		}
		return null;
	}
		
	/**
	 * Performs the building of the indexes. There are some specific tasks: <ol> <li>Determine the correct IndexList</li>
	 * <li>Check whether an index with the same name exists</li> <li>Complete the building of the
	 * indexes</li> <li>Add the newly built indexes to the IndexList</li> <li>Rebuild updated indexes</li> </ol>
	 * 
	 * @see IndexAddition#doAddIndex(MinetraIndexList)
	 * @see MinetraIndexList#checkName(String, MinetraIndexList, MinetraIndexInConstructionListIf)
	 */
	@Override
	public void doAddIndexes() {
		// An empty queue returns before the critical section is entered, so no cache is set up.
		if ( additions.isEmpty() && rebuilds.isEmpty() ) {
			// nothing to do
			return;
		}
		MinetraIndexInConstructionListIf listConstr = getIndexInConstructionList();
		// The critical section opened here spans the name checks, index creation, the IndexUpdater
		// run and the cache flush, and is closed only at the end of this method.
		libraryChild.beginCriticalSection();
		MinetraIndexList indexList = libraryChild.getIndexList();
		List<ElementIndexModifier> elementIndexes = Lists.newLinkedList();
		List<MetadataIndexModifier> metadataIndexes = Lists.newLinkedList();
		List<LibraryIndexModifier> libraryIndexes = Lists.newLinkedList();
		// Collects every index being built, new or rebuilt, and is passed to IndexUpdater next to
		// the kind-specific modifier lists.
		List<MinetraIndexBase> disableMergingIndexes = Lists.newLinkedList();
		// One cache shared by all creation modifiers of this run, limited to maxCacheBytes.
		IndexCreatorCache cache = new IndexCreatorCache( maxCacheBytes );
		// Build the new indexes
		for ( IndexAddition addition : additions ) {
			String name = addition.getName();
			// check index name
			MinetraIndexList.checkName( name, indexList, listConstr );
			// When the option value 8 is set and the server has a registered replicator, the whole
			// run stops here with error 100 before this addition is created.
			if ( ( addition.getOptions() & 8 ) != 0 ) {
				// check whether disabling log for index creation and replication is used do not mix...
				if ( getSession().getServer().hasRegisteredReplicator() ) {
					throw new MinetraException( 100,
							"Cannot create index " + name + " without logging while replication is used" );
				}
			}
			// create index
			MinetraIndexBase index = addition.doAddIndex( indexList );
			// A description set on the pending addition is copied onto the created index; null
			// leaves the index's own value untouched.
			String description = addition.getDescription();
			if ( description != null ) {
				index.setDescription( description );
			}
			// The new index joins the list before its contents are built by IndexUpdater below.
			indexList.addIndex( index );
			// Its creation modifier goes into the element, metadata or library list according to
			// its class.
			addToCorrectIndexList( elementIndexes, metadataIndexes, libraryIndexes, cache, index );
			disableMergingIndexes.add( index );
		}
		// Rebuild the rebuilt indexes
		for ( MinetraIndexBase index : rebuilds ) {
			// If prepareForRebuild returns true, the index is left out of the modifier lists and
			// of disableMergingIndexes, so IndexUpdater never sees it.
			boolean done = index.prepareForRebuild();
			if ( done ) {
				// nothing left to rebuild for this index
			} else {
				addToCorrectIndexList( elementIndexes, metadataIndexes, libraryIndexes, cache, index );
				disableMergingIndexes.add( index );
			}
		}
		// add indexes
		IndexUpdater.createIndexes( libraryChild, elementIndexes, metadataIndexes, libraryIndexes,
				disableMergingIndexes );
		// Runs after IndexUpdater has processed all indexes, so any creators still held in the
		// shared cache are flushed once, at the end.
		cache.flushCreators();
		libraryChild.endCriticalSection();
	}
	
	/**
	 * Checks MinetraElementIndex first, then metadata, then library; an index of none of these
	 * classes adds nothing. Returns true only for element indexes; the caller here ignores the
	 * result.
	 */
	private boolean addToCorrectIndexList( List<ElementIndexModifier> elementIndexes,
			List<MetadataIndexModifier> metadataIndexes, List<LibraryIndexModifier> libraryIndexes,
			IndexCreatorCache cache, MinetraIndexBase index ) {
		if ( index instanceof MinetraElementIndex ) {
			elementIndexes.add( ( (MinetraElementIndex) index ).getCreationModifier( cache ) );
			return true;
		} else {
			if ( index instanceof MinetraMetadataIndex ) {
				metadataIndexes.add( ( (MinetraMetadataIndex) index ).getCreationModifier( cache ) );
			} else if ( index instanceof MinetraLibraryIndex ) {
				libraryIndexes.add( ( (MinetraLibraryIndex) index ).getCreationModifier( cache ) );
			}
		}
		return false;
	}
	
	@Override
	public void rebuildIndex( MinetraIndexIf index ) {
		// Pending additions are not MinetraIndexBase, so they cannot be queued here.
		if ( !( index instanceof MinetraIndexBase ) ) {
			throw new MinetraException( 100, "Can only rebuild existing index" );
		}
		// The library child is compared with equals because doAddIndexes hands every queued index
		// to IndexUpdater together with this adder's library child.
		MinetraIndexBase indexBase = (MinetraIndexBase) index;
		DomLibraryChild context = indexBase.getDomContext();
		if ( !libraryChild.equals( context ) ) {
			throw new MinetraException( 100,
					"Can only rebuild index from the library child this index adder was created on" );
		}
		// Only queued here; the rebuild itself happens in doAddIndexes.
		rebuilds.add( indexBase );
	}
	
	@Override
	public long getMaxBytesUsed() {
		return maxCacheBytes;
	}
	
	@Override
	public void setMaxBytesUsed( long maxBytesUsed ) {
		// Takes effect at the next doAddIndexes, which reads the value when it builds its cache;
		// the value is stored without any range check.
		this.maxCacheBytes = maxBytesUsed;
	}
	
	/**
	 * Recreates the contents of all indexes in the index list of the library child.
	 */
	public static void restoreIndexes( DomLibraryChild libraryChild, long maxBytesUsed ) {
		// A null internal index list means there is nothing to restore, and the method returns
		// without work.
		MinetraIndexList indexlist = libraryChild.getIndexListInternal();
		if ( indexlist != null ) {
			List<ElementIndexModifier> elementIndexes = Lists.newLinkedList();
			List<MetadataIndexModifier> metadataIndexes = Lists.newLinkedList();
			List<LibraryIndexModifier> libraryIndexes = Lists.newLinkedList();
			List<MinetraIndexBase> disableMergingIndexes = Lists.newLinkedList();
			// A budget of 0 selects the session default from getDefaultMaxCacheBytes; any other
			// value is used as given.
			long maxCacheBytes = maxBytesUsed == 0 ? getDefaultMaxCacheBytes( libraryChild.getSession() ) : maxBytesUsed;
			IndexCreatorCache cache = new IndexCreatorCache( maxCacheBytes );
			// Unlike doAddIndexes, this runs without a critical section and without rebuild
			// preparation, and every index joins disableMergingIndexes even if it matches none of
			// the three modifier classes.
			for ( Iterator<MinetraIndexBase> itr = indexlist.iterator(); itr.hasNext(); ) {
				MinetraIndexBase index = itr.next();
				if ( index instanceof MinetraElementIndex ) {
					elementIndexes.add( ( (MinetraElementIndex) index ).getCreationModifier( cache ) );
				} else if ( index instanceof MinetraMetadataIndex ) {
					metadataIndexes.add( ( (MinetraMetadataIndex) index ).getCreationModifier( cache ) );
				} else if ( index instanceof MinetraLibraryIndex ) {
					libraryIndexes.add( ( (MinetraLibraryIndex) index ).getCreationModifier( cache ) );
				}
				disableMergingIndexes.add( index );
			}
			IndexUpdater.createIndexes( libraryChild, elementIndexes, metadataIndexes, libraryIndexes,
					disableMergingIndexes );
			cache.flushCreators();
		}
	}
	
	@Override
	public MinetraIndexIf getIndex( String name ) {
		// Searches only pending additions, not indexes already in the library child's list; a null
		// name or no match gives null, and among duplicate names the first queued wins.
		if ( name != null ) {
			for ( IndexAddition addition : additions ) {
				if ( name.equals( addition.getName() ) ) {
					return addition;
				}
			}
		}
		return null;
	}
	
	@Override
	public IterableIterator<? extends MinetraIndexIf> iterator() {
		return IteratorWrapper.wrap( additions.iterator() );
	}
	
	@Override
	public ListIterator<? extends MinetraIndexIf> listIterator() {
		// Read-only view, so set, add and remove on the iterator throw
		// UnsupportedOperationException; pending additions are removed through removeIndex.
		return Collections.unmodifiableList( additions ).listIterator();
	}
	
	// An empty string counts as no name
	private static String modifyName( String name ) {
		return "".equals( name ) ? null : name;
	}
	
	/**
	 * At least one of element name and attribute name must be given; a namespace URI alone fails
	 * with error 1813.
	 */
	private static void checkElementOrAttributeName(
			String elementURI, String elementName, String attributeURI, String attributeName ) {
		if ( elementName == null && attributeName == null ) {
			throw new MinetraException( 1813, "Define element and/or attribute name" );
		}
		checkLocalName( elementURI, elementName );
		checkLocalName( attributeURI, attributeName );
	}
	
	/**
	 * A null name passes. Otherwise the name must be a valid XML name, or a DOMException with
	 * INVALID_CHARACTER_ERR is thrown; when a URI is also given, a prefixed name such as x:title
	 * fails while title passes.
	 */
	private static void checkLocalName( String namespaceURI, String name ) {
		if ( name != null ) {
			// check for valid XML name characters
			if ( !XmlNames.isName( name, false ) ) {
				throw new DOMException( DOMException.INVALID_CHARACTER_ERR, "invalid character in tagname: " + name );
			}
			if ( namespaceURI != null ) {
				String prefix = DomNameBaseUserNode.getPrefixFromQName( name );
				if ( prefix != null ) {
					throw new MinetraException( 1813, "Expected a localname (no prefix)" );
				}
			}
		}
	}
	
	/**
	 * Called from inside doAddIndex, so a library-level index on a DomDocument is rejected only
	 * when doAddIndexes runs, not when it is queued.
	 */
	private void checkLibraryIndexOnDocument() {
		if ( libraryChild instanceof DomDocument ) {
			throw new MinetraException( 1809,
					"This index type is not allowed on document-level" );
		}
	}
	
	/**
	 * Queues the addition and returns it with its own type, so each add method can return it as
	 * the handle for the pending index.
	 */
	private <T extends IndexAddition> T add( T addition ) {
		additions.add( addition );
		return addition;
	}
	
	/**
	 * Add an index based on a node filter
	 */
	@Override
	public MinetraCCIndexIf addNodeFilterIndex( String nodeFilterClass, String name ) {
		return addNodeFilterIndex( nodeFilterClass, name, 0 );
	}
	
	@Override
	public MinetraCCIndexIf addNodeFilterIndex( final String nodeFilter, String name, int options ) {
		Assert.paramNotNull( nodeFilter, "nodeFilter" );
		Assert.paramNotEmpty( nodeFilter, "nodeFilter" );
		// The options are stored on the addition but are not passed to createMinetraCCIndex.
		return add( new NodeFilterIndexAddition( libraryChild, name, 0, options, nodeFilter ) {
			@Override
			MinetraIndexBase doAddIndex( MinetraIndexList indexList ) {
				return MinetraCCIndex.createMinetraCCIndex( getContext(), nodeFilter, getName() );
			}
		} );
	}
	
	/**
	 * Add an index on ID attribute values
	 */
	@Override
	public MinetraIndexIf addIdAttributeIndex( String name ) {
		return addIdAttributeIndex( name, 0 );
	}
	
	@Override
	public MinetraIndexIf addIdAttributeIndex( String name, int options ) {
		return add( new IndexAddition( libraryChild, name, 3, options ) {
			@Override
			MinetraIndexBase doAddIndex( MinetraIndexList indexList ) {
				// checkMultipleIndex runs against the list at build time, inside doAddIndexes, not
				// when the addition is queued.
				indexList.checkMultipleIndex( 3 );
				return MinetraIdAttributeIndex.createMinetraIdAttributeIndex( getContext(), getName(), getOptions() );
			}
		} );
	}
	
	/**
	 * Add an index on element or attribute values
	 */
	@Override
	public MinetraIndexIf addValueIndex(
			String name, final String elementURI, final String elementName,
			final String attributeURI, final String attributeName ) {
		return addValueIndex( name, elementURI, elementName, attributeURI, attributeName, 0 );
	}
	
	@Override
	public MinetraIndexIf addValueIndex(
			String name, final String elementURI2, final String elementName2,
			final String attributeURI2, final String attributeName2,
			int options ) {
		// Empty strings become null before validation, so an empty element name together with an
		// attribute name counts as attribute-only.
		final String elementName = modifyName( elementName2 );
		final String elementURI = modifyName( elementURI2 );
		final String attributeName = modifyName( attributeName2 );
		final String attributeURI = modifyName( attributeURI2 );
		checkElementOrAttributeName( elementURI, elementName, attributeURI, attributeName );
		// The normalized names are captured by the anonymous addition and reported through its
		// getters before the index exists.
		return add( new IndexAddition( libraryChild, name, 4, options ) {
			@Override
			MinetraIndexBase doAddIndex( MinetraIndexList indexList ) {
				return MinetraValueIndex.createMinetraValueIndex(
						getContext(), getName(), getOptions(),
						elementURI, elementName, attributeURI, attributeName );
			}
			
			@Override
			public String getElementURI() {
				return elementURI;
			}
			
			@Override
			public String getElementName() {
				return elementName;
			}
			
			@Override
			public String getAttributeURI() {
				return attributeURI;
			}
			
			@Override
			public String getAttributeName() {
				return attributeName;
			}
		} );
	}
	
	/**
	 * Add an index on element or attribute values for full text search
	 */
	@Override
	public MinetraIndexIf addFullTextIndex(
			String name, final String elementURI2, final String elementName2,
			final String attributeURI2, final String attributeName2,
			final String analyzerClassName2, int options ) {
		final String elementName = modifyName( elementName2 );
		final String elementURI = modifyName( elementURI2 );
		final String attributeName = modifyName( attributeName2 );
		final String attributeURI = modifyName( attributeURI2 );
		final String analyzerClassName = modifyName( analyzerClassName2 );
		checkElementOrAttributeName( elementURI, elementName, attributeURI, attributeName );
		// The analyzer class name is normalized too; getIndexConfiguration returns null here
		// because the four-argument constructor stores no configuration.
		return add( new IndexAddition( libraryChild, name, 4, options ) {
			@Override
			MinetraIndexBase doAddIndex( MinetraIndexList indexList ) {
				return MinetraFullTextIndex.createMinetraFullTextIndex(
						getContext(), getName(), getOptions(), elementURI, elementName,
						attributeURI, attributeName, analyzerClassName, getIndexConfiguration() );
			}
			
			@Override
			public String getElementURI() {
				return elementURI;
			}
			
			@Override
			public String getElementName() {
				return elementName;
			}
			
			@Override
			public String getAttributeURI() {
				return attributeURI;
			}
			
			@Override
			public String getAttributeName() {
				return attributeName;
			}
			
			@Override
			public String getAnalyzerClassName() {
				return analyzerClassName;
			}
		} );
	}
	
	/**
	 * Add an index on element names
	 */
	@Override
	public MinetraIndexIf addElementNameIndex( String name ) {
		return addElementNameIndex( name, null, 0 );
	}
	
	@Override
	public MinetraIndexIf addElementNameIndex( String name, int options ) {
		return addElementNameIndex( name, null, options );
	}
	
	@Override
	public MinetraIndexIf addElementNameIndex( String name, String[] names ) {
		return addElementNameIndex( name, names, 0 );
	}
	
	@Override
	public MinetraIndexIf addElementNameIndex( String name, final String[] names,
			int options ) {
		// A non-null empty array fails with error 1814; null selects type 5 and the plain factory,
		// a non-empty array type 6 and the selected-names factory.
		if ( ( names != null ) && ( names.length == 0 ) ) {
			throw new MinetraException( 1814 );
		}
		return add( new IndexAddition( libraryChild, name,
				( names == null ) ? 5 : 6,
				options ) {
			@Override
			MinetraIndexBase doAddIndex( MinetraIndexList indexList ) {
				// Both type codes are checked whichever of the two kinds is being created.
				indexList.checkMultipleIndex( 5 );
				indexList.checkMultipleIndex( 6 );
				return names == null
						? MinetraElementNameIndex.createMinetraElementNameIndex( getContext(), getName(), getOptions() )
						: MinetraSelectedElementNameIndex.createMinetraSelectedElementNameIndex(
								getContext(), getName(), names, getOptions() );
			}
			
			@Override
			public String[] getSelectedElementIndexNames() {
				// Returns the caller's array itself, so later changes to that array show through
				// this getter.
				return names;
			}
		} );
	}
	
	/**
	 * Add an index against library (document) names
	 */
	@Override
	public MinetraIndexIf addLibraryNameIndex( String name ) {
		return addLibraryNameIndex( name, 0 );
	}
	
	@Override
	public MinetraIndexIf addLibraryNameIndex( String name, int options ) {
		return add( new IndexAddition( libraryChild, name, 2, options ) {
			@Override
			MinetraIndexBase doAddIndex( MinetraIndexList indexList ) {
				// The document-level check runs first, then the list check, both at build time.
				checkLibraryIndexOnDocument();
				indexList.checkMultipleIndex( 2 );
				return MinetraLibraryNameIndex.createMinetraLibraryNameIndex( getContext(), getName(), getOptions() );
			}
		} );
	}
	
	/**
	 * Add an index against library (document) id's
	 */
	@Override
	public MinetraIndexIf addLibraryIdIndex( String name ) {
		return addLibraryIdIndex( name, 0 );
	}
	
	@Override
	public MinetraIndexIf addLibraryIdIndex( String name, int options ) {
		return add( new IndexAddition( libraryChild, name, 1, options ) {
			@Override
			MinetraIndexBase doAddIndex( MinetraIndexList indexList ) {
				checkLibraryIndexOnDocument();
				indexList.checkMultipleIndex( 1 );
				return MinetraLibraryIdIndex.createMinetraLibraryIdIndex( getContext(), getName(), getOptions() );
			}
		} );
	}
	
	/**
	 * Add an index on metadata values
	 */
	@Override
	public MinetraIndexIf addMetadataValueIndex( String name, final String keyName, int options ) {
		// keyName is used as given, without the empty-to-null normalization the other add methods
		// apply.
		return add( new IndexAddition( libraryChild, name, 8, options ) {
			@Override
			MinetraIndexBase doAddIndex( MinetraIndexList indexList ) {
				return MinetraMetadataValueIndex.createMinetraMetadataValueIndex(
						getContext(), getName(), getOptions(), keyName );
			}
			
			@Override
			public String getMetadataKeyName() {
				return keyName;
			}
		} );
	}
	
	/**
	 * Add an index on metadata values for full text search
	 */
	@Override
	public MinetraIndexIf addMetadataFullTextIndex(
			String name, final String keyName, final String analyzerClassName2, int options ) {
		// Only the analyzer class name is normalized; keyName is kept as given.
		final String analyzerClassName = modifyName( analyzerClassName2 );
		return add( new IndexAddition( libraryChild, name, 9, options ) {
			@Override
			MinetraIndexBase doAddIndex( MinetraIndexList indexList ) {
				return MinetraMetadataFullTextIndex.createMinetraMetadataFullTextIndex(
						getContext(), getName(), getOptions(), keyName, analyzerClassName, getIndexConfiguration() );
			}
			
			@Override
			public String getMetadataKeyName() {
				return keyName;
			}
			
			@Override
			public String getAnalyzerClassName() {
				return analyzerClassName;
			}
		} );
	}
	
	/**
	 * Add an index on path values
	 */
	@Override
	public MinetraIndexIf addPathValueIndex( String name, final String path, int options ) {
		// path is neither checked nor normalized here, and the configuration passed on is null
		// because none is stored.
		return add( new IndexAddition( libraryChild, name, 10, options ) {
			@Override
			MinetraIndexBase doAddIndex( MinetraIndexList indexList ) {
				return MinetraPathValueIndex.createMinetraPathValueIndex(
						getContext(), getName(), getOptions(), path, getIndexConfiguration() );
			}
			
			@Override
			public String getPathIndexPath() {
				return path;
			}
		} );
	}
	
	/**
	 * Removes a pending index addition
	 */
	@Override
	public void removeIndex( MinetraIndexIf index ) {
		// Removes the first matching pending addition; anything not in the queue, including an
		// index already built, leaves it unchanged.
		additions.remove( index );
	}
	
	/**
	 * Number of added indexes
	 */
	@Override
	public int size() {
		return additions.size();
	}
	
	/**
	 * Add a multi-path index
	 */
	@Override
	public MinetraIndexIf addMultiPathIndex( String name, final String path, MinetraMultiPathIndexConfigurationIf configuration ) {
		// The assert only runs with assertions enabled; otherwise a configuration of another type
		// fails with ClassCastException at the cast below.
		assert configuration == null || configuration instanceof MinetraExternalIndexConfigurationIf;
		// Options are fixed at 0, and the configuration is stored so that getIndexConfiguration
		// returns it.
		return add( new IndexAddition( libraryChild, name, 11, 0,
				(MinetraExternalIndexConfigurationIf) configuration ) {
			@Override
			MinetraIndexBase doAddIndex( MinetraIndexList indexList ) {
				return MinetraMultiPathIndex.createMinetraMultiPathIndex(
						getContext(), getName(), path, (MinetraExternalIndexConfigurationIf) configuration );
			}
			
			@Override
			public String getPathIndexPath() {
				return path;
			}
		} );
	}
	
	@Override
	public MinetraExternalIndexConfigurationIf createExternalIndexConfiguration() {
		// Creates a new configuration on each call; the adder keeps no reference to it.
		return new MinetraMultiPathConfiguration();
	}
	
	@Override
	public void addFromXml( MinetraDocumentIf doc ) {
		// Reads index definitions from the document and queues them on this adder, using the
		// library child's current list and IfExists.FAIL as the policy for existing names.
		CreateIndexFromXml.createIndexesFromXml( doc, this, libraryChild.getIndexList(),
				CreateIndexFromXml.IfExists.FAIL );
	}
	
	@Override
	public MinetraDocumentIf definitionsToXml() {
		// Describes the indexes already in the library child's list, not the pending additions.
		return libraryChild.getIndexList().definitionsToXml();
	}
	
}
