package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.index.IndexUpdater;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.MinetraIndexList;
import com.minetra.core.parser.MinetraGrammarPoolInternal;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.dom.metadata.Metadata;
import com.minetra.dom.metadata.MetadataEntry;
import com.minetra.dom.namebase.Namebase;
import com.minetra.dom.traversal.DomDocumentTraversal;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.query.MinetraFullPathXPointerQuery;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.ReportPrinter;
import com.minetra.versioning.Branch;
import com.minetra.versioning.Version;
import com.minetra.versioning.VersionSpace;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Base class for library child objects.
 */

public abstract class DomBasicLibraryChild extends DomNode implements
                                                          MinetraLibraryChildIf,
                                                          MinetraAuthorityIf,
                                                          MinetraXQueryFilterIf.Item
{
    public static final String ILLEGAL_NAME_CHARACTERS = "/#";                  // These characters may not be used in names of library children (because they have a special meaning when using pathnames)
    public static final String ID_PREFIX = "id:";                               // The prefix used for path names (see below) if the library child has no name. This prefix also may not be used as the first part of the name of a library child.

    // Serialization
    static final int SERIALIZATION_VERSION = 1;                                 // The current version of the data streams used in serialization.

    // Flags
    public static final int TEMPORARY_DOCUMENT          = 8;                    // XMLDocument->flags
    static final int NOT_STRICT_ERROR_CHECKING          = 16;                   // LC->flags
    static final int XML_STANDALONE                     = 32;                   // XMLDocument->flags

    DomBasicLibraryChild(Page page, int offset)
    {
        super(page, offset);
    }

    /**
     * Create and return a new DomBasicLibraryChild-object for offset 'offset' of page 'page'.
     *
     * @param 'page' the Page that contains this node
     * @param 'offset' the offset of this node on the page
     */
    public static DomBasicLibraryChild newDomBasicLibraryChild(Page page, int offset)
    {
        // The cast fails if the node stored at this page and offset is not a library child.
        return (DomBasicLibraryChild)newDomNode(page, offset);
    }

    /**
     * Create and return a new DomBasicLibraryChild-object for offset 'offset' of page 'page'.
     *
     * @param 'page' the Page that contains this node
     * @param 'offset' the offset of this node on the page
     * @param 'hint' hint for node type
     */
    public static DomBasicLibraryChild newDomBasicLibraryChild(Page page, int offset, int hint)
    {
        // As above: the node created for the hint must be a library child or the cast fails.
        return (DomBasicLibraryChild)newDomNode(page, offset, hint);
    }

    /**
     * Returns the Library this library child is added to.
     */
    public final DomLibrary getOwnerLibrary()
    {
        return getOwnerDomLibraryUnprotected();
    }

    /**
     * The grammar pool of the catalog this library child parses with: its library's.
     */
    @Override
    public MinetraGrammarPoolInternal getGrammarPoolInternal()
    {
        return getOwnerLibrary().getGrammarPoolInternal();
    }

    /**
     * Returns the parent Library of this library child.
     */
    public DomLibrary getParentNode()
    {
        return getParentNodeInternal();
    }

/// Implementation of MinetraXQueryValueIf interface
    
    /**
     * Implementation for MinetraXQueryValueIf interface.
     */
    public final DomNode getXQueryParentNode()
    {
        // Library children have no XQuery parent, so upward XQuery navigation ends here.
        return null;
    }

/// Internal methods implemented by subclasses

    /**
     * Returns the DomLibraryChildContext for this DomBasicLibraryChild.
     * No synchronization (therefore unprotected)!
     *
     * @return the LibraryChildContext
     */
    protected abstract DomLibraryChildContext getLibraryChildContextUnprotected();

    /**
     * Sets the DomLibraryChildContext for this DomBasicLibraryChild.
     */
    protected abstract void setLibraryChildContext(DomLibraryChildContext libraryChildContext);

    /**
     * Returns the LibraryTreeNode for this DomBasicLibraryChild.
     */
    LibraryTreeNode getLibraryTreeNode()
    {
        return getLibraryChildContextUnprotected().getLibraryTreeNode();
    }

    /**
     * Returns the Library this library child is added to.
     */
    public abstract DomLibrary getOwnerDomLibraryUnprotected();

    /**
     * Set the owner DomLibrary for this library child.
     */
    protected abstract void setOwnerDomLibrary(DomLibrary dbRef);

    /**
     * Returns the index list of this library child.
     *
     * @return the index list, which may be empty but not null
     */
    public abstract MinetraIndexList getIndexList();

/// Implementation of DomNode methods

    /**
     * Returns the owner node of this DOM node.
     */
    public DomNode getOwnerNode()
    {
        return getOwnerLibrary();
    }

    /**
     * Copying is not supported for library children; always throws.
     *
     * @param 'targetDoc' the DomDocument to create copy in
     */
    public DomNode createCopy(DomDocument targetDoc)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Creating a copy is not supported for this node.");
    }

    /**
     * Gets the value of this node, depending on its type.
     */
    public String getNodeValue()
    {
    	return null;
    }

    /**
     * Setting the value is not supported for library children; always throws.
     */
    public void setNodeValue(String nodeValue)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Setting the node value for this node is not supported.");
    }

    public String debugString()
    {
        return (getName() + " (" + getXQueryTypeName() + ")");
    }

