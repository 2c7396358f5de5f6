package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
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
 * A library is a collection of library children, such as documents
 * and other libraries.
 * It defines methods to retrieve library children,
 * or add documents and libraries.
 *
 */
public interface MinetraLibraryIf extends MinetraDOMImplementationIf, MinetraLibraryChildIf, DOMImplementationAS {

    /**
    * Library option: the library locks together with its parent.
    *
    * @see #getOptions()
    */
    static final short LOCK_WITH_PARENT = 1;

    /**
    * Library option.
    *
    * @see #getOptions()
    * @deprecated
    */
    @Deprecated
    static final short DOCUMENTS_DO_NOT_LOCK_WITH_PARENT = 4;

    /**
    * Library option for a concurrent name base.
    * @deprecated
    */
    @Deprecated
    static final short CONCURRENT_NAMEBASE = 64;

    /** Library option: the library is concurrent.
     */
    static final short CONCURRENT_LIBRARY = 128;

    /** Library option: the library can be detached from and attached to the database.
     */
    static final short DETACHABLE_LIBRARY = 256;

    /*
    * The bit options for the parser.
    */

    /** Disables the parser's validation.
     */
    static final int PARSER_NO_VALIDATION = 1;

    /** Enables parsing with namespaces.
     */
    static final int PARSER_NAMESPACES_ENABLED = 2;

    /** Makes the parser keep whitespace.
    */
    static final int PARSER_KEEP_WHITESPACES = 4;

    /**
    * Parser option to normalize.
    * @deprecated
    */
    @Deprecated
    static final int PARSER_NORMALIZE = 8;

    /**
    * Parser option to ignore public IDs.
    * @deprecated
    */
    @Deprecated
    static final int PARSER_IGNORE_PUBLIC_ID = 16;

    /**
     * Makes the parser ignore the catalog.
     *
     */
    static final int PARSER_IGNORE_CATALOG = 16;

    /** Omits entity references from the document.
     */
    static final int PARSER_OMIT_ENTITY_REFERENCES = 32;

    /** Enables PSVI in the parser.
     */
    static final int PARSER_PSVI = 64;

    /**
    * Creates a new library.
    */
    public MinetraLibraryIf createLibrary();

    /**
    * Creates a new library.
    * @param options the bit options of the created library,
    *  a combination of:
    *  LOCK_WITH_PARENT, CONCURRENT_NAMEBASE, CONCURRENT_LIBRARY and/or DETACHABLE_LIBRARY.
    */
    public MinetraLibraryIf createLibrary( int options );

    /**
    * Creates a new library.
    * @param options the bit options of the created library,
    *  a combination of:
    *  LOCK_WITH_PARENT, CONCURRENT_NAMEBASE, CONCURRENT_LIBRARY and/or DETACHABLE_LIBRARY.
    * @param name the name of the library.
    */
    public MinetraLibraryIf createLibrary( int options, String name );

    /**
    * Creates a new document with PSVI support.
    * @param namespaceURI The namespace URI of the document element to create.
    * @param qualifiedName The qualified name of the document element to create.
    * @param doctype The document type to associate with the new document. May be <code>null</code>.
    * @return A new <code>MinetraDocumentIf</code> object.
    */
    public MinetraDocumentIf createDocumentPSVI(
        String namespaceURI,
        String qualifiedName,
        DocumentType doctype );

    /**
    * Returns the catalog of this library.
    */
    public MinetraCatalogIf getCatalog();

    /**
    * Returns true when this library has its own local catalog.
    */
    public boolean hasLocalCatalog();

    /**
    * Adds a local catalog to this library.
    */
    public void addLocalCatalog();

    /**
    * Adds a local catalog to this library
    * with bit options.
    * @param options the bit options of the local catalog.
    * @see #addLocalCatalog()
    * @see #getCatalog()
    */
    public void addLocalCatalog( int options );

    /**
    * Removes the local catalog from this library.
    * See also addLocalCatalog()
    */
    public void removeLocalCatalog();

    /**
    * Retrieves an object from this library with this id.
    * @param key The id of the object to be retrieved
    * @return The requested object
    */
    public MinetraLibraryChildIf get( long key );

    /**
    * Retrieves an object from this library with this id,
    * using locking options.
    * @param key the id to get the object for
    * @param options the locking options, refer to the MinetraLockingContextIf interface for the various options.
    * @return The requested object
    */
    public MinetraLibraryChildIf get( long key, int options );

    /**
    * Retrieves an object from this library with this name.
    * @param name the name of the object
    * @return The requested object
    */
    public MinetraLibraryChildIf get( String name );

    /**
    * Retrieves an object from this library with this name,
    * using locking options.
    * @param name the name to get the object for
    * @param options the locking options, refer to the MinetraLockingContextIf interface for the various options.
    * @return The requested object
    */
    public MinetraLibraryChildIf get( String name, int options );

    /**
    * Returns the number of children of this library.
    */
    public int getNumChildren();

