package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xpath.interfaces.MinetraXPathContextIf;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.ls.LSSerializer;

/**
 * MinetraNodeIf defines methods common to all Minetra node types.
 * In particular
 * <ul>
 *   <li>Fetching of children by type and by name,
 *   <li>Traversal with an MinetraFunctionIf,
 *   <li>XQuery, XPath and XPointer queries,
 *   <li>XLink support,
 *   <li>Serialization to XML.
 * </ul>
 *
 * @see org.w3c.dom.Node
 *
 */
public interface MinetraNodeIf extends MinetraObjectIf, MinetraLocationIf, Node {

    /**
     * Node type of a library.
     */
    public static final short LIBRARY_NODE = 201;

    /**
     * Node type of a namespace node.
     */
    public static final short NAMESPACE_NODE = 202;

    /**
     * Node type of a blob.
     */
    public static final short BLOB_NODE = 203;

    /**
     * Returns all children of a Node.
     * @return All children of this node
     */
    public IterableIterator<? extends MinetraNodeIf> getChildren();

    /**
     * Method to get the first child element with the given name
     * @param name the element name of the child to be found
     * @return The first found child element that has this name
     */
    public MinetraElementIf getFirstChildElementByName( String name );

    /**
     * Method to get the first child element with the given name and namespace
     * @param namespace the namespaceURI name of the child to be found
     * @param name the name of the child to be found
     * @return The first found child element that has this name and namespace
     */
    public MinetraElementIf getFirstChildElementByNameNS( String namespace, String name );

    /**
     * Method to get child elements with the given name and namespace.
     * @param namespace the namespaceURI name of the child to be found
     * @param name the name of the child to be found
     * @return list of child elements with the given name
     */
    public IterableIterator<? extends MinetraElementIf> getChildElementsNS( String namespace, String name );

    /**
     * Returns the first child of the given type.
     * @param nodeType the type of the node to get
     * @return the first child of the given type or null if not found
     */
    public MinetraNodeIf getFirstChildByType( short nodeType );

    /**
     * Returns the next node in document order.
     * @param current the node passed for this operation
     * @return the next Node in document order
     */
    public MinetraNodeIf getNextNodeInDocOrder( Node current );

    /**
     * Returns the previous node in document order.
     * @param current the node passed for this operation
     * @return the previous Node in document order
     */
    public MinetraNodeIf getPreviousNodeInDocOrder( Node current );

    /**
     * Returns whether this node has the given ancestor node
     * @param other a node to test if it is an ancestor of this node
     * @return true when <code>other</code> is an ancestor of this node
     */
    public boolean hasAncestor( Node other );

    /**
     * Returns a walker to these elements
     * @param localName a name of elements or "*" for all elements
     * @return a walker to all elements with this name
     */
    public MinetraTreeWalkerIf getElementsByTagNameWalker( String localName );

    /**
     * Returns a walker to these elements
     * @param namespaceURI a namespace name of elements
     * @param localName a name of elements or "*" for all elements
     * @return a walker to all elements with this name
     */
    public MinetraTreeWalkerIf getElementsByTagNameWalkerNS( String namespaceURI, String localName );

    /**
     * Applies an MinetraFunctionIf on this node
     * @param temp MinetraFunctionIf that contains a function to apply
     */
    public void apply( MinetraFunctionIf temp );

    /**
     * Applies an MinetraFunctionIf on all children
     * of this node
     * @param temp MinetraFunctionIf to be executed
     */
    public void traverseChildren( MinetraFunctionIf temp );

    /**
     * Applies an MinetraFunctionIf
     * on all ancestors of this node
     * @param temp MinetraFunctionIf to be executed
     */
    public void traverseAncestors( MinetraFunctionIf temp );

    /**
     * Applies an MinetraFunctionIf
     * in document order on this node
     * @param temp MinetraFunctionIf to be executed
     */
    public void traverseDocumentOrder( MinetraFunctionIf temp );

