package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionListIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.as.DOMImplementationAS;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The Minetra/DOM interface to a library. A library contains a set of library children (documents, indices, metadata and blobs), other libraries (possibly in other databases) and index definitions.
 * 
 * @see MinetraDatabaseIf#getRootLibrary()
 */
public interface MinetraLibraryIf extends MinetraDOMImplementationIf, MinetraLibraryChildIf, DOMImplementationAS {

    /**
     * Values for getState() and setState(LibraryState) and its two-argument overload.
     */
    enum LibraryState {
        READ_ONLY, READ_WRITE
    }

    /**
     * Library option flags are distinct single bits (1, 4, 64, 128, 256), so they can be combined
     * with | into the options int of createLibrary. For example, LOCK_WITH_PARENT |
     * CONCURRENT_LIBRARY is 129. They are shorts, so any new flag must stay at or below 16384 to
     * remain a positive single bit.
     */
    public static final short LOCK_WITH_PARENT = 1;
    /**
     * Deprecated, but the value 4 is still public and can still be passed, so a new library flag
     * must not reuse it.
     */
    @Deprecated
    public static final short DOCUMENTS_DO_NOT_LOCK_WITH_PARENT = 4;

    /** @deprecated deprecated. */
    @Deprecated
    public static final short CONCURRENT_NAMEBASE = 64;

    /**
     * Takes the next bit after the deprecated 64. Together with DETACHABLE_LIBRARY it gives
     * CONCURRENT_LIBRARY | DETACHABLE_LIBRARY = 384.
     */
    public static final short CONCURRENT_LIBRARY = 128;
    public static final short DETACHABLE_LIBRARY = 256;
    /**
     * Parser flags are a separate int set whose values overlap the library flags; for example,
     * PARSER_PSVI and CONCURRENT_NAMEBASE are both 64. Never mix the two sets in one options
     * value.
     */
    public static final int PARSER_NO_VALIDATION = 1; // no dtd or schema

    public static final int PARSER_NAMESPACES_ENABLED = 2;
    /**
     * Each parser flag is one bit, so, for example, PARSER_NAMESPACES_ENABLED |
     * PARSER_KEEP_WHITESPACES is 6.
     */
    public static final int PARSER_KEEP_WHITESPACES = 4; // keep all whitespace

    /** @deprecated deprecated. */
    @Deprecated
    public static final int PARSER_NORMALIZE = 8;

    /**
     * Shares the value 16 with PARSER_IGNORE_CATALOG, so the two cannot be told apart; passing
     * either sets the same bit.
     */
    @Deprecated
    public static final int PARSER_IGNORE_PUBLIC_ID = 16;
    /**
     * Any test for this bit also matches PARSER_IGNORE_PUBLIC_ID, because both are 16.
     */
    public static final int PARSER_IGNORE_CATALOG = 16;
    public static final int PARSER_OMIT_ENTITY_REFERENCES = 32;
    /**
     * Highest parser bit so far. For example, PARSER_NAMESPACES_ENABLED | PARSER_PSVI is 66.
     */
    public static final int PARSER_PSVI = 64;

    /**
     * Creates a new empty library at this location in the database. The name of the library will be given a system generated name, but may be changed later.
     * 
     * @return MinetraLibraryIf
     * @see #createLibrary(int, String)
     */
    public MinetraLibraryIf createLibrary();

    /**
     * Creates a new empty library at this location in the database. The name of the library will be given a system generated name, but may be changed later.
     * The library is created with the given options.
     * 
     * @param options
     *            MINETRA_LIBRARY_INT_CONSTANTS
     * @return MinetraLibraryIf
     * @see #createLibrary(int, String)
     */
    public MinetraLibraryIf createLibrary(int options);

    /**
     * Creates a new empty library with the given name at this location in the database.
     * 
     * @param options
     *            MINETRA_LIBRARY_INT_CONSTANTS
     * @param name
     *            String
     * @return MinetraLibraryIf
     */
    public MinetraLibraryIf createLibrary(int options, String name);

