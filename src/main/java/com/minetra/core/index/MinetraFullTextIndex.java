package com.minetra.core.index;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.core.index.fts.FullTextQuery;
import com.minetra.core.index.fts.TokenStreamWithStartAndEndMarkerUtility;
import com.minetra.core.index.fts.MinetraStandardAnalyzer;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraAnalyzer;
import com.minetra.index.interfaces.MinetraAnalyzer.Operation;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.search.similarities.Similarity;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MinetraFullTextIndex extends MinetraFullTextIndexStore implements MinetraFullTextIndexIf {

    /**
     * The full index text definition string.
     */
    private static final String FULLTEXT_INDEX_DEFINITION_STRING = "Full text index";

    /**
     * Forced on by createMinetraFullTextIndex, so every index created through it joins adjacent text
     * before tokenizing.
     */
    public static final int FTI_CONCATENATE = 0x800000;

    /**
     * Also forced on at creation. An index without this bit counts as having legacy positions and
     * takes the older update paths in updateInternal.
     */
    public static final int FTI_MINETRA9_TOKEN_POSITION = 0x4000000;

    /**
     * Value placed in the fulltext index in case a string does not result in tokens.
     */
    public static final char EMPTY_VALUE_CHAR = (char) 0xFFFF;
    
    /**
     * String version of the empty value character. Used to place a placeholder in the index.
     */
    private static final String EMPTY_VALUE_STR = String.valueOf(EMPTY_VALUE_CHAR);

    /**
     * Cached analyzer
     */
    private Analyzer cachedAnalyzer;

    /**
     * Marker placed before a term when building rotated terms.
     */
    public static final char WORD_START_MARKER = '\0';

    static MinetraFullTextIndex createMinetraFullTextIndex(
        DomLibraryChild context, String indexName, int options,
        String elementNamespace, String elementName,
        String attributeNamespace, String attributeName,
        String analyzerClassName, MinetraExternalIndexConfigurationIf externalIndexConfiguration)
    {
        // Both flags are ORed into the caller's options, so an index created here never takes the
        // legacy concatenate or no-concatenate paths. The configuration is stored serialized and
        // is passed again, unserialized, to init.
        MinetraFullTextIndex index =
            createMinetraFullTextIndex(context, 1, indexName,
                        options | FTI_CONCATENATE | FTI_MINETRA9_TOKEN_POSITION,
                        elementName, attributeName, elementNamespace, attributeNamespace,
                        analyzerClassName, serializeConfiguration(externalIndexConfiguration));
        // init runs only after the stored index object exists, and it uses the context's child
        // segment.
        index.init(context, context.getChildSegment(), externalIndexConfiguration);
        return index;
    }

    /* package */ MinetraFullTextIndex(Page page, int objid) {
        super(page, objid);
    }

    int getValueType() {
        return 0;
    }

    boolean hasPosition() {
        return (getOptions() & 0x400000) != 0;
    }

    public boolean includeStartEndFlags() {
        return (getOptions() & 0x10000000) != 0;
    }

    boolean hasTextLength() {
        return (getOptions() & 0x2000000) != 0;
    }

    private boolean hasLegacyPositions() {
        return (getOptions() & FTI_MINETRA9_TOKEN_POSITION) == 0;
    }

    /**
     * No field name is passed; the analyzer gets only the value text.
     */
    TokenStream getTokenStream(String value) {
        Reader reader = new StringReader(value);

        Analyzer analyzer = getAnalyzer();
        return analyzer.tokenStream(null, reader);
    }

    public static Analyzer instantiateAnalyzer(Session session, String analyzerClassName) {
        return (Analyzer) instantiateClass(session, analyzerClassName);
    }

    public static Similarity instantiateSimilarity(Session session, String similarityClassName) {
        return (Similarity) instantiateClass(session, similarityClassName);
    }

    public static MinetraThesaurusHandlerIf instantiateThesaurusHandler(Session session, String thesaurusClassName) {
        return (MinetraThesaurusHandlerIf) instantiateClass(session, thesaurusClassName);
    }
    
    /**
     * The class needs an accessible no-argument constructor. An unknown class or an inaccessible
     * constructor maps to error 1201, and a class that cannot be instantiated maps to 1202.
     */
    public static Object instantiateClass(Session session, String className) {
        try {
            Class<?> analyzerClass;
            try {
                analyzerClass = session.classForName(className);
            } catch (ClassNotFoundException e) {
                throw new MinetraException(1201, e);
            }
            return analyzerClass.newInstance();
        } catch (InstantiationException e) {
            throw new MinetraException(1202, e);
        } catch (IllegalAccessException e) {
            throw new MinetraException(1201, e);
        }
    }
    
    /**
     * Without an analyzer class name the built-in analyzer is used, set up from this index's
     * option bits.
     */
    private Analyzer createAnalyzer() {
        String analyzerClassName = getAnalyzerClassName();
        if (analyzerClassName == null) {
            return new MinetraStandardAnalyzer(getOptions());
        } 
        return instantiateAnalyzer(getSession(), analyzerClassName);
    }

    /**
     * The analyzer is created on first use and kept for the life of this object, so a later change
     * of analyzer class name is not picked up.
     */
    public Analyzer getAnalyzer() {
        if (cachedAnalyzer == null) {
            cachedAnalyzer = createAnalyzer();
        }
        return cachedAnalyzer;
    }

    private boolean isAllText() {
        return (getOptions() & 0x100000) != 0;
    }

    private boolean includeAttributes() {
        return (getOptions() & 0x200000) != 0;
    }

    private boolean concatenate() {
        return (getOptions() & FTI_CONCATENATE) != 0;
    }

    /**
     * Keys are passed through unchanged, so no duplicates are filtered for this index type.
     */
    public Iterator<XQueryValueIf> filterDuplicateKeys(Iterator<XQueryValueIf> result, FullTextQuery query) {
        return result;
    }

    public boolean getAllowLeadingWildcard() {
        return (getOptions() & 0x1000000) != 0;
    }

    String getIndexDefinitionString() {
        return FULLTEXT_INDEX_DEFINITION_STRING;
    }

    public int getType() {
        return 7;
    }

    int getKeyType() {
        return 0;
    }

    FTSpecBase getFTSpecForLegacyIndex() {
        return new FTSpecBase(getOptions(), getAnalyzerClassName());
    }

    public String toString() {
        String s = super.toString();
        StringBuilder buf = new StringBuilder(s);
        buf.append(" [");
        addQuoted(buf, getAnalyzerClassName());
        buf.append(']');
        return buf.toString();
    }

    /**
     * Get next node in the forward document order and get next uses in the document by
     * calling this function repeatedly with use = true.
     *
     * @param topNode top node used to determine where to stop
     * @param node current node
     * @param includeAttributes if true, attributes are included (just after the element)
     * @param use use the current node if true, otherwise, skip the current node
     * @return next node in document order
     */
    private static Node getNextNode(
        DomNode topNode, Node node, boolean includeAttributes, boolean use)
    {
        // Search for first step
        if (includeAttributes) {
            // Attributes are visited right after their element and before its children. With use
            // false, an element's attributes are skipped as well as its children.
            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                if (use) {
                    DomAttr first = ((DomElement) node).getFirstAttr();
                    if (first != null) {
                        return first;
                    }
                }
                break;

            case Node.ATTRIBUTE_NODE:
                DomAttr attrNode = (DomAttr) node;
                DomAttr next = attrNode.getNextAttr();
                if (next != null) {
                    return next;
                }
                // After the last attribute the walk resumes at the owner element with use forced
                // on, so that element's children are still visited.
                node = attrNode.getOwnerElement();
                use = true;
                break;

            default:
                break;
            }
        }
        if (use) {
            Node first = node.getFirstChild();
            if (first != null) {
                return first;
            }
        }

        // Search for sibling which is next step
        for (; !topNode.equals(node); node = node.getParentNode()) {
            // The walk ends with null once the climb reaches topNode. topNode must be the node
            // itself or an ancestor of it, and the siblings of topNode are never returned.
            Node nextSibling = node.getNextSibling();
            if (nextSibling != null) {
                return nextSibling;
            }
        }
        return null;
    }

    /**
     * Get next node in the forward document order and get next text nodes in the document.
     * Include attributes and element nodes if requested.
     *
     * @param topNode top node used to determine where to stop
     * @param skipNode node to skip in traversal
     * @param node current node
     * @param includeAttributes if true, attributes are included (just after the element)
     */
    private static Node getNextTextNode(
        DomNode topNode, DomNode skipNode, Node node, boolean includeAttributes)
    {
        // Only attribute, text and CDATA nodes are returned; elements are passed through. A node
        // equal to skipNode sets use to false, so the next step moves past its subtree instead of
        // into it.
        boolean use;

        // Search for next step which can be text or attribute
        // Skip all nodes which are not leaf nodes unless they or they first or only child node must be skipped
        for (use = true;;) {

            // Get current node
            node = getNextNode(topNode, node, includeAttributes, use);
            if (node == null) {
                return null;
            }

            // Check if current node must be skipped
            use = (skipNode == null || !use || !skipNode.equals(node));
            if (!use) {
                // Skip the children of this node
                continue;
            }

            // Check if its a text node
            switch (node.getNodeType()) {
            case Node.ATTRIBUTE_NODE:
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                return node;
            }
            use = true;
        }
    }

    /**
     * Get next node in the forward document order and update the skip flag of the reference.
     *
     * @param ref reference to current node
     * @param includeAttributes if true, attributes are included (just after the element)
     * @return next node in the forward document order
     */
    private static Node getNextNode(NodeRef ref, boolean includeAttributes) {
        // Reading skip and then clearing it keeps a node from being entered twice. A set skip
        // means the node was already entered or must not be, so only its sibling or its parent can
        // follow.
        Node node = ref.node;
        boolean use = !ref.skip;
        ref.skip = false;

        Node first = null;

        // Get current node
        if (includeAttributes) {
            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                if (use) {
                    DomAttr next = ((DomElement) node).getFirstAttr();
                    while (next != null) {
                        // Namespace declarations are never returned as attribute values.
                        if (!isNamespaceDeclaration(next)) {
                            return next;
                        }
                        next = next.getNextAttr();
                    }
                }
                break;

            case Node.ATTRIBUTE_NODE:
                DomAttr attrNode = (DomAttr) node;
                DomAttr nextAttr = attrNode.getNextAttr();
                while (nextAttr != null) {
                    if (!isNamespaceDeclaration(nextAttr)) {
                        return nextAttr;
                    }
                    nextAttr = nextAttr.getNextAttr();
                }
                
                // Continue with the children of the owner element
                Element parent = attrNode.getOwnerElement();

                first = parent.getFirstChild();
                if (first != null) {
                    // Return first child of the owner element
                    return first;
                }

                // Return parent node to use it for element value
                ref.skip = true;
                // An owner element with no children is returned with skip set. This closes its
                // text run in getNextValue and stops descent on the next step.
                return parent;
            }
        }
        if (use) {
            first = node.getFirstChild();
            if (first != null) {
                return first;
            }
        }
        // The start node never moves on to its siblings. With no children left it is returned with
        // skip set, which ends getNextValue at the top.
        if (ref.first) {
            // No further traversal at top most
            ref.skip = true;
            return node;
        }
        Node nextSibling = node.getNextSibling();
        if (nextSibling != null) {
            return nextSibling;
        }

        // Return parent node
        ref.skip = true;
        // The parent is visited again with skip set, as a closing step. This is what ends a run of
        // text at the end of an element.
        return node.getParentNode();
    }

    private static boolean isNamespaceDeclaration(DomAttr attr) {
        String ns = attr.getNamespaceURI();
        // && binds before ||, so this matches the xmlns namespace, or an attribute with an empty
        // namespace and the local name "xmlns".
        return "http://www.w3.org/2000/xmlns/".equals(ns) || "".equals(ns) && "xmlns".equals(attr.getLocalName());
    }

    /**
     * Get next used node and update reference.
     *
     * @param skipNode node to skip in traversal
     * @param ref definition of node to use
     * @param includeAttributes if true, attributes are included (just after the element)
     */
    private static void getNextUsedNode(DomNode skipNode, NodeRef ref, boolean includeAttributes) {
        // Search for next step which can be text or attribute
        // Skip all nodes which are not leaf nodes unless they or they first or only child node must be skipped
        for (;;) {

            // Get current node
            ref.node = getNextNode(ref, includeAttributes);
            // first applies only to the very first step away from the start node.
            ref.first = false;
            if (skipNode == null || !skipNode.equals(ref.node)) {
                return;
            }
            // Landing on skipNode marks it as skipped, so the next step goes to its sibling or its
            // parent without entering it.
            ref.skip = true;
        }
    }

    /**
     * Get next text node in the forward document order and get next text nodes in the document.
     * Include attributes and element nodes if requested.
     *
     * The pointer node defines the next position to which is moved.
     *
     * @param topNode top node used to determine where to stop
     * @param skipNode node to skip in traversal
     * @param ref pointer node updated to new pointer
     * @param includeAttributes if true, attributes with values are included
     * @return value of next node in document order or null if topNode is reached
     */
    /* package */ static String getNextValue(
        DomNode topNode, DomNode skipNode, NodeRef ref, boolean includeAttributes)
    {
        // A single text node is returned as is; buf is created only when a second adjacent piece
        // arrives. For example, "ab" followed by "cd" yields "abcd".
        String text = null;
        StringBuilder buf = null;

        // Search for next step which can be text or attribute
        // Skip all nodes which are not leaf nodes unless they or they first or only child node must be skipped
        for (;;) {
            // The walk stops only after coming back to topNode as a closing visit. Any pending
            // text was already returned on that same visit by the default case.
            if (ref.skip && topNode.equals(ref.node)) {
                return null;
            }

            // Get current node
            getNextUsedNode(skipNode, ref, includeAttributes);
            switch (ref.node.getNodeType()) {
            case Node.ATTRIBUTE_NODE:
                // An attribute value is returned on its own. No text is pending here, because the
                // element step just before it already ended any run.
                return ref.node.getNodeValue();
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                String s = ref.node.getNodeValue();
                if (text == null) {
                    text = s;
                } else {
                    if (buf == null) {
                        buf = new StringBuilder(text);
                    }
                    buf.append(s);
                }
                break;
            
            // Entity reference boundaries do not split text, so the text before, inside and after
            // one reference forms a single value.
            case Node.ENTITY_REFERENCE_NODE:
                // Ignore entity reference nodes
                break;
                
            // Any other node ends the current run, whether an element is being entered or closed.
            // With nothing pending, the walk just continues.
            default:
                if (text != null) {
                    return buf == null ? text : buf.toString();
                }
            }
        }
    }

    /**
     * Get next attribute in the forward document order.
     *
     * @param topNode top node used to determine where to stop
     * @param skipNode node to skip in traversal
     * @param ref defines next node to use
     * @return next attribute value or null if no more attribute are defined
     */
    /* package */ static String getNextAttribute(
        DomNode topNode, DomNode skipNode, NodeRef ref)
    {
        // Search for attribute node and use it
        for (;;) {
            // The end rule is the same as in getNextValue. Text and element nodes are passed over,
            // and only attribute values are returned.
            if (ref.skip && topNode.equals(ref.node)) {
                return null;
            }
            // Get current node
            getNextUsedNode(skipNode, ref, true);
            if (ref.node.getNodeType() == Node.ATTRIBUTE_NODE) {
                return ref.node.getNodeValue();
            }
        }
    }

    /**
     * Without leading-wildcard support only the term itself is stored, and no rotations are
     * written.
     */
    static List<String> rotatedTermList(String trmStr, boolean allowLeadingWildcard) {
        return allowLeadingWildcard ? rotatedTermList(trmStr) : Collections.singletonList(trmStr);
    }

    /**
     * Creates a collection with terms, one of which will be searched in the index.
     *
     * @param trmStr term
     * @return collection with terms to be searched
     */
    public static List<String> rotatedTermList(String trmStr) {
        // Each rotation is termSize characters long. For example, "abc" gives "\0abc\0abc" and the
        // four rotations "\0abc", "abc\0", "bc\0a" and "c\0ab". An empty term gives the single
        // entry "\0".
        final int termSize = trmStr.length() + 1;
        final String rotatedTrmStr = WORD_START_MARKER + trmStr + WORD_START_MARKER + trmStr;
        final List<String> rotatedTrm = new ArrayList<String>(termSize);

        for (int i = 0; i < termSize; i++) {
            rotatedTrm.add(rotatedTrmStr.substring(i, termSize + i));
        }
        return rotatedTrm;
    }
    
    /**
     * This path takes no creator and always posts through addOrRemove.
     */
    private void updateElementNoConcatenate(DomElement elem, boolean add) {

        Node node = elem;
        boolean includeAttr = includeAttributes();
        Updater updater = new Updater();
        // Each text or attribute node is tokenized on its own, and positions continue across
        // nodes.
        while ((node = getNextTextNode(elem, null, node, includeAttr)) != null) {
            updater.addString(node.getNodeValue());
        }
        updater.finish(elem, null, add);
    }

    private void updateElementConcatenate(DomElement elem, IndexCreator creator, boolean add) {
        NodeRef ref = new NodeRef(elem);
        boolean includeAttr = includeAttributes();
        Updater updater = new Updater();
        String value;
        // Adjacent text nodes are joined before tokenizing, so a word split across them stays one
        // token.
        while ((value = getNextValue(elem, null, ref, includeAttr)) != null) {
            updater.addString(value);
        }
        updater.finish(elem, creator, add);
    }

    private void updateElementWithSeparateAttributes(DomElement elem, IndexCreator creator, boolean add) {
        Updater updater = new Updater();
        // Values are only collected when adding or when the index cannot remove by value
        if (add || !canRemoveByValue()) {
            NodeRef ref = new NodeRef(elem);
            String value;
            while ((value = getNextValue(elem, null, ref, false)) != null) {
                updater.addString(value);
            }
            if (includeAttributes()) {
                // The position of an attribute value is after the position of the element value
                ref = new NodeRef(elem);
                while ((value = getNextAttribute(elem, null, ref)) != null) {
                    // The position moves on by one before each attribute value, so each attribute
                    // starts one step further than the value before it.
                    updater.incPosition();
                    updater.addString(value);
                }
            }
        }
        // When the index can remove by value nothing was collected, and finish posts only the
        // placeholder term under the element's key.
        updater.finish(elem, creator, add);
    }
    
    /**
     * Two passes run on the same key. The first removes the value as it was before the change, and
     * the second adds the value as it is now. When adding, the old value is the one without child;
     * when removing, the new value is the one without child.
     */
    private void updateDescendantNoConcatenate(DomElement elem, DomNode child, boolean add) {
        boolean includeAttr = includeAttributes();
        // Remove first
        DomNode skipNode = add ? child : null;

        Node node = elem;
        Updater updater = new Updater();
        while ((node = getNextTextNode(elem, skipNode, node, includeAttr)) != null) {
            updater.addString(node.getNodeValue());
        }
        // The removal must come before the add, because both passes post under the element's key.
        updater.finish(elem, null, false);

        // Add next
        skipNode = add ? null : child;

        node = elem;
        updater = new Updater();
        while ((node = getNextTextNode(elem, skipNode, node, includeAttr)) != null) {
            updater.addString(node.getNodeValue());
        }
        updater.finish(elem, null, true);
    }

    /**
     * Same remove-then-add order as updateDescendantNoConcatenate, with adjacent text joined into
     * one value.
     */
    private void updateDescendantConcatenate(DomElement elem, DomNode child, boolean add) {
        // Create string with first or last child for certain child nodes
        DomNode skipNode = add ? child : null;
        NodeRef ref = new NodeRef(elem);
        boolean includeAttr = includeAttributes();
        Updater updater = new Updater();
        String value;
        while ((value = getNextValue(elem, skipNode, ref, includeAttr)) != null) {
            updater.addString(value);
        }
        updater.finish(elem, null, false);

        // Create string with first or last child for other child nodes
        skipNode = add ? null : child;
        ref = new NodeRef(elem);
        updater = new Updater();
        while ((value = getNextValue(elem, skipNode, ref, includeAttr)) != null) {
            updater.addString(value);
        }
        updater.finish(elem, null, true);
    }

    /**
     * Same two passes, using the layout with separately positioned attributes.
     */
    private void updateDescendantWithSeparateAttributes(DomElement elem, DomNode child, boolean add) {
        // Create string with first or last child for certain child nodes
        DomNode skipNode = add ? child : null;
        updateDescendantWithSkip(elem, skipNode, false);

        // Create string with first or last child for other child nodes
        skipNode = add ? null : child;
        updateDescendantWithSkip(elem, skipNode, true);
    }

    private void updateDescendantWithSkip(DomElement elem, DomNode skipNode, boolean add) {
        Updater updater = new Updater();
        // Values are collected only when needed, as in updateElementWithSeparateAttributes.
        if (add || !canRemoveByValue()) {
            NodeRef ref = new NodeRef(elem);
            String value;
            while ((value = getNextValue(elem, skipNode, ref, false)) != null) {
                updater.addString(value);
            }
            if (includeAttributes()) {
                // The position of an attribute value is after the position of the element value
                ref = new NodeRef(elem);
                while ((value = getNextAttribute(elem, skipNode, ref)) != null) {
                    updater.incPosition();
                    updater.addString(value);
                }
            }
        }
        updater.finish(elem, null, add);
    }

    @Override
    void updateDescendant(DomElement elem, DomNode child, ChangeType changeType) {
        // Only all-text indexes re-evaluate the whole element when a descendant changes; all other
        // indexes use the base class handling.
        if (isAllText()) {
            updateInternal(elem, child, null, changeType, true);
        } else {
            super.updateDescendant(elem, child, changeType);
        }
    }

    /**
     * The analyzer is called twice with distinct operations. This lets it produce the old token
     * set for removal and the new one for adding.
     */
    private void updateDescendantWithMinetraAnalyzer(DomElement elem, DomNode child, boolean add) {
        MinetraAnalyzer analyzer = (MinetraAnalyzer) getAnalyzer();
        // Remove phase
        Operation op = add ? Operation.ADD_DESCENDANT_REMOVE_PHASE : Operation.REMOVE_DESCENDANT_REMOVE_PHASE;
        TokenStream tokenStream = analyzer.tokenStreamFromNode(null, elem, child, this, op);
        Updater updater = new Updater();
        updater.addTokenStream(tokenStream);
        updater.finish(elem, null, false);

        // Add phase
        op = add ? Operation.ADD_DESCENDANT_ADD_PHASE : Operation.REMOVE_DESCENDANT_ADD_PHASE;
        tokenStream = analyzer.tokenStreamFromNode(null, elem, child, this, op);
        updater = new Updater();
        updater.addTokenStream(tokenStream);
        updater.finish(elem, null, true);
    }
    
    /**
     * Cursor for the value walks. node is the current position. skip means the subtree of node was
     * already visited or must not be entered. first marks the start node before its first step.
     */
    static final class NodeRef {

        // Links are defined as (node, skip)
        // Rules for next:
        // - goto first child and unset skip, return child
        //   If child is null continue with next rule
        // - goto next sibling and unset skip, return sibling
        //   If no sibling, goto parent and set skip, return parent

        // Special initial link is defined as (node, first)
        // At top: Go to first child and unset first, return child
        //   If no child is defined for node
        //   continue with next rule
        // - Go to next sibling and unset first, return sibling
        //   If no sibling, goto parent and set skip, return parent,
        //   This value should be used for the document value

        private Node node;

        private boolean skip, first;

        /**
         * The cursor starts at the top node with first set and skip clear.
         */
        NodeRef(Node node) {
            this.node = node;
            this.first = true;
        }
    }

    /**
     * Indexes on an attribute name return 0. Otherwise all-text indexes return 2 and the rest
     * return 1.
     */
    final int checkAncestorsOfElement() {
        if (getAttributeName() == null) {
            return isAllText() ? 2 : 1;
        }
        return 0;
    }

    /**
     * Non-zero only when attributes are included and no attribute name is set.
     */
    final int checkAncestorsOfAttribute() {
        if (includeAttributes() && getAttributeName() == null) {
            return isAllText() ? 2 : 1;
        }
        return 0;
    }

    /* package */ void updateElementValue(DomElement elem, ChangeType changeType) {
        updateInternal(elem, null, null, changeType, false);
    }

    /**
     * @param elem element for which the value has to be updated
     * @param child defines the modification the value
     * <ul>
     * <li>Not null if a some descendant has to be evaluated
     * <li>Null if the whole element has to be evaluated
     * </ul>
     * @param changeType ADD if a node is added, otherwise the node is removed
     */
    private void updateInternal(DomElement elem, DomNode child, IndexCreator creator, ChangeType changeType, boolean withDescendants) {
        // Child checks run only when a whole element is added, never on removal or on descendant
        // updates.
        boolean add = (changeType == ChangeType.ADD);
        if (!withDescendants && add) {
            checkElementChildren(elem);
        }
        // The analyzer type is decided first. For other analyzers the option bits choose among the
        // remaining layouts.
        if (getAnalyzer() instanceof MinetraAnalyzer) {
            if (withDescendants) {
                updateDescendantWithMinetraAnalyzer(elem, child, add);
            } else {
                updateNodeWithMinetraAnalyzer(elem, creator, add);
            }
        } else if (!hasLegacyPositions()) {
            // Indexes created by createMinetraFullTextIndex always land here; the concatenate
            // branches below serve only indexes without the position flag.
            if (withDescendants) {
                updateDescendantWithSeparateAttributes(elem, child, add);
            } else {
                updateElementWithSeparateAttributes(elem, creator, add);
            }
        } else if (concatenate()) {
            if (withDescendants) {
                updateDescendantConcatenate(elem, child, add);
            } else {
                updateElementConcatenate(elem, creator, add);
            }
        } else {
            if (withDescendants) {
                updateDescendantNoConcatenate(elem, child, add);
            } else {
                updateElementNoConcatenate(elem, add);
            }
        }
    }

    private void updateNodeWithMinetraAnalyzer(DomNode node, IndexCreator creator, boolean add) {
        MinetraAnalyzer analyzer = (MinetraAnalyzer) getAnalyzer();
        Operation op = add ? Operation.ADD : Operation.REMOVE;
        // Removal by value needs no tokens, so tokenizing is skipped then and finish posts only
        // the placeholder.
        boolean tokenizationIsNecessary = (!canRemoveByValue() || op != Operation.REMOVE);
        Updater updater = new Updater();

        if (tokenizationIsNecessary) {
            TokenStream tokenStream = analyzer.tokenStreamFromNode(null, node, null, this, op);
            updater.addTokenStream(tokenStream);
        }
        updater.finish(node, creator, add);
    }

    void updateAttributeValue(DomElement elem, DomAttr attr, ChangeType changeType) {
        updateAttribute(elem, attr, null, changeType);
    }

    /**
     * Unlike element values, attribute values are always tokenized, also on removal.
     */
    private void updateAttribute(DomElement elem, DomAttr attr, IndexCreator creator, ChangeType changeType) {
        Updater updater = new Updater();
        boolean add = changeType == ChangeType.ADD;
        if (getAnalyzer() instanceof MinetraAnalyzer) {
            MinetraAnalyzer analyzer = (MinetraAnalyzer) getAnalyzer();
            Operation op = add ? Operation.ADD : Operation.REMOVE;
            TokenStream tokenStream = analyzer.tokenStreamFromNode(null, attr, null, this, op);
            updater.addTokenStream(tokenStream);
        } else {
            updater.addString(attr.getValue());
        }
        updater.finish(elem, creator, add);
    }

    /* package */ void addInitialElementValue(IndexCreator creator, DomElement elem) {
        updateInternal(elem, null, creator, ChangeType.ADD, false);
    }

    /* package */ void addInitialAttributeValue(IndexCreator creator, DomElement elem, DomAttr attr) {
        updateAttribute(elem, attr, creator, ChangeType.ADD);
    }

    /**
     * Only indexes that are not all-text check children, and checkElementChild receives only the
     * first child.
     */
    private void checkElementChildren(DomElement elem) {
        if (!isAllText()) {
            Node child = elem.getFirstChild();
            if (child != null) {
                checkElementChild(child, this);
            }
        }
    }

    /**
     * Collects the terms of one node. Positions run on across all added strings and token streams,
     * and finish posts everything collected.
     */
    private final class Updater {

        private final boolean hasLegacyPositions = MinetraFullTextIndex.this.hasLegacyPositions();

        private final Collection<TermWithPosition> terms = Lists.newArrayList(); 
        
        private int position;
        
        private void incPosition() {
            position++;
        }
        
        private void addString(String value) {
            TokenStream ts = getTokenStream(value);
            addTokenStream(ts);
        }

        private void addTokenStream(TokenStream ts) {
            // The utility returns the updated position, which carries over into the next call.
            position = TokenStreamWithStartAndEndMarkerUtility.addTokenStream(ts, terms, hasLegacyPositions, position, includeStartEndFlags());
        }
        
        private void finish(DomNode elem, IndexCreator creator, boolean add) {
            // A node with zero tokens still records a text length of 1.
            int textLength = position == 0 ? 1 : position;
            boolean allowLeadingWildcard = getAllowLeadingWildcard();
            
            // Add node to index
            long key = MinetraElementIndex.getIndexValue(elem);

            // Each term expands to all of its rotations, each with the same position and shifted
            // flag. For example, "ab" at position 3 with leading wildcards allowed becomes "\0ab",
            // "ab\0" and "b\0a", all at position 3.
            List<TermWithPosition> termSet = new ArrayList<TermWithPosition>();
            for (TermWithPosition tp : terms) {
                List<String> termList = rotatedTermList(tp.getToken(), allowLeadingWildcard);
                int position = tp.getPosition();
                for (String term : termList) {
                    if (tp.shifted()) {
                        termSet.add(new TermWithPosition(term, position, true));
                    } else {
                        termSet.add(new TermWithPosition(term, position));
                    }
                }
            }
            
            PostingSimple tree;
            if (termSet.isEmpty()) {
                // A node without tokens still gets one posting, the placeholder at position 0, so
                // the node stays represented in the index.
                tree = new PostingSimple(ImmutableList.of(new TermWithPosition(EMPTY_VALUE_STR, 0)));
            } else {
                tree = new PostingSimple(termSet);
            }
            
            // A creator means an initial build and adds directly. Otherwise the change type
            // decides between add and remove.
            if (creator == null) {
                addOrRemove(tree, key, textLength, add ? ChangeType.ADD : ChangeType.REMOVE);
            } else {
                creator.add(tree, key, textLength);
            }
        }
        
    }

    @Override 
    public String getTypeName() {
        return "fulltextindex";
    }
    
    @Override
    public IndexDefinitionInfo getIndexDefinitionInfo() {
        return new MinetraFullTextIndexInfo(this);
    }

    private static final class MinetraFullTextIndexInfo extends IndexDefinitionInfo {

        private MinetraFullTextIndexInfo(MinetraFullTextIndex index) {
            super(index);
        }

        @Override
        public MinetraElementIf getXmlDefinition(MinetraDocumentIf doc) {
            MinetraElementIf elem = super.getXmlDefinition(doc);

            setFullTextXmlAttributes(elem);
            return elem;
        }
        
    }

}