/// Implementation of DomLibrary interface methods

    /**
     * Returns the name base this library child is using to resolve UIDs and
     * name ids.
     */
    public Namebase getNameBase()
    {
        // Delegates to the owner library, so a child with no owner library cannot answer this.
        return getOwnerDomLibraryUnprotected().getNameBase();                   // not concurrent
    }

    /**
     * Library children have no owner document.
     *
     * @return always null.
     */
    public DomDocument getOwnerDocument()
    {
        return null;
    }

    /**
     * Library children have no owner document.
     *
     * @return always null.
     */
    public DomDocument getOwnerDomDocument()
    {
        return null;
    }

    /**
     * Returns the parent library in the library tree.
     */
    protected abstract DomLibrary getParentLibraryRefUnprotected();

    /**
     * Set the parent Library for this library child object.
     */
    protected abstract void setParentLibraryRef(DomLibrary dbRef);

    /**
     * Returns the Library this library child is added to.
     */
    public DomLibrary getParentNodeInternal()
    {
        return getParentLibraryRefUnprotected();
    }

    /**
     * Sets the parent library of this library child, creating or deleting
     * the library child context when the child is added or removed.
     */
    public void setParentNode(DomNode parentNode)
    {
        // The child context exists only while the child sits in a non-concurrent library. It is
        // created on the first attach (old parent null, new parent non-null) and freed on detach
        // (new parent null). Moving straight from one parent to another, with both non-null,
        // leaves the context as it is. The parent reference is stored last, after the context has
        // been brought in line.
        DomLibrary oldparent = getParentLibraryRefUnprotected();

        if ((parentNode != null) && (oldparent == null)) {                      // added => if necessary create LibraryChildContext
            DomLibrary library = getOwnerDomLibraryUnprotected();
            // Concurrent libraries never get a context, so sibling navigation for their children
            // falls back to asking the library itself (see getNextSiblingInLibrary).
            if (!library.isConcurrent()) {
                DomLibraryChildContext childContext = DomLibraryChildContext.createLibraryChildContext(library);
                setLibraryChildContext(childContext);
            }
        } else if ((parentNode == null) && (oldparent != null)) {               // removed
            DomLibraryChildContext context = getLibraryChildContextUnprotected();
            // A child can be detached without ever having had a context, for instance during
            // export, so null must be tolerated here.
            if (context != null) {                                              // e.g. export
                context.deleteLibraryChildContext();                            // free slot (unprotected)
                setLibraryChildContext(null);                                   // clear pointer
            }
        }

        setParentLibraryRef((DomLibrary)parentNode);
    }

    /**
     * Retrieves the base URI of this node, which is its full path
     * (see getFullPath()).
     *
     * @return The base URI.
     */
    public String getBaseURI(boolean addDocumentURI)
    {
        // The flag is ignored. The base URI is always the full path, including the placeholder for
        // temporary documents.
        return getFullPath();
    }

    /**
     * Registers this external node and the sub nodes for automatic updates.
     * The nodes are automatically synchronized with the library tree if updates
     * to any of these nodes are made.
     */
    public void registerAsExternal()
    {
        DomLibrary.registerNodeAsExternal(this);
    }

    /**
     * Prepares a library child made outside any library (a temporary document or blob of the
     * session): like a new child of a library, it is registered as external, so it is deleted at
     * the end of the transaction unless a library takes it in.
     */
    public void initializeTemporary()
    {
        registerAsExternal();
    }

    /**
     * Removes the registration of this external node and the sub nodes.
     * The nodes are no longer automatically synchronized with the library tree
     * if updates to any of these nodes are made.
     */
    public void unregisterAsExternal()
    {
        DomLibrary.unregisterNodeAsExternal(this);
    }

    /////// BEGIN (Un)serialization sidehelp methods ////////

    /**
     * Delete referenced objects on all versions.
     * Delete owner objects (i.e. LC, XMLDocument or VersionListHeadKey/VersionListEntryKey.
     * This method should typically be invoked by the delete method of
     * the derived class.
     */
    public void deleteBasicLibraryChild()
    {
        Version version = getMinetraVersion();
        // Only versions reachable through getPrevVersionInBranch are visited, starting at the
        // current version. The owner object is deleted after every version's referenced objects.
        while (version != null) { //Iterate all versions
            version.deleteReferencedOwnerObjects(); //Any possible delete of referenced objects to other database
            version = version.getPrevVersionInBranch();
        }
        deleteOwnerObject();
    }

    /**
     * Mark all pages that hold data objects related to this library child. 
     * Mark owner objects (i.e. LC, XMLDocument or VersionListHeadKey/VersionListEntryKey.
     * This method should typically be invoked by the markPagesList method of
     * the derived class.
     *
     * @param pagesList the list of marked page ids
     */
    public void markBasicLibraryChildPagesList(BasicPagesList pagesList)
    {
        Version version = getMinetraVersion();
        while (version != null) { //Iterate all versions
            version.markReferencedOwnerObjectsPagesList(pagesList); //Any possible mark of referenced objects to other database
            version = version.getPrevVersionInBranch();
        }
        markOwnerObjectDataPages(pagesList, getFullPath());
    }

    /**
     * Check owner of all pages that hold data objects related to this library
     * child. 
     * Check owner objects (i.e. LC, XMLDocument or VersionListHeadKey/VersionListEntryKey
     * This method should typically be invoked by the checkPagesOwner method of
     * the derived class.
     *
     * @param cchecker the writer that receives error messages
     * @return boolean, true if no error occured
     */
    public boolean checkBasicLibraryChildOwnerPagesOwner(ReportPrinter cchecker)
    {
        Version version = getMinetraVersion();
        boolean valid = true;
        while (version != null) { //Iterate all versions; every version is checked even after an error
            // Once any version fails the check, valid stays false. The loop still visits every
            // version, so that all errors reach the checker output. The check on the owner object
            // below follows the same rule.
            valid = ((!version.checkReferencedOwnerObjectsPagesOwner(getPageid(), cchecker)) ? false : valid);
            version = version.getPrevVersionInBranch();
        }
        valid = ((!checkOwnerPagesOwner(getPageid(), cchecker, getFullPath())) ? false : valid);
        return valid;
    }

    /**
     * Deletes the database object incl. all sub branches and delete the related 
     * version objects. These versions and objects are physically removed from
     * the database.
     */
    public final void deleteBasicLibraryChildWithSubBranches()
    {
        // Sub-branches go first. deleteBasicLibraryChild only walks back along the current branch,
        // so versions in other branches would otherwise be left behind.
        Version version = getMinetraVersion();
        if (version != null) {
            Branch branch = version.getBranch();
            branch.deleteSubBranches();
        }
        deleteBasicLibraryChild();
    }

    /////// END (Un)serialization sidehelp methods ////////