    /**
     * Retrieves the database of this library.
     */
    public MinetraDatabaseIf getDatabase();

    /**
     * Imports a node from another document or library into this library.
     *
     * The source node is not altered or removed from the original document;
     * this method creates a new copy of the source node.
     * @param a_importedNode The node that is to be imported.
     * @param a_deep Whether the children of this node are imported too.
     * See w3c.core: importNode.
     *
     */
    public MinetraNodeIf importNode( Node a_importedNode, boolean a_deep );

    /**
     * Overload of importNode(Node, boolean) that also takes an MinetraNodeCallbackIf. a_deep has the
     * same meaning as in that form: whether the children are imported too.
     */
    public MinetraNodeIf importNode(
        Node a_importedNode,
        boolean a_deep,
        MinetraNodeCallbackIf nodeCallback );

    /**
     * Adopts a node from another document into this library.
     * See also MinetraNodeIf#adoptNode
     * @param imported The node that will be adopted into this library
     * @return The adopted node
     */
    public MinetraLibraryChildIf adoptNode( Node imported );

    /**
     * Parses an XML document into this Minetra library.
     * @param input Input to parse from
     * @return The parsed document object
     */
    public MinetraDocumentIf parseDocument( URL input ) throws SAXException;

    /**
     * Parses an XML document into this Minetra library.
     * @param input Input to parse from
     * @param parserOptions Options to pass to the parser when parsing input.
     * @return The parsed document object
     */
    public MinetraDocumentIf parseDocument( URL input, int parserOptions ) throws SAXException;

    /**
     * Parses an XML document into this Minetra library.
     * @param input InputSource to parse from
     * @return The parsed document object
     */
    public MinetraDocumentIf parseDocument( InputSource input ) throws SAXException;

    /**
     * Parses an XML document into this Minetra library.
     * @param input InputSource to parse from
     * @param parserOptions Options to pass to the parser when parsing input.
     * @return The parsed document object
     */
    public MinetraDocumentIf parseDocument( InputSource input, int parserOptions ) throws
    SAXException;

    /**
     * key is a child name, in the same sense as the name passed to get(String name).
     */
    public boolean nameExists( String key );

    public IterableIterator<? extends MinetraVersionSpaceIf> getVersionSpaces();

    public MinetraVersionSpaceIf importVersionSpace( MinetraVersionSpaceIf versionSpace );

    public String getChildSegmentId();

    public void setChildSegmentId( String id );

    /**
     * Options made here are passed to deserialize(InputStream, MinetraDeserializeOptionsIf). The
     * one-argument deserialize takes no options.
     */
    public MinetraDeserializeOptionsIf createDeserializerOptions();

    public MinetraLibraryChildIf deserialize( InputStream in ) throws IOException;

    /**
     * An IOException from the stream is passed on to the caller, as in the one-argument form.
     */
    public MinetraLibraryChildIf deserialize( InputStream in, MinetraDeserializeOptionsIf options ) throws
    IOException;

    public BlockingQueue<MinetraLibraryChildIf> asBlockingQueue();

    /**
     * Covariant overrides of Node: every child of a library is a library child.
     */
    public MinetraLibraryChildIf getFirstChild();

    public MinetraLibraryChildIf getLastChild();

    /**
     * Narrows the element type of MinetraNodeIf.getChildren to library children.
     */
    @Override
    public IterableIterator<? extends MinetraLibraryChildIf> getChildren();

    /**
     * Detaching and attaching relate to the DETACHABLE_LIBRARY option, which createLibrary(int)
     * accepts as a bit option.
     */
    public boolean isDetachable();

    public Collection<String> detach();

    public MinetraLibraryIf attach( String segmentsId );

    public void backup( WritableByteChannel channel );

    /**
     * A library has exactly these two states. setState switches between them, and getState reports
     * the current one.
     */
    public enum LibraryState {
        READ_ONLY, READ_WRITE
    }

    public LibraryState getState();

    public void setState( LibraryState _state );

    /**
     * Same as setState(LibraryState) with an extra flag, suppressWarnings.
     */
    public void setState( LibraryState _state, boolean suppressWarnings );

    public boolean getNonSearchable();

    public void setNonSearchable( boolean nonSearchable );

    public Collection<String> getAllSegmentIds();

    public Collection<String> getBindingNodes( boolean forceExistCheck );

    public void changeBinding( String nodeId );

    public void addBinding( String nodeId );

    public void removeBinding( String nodeId );

    /**
     * Unlike detach(), which is called on the library itself, this is called on the parent and
     * names the child by a segment ID.
     */
    public void forceDetachChild( String segmentId );

    /**
     * Unlike attach(String), this is named as a forced variant. It also takes a segment ID and
     * returns the attached library.
     */
    public MinetraLibraryIf forceAttach( String segmentId );

    public MinetraIndexInConstructionListIf getIndexInConstructionList();

    public Collection<String> cleanLuceneIndexesSegments();

}
