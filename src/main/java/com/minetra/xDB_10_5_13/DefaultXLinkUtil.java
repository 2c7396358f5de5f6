/*
 * Provides XLink services over the Minetra DOM: finding links, expanding documents, building
 * XPointer URIs for nodes and resolving such URIs to resources. The three finder methods share one
 * pattern: a visitor object is run over the tree by traverseDocumentOrder, and its collected
 * results are returned. Node and DOMImplementation arguments must be the Minetra implementations,
 * and Assert checks this before any cast. resolveLinkedResources queries the database from a
 * library context and, for one error code only, retries against a file on the local file system.
 */
package com.minetra.xDB_10_5_13;

import com.minetra.dom.DomDocument;
import com.minetra.dom.MinetraAttribute;
import com.minetra.dom.MinetraDOMImplementation;
import com.minetra.dom.MinetraElement;
import com.minetra.dom.MinetraLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.xlink.interfaces.MinetraXLinkIf;
import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.util.IteratorUtil;
import com.minetra.util.interfaces.IterableIterator;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * @minetra.description This is the default implementation of XLink.
 */
public class DefaultXLinkUtil implements MinetraXLinkUtilIf
{
    /**
     * String pieces that generateURI and resolveLinkedResources use to write or split XPointer
     * URIs such as #xpointer(id("x")).
     */
    private static final String SLASH = "/";
    private static final String HASH = "#";
    private static final String QUOTE = "\"";
    private static final String XPOINTER = "xpointer";
    private static final String OPEN_PAREN = "(";
    private static final String CLOSE_PAREN = ")";
    private static final String ID = "id";
    
    /**
     * @minetra.description Return all the links in the given document.
     */
    @Override
    public IterableIterator<? extends MinetraXLinkIf> getLinks(Node document)
    {
        // The instanceof check guards the DomNode cast on the following lines.
        Assert.isTrue(document instanceof DomNode, 2901);
        LinkFinder finder;
        // The finder accumulates matches while the traversal visits every node, so its results are
        // read only after the traversal has returned.
        finder = new LinkFinder();
        ((DomNode)document).traverseDocumentOrder(finder);
        return finder.getResults();
    }

    /**
     * @minetra.description Expand the links of the given document and store the
     *                    result in the result document.
     * @return the result document
     */
    @Override
    public org.w3c.dom.Document expandDocument(
    		org.w3c.dom.Document partialDocument,
    		org.w3c.dom.Document completeDocument,
    		boolean includeEntityReference,
    		boolean searchFileSystem,
    		org.w3c.dom.DOMErrorHandler errorHandler)
    {
        // The expander reads the links of partialDocument and stores the result in
        // completeDocument; the caller's own completeDocument object is returned, not a new
        // document.
        DocumentExpander expander =
            new DocumentExpander(partialDocument, completeDocument, includeEntityReference, searchFileSystem, errorHandler);
        expander.expand();
        return completeDocument;
    }

    /**
     * @minetra.description Expand the links of the given document and store the
     *                    result in the result document.
     * @return the result document
     */
    @Override
    public org.w3c.dom.Document expandDocument(
    		org.w3c.dom.Document partialDocument,
    		org.w3c.dom.Document completeDocument,
    		boolean includeEntityReference,
    		boolean searchFileSystem)
    {
        // This overload passes no error handler, so the expander receives null.
        return expandDocument(partialDocument, completeDocument, includeEntityReference, searchFileSystem, null);
    }

    /**
     * @minetra.description Expand the links of the given document and store the
     *                    result in the result document.
     * @return the result document
     */
    @Override
    public org.w3c.dom.Document expandDocument(
    		org.w3c.dom.Document partialDocument,
    		org.w3c.dom.Document completeDocument,
    		boolean includeEntityReference)
    {
        // This overload leaves file system search off.
        return expandDocument(partialDocument, completeDocument, includeEntityReference, false);
    }

