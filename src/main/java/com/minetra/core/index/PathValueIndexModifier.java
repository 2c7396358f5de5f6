/*
 * Turns a walk over a changed document into postings for a path-based value index. The constructor
 * resolves the index definition into a tree of PathSpec steps, numbers their value slots and
 * registers the root match. Then startDocument, the visit methods, endElement and endDocument run
 * in document order; each visited element pushes a level that its endElement pops, so the calls
 * must nest. Every node visit tries the pending Match list against the node, and each match either
 * registers deeper matches or emits a value. Single-value paths post at once through addPosting,
 * while multi-value paths collect IndexEntry trees that finishLevel turns into
 * CompositePostingImpl trees when their level closes.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.index.FTSpecBase.Modifications;
import com.minetra.core.index.FTSpecBase.Modifications.FullTextInclusion;
import com.minetra.core.index.MinetraIndex.ChangeType;
import com.minetra.core.index.external.CompositePostingImpl;
import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.core.index.external.SingleValuePosting;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNameBaseUserNode;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.kernel.Session;
import com.minetra.dom.namebase.Namebase;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A class that converts path changes to information needed for updating indexes based on paths.
 */
abstract class PathValueIndexModifier extends ElementIndexModifier {
    /**
     * Selects which entries buildComposite may use: CANNOT_USE leaves out entries reached in
     * DESCENDANT direction, while NEEDED admits entries of every direction, as
     * isModificationAllowed shows.
     */
    private enum RequireDescendant {CANNOT_USE, NEEDED}

    private final PathValueIndexBase indexDef;
    /**
     * True when the index is externally optimizable; it switches finishLevel to removing the
     * stored slot directly and changes the flags from getTokenizeFlags.
     */
    private final boolean tokenized;
    /**
     * Node where the modification is rooted; tokenizeNode hands it over as the node to skip unless
     * the direction is DESCENDANT.
     */
    private final DomNode topNode;
    /**
     * Every PathSpec the factory created, kept so setNameBase can refresh all their name codes.
     */
    private final PathSpec[] pathSpecs;
    /**
     * Position of the single full-text spec in rootSpec.collectSpecs(), or -1 when the path has no
     * full-text field; compared with PathSpec.valueIndex to spot the full-text slot.
     */
    private final int ftiIndex;
    /**
     * Sized to the number of value slots; that count is what each CompositePostingImpl receives
     * from it.
     */
    private final IndexEntry[] entriesByValue;
    /**
     * One key slot per value leaf; keyValueList is a fixed-size list view backed by this array, so
     * a write to keyValues[0] is seen through keyValueList.get(0).
     */
    private final Object[] keyValues;
    private final List<Object> keyValueList;
    /**
     * Metadata name whose values are deferred: processMetadataChild skips it and
     * emitMetadataMatches emits it at endElement; null turns the deferral off.
     */
    private final String metadataKey;
    /**
     * Namebase that the cached uri and local codes in pathSpecs were computed against.
     */
    private Namebase nameBase;
    /**
     * Head of the linked list of live matches; new matches are prepended and endElement cuts the
     * list back to the head saved by the enclosing level.
     */
    private Match currentMatch;
    /**
     * Stack of open elements, each Level remembering the head of the match list at the time it was
     * pushed.
     */
    private Level currentLevel;
    /**
     * Set by emitValue as soon as any value is reached, even when acceptNode then rejects the
     * node; gates isSkippable and isUpdatable.
     */
    private boolean valueTouched;
    /**
     * Reset by each visitNode; set when a pending descendant step, or a step registered by
     * descendMatch, could still match an attribute (this flag) or an element (elementMatched).
     */
    private boolean attributeMatched;
    private boolean elementMatched;
    /**
     * Flag from the last visitDirectedElement; an ADD of a library child leaves out the old-text
     * removal in handleFullText and the creation-mode removal in finishLevel.
     */
    private boolean libraryChildUpdate;
    /**
     * Position of the last full-text term found by recordPosition while building a composite;
     * passed with the composite's posting.
     */
    private int lastPosition;
    /**
     * Lazily cached result of indexDef.isEnabled(); null until isMergeable is first called.
     */
    private Boolean mergeable;

    /**
     * Builds a modifier with no index under construction.
     */
    PathValueIndexModifier(DomNode top, MinetraIndex.ChangeType add, PathValueIndexBase index,
                           Map.Entry<String, String> metadataEntry) {
        this(top, add, index, metadataEntry, null);
    }

