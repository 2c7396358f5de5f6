/*
 * Turns DOM nodes or single string values into full-text index entries. The analyzer is the class
 * named in the spec, or a standard analyzer built from the option bits. createModifications is the
 * main entry point. Type-11 indexes get element entries from a paths analyzer. Other indexes get
 * terms with positions, either from a MinetraAnalyzer token stream or by tokenizing node values
 * with a plain Lucene analyzer. The instance keeps running include and skip positions for the
 * current index element across calls, so successive calls for the same element continue numbering
 * while a new element restarts at zero.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.minetra.core.index.MinetraIndex.ChangeType;
import com.minetra.core.index.fts.TermPositionUtil;
import com.minetra.core.index.fts.TermPositionUtil.TermConsumer;
import com.minetra.core.index.fts.MinetraStandardAnalyzer;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraAnalyzer;
import com.minetra.index.interfaces.MinetraAnalyzer.Operation;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer.ElementEntry;
import com.minetra.kernel.Session;

import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

/**
 * Produces modifications from a Lucene analyzer to create
 * index entries.
 */
final class FTSpecBase {
    
    /**
     * Bit set of options; each accessor below tests one bit. For example, 0x4200000 makes
     * includeAttributes true and hasLegacyPositions false.
     */
    private final int fullTextOptions;
    /**
     * When null, createAnalyzer falls back to MinetraStandardAnalyzer.
     */
    private final String analyzerClassName;
    /**
     * Created on the first getAnalyzer call and reused afterwards.
     */
    private Analyzer analyzer;

    // node positions for current indexValue
    private int skipPositionMark;
    /**
     * Value of position at the start of the current call for indexValue. If position differs from
     * it later, the previous call added terms and a gap is due.
     */
    private int positionMark;
    
    // Index of node used for current position values
    private DomElement indexValue; 

    // positions after an entry is added
    private int skipPosition;
    /**
     * Next term position for the include and skip lists. Both are carried across calls while
     * indexValue stays the same object.
     */
    private int position;
    
    FTSpecBase(int fullTextOptions, String analyzerClassName) {
        this.fullTextOptions = fullTextOptions;
        this.analyzerClassName = analyzerClassName;
    }
    
    boolean isStemmed() {
        return (this.fullTextOptions & 0x100000) != 0;
    }
    
    boolean includeAttributes() {
        return (this.fullTextOptions & 0x200000) != 0;
    }
    
    boolean isIgnoreCase() {
        return (this.fullTextOptions & 0x400000) != 0;
    }

    boolean includeStartEndFlags() {
        return (this.fullTextOptions & 0x10000000) != 0;
    }
    
    boolean allowLeadingWildcards() {
        return (this.fullTextOptions & 0x1000000) != 0;
    }

    boolean isSkipEmptyTerms() {
        return (this.fullTextOptions & 0x2000000) != 0;
    }
    
    private boolean hasLegacyPositions() {
        // Inverted test: positions are legacy unless bit 0x4000000 is set. Legacy mode numbers
        // each analysis from zero instead of continuing the shared counters.
        return (this.fullTextOptions & 0x4000000) == 0;
    }

    /**
     * returns the value containing all options.
     * @return bit set value
     */
    int getFullTextOptions() {
        return this.fullTextOptions;
    }

    String getAnalyzerClassName() {
        return analyzerClassName;
    }

    Analyzer getAnalyzer(Session session) {
        // Lazy creation means the first caller's session is used for class lookup; later sessions
        // get the cached analyzer.
        if (this.analyzer == null) {
            analyzer = createAnalyzer(session, analyzerClassName, fullTextOptions);
        }
        return this.analyzer;
    }

    /**
     * create an analyzer for a given full text index specification
     * @param session
     * @param analyzerClassName
     * @param fullTextOptions
     * @return Analyzer
     */
    public static Analyzer createAnalyzer(Session session, String analyzerClassName, int fullTextOptions) {
        if (analyzerClassName == null) {
            // The standard analyzer receives the raw option bits.
            return new MinetraStandardAnalyzer(fullTextOptions);
        }
        else {
            try {
                // Custom analyzers are resolved through the session and built with their
                // no-argument constructor. Lookup and access failures map to error 1201, and
                // instantiation failures map to 1202.
                Class<?> clazz = session.classForName(analyzerClassName);
                Analyzer result = (Analyzer) clazz.newInstance();
                return result;
            } catch (ClassNotFoundException e) {
                throw new MinetraException(1201, e);
            } catch (InstantiationException e) {
                throw new MinetraException(1202, e);
            } catch (IllegalAccessException e) {
                throw new MinetraException(1201, e);
            }
        }
    }
    
