package com.minetra.core.index;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.core.index.fts.TermPositionUtil;
import com.minetra.core.index.fts.TokenSource2;
import com.minetra.core.index.fts.MinetraStandardAnalyzer;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraAnalyzer;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xDB_10_3_0.Item;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.search.Similarity;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Contains the logic for creating and maintaining full text indexes.
 *
 */
public class FullTextIndex extends ValueIndex implements FullTextSearchable {

    /** The term that is stored for nodes without any terms. */
    private static final String EMPTY_TERM = String.valueOf('\uFFFF');
    
    /** The {@link Analyzer} to use; created on first use. */
    private Analyzer analyzer;
    
    /**
     * Constructor for loading the index from the given page and slot.
     */
    FullTextIndex(Page page, int slot) {
        super(page, slot);
    }
    
    /**
     * Creates a full-text index with the given fields.
     * @param context node of this index
     * @param name of this index
     * @param options of this index
     * @param elementURI0 URI of the element
     * @param elementQName0 local name of the element
     * @param attributeURI0 URI of the attribute
     * @param attributeQName0 local name of the attribute
     * @param analyzer0 class name of the analyzer to use; <code>null</code> will
     * cause {@link MinetraStandardAnalyzer} to be used
     * @param externalIndexPlugIn external index configuration
     * @return the newly created index
     */
    static FullTextIndex create(SegmentBackedNode context, String name, int options, String elementURI0, String elementQName0, String attributeURI0, String attributeQName0, String analyzer0, MinetraExternalIndexConfigurationIf externalIndexPlugIn) {
        // Sets 0x800000, which isRelaxedMode tests, and 0x4000000, which makes isStoredWhole
        // false. Indexes created here therefore take the descendants readers unless the analyzer
        // is an MinetraAnalyzer.
        FullTextIndex index = createIndex(context, 1, name, options | 0x800000 | 0x4000000, elementQName0, attributeQName0, elementURI0, attributeURI0, analyzer0, externalConfiguration(externalIndexPlugIn));
        index.attach(context, context.getSegmentRefObject(), externalIndexPlugIn);
        return index;
    }

    /**
     * Select the value type to be stored.
     */
    @Override
    int getValueType() {
        return 0;
    }

    /**
     * Check if the internal index stores positions.
     */
    @Override
    boolean storesPositions() {
        return (getOptions() & 0x400000) != 0;
    }
    
    /**
     * Check if the internal index stores character offsets.
     */
    @Override
    public boolean storesOffsets() {
        return (getOptions() & 0x10000000) != 0;
    }
    
    /**
     * Check if the stored text is normalized.
     */
    @Override
    boolean isNormalized() {
        return (getOptions() & 0x2000000) != 0;
    }
    
    /**
     * Check if the full text is stored whole.
     */
    private boolean isStoredWhole() {
        // Inverted test: with the bit set, the text is not stored whole.
        return (getOptions() & 0x4000000) == 0;
    }
    
    /**
     * Creates a {@link TokenStream} for the given string. 
     * @param value the string to tokenize
     * @return a {@link TokenStream} for the given string
     */
    TokenStream tokenize(String value) {
        Reader reader = new StringReader(value);
        Analyzer analyzer = getAnalyzer();
        // The field name is passed as null.
        TokenStream result = analyzer.tokenStream(null, reader);
        return result;
    }
    
    /**
     * Loads an {@link Analyzer} with the given class name.
     * @param session
     * @param analyzerClassName
     * @return a newly created instance of the given analyzer
     */
    public static Analyzer loadAnalyzer(Session session, String analyzerClassName) {
        return (Analyzer) loadInstance(session, analyzerClassName);
    }
    
    public static Similarity loadSimilarity(Session session, String similarityClassName) {
        return (Similarity) loadInstance(session, similarityClassName);
    }
    
    public static MinetraThesaurusHandlerIf loadThesaurusHandler(Session session, String thesaurusClassName) {
        return (MinetraThesaurusHandlerIf) loadInstance(session, thesaurusClassName);
    }
    
    
    /**
     * @param session the current session
     * @param className the name of the class
     * @return an instance of the given class
     * @throws MinetraException if the className is not a valid class, or the
     * class cannot be instantiated
     */
    public static Object loadInstance(Session session, String className)  {
        try {
            Class<?> cls;
            try {
                // The class is resolved through the session. ClassNotFound and IllegalAccess both
                // map to error 1201, and a failed instantiation maps to 1202.
                cls = session.classForName(className);
            } catch (ClassNotFoundException e) {
                throw new MinetraException(1201, e);
            }
            // Requires an accessible no-argument constructor.
            return cls.newInstance();
        } catch (InstantiationException e) {
            throw new MinetraException(1202, e);
        } catch (IllegalAccessException e) {
            throw new MinetraException(1201, e);
        }
    }
    