/// Implementation of MinetraLibraryChildIf interface methods

    /**
     * Put this DomLibraryChild in a certain namebase.
     */
    protected abstract void setNamebaseOnSelfAndDescendants(Namebase namebase);

    /**
     * Retrieves the internal id of this object.
     *
     * @return the internal id of this object.
     */
    protected abstract long getIdInternalUnprotected();

    /**
     * Retrieves the internal id of this object.
     *
     * @return the internal id of this object.
     */
    public final long getId()
    {
        return getIdInternalUnprotected();
    }

    /**
     * Sets the id of this library child object.
     */
    protected abstract void setIdInternal(long id);

    /**
     * Sets the id of this library child object.
     * This is an internal method and should never be used as such!
     */
    final void setId(long id)
    {
        setIdInternal(id);
    }

    /**
     * Sets the id of this library child object.
     * This is an internal method and should never be used as such!
     */
    public void setIdUnprotectedForMigrationTool(long id)
    {
        setIdUnprotected(id);
    }

    /**
     * Sets the id of this library child object.
     */
    protected abstract void setIdInternalUnprotected(long id);

    /**
     * Sets the id of this library child object.
     */
    final void setIdUnprotected(long id)
    {
        setIdInternalUnprotected(id);
    }

    /**
     * Retrieves the readable name of this object.
     * If this object is a document it can be different than
     * the name that can be retrieved by the XML document API.
     * All children in a MinetraLibraryIf has to have an unique name.
     *
     * @return the readable name of this object.
     */
    protected abstract String getNameInternalUnprotected();

    /**
     * Sets the name for this object.
     */
    protected abstract void setNameInternal(String name);

    /**
     * Retrieves the readable name of this object.
     * If this object is a document it can be different than
     * the name that can be retrieved by the XML document API.
     * All children in a MinetraLibraryIf has to have an unique name.
     *
     * @return the readable name of this object.
     */
    public final String getName()
    {
        return getNameInternalUnprotected();
    }

    /**
     * Check if a name of a library child is valid.
     */
    private static void checkValidLibraryChildName(String name)
    {
        // Slash and '#' are rejected because they have a special meaning in path names. A leading
        // "id:" is rejected so that a real name can never be mistaken for the id segment that
        // insertNameOrId writes for unnamed children. Both failures use error 108. Null passes and
        // means unnamed.
        if (name != null) {                                                     // null is allowed
            for (int i = 0; i < ILLEGAL_NAME_CHARACTERS.length(); i++) {
                if (name.indexOf(ILLEGAL_NAME_CHARACTERS.charAt(i)) != -1) {
                    throw new MinetraException(MinetraException.ILLEGAL_NAME, name);
                }
            }

            if (name.startsWith(ID_PREFIX)) {
                throw new MinetraException(MinetraException.ILLEGAL_NAME, name);
            }
        }
    }

    /**
     * Changes the name of this object. An empty name is treated as null.
     * The name index of the parent library is updated and the path
     * change is registered.
     *
     * @param newName the new name
     * @exception MinetraException(108) if the name contains illegal characters
     * or starts with the id prefix
     * @exception MinetraException(106) if another library child
     * with the given name is already present in the parent library
     */
    public void setName(String newname)
    {
        String oldName = getName();
        // An empty string is stored as null, so the child becomes unnamed and its path uses the id
        // form.
        String name = "".equals(newname) ? null : newname;                      // test null and ""


        // Validation and the uniqueness test run before anything is changed, so a rejected name
        // leaves the object and the parent's name index untouched.
        checkValidLibraryChildName(name);

        DomLibrary parent = getParentNodeInternal();
        if ((parent != null) && (name != null)) {
            MinetraLibraryChildIf libChild = parent.get(name);
            // Finding the same name on this very object is not a conflict, so renaming a child to
            // its current name succeeds.
            if ((libChild != null) && !equals(libChild))                        // name exists and not self
            {
                throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, name);
            }
        }

        try {
            getSession().disableCheckUpdate();                                    // do not check updates
            getSession().disableDeadLockDetection();                              // not by default
            beginCriticalSection();

            // The old path has to be read before setNameInternal, and the new path after it, so
            // that registerPathChange receives both values.
            String oldPath = getFullPathInternal();
            setNameInternal(name);
            if (parent != null) {
                // The parent's name index is keyed by name, so it needs both the old and the new
                // name to move the entry. Either name may be null.
                parent.updateNameIndex(oldName, name, this);
            }
            String newPath = getFullPathInternal();
            registerPathChange(oldPath, newPath);

            endCriticalSection();
        } finally {
            // These calls undo the two disable calls above in reverse order and run even when the
            // rename throws.
            getSession().enableDeadLockDetection();
            getSession().enableCheckUpdate();                                     // check updates
        }
    }

    /**
     * Invoked when the path (name) of this object changes.
     */
    protected void registerPathChange(String oldPath, String newPath)
    {
        // default method does nothing
    }

    /**
     * Check if this Library child needs to inherit locks from the parent library.
     * Example: document "/foo/bar" when "/foo" is locked.
     */
    public boolean locksWithParent()
    {
        // Only the lowest bit of the options is tested.
        return (getOptions() & MinetraLibraryIf.LOCK_WITH_PARENT) != 0;
    }

    /**
     * Returns the full absolute path name of this object. If this object is a document
     * without owner library only the name is used, otherwise the path is resolved using
     * the names of this object and its ancestors. If one of them does not have a name,
     * its id will be used instead.
     */
    public String getFullPath()
    {
        String retval = getFullPathInternal();
        // A null path means an unnamed document outside any library.
        if (retval == null)                                                     // if no document has its session attached
        {
            return "<<temporary document>>";
        } else {
            return retval;
        }
    }

    /**
     * Internal method (unprotected) for getFullPath().
     */
    public String getFullPathInternal()
    {
        MinetraLibraryIf library, parent;

        library = getOwnerLibrary();                                            // not concurrent
        // A node with no owner library is not in a library tree. A named document resolves to its
        // bare name without a leading slash. An unnamed document resolves to null, which
        // getFullPath turns into a placeholder. Any other node type resolves to "/".
        if (library == null) {                                                  // if no document has its session attached
            if (getNodeType() == Node.DOCUMENT_NODE) {
                String name = this.getName();
                if (name == null) {
                    return null;                                                // temporary document
                } else {
                    return name;
                }
            } else {
                return "/";
            }
        } else {
            // The path is built by prepending one segment per level, from this child upward. The
            // loop stops at the first library that has no owner library, so the root library adds
            // no segment. Example: a document "doc" in library "lib" under the root gives
            // "/lib/doc". An unnamed document with id 42 in the same place gives "/lib/id:42".
            StringBuilder path = new StringBuilder();
            insertNameOrId(path, this);
            while ((parent = library.getOwnerLibrary()) != null) {
                insertNameOrId(path, library);
                library = parent;
            }
            return path.toString();
        }
    }

    /**
     * Internal helper function for getFullPath()
     */
    private static void insertNameOrId(StringBuilder buf, MinetraLibraryChildIf lc)
    {
        String name = lc.getName();                                             // not concurrent
        if (name == null) {
            // Each insert goes to position 0, so the id goes in before the prefix and the slash
            // goes in last. For id 17 the buffer reads "17", then "id:17", then "/id:17".
            buf.insert(0, lc.getId());
            buf.insert(0, ID_PREFIX);
        } else {
            buf.insert(0, name);
        }
        buf.insert(0, '/');
    }

    /**
     * Clone DomNode Method overridden from DomNode, as cloning of this node
     * is not allowed; always throws.
     * Specifically defined by DOM Level 2 specification.
     *
     * @param deep boolean if DomNodes need to be cloned deep.
     */
    public DomBasicLibraryChild cloneNode(boolean deep)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Cloning this node is not supported.");
    }

    /**
     * Returns the next sibling library of this library child in the cached list of
     * LCs in a DomLibrary, or asks a concurrent parent library if there is no context.
     */
    public final DomBasicLibraryChild getNextSibling()
    {
        // When a context exists the cached sibling list is used. Without one, only a concurrent
        // parent library is asked. Any other case yields null (see getNextSiblingInLibrary).
        DomLibraryChildContext context = getLibraryChildContextUnprotected();
        if (context != null) {                                                  // not concurrent
            return context.getNextSibling();
        } else {
            return getNextSiblingInLibrary(false);
        }
    }

    /**
     * Returns the previous sibling library of this library child in the cached list of
     * LCs in a DomLibrary, or asks a concurrent parent library if there is no context.
     */
    public final DomBasicLibraryChild getPreviousSibling()
    {
        DomLibraryChildContext context = getLibraryChildContextUnprotected();

        if (context != null) {
            return context.getPreviousSibling();
        } else {
            return getNextSiblingInLibrary(true);
        }
    }

    private DomBasicLibraryChild getNextSiblingInLibrary(boolean backward)
    {
        DomNode parent = getParentNodeInternal();
        // A detached child, or one in a non-concurrent library that has no context, has no
        // siblings and gets null.
        if (parent == null) {
            return null;
        }
        DomLibrary library = (DomLibrary)parent;
        if (!library.isConcurrent()) {
            return null;
        }
        return library.getNextSiblingChild(this.getId(), backward);
    }

    /**
     * Set the next sibling of this DomNode.
     */
    void setNextSibling(DomNode nextSibling)
    {
        DomLibraryChildContext context = getLibraryChildContextUnprotected();
        // Requires a context, so this may only be called for children of a non-concurrent library.
        // The argument must be a DomBasicLibraryChild or the cast fails.
        context.setNextSibling((DomBasicLibraryChild)nextSibling);            // not concurrent
    }

    /**
     * Set the previous sibling of this DomNode.
     */
    void setPreviousSibling(DomNode previousSibling)
    {
        DomLibraryChildContext context = getLibraryChildContextUnprotected();
        // Same precondition as setNextSibling: a context must exist and the argument must be a
        // library child.
        context.setPreviousSibling((DomBasicLibraryChild)previousSibling);    // not concurrent
    }

    /**
     * Locks the owner of this library child object with the given mode.
     */
    public final void lock(int options)
    {
        lockOwner(options);
    }

    /**
     * Get the id that identifies the lock context. Implementation for LockableIf
     * interface.
     *
     * @return the id of the page that holds the LC
     */
    public long getLockingContextId()
    {
        // The page id of the page holding this object identifies the lock context, so objects on
        // the same page share it.
        return getPageid();
    }

    /**
     * Return object with specific path. The underlying mechanism is the
     * native implementation of XPointers. This means that the a path
     * resolves after one step if a library child with the specific name
     * is found.
     *
     * @param path relative path (library name) or absolute path (document path) to the resource
     * @return null if no object was found
     */
    public final MinetraLibraryChildIf getByPath(String path)
    {
        MinetraLibraryChildIf result = null;

        try {
            result = MinetraFullPathXPointerQuery.resolvePath(this, path);
        } catch (MinetraException xe) {                                           // ignore no result exceptions
            // Error 1015 means the path resolved to nothing and is reported as a null result.
            // Every other error is rethrown unchanged.
            if (xe.getErrorCode() == MinetraException.INVALID_PATH) {
                result = null;
            } else {
                throw xe;
            }
        }

        return result;
    }

    /**
     * Creates a NodeIterator over the subtree rooted at the specified
     * root node. Only the nodes specified by the whatToShow flags
     * will be visible and will be returned by the
     * NodeIterator. If additional filtering using
     * the NodeFilter is to be done, pass it in.
     * Creates and returns a new NodeIterator.
     *
     * Specifically defined by DOM Level 2 Traversal specification.
     *
     * @return The created node iterator
     */
    public NodeIterator createNodeIterator(Node root,
            int whatToShow, NodeFilter filter,
            boolean entityReferenceExpansion)
    {
        return (new DomDocumentTraversal()).createNodeIterator(root, whatToShow, filter, entityReferenceExpansion);
    }

    /**
     * Creates a TreeWalker object that may be used to traverse the subtree rooted at the specified root node.
     * Creates and returns a new TreeWalker object.
     *
     * Specifically defined by DOM Level 2 Traversal specification.
     *
     * @return the created tree walker
     */
    public TreeWalker createTreeWalker(Node root, int whatToShow, NodeFilter filter, boolean entityReferenceExpansion)
    {
        return (new DomDocumentTraversal()).createTreeWalker(root, whatToShow, filter, entityReferenceExpansion);
    }

    /**
     * Returns a DomBasicLibraryChild that can be used for serialization.
     * When the object is versioned, this method returns the head library
     * child of its version space. Otherwise, this object is returned.
     */
    protected final DomBasicLibraryChild replaceSerializedObject()
    {
        // Serializing a versioned object writes the head library child of its version space, not
        // necessarily this object.
        Version version = getMinetraVersion();
        if (version == null) {                                                  // not versioned
            return this;
        }

        VersionSpace vspace = version.getVersionSpace();
        return vspace.getHeadLibraryChild();
    }

    /**
     * Serializes the library child to an output stream.
     *
     * @param out the stream where the single document can be written to
     * @exception IOException if writing to the given OutputStream fails
     */
    public void serialize(OutputStream out) throws IOException
    {
        DataStreamWriter serializer = new DataStreamWriter(out);

        // The format version is written before the object so that a reader can recognise the
        // stream layout.
        serializer.writeInt(SERIALIZATION_VERSION);
        DomBasicLibraryChild actual = replaceSerializedObject();
        serializer.writeObject(actual);
        serializer.close();
    }

