package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.xlink.interfaces.MinetraXLinkIf;
import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.util.IteratorWrapper;
import com.minetra.util.interfaces.IterableIterator;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XLinkUtilImpl
	implements MinetraXLinkUtilIf 
{ 

	/*
	 * Return the links in the tree of the given node.
	 */
	@Override
	public IterableIterator<? extends MinetraXLinkIf> getLinks(Node node) {
		Assert.isTrue(node instanceof DomNode, 2901);
		LinkElementCollector finder = new LinkElementCollector();
		((DomNode)node).traverseDocumentOrder(finder);
		return finder.getItems();
	}

	/*
	 * Expand document.
	 */
	@Override
	public Document expandDocument(Document document, Document resultDocument, boolean deep, boolean replace, DOMErrorHandler errorHandler) {
		XLinkExpander expander = new XLinkExpander(document, resultDocument, deep, replace, errorHandler);
		expander.expandDocument();
		return resultDocument;
	}

	/*
	 * Expand document.
	 */
	@Override
	public Document expandDocument(Document document, Document resultDocument, boolean deep, boolean replace) {
		return expandDocument(document, resultDocument, deep, replace, null);
	}

	/*
	 * Expand document. If deep is true, upon encountering a link the copied
	 * target will be scanned for more links.
	 */
	@Override
	public Document expandDocument(Document document, Document resultDocument, boolean deep) {
		return expandDocument(document, resultDocument, deep, false);
	}

	/**
	 * Generates an URI of a node
	 * 
	 * This method generates an XPOINTER URI of a node.
	 * For generating the URI, the parent chain of the node is used. When the 
	 * parent chain is broken because of an incorrect Dom model, an exception
	 * is thrown. 
	 * When the node is stored in a segment, its full path is returned.
	 * When the node is an element with id, it uses the id.
	 * 
	 * @param node the node to generate the URI for
	 * @throws MinetraException
	 */
	@Override
	public String generateURI(Node node) {
		Assert.isTrue(node instanceof DomNode, 2901);

		StringBuilder result = new StringBuilder();
		DomNode pointer = null;
		String idValue = null;

		// check if node is saved in the database
		if (node instanceof SegmentBackedNode)
			return ((SegmentBackedNode)node).getFullPath();

		// An element with an id is addressed by the id alone, so the walk restarts at its owner
		// document.
		if (node.getNodeType() == Node.ELEMENT_NODE && (idValue = ((DomElement)node).getIdValue()) != null) {
			// uri ends in an id function, because element has an id value

			result.append("#");
			result.append("xpointer");
			result.append("(");
			result.append("id");
			result.append("(");
			result.append("\"");
			result.append(idValue);
			result.append("\"");
			result.append(")");
			result.append(")");
			pointer = (DomNode) node.getOwnerDocument();
		} 
		else {
			// uri end with node name
			result.append(")");

			if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
				// in case of attribute go to owner element
				pointer = (DomNode) ((Attr) node).getOwnerElement();

				// add the attribute node name to the uri
				result.insert(0, ((DomAttr) node).getNameOrEmpty());
				result.insert(0, "/");
			} 
			else {
				// if node is element, continue
				pointer = (DomNode) node;
			}

		}

		// go up in location tree generating a uri.
		// continue until no more pointer
		while (pointer != null) {
			String locationStep = pointer.getNameOrEmpty();
			// Every step must have a non-empty name; otherwise assertion 2900 fails.
			Assert.isTrue(locationStep != null && !locationStep.equals(""), 2900);

			// take next pointer
			pointer = pointer.getLocationParent();
			// The name of the topmost node, whose location parent is null, is never added.
			if (pointer != null) {
				// generate next step of XPointer
				result.insert(0, locationStep);
				if (pointer instanceof DomDocument) {
					result.insert(0, "#xpointer(");
				} else {
					result.insert(0, "/");
				}
			}
		}
		// return uri
		return new String(result); 
	}

	/**
	 * Resolve a link string
	 *
	 * @param uri the link string
	 * @param impl the implementation object 
	 * @return an iterator<MinetraLocationIf> that points to the resources,
	 * empty if no location can be found
	 * @throws SAXException 
	 * @throws MalformedURLException 
	 * @throws MinetraException if the uri is malformed or the links cannot be
	 * resolved
	 */
	@Override
	public IterableIterator<? extends MinetraLocationIf> resolveLinkedResources(String uri, DOMImplementation impl) throws MalformedURLException,
			SAXException {
		return resolveLinkedResources(uri, impl, null);
	}

	/**
	 * Resolve a link string
	 *
	 * @param uri the link string
	 * @param impl the implementation object 
	 * @param context the library child to resolve against, or null for the database root
	 * @return an iterator<MinetraLocationIf> that points to the resources,
	 * empty if no location can be found
	 * @throws SAXException 
	 * @throws MalformedURLException 
	 * @throws MinetraException if the uri is malformed or the links cannot be
	 * resolved
	 */
	@Override
	public IterableIterator<? extends MinetraLocationIf> resolveLinkedResources(String uri, DOMImplementation impl, Node context)
				throws MalformedURLException, SAXException {
		Assert.isTrue(impl instanceof DomLibrary, 2901);
		IterableIterator<? extends MinetraLocationIf> iter = null;
		try {
			
			// obtain context library_child
			MinetraLibraryChildIf contextLibraryChild = null;
			// A null context resolves against the database root; any context that is not a library
			// child is rejected with 1003.
			if (context == null) {
				contextLibraryChild = ((DomLibrary) impl).getSession().getDatabase().getRoot();
			}
			else if (context instanceof MinetraLibraryChildIf){
				contextLibraryChild = (MinetraLibraryChildIf)context;
			}
			else {
				throw new MinetraException(1003, "Context object should be a library child");
			}

			// first resolve uri as a database uri query
			iter = contextLibraryChild.executeFullPathXPointerQuery(uri);

			// hasNext does not consume, so the same iterator is returned with all its results.
			if (iter.hasNext()) {
				//return any found object
				return iter;
			}
			// no object found return empty array
			return IteratorWrapper.<MinetraLocationIf>empty(); // uri locates nothing
		}
		catch (MinetraException e) {
			// Error no database path
			if (e.getErrorCode() != 1015) {
				// throw other exceptions
				throw e;
			}
			else {
				// error with databasePath
				//try file system uri

				// remove xpointer part from uri
				int xpointerIndex = uri.indexOf("#");
				String docPart = null;

				// Only the part before the first '#' names the file; for "a.xml#xpointer(x)" the
				// file is "a.xml".
				if (xpointerIndex == -1) {
					// no xpointer part in uri, so document only
					docPart = uri;
				} 
				else {
					// save document part only
					docPart = uri.substring(0, xpointerIndex);
				}

				List<DomDocument> result = new ArrayList<DomDocument>();
				DomDocument doc;
				try {
					doc = ((DomLibrary) impl).parseDocument(new File(docPart).toURI().toURL(), 3);
				} 
				catch (MinetraException e1) {
					// Error 902 becomes 2903, naming both search locations. The file path is the
					// message text between "file:/" and the next comma; if "file:/" is absent, the
					// message is empty.
					if (e1.getErrorCode() == 902) {
						int startIndex = -1;
						String pattern = "file:/";
						startIndex = e1.getMessage().indexOf(pattern);
						StringBuilder message = new StringBuilder();
						if (startIndex != -1) {
							startIndex += pattern.length();
							int endIndex = e1.getMessage().indexOf(',', startIndex);
							message.append(" - search location database = ");
							message.append(uri);
							message.append(" - search location file system = ");
							message.append(e1.getMessage().substring(startIndex, endIndex));
						}
						throw new MinetraException(2903, message.toString());
					} 
					else {
						throw e1;
					}
				}
				if (doc != null) {
					// Without '#', the parsed document itself is the single result; with it, the
					// part after '#' is queried against that document.
					if (xpointerIndex != -1) {
						// resolve xpointer expression
						String xpointerString = uri.substring(xpointerIndex + 1);
						return doc.executeFullPathXPointerQuery(xpointerString);
					} 
					else {
						result.add(doc);
					}
				}
				// A null document yields an empty iterator.
				return IteratorWrapper.wrap(result.iterator());
			}
		}
	}

	/*
	 * Return nodes in a dom tree that are xlinks that point to a given other node.
	 */
	@Override
	public IterableIterator<? extends MinetraXLinkIf> getNodesLinkingTo(Node node, Node root) {
		Assert.isTrue(root instanceof DomNode, 2901);
		LinkingNodeFinder finder = new LinkingNodeFinder(node);
		((DomNode)root).traverseDocumentOrder(finder);
		return finder.getItems();
	}

	/*
	 * Return a list of all resources of a node tree.
	 */
	@Override
	public IterableIterator<? extends MinetraLocationIf> getResourcesLinkedBy(Node root) {
		Assert.isTrue(root instanceof DomNode, 2901);
		LinkedResourceFinder finder = new LinkedResourceFinder();
		((DomNode)root).traverseDocumentOrder(finder);
		return finder.getItems();
	}


}
