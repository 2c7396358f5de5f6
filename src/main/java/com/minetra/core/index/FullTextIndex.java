package com.minetra.core.index;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.minetra.core.index.MinetraIndex.ChangeType;
import com.minetra.core.index.MinetraIndex.IndexDescriptor;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.core.index.fts.TermWithPositionCollector;
import com.minetra.core.index.fts.MinetraStandardAnalyzer;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.error.MinetraAnalyzerIOException;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraAnalyzer;
import com.minetra.index.interfaces.MinetraAnalyzer.Operation;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.util.ComparableRange;
import com.minetra.xDB_10_5_11.XQueryValue;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.search.similarities.Similarity;
import org.w3c.dom.Node;

public class FullTextIndex extends IndexDefinition implements FullTextIndexable {

    private static final String DISPLAY_NAME2 = "Full text index";
    public static final int OPT_SPLIT_TERMS = 0x800000;
    public static final int OPT_UNTOKENIZED = 0x4000000;

    public static final char TERM_MARKER = (char) 0xffff;
    // Indexed in place of an empty term list
    private static final String EMPTY_TERM = String.valueOf(TERM_MARKER);

    private Analyzer analyzer;

    FullTextIndex(final Page page, final int offset) {
        super(page, offset);
    }

    static FullTextIndex create(final DomLibraryChild context, final String indexName, final int options, final String elemURI,
            final String elementPath, final String attrURI, final String attributePath, final String analyzerClassName,
            final MinetraExternalIndexConfigurationIf plugin) {
        final FullTextIndex index = allocate(context, 1, indexName, options | OPT_SPLIT_TERMS | OPT_UNTOKENIZED,
                elementPath, attributePath, elemURI, attrURI, analyzerClassName, serializeConfig(plugin));
        index.initialize(context, context.getSegmentRef(), plugin, false);
        return index;
    }

    @Override
    int getValueType() {
        return 0;
    }

    @Override
    boolean hasPosition() {
        return (getOptions() & MinetraIndexIf.FTI_SUPPORT_PHRASES) != 0;
    }

    public boolean includesStartEndTokenFlags() {
        return (getOptions() & MinetraIndexIf.FTI_INCLUDE_START_END_TOKEN_FLAGS) != 0;
    }

    @Override
    boolean hasTextLength() {
        return (getOptions() & MinetraIndexIf.FTI_SUPPORT_SCORING) != 0;
    }

    private boolean isTokenized() {
        return (getOptions() & OPT_UNTOKENIZED) == 0;
    }

    TokenStream tokenize(final String text) {
        final Reader reader = new StringReader(text);
        final Analyzer analyzer = getAnalyzer();
        try {
            return analyzer.tokenStream(null, reader);
        } catch (final IOException e) {
            throw new MinetraAnalyzerIOException();
        }
    }

    public static Analyzer newAnalyzer(final Session session, final String analyzerClassName) {
        return (Analyzer) newInstance(session, analyzerClassName);
    }

    public static Similarity newSimilarity(final Session session, final String similarityClassName) {
        return (Similarity) newInstance(session, similarityClassName);
    }

    public static MinetraThesaurusHandlerIf newThesaurusHandler(final Session session, final String thesaurusClassName) {
        return (MinetraThesaurusHandlerIf) newInstance(session, thesaurusClassName);
    }