    /**
     * @return the analyzer to use for parsing input for this index
     */
    private Analyzer createAnalyzer() {
        String analyzerClass = getAnalyzerClassName();
        if (analyzerClass == null) {
            // When no class name is configured, the standard analyzer is used, set up from this
            // index's options.
            return new MinetraStandardAnalyzer(getOptions());
        } else {
            return loadAnalyzer(getSession(), analyzerClass);
        }
    }

    /**
     * @return the Analyzer used to process text and queries by this index.
     */
    @Override
    public Analyzer getAnalyzer() {
        // Created on first use and then reused for the lifetime of this index object.
        if (analyzer == null) {
            analyzer = createAnalyzer();
        }
        return analyzer;
    }

    /**
     * Check if we operate in descendant mode.
     */
    private boolean isDescendantMode() {
        return (getOptions() & 0x100000) != 0;
    }
    
    /**
     * @return <code>true</code> if descendant mode includes attributes; otherwise
     * <code>false</code>
     */
    private boolean includesAttributes() {
        return (getOptions() & 0x200000) != 0;
    }
    
    /**
     * Check if we operate in relaxed mode.
     * @return if relaxed mode is set
     */
    private boolean isRelaxedMode() {
        return (getOptions() & 0x800000) != 0;
    }

    /*
     * Returns the iterator without filtering.
     *
     * @see FullTextSearchable#filter(java.util.Iterator, TokenSource2)
     */
    @Override
    public Iterator<Item> filter(Iterator<Item> result, TokenSource2 query) {
        // No filtering: query hits are passed through unchanged.
        return result;
    }

    /**
     * @return <code>true</code> if this index allows a leading wildcard.
     */
    @Override
    public boolean getAllowLeadingWildcard() {
        return (getOptions() & 0x1000000) != 0;
    }
    
    /**
     * @return a brief, human readable description of this index.
     */
    @Override
    String getIndexDescription() {
        return "Full text index";
    }

    /**
     * @return the type of this index.
     */
    @Override
    public int getType() {
        return 7;
    }

    /**
     * @return key type of this index.
     */
    @Override
    int getKeyType() {
        return 0;
    }

    /**
     * @return The specific details of this full text index.
     * @see FTSpecBase
     */
    @Override
    FTSpecBase createSpec() {
        return new FTSpecBase(getOptions(), getAnalyzerClassName());
    }

    /**
     * @return a brief, human readable description.
     */
    @Override
    public String toString() {
        String result = super.toString();
        StringBuilder sb = new StringBuilder(result);
        sb.append(" [");
        appendClassName(sb, getAnalyzerClassName());
        sb.append(']');
        return sb.toString();
    }
    
    /**
     * Returns the next node in document order below <code>top</code>.
     * @param top
     * @param node
     * @param includeAttributes if <code>true</code>, attributes are visited too
     * @param siblingMode if <code>true</code>, the children of <code>node</code> are visited
     * @return next node, or <code>null</code> at the end of the subtree
     */
    private static Node nextNode(DomNode top, Node node, boolean includeAttributes, boolean siblingMode) {
        if (includeAttributes) {
            switch (node.getNodeType()) {
                case Node.ATTRIBUTE_NODE:
                    DomAttr attribute = (DomAttr) node;
                    DomAttr next = attribute.getNextAttribute();
                    if (next != null) {
                        return next;
                    }
                    node = attribute.getOwner();
                    // After the last attribute, resume at the owner in sibling mode so its
                    // children come next. Attributes are therefore visited before an element's
                    // children.
                    siblingMode = true;
                    break;
                
                case Node.ELEMENT_NODE:
                    // Attributes are returned only on the first visit of an element, which is when
                    // sibling mode is set.
                    if (siblingMode) {
                        DomAttr attribute2 = ((DomElement) node).getFirstAttribute();
                        if (attribute2 != null) {
                            return attribute2;
                        }
                    }
                    break;
            }
        }
        
        if (siblingMode) {
            Node child = node.getFirstChild();
            if (child != null) { // depth first
                return child;
            }
        }
        // no child node, go to next sibling or parents next sibling
        while (!top.equals(node)) {
            Node nextSibling = node.getNextSibling();
            if (nextSibling != null) {
                return nextSibling;
            }
            node = node.getParentNode();
        }
        return null;
    }
    