    /**
     * Applies an MinetraFunctionIf
     * in reverse document order on this node.
     * @param temp MinetraFunctionIf to be executed
     */
    public void traverseReverseDocumentOrder( MinetraFunctionIf temp );

    /**
     * Applies an MinetraFunctionIf on the
     * attributes of this node in document order.
     * @param temp MinetraFunctionIf to be executed
     */
    public void traverseAttributesDocumentOrder( MinetraFunctionIf temp );

    /**
     * Applies an MinetraFunctionIf on all
     * nodes, attributes included, in document order.
     * @param temp MinetraFunctionIf to be executed
     */
    public void traverseAllNodesDocumentOrder( MinetraFunctionIf temp );

    /**
     * Applies an MinetraFunctionIf breadth
     * first on this node.
     * @param temp MinetraFunctionIf to be executed
     */
    public void traverseBreadthFirst( MinetraFunctionIf temp );

    // XQuery
    /**
     * Creates a new XQuery.
     * @param xQuery the query.
     * @return the created query
     */
    public MinetraXQueryQueryIf createXQuery( String xQuery );

    /**
     * Creates a new XQuery with a policy.
     * @param xQuery the query.
     * @param a_xQueryPolicyIf the policy to use
     * @return the created query
     */
    public MinetraXQueryQueryIf createXQuery( String xQuery, MinetraXQueryPolicyIf a_xQueryPolicyIf );

    /**
     * Executes an XQuery and returns the results.
     * @param query the query to be executed
     * @return the results from the executed query
     */
    public MinetraXQueryResultIf executeXQuery( String query );

    /**
     * Executes an XQuery and returns the results.
     * @param query the query to be executed
     * @return the results from the executed query
     */
    public MinetraXQueryResultIf executeXQuery( String query, MinetraDocumentIf doc );

    /**
     * Executes an XQuery with parameters and returns the results.
     * @param query the query to be executed
     * @param params the parameters that are to be used in the query
     * @return the results from the executed query
     * @deprecated Use an MinetraXQueryQueryIf
     */
    @Deprecated
    public MinetraXQueryResultIf executeXQuery( String query, MinetraXQueryParam[] params );

    /**
     * Executes an XQuery with parameters and returns the results.
     * @param query the query to be executed
     * @param params the parameters that are to be used in the query
     * @return the results from the executed query
     * @deprecated Use an MinetraXQueryQueryIf
     */
    @Deprecated
    public MinetraXQueryResultIf executeXQuery( String query, MinetraXQueryParam[] params, MinetraDocumentIf doc );

    // XPath
    /**
     * Executes an XPath query
     * @param xPath the query to be executed
     * @return the results from the query
     */
    public MinetraQueryResultIf executeXPathQuery( String xPath );

    /**
     * Executes an XPath query
     * @param xPath the query to be executed
     * @param context the XPath context to use
     * @return the results from the query
     */
    public MinetraQueryResultIf executeXPathQuery( String xPath, MinetraXPathContextIf context );

    /**
     * Executes an XPointer query.
     * @param xPointer the query to execute
     * @return the results from the query
     */
    public MinetraQueryResultIf executeXPointerQuery( String xPointer );

    /**
     * Executes an XPointer query.
     * @param xPointer the query to execute
     * @param xPathContext the XPath context to use
     * @return the results from the query
     */
    public MinetraQueryResultIf executeXPointerQuery( String xPointer, MinetraXPathContextIf xPathContext );

    /**
     * Creates an XPath context.
     *
     */
    public MinetraXPathContextIf createXPathContext();

    // XLink
    /**
     * Determines if a Node is a link.
     *
     * @return true for a link Node
     */
    public boolean isLink();

    /**
     * Returns the link type of a link.
     *
     * @return The link type of this link.
     */
    public String getLinkType();

    /**
     * Get this Node as an XML encoded String.
     * @return Node as an XML encoded String.
     */
    public String toXml();