/// Internal used methods for MinetraMetadataIf

    public abstract Metadata getMetadataInternal();

    public abstract void setMetadataInternal(Metadata metadata);

    /**
     * Returns the versionable metadata for this object.
     */
    public final MinetraMetadataMapIf getMetadata()
    {
        return getMetadata(true);
    }

    /**
     * Returns the metadata map for this object.
     *
     * @param versionable whether the versionable metadata is requested
     * @return the metadata map.
     */
    public final MinetraMetadataMapIf getMetadata(boolean versionable)
    {
        return Metadata.getMetadataMap(this, versionable);
    }

    public final void updateMetadataIndexes(MetadataEntry entry, boolean add)
    {
        // The change type stays REMOVE unless add is set. If there is no index target, no index is
        // touched at all.
        MinetraIndex.ChangeType type = MinetraIndex.ChangeType.REMOVE;
        DomLibraryChild lc =  getIndexTarget();
        if (lc != null) {
            if (add) {
                type = MinetraIndex.ChangeType.ADD;
            }
            IndexUpdater.updateIndexesForEntry(lc, entry, type);
        }
    }

    /**
     * Invoked when the a metadata entry is modified.
     */
    public final void updateVersionMetadataCache(String key, String value, boolean add)
    {
        Version version = getVersionInternal();
        // Only versioned objects keep a metadata cache, so there is nothing to update otherwise.
        if (version != null) {
            version.updateVersionMetadataCache(key, value, add);
        }
    }