    /**
     * Gives the next text node in {@link Element}. Text nodes are attribute,
     * text, and CDATA section nodes.
     * @param top
     * @param skip an optional {@link Node} whose descendants are not visited
     * @param node the node to continue from
     * @return the next text node after <code>node</code>, or <code>null</code>
     */
    private static Node nextTextNode(DomNode top, DomNode skip, Node node, boolean includeAttributes) {
        while (true) {
            boolean unvisited = true;
            do {
                node = nextNode(top, node, includeAttributes, unvisited);
                if (node == null) {
                    return null;
                }
                // A node equal to skip is rejected once. The loop then repeats with unvisited
                // false, so nextNode moves past it to a sibling or an ancestor's sibling instead
                // of entering its children or attributes. The node reached that way is always
                // accepted.
                unvisited = skip == null || !unvisited || !skip.equals(node);
            } while (!unvisited);
            switch (node.getNodeType()) {
                case Node.ATTRIBUTE_NODE:
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    return node;
                default:
                    break;
            }
        }
    }
    
    /**
     * Return the next {@link Node} of interest for
     * {@link #readValue(DomNode, DomNode, NodeCursor, boolean)}.
     * @param node cursor holding the current node
     * @param includeAttributes if <code>true</code>, attributes are visited too
     * @return the next node in document order
     */
    private static Node advance(NodeCursor node, boolean includeAttributes) {
        Node iter = node.node;
        // visited means this node's children are already done, so only a sibling or the parent can
        // come next. The flag is cleared here and set again only where a node is returned as
        // finished.
        boolean siblingMode = !node.visited;
        node.visited = false;
        if (includeAttributes) {
            switch (iter.getNodeType()) {
                case Node.ATTRIBUTE_NODE:
                    DomAttr attr = ((DomAttr) iter).getNextAttribute();
                    while (true) {
                        if (attr != null) {
                            // Namespace declarations are never reported as attribute values.
                            if (!isNamespaceDeclaration(attr)) {
                                return attr;
                            }
                            attr = attr.getNextAttribute();
                        }
                        if (attr == null) {
                            break;
                        }
                    }
                    // After the last attribute, continue with the owner's content. An owner
                    // without children is returned as finished so the walk leaves it next.
                    Element owner = ((DomAttr) iter).getOwner();
                    Node textNode = owner.getFirstChild();
                    if (textNode != null) {
                        return textNode;
                    }
                    // empty element, so return owner node
                    node.visited = true;
                    return owner;
                    
                case Node.ELEMENT_NODE:
                    if (siblingMode) {
                        attr = ((DomElement) iter).getFirstAttribute();
                        while (true) {
                            if (attr != null) {
                                if (!isNamespaceDeclaration(attr)) {
                                    return attr;
                                }
                                attr = attr.getNextAttribute();
                            }
                            if (attr == null) {
                                break;
                            }
                        }
                    }
                    break;
            }
        }
        
        if (siblingMode) { 
            Node firstChild = iter.getFirstChild();
            if (firstChild != null) {
                return firstChild;
            }
        }
        // The start node has no children: return it as finished so readValue stops at once instead
        // of walking to its siblings.
        if (node.startOfNode) {
            node.visited = true;
            // in empty element
            return iter;
        } else {
            Node nextSibling = iter.getNextSibling();
            if (nextSibling != null) {
                return nextSibling;
            } else {
                // in parent element
                node.visited = true;
                // Returning the parent as finished is how readValue sees the end of an element,
                // including the end of top.
                return iter.getParentNode();
            }
        }
    }

    /**
     * Check if an attribute is a namespace prefix declaration.
     * @param attribute
     * @return <code>true</code> if the attribute declares a namespace
     */
    private static boolean isNamespaceDeclaration(DomAttr attribute) {
       String attributeURI = attribute.getNamespaceURI();
       // Matches prefixed declarations in the XMLNS namespace, and the default declaration: an
       // attribute named xmlns with an empty namespace URI.
       return "http://www.w3.org/2000/xmlns/".equals(attributeURI) ||
              "".equals(attributeURI) && "xmlns".equals(attribute.getLocalName());
    }
    