    /**
     * Print this node to the specified Writer.
     * @param out     the writer to print to.
     * @param recurse the flag passed for printing the children
     */
    public void toXml( Writer out, boolean recurse ) throws IOException;

    /**
     * The other toXml forms return a String or write into a caller's Writer. This one hands back a
     * Reader that the caller reads. Reader is Closeable, so a caller that stops reading early
     * should close it.
     */
    public Reader toXml( LSSerializer a_serializer );

    /**
     * Return the type information associated with this node.
     */
    public TypeInfo getSchemaTypeInfo();

    /**
     * The parent of this node.
     */
    public MinetraNodeIf getParentNode();

    /**
     * A <code>NodeList</code> that contains all children of this node.
     */
    public MinetraNodeListIf getChildNodes();

    /**
     * The first child of this node.
     */
    public MinetraNodeIf getFirstChild();

    /**
     * The last child of this node.
     */
    public MinetraNodeIf getLastChild();

    /**
     * The node immediately preceding this node. If there is no preceding
     * node, this is <code>null</code>.
     */
    public MinetraNodeIf getPreviousSibling();

    /**
     * The node immediately following this node. If there is no following
     * node, this is <code>null</code>.
     */
    public MinetraNodeIf getNextSibling();

    /**
     * The attributes of this node.
     */
    public MinetraNamedNodeMapIf getAttributes();

    /**
     * The document object associated with this node.
     */
    public MinetraDocumentIf getOwnerDocument();

    /**
     * Inserts the node <code>newChild</code> before the existing child node
     * <code>refChild</code>. If <code>refChild</code> is <code>null</code>,
     * insert <code>newChild</code> at the end of the list of children.
     * <br>If <code>newChild</code> is a <code>DocumentFragment</code> object,
     * all of its children are inserted, in the same order, before
     * <code>refChild</code>. If the <code>newChild</code> is already in the
     * tree, it is first removed.
     * @param newChild The node to insert.
     * @param refChild The reference node, i.e., the node before which the
     *   new node must be inserted.
     * @return The node being inserted.
     */
    public MinetraNodeIf insertBefore( Node newChild, Node refChild );

    /**
     * Replaces the child node <code>oldChild</code> with <code>newChild</code>
     * in the list of children, and returns the <code>oldChild</code> node.
     * <br>If <code>newChild</code> is a <code>DocumentFragment</code> object,
     * <code>oldChild</code> is replaced by all of the
     * <code>DocumentFragment</code> children, which are inserted in the same
     * order. If the <code>newChild</code> is already in the tree, it is
     * first removed.
     * @param newChild The new node to put in the child list.
     * @param oldChild The node being replaced in the list.
     * @return The node replaced.
     */
    public MinetraNodeIf replaceChild( Node newChild, Node oldChild );

    /**
     * Removes the child node indicated by <code>oldChild</code> from the list
     * of children, and returns it.
     * @param oldChild The node being removed.
     * @return The node removed.
     */
    public MinetraNodeIf removeChild( Node oldChild );

    /**
     * Adds the node <code>newChild</code> to the end of the list of children
     * of this node. If the <code>newChild</code> is already in the tree, it
     * is first removed.
     * @param newChild The node to add.
     * @return The node added.
     */
    public MinetraNodeIf appendChild( Node newChild );

    /**
     * Returns a duplicate of this node. The duplicate node has no parent
     * (<code>parentNode</code> is <code>null</code>).
     * @param deep when <code>true</code>, the children are cloned too
     * @return The duplicate node.
     */
    public MinetraNodeIf cloneNode( boolean deep );

    /**
     * javax.xml.namespace.QName stores a missing namespace as the empty string, whereas DOM
     * getNamespaceURI reports null. QName.equals compares only namespace URI and local part, not
     * the prefix. As a result, two nodes with different prefixes bound to the same namespace
     * compare equal here.
     */
    public QName getQName();

}
