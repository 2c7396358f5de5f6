/*
 * Holds one pending index definition: library child, name, type code, options, description and an
 * optional external configuration, captured when it is queued. Subclasses supply doAddIndex, which
 * creates the real index when the queue is processed, and may override the getters for element,
 * attribute, metadata key, analyzer and path. Until then it answers index queries as an index with
 * no content: key and node lookups return empty iterators or null, statistics are zero, and
 * rebuildIndex throws.
 */
package com.minetra.core.index;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;

import java.util.Date;

/**
 * A pending index definition, collected by IndexAdder and turned into a real index by {@link #doAddIndex}. It
 * implements MinetraIndexIf so it can be listed like an index; key and node lookups return empty results because the
 * index does not exist yet.
 */
abstract class IndexAddition implements MinetraIndexIf {
	
	private final DomLibraryChild libraryChild;
	/**
	 * Not final, so setName can rename the addition while queued; the name read at build time is
	 * the one checked and used.
	 */
	private String name;
	private final int type;
	private final int options;
	/**
	 * Taken when the addition object is created; reported as both creation and last-modified time.
	 */
	private final Date creationDate = new Date();
	private String description;
	/**
	 * External configuration, null when the four-argument constructor is used.
	 */
	private final MinetraExternalIndexConfigurationIf plugin;
	
	IndexAddition( DomLibraryChild libraryChild, String name, int type, int options ) {
		this( libraryChild, name, type, options, null );
	}
	
	IndexAddition( DomLibraryChild libraryChild, String name, int type, int options, MinetraExternalIndexConfigurationIf plugin ) {
		this.libraryChild = libraryChild;
		this.name = name;
		this.type = type;
		this.options = options;
		this.plugin = plugin;
	}
	
	/**
	 * Creates the index described by this addition.
	 * 
	 * @param indexList
	 *            the IndexList the index will be added to.
	 * @return the new index to be built.
	 */
	abstract MinetraIndexBase doAddIndex( MinetraIndexList indexList );
	
	/**
	 * @return the <code>DomLibraryChild</code> on which this index is to be added.
	 */
	DomLibraryChild getContext() {
		return libraryChild;
	}
	
	public MinetraExternalIndexConfigurationIf getIndexConfiguration() {
		return plugin;
	}
	
	@Override
	public MinetraSessionIf getSession() {
		return libraryChild.getSession();
	}
	
	@Override
	public final int getType() {
		return type;
	}
	
	@Override
	public final MinetraIndexKeyIteratorIf getKeys() {
		return new EmptyKeyIterator();
	}
	
	@Override
	public final MinetraIndexKeyIteratorIf getKeysFrom( Object key ) {
		return new EmptyKeyIterator();
	}
	
	@Override
	public final MinetraIndexKeyIteratorIf getKeysDescending() {
		return new EmptyKeyIterator();
	}
	
	@Override
	public final MinetraIndexKeyIteratorIf getKeysDescendingFrom( Object key ) {
		return new EmptyKeyIterator();
	}
	
	@Override
	public final MinetraNodeIteratorIf getNodesByKey( Object key ) {
		return new EmptyNodeIterator();
	}
	
	@Override
	public final MinetraNodeIf getNodeByKey( Object key ) {
		return null;
	}
	
	@Override
	public final int getOptions() {
		return options;
	}
	
	@Override
	public final boolean isKeySorted() {
		return true;
	}
	
	@Override
	public String getElementURI() {
		return null;
	}
	
	@Override
	public String getElementName() {
		return null;
	}
	
	@Override
	public String getAttributeURI() {
		return null;
	}
	
	@Override
	public String getAttributeName() {
		return null;
	}
	
	@Override
	public String[] getSelectedElementIndexNames() {
		return null;
	}
	
	@Override
	public String getMetadataKeyName() {
		return null;
	}
	
	/**
	 * Zero, since the pending index holds no nodes yet.
	 */
	public double getNodesPerKeyRatio() {
		return 0d;
	}
	
	@Override
	public String getAnalyzerClassName() {
		return null;
	}
	
	@Override
	public String getPathIndexPath() {
		return null;
	}
	
	// operations that don't apply to a pending index
	@Override
	public final void rebuildIndex() {
		// Same error as IndexAdder.rebuildIndex raises for anything that is not a
		// MinetraIndexBase.
		throw new MinetraException( 100, "Can only rebuild existing index" );
	}
	
	@Override
	public final MinetraAuthorityIf getAuthority() {
		return null;
	}
	
	@Override
	public final Date getCreated() {
		return creationDate;
	}
	
	@Override
	public final String getDescription() {
		return description;
	}
	
	@Override
	public final Date getLastModified() {
		return creationDate;
	}
	
	@Override
	public final String getName() {
		return name;
	}
	
	@Override
	public final MinetraUserIf getOwner() {
		// Read from the session at call time, not stored at creation.
		return libraryChild.getSession().getUser();
	}
	
	@Override
	public final void setDescription( String description ) {
		// doAddIndexes copies a non-null description onto the created index.
		this.description = description;
	}
	
	@Override
	public final void setName( String name ) {
		// Empty names are rejected here, while the constructor stores its name without this check.
		Assert.paramNotEmpty( name, "name" );
		this.name = name;
	}
	
	/**
	 * Nothing to lock for an index that does not exist yet.
	 */
	@Override
	public final void lock( int mode ) {
	}
	
	@Override
	public final long getLockingContextId() {
		return 0;
	}
	
	@Override
	public final MinetraSegmentIf getSegment() {
		return libraryChild.getSegment();
	}
	
	@Override
	public void updateStatistics() {
	}
	
	@Override
	public long getStoragePages() {
		return 0;
	}
	
	@Override
	public boolean isCorrupt() {
		return false;
	}
	
	@Override
	public MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration() {
		return null;
	}
	
}