    /**
     * Takes the same arguments as createDocument(String, String, DocumentType) but is a separate
     * method with its own name.
     */
    public MinetraDocumentIf createDocumentPSVI(String namespaceURI, String qualifiedName, DocumentType doctype);

    /**
     * Returns a catalog that provides access to this library and its 'parents'.
     * 
     * @return MinetraCatalogIf
     */
    public MinetraCatalogIf getCatalog();

    /**
     * Checks if this library contains a built-in catalog.
     * 
     * @return boolean
     * @see #addLocalCatalog()
     * @see #removeLocalCatalog()
     */
    public boolean hasLocalCatalog();

    /**
     * Adds a built-in catalog to the underlying library.
     * 
     * @see #removeLocalCatalog
     */
    public void addLocalCatalog();

    /**
     * Adds a built-in catalog to the underlying library.
     * 
     * @param options
     *            catalog options
     * @see #removeLocalCatalog
     */
    public void addLocalCatalog(int options);

    /**
     * Removes the built-in catalog from the underlying library if one was present.
     * 
     * @see #addLocalCatalog
     */
    public void removeLocalCatalog();

    /**
     * Searches for the Minetra/DOM object associated with the unique identifier <code>id</code>.
     * 
     * @param id
     *            long The identifier returned by {@link MinetraLibraryChildIf#getId()}
     * @return MinetraLibraryChildIf or <code>null</code> if the id cannot be found
     * @see #get(long, int)
     */
    public MinetraLibraryChildIf get(long id);

    /**
     * Searches for the Minetra/DOM object associated with the unique identifier <code>id</code>.
     * 
     * @param id
     *            long The identifier returned by {@link MinetraLibraryChildIf#getId()}.
     * @param searchOptions
     *            int search options.
     * @return MinetraLibraryChildIf or <code>null</code> if the id cannot be found.
     * @see #get(long)
     */
    public MinetraLibraryChildIf get(long id, int searchOptions);

    /**
     * Searches for the Minetra/DOM object with a qualified name equal to <code>name</code>.
     * 
     * @param name
     *            java.lang.String
     * @return MinetraLibraryChildIf or <code>null</code> if not found.
     * @see #getNonSearchable()
     * @see #get(long, int)
     */
    public MinetraLibraryChildIf get(String name);

    /**
     * Searches for an Minetra/DOM object with a qualified name equal to <code>name</code>.
     * 
     * @param name
     *            java.lang.String name
     * @param searchOptions
     *            int search options.
     * @return MinetraLibraryChildIf or <code>null</code> when not found.
     * @see #get(long)
     */
    public MinetraLibraryChildIf get(String name, int searchOptions);

    /**
     * Returns the number of children of this library.
     * 
     * @return int
     * @see #getChildren
     */
    public int getNumChildren();

    /**
     * Returns the database object where this library resides.
     * 
     * @return MinetraDatabaseIf
     * @see MinetraDatabaseIf#getRootLibrary()
     */
    public MinetraDatabaseIf getDatabase();

    /**
     * Imports the <code>node</code> into this library.
     * 
     * @param node
     *            org.w3c.dom.Node
     * @param deep
     *            boolean When true, all children of <code>node</code> are also imported.
     * @return MinetraNodeIf The root of the imported object.
     * @see MinetraLibraryChildIf#locksWithParent()
     * @see #adoptNode
     */
    public MinetraNodeIf importNode(Node node, boolean deep);

    /**
     * Overload of importNode(Node, boolean) that also takes a callback.
     */
    public MinetraNodeIf importNode(Node node, boolean deep, MinetraNodeCallbackIf callBack);

    /**
     * Adopts the <code>node</code> into this library. Unlike {@link #importNode} the library child is moved rather than copied.
     * 
     * @param node
     *            org.w3c.dom.Node
     * @return MinetraLibraryChildIf The adopted library child.
     * @see MinetraLibraryChildIf#locksWithParent()
     * @see #importNode
     */
    public MinetraLibraryChildIf adoptNode(Node node);