    /**
     * @minetra.description Generate a full path URI to the given node.
     */
    @Override
    public String generateURI(Node n)
    {
        Assert.isTrue(n instanceof DomNode, 2901);
        StringBuilder result = new StringBuilder();
        String idvalue;
        DomNode currentElement;

        // Library children already know their full path, so no XPointer is built for them.
        if(n instanceof MinetraLibraryChild)
        {
            return ((MinetraLibraryChild)n).getFullPath();
        }
        else if(n.getNodeType() == Node.ELEMENT_NODE && (idvalue = ((MinetraElement)n).getIdValue()) != null)
        {
            // An element with an id gets a short id XPointer; id value a gives #xpointer(id("a")).
            // The walk below then starts at the owner document, so only the path leading to that
            // document is put in front.
            result.append(HASH);
            result.append(XPOINTER);
            result.append(OPEN_PAREN);
            result.append(ID);
            result.append(OPEN_PAREN);
            result.append(QUOTE);
            result.append(idvalue);
            result.append(QUOTE);
            result.append(CLOSE_PAREN);
            result.append(CLOSE_PAREN);
            currentElement = (DomNode)n.getOwnerDocument();
        }
        else
        {
            // Other nodes are built from right to left by inserting at index 0, so the closing
            // paren goes in first and ends up last.
            result.append(CLOSE_PAREN); // build reversed string
            if(n.getNodeType() == Node.ATTRIBUTE_NODE)
            {
                // The attribute's own step is added here, and the walk continues from its owner
                // element.
                currentElement = (DomNode)((Attr)n).getOwnerElement();
                result.insert(0, ((MinetraAttribute)n).getLocationStep());
                result.insert(0, SLASH);
            }
            else
            {
                currentElement = (DomNode)n;
            }
        }
        String name;
        // Walks up the location parents. A node's step is put in front only if it has a parent: a
        // DomDocument parent puts #xpointer( before the step, and any other parent puts a slash.
        // For element E under element P, under document D, under a top node T with no parent, the
        // string grows from /E) to #xpointer(P/E) to /D#xpointer(P/E), and T adds nothing.
        while(currentElement != null)
        {
            name = currentElement.getLocationStep();
            // Every visited node, including the topmost one whose step is never used, must have a
            // non-empty step.
            Assert.isTrue(name != null && !name.equals(""), 2900);
            currentElement = currentElement.getLocationParent();
            if(currentElement != null)
            {
                result.insert(0, name);
                if(currentElement instanceof DomDocument)
                {
                    result.insert(0, HASH + XPOINTER + OPEN_PAREN);
                }
                else
                {
                    result.insert(0, SLASH);
                }
            }
        }
        return new String(result);
    }

    /**
     * @minetra.description Get the resources the given URI points to.
     */
    @Override
    public IterableIterator<? extends MinetraLocationIf> resolveLinkedResources(
    		String source,
    		org.w3c.dom.DOMImplementation implementation)
        throws MalformedURLException, org.xml.sax.SAXException
    {
        return resolveLinkedResources(source, implementation, null);
    }