    /**
     * Advances the cursor's node. The new node is written back into the
     * cursor object.
     * @param node
     * @param skip
     */
    private static void advanceSkipping(DomNode skip, NodeCursor node, boolean includeAttributes) {
        while (true) {
            node.node = advance(node, includeAttributes);
            // Cleared after the first move so the start node's special case applies only once.
            node.startOfNode = false;
            // Stepping onto skip marks it visited so the next advance goes to its sibling or
            // parent, never into it. The loop repeats so skip itself is never returned.
            if (skip == null || !skip.equals(node.node)) {
                return;
            }
            // do not visit the children of the skipped node
            node.visited = true;
        }
    }

    
    /**
     * Reads value from a DOM tree, catenating adjacent text nodes in one string.
     * @param top end of traversal; this node's value will not be returned
     * @param skip node to be skipped; this node's value will not be returned
     * @param node cursor containing the state of the current node; subsequent
     * calls should leave the cursor untouched
     * @param includeAttributes if <code>true</code>, attribute values will be
     * included
     * @return the next attribute value or the next run of text, or
     * <code>null</code> at the end of the traversal
     * @see NodeCursor
     */
    static String readValue(DomNode top, DomNode skip, NodeCursor node, boolean includeAttributes) {
        // the first text node is set to the value
        String value = null;
        StringBuilder sb = null;
        while (true) {
            // The walk ends when the cursor is back at top after its children; top's own value is
            // never returned.
            if (node.visited && top.equals(node.node)) {
                return null;
            }
            advanceSkipping(skip, node, includeAttributes);
            switch (node.node.getNodeType()) {
                // Entity references do not end a run, so text inside and around them is joined.
                // For x&e;y where e holds z, the result is xzy.
                case Node.ENTITY_REFERENCE_NODE:
                    break;
                case Node.CDATA_SECTION_NODE:
                case Node.TEXT_NODE:
                    String cdValue = node.node.getNodeValue();
                    if (value == null) {
                        value = cdValue;
                    } else {
                        if (sb == null) {
                            // A builder is made only when a second piece of text arrives; a single
                            // text node's value is returned as is.
                            sb = new StringBuilder(value);
                        }
                        sb.append(cdValue);
                    }
                    break;
                case Node.ATTRIBUTE_NODE:
                    /*
                     * This type of node is returned only when an attribute value is needed
                     */
                    return node.node.getNodeValue();
                // Any other node, including an element's start or end, closes a run. For
                // <a>x<b/>y</a> the calls return x, then y, then null. An element is always passed
                // before its attributes, so pending text is returned before an attribute is
                // reached.
                default:
                    // ignore node but be prepared to return previously found text node
                    if (value != null) {
                        return sb == null ? value : sb.toString();
                    }
            }
        }
    }
    
    /**
     * Reads the value of an attribute below an element.
     * @param top
     * @param skip
     * @param node
     * @return the next attribute value, or <code>null</code> at the end of the traversal
     * @see #readValue(DomNode, DomNode, NodeCursor, boolean)
     */
    static String readAttributeValue(DomNode top, DomNode skip, NodeCursor node) {
        while (true) {
            if (node.visited && top.equals(node.node)) {
                return null;
            }
            advanceSkipping(skip, node, true);
            // Text is ignored; only attribute values are returned, with the same end and skip
            // rules as readValue.
            if (node.node.getNodeType() == Node.ATTRIBUTE_NODE) {
                return node.node.getNodeValue();
            }
        }
    }
    
    /**
     * Returns the term variants for rotation and non-rotation. For non-rotation
     * it just returns <code>origTerm</code>.
     * @param origTerm
     * @param rotate
     * @return the terms to store for <code>origTerm</code>
     */
    static List<String> termVariants(String origTerm, boolean rotate) {
        if (rotate) {
            return rotations(origTerm);
        } else {
            return Collections.singletonList(origTerm);
        }
    }
    
    /**
     * Return all rotations for 1 term.
     * The empty string results in 1 rotation.
     * @param origTerm 
     * @return all rotations
     */
    public static List<String> rotations(String origTerm) {
        // One rotation per character plus one for the '\0' marker. For "ab" the length is 3 and
        // doubleTerm is "\0ab\0ab", so i = 0..2 gives "\0ab", "ab\0" and "b\0a". The empty string
        // gives the single rotation "\0".
        int length = origTerm.length() + 1;
        // Doubling the marked term lets every rotation be cut out as one substring. Each suffix of
        // the term starts some rotation and is directly followed by the '\0' that marks where the
        // term ends.
        String doubleTerm = '\0' + origTerm + '\0' + origTerm;
        List<String> result = new ArrayList<String>(length);
        for (int i = 0; i < length; i++) {
            result.add(doubleTerm.substring(i, length + i));
        }
        return result;
    }
    