    Object createModifications(DomNode includeNode, DomNode skipNode,
            MinetraIndexIf indexDef, ChangeType changeType, DomElement indexValue, 
            boolean useWithNoSkip, boolean useWithSkip) {
        // Type 11 takes the element path regardless of analyzer kind and leaves the position
        // counters untouched. Every other type first resets or advances the counters for
        // indexValue.
        if (indexDef.getType() == 11) {
            return createElementModifications(includeNode, skipNode, indexDef, changeType, useWithNoSkip, useWithSkip);
        } 
        else {
            Session session = includeNode.getSession();
            updateIndexValue(indexValue, skipNode != null);
            // A MinetraAnalyzer reads the node itself as a token stream. Any other Lucene analyzer
            // falls back to walking node values as strings.
            if (getAnalyzer(session) instanceof MinetraAnalyzer) {
                return createTermModifications(includeNode, skipNode, indexDef, changeType, useWithNoSkip, useWithSkip);
            } else {
                return analyzeNode(includeNode, skipNode, useWithNoSkip, useWithSkip);
            }
        }
    }

    /**
     * Result holder with one side per FullTextInclusion: INCLUDE for the pass without the skip
     * node, SKIP for the pass made with it.
     */
    abstract static class Modifications {
        enum FullTextInclusion {INCLUDE, SKIP};
        /** Can be empty or not correspond to the index type*/
        abstract Collection<?> getEntries(FullTextInclusion useWithSkip);
        abstract int getPosition(FullTextInclusion useWithSkip);
    }

    /**
     * Term lists, plus the position reached after filling each list.
     */
    static class TermModifications extends Modifications {
        private final List<TermWithPosition> includeTerms = 
            Lists.newArrayList();
        private int includePosition;
        private final List<TermWithPosition> skipTerms = 
            Lists.newArrayList();
        private int skipPosition;

        @Override
        List<TermWithPosition> getEntries(FullTextInclusion useWithSkip) {
            if (FullTextInclusion.INCLUDE == useWithSkip) return includeTerms;
            assert useWithSkip == FullTextInclusion.SKIP;
            return skipTerms;
        }

        @Override
        int getPosition(FullTextInclusion useWithSkip) {
            if (FullTextInclusion.INCLUDE == useWithSkip) return includePosition;
            assert useWithSkip == FullTextInclusion.SKIP;
            return skipPosition;
        }
        
        @Override
        public String toString() {
            return "NoSkip - " + includePosition + " " + includeTerms
                    + "\nSkip - " + skipPosition + " " + skipTerms;
        }
    }

    private static class ElementModifications extends Modifications {
        /**
         * A side that createElementModifications did not fill stays null, so getEntries may return
         * null.
         */
        private Collection<ElementEntry> includeEntries;
        private Collection<ElementEntry> skipEntries;

        @Override
        Collection<ElementEntry> getEntries(FullTextInclusion useWithSkip) {
            if (useWithSkip == FullTextInclusion.INCLUDE){
                return this.includeEntries;
            } else {
                assert(useWithSkip == FullTextInclusion.SKIP);
                return this.skipEntries;
            }
        }

        @Override
        int getPosition(FullTextInclusion arg0) {
            // Element entries carry no position, so both sides report 0.
            return 0;
        }
    }

    /**
     * update the indexValue, positions and positionMarks
     * @param indexValue
     * @param calledWithSkipNode only needed to update skipPosition* too
     */
    private void updateIndexValue(DomElement indexValue, boolean calledWithSkipNode) {
        // Identity comparison: a different element object resets both counters to 0. Example: the
        // first call for E starts at 0 and its terms advance position to 3. The next call for E
        // sees mark 0 != 3, so position becomes 4, leaving one empty position between the calls. A
        // call that adds nothing leaves mark equal to position, so no gap follows it.
        if (this.indexValue != indexValue) {
            this.position = 0;
            this.positionMark = position;
            this.skipPosition = 0;
            this.skipPositionMark = skipPosition;
            this.indexValue = indexValue;
        }
        if (this.positionMark != position) {
            this.position++;
            this.positionMark = position;
        }
        // Skip counters move only on calls that have a skip node.
        if (calledWithSkipNode) {
            if (this.skipPositionMark != skipPosition) {
                this.skipPosition++;
                this.skipPositionMark = skipPosition;
            }
        }
    }