    PathValueIndexModifier(DomNode top, MinetraIndex.ChangeType add, PathValueIndexBase index,
                           Map.Entry<String, String> metadataEntry, MinetraIndexInConstruction iic) {
        super(add, null, iic);
        indexDef = index;
        tokenized = index.isExternalOptimizable();
        topNode = top;
        // The factory records every spec it creates, so pathSpecs holds the whole resolved tree
        // and not just the root returned below.
        ArrayList<PathSpec> list = Lists.newArrayList();
        PathNodeFactory<PathSpec> factory = new PathNodeFactory<PathSpec>() {
            @Override
            public PathSpec create(boolean descendant, boolean selfAxis, boolean attribute, boolean metadata,
                       PathSpec firstChildValue, PathSpec nextSiblingValue, PathSpec firstChildStep, PathSpec nextSiblingStep,
                       int type, String uri, String localName, int cardinality,
                       FTSpecBase ftInfo) {
                PathSpec spec = new PathSpec(descendant, selfAxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep,
                                             type, uri, localName, cardinality, ftInfo);
                list.add(spec);
                return spec;
            }
        };
        PathSpec rootSpec = index.resolveFactory(factory);
        pathSpecs = list.toArray(new PathSpec[list.size()]);
        // Numbers the value leaves; e.g. a root whose value children are the leaves a and b gives
        // a.valueIndex 0, b.valueIndex 1, root.childCount 2 and a count of 2, so both arrays get
        // two slots.
        int valueCount = countValueSlots(rootSpec, 0);
        keyValues = new Object[valueCount];
        keyValueList = Arrays.asList(keyValues);
        entriesByValue = new IndexEntry[valueCount];
        // Stays -1 when no spec in the tree carries full text.
        int fi = -1;
        if (rootSpec.hasFullTextInSubtree()) {
            List<PathSpec> keySpecs = rootSpec.collectSpecs();
            for (int i = 0; i < keySpecs.size(); i++) {
                if (keySpecs.get(i).hasFullText()) {
                    // Only one full-text field is supported, so finding a second one fails the
                    // construction.
                    if (fi != -1) {
                        throw new UnsupportedOperationException(
                            "Full-text search in path indexes with multiple full-text fields not supported: " + rootSpec);
                    }
                    fi = i;
                }
            }
        }
        ftiIndex = fi;
        metadataKey = metadataEntry == null ? null : metadataEntry.getKey();
        // Registers the root match with a null spec, so the root spec and its step siblings are
        // the first candidates; pushLevel then makes that match the list of the outermost level.
        descendMatch(null, rootSpec, null, null, DirectionOfModification.ANCESTOR);
        pushLevel();
    }

    /**
     * True while the index is being created; it decides whether removals are posted at all and how
     * the tokenize flags are set.
     */
    abstract boolean isCreationMode();

    /**
     * Walks the value links (getFirstChild and getNextSibling, not the step links) depth first:
     * each leaf takes the next slot number as valueIndex, each child records its position among
     * its siblings, each inner node records its number of value children, and the result is count
     * plus the leaves below spec.
     */
    private int countValueSlots(PathSpec spec, int count) {
        int useCount = count;
        PathSpec child = spec.getFirstChild();
        if (child == null) {
            useCount++;
            spec.valueIndex = count;
        } else {
            int childCount = 0;
            for (; child != null; child = child.getNextSibling()) {
                child.siblingIndex = childCount++;
                useCount = countValueSlots(child, useCount);
            }
            spec.childCount = childCount;
        }
        return useCount;
    }

    abstract Session getSession();

    protected DomNode getTopNode() {
        return topNode;
    }


    /**
     * Opens a level whose match list is everything registered so far; visitNode treats the matches
     * added after the previous level as those of the parent node.
     */
    private void pushLevel() {
        currentLevel = new Level(currentMatch, currentLevel);
    }

    /**
     * Sink for one posting: the key structure, the element it belongs to, a text position and
     * whether it is added or removed.
     */
    abstract void addPosting(CompositePostingInternal posting, DomElement value, int position, ChangeType changeType);

    private void addToIndex(DomElement value, ChangeType action) {
        // For a single-value path slot 0 holds the parsed key when there is no full-text field;
        // otherwise the slot at ftiIndex holds the full-text Modifications.
        if (ftiIndex != -1) {
            handleFullText(value, action);
        } else {
            addPosting(new SingleValuePosting(keyValueList.get(0)), value, 0, action);
        }
    }

    /**
     * Replaces old text postings with new ones: for ADD the tokens computed without the modified
     * node (SKIP) are removed and those with it (INCLUDE) are added, for REMOVE the reverse; an
     * ADD of a library child leaves out the removal half.
     */
    private void handleFullText(DomElement value, ChangeType updateType) {
        Modifications mods = (Modifications) keyValueList.get(ftiIndex);
        if (updateType == ChangeType.ADD) {
            if (!libraryChildUpdate) {
                addFullTextPosting(value, ChangeType.REMOVE, mods, FullTextInclusion.SKIP);
            }
            addFullTextPosting(value, ChangeType.ADD, mods, FullTextInclusion.INCLUDE);
        } else {
            assert updateType == ChangeType.REMOVE;
            addFullTextPosting(value, ChangeType.REMOVE, mods, FullTextInclusion.INCLUDE);
            addFullTextPosting(value, ChangeType.ADD, mods, FullTextInclusion.SKIP);
        }
    }

    /**
     * Decides whether a top-level single value is posted: DESCENDANT values are, ANCESTOR values
     * only when the path has full text, and values of any other direction are not.
     */
    private boolean shouldDescend(DirectionOfModification direction, PathSpec path) {
        return direction == DirectionOfModification.DESCENDANT ||
            (direction == DirectionOfModification.ANCESTOR && hasFullText(path));
    }

    /**
     * Returns false only for a DESCENDANT entry under CANNOT_USE, so NEEDED lets every entry
     * through.
     */
    private static boolean isModificationAllowed(DirectionOfModification direction,
                                                 RequireDescendant requireDescendant) {
        boolean wasModified = direction == DirectionOfModification.DESCENDANT;
        boolean shouldIgnoreModifications = requireDescendant == RequireDescendant.CANNOT_USE;
        return !wasModified || !shouldIgnoreModifications;
    }