    /**
     * Indexes the text nodes in <code>e</code>.
     * @param e
     * @param add if <code>true</code> the nodes below <code>e</code> are added,
     * otherwise removed
     */
    private void indexElementText(DomElement e, boolean add) {
        Node iter = e;
        boolean includeAttributes = includesAttributes();
        TermUpdater terms = new TermUpdater();
        while ((iter = nextTextNode(e, null, iter, includeAttributes)) != null) {
            terms.addString(iter.getNodeValue());
        }
        terms.flush(e, null, add);
    }
    
    /**
     * Indexes the values read below <code>e</code> with
     * {@link #readValue(DomNode, DomNode, NodeCursor, boolean)}.
     * @param e whose descendants need to be indexed
     * @param creator index creator; if <code>null</code>, the results will be
     * written to the index directly.
     * @param add <code>true</code> if elements are added, <code>false</code>
     * otherwise
     */
    private void indexElementValues(DomElement e, IndexBuilder creator, boolean add) {
        NodeCursor iter = new NodeCursor(e);
        boolean includeAttributes = includesAttributes();
        TermUpdater terms = new TermUpdater();
        String value;
        while ((value = readValue(e, null, iter, includeAttributes)) != null) {
            terms.addString(value);
        }
        terms.flush(e, creator, add);
    }

    /**
     * Indexes the text of the descendants of element <code>e</code>, followed
     * by the attribute values if attributes are included.
     * @param e whose descendants need to be indexed
     * @param creator index creator; if <code>null</code>, the results will be
     * written to the index directly.
     * @param add <code>true</code> if elements are added, <code>false</code> otherwise
     */
    private void indexElementDescendants(DomElement e, IndexBuilder creator, boolean add) {
        TermUpdater terms = new TermUpdater();
        // Removal from a unique index reads nothing, so flush writes only the empty-term posting
        // for e.
        if (add || !isUnique()) {
            NodeCursor iter = new NodeCursor(e);
            String value;
            // Text runs come first, read without attributes; attribute values follow in a second
            // pass over a fresh cursor.
            while ((value = readValue(e, null, iter, false)) != null) {
                terms.addString(value);
            }
            if (includesAttributes()) {
                iter = new NodeCursor(e);
                while ((value = readAttributeValue(e, null, iter)) != null) {
                    // Step the position by one before each attribute value so its terms do not
                    // directly follow the previous value's terms.
                    terms.position++;
                    terms.addString(value);
                }
            }
        }
        terms.flush(e, creator, add);
    }
    
    /**
     * Adds or removes the text nodes indexed for element <code>e</code>.
     * @param e root of tree under modification
     * @param s if <code>inserting</code> the descendant being added; otherwise
     * the descendant being removed
     * @param inserting <code>true</code> if subtree between <code>e</code>
     * and <code>s</code> is being added
     */
    private void updateElementText(DomElement e, DomNode s, boolean inserting) {
        // first remove the entries computed without the inserted nodes
        DomNode skip = inserting ? s : null;
        Node iter = e;
        boolean includeAttributes = includesAttributes();
        TermUpdater terms = new TermUpdater();
        while ((iter = nextTextNode(e, skip, iter, includeAttributes)) != null) {
            terms.addString(iter.getNodeValue());
        }
        // This remove is computed from the tree as it was before the change and runs before the
        // add below, which is computed from the tree after it.
        terms.flush(e, null, false);
        // then add the entries computed without the removed nodes
        skip = inserting ? null : s;
        iter = e;
        terms = new TermUpdater();
        while ((iter = nextTextNode(e, skip, iter, includeAttributes)) != null) {
            terms.addString(iter.getNodeValue());
        }
        terms.flush(e, null, true);
    }
    
    /**
     * Adds or removes the values indexed for element <code>e</code>.
     * @param e root of tree under modification
     * @param s if <code>inserting</code> the descendant being added; otherwise
     * the descendant being removed
     * @param inserting <code>true</code> if subtree between <code>e</code> and
     * <code>s</code> is being added
     */
    private void updateElementValues(DomElement e, DomNode s, boolean inserting) {
        // first remove the entries computed without the inserted nodes
        DomNode skip = inserting ? s : null;
        NodeCursor iter = new NodeCursor(e);
        boolean includeAttributes = includesAttributes();
        TermUpdater terms = new TermUpdater();
        String value;
        while ((value = readValue(e, skip, iter, includeAttributes)) != null) {
            terms.addString(value);
        }
        // Same order as in updateElementText: remove for the old tree state first, then add for
        // the new one.
        terms.flush(e, null, false);
        // then add the entries computed without the removed nodes
        skip = inserting ? null : s;
        iter = new NodeCursor(e);
        terms = new TermUpdater();
        while ((value = readValue(e, skip, iter, includeAttributes)) != null) {
            terms.addString(value);
        }
        terms.flush(e, null, true);
    }
    