    /**
     * Requires an analyzer implementing MinetraIndexWithPathsAnalyzer; any other analyzer fails with
     * an MinetraException here.
     */
    private ElementModifications createElementModifications(
            DomNode includeNode, DomNode skipNode, MinetraIndexIf indexDef,
            ChangeType changeType, boolean useWithNoSkip, boolean useWithSkip) {
        Analyzer analyzer0 = getAnalyzer(includeNode.getSession());
        // Only analyzers implementing the paths interface can produce element entries, and this
        // check runs before any tokenizing.
        if (!(analyzer0 instanceof MinetraIndexWithPathsAnalyzer)) {
            throw new MinetraException(1813, "Given analyzer is not an instance of IndexWithPathsAnalyzer");
        }
        MinetraIndexWithPathsAnalyzer minetraAnalyzer = (MinetraIndexWithPathsAnalyzer) analyzer0;
        ElementModifications mods = new ElementModifications();
        boolean add = changeType == ChangeType.ADD;

        // Without a skip node, the change is plain ADD or REMOVE. With one, the include pass uses
        // the phase matching the change, and the skip pass below uses the opposite phase. Any
        // change type other than ADD is treated as a removal.
        Operation operation = 
            skipNode == null 
            ? 
            add ? Operation.ADD : Operation.REMOVE
            :
            add ? Operation.ADD_DESCENDANT_ADD_PHASE : Operation.REMOVE_DESCENDANT_REMOVE_PHASE;

        if (useWithNoSkip) {
            Collection<ElementEntry> tokens = 
                minetraAnalyzer.tokensFromNode(null, includeNode, skipNode, indexDef, operation);
            mods.includeEntries = tokens;
        }
        // Skip entries are produced only when a skip node exists and the caller asked for them.
        if (skipNode != null && useWithSkip) {
            operation = 
                add ? Operation.ADD_DESCENDANT_REMOVE_PHASE : Operation.REMOVE_DESCENDANT_ADD_PHASE;
            Collection<ElementEntry> tokens = 
                minetraAnalyzer.tokensFromNode(null, includeNode, skipNode, indexDef, operation);
            mods.skipEntries = tokens;
        }
        return mods;
    }
    
    private TermModifications createTermModifications(
            DomNode includeNode, DomNode skipNode, MinetraIndexIf indexDef,
            ChangeType changeType, boolean useWithNoSkip, boolean useWithSkip) {
        MinetraAnalyzer minetraAnalyzer = (MinetraAnalyzer) getAnalyzer(includeNode.getSession());
        TermModifications mods = new TermModifications();
        boolean add = changeType == ChangeType.ADD;
        Operation operation = 
            skipNode == null 
            ? 
            add ? Operation.ADD : Operation.REMOVE
            :
            add ? Operation.ADD_DESCENDANT_ADD_PHASE : Operation.REMOVE_DESCENDANT_REMOVE_PHASE;

        boolean hasLegacyPositions = hasLegacyPositions();

        if (useWithNoSkip) {
            TokenStream ts = minetraAnalyzer.tokenStreamFromNode(null, includeNode, skipNode, indexDef, operation);

            // addTerms continues from the shared position and returns the next one. Storing it
            // back lets the next call for the same element continue from there.
            position = TermPositionUtil.addTerms(ts, mods.includeTerms, hasLegacyPositions, position, includeStartEndFlags());
        }
        // Set even when useWithNoSkip is false, in which case it reports the unchanged counter.
        mods.includePosition = position;

        if (skipNode != null && useWithSkip) {
            operation = 
                add ? Operation.ADD_DESCENDANT_REMOVE_PHASE : Operation.REMOVE_DESCENDANT_ADD_PHASE;
            TokenStream ts = minetraAnalyzer.tokenStreamFromNode(null, includeNode, skipNode, indexDef, operation);

            skipPosition = TermPositionUtil.addTerms(ts, mods.skipTerms, hasLegacyPositions, skipPosition, includeStartEndFlags());
            // mods.skipPosition starts at 0, so this stores the new skipPosition.
            mods.skipPosition += skipPosition; 
        }
        return mods;
    }
    
    TermModifications analyzeNode(DomNode includeNode, DomNode skipNode, 
            boolean useWithNoSkip, boolean useWithSkip) {
        // The legacy path ignores the useWith flags and the shared counters and builds both sides
        // from position 0. The token path continues the counters.
        if (hasLegacyPositions()) {
            return analyzeValues(includeNode, skipNode);
        } else {
            return analyzeTokens(includeNode, skipNode, useWithNoSkip, useWithSkip);
        }
    }
    
    /**
     * @param includeNode
     * @param skipNode
     * @return the modifications as created by analyzing each
     * string value of the node separately.
     */
    TermModifications analyzeValues(DomNode includeNode, DomNode skipNode) {
        // For indexes with legacy positions, we analyze all
        // the values of a node(+leaf node descendants) separately, and
        // assign increasing positions to the terms.
        TermModifications mods = new TermModifications();
        // Each value read from the cursor is tokenized separately, and its terms continue the
        // local position. readValue returns null once the node is exhausted.
        FullTextIndex.NodeCursor ref = new FullTextIndex.NodeCursor(includeNode);
        String value;
        boolean includeAttributes = includeAttributes();
        Session session = includeNode.getSession();
        int position = 0;
        while ((value = 
            FullTextIndex.readValue(includeNode, null, ref, includeAttributes)) != null) {
            position = addTerms(mods.includeTerms, value, session, position);
        }
        mods.includePosition = position;
        if (skipNode != null) {
            // Second pass with a fresh cursor over includeNode, this time passing skipNode, with
            // its own counter starting at 0.
            ref = new FullTextIndex.NodeCursor(includeNode);
            int position2 = 0;
            while ((value = 
                FullTextIndex.readValue(includeNode, skipNode, ref, includeAttributes)) != null) {
                position2 = addTerms(mods.skipTerms, value, session, position2);
            }
            mods.skipPosition = position2;
        }
        return mods;
    }