    /**
     * Full text counts here when the path carries full-text info and either that info has option
     * bit 20 set or the index is a multi-path index.
     */
    private boolean hasFullText(PathSpec path) {
        FTSpecBase fullTextInfo = path.getFullTextInfo();
        return fullTextInfo != null && (fullTextInfo.hasOptionBit20() || isTextIndex());
    }

    private boolean isTextIndex() {
        return indexDef.getType() == MinetraIndexIf.MULTI_PATH_INDEX;
    }

    /**
     * Removals are dropped outside creation mode and additions without terms are dropped; a
     * removal without terms goes out with a null posting. The position is the text length the
     * Modifications report for the same inclusion.
     */
    private void addFullTextPosting(DomElement value, ChangeType updateType, Modifications modifications,
                                    FullTextInclusion withSkip) {
        Collection<?> terms = modifications.getTokens(withSkip);
        int textLength = modifications.getPosition(withSkip);
        boolean removalDuringCreation = updateType == ChangeType.REMOVE && !isCreationMode();
        boolean haveTerms = terms != null && !terms.isEmpty();
        boolean emptyAddition = updateType == ChangeType.ADD && !haveTerms;
        if (removalDuringCreation || emptyAddition) {
            return;
        }
        // Reached only from addToIndex for a single-value path, whose one slot is the full-text
        // slot.
        assert this.ftiIndex == 0;
        CompositePostingInternal posting = haveTerms ? new PostingSimple(terms) : null;
        addPosting(posting, value, textLength, updateType);
    }

    @Override
    void startDocument(DomDocument document) {
        // Name codes are recomputed only when the namebase differs from the last one, so
        // consecutive documents sharing a namebase reuse them.
        Namebase namebase = document.getNameBase();
        if (nameBase == null || !nameBase.equals(namebase)) {
            setNameBase(namebase);
        }
    }

    protected void setNameBase(Namebase namebase) {
        for (PathSpec spec : pathSpecs) {
            spec.updateNameIds(namebase);
        }
        nameBase = namebase;
    }

    @Override
    int getAttributeCode(boolean attribute) {
        return 2;
    }

    @Override
    void visitElement(DomElement elem, int uricode, int localcode, boolean isParent) {
        // Plain element visits run with ANCESTOR direction.
        visitElement(elem, uricode, localcode, DirectionOfModification.ANCESTOR);
    }

    @Override
    boolean isSkippable() {
        // Both checks read flags from the last visitNode, so they describe the node just visited;
        // valueTouched stays set once any value was emitted.
        return valueTouched && isBranchUpdatable();
    }

    @Override
    boolean isUpdatable() {
        return valueTouched && isSubtreeVisible();
    }

    @Override
    void visitDirectedElement(DomElement elem, int uricode, int localcode, DirectionOfModification direction,
                              boolean libraryChildUpdate) {
        // Stored before the visit so handleFullText and finishLevel see the flag of this element.
        this.libraryChildUpdate = libraryChildUpdate;
        visitElement(elem, uricode, localcode, direction);
    }

    /**
     * Visits the element, then opens a level so the matches it registered become the parent
     * matches of its children.
     */
    private void visitElement(DomElement elem, int uricode, int localcode,
                              DirectionOfModification direction) {
        visitNode((DomNameBaseUserNode) elem, uricode, localcode, direction);
        pushLevel();
    }

    private void visitNode(DomNameBaseUserNode node, int uricode, int localcode, DirectionOfModification direction) {
        // The flags describe only this node, so they are cleared first; the loop start values are
        // read once, so matches that descendMatch prepends during the loops are not tried again on
        // this same node.
        attributeMatched = false;
        elementMatched = false;
        Level prevLevel = currentLevel.prev;
        // Matches added at the current level are tried as parents of the node,
        // older matches only through descendant steps.
        Match prevLevelMatch = prevLevel == null ? null : prevLevel.match;
        for (Match match = currentMatch; match != prevLevelMatch; match = match.prev) {
            visitMatch(match, true, node, uricode, localcode, direction);
        }
        for (Match match = prevLevelMatch; match != null; match = match.prev) {
            visitMatch(match, false, node, uricode, localcode, direction);
        }
    }

    /**
     * Tries each step that follows the match against the node; a null spec marks the start of a
     * value path, whose own step and its step siblings are the candidates. Descendant steps set
     * the matched flags even when they fail here, as they may still match deeper nodes.
     */
    private void visitMatch(Match oldmatch, boolean fromParent, DomNameBaseUserNode node, int uricode, int localcode,
                            DirectionOfModification direction) {
        PathSpec spec = oldmatch.spec;
        PathSpec path = oldmatch.path;
        for (PathSpec child = spec == null ? path : spec.getFirstChildStep();
             child != null; child = child.getNextSiblingStep()) {
            if (child.isDescendant()) {
                if (child.isAttribute()) {
                    attributeMatched = true;
                } else {
                    elementMatched = true;
                }
            }
            if (matchesChild(child, fromParent, node, uricode, localcode)) {
                processChild(child, path, node, oldmatch.entry, direction);
            }
        }
    }

