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
 * The main interface of the DOM extensions.
 * <p>
 * The MinetraNode interface is implemented by all Minetra/DOM nodes. It provides information about the underlying database object and avoids typecasts.
 * 
 * @see MinetraElementIf
 */
public interface MinetraNodeIf
        extends
            MinetraObjectIf,
            MinetraLocationIf,
            Node {

    /**
     * Extra node type codes. They start at 201, far above the DOM's standard codes 1 to 12, so a
     * switch over node types can hold both sets without collisions. getFirstChildByType(short)
     * accepts these values.
     */
    short LIBRARY_NODE = 201;
    short NAMESPACE_NODE = 202;
    short BLOB_NODE = 203;
    short VERSION_LIST_NODE = 204;
    /**
     * New codes should continue after 205 and must fit in a short (at most 32767).
     */
    short VERSION_ROOT_NODE = 205;

    /**
     * Returns an iterator for child nodes of type MinetraNodeIf.
     * 
     * @return IterableIterator
     * @see #getChildNodes()
     */
    IterableIterator<? extends MinetraNodeIf> getChildren();

    /**
     * Searches the first child element with the given tag name.
     * 
     * @param tagName
     *            String
     * @return MinetraElementIf
     */
    MinetraElementIf getFirstChildElementByName(String tagName);

    /**
     * Searches the first child element with the given namespaceURI and localName.
     * 
     * @param namespaceURI
     *            String
     * @param localName
     *            String
     * @return MinetraElementIf
     */
    MinetraElementIf getFirstChildElementByNameNS(String namespaceURI, String localName);

    /**
     * Returns every matching child element, where getFirstChildElementByNameNS returns only the
     * first.
     */
    IterableIterator<? extends MinetraElementIf> getChildElementsNS(String namespaceURI, String localName);

    /**
     * Searches the first child of given node type.
     * 
     * @param nodeType
     *            short
     * @see MinetraNodeIf#LIBRARY_NODE
     * @see MinetraNodeIf#NAMESPACE_NODE
     * @see MinetraNodeIf#BLOB_NODE
     * @see MinetraNodeIf#VERSION_LIST_NODE
     * @see MinetraNodeIf#VERSION_ROOT_NODE
     */
    MinetraNodeIf getFirstChildByType(short nodeType);

    /**
     * Returns the next node in the document order.
     * 
     * @param root
     *            org.w3c.dom.Node
     * @return MinetraNodeIf
     * @see #getPreviousNodeInDocOrder
     */
    MinetraNodeIf getNextNodeInDocOrder(Node root);

    /**
     * Returns the previous node in the document order.
     * 
     * @param root
     *            org.w3c.dom.Node
     * @return MinetraNodeIf
     * @see #getNextNodeInDocOrder
     */
    MinetraNodeIf getPreviousNodeInDocOrder(Node root);

    /**
     * Indicates if the node <code>node</code> is an ancestor of this node.
     * 
     * @param node
     *            org.w3c.dom.Node
     * @return boolean
     */
    boolean hasAncestor(Node node);

    /**
     * Returns a TreeWalker to search for all element descendants with the given <code>tagName</code>.
     * 
     * @param tagName
     *            String
     * @return MinetraTreeWalkerIf
     * @see MinetraTreeWalkerIf
     * @see #getElementsByTagNameWalkerNS
     */
    MinetraTreeWalkerIf getElementsByTagNameWalker(String tagName);

    /**
     * Returns a TreeWalker to search for all element descendants with the given namespaceURI and localName.
     * 
     * @param namespaceURI
     *            String
     * @param localName
     *            String
     * @return MinetraTreeWalkerIf
     * @see MinetraTreeWalkerIf
     * @see #getElementsByTagNameWalker
     */
    MinetraTreeWalkerIf getElementsByTagNameWalkerNS(String namespaceURI, String localName);

    /**
     * Applies the given function to this node.
     * 
     * @param node
     *            MinetraFunctionIf
     * @see MinetraFunctionIf
     */
    void apply(MinetraFunctionIf node);

    /**
     * Applies the given function to all children of this node.
     * 
     * @param node
     *            MinetraFunctionIf
     * @see MinetraFunctionIf
     */
    void traverseChildren(MinetraFunctionIf node);

    /**
     * Applies the given function to the ancestors of this node.
     * 
     * @param node
     *            MinetraFunctionIf
     * @see MinetraFunctionIf
     */
    void traverseAncestors(MinetraFunctionIf node);

    /**
     * Traverses the nodes in document order starting with this node and applies the function to every node encountered.
     * 
     * @param node
     *            MinetraFunctionIf
     * @see MinetraFunctionIf
     */
    void traverseDocumentOrder(MinetraFunctionIf node);

    /**
     * Traverses the nodes in reverse document order and applies the function to every node encountered.
     * 
     * @param node
     *            MinetraFunctionIf
     * @see MinetraFunctionIf
     */
    void traverseReverseDocumentOrder(MinetraFunctionIf node);

    /**
     * Traverses the nodes and attribute nodes in document order and applies the function to every node encountered.
     * 
     * @param callBack
     *            MinetraFunctionIf
     * @see MinetraFunctionIf
     */
    void traverseAttributesDocumentOrder(MinetraFunctionIf callBack);

    /**
     * Traverses all nodes in document order and applies the function to every node encountered.
     * 
     * @param callBack
     *            MinetraFunctionIf
     * @see MinetraFunctionIf
     */
    void traverseAllNodesDocumentOrder(MinetraFunctionIf callBack);

    /**
     * Traverses the nodes in breadth-first order and applies the function to every node encountered.
     * 
     * @param function
     *            MinetraFunctionIf
     * @see MinetraFunctionIf
     */
    void traverseBreadthFirst(MinetraFunctionIf function);

    /**
     * Creates an XQuery. The query is not executed yet.
     * 
     * @param query
     *            the text of the XQuery query
     * @return MinetraXQueryQueryIf
     * @see MinetraNodeIf#executeXQuery(String)
     */
    MinetraXQueryQueryIf createXQuery(String query);

    /**
     * Creates an XQuery using the given XQuery policy. The query is not executed yet.
     * 
     * @param query
     *            the text of the XQuery query
     * @param policy
     *            the policy to create the query with
     * @return MinetraXQueryQueryIf
     * @see MinetraNodeIf#executeXQuery(String)
     */
    MinetraXQueryQueryIf createXQuery(String query, MinetraXQueryPolicyIf policy);

    /**
     * Executes the supplied XQuery with the current node as the context node.
     * 
     * @param query
     *            String The text of the query.
     * @return MinetraXQueryResultIf
     */
    MinetraXQueryResultIf executeXQuery(String query);

    /**
     * Executes the supplied XQuery with the current node as the context node, using the given document.
     * 
     * @param query
     *            String The text of the query.
     * @param document
     *            MinetraDocumentIf A document resource for the execution context of the query.
     * @return MinetraXQueryResultIf
     * @see MinetraDocumentIf
     */
    MinetraXQueryResultIf executeXQuery(String query, MinetraDocumentIf document);

    /**
     * Executes the supplied XQuery with the current node as the context node and with the supplied query parameters.
     * 
     * @param params
     *            MinetraXQueryParam[] The query parameters
     * @param query
     *            String The text of the query.
     * @return MinetraXQueryResultIf
     * @deprecated
     */
    @Deprecated
    MinetraXQueryResultIf executeXQuery(String query, MinetraXQueryParam[] params);

    /**
     * Executes the supplied XQuery with the current node as the context node and with the supplied query parameters, using the given document.
     * 
     * @param params
     *            MinetraXQueryParam[] The query parameters
     * @param query
     *            String The text of the query.
     * @param document
     *            MinetraDocumentIf A document resource for the execution context of the query.
     * @return MinetraXQueryResultIf
     * @see MinetraDocumentIf
     * @deprecated
     */
    @Deprecated
    MinetraXQueryResultIf executeXQuery(String query, MinetraXQueryParam[] params, MinetraDocumentIf document);

    /**
     * Executes the supplied XPath statement.
     * 
     * @param expression
     *            String
     * @return MinetraQueryResultIf
     */
    MinetraQueryResultIf executeXPathQuery(String expression);

    /**
     * Executes the supplied XPath statement.
     * 
     * @param expression
     *            String
     * @param context
     *            MinetraXPathContextIf The context in which the expression will be executed.
     * @return MinetraQueryResultIf
     * @see MinetraXPathContextIf
     */
    MinetraQueryResultIf executeXPathQuery(String expression, MinetraXPathContextIf context);

    /**
     * Executes the supplied XPointer statement.
     * 
     * @param expression
     *            String
     * @return MinetraQueryResultIf
     */
    MinetraQueryResultIf executeXPointerQuery(String expression);

    /**
     * Executes the supplied XPointer statement.
     * 
     * @param expression
     *            String
     * @param context
     *            MinetraXPathContextIf The context in which the expression will be executed.
     * @return MinetraQueryResultIf
     * @see MinetraXPathContextIf
     */
    MinetraQueryResultIf executeXPointerQuery(String expression, MinetraXPathContextIf context);

    /**
     * Creates a context for use in the XPath engine.
     * 
     * @return MinetraXPathContextIf
     * @see MinetraXPathContextIf
     */
    MinetraXPathContextIf createXPathContext();

    /**
     * Indicates if this node represents an XLink.
     * 
     * @return boolean
     */
    boolean isLink();

    /**
     * Returns the XLink type of this node.
     * 
     * @return String
     */
    String getLinkType();

    /**
     * Serialises this node into a <code>String</code> object.
     * 
     * @return String
     */
    String toXml();

    /**
     * Serialises this node into a <code>writer</code>.
     * 
     * @param writer
     *            Writer
     * @param noDeclaration
     *            boolean Indicates if the XML declaration should be omitted.
     * @throws java.io.IOException
     */
    void toXml(Writer writer, boolean noDeclaration) throws IOException;

    /**
     * Serializes through the given LSSerializer from DOM Load and Save and returns the text as a
     * Reader. The caller reads the output, rather than supplying a Writer as with toXml(Writer,
     * boolean).
     */
    Reader toXml(LSSerializer serializer);

    /**
     * DOM Level 3 declares getSchemaTypeInfo only on Element and Attr; declaring it here makes it
     * callable on every node without a cast.
     */
    TypeInfo getSchemaTypeInfo();

    /**
     * @see org.w3c.dom.Node
     */
    public MinetraNodeIf getParentNode();

    /**
     * Re-declared to return MinetraNodeListIf.
     */
    public MinetraNodeListIf getChildNodes();

    /**
     * @see org.w3c.dom.Node
     */
    public MinetraNodeIf getFirstChild();

    /**
     * @see org.w3c.dom.Node
     */
    public MinetraNodeIf getLastChild();

    /**
     * @see org.w3c.dom.Node
     */
    public MinetraNodeIf getPreviousSibling();

    /**
     * @see org.w3c.dom.Node
     */
    public MinetraNodeIf getNextSibling();

    /**
     * @see org.w3c.dom.Node
     */
    public MinetraNamedNodeMapIf getAttributes();

    /**
     * @see org.w3c.dom.Node
     */
    public MinetraDocumentIf getOwnerDocument();

    /**
     * @see org.w3c.dom.Node
     */
    public MinetraNodeIf insertBefore(Node newChild, Node refChild);

    /**
     * @see org.w3c.dom.Node
     */
    public MinetraNodeIf replaceChild(Node newChild, Node refChild);

    /**
     * @see org.w3c.dom.Node
     */
    public MinetraNodeIf removeChild(Node oldChild);

    /**
     * @see org.w3c.dom.Node
     */
    public MinetraNodeIf appendChild(Node newChild);

    /**
     * @see org.w3c.dom.Node
     */
    public MinetraNodeIf cloneNode(boolean deep);

    QName getQName();
}
