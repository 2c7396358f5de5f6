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
 * Index stub with no stored content: key lookups return fresh iterators or null whatever the key,
 * locking does nothing and rebuild always throws. Only name, description, type, options and plugin
 * carry state.
 */
abstract class BaseIndex implements MinetraIndexIf {

	// read-only private fields
	private final DomLibraryChild libraryNode;
	private final int type;
	private final int options;
	private final Date creationDate;

	// regular private fields
	private String name;
	private String description;
	private final MinetraExternalIndexConfigurationIf plugin;

	/*package visibility*/ BaseIndex(DomLibraryChild libraryChild, String name, int type, int options) {
		// A null plugin makes hasVersionInfo read the version flag from the options bits instead.
		this(libraryChild, name, type, options, null); 
	}
	
	/*package visibility*/ BaseIndex(DomLibraryChild libraryChild, String name, int type, int options, MinetraExternalIndexConfigurationIf plugin) {
		// Set once at construction and also returned by getLastModified, so renaming or describing
		// never changes either date.
		creationDate = new Date();
		libraryNode = libraryChild;
		this.name = name;
		this.type = type;
		this.options = options;
		this.plugin = plugin;
	}
	
	/*package visibility*/ abstract BaseIndex2 createIndexEntry(MinetraIndexList s);
	
	DomLibraryChild getNode() {
		return libraryNode;
	}

	public MinetraExternalIndexConfigurationIf getPlugin() {
		return plugin;
	}

	@Override
	public MinetraSessionIf getSession() {
		return libraryNode.getSession();
	}

	@Override
	public final int getType() {
		return type;
	}

	@Override
	public final MinetraIndexKeyIteratorIf getKeys() {
		// The key and direction are ignored; all four key methods return a new
		// EmptyKeyIterator.
		return new EmptyKeyIterator();
	}

	@Override
	public final MinetraIndexKeyIteratorIf getKeysFrom(Object key) {
		return new EmptyKeyIterator();
	}

	@Override
	public final MinetraIndexKeyIteratorIf getKeysDescending() {
		return new EmptyKeyIterator();
	}

	@Override
	public final MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key) {
		return new EmptyKeyIterator();
	}

	/**
	 * Returns statement's iterator over nodes that match key
	 * 
	 * @param key
	 *            key to look for
	 * @return statement's iterator over nodes that match key
	 */
	@Override
	public final MinetraNodeIteratorIf getNodesByKey(Object key) {
		// Always empty, whatever the key.
		return new EmptyNodeIterator();
	}

	/**
	 * Returns statement's iterator over nodes that match key
	 * 
	 * @param key
	 *            key to look for
	 * @param lockType
	 *            lock node with one of LockMode values
	 * @return statement's iterator over nodes that match key
	 */
	@Override
	public MinetraNodeIteratorIf getNodesByKey(Object key, int lockType) {
		return new EmptyNodeIterator();
	}

	@Override
	public final MinetraNodeIf getNodeByKey(Object key) {
		// Always null, whatever the key or lock type.
		return null;
	}

	@Override
	public MinetraNodeIf getNodeByKey(Object key, int lockType) {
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

	public double getSelectivity() {
		return 0.0;
	}

	@Override
	public String getAnalyzerClassName() {
		return null;
	}

	@Override
	public String getPathIndexPath() {
		return null;
	}

	/**
	 * Always fails: only an existing index can be rebuilt.
	 * 
	 */
	@Override
	public final void rebuildIndex() {
		throw new MinetraException(MinetraException.INVALID_PARAMETER, "Can only rebuild existing index");
	}

	@Override
	public final MinetraAuthorityIf getAuthority() {
		return null;
	}

	/**
	 * Returns creation date
	 * 
	 * @return indexs creation date
	 */
	@Override
	public final Date getCreated() {
		return creationDate;
	}

	/**
	 * Number of storage pages used by this index
	 * 
	 * @return number of storage pages used by this index
	 */
	@Override
	public long getStoragePages() {
		return 0;
	}

	/**
	 * Returns text assigned to index
	 * 
	 * @return text assigned to index
	 */
	@Override
	public final String getDescription() {
		return description;
	}

	/**
	 * Returns last modification date of index changes
	 * 
	 * @return last modification date of index changes
	 */
	@Override
	public final Date getLastModified() {
		// Same Date object as getCreated, so last-modified always equals the creation time.
		return creationDate;
	}

	/**
	 * Returns name assigned to index
	 * 
	 * @return name assigned to index
	 */
	@Override
	public final String getName() {
		return name;
	}

	/**
	 * Returns owner of this object.
	 * 
	 */
	@Override
	public final MinetraUserIf getOwner() {
		// Owner is not stored: it is the user of the library node's current session.
		return libraryNode.getSession().getUser();
	}

	@Override
	public final void setDescription(String description) {
		this.description = description;
	}

	@Override
	public final void setName(String name) {
		// Checked before assignment, so a name rejected by the check is not stored.
		Assert.paramNotEmpty(name, "name");
		this.name = name;
	}

	@Override
	public final void lock(int mode) {
		// nothing to lock
	}
	
	@Override
	public final long getLockingContextId() {
		// Always 0, matching lock doing nothing.
		return 0;
	}

	/**
	 * Returns segment where object is stored
	 * 
	 * @return segment where object is stored
	 */
	@Override
	public final MinetraSegmentIf getSegment() {
		return libraryNode.getSegment();
	}

	// no statistics
	@Override
	public void updateStatistics() {
	}

	/**
	 * Never reports corruption.
	 * 
	 * @return false
	 */
	@Override
	public boolean isCorrupt() {
		return false;
	}

    @Override
    public MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration() {
        return null;
    }

    @Override
    public void setDateRestriction(Date dateStart, Date dateEnd) {
        // Date restrictions are not supported on this type; every call throws.
        throw new MinetraException(MinetraException.INVALID_PARAMETER, "should not call setDateRestriction here");
    }

    @Override
    public boolean hasVersionInfo() {
        // Without a plugin, version info is bit 0x80 of options: 0x81 gives true, 0x01 gives
        // false. With a plugin, that bit is ignored.
        if (getPlugin() == null) {
            return (getOptions() & 0x80) != 0;
        } else {
            return getPlugin().isStoreVersionInfo();
        }
    }

}