/// Implementation of MinetraDomLibraryChildIf methods

    /**
     * Returns the encoding of this object; library children that are not
     * documents have none.
     *
     * @return null
     */
    public String getEncoding()
    {
        return null;
    }

    /**
     * Returns the version of this object, or null if it is not versioned.
     */
    public abstract Version getVersionInternal();

    /**
     * Set the version
     */
    protected abstract void setVersionInternal(Version version);

    public abstract void setVersionInternalUnprotected(Version version);


    /**
     * Returns the version of this object, or null if it is not versioned.
     *
     * @return the version.
     */
    public final Version getMinetraVersion()
    {
        return getVersionInternal();
    }

    /**
     * Set the version
     */
    public final void setMinetraVersion(Version version)
    {
        setVersionInternal(version);
    }

    // A library child is versioned as a whole (getMinetraVersion): only the head of a branch stands
    // as a library child, older versions are rebuilt from it (Version.isQueryable), so it shares no
    // nodes with other versions (isVisible false) and has no version root.

    /**
     * The previous version standing as a library child of its own; none, see above.
     */
    public DomBasicLibraryChild getPreviousVersion()
    {
        return null;
    }

    /**
     * The documents that stand for the versions of this library child: itself alone.
     */
    public java.util.List<DomBasicLibraryChild> getDocumentInstances()
    {
        return java.util.Collections.singletonList(this);
    }

    /**
     * The version root of this library child; none, see above.
     */
    public DeletedVersion getVersion()
    {
        return null;
    }

    /**
     * The version this instance stands for: a library child stands only for the head of its
     * branch, see above, so that is its own version (getMinetraVersion).
     */
    public MinetraVersionIf getInstanceMinetraVersion()
    {
        return getMinetraVersion();
    }

    /**
     * The content type recorded for this library child. The library child store of this DOM keeps
     * none, so this is null, and readers of the content work out its encoding themselves.
     */
    public String getContentType()
    {
        return null;
    }

    /**
     * This library child as read in the given version; it stands in its own version alone, so
     * that is itself.
     */
    public DomBasicLibraryChild withVersion(com.minetra.core.VersionContext version)
    {
        return this;
    }

    /**
     * Whether the children of this library child are listed by version date; no library child
     * is, see above.
     */
    public boolean isDateIndexed()
    {
        return false;
    }

    /**
     * The children listed by version date that meet the given range; none, see isDateIndexed.
     */
    public com.minetra.util.interfaces.IterableIterator<DomNode> childrenInRange(com.minetra.util.ComparableRange<Date> range, boolean ordered)
    {
        return com.minetra.util.IteratorView.empty();
    }

    /**
     * Makes this object versionable by creating a version space for it.
     * The version space is registered at a non-concurrent owner library.
     *
     * @return the current version of this object
     */
    public MinetraVersionIf makeVersionable()
    {
        VersionSpace versionSpace = VersionSpace.createVersionSpace(this);
        DomLibrary ownerLibrary = getOwnerLibrary();
        // The version space is registered only with a non-concurrent owner library. Only in that
        // case is the object also removed from the external node list.
        if (ownerLibrary != null && !ownerLibrary.isConcurrent()) {
            ownerLibrary.addVersionSpace(versionSpace);
            unregisterAsExternal();                                             // remove from external node list
        }

        // at this point versionSpace was created and registered - return top version
        return getMinetraVersion();
    }

    /**
     * Makes this object versionable; its first version takes the date lastModified. Only a
     * library has library children below it, and a library cannot be made versionable, so
     * recursive changes nothing here.
     */
    public MinetraVersionIf makeVersionable(boolean recursive, Date lastModified)
    {
        makeVersionable();
        Version version = getMinetraVersion();
        version.setDate(lastModified);
        return version;
    }


    /**
     * Check if modification is allowed on this node
     * Result depends on versionable version status.
     */
    private boolean isModificationAllowed()
    {
        Version version = getMinetraVersion();
        // Unversioned objects can always be modified. Versioned ones defer to their version's
        // status.
        if (version == null) {
            return true;
        }

        return version.isModificationAllowed();
    }

    /**
     * Throw an exception if modification is not allowed.
     *
     * @exception MinetraException if this document is not allowed to be modified at this time.
     */
    public final void checkModificationAllowed()
    {
        if (!isModificationAllowed()) {
            // Error 5002 is raised when the current version forbids modification.
            throw new MinetraException(MinetraException.VERSION_ACCESS_DENIED);
        }
    }

    /**
     * Check if the metadata with the given key is checked out. Method is invoked before
     * updating the corresponding metadata.
     */
    public void checkMetadataKeyIsNotCheckedOut(String key)
    {
        Version version = getMinetraVersion();
        // Unversioned objects have no check-outs, so any key is accepted.
        if (version == null) {
            return;
        }

        version.checkMetadataKeyIsNotCheckedOut(key);
    }


    /**
     * Creates a copy of this object. The name, id and ownerlibrary of the copied object is not set.
     * The parent of the copied node is not set.
     * A copy has no version information, as it is a separate object.
     *
     * @param newParent The library for which the copy should be created.
     */
    public abstract DomBasicLibraryChild copyDeep(DomLibrary newParent);