    /**
     * Metadata steps never match a node here, as descendMatch and emitMetadataMatches handle them.
     * A self-axis step matches only as a descendant step on an element; other steps need to be
     * reached from the parent or be descendant steps, need the right node kind and a name match.
     */
    private boolean matchesChild(PathSpec child, boolean fromParent, DomNameBaseUserNode node, int uricode, int localcode) {
        if (child.isMetadata()) {
            return false;
        }
        if (child.isSelfAxis()) {
            return child.isDescendant() && node.getNodeType() == Node.ELEMENT_NODE;
        } else {
            return (fromParent || child.isDescendant()) &&
                node.getNodeType() == (child.isAttribute() ? Node.ATTRIBUTE_NODE : Node.ELEMENT_NODE) &&
                child.matchesName(uricode, localcode);
        }
    }

    /**
     * A step with no further steps ends the path and yields a value; otherwise it becomes a new
     * match that waits for deeper nodes.
     */
    private void processChild(PathSpec child, PathSpec path, DomNameBaseUserNode node, IndexEntry indexEntry,
                              DirectionOfModification direction) {
        if (child.getFirstChildStep() == null) {
            emitValue(child, path, node, indexEntry, direction);
        } else {
            descendMatch(child, path, node, indexEntry, direction);
        }
    }

    /**
     * Registers a new match for the spec and processes those child steps that apply to the same node.
     */
    private void descendMatch(PathSpec spec, PathSpec path, DomNameBaseUserNode node, IndexEntry indexEntry,
                              DirectionOfModification direction) {
        currentMatch = new Match(spec, path, indexEntry, currentMatch);
        for (PathSpec child = spec == null ? path : spec.getFirstChildStep();
             child != null; child = child.getNextSiblingStep()) {
            if (child.isMetadata()) {
                processMetadataChild(child, path, node, indexEntry, direction);
            } else if (child.isSelfAxis()) {
                if (child.isDescendant()) {
                    elementMatched = true;
                }
                processChild(child, path, node, indexEntry, direction);
            } else if (child.isAttribute()) {
                attributeMatched = true;
            } else {
                elementMatched = true;
            }
        }
    }

    /**
     * Metadata values come from the owner document, so they are emitted as soon as the step is
     * reached, except the metadataKey one, which emitMetadataMatches emits at endElement.
     */
    private void processMetadataChild(PathSpec spec, PathSpec path, DomNameBaseUserNode node, IndexEntry indexEntry,
                                      DirectionOfModification direction) {
        assert spec.getFirstChildStep() == null;
        assert path.getFirstChild() == null;
        assert indexEntry != null;
        if (metadataKey == null || !metadataKey.equals(spec.getLocalName())) {
            emitValue(spec, path, node, indexEntry, direction);
        }
    }

    /**
     * valueTouched is set before the acceptNode filter, which applies only to ANCESTOR visits.
     * Without an enclosing entry the node itself is the indexed element. A leaf value path yields
     * a key that is posted at once at top level or stored as a leaf IndexEntry inside a composite;
     * an inner value path creates an inner IndexEntry and a new match per value child, so those
     * children are matched from this node.
     */
    private void emitValue(PathSpec spec, PathSpec path, DomNameBaseUserNode node, IndexEntry indexEntry,
                           DirectionOfModification direction) {
        valueTouched = true;
        if (direction == DirectionOfModification.ANCESTOR && !acceptNode(node)) {
            return;
        }
        DomElement indexValue = indexEntry == null ? (DomElement) node : indexEntry.indexValue;
        if (path.getFirstChild() == null) {
            Object singleKey = extractKey(spec, path, node, direction, indexValue);
            // A null key, such as absent metadata, contributes no value.
            if (singleKey == null) {
                return;
            }
            if (indexEntry == null) {
                if (shouldDescend(direction, path)) {
                    // Slot 0 is what addToIndex reads through keyValueList when there is no
                    // full-text field.
                    keyValues[0] = singleKey;
                    addToIndex(indexValue, changeType);
                }
            } else {
                // The constructor links the new entry into its parent's slot, so the reference
                // need not be kept.
                new IndexEntry(indexValue, path, indexEntry, direction, singleKey);
            }
        } else {
            IndexEntry newIndexEntry = new IndexEntry(indexValue, path, indexEntry, direction, null);
            for (PathSpec child = path.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                descendMatch(null, child, node, newIndexEntry, direction);
            }
        }
    }

    /**
     * Hook for subclasses to reject nodes met in ANCESTOR direction; this default accepts every
     * node.
     */
    protected boolean acceptNode(DomNameBaseUserNode node) {
        return true;
    }