    /**
     * Adds or removes descendant entries for element <code>e</code>.
     * @param e root of tree under modification
     * @param s the node being added or removed
     * @param add <code>true</code> if subtree between <code>e</code> and
     * <code>s</code> is being added
     */
    private void updateElementDescendants(DomElement e, DomNode s, boolean add) {
        // The remove pass skips s when it is being added, since it was absent before. The add pass
        // skips s when it is being removed.
        DomNode skip = add ? s : null;
        updateDescendants(e, skip, false);
        skip = add ? null : s;
        updateDescendants(e, skip, true);
    }
    
    /**
     * Updates the full text of the descendants of <code>e</code> in the index,
     * using a {@link TermUpdater}.
     * @param e element
     * @param s the node to skip; if <code>null</code>, all nodes are visited
     * @param add <code>true</code> if adding the index entries
     */
    private void updateDescendants(DomElement e, DomNode s, boolean add) {
        TermUpdater terms = new TermUpdater();
        // Removal from a unique index collects no terms, as in indexElementDescendants.
        if (add || !isUnique()) {
            NodeCursor iter = new NodeCursor(e);
            String value;
            while ((value = readValue(e, s, iter, false)) != null) {
                terms.addString(value);
            }
            if (includesAttributes()) {
                iter = new NodeCursor(e);
                while ((value = readAttributeValue(e, s, iter)) != null) {
                    terms.position++;
                    terms.addString(value);
                }
            }
        }
        terms.flush(e, null, add);
    }

    /**
     * Adds or removes the text index entries for element <code>e</code>
     * after the descendant <code>s</code> has been added or removed.
     * @param e root with modification to its descendants
     * @param s the added or removed node
     * @param index whether <code>s</code> is added or removed
     */
    @Override
    void onDescendantChange(DomElement e, DomNode s, MinetraIndex.ChangeType index) {
        if (!isDescendantMode()) {
            super.onDescendantChange(e, s, index);
        } else {
            boolean inserting = index == MinetraIndex.ChangeType.ADD;
            // A custom MinetraAnalyzer supplies its own token streams and takes precedence over the
            // option-driven readers.
            if (getAnalyzer() instanceof MinetraAnalyzer) {
                updateWithTokenStream(e, s, inserting);
            } else {
                // Test order matters: not stored whole wins over relaxed mode.
                if (!isStoredWhole()) {
                    updateElementDescendants(e, s, inserting);
                } else if (isRelaxedMode()) {
                    updateElementValues(e, s, inserting);
                } else {
                    updateElementText(e, s, inserting);
                }
            }
        }
    }
    
    /**
     * Updates the full text using the {@link TokenStream}s returned by
     * {@link MinetraAnalyzer#tokenStreamFromNode}, first removing and then
     * adding the entries.
     * @param e
     * @param s
     * @param inserting
     */
    private void updateWithTokenStream(DomElement e, DomNode s, boolean inserting) {
        MinetraAnalyzer xanalyzer = (MinetraAnalyzer) getAnalyzer();
        MinetraAnalyzer.Operation operation;

        // Each phase gets its own stream from the analyzer. The remove-phase terms are flushed
        // before the add-phase terms.
        operation = inserting ? MinetraAnalyzer.Operation.ADD_DESCENDANT_REMOVE_PHASE : MinetraAnalyzer.Operation.REMOVE_DESCENDANT_REMOVE_PHASE;
        TokenStream stream = xanalyzer.tokenStreamFromNode(null, e, s, this, operation);
        TermUpdater terms = new TermUpdater();
        terms.addTokens(stream);
        terms.flush(e, null, false);

        operation = inserting ? MinetraAnalyzer.Operation.ADD_DESCENDANT_ADD_PHASE : MinetraAnalyzer.Operation.REMOVE_DESCENDANT_ADD_PHASE;
        stream = xanalyzer.tokenStreamFromNode(null, e, s, this, operation);
        terms = new TermUpdater();
        terms.addTokens(stream);
        terms.flush(e, null, true);
    }
    
    /**
     * Cursor that is used when iterating over a subtree with
     * {@link FullTextIndex#readValue(DomNode, DomNode, NodeCursor, boolean)}.
     */
    static final class NodeCursor {