    TermModifications analyzeTokens(DomNode include, DomNode skip,
            boolean useWithNoSkip, boolean useWithSkip) {
        TermModifications mods = new TermModifications();

        if (useWithNoSkip) {
            // Starts from the shared counter and writes the result back, as
            // createTermModifications does.
            this.position = addNodeTerms(include, null, mods.includeTerms, position);
        }
        mods.includePosition = this.position;
        if (skip != null && useWithSkip) {
            this.skipPosition = addNodeTerms(include, skip, mods.skipTerms, this.skipPosition);
            mods.skipPosition = this.skipPosition;
        }
        return mods;
    }

    private int addNodeTerms(DomNode node, DomNode skip, List<TermWithPosition> mods, 
            int position) {
        FullTextIndex.NodeCursor ref;
        String value;
        Session session = node.getSession();
        // Text values are read first with attributes turned off. Attribute values, if enabled,
        // follow in a second pass with a fresh cursor.
        ref = new FullTextIndex.NodeCursor(node);
        while ((value = 
            FullTextIndex.readValue(node, skip, ref, false)) != null) {
            position = addTerms(mods, value, session, position);
        }
        if (includeAttributes()) {
            ref = new FullTextIndex.NodeCursor(node);
            while ((value = 
                FullTextIndex.readAttributeValue(node, skip, ref)) != null) {
                // The counter moves one step before each attribute value, leaving a gap between it
                // and the preceding terms.
                position++;
                position = addTerms(mods, value, session, position);
            }
        }
        return position;
    }
    
    TermModifications analyzeValue(String value, boolean withSkip, 
            Session session, DomElement indexValue, 
            boolean useWithNoSkip, boolean useWithSkip) {
        TermModifications mods = new TermModifications();
        // Same element bookkeeping as createModifications. Legacy indexes then restart at 0 for
        // this value, while others continue the shared counter.
        updateIndexValue(indexValue, withSkip);
        int position = hasLegacyPositions() ? 0 : this.position;
        if (useWithNoSkip) {
            position = addTerms(mods.includeTerms, value, session, position);
            this.position = position;
            mods.includePosition = position;
        }
        // Here withSkip takes the place of a non-null skip node. The skip side restarts or
        // continues independently of the include side.
        if (withSkip && useWithSkip) {
            position = hasLegacyPositions() ? 0 : this.skipPosition;
            position = addTerms(mods.skipTerms, value, session, position);
            this.skipPosition = position;
            mods.skipPosition = position;
        }
        return mods;
    }
    
    /**
     * Tokenizes value with the cached analyzer. Returns the position after the last term, as
     * computed by TermPositionUtil.forEachTerm from origPosition.
     */
    private int addTerms(final List<TermWithPosition> list, String value, Session session, int origPosition) {
        final boolean allowLeadingWildcards = allowLeadingWildcards();
        final boolean hasLegacyPositions = hasLegacyPositions();
        final boolean includeStartEndFlags = includeStartEndFlags();
        
        TokenStream ts = tokenStreamOf(value, session);
        return TermPositionUtil.forEachTerm(ts, 
                hasLegacyPositions, origPosition, new TermConsumer() {
            @Override
            public void accept(String term, int position, float weight,
                    boolean firstToken, boolean lastToken) {
                // Each term expands to the variants from termVariants, which receives the
                // leading-wildcard option. Every variant gets the same position.
                List<String> termList = FullTextIndex.termVariants(term, allowLeadingWildcards);
                for (String rotatedTerm : termList) {
                    TermWithPosition twp;
                    // The flags record whether the term was first or last in this value's token
                    // stream.
                    if (includeStartEndFlags) {
                        twp = new TermWithPosition(rotatedTerm, position, firstToken, lastToken);
                    } else {
                        twp = new TermWithPosition(rotatedTerm, position);
                    }
                    list.add(twp);
                }
            }
        });
    }

    /**
     * Converts a string into a token stream.
     * @param value
     * @param session
     * @return the token stream
     */
    private TokenStream tokenStreamOf(String value, Session session) {
        Reader reader = new StringReader(value);
        // The analyzer receives a null field name, so it cannot tailor tokens per field.
        return getAnalyzer(session).tokenStream(null, reader);
    }

}