/// Implementation of MinetraAuthorityIf

    /**
     * Returns the target object in which the MinetraAuthorityIf features can be found.
     *
     * @return the target object for the MinetraAuthorityIf features.
     */
    public MinetraAuthorityIf getAuthority()
    {
        return this;
    }

    /**
     * Copy the authority data.
     */
    protected void copyAuthority(DomBasicLibraryChild copy)
    {
        MinetraAuthorityIf source = this.getAuthority();
        MinetraAuthorityIf destination = copy.getAuthority();
        // Owner and group are copied only when the current user id is 0. Otherwise the copy keeps
        // whatever owner and group it already had. The three authority levels are always copied.
        if (getSession().getCurrentUserId() == 0) {
            /* owner and group are only copied for the user with id 0 */
            destination.setOwner(source.getOwner());
            destination.setGroup(source.getGroup());
        }
        destination.setOwnerAuthority(source.getOwnerAuthority());
        destination.setGroupAuthority(source.getGroupAuthority());
        destination.setOtherAuthority(source.getOtherAuthority());
    }

/// Implementation of MinetraXQueryFilterIf
        
    /**
     * Implementation of MinetraXQueryFilterIf
     * 
     * @return the attribute value of the filter condition
     */    
    public MinetraXQueryValueIf getFilterValue()
    {
        return this;
    }

    /**
     * Implementation of MinetraXQueryFilterIf
     * 
     * @return the library child
     */    
    public final MinetraLibraryChildIf getLibraryChild()
    {
        return this;
    }