        /** Node to be examined. */
        private Node node;
        /** whether the node has been visited before. */
        private boolean visited;
        /** whether the cursor is still at its start node */
        private boolean startOfNode;

        /**
         * Initialize the node cursor.
         * @param node
         */
        NodeCursor(Node node) {
            this.node = node;
            // An empty root then ends the walk on the first advance.
            this.startOfNode = true;
        }
        
    }
    
    /**
     * Returns the number of phases elements need to be processed by this index.
     */
    @Override
    final int getElementPhases() {
        if (getAttributeName() == null) {
            // An index tied to one attribute name needs no element phases; otherwise descendant
            // mode needs two and other modes one.
            return isDescendantMode() ? 2 : 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns the number of phases attributes need to be processed by this index.
     * @see #getElementPhases()
     */
    @Override
    final int getAttributePhases() {
        // Attribute phases are used only when attributes are included and the index is not tied to
        // one attribute name.
        if (includesAttributes() && getAttributeName() == null) {
            return isDescendantMode() ? 2 : 1;
        } else {
            return 0;
        }
    }

    /**
     * Adds or removes the index entries for element <code>e</code>.
     */
    @Override
    void onElementChange(DomElement e, MinetraIndex.ChangeType inserting) {
        // The text child of a non-descendant index is handled only on addition.
        if (inserting == MinetraIndex.ChangeType.ADD) {
            indexChildText(e);
        }
        boolean addOrCreate = inserting == MinetraIndex.ChangeType.ADD;
        if (getAnalyzer() instanceof MinetraAnalyzer) {
            indexWithTokenStream(e, null, addOrCreate);
        } else {
            if (!isStoredWhole()) {
                indexElementDescendants(e, null, addOrCreate);
            } else if (isRelaxedMode()) {
                indexElementValues(e, null, addOrCreate);
            } else {
                indexElementText(e, addOrCreate);
            }
        }
    }
    
    
    /**
     * Updates the full text of node <code>e</code> in the index, using the
     * {@link TokenStream} of the {@link MinetraAnalyzer}.
     * @param e node
     * @param creator index creator; if <code>null</code>, the results will be
     * written to the index directly.
     * @param add <code>true</code> if adding the index entries
     */
    private void indexWithTokenStream(DomNode e,  IndexBuilder creator, boolean add) {
        MinetraAnalyzer xanalyzer = (MinetraAnalyzer) getAnalyzer();
        MinetraAnalyzer.Operation operation = add ? MinetraAnalyzer.Operation.ADD : MinetraAnalyzer.Operation.REMOVE;
        boolean tokenize = true;
        // Removal from a unique index skips tokenizing; flush then writes only the empty-term
        // posting.
        if (isUnique() && operation == MinetraAnalyzer.Operation.REMOVE) {
            tokenize = false;
        }
        TermUpdater terms = new TermUpdater();
        if (tokenize) {
            TokenStream stream = xanalyzer.tokenStreamFromNode(null, e, null, this, operation);
            terms.addTokens(stream);
        }
        terms.flush(e, creator, add);
    }

    @Override
    void onAttributeChange(DomElement e, DomAttr a, MinetraIndex.ChangeType index) {
        indexAttribute(e, a, null, index);
    }
    
    /**
     * Index the selected attribute.
     * @param e element
     * @param a attribute
     * @param creator
     * @param index insertions or deletions
     */
    private void indexAttribute(DomElement e, DomAttr a, IndexBuilder creator, MinetraIndex.ChangeType index) {
        TermUpdater terms = new TermUpdater();
        boolean add = index == MinetraIndex.ChangeType.ADD;
        if (getAnalyzer() instanceof MinetraAnalyzer) {
            MinetraAnalyzer xanalyzer = (MinetraAnalyzer) getAnalyzer();
            MinetraAnalyzer.Operation operation = add ? MinetraAnalyzer.Operation.ADD : MinetraAnalyzer.Operation.REMOVE;
            TokenStream stream = xanalyzer.tokenStreamFromNode(null, a, null, this, operation);
            terms.addTokens(stream);
        } else {
            // Without an MinetraAnalyzer the attribute value is tokenized with this index's
            // analyzer.
            terms.addString(a.getValue());
        }
        terms.flush(e, creator, add);
    }
    
    /**
     * Indexes the contents of element <code>e</code> with the given creator.
     * @param creator
     * @param e
     */
    @Override
    void buildElement(IndexBuilder creator, DomElement e) {
        indexChildText(e);
        // A bulk build always uses the descendants reader, whatever the stored-whole and relaxed
        // options. onElementChange instead chooses a reader by those options.
        if (getAnalyzer() instanceof MinetraAnalyzer) {
            indexWithTokenStream(e, creator, true);
        } else {
            indexElementDescendants(e, creator, true);
        }
    }

    /**
     * Indexes the text of an attribute with the given creator.
     * @param creator
     * @param eleme
     * @param attrb
     */
    @Override
    void buildAttribute(IndexBuilder creator, DomElement eleme, DomAttr attrb) {
        indexAttribute(eleme, attrb, creator, MinetraIndex.ChangeType.ADD);
    }

    /**
     * Add index entries for the text child of element <code>e</code>
     * when not in descendant mode.
     * @param e element to recompute
     */
    private void indexChildText(DomElement e) {
        if (!isDescendantMode()) {
            Node child = e.getTextChild();
            if (child != null) {
                indexTextNode(child, this);
            }
        }
    }
    
    /**
     * This is the element provider for the full-text indexes.
     */
    @Override
    public MinetraIndex.IndexDescriptor getElementProvider() {
        return new FullTextElementFactory(this);
    }
    
    /**
     * Creator for the full-text index elements; it also writes the flags.
     * @see FTSpecBase
     */
    private static final class FullTextElementFactory extends MinetraIndex.IndexDescriptor {
        /**
         * @param index for which the elements are produced.
         */
        private FullTextElementFactory(FullTextIndex index) {
            super(index);
        }
        
        @Override
        public MinetraElementIf elementFor(MinetraDocumentIf document) {
            MinetraElementIf result = super.elementFor(document);
            writeFlags(result);
            return result;
        }
        
    }
    
    /**
     * Collects {@link TermWithPosition}s and writes them to the index
     * at {@link #flush(DomNode, IndexBuilder, boolean)} time.
     *
     */
    private final class TermUpdater {
    
        /** whether the output is whole */
        private final boolean recomputation = isStoredWhole();
        /** list of {@link TermWithPosition}s to be updated */
        private final Collection<TermWithPosition> terms = Lists.newArrayList();
        
        /** Current {@link TermWithPosition} position. */
        private int position;

        /**
         * Adds a new string to the terms.
         * @param value
         */
        private void addString(String value) {
            TokenStream aStream = tokenize(value);
            addTokens(aStream);
        }

        /**
         * Adds tokens from a stream.
         * @param stream
         */
        private void addTokens(TokenStream stream) {
            // position carries over between calls, so later values continue numbering after
            // earlier ones. addTerms returns the next position to use.
            position = TermPositionUtil.addTerms(stream, terms, recomputation, position, storesOffsets());
        }
     
        /**
         * Writes the collected terms for <code>node</code> to the index or
         * to the given creator.
         */
        private void flush(DomNode node, IndexBuilder creator, boolean add) {
            // A node without tokens still gets length 1: position 0 becomes 1.
            int length = position == 0 ? 1 : position;
            boolean allowLeadingWildcard = getAllowLeadingWildcard();
            long value = AbstractElementIndex.pageAndSlotOf(node);
            List<TermWithPosition> resultTerms = new ArrayList<TermWithPosition>();
            for (TermWithPosition twp : terms) {
                // With leading wildcards allowed, each token is stored once per rotation, all at
                // the token's own position. A three-letter token yields four entries.
                List<String> termsForTerm = FullTextIndex.termVariants(twp.getToken(), allowLeadingWildcard);
                int twpPosition = twp.getPosition();
                for (String termStr : termsForTerm) {
                    // The shifted flag is kept on every variant.
                    if (twp.isShifted()) {
                        resultTerms.add(new TermWithPosition(termStr, twpPosition, true));
                    } else {
                        resultTerms.add(new TermWithPosition(termStr, twpPosition));
                    }
                }
            }
            PostingSimple tree;
            if (resultTerms.isEmpty()) {
                // With no terms, one posting of EMPTY_TERM at position 0 is written so the node
                // still has an entry.
                tree = new PostingSimple(ImmutableList.of(new TermWithPosition(EMPTY_TERM, 0)));
            } else {
                tree = new PostingSimple(resultTerms);
            }
            // Without a creator this is a live update that honours add. With a creator the entries
            // go to the builder, and add is not consulted.
            if (creator == null) {
                updateIndex(tree, value, length, add ? MinetraIndex.ChangeType.ADD : MinetraIndex.ChangeType.REMOVE);
            } else {
                creator.processNode(tree, value, length);
            }
        }
    }

    @Override
    public String getTypeName() {
        return "fulltextindex";
    }
    
}