    /**
     * parses the responce and returns a MinetraDocument
     * 
     * @param url
     *            The URL to be parsed and inserted into th library as a MinetraDocument
     * @throws SAXException
     * @return MinetraDocument
     */
    public MinetraDocumentIf parseDocument(URL url) throws SAXException;

    /**
     * parses the responce and returns a MinetraDocument
     * 
     * @param url
     *            The URL to be parsed and inserted into th library as a MinetraDocument
     * @param parseOptions
     *            MINETRA_PARSER_INT_CONSTANTS
     * @throws SAXException
     * @return MinetraDocument
     */
    public MinetraDocumentIf parseDocument(URL url, int parseOptions) throws SAXException;

    /**
     * parses the responce and returns a MinetraDocument
     * 
     * @param source
     *            The InputSource to be parsed and inserted into th library as a MinetraDocument
     * @throws SAXException
     * @return MinetraDocument
     */
    public MinetraDocumentIf parseDocument(InputSource source) throws SAXException;

    /**
     * parses the responce and returns a MinetraDocument
     * 
     * @param source
     *            The InputSource to be parsed and inserted into th library as a MinetraDocument
     * @param parseOptions
     *            MINETRA_PARSER_INT_CONSTANTS
     * @throws SAXException
     * @return MinetraDocument
     */
    public MinetraDocumentIf parseDocument(InputSource source, int parseOptions) throws SAXException;

    boolean nameExists(String name);

    public IterableIterator<? extends MinetraVersionSpaceIf> getVersionSpaces();

    public MinetraVersionSpaceIf importVersionSpace(MinetraVersionSpaceIf versionSpace);

    String getChildSegmentId();

    void setChildSegmentId(String segmentId);

    public MinetraDeserializeOptionsIf createDeserializerOptions();

    public MinetraLibraryChildIf deserialize(InputStream inputStream) throws IOException;

    public MinetraLibraryChildIf deserialize(InputStream inputStream, MinetraDeserializeOptionsIf options) throws IOException;

    /**
     * Exposes the library through the standard BlockingQueue interface, with MinetraLibraryChildIf
     * elements.
     */
    BlockingQueue<MinetraLibraryChildIf> asBlockingQueue();

    /**
     * Narrows the MinetraNodeIf return type: every child of a library is a library child, never a
     * plain node.
     */
    public MinetraLibraryChildIf getFirstChild();

    public MinetraLibraryChildIf getLastChild();

    /**
     * Narrows the element type of MinetraNodeIf.getChildren() to MinetraLibraryChildIf, so for-each
     * loops over a library need no casts.
     */
    @Override
    public IterableIterator<? extends MinetraLibraryChildIf> getChildren();

    public boolean isDetachable();

    public Collection<String> detach();

    public MinetraLibraryIf attach(String segmentMapping);

    /**
     * Four-argument form of attach(String). The segment id mapper is the nested type declared in
     * MinetraFederationFactoryIf.
     */
    public MinetraLibraryIf attach(String segmentMapping, String pathPrefix, String extractedSegmentId, MinetraFederationFactoryIf.SegmentIdMapper segmentIdMapper);

    public void backup(WritableByteChannel fileChannel);

    LibraryState getState();

    void setState(LibraryState state);

    /**
     * Overload of setState(LibraryState) with an explicit updateFile flag.
     */
    void setState(LibraryState state, boolean updateFile);

    /**
     * get(String) refers here in its own documentation.
     */
    boolean getNonSearchable();

    void setNonSearchable(boolean value);

    public Collection<String> getAllSegmentIds();

    Collection<String> getBindingNodes(boolean includeSelf);

    public void changeBinding(String segmentId);

    public void addBinding(String segmentId);

    public void removeBinding(String segmentId);

    void forceDetachChild(String childSegmentId);

    MinetraLibraryIf forceAttach(String segmentId);

    MinetraIndexInConstructionListIf getIndexInConstructionList();
    
    Collection<String> cleanLuceneIndexesSegments();
}