/// Methods for additional check case of the check DB tool

    public boolean isOnDetachableSegment()
    {
        // Both the detachable root segment and ordinary detachable segments count as detachable.
        return getSegment().getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT ||
               getSegment().getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE;
    }

    public abstract boolean checkIndexesConsistency(ReportPrinter cchecker, boolean checkNamebase);

/// Methods for internal check of DOM tree

    /**
     * Check correctness of set internal data.
     */
    public boolean checkDomNodeConsistency(DomNode parent, ReportPrinter cchecker)
    {
        boolean result = true;

        // Throwable is caught so that one broken node is reported and counted as invalid instead
        // of aborting the whole consistency check.
        try {
            // correct parent node
            DomNode parentObj = (DomNode)getParentNodeInternal();
            // A wrong or missing parent argument is only reported when this node itself records a
            // parent. A node without a parent is not flagged.
            if (parentObj != null) {
                if ((parent == null) || (!parent.equals(parentObj))) {
                    cchecker.println("parent link of library child node : " + this.toString() + " is corrupted");
                    result = false;
                }
            }

            // correct node set forward
            DomNode prev = this.getPreviousSibling();
            // Each sibling link is checked in both directions: the previous node's next must be
            // this node, and the next node's previous must be this node.
            if (prev != null) {
                DomNode nextSibl = prev.getNextSibling();
                if ((nextSibl == null) || (!nextSibl.equals(this))) {
                    cchecker.println("prev link of library child node : " + this.toString() + " is corrupted");
                    result = false;
                }
            }

            DomNode next = this.getNextSibling();
            if (next != null) {
                DomNode prevSibl = next.getPreviousSibling();
                if ((prevSibl == null) || (!prevSibl.equals(this))) {
                    cchecker.println("next link of library child node : " + this.toString() + " is corrupted");
                    result = false;
                }
            }

            // correct children
            DomNode firstChild = this.getFirstChild();
            // The first and last child must both name this node as their parent.
            if (firstChild != null) {
                DomNode parentNode = firstChild.getParentNodeInternal();
                if ((parentNode == null) || (!parentNode.equals(this))) {
                    cchecker.println("first child link of library child node : " + this.toString() + " is corrupted");
                    result = false;
                }
            }

            DomNode lastChild = this.getLastChild();
            if (lastChild != null) {
                DomNode parentNode = lastChild.getParentNodeInternal();
                if ((parentNode == null) || (!parentNode.equals(this))) {
                    cchecker.println("last child link of library child node : " + this.toString() + " is corrupted");
                    result = false;
                }
            }
        } catch (Throwable t) {
            printDomNodeErrorMessage("document node", t, cchecker);
            result = false;
        }

        return result;
    }

}