    public static Object newInstance(final Session session, final String className) {
        try {
            Class<?> cls;
            try {
                cls = session.classForName(className);
            } catch (final ClassNotFoundException e) {
                throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND, e);
            }
            return cls.newInstance();
        } catch (final InstantiationException e) {
            throw new MinetraException(MinetraException.USER_CLASS_INSTANTIATION_FAILED, e);
        } catch (final IllegalAccessException e) {
            throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND, e);
        }
    }

    private Analyzer createAnalyzer() {
        final String analyzerClassName = getAnalyzerClassName();
        if (analyzerClassName == null) {
            return new MinetraStandardAnalyzer(getOptions());
        }
        return newAnalyzer(getSession(), analyzerClassName);
    }

    @Override
    public Analyzer getAnalyzer() {
        if (analyzer == null) {
            analyzer = createAnalyzer();
        }
        return analyzer;
    }

    private boolean isNodeLevelMode() {
        return (getOptions() & MinetraIndexIf.FTI_GET_ALL_TEXT) != 0;
    }

    private boolean includesAttributes() {
        return (getOptions() & MinetraIndexIf.FTI_INCLUDE_ATTRIBUTES) != 0;
    }

    private boolean isAnalyzerIndexed() {
        return (getOptions() & OPT_SPLIT_TERMS) != 0;
    }

    @Override
    public Iterator<XQueryValue> filterResults(final Iterator<XQueryValue> result, final FtsIndexAccess query) {
        return result;
    }

    @Override
    public boolean getAllowLeadingWildcard() {
        return (getOptions() & MinetraIndexIf.FTI_LEADING_WILDCARD_SEARCH) != 0;
    }

    @Override
    String describeName() {
        return DISPLAY_NAME2;
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    int getKeyType() {
        return 0;
    }

    @Override
    FTSpecBase getFullTextSpec() {
        return new FTSpecBase(getOptions(), getAnalyzerClassName());
    }

    @Override
    public String toString() {
        final String string = super.toString();
        final StringBuilder sb = new StringBuilder(string);
        sb.append(" [");
        appendQuoted(sb, getAnalyzerClassName());
        sb.append(']');
        return sb.toString();
    }

    private static Node findNextNode(final DomNode top, Node current, final boolean includeAttributes, boolean includeChildren) {
        if (includeAttributes) {
            switch (current.getNodeType()) {
                case Node.ELEMENT_NODE:
                    if (includeChildren) {
                        final DomAttr attr = ((DomElement) current).getFirstAttr();
                        if (attr != null) {
                            return attr;
                        }
                    }
                    break;
                case Node.ATTRIBUTE_NODE:
                    final DomAttr attr1 = (DomAttr) current;
                    final DomAttr attr2 = attr1.getNextAttr();
                    if (attr2 != null) {
                        return attr2;
                    }
                    current = attr1.getOwnerElement();
                    includeChildren = true;
                    break;
            }
        }
        if (includeChildren) {
            final Node child = current.getFirstChild();
            if (child != null) {
                return child;
            }
        }
        while (!top.equals(current)) {
            final Node next = current.getNextSibling();
            if (next != null) {
                return next;
            }
            current = current.getParentNode();
        }
        return null;
    }

    private static Node findNextContentNode(final DomNode top, final DomNode skip, Node current, final boolean includeAttributes) {
        for (;;) {
            boolean includeChildren = true;
            do {
                current = findNextNode(top, current, includeAttributes, includeChildren);
                if (current == null) {
                    return null;
                }
                // The skipped node is stepped over without descending into it
                includeChildren = skip == null || !includeChildren || !skip.equals(current);
            } while (!includeChildren);
            switch (current.getNodeType()) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                case Node.ATTRIBUTE_NODE:
                    return current;
            }
        }
    }

    private static Node stepCursor(final NodeCursor ref, final boolean includeAttributes) {
        Node current = ref.currentNode;
        boolean includeChildren = !ref.skipNext;
        ref.skipNext = false;
        if (includeAttributes) {
            switch (current.getNodeType()) {
                case Node.ELEMENT_NODE:
                    if (includeChildren) {
                        DomAttr attr2;
                        for (attr2 = ((DomElement) current).getFirstAttr(); attr2 != null; attr2 = attr2.getNextAttr()) {
                            if (!isNamespaceDecl(attr2)) {
                                return attr2;
                            }
                        }
                    }
                    break;
                case Node.ATTRIBUTE_NODE:
                    final DomAttr attr = (DomAttr) current;
                    for (DomAttr attr3 = attr.getNextAttr(); attr3 != null; attr3 = attr3.getNextAttr()) {
                        if (!isNamespaceDecl(attr3)) {
                            return attr3;
                        }
                    }
                    current = attr.getOwnerElement();
                    final Node child = current.getFirstChild();
                    if (child != null) {
                        return child;
                    }
                    ref.skipNext = true;
                    return current;
            }
        }
        if (includeChildren) {
            final Node child2 = current.getFirstChild();
            if (child2 != null) {
                return child2;
            }
        }
        if (ref.firstVisit) {
            ref.skipNext = true;
            return current;
        }
        final Node next = current.getNextSibling();
        if (next != null) {
            return next;
        }
        ref.skipNext = true;
        return current.getParentNode();
    }

    private static boolean isNamespaceDecl(final DomAttr attr) {
        final String nsURI = attr.getNamespaceURI();
        return "http://www.w3.org/2000/xmlns/".equals(nsURI) || ("".equals(nsURI) && "xmlns".equals(attr.getLocalName()));
    }

    private static void advanceCursor(final DomNode skip, final NodeCursor ref, final boolean includeAttributes) {
        do {
            ref.currentNode = stepCursor(ref, includeAttributes);
            ref.firstVisit = false;
        } while (skip != null && skip.equals(ref.currentNode)
                        ? (ref.skipNext = true)
                        : false);
    }

    static String readValue(final DomNode top, final DomNode skip, final NodeCursor ref, final boolean includeAttributes) {
        String value = null;
        StringBuilder buf = null;
        for (;;) {
            if (ref.skipNext && top.equals(ref.currentNode)) {
                return null;
            }
            advanceCursor(skip, ref, includeAttributes);
            switch (ref.currentNode.getNodeType()) {
                case Node.ATTRIBUTE_NODE:
                    return ref.currentNode.getNodeValue();
                case Node.CDATA_SECTION_NODE:
                case Node.TEXT_NODE:
                    final String s = ref.currentNode.getNodeValue();
                    if (value == null) {
                        value = s;
                        continue;
                    }
                    if (buf == null) {
                        buf = new StringBuilder(value);
                    }
                    buf.append(s);
                    continue;
                case Node.ENTITY_REFERENCE_NODE:
                    continue;
                default:
                    if (value != null) {
                        return (buf == null) ? value : buf.toString();
                    }
                    continue;
            }
        }
    }

    static String readAttributeValue(final DomNode top, final DomNode skip, final NodeCursor ref) {
        String ret;
        do {
            if (ref.skipNext && top.equals(ref.currentNode)) {
                return null;
            }
            advanceCursor(skip, ref, true);
        } while (ref.currentNode.getNodeType() != Node.ATTRIBUTE_NODE);
        ret = ref.currentNode.getNodeValue();
        return ret;
    }

    static List<String> termVariants(final String origTerm, final boolean rotate) {
        if (rotate) {
            return rotations(origTerm);
        }
        return Collections.singletonList(origTerm);
    }

    // All rotations of the term with a leading pad character
    public static List<String> rotations(final String origTerm) {
        final int len = origTerm.length() + 1;
        final String doubleTerm = (char) 0 + origTerm + (char) 0 + origTerm;
        final List<String> termList = new ArrayList<String>(len);
        for (int i = 0; i < len; ++i) {
            termList.add(doubleTerm.substring(i, len + i));
        }
        return termList;
    }

    private void indexText(final DomElement elem, final boolean add, final ComparableRange<Date> dateRange) {
        Node text = elem;
        final boolean includeAttributes = includesAttributes();
        final TokenCollector updater = new TokenCollector(dateRange);
        while ((text = findNextContentNode(elem, null, text, includeAttributes)) != null) {
            updater.addString(text.getNodeValue());
        }
        updater.flush(elem, null, add);
    }

    private void indexElement(final DomElement elem, final IndexCreator creator, final boolean add, final ComparableRange<Date> dateRange) {
        NodeCursor ref = new NodeCursor(elem);
        final boolean includeAttributes = includesAttributes();
        final TokenCollector updater = new TokenCollector(dateRange);
        String value;
        while ((value = readValue(elem, null, ref, includeAttributes)) != null) {
            updater.addString(value);
        }
        updater.flush(elem, creator, add);
    }

    private void indexValues(final DomElement elem, final IndexCreator creator, final boolean add, final ComparableRange<Date> dateRange) {
        final TokenCollector updater = new TokenCollector(dateRange);
        if (add || !isPathKeyed()) {
            NodeCursor ref = new NodeCursor(elem);
            String value;
            while ((value = readValue(elem, null, ref, false)) != null) {
                updater.addString(value);
            }
            if (includesAttributes()) {
                ref = new NodeCursor(elem);
                while ((value = readAttributeValue(elem, null, ref)) != null) {
                    ++updater.position;
                    updater.addString(value);
                }
            }
        }
        updater.flush(elem, creator, add);
    }

    private void reindexDescendants(final DomElement elem, final DomNode desc, final boolean add, final ComparableRange<Date> dateRange) {
        DomNode skip = (!add ? null : desc);
        Node text = elem;
        final boolean includeAttributes = includesAttributes();
        TokenCollector updater = new TokenCollector(dateRange);
        while ((text = findNextContentNode(elem, skip, text, includeAttributes)) != null) {
            updater.addString(text.getNodeValue());
        }
        updater.flush(elem, null, false);
        skip = (add ? null : desc);
        text = elem;
        updater = new TokenCollector(dateRange);
        while ((text = findNextContentNode(elem, skip, text, includeAttributes)) != null) {
            updater.addString(text.getNodeValue());
        }
        updater.flush(elem, null, true);
    }

    private void reindexValues(final DomElement elem, final DomNode desc, final boolean add, final ComparableRange<Date> dateRange) {
        DomNode skip = (!add ? null : desc);
        NodeCursor ref = new NodeCursor(elem);
        final boolean includeAttributes = includesAttributes();
        TokenCollector updater = new TokenCollector(dateRange);
        String value;
        while ((value = readValue(elem, skip, ref, includeAttributes)) != null) {
            updater.addString(value);
        }
        updater.flush(elem, null, false);
        skip = (add ? null : desc);
        ref = new NodeCursor(elem);
        updater = new TokenCollector(dateRange);
        while ((value = readValue(elem, skip, ref, includeAttributes)) != null) {
            updater.addString(value);
        }
        updater.flush(elem, null, true);
    }

    private void reindexTokens(final DomElement elem, final DomNode desc, final boolean add, final ComparableRange<Date> dateRange) {
        DomNode skip = (!add ? null : desc);
        indexNodeValues(elem, skip, false, dateRange);
        skip = (add ? null : desc);
        indexNodeValues(elem, skip, true, dateRange);
    }

    private void indexNodeValues(final DomElement elem, final DomNode skip, final boolean add, final ComparableRange<Date> dateRange) {
        final TokenCollector updater = new TokenCollector(dateRange);
        if (add || !isPathKeyed()) {
            NodeCursor ref = new NodeCursor(elem);
            String value;
            while ((value = readValue(elem, skip, ref, false)) != null) {
                updater.addString(value);
            }
            if (includesAttributes()) {
                ref = new NodeCursor(elem);
                while ((value = readAttributeValue(elem, skip, ref)) != null) {
                    ++updater.position;
                    updater.addString(value);
                }
            }
        }
        updater.flush(elem, null, add);
    }

    @Override
    void checkChildOnAdd(final DomElement elem, final DomNode desc, final ChangeType change, final ComparableRange<Date> dateRange) {
        if (isNodeLevelMode()) {
            applyChange(elem, desc, null, change, true, dateRange);
        } else {
            super.checkChildOnAdd(elem, desc, change, dateRange);
        }
    }

    private void reindexTokenStream(final DomElement elem, final DomNode desc, final boolean add, final ComparableRange<Date> dateRange) {
        final MinetraAnalyzer analyzer = (MinetraAnalyzer) getAnalyzer();
        Operation operation = add ? Operation.ADD_DESCENDANT_REMOVE_PHASE : Operation.REMOVE_DESCENDANT_REMOVE_PHASE;
        TokenStream ts = analyzer.tokenStreamFromNode(null, elem, desc, this, operation);
        TokenCollector updater = new TokenCollector(dateRange);
        updater.addTokens(ts);
        updater.flush(elem, null, false);

        operation = add ? Operation.ADD_DESCENDANT_ADD_PHASE : Operation.REMOVE_DESCENDANT_ADD_PHASE;
        ts = analyzer.tokenStreamFromNode(null, elem, desc, this, operation);
        updater = new TokenCollector(dateRange);
        updater.addTokens(ts);
        updater.flush(elem, null, true);
    }

    @Override
    final int getElementKind() {
        if (getAttributeName() == null) {
            return isNodeLevelMode() ? 2 : 1;
        }
        return 0;
    }

    @Override
    final int getAttributeKind() {
        if (includesAttributes() && getAttributeName() == null) {
            return isNodeLevelMode() ? 2 : 1;
        }
        return 0;
    }

    @Override
    void updateElementInRange(final DomElement elem, final ChangeType change, final ComparableRange<Date> dateRange) {
        applyChange(elem, null, null, change, false, dateRange);
    }

    private void applyChange(final DomElement elem, final DomNode desc, final IndexCreator creator, final ChangeType change,
            final boolean descendant, final ComparableRange<Date> dateRange) {
        final boolean add = change == ChangeType.ADD;
        if (!descendant && add) {
            indexChildren(elem);
        }
        if (getAnalyzer() instanceof MinetraAnalyzer) {
            if (descendant) {
                reindexTokenStream(elem, desc, add, dateRange);
            } else {
                indexNode(elem, creator, add, dateRange);
            }
        } else if (!isTokenized()) {
            if (descendant) {
                reindexTokens(elem, desc, add, dateRange);
            } else {
                indexValues(elem, creator, add, dateRange);
            }
        } else if (isAnalyzerIndexed()) {
            if (descendant) {
                reindexValues(elem, desc, add, dateRange);
            } else {
                indexElement(elem, creator, add, dateRange);
            }
        } else if (descendant) {
            reindexDescendants(elem, desc, add, dateRange);
        } else {
            indexText(elem, add, dateRange);
        }
    }

    private void indexNode(final DomNode node, final IndexCreator creator, final boolean add, final ComparableRange<Date> dateRange) {
        final MinetraAnalyzer analyzer = (MinetraAnalyzer) getAnalyzer();

        final Operation operation = add ? Operation.ADD : Operation.REMOVE;
        final boolean tokenizationIsNecessary = !isPathKeyed() || operation != Operation.REMOVE;
        final TokenCollector updater = new TokenCollector(dateRange);
        if (tokenizationIsNecessary) {
            final TokenStream tokenStream = analyzer.tokenStreamFromNode(null, node, null, this, operation);
            updater.addTokens(tokenStream);
        }
        updater.flush(node, creator, add);
    }

    @Override
    protected void updateAttributeInRange(final DomElement elem, final DomAttr attr, final ChangeType change, final ComparableRange<Date> dateRange) {
        indexAttribute(elem, attr, null, change, dateRange);
    }

    private void indexAttribute(final DomElement elem, final DomAttr attr, final IndexCreator creator, final ChangeType change,
            final ComparableRange<Date> dateRange) {
        final TokenCollector updater = new TokenCollector(dateRange);
        final boolean isAdd = change == ChangeType.ADD;
        if (getAnalyzer() instanceof MinetraAnalyzer) {
            final MinetraAnalyzer analyzer = (MinetraAnalyzer) getAnalyzer();
            final Operation operation = isAdd ? Operation.ADD : Operation.REMOVE;
            final TokenStream tokenStream = analyzer.tokenStreamFromNode(null, attr, null, this, operation);
            updater.addTokens(tokenStream);
        } else {
            updater.addString(attr.getValue());
        }
        updater.flush(elem, creator, isAdd);
    }

    @Override
    void addElementKeyInRange(final IndexCreator creator, final DomElement elem, final ComparableRange<Date> dateRange) {
        applyChange(elem, null, creator, ChangeType.ADD, false, dateRange);
    }

    @Override
    protected void addAttributeKeyInRange(final IndexCreator creator, final DomElement elem, final DomAttr attr, final ComparableRange<Date> dateRange) {
        indexAttribute(elem, attr, creator, ChangeType.ADD, dateRange);
    }

    private void indexChildren(final DomElement elem) {
        if (!isNodeLevelMode()) {
            final Node child = elem.getFirstChild();
            if (child != null) {
                checkTextChild(child, this);
            }
        }
    }

    @Override
    public String getTypeName() {
        return "fulltextindex";
    }

    @Override
    public IndexDescriptor createDescriber() {
        return new FullTextIndexBuilder(this);
    }

    @Override
    public ElementResolver getElementResolver() {
        return createDescriber();
    }

    private static final class FullTextIndexBuilder extends IndexDescriptor {
        private FullTextIndexBuilder(final FullTextIndex index) {
            super(index);
        }

        @Override
        public MinetraElementIf toElement(final MinetraDocumentIf doc) {
            final MinetraElementIf elem = super.toElement(doc);
            writeTextFlags(elem);
            return elem;
        }
    }


    public static final char PAD_CHAR = '\u0000';


    final static class NodeCursor {
        private Node currentNode;
        private boolean skipNext;
        private boolean firstVisit;

        NodeCursor(final Node node) {
            currentNode = node;
            firstVisit = true;
        }
    }

    private final class TokenCollector {
        private final boolean tokenized = isTokenized();
        private final Collection<TermWithPosition> terms = Lists.newArrayList();
        private final ComparableRange<Date> dateRange;
        private int position;

        private TokenCollector(final ComparableRange<Date> dateRange) {
            this.dateRange = dateRange;
        }

        private void addString(final String value) {
            final TokenStream ts = tokenize(value);
            addTokens(ts);
        }

        private void addTokens(final TokenStream ts) {
            position = TermWithPositionCollector.collectTerms(ts, terms, tokenized, position, includesStartEndTokenFlags());
        }

        private void flush(final DomNode elem, final IndexCreator creator, final boolean add) {
            final int textLength = position == 0 ? 1 : position;
            final boolean allowLeadingWildcard = getAllowLeadingWildcard();
            final long indexValue = ElementIndexBase.pageAndSlotOf(elem);

            final List<TermWithPosition> termSet = new ArrayList<TermWithPosition>();
            for (final TermWithPosition tp : terms) {
                final List<String> termList = FullTextIndex.termVariants(tp.getToken(), allowLeadingWildcard);
                final int position0 = tp.getPosition();
                for (final String term : termList) {
                    if (tp.isShifted()) {
                        termSet.add(new TermWithPosition(term, position0, true));
                    } else {
                        termSet.add(new TermWithPosition(term, position0));
                    }
                }
            }
            PostingSimple tree;
            if (termSet.isEmpty()) {
                tree = new PostingSimple(ImmutableList.of(new TermWithPosition(EMPTY_TERM, 0)));
            } else {
                tree = new PostingSimple(termSet);
            }
            if (creator == null) {
                applyPostingInRange(tree, indexValue, textLength, dateRange,
                        add ? ChangeType.ADD : ChangeType.REMOVE);
            } else {
                creator.insertKeyWithLengthAndDate(tree, indexValue, textLength, dateRange);
            }
        }
    }
}