    /**
     * Metadata keys come from the owner document's metadata map, null when absent. Attributes give
     * their value; elements give their text from ValueIndex.getElementText, unless
     * hasFullText(path) holds, in which case the whole node is tokenized. A string on a path whose
     * own full-text flag is set is tokenized; otherwise it is parsed to the path's type.
     */
    private Object extractKey(PathSpec spec, PathSpec path, DomNameBaseUserNode node, DirectionOfModification direction,
                              DomElement indexValue) {
        String value;
        if (spec.isMetadata()) {
            DomDocument document = node.getOwnerDomDocument();
            Map<String, String> metadata = document.getMetadata();
            String key = spec.getLocalName();
            value = metadata.get(key);
            if (value == null) {
                return null;
            }
        } else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            value = node.getNodeValue();
        } else if (hasFullText(path)) {
            return tokenizeNode(path, node, direction, indexValue);
        } else {
            value = ValueIndex.getElementText((DomElement) node, indexDef);
        }
        if (path.hasFullText()) {
            return tokenizeString(path, value, direction, indexValue);
        }
        return ValueIndex.parseValue(value, path.getType(), indexDef);
    }

    private Object tokenizeNode(PathSpec spec, DomNode node, DirectionOfModification direction,
                                DomElement indexValue) {
        FTSpecBase ftSpec = spec.getFullTextInfo();
        DomNode skip = null;
        // Unless the direction is DESCENDANT, topNode is passed as the node to skip.
        if (direction != DirectionOfModification.DESCENDANT) {
            skip = topNode;
        }
        boolean[] tokenize = getTokenizeFlags();
        return ftSpec.tokenizeNode(node, skip, indexDef, changeType, indexValue, tokenize[0], tokenize[1]);
    }

    private Object tokenizeString(PathSpec spec, String value, DirectionOfModification direction,
                                  DomElement indexValue) {
        FTSpecBase ftSpec = spec.getFullTextInfo();
        boolean[] tokenize = getTokenizeFlags();
        return ftSpec.tokenizeValue(value, direction != DirectionOfModification.DESCENDANT,
                                     getSession(), indexValue, tokenize[0], tokenize[1]);
    }

    /**
     * Both flags are true for an index that is not optimizable. For an optimizable one,
     * creation-mode ADD gives true and false, creation-mode REMOVE gives false and true, and
     * outside creation mode either change gives true and false.
     */
    private boolean[] getTokenizeFlags() {
        boolean[] tokenize = new boolean[2];
        tokenize[0] = true;
        tokenize[1] = true;
        if (!tokenized) {
            return tokenize;
        }
        tokenize[0] = changeType == ChangeType.ADD || !isCreationMode();
        tokenize[1] = changeType == ChangeType.REMOVE && isCreationMode();
        return tokenize;
    }

    @Override
    boolean isBranchUpdatable() {
        return attributeMatched;
    }

    @Override
    boolean isSubtreeVisible() {
        return elementMatched;
    }

    @Override
    void visitAttribute(DomElement elem, int elemuricode, int elemlocalcode, DomAttr attr, int attruricode,
                        int attrlocalcode, DirectionOfModification direction) {
        // Attributes met in ANCESTOR direction are handled as DESCENDANT, so acceptNode is skipped
        // and top-level values are posted.
        DirectionOfModification useDirection =
            direction == DirectionOfModification.ANCESTOR ? DirectionOfModification.DESCENDANT : direction;
        visitNode((DomNameBaseUserNode) attr, attruricode, attrlocalcode, useDirection);
        // No level is pushed for an attribute, and this requires that it registered no match, i.e.
        // a step that matches an attribute must be the last step of its path.
        assert currentMatch == currentLevel.match;
    }

    @Override
    void endElement() {
        // Deferred metadata values are emitted first so their leaf entries exist before
        // finishLevel builds composites for this level.
        if (metadataKey != null) {
            emitMetadataMatches();
        }
        // Finishes the matches this element added, then drops them by restoring the list head
        // saved by the enclosing level.
        Level prevLevel = currentLevel.prev;
        finishLevel(prevLevel.match);
        currentLevel = prevLevel;
        currentMatch = currentLevel.match;
    }

    @Override
    void endDocument() {
        // Finishes every remaining match, including the root match registered by the constructor.
        finishLevel(null);
    }

    /**
     * For each match registered at the closing level, emits the metadataKey step with the match
     * entry's element as node and DESCENDANT direction. The do-while relies on each match having
     * at least one step, and such a step needs an enclosing entry.
     */
    private void emitMetadataMatches() {
        Match prevLevelMatch = currentLevel.prev.match;
        for (Match match = currentMatch; match != prevLevelMatch; match = match.prev) {
            PathSpec spec = match.spec;
            PathSpec path = match.path;
            PathSpec child = spec == null ? path : spec.getFirstChildStep();
            do {
                if (child.isMetadata() && metadataKey.equals(child.getLocalName())) {
                    assert child.getFirstChildStep() == null;
                    assert path.getFirstChild() == null;
                    IndexEntry indexEntry = match.entry;
                    DomNameBaseUserNode node = indexEntry.indexValue;
                    emitValue(child, path, node, indexEntry, DirectionOfModification.DESCENDANT);
                }
                child = child.getNextSiblingStep();
            } while (child != null);
        }
    }

    /**
     * Returns false only for a match that starts a value path (null spec) of a top-level entry not
     * yet seen in this pass, unless that entry is SIDEBRANCH while no metadataKey is set. An entry
     * with several value children has one match per child; e.g. two value children give two
     * matches sharing one entry, and the set keeps that to one posting.
     */
    private boolean checkEntry(Match match, Set<IndexEntry> inspectedEntries) {
        if (match.spec != null) {
            return true;
        }
        IndexEntry indexEntry = match.entry;
        if (indexEntry == null || indexEntry.parent != null) {
            return true;
        }
        if (inspectedEntries.contains(indexEntry)) {
            return true; // we have already checked the entry so no worries
        } else {
            inspectedEntries.add(indexEntry);
        }
        if (indexEntry.direction == DirectionOfModification.SIDEBRANCH && metadataKey == null) {
            return true;
        }
        return false;
    }

    /**
     * For each unfinished top-level entry at this level, removes the old state and then adds the
     * new state. For ADD the old state leaves out DESCENDANT entries and the modified node's text
     * while the new state uses all; REMOVE is the reverse.
     */
    private void finishLevel(Match prevLevelMatch) {
        Set<IndexEntry> inspectedEntries = Sets.newHashSet();
        for (Match match = currentMatch; match != prevLevelMatch; match = match.prev) {
            // we start by finding matches that are at CURRENT level and are UNSATISFIED
            if (!checkEntry(match, inspectedEntries)) {
                IndexEntry indexEntry = match.entry;
                // In creation mode the old state is removed, except when a library child is added,
                // as in handleFullText.
                boolean addingLibraryChild = libraryChildUpdate && changeType == ChangeType.ADD;
                if (this.isCreationMode() && !addingLibraryChild) {
                    if (tokenized) {
                        // With an optimizable index the stored value for the element's page and
                        // slot is removed at once, without building the old composite.
                        indexDef.removeValue(null, ElementIndexBase.pageAndSlotOf(indexEntry.indexValue));
                    } else {
                        RequireDescendant descendant;
                        FullTextInclusion inclusion;
                        if (changeType == ChangeType.ADD) {
                            descendant = RequireDescendant.CANNOT_USE;
                            inclusion = FullTextInclusion.SKIP;
                        } else {
                            descendant = RequireDescendant.NEEDED;
                            inclusion = FullTextInclusion.INCLUDE;
                        }
                        // Reset because recordPosition sets it only when it finds a full-text term
                        // with a position.
                        lastPosition = 0;
                        CompositePostingImpl compositeTree = buildComposite(indexEntry, inclusion, descendant);
                        if (compositeTree != null) {
                            addPosting(compositeTree, indexEntry.indexValue, lastPosition, ChangeType.REMOVE);
                        }
                    }
                }
                RequireDescendant descendant;
                FullTextInclusion inclusion;
                if (changeType == ChangeType.ADD) {
                    descendant = RequireDescendant.NEEDED;
                    inclusion = FullTextInclusion.INCLUDE;
                } else {
                    descendant = RequireDescendant.CANNOT_USE;
                    inclusion = FullTextInclusion.SKIP;
                }
                lastPosition = 0;
                CompositePostingImpl compositeTree = buildComposite(indexEntry, inclusion, descendant);
                if (compositeTree != null) {
                    addPosting(compositeTree, indexEntry.indexValue, lastPosition, ChangeType.ADD);
                }
            }
        }
    }

    /**
     * Frame of the explicit stack in buildComposite: a state of 0 or more is the next child slot
     * to visit, NEXT means the children are done and the next sibling is due, DONE means the frame
     * is popped next; complete tells whether the entry's value slots are all filled.
     */
    private static final class CompositeFrame {
        private static final int NEXT = -1;
        private static final int DONE = -2;
        private CompositePostingImpl composite;
        private final CompositePostingImpl parentComposite;
        private final IndexEntry entry;
        private int state;
        private boolean complete = true;

        private CompositeFrame(CompositePostingImpl composite, CompositePostingImpl parent, IndexEntry entry) {
            this.composite = composite;
            this.parentComposite = parent;
            this.entry = entry;
        }
    }

    /**
     * A composite is made only for an inner entry that the requireDescendant rule admits; leaves
     * and missing entries get a frame without one, and fillLeaves makes leaf composites later.
     */
    private CompositeFrame newFrame(CompositePostingImpl parent, CompositePostingImpl prevSibling, IndexEntry entry,
                                    RequireDescendant requireDescendant, AtomicReference<CompositePostingImpl> compositeTree) {
        CompositePostingImpl composite = null;
        if (entry != null && !entry.isLeaf() && isModificationAllowed(entry.direction, requireDescendant)) {
            composite = new CompositePostingImpl(parent, false, entry.path.valueIndex, ftiIndex,
                                                 entriesByValue.length, entry.path.siblingIndex);
            linkComposite(parent, prevSibling, entry, composite, compositeTree);
        }
        return new CompositeFrame(composite, parent, entry);
    }

    /**
     * Walks the entry tree depth first without recursion. Completeness is ANDed into the parent
     * over child slots, since every slot must be filled, and ORed along a sibling chain, since one
     * alternative per slot suffices: a sibling is pushed by a frame already set to DONE, whose
     * negative state picks the OR. An incomplete composite is removed from its parent; at the top,
     * or when no composite was made for the entry, the whole result becomes null.
     */
    private CompositePostingImpl buildComposite(
        IndexEntry entry, FullTextInclusion modifiedNodeUsage,
        RequireDescendant requireDescendant) {
        AtomicReference<CompositePostingImpl> compositeTree = new AtomicReference<CompositePostingImpl>();
        Deque<CompositeFrame> stack = Lists.newLinkedList();
        stack.push(newFrame(null, null, entry, requireDescendant, compositeTree));
        while (!stack.isEmpty()) {
            CompositeFrame se = stack.peek();
            if (se.state == CompositeFrame.DONE) {
                assert se.state == CompositeFrame.DONE;
                stack.pop();
                CompositeFrame pse = stack.peek();
                if (pse != null) {
                    if (pse.state >= 0) {
                        pse.complete &= se.complete;
                    } else {
                        pse.complete |= se.complete;
                    }
                }
            } else if (se.state >= 0) {
                // A child slot that no value filled makes its parent incomplete.
                if (se.entry == null) {
                    se.complete = false;
                    se.state = CompositeFrame.DONE;
                } else if (se.entry.isLeaf()) {
                    se.complete = fillLeaves(se.parentComposite, se.entry, modifiedNodeUsage, requireDescendant, compositeTree);
                    se.state = CompositeFrame.DONE;
                } else if (se.complete && se.entry.children != null && se.state < se.entry.children.length) {
                    stack.push(newFrame(se.composite, null, se.entry.children[se.state], requireDescendant, compositeTree));
                    se.state++;
                } else {
                    se.state = CompositeFrame.NEXT;
                    if (!se.complete) {
                        if (se.parentComposite != null && se.composite != null) {
                            se.composite = se.parentComposite.removeChild(se.composite, se.entry.path.siblingIndex);
                        } else {
                            compositeTree.set(null);
                        }
                    }
                }
            } else {
                assert se.state == CompositeFrame.NEXT;
                // Further entries for the same slot are pushed next, chained after this frame's
                // composite as its next sibling.
                if (se.entry.nextSibling != null) {
                    stack.push(newFrame(se.parentComposite, se.composite, se.entry.nextSibling, requireDescendant, compositeTree));
                }
                se.state = CompositeFrame.DONE;
            }
        }
        return compositeTree.get();
    }

    /**
     * Attaches a new composite as the tree root when there is no parent, after the previous
     * alternative when one exists, or else into the parent's slot for the entry.
     */
    private void linkComposite(CompositePostingImpl parent, CompositePostingImpl prevSibling,
                               IndexEntry entry, CompositePostingImpl composite, AtomicReference<CompositePostingImpl> compositeTree) {
        if (parent == null) {
            compositeTree.set(composite);
        } else if (prevSibling != null) {
            prevSibling.setNextSibling(composite);
        } else {
            parent.setChild(composite, entry.path.siblingIndex);
        }
    }

    /**
     * Puts every admitted value of the entry's sibling chain into one leaf composite, created for
     * the first admitted value. Returns false under a parent that has no child at the entry's
     * slot, e.g. when no value was admitted: children size 1 and siblingIndex 1 give 1 - 1 < 1, so
     * false; with no parent it returns true.
     */
    private boolean fillLeaves(CompositePostingImpl parent, IndexEntry entry,
                               FullTextInclusion modifiedNodeUsage,
                               RequireDescendant requireDescendant,
                               AtomicReference<CompositePostingImpl> compositeTree) {
        CompositePostingImpl prevSibling = null;
        for (IndexEntry entryLeaf = entry; entryLeaf != null; entryLeaf = entryLeaf.nextSibling) {
            if (!isModificationAllowed(entryLeaf.direction, requireDescendant)) {
                continue;
            }
            CompositePostingImpl leaf = prevSibling;
            if (prevSibling == null) {
                leaf = new CompositePostingImpl(parent, entryLeaf.isLeaf(), entryLeaf.path.valueIndex, ftiIndex,
                                                entriesByValue.length, entryLeaf.path.siblingIndex);
                linkComposite(parent, null, entryLeaf, leaf, compositeTree);
                prevSibling = leaf;
            }
            // The full-text slot holds Modifications, of which only the tokens for the requested
            // inclusion are added; other slots add their single key.
            if (entryLeaf.path.valueIndex == ftiIndex) {
                leaf.addValues(((Modifications) entryLeaf.indexKey).getTokens(modifiedNodeUsage));
            } else {
                leaf.addValue(entryLeaf.indexKey);
            }
            if (entryLeaf.path.valueIndex == ftiIndex) {
                recordPosition(parent, entryLeaf.path.siblingIndex);
            }
        }
        if (parent != null) {
            if (parent.getChildren() == null) {
                return false;
            }
            if (parent.getChildren().size() - 1 < entry.path.siblingIndex) {
                // the composite has no child for this entry
                return false;
            }
        }
        return true;
    }

    /**
     * Remembers the position of the last full-text term of the given child of the parent.
     */
    private void recordPosition(CompositePostingImpl parent, int i) {
        // Only a last value that is a TermWithPosition changes lastPosition; an empty value list
        // or a missing parent leaves it as it was.
        if (parent == null) {
            return;
        }
        List<CompositePostingImpl> children = parent.getChildren();
        CompositePostingImpl leaf = children.get(i);
        List<?> values = leaf.getValues();
        int lastIndex = values.size() - 1;
        if (lastIndex > -1) {
            Object lastValue = values.get(lastIndex);
            if (lastValue instanceof TermWithPosition) {
                TermWithPosition pt = (TermWithPosition) lastValue;
                lastPosition = pt.getActualPosition();
            }
        }
    }

    @Override
    public String toString() {
        return String.format("Modifier of [%s]", indexDef.toString());
    }

    @Override
    public boolean isMergeable() {
        // The first call fixes the answer; later calls return the cached value.
        if (mergeable == null) {
            mergeable = indexDef.isEnabled();
        }
        return mergeable;
    }

    @Override
    public ElementResolver getInfo() {
        return indexDef.getElementResolver();
    }

    /**
     * Step of a resolved path, holding the name codes for the current namebase and the slot
     * numbers set by countValueSlots.
     */
    protected static final class PathSpec extends PathNode<PathSpec> {
        private int uriCode;
        private int localCode;
        /**
         * Slot of a value leaf; childCount is the number of value children and siblingIndex the
         * position among the parent's value children.
         */
        private int valueIndex;
        private int childCount;
        private int siblingIndex;

        private PathSpec(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata,
                         PathSpec firstChildValue, PathSpec nextSiblingValue, PathSpec firstChildStep, PathSpec nextSiblingStep,
                         int type, String uri, String localname, int cardinality, FTSpecBase ftSpec) {
            super(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep,
                  nextSiblingStep, type, uri, localname, cardinality, ftSpec);
        }

        @Override
        PathSpec asSelf() {
            return this;
        }

        /**
         * Metadata and self-axis steps match no names, so their codes are left as they are.
         */
        void updateNameIds(Namebase namebase) {
            if (isMetadata() || isSelfAxis()) {
                return;
            }
            uriCode = namebase.get(getUri());
            localCode = namebase.get(getLocalName());
        }

        /**
         * A local code of -1 matches any name whatever the uri; otherwise both the uri and local
         * codes must equal the node's.
         */
        boolean matchesName(int uri, int local) {
            assert !isMetadata();
            assert !isSelfAxis();
            return localCode == -1 || (local == localCode && uri == uriCode);
        }
    }

    /**
     * Immutable link of the match list: spec is the step whose following steps are tried next, or
     * null when the match starts the value path held in path; entry receives the values found, and
     * is null for matches outside any entry.
     */
    protected static final class Match {
        private final PathSpec spec;
        private final PathSpec path;
        private final IndexEntry entry;
        private final Match prev;

        Match(PathSpec spec, PathSpec path, IndexEntry indexEntry, Match prev) {
            this.spec = spec;
            this.path = path;
            this.entry = indexEntry;
            this.prev = prev;
        }

        @Override
        public String toString() {
            return spec + "\n" + entry;
        }
    }

    /**
     * Node of the value tree built for one indexed element: inner entries have one slot per value
     * child, and leaves carry the key. Each slot holds a chain linked through nextSibling, one
     * entry per value matched for that slot.
     */
    private static final class IndexEntry {
        private final DomElement indexValue;
        private final PathSpec path;
        private final IndexEntry parent;
        private final DirectionOfModification direction;
        private final Object indexKey;
        private final IndexEntry[] children;
        private IndexEntry nextSibling;

        private IndexEntry(DomElement indexValue, PathSpec path, IndexEntry parent, DirectionOfModification direction,
                           Object indexKey) {
            assert path != null;
            this.indexValue = indexValue;
            this.path = path;
            this.parent = parent;
            this.direction = direction;
            this.indexKey = indexKey;
            int numValueChildren = path.childCount;
            if (numValueChildren == 0) {
                children = null;
            } else {
                children = new IndexEntry[numValueChildren];
            }
            // A new entry is put into its parent's slot, or appended after the last entry already
            // chained there, so chains keep the order of matching.
            if (parent == null) {
                this.nextSibling = null;
            } else {
                int childNumber = path.siblingIndex;
                final IndexEntry[] parentChildren = parent.children;
                IndexEntry sibling = parentChildren[childNumber];
                if (sibling != null) {
                    while (sibling.nextSibling != null) {
                        sibling = sibling.nextSibling;
                    }
                    sibling.nextSibling = this;
                } else {
                    parentChildren[childNumber] = this;
                }
            }
        }

        /**
         * An entry is a leaf exactly when it holds a key; inner entries are built with a null key.
         */
        private boolean isLeaf() {
            return indexKey != null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (children != null) {
                for (int i = 0; i < children.length; i++)
                    sb.append("\t" + i + "\t" + children[i]);
            }
            sb.append("\n");

            return ("Index key: " + indexKey + " - Direction: " + direction + " -- Children 1st: " +
                sb);
        }

        /**
        A direct conversion of the index entry into xml.
         */
        public String toDocumentString() {
            // Renders the tree into a temporary document of the element's session; an entry
            // without an element gives an empty string.
            if (indexValue != null) {
                DomDocument doc = indexValue.getSession().createTemporaryDocument();
                DomNode root = toXml(doc);
                if (root != null) {
                    doc.appendChild(root);
                }
                return doc.toString();
            } else
                return "";
        }

        public DomNode toXml(DomDocument doc) {
            DomElement indexEntry = doc.createElement("indexEntry");
            if (indexValue != null) {
                indexEntry.setAttribute("elementName", indexValue.getNodeName());
            }
            if (indexKey != null) {
                indexEntry.setAttribute("key", indexKey.toString());
            }
            if (path != null) {
                indexEntry.setAttribute("path", path.toString());
            }

            if (children != null) {
                for (IndexEntry child : children) {
                    if (child != null) {
                        indexEntry.appendChild(child.toXml(doc));
                    } else {
                        // Empty slots appear as null elements so the slot positions stay visible.
                        indexEntry.appendChild(doc.createElement("null"));
                    }

                }
            }
            return indexEntry;
        }
    }

    /**
     * One open element: match is the list head right after the element was visited, prev the
     * enclosing level.
     */
    private static final class Level {
        private final Match match;
        private final Level prev;

        private Level(Match match, Level prev) {
            this.match = match;
            this.prev = prev;
        }
    }
}