    /**
     * @minetra.description Get the resources the given URI points to, looked up
     *                    in the database first and in the file system if the
     *                    database does not have them.
     */
    @Override
    public IterableIterator<? extends MinetraLocationIf> resolveLinkedResources(
    		String source,
    		org.w3c.dom.DOMImplementation implementation,
    		Node contextNode)
        throws MalformedURLException, org.xml.sax.SAXException
    {
        // The instanceof check guards the cast used to reach the session and to load files.
        Assert.isTrue(implementation instanceof MinetraDOMImplementation, 2901);

        try
        {
        	MinetraLibraryChildIf context;
            if(contextNode == null)
            {
                // With no context node, the query runs from the database's root library, so source
                // is read as a full path from there.
                context = ((MinetraDOMImplementation)implementation).getSession().getDatabase().getRootLibrary();
            }
            else if((contextNode instanceof MinetraLibraryChildIf))
            {
                context = (MinetraLibraryChildIf)contextNode;
            }
            else
            {
                // This exception is thrown inside the try, so the catch below sees it; its code is
                // not 1015, so it is rethrown unchanged.
                throw new MinetraException(1003, "Context object should be a library child");
            }
            IterableIterator<? extends MinetraLocationIf> tmp;
            tmp = context.executeFullPathXPointerQuery(source);
            // An empty query result is replaced by the empty iterator from IteratorUtil instead of
            // being returned itself.
            if(tmp.hasNext())
            {
                return tmp;
            }
            return IteratorUtil.emptyIterator();
        }
        catch(MinetraException e)
        {
            // only error 1015 falls back to the file system
            if(e.getErrorCode() != 1015)
            {
                throw e;
            }
            // Everything from the first # on is dropped to get the file path. For
            // a/b.xml#xpointer(x), the file is a/b.xml, and xpointer(x) is kept for the query
            // below.
            int hashIndex = source.indexOf(HASH);
            String fileSystemURI = (hashIndex == -1) ? source : source.substring(0, hashIndex);
            DomDocument file = null;
            StringBuilder message;
            List<DomDocument> result = new ArrayList<DomDocument>();

            try
            {
                // The path goes through java.io.File, so a relative path is resolved against the
                // working directory before it becomes a file URL.
                file = ((MinetraDOMImplementation)implementation).loadDocument(new File(fileSystemURI).toURI().toURL(), 3);
            }
            catch(MinetraException e2)
            {
                // For error 902, the file path is cut out of the message, from just after file:/
                // up to the next comma. It is rethrown as error 2903 naming both the database and
                // the file system locations. If the message lacks file:/, the new message is
                // empty.
                if(e2.getErrorCode() == 902)
                {
                    String pattern = "file:/";
                    int i = e2.getMessage().indexOf(pattern);
                    message = new StringBuilder();
                    if(i != -1)
                    {
                        i += pattern.length();
                        int j = e2.getMessage().indexOf(',', i);
                        message.append(" - search location database = ");
                        message.append(source);
                        message.append(" - search location file system = ");
                        message.append(e2.getMessage().substring(i, j));
                    }
                    throw new MinetraException(2903, message.toString());
                }
                else
                {
                    throw e2;
                }
            }
            // With a fragment, the text after # (without the #) is run as an XPointer query on the
            // loaded document. Without one, the whole document is the single result.
            if(file != null)
            {
                if(hashIndex != -1)
                {
                    String xpointer = source.substring(hashIndex + 1);
                    return file.executeFullPathXPointerQuery(xpointer);
                }
                else
                {
                    result.add(file);
                }
            }
            // If loading gave null, the list stays empty and an empty iterator is returned.
            return IteratorUtil.toIterableIterator(result.iterator());
        }
    }

    /**
     * @minetra.description Return the nodes below the given root that link to
     *                    the specified node.
     */
    @Override
    public IterableIterator<? extends MinetraXLinkIf> getNodesLinkingTo(Node node, Node documentNode)
    {
        Assert.isTrue(documentNode instanceof DomNode, 2901);
        // The finder holds the target node and keeps only links whose resources include it.
        LinkingNodeFinder finder = new LinkingNodeFinder(node);
        ((DomNode)documentNode).traverseDocumentOrder(finder);
        return finder.getResults();
    }

    /**
     * @minetra.description Return all the resources referenced by links in
     *                    document
     */
    @Override
    public IterableIterator<? extends MinetraLocationIf> getResourcesLinkedBy(Node document)
    {
        Assert.isTrue(document instanceof DomNode, 2901);
        // The collector gathers the resources each link points to, not the link elements
        // themselves.
        LinkedResourceCollector finder = new LinkedResourceCollector();
        ((DomNode)document).traverseDocumentOrder(finder);
        return finder.getResults();
    }
}
