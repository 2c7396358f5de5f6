/*
 * Turns a walk over a document into path-value index updates. A tree of ValueSpec path steps is
 * matched against elements and attributes as they are entered and left, and the values that match
 * become keys. Matches form a linked stack (Match) split into per-element frames (Level2):
 * enterElement and updateElement each push a frame, and endElement pops one. Single-value keys are
 * posted at once through addPosting. Composite keys gather their parts in an IndexEntry tree,
 * which removeEntries turns into a CompositePostingImpl tree when the element that started it
 * closes. Subclasses supply the session, the posting sink and the isCreating flag.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.index.external.CompositePostingImpl;
import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.core.index.external.SingleValuePosting;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomNameBaseUserNode;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.Namebase;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maintains a PathValueIndex. Supports updates and full text searches.
 */
abstract class PathValueIndexModifier extends ElementIndexModifier {

    /**
     * CANNOT_USE makes buildComposite leave out entries recorded with direction DESCENDANT; NEEDED
     * keeps every entry, as decided by isModificationAllowed.
     */
    private static enum RequireDescendant {
        CANNOT_USE, NEEDED
    }

    private final MultiPathIndexInternal index;
    private final boolean fullTextIndex;
    private final DomNode topNode;
    /**
     * Root of the posting tree being built by buildComposite; removeEntries sets it to null before
     * and after each build.
     */
    private CompositePostingImpl rootPosting;
    /**
     * Top of the linked stack of active matches; each Match points to the one pushed before it.
     */
    private Match currentMatch;
    /**
     * Frame stack with one frame per open element plus a base frame from the constructor; each
     * frame stores currentMatch as it was when pushed, which marks where that element's matches
     * end.
     */
    private Level2 currentLevel;
    /**
     * Set by modifyEntry once any key part was found; updatesAncestors and updatesDescendants
     * report false until then.
     */
    private boolean modified;
    /**
     * Both flags are cleared at the start of every modifyNode and set when a pending step could
     * still match an attribute or an element; they feed updatesSiblings and isStructural.
     */
    private boolean attributeSeen;
    private boolean elementSeen;
    private final ValueSpec[] specs;
    // Key of the metadata entry that triggered this update, or null
    private final String metadataKey;
    /**
     * Last libchld flag passed to updateElement; when set, an ADD skips the removal of old
     * full-text terms and the removal phase in removeEntries.
     */
    private boolean libraryChildUpdate;

    /**
     * Position of the full-text part in the key, or -1 when the key has none; set once in the
     * constructor.
     */
    private final int ftiIndex;
    /**
     * Only its length, the number of key values, is read, as a size passed to each
     * CompositePostingImpl.
     */
    private final IndexEntry entriesByValue[];
    /**
     * One slot per leaf value spec, numbered by assignValueIndexes; single-value keys are written
     * to slot 0.
     */
    private final Object[] values;
    /**
     * Fixed-size list view backed by values, so writes to the array are seen through it.
     */
    private final List<Object> valueList;
    /**
     * Namebase the specs' name codes were last resolved against; null until the first
     * startDocument.
     */
    private Namebase nameBase;

    // Cache of results of previous calls to isMergeable()
    private Boolean cachedFlag;

    /**
     * Creates a new modifier for a PathValueIndex.
     * @param top the context node for this index operation. Usually,
     * but not necessarily, the document.
     * @param index the index.
     * @param metadataEntry if non-null, the entry (metadata key and value) of the
     * metadata entry that triggered this index update.
     */
    PathValueIndexModifier(DomNode top, MinetraIndex.ChangeType add, MultiPathIndexInternal index,
                           Map.Entry<String, String> metadataEntry) {
        super(add);
        this.index = index;
        this.fullTextIndex = index.isExternallyOptimized();
        this.topNode = top;
        // The factory adds every spec that createSpecs creates to this list, so specs holds the
        // whole tree for startDocument to resolve.
        List<ValueSpec> list = Lists.newArrayList();
        PathSpecFactory<ValueSpec> factory = new PathSpecFactory<ValueSpec>() {
            @Override
            public ValueSpec create(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata, ValueSpec firstChildValue, ValueSpec nextSiblingValue, ValueSpec firstChildStep, ValueSpec nextSiblingStep, int type, String uri, String localname, int cardinality, FTSpecBase ftInfo) {
                ValueSpec spec = new ValueSpec(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep, type, uri, localname, cardinality, ftInfo);
                list.add(spec);
                return spec;
            }
        };
        ValueSpec rootSpec = index.createSpecs(factory);
        specs = list.toArray(new ValueSpec[list.size()]);
        // Numbers the leaf value specs from 0; the count returned sizes values and entriesByValue.
        int valueCount = assignValueIndexes(rootSpec, 0);
        values = new Object[valueCount];
        valueList = Arrays.asList(values);
        entriesByValue = new IndexEntry[valueCount];

        // A full-text single-value key uses position 0. For composite keys the full-text field's
        // position is used; ftiIndex stays -1 without one, and more than one is rejected.
        int fullTextIndexPos = -1;
        if (rootSpec.isCompositeKey()) {
            List<ValueSpec> keySpecs = rootSpec.getKeySpecs();
            for (int i = 0; i < keySpecs.size(); i++) {
                if (keySpecs.get(i).isFullText()) {
                    if (fullTextIndexPos != -1) {
                        throw new UnsupportedOperationException("Full-text search in path indexes with multiple full-text fields not supported: " + rootSpec);
                    }
                    fullTextIndexPos = i;
                }
            }
        } else if (rootSpec.isFullText()) {
            fullTextIndexPos = 0;
        }
        ftiIndex = fullTextIndexPos;
        // Only the key is kept; it selects which metadata steps modifyNonMetadata defers and
        // applyMetadataKeys later applies.
        metadataKey = metadataEntry == null ? null : metadataEntry.getKey();
        // Seeds the match stack with a root match that has no step spec and no entry, so
        // root-level steps are tried against the top node's children. pushLevel then frames it
        // with a null previous frame, which makes every first-level match count as coming from the
        // parent.
        descendMatch(null, rootSpec, null, null, ElementIndexModifier.DirectionOfModification.ANCESTOR);
        pushLevel();
    }

    /**
     * Full-text removals in applyFullText and the removal phase of removeEntries run only when
     * this returns true, and tokenizeFlags also depend on it.
     */
    abstract boolean isCreating();

    /**
     * Walks the value children depth-first: each leaf spec takes the next free valueIndex, each
     * inner spec records its child count, and each child gets its position as childIndex. For a
     * root with children a and b, where b has children c and d, a gets 0, c gets 1 and d gets 2;
     * the count returned is 3, and both root and b have a valueChildCount of 2.
     */
    private int assignValueIndexes(ValueSpec spec, int count) {
        ValueSpec child = spec.getFirstChildValue();
        if (child == null) {
            spec.valueIndex = count++;
        } else {
            int childCount = 0;
            while (child != null) {
                child.childIndex = childCount++;
                count = assignValueIndexes(child, count);
                child = child.getNextSiblingValue();
            }
            spec.valueChildCount = childCount;
        }
        return count;
    }

    /**
     * Supplies the session passed to full-text tokenizing of string values in computeTextKey.
     */
    abstract Session getSession();

    /**
     * Pushes a new level that remembers the current match.
     */
    private void pushLevel() {
        currentLevel = new Level2(currentMatch, currentLevel);
    }

    /**
     * Makes an index modification.
     * @param posting the posting to be added or removed.
     * @param value the index value.
     */
    abstract void addPosting(CompositePostingInternal posting, DomElement value, int textLength, MinetraIndex.ChangeType action);

    /**
     * Posts a single-value key: a full-text key reads the Modifications object stored at slot
     * ftiIndex; any other key wraps slot 0 in a SingleValuePosting with a text length of 0.
     */
    private void modifyValue(DomElement value, MinetraIndex.ChangeType action) {
        if (ftiIndex != -1) {
            modifyFullText(value, action);
        } else {
            addPosting(new SingleValuePosting(valueList.get(0)), value, 0, action);
        }
    }

    /**
     * Each update posts an old and a new term set. ADD removes the SKIP terms, unless a library
     * child is being added, and then adds the INCLUDE terms; REMOVE removes the INCLUDE terms and
     * then adds the SKIP terms.
     */
    private void modifyFullText(DomElement value, MinetraIndex.ChangeType updateType) {
        FTSpecBase.Modifications mods = (FTSpecBase.Modifications) valueList.get(ftiIndex);
        if (updateType == MinetraIndex.ChangeType.ADD) {
            if (!libraryChildUpdate) {
                applyFullText(value, MinetraIndex.ChangeType.REMOVE, mods, FTSpecBase.Modifications.FullTextInclusion.SKIP);
            }
            applyFullText(value, MinetraIndex.ChangeType.ADD, mods, FTSpecBase.Modifications.FullTextInclusion.INCLUDE);
        } else {
            assert updateType == MinetraIndex.ChangeType.REMOVE;
            applyFullText(value, MinetraIndex.ChangeType.REMOVE, mods, FTSpecBase.Modifications.FullTextInclusion.INCLUDE);
            applyFullText(value, MinetraIndex.ChangeType.ADD, mods, FTSpecBase.Modifications.FullTextInclusion.SKIP);
        }
    }

    /**
     * Descendant-direction changes always post single-value keys; ancestor-direction ones only
     * when the path has a full-text match; any other direction never.
     */
    private boolean needsPathCheck(ElementIndexModifier.DirectionOfModification direction, ValueSpec path) {
        return direction == ElementIndexModifier.DirectionOfModification.DESCENDANT || (direction == ElementIndexModifier.DirectionOfModification.ANCESTOR && hasFullTextMatch(path));
    }

    /**
     * Rejects only a DESCENDANT entry under CANNOT_USE; every other pairing is allowed.
     */
    private static boolean isModificationAllowed(ElementIndexModifier.DirectionOfModification direction, RequireDescendant requireDescendant) {
        boolean wasModified = direction == ElementIndexModifier.DirectionOfModification.DESCENDANT;
        boolean shouldIgnoreModifications = requireDescendant == RequireDescendant.CANNOT_USE;
        return !(wasModified && shouldIgnoreModifications);
    }

    /**
     * Full-text handling applies when the path has a full-text spec that is stemmed, or when the
     * index type is 11.
     */
    private boolean hasFullTextMatch(ValueSpec path) {
        FTSpecBase fullTextInfo = path.getFullTextSpec();
        return fullTextInfo != null && (fullTextInfo.isStemmed() || isMultiPathIndex());
    }

    private boolean isMultiPathIndex() {
        return index.getType() == 11;
    }

    /**
     * Removals are dropped when isCreating is false, and additions are dropped when there are no
     * terms. Otherwise a removal without terms posts a null posting carrying only the text length.
     * The assert holds because only single-value keys reach here, and for them the full-text slot
     * is 0.
     */
    private void applyFullText(DomElement value, MinetraIndex.ChangeType updateType, FTSpecBase.Modifications modifications, FTSpecBase.Modifications.FullTextInclusion withSkip) {
        Collection<?> terms = modifications.getTerms(withSkip);
        int textLength = modifications.getTextLength(withSkip);
        boolean removalDuringCreation = updateType == MinetraIndex.ChangeType.REMOVE && !isCreating();
        boolean haveTerms = terms != null && !terms.isEmpty();
        boolean emptyAddition = updateType == MinetraIndex.ChangeType.ADD && !haveTerms;
        if (removalDuringCreation || emptyAddition) {
            // (Almost) always skip
        } else {
            assert ftiIndex == 0;
            CompositePostingInternal posting;
            if (haveTerms) {
                posting = new PostingSimple(terms);
            } else {
                posting = null;
            }
            addPosting(posting, value, textLength, updateType);
        }
    }

    @Override
    void startDocument(DomDocument document) {
        // Name codes are re-resolved only when the document's namebase differs from the last one,
        // so documents sharing a namebase reuse the codes.
        Namebase namebase = document.getNamebase();
        if (nameBase == null || !nameBase.equals(namebase)) {
            for (ValueSpec spec : specs) {
                spec.resolveNames(namebase);
            }
            nameBase = namebase;
        }
    }

    @Override
    int getAttributeCode(boolean attribute) {
        return 2;
    }

    /**
     * Entering an element is handled as an ANCESTOR-direction change: the element's matches are
     * collected and a new frame is pushed.
     */
    @Override
    void enterElement(DomElement elem, int uricode, int localcode, boolean isParent) {
        modifyElement(elem, uricode, localcode, ElementIndexModifier.DirectionOfModification.ANCESTOR);
    }

    /**
     * Both report only after a key part was found: ancestors when an attribute step is still
     * pending, descendants when an element step is.
     */
    @Override
    boolean updatesAncestors() {
        return modified && updatesSiblings();
    }

    @Override
    boolean updatesDescendants() {
        return modified && isStructural();
    }

    /**
     * Works like enterElement but uses the caller's direction, and records the library-child flag
     * later read by modifyFullText and removeEntries.
     */
    @Override
    void updateElement(DomElement elem, int uricode, int localcode, ElementIndexModifier.DirectionOfModification direction, boolean libchld) {
        libraryChildUpdate = libchld;
        modifyElement(elem, uricode, localcode, direction);
    }

    /**
     * The frame is pushed after matching, so it marks the end of the matches this element added
     * and endElement can drop exactly those.
     */
    private void modifyElement(DomElement elem, int uricode, int localcode, ElementIndexModifier.DirectionOfModification direction) {
        modifyNode(elem, uricode, localcode, direction);
        pushLevel();
    }

    /**
     * Matches added while the parent was entered may match this node by child or descendant steps.
     * Older matches belong to further ancestors and may match only by descendant steps. Before the
     * first frame closes, every match counts as coming from the parent.
     */
    private void modifyNode(DomNameBaseUserNode node, int uricode, int localcode, ElementIndexModifier.DirectionOfModification direction) {
        attributeSeen = false;
        elementSeen = false;
        Level2 prevLevel = currentLevel.prev;
        Match prevLevelMatch = prevLevel == null ? null : prevLevel.match;
        for (Match match = currentMatch; match != prevLevelMatch; match = match.prev) {
            modifyMatch(match, true, node, uricode, localcode, direction);
        }
        for (Match match = prevLevelMatch; match != null; match = match.prev) {
            modifyMatch(match, false, node, uricode, localcode, direction);
        }
    }

    /**
     * Tries each step that follows this match against the node; a match with no spec starts from
     * the path itself. Any descendant step sets a seen flag even when it does not match, since it
     * may still match deeper nodes.
     */
    private void modifyMatch(Match oldmatch, boolean fromParent, DomNameBaseUserNode node, int uricode, int localcode, ElementIndexModifier.DirectionOfModification direction) {
        ValueSpec spec = oldmatch.spec;
        ValueSpec path = oldmatch.path;
        ValueSpec child = spec == null ? path : spec.getFirstChildStep();
        for (; child != null; child = child.getNextSiblingStep()) {
            if (child.isDescendant()) {
                if (child.isAttribute()) {
                    attributeSeen = true;
                } else {
                    elementSeen = true;
                }
            }
            if (matchesChild(child, fromParent, node, uricode, localcode)) {
                dispatchChild(child, path, node, oldmatch.indexEntry, direction);
            }
        }
    }

    /**
     * Metadata steps never match nodes; they are applied by descendMatch and applyMetadataKeys
     * instead. A self-axis step matches any element, but only if it is also a descendant step.
     */
    private boolean matchesChild(ValueSpec child, boolean fromParent, DomNameBaseUserNode node, int uricode, int localcode) {
        if (child.isMetadata()) {
            return false;
        }
        if (child.isSelfAxis()) {
            return child.isDescendant() && node.getNodeType() == 1;
        }
        // node types: 1 = element, 2 = attribute
        return (fromParent || child.isDescendant())
                && node.getNodeType() == (child.isAttribute() ? 2 : 1)
                && child.matches(uricode, localcode);
    }

    /**
     * A step with no further step completes the path, so its value is taken; otherwise a new match
     * is pushed to continue it.
     */
    private void dispatchChild(ValueSpec child, ValueSpec path, DomNameBaseUserNode node, IndexEntry indexEntry, ElementIndexModifier.DirectionOfModification direction) {
        if (child.getFirstChildStep() == null) {
            modifyEntry(child, path, node, indexEntry, direction);
        } else {
            descendMatch(child, path, node, indexEntry, direction);
        }
    }

    /**
     * Pushes a match for spec; when spec is null, the scan starts from path's own step chain.
     * Metadata steps are applied at once, self-axis steps are dispatched against the same node,
     * and the rest set a seen flag so later nodes are examined.
     */
    private void descendMatch(ValueSpec spec, ValueSpec path, DomNameBaseUserNode node, IndexEntry indexEntry, ElementIndexModifier.DirectionOfModification direction) {
        currentMatch = new Match(spec, path, indexEntry, currentMatch);
        for (ValueSpec child = spec == null ? path : spec.getFirstChildStep(); child != null; child = child.getNextSiblingStep()) {
            if (child.isMetadata()) {
                modifyNonMetadata(child, path, node, indexEntry, direction);
            } else if (child.isSelfAxis()) {
                if (child.isDescendant()) {
                    elementSeen = true;
                }
                dispatchChild(child, path, node, indexEntry, direction);
            } else {
                if (child.isAttribute()) {
                    attributeSeen = true;
                } else {
                    elementSeen = true;
                }
            }
        }
    }

    /**
     * Applies a metadata step at once unless its key is the one that triggered this update; that
     * one is applied at endElement by applyMetadataKeys with DESCENDANT direction.
     */
    private void modifyNonMetadata(ValueSpec spec, ValueSpec path, DomNameBaseUserNode node, IndexEntry indexEntry, ElementIndexModifier.DirectionOfModification direction) {
        assert spec.getFirstChildStep() == null;
        assert path.getFirstChildValue() == null;
        assert indexEntry != null;
        if (metadataKey == null || !metadataKey.equals(spec.getLocalName())) modifyEntry(spec, path, node, indexEntry, direction);
    }

    /**
     * A single-value key with no entry is posted right away; inside a composite key the part
     * becomes a leaf IndexEntry under its parent entry. A path with value children gets an inner
     * entry instead, and a match is pushed for each value child so its parts land beneath that
     * entry.
     */
    private void modifyEntry(ValueSpec spec, ValueSpec path, DomNameBaseUserNode node, IndexEntry indexEntry, ElementIndexModifier.DirectionOfModification direction) {
        modified = true;
        DomElement indexValue = indexEntry == null ? (DomElement) node : indexEntry.indexValue;
        if (path.getFirstChildValue() == null) {
            Object singleKey = computeKey(spec, path, node, direction, indexValue);
            // A null key, for instance metadata without that key, records nothing.
            if (singleKey == null) {
                return;
            }
            if (indexEntry == null) {
                if (needsPathCheck(direction, path)) {
                    values[0] = singleKey;
                    modifyValue(indexValue, changeType);
                }
            } else {
                // The constructor links the new entry into indexEntry's children, so the reference
                // need not be kept.
                new IndexEntry(indexValue, path, indexEntry, direction, singleKey);
            }
        } else {
            IndexEntry newIndexEntry = new IndexEntry(indexValue, path, indexEntry, direction, null);
            for (ValueSpec child = path.getFirstChildValue(); child != null; child = child.getNextSiblingValue()) {
                descendMatch(null, child, node, newIndexEntry, direction);
            }
        }
    }

    /**
     * Metadata values come from the document's metadata under the step's local name, attribute
     * values from the attribute, and element values from the element's text. An element with a
     * full-text match instead returns term modifications taken from the node itself. A full-text
     * path then turns the string into modifications; any other path parses it by the path's type.
     */
    private Object computeKey(ValueSpec spec, ValueSpec path, DomNameBaseUserNode node, ElementIndexModifier.DirectionOfModification direction, DomElement indexValue) {
        String value;
        if (spec.isMetadata()) {
            DomDocument d = node.getDomDocument();
            Map<String, String> metadata = d.getMetadata();
            String key = spec.getLocalName();
            value = metadata.get(key);
            if (value == null)
                return null;
        } else {
            if (node.getNodeType() == 2) {
                value = node.getNodeValue();
            } else {
                if (hasFullTextMatch(path)) {
                    return computeNodeTextKey(path, node, direction, indexValue);
                }
                value = ValueIndex.getNodeText((DomElement) node, index);
            }
        }
        if (path.isFullText()) {
            return computeTextKey(path, value, direction, indexValue);
        }
        return ValueIndex.parseValue(value, path.getType(), index);
    }

    private Object computeNodeTextKey(ValueSpec spec, DomNode node, ElementIndexModifier.DirectionOfModification direction, DomElement indexValue) {
        FTSpecBase ftSpec = spec.getFullTextSpec();
        DomNode skip = null;
        // Outside the DESCENDANT direction, the top node is passed as the node to skip while
        // gathering text.
        if (direction != ElementIndexModifier.DirectionOfModification.DESCENDANT) {
            skip = topNode;
        }
        boolean[] tokenize = tokenizeFlags();
        return ftSpec.getModifications(node, skip, index, changeType, indexValue, tokenize[0], tokenize[1]);
    }

    private Object computeTextKey(ValueSpec spec, String value, ElementIndexModifier.DirectionOfModification direction, DomElement indexValue) {
        FTSpecBase ftSpec = spec.getFullTextSpec();
        boolean[] tokenize = tokenizeFlags();
        // The boolean tells getModifications whether the direction is other than DESCENDANT.
        return ftSpec.getModifications(value, direction != ElementIndexModifier.DirectionOfModification.DESCENDANT, getSession(), indexValue, tokenize[0], tokenize[1]);
    }

    /**
     * Plain indexes tokenize both ways. Externally optimized ones set flag 0 for ADD or when not
     * creating, and flag 1 only for REMOVE while creating: creating with ADD gives true, false;
     * creating with REMOVE gives false, true; not creating with REMOVE gives true, false.
     */
    private boolean[] tokenizeFlags() {
        boolean[] tokenize = new boolean[2];
        tokenize[0] = true;
        tokenize[1] = true;
        if (!fullTextIndex) {
            return tokenize;
        }
        tokenize[0] = changeType == MinetraIndex.ChangeType.ADD || !isCreating();
        tokenize[1] = changeType == MinetraIndex.ChangeType.REMOVE && isCreating();
        return tokenize;
    }

    /**
     * Answers from the flags left by the most recent modifyNode.
     */
    @Override
    boolean updatesSiblings() {
        return attributeSeen;
    }

    @Override
    boolean isStructural() {
        return elementSeen;
    }

    @Override
    void updateAttribute(DomElement elem, int elemuricode, int elemlocalcode, DomAttr attr, int attruricode, int attrlocalcode, ElementIndexModifier.DirectionOfModification direction) {
        // An attribute change seen from an ancestor is handled as a DESCENDANT change.
        ElementIndexModifier.DirectionOfModification useDirection =
                direction == ElementIndexModifier.DirectionOfModification.ANCESTOR ? ElementIndexModifier.DirectionOfModification.DESCENDANT : direction;
        modifyNode(attr, attruricode, attrlocalcode, useDirection);
        // No frame is pushed because attributes have no children; the assert checks that the
        // attribute added no match that would need one.
        assert currentMatch == currentLevel.match;
    }

    /**
     * Deferred metadata keys are applied while this element's matches are still on the stack. Its
     * root entries are then posted and its frame is popped, which restores currentMatch to the
     * parent's position.
     */
    @Override
    void endElement() {
        if (metadataKey != null) {
            applyMetadataKeys();
        }
        Level2 prevLevel = currentLevel.prev;
        removeEntries(prevLevel.match);
        currentLevel = prevLevel;
        currentMatch = currentLevel.match;
    }

    @Override
    void endDocument() {
        // Flushes every match still on the stack, down to the root.
        removeEntries(null);
    }

    /**
     * For each match of the closing element, applies the steps that name the triggering metadata
     * key to that match's entry element, with DESCENDANT direction.
     */
    private void applyMetadataKeys() {
        Match prevLevelMatch = currentLevel.prev.match;
        for (Match match = currentMatch; match != prevLevelMatch; match = match.prev) {
            ValueSpec spec = match.spec;
            ValueSpec path = match.path;
            ValueSpec child = spec == null ? path : spec.getFirstChildStep();
            do {
                if (child.isMetadata() && metadataKey.equals(child.getLocalName())) {
                    assert child.getFirstChildStep() == null;
                    assert path.getFirstChildValue() == null;
                    IndexEntry indexEntry = match.indexEntry;
                    DomNameBaseUserNode node = indexEntry.indexValue;
                    modifyEntry(child, path, node, indexEntry, ElementIndexModifier.DirectionOfModification.DESCENDANT);
                }
                child = child.getNextSiblingStep();
            } while (child != null);
        }
    }

    /**
     * Only the root entry of a composite key is posted, and only once. Matches with a step spec,
     * with no entry or with a nested entry are skipped, as are entries already seen, since every
     * value child of one entry has its own match. SIDEBRANCH entries are also skipped unless a
     * metadata key triggered the update.
     */
    private boolean isSettled(Match match, Set<IndexEntry> inspectedEntries) {
        if (match.spec != null) return true;
        IndexEntry indexEntry = match.indexEntry;
        if (indexEntry == null || indexEntry.parent != null) return true;
        if (inspectedEntries.contains(indexEntry)) return true;
        inspectedEntries.add(indexEntry);
        if (indexEntry.direction == ElementIndexModifier.DirectionOfModification.SIDEBRANCH && metadataKey == null)
            return true;
        return false;
    }

    /**
     * For each root entry of the closing element, the old key is removed first when isCreating
     * holds and no library child is being added. An externally optimized index drops all postings
     * of the element; any other index rebuilds the composite with the opposite settings and
     * removes it. Then the key is built with NEEDED and INCLUDE for ADD, or CANNOT_USE and SKIP
     * for REMOVE, and added.
     */
    private void removeEntries(Match prevLevelMatch) {
        Set<IndexEntry> inspectedEntries = Sets.newHashSet();
        for (Match match = currentMatch; match != prevLevelMatch; match = match.prev) {
            if (isSettled(match, inspectedEntries))
                continue;
            IndexEntry indexEntry = match.indexEntry;
            boolean addingLibraryChild = libraryChildUpdate
                    && changeType == MinetraIndex.ChangeType.ADD;
            if (isCreating() && !addingLibraryChild) {
                if (fullTextIndex) {
                    index.removePosting(null, AbstractElementIndex.pageAndSlotOf(indexEntry.indexValue));
                } else {
                    RequireDescendant descendant;
                    FTSpecBase.Modifications.FullTextInclusion inclusion;
                    if (changeType == MinetraIndex.ChangeType.ADD) {
                        descendant = RequireDescendant.CANNOT_USE;
                        inclusion = FTSpecBase.Modifications.FullTextInclusion.SKIP;
                    } else {
                        descendant = RequireDescendant.NEEDED;
                        inclusion = FTSpecBase.Modifications.FullTextInclusion.INCLUDE;
                    }
                    // Resetting lastPosition makes the text length posted come from this build
                    // only.
                    rootPosting = null;
                    lastPosition = 0;
                    buildComposite(null, null, indexEntry, inclusion, descendant);
                    addPosting(rootPosting, indexEntry.indexValue, lastPosition, MinetraIndex.ChangeType.REMOVE);
                    rootPosting = null;
                }
            }
            RequireDescendant descendant;
            FTSpecBase.Modifications.FullTextInclusion inclusion;
            if (changeType == MinetraIndex.ChangeType.ADD) {
                descendant = RequireDescendant.NEEDED;
                inclusion = FTSpecBase.Modifications.FullTextInclusion.INCLUDE;
            } else {
                descendant = RequireDescendant.CANNOT_USE;
                inclusion = FTSpecBase.Modifications.FullTextInclusion.SKIP;
            }
            rootPosting = null;
            lastPosition = 0;
            buildComposite(null, null, indexEntry, inclusion, descendant);
            // A null root means some value slot had no usable entry, so nothing is added.
            if (rootPosting != null) {
                addPosting(rootPosting, indexEntry.indexValue, lastPosition, MinetraIndex.ChangeType.ADD);
            }
            rootPosting = null;
        }
    }

    /**
     * Builds the posting subtree for entry and its alternatives, returning false when a required
     * part is missing. Each child slot must be complete; at the first incomplete slot the
     * composite is unlinked, or the root is cleared. The nextSibling alternatives are built next,
     * and the result is true if this one or any later one is complete. Example: for a root with
     * slots 0 and 1 where slot 1 has no entry, slot 1 returns false and rootPosting becomes null.
     */
    private boolean buildComposite(CompositePostingImpl parent, CompositePostingImpl prevSibling, IndexEntry entry, FTSpecBase.Modifications.FullTextInclusion modifiedNodeUsage, RequireDescendant requireDescendant) {
        if (entry == null) return false;
        if (entry.isLeaf()) {
            return buildLeaves(parent, entry, modifiedNodeUsage, requireDescendant);
        }
        // NODE
        CompositePostingImpl composite = null;
        // Entries excluded by requireDescendant create no posting of their own.
        if (isModificationAllowed(entry.direction, requireDescendant)) {
            composite = new CompositePostingImpl(parent, entry.isLeaf(), entry.path.valueIndex, ftiIndex, entriesByValue.length, entry.path.childIndex);
            linkComposite(parent, prevSibling, entry, composite);
        }
        boolean complete = true;
        if (entry.children != null) {
            for (int i = 0; i < entry.children.length; i++) {
                boolean stepComplete = buildComposite(composite, null, entry.children[i], modifiedNodeUsage, requireDescendant);
                if (!stepComplete) {
                    complete = false;
                    break;
                }
                complete = complete && stepComplete;
            }
        }
        if (!complete) {
            if (parent != null) {
                composite = parent.removeChild(composite, entry.path.childIndex);
            } else {
                rootPosting = null;
            }
        }
        if (entry.nextSibling != null) {
            boolean step = buildComposite(parent, composite, entry.nextSibling, modifiedNodeUsage, requireDescendant);
            complete = step || complete;
        }
        return complete;
    }

    /**
     * A top-level posting becomes the root; otherwise it follows prevSibling, or, if first, is
     * added to the parent at the spec's childIndex.
     */
    private void linkComposite(CompositePostingImpl parent, CompositePostingImpl prevSibling, IndexEntry entry, CompositePostingImpl composite) {
        if (parent == null) {
            rootPosting = composite;
        } else {
            if (prevSibling != null) {
                prevSibling.setNextSibling(composite);
            } else {
                parent.addChild(composite, entry.path.childIndex);
            }
        }
    }

    /**
     * All entries chained by nextSibling for one value slot share one leaf posting, created at the
     * first allowed entry. Full-text entries add their terms for the given inclusion; others add
     * their key. The slot counts as complete only if the parent then has a child at childIndex:
     * with childIndex 1 and a single child, 0 < 1 gives false.
     */
    private boolean buildLeaves(CompositePostingImpl parent, IndexEntry entry, FTSpecBase.Modifications.FullTextInclusion modifiedNodeUsage, RequireDescendant requireDescendant) {
        // LEAF
        CompositePostingImpl prevSibling = null;
        IndexEntry entryLeaf = entry;
        do {
            if (isModificationAllowed(entryLeaf.direction, requireDescendant)) {
                CompositePostingImpl leaf = prevSibling;
                if (prevSibling == null) {
                    leaf = new CompositePostingImpl(parent, entryLeaf.isLeaf(), entryLeaf.path.valueIndex, ftiIndex, entriesByValue.length, entryLeaf.path.childIndex);
                    linkComposite(parent, null, entryLeaf, leaf);
                    prevSibling = leaf;
                }
                if (entryLeaf.path.valueIndex == ftiIndex) {
                    leaf.addValues(((FTSpecBase.Modifications) entryLeaf.indexKey).getTerms(modifiedNodeUsage));
                } else {
                    leaf.addValue(entryLeaf.indexKey);
                }
                if (entryLeaf.path.valueIndex == ftiIndex) {
                    captureLastPosition(parent, entryLeaf.path.childIndex);
                }
            }
            entryLeaf = entryLeaf.nextSibling;
        } while (entryLeaf != null);
        if (parent != null) {
            if (parent.getChildren() == null)
                return false;
            if (parent.getChildren().size() - 1 < entry.path.childIndex)
                return false;
        }
        return true;
    }

    /**
     * Position of the last term of the last full-text posting added.
     */
    private int lastPosition;

    /**
     * Takes the position of the last value in the parent's child i when it is a TermWithPosition;
     * a null parent or an empty leaf leaves lastPosition unchanged.
     */
    private void captureLastPosition(CompositePostingImpl parent, int i) {
        if (parent == null)
            return;
        List<CompositePostingImpl> children = parent.getChildren();
        CompositePostingImpl leaf = children.get(i);
        List<?> values = leaf.getValues();
        int lastIndex = values.size() - 1;
        if (lastIndex > -1) {
            Object lastValue = values.get(lastIndex);
            if (lastValue instanceof TermWithPosition) {
                lastPosition = ((TermWithPosition) lastValue).getActualPosition();
            }
        }
    }

    @Override
    public String toString() {
        return String.format("Modifier of [%s]", index.toString());
    }

    /**
     * Returns the index's uniqueness, looked up once and cached.
     */
    @Override
    public boolean isMergeable() {
        if (cachedFlag == null) {
            cachedFlag = index.isUnique();
        }
        return cachedFlag;
    }

    @Override
    public ElementProvider getCompatibilityInfo() {
        return index.getElementProvider();
    }

    /**
     * A path step plus the numbering from assignValueIndexes and the name codes from resolveNames;
     * metadata and self-axis steps keep no codes, since they are never matched by name.
     */
    protected static final class ValueSpec extends PathSpec<ValueSpec> {

        /**
         * Codes from the document's namebase; they are only valid for that namebase after
         * startDocument resolves them.
         */
        private int uriCode;
        private int localCode;
        /**
         * Slot in values for a leaf spec; childIndex is the spec's position among its parent's
         * value children, and valueChildCount is the number of its own value children.
         */
        private int valueIndex;
        private int valueChildCount;
        private int childIndex;

        private ValueSpec(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata, ValueSpec firstChildValue,
                         ValueSpec nextSiblingValue, ValueSpec firstChildStep, ValueSpec nextSiblingStep, int type, String uri,
                         String localname, int cardinality, FTSpecBase ftSpec) {
            super(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep, type, uri, localname, cardinality, ftSpec);
        }

        @Override
        ValueSpec self() {
            return this;
        }

        /**
         * Resolves the Namebase codes of this spec.
         * @param namebase the Namebase of a document.
         */
        void resolveNames(Namebase namebase) {
            if (!isMetadata() && !isSelfAxis()) {
                uriCode = namebase.get(getUri());
                localCode = namebase.get(getLocalName());
            }
        }

        /**
         * @param uri the namespace URI code of the node to test.
         * @param local the local name code of the node to test.
         * @return true iff this pattern matches the node.
         */
        boolean matches(int uri, int local) {
            assert !isMetadata();
            assert !isSelfAxis();
            // A local code of -1 matches every name and URI; otherwise both codes must be equal.
            return localCode == -1 || (local == localCode && uri == uriCode);
        }

    }

    /**
     * One step of progress along a path: spec is the step just matched (null at the start of a
     * value path), path is the value spec being collected, indexEntry is the composite entry that
     * parts go to, and prev is the match below on the stack.
     */
    protected final static class Match {

        private final ValueSpec spec;
        private final ValueSpec path;
        private final IndexEntry indexEntry;
        private final Match prev;

        Match(ValueSpec spec, ValueSpec path, IndexEntry indexEntry, Match prev) {
            this.spec = spec;
            this.path = path;
            this.indexEntry = indexEntry;
            this.prev = prev;
        }

        @Override
        public String toString() {
            return spec + "\n" + indexEntry;
        }

    }

    /**
     * A collected key part: leaves hold a key, inner entries hold one slot per value child, and
     * further parts for the same slot chain through nextSibling.
     */
    private final static class IndexEntry {

        private final DomElement indexValue;
        private final ValueSpec path;
        private final IndexEntry parent;
        private final ElementIndexModifier.DirectionOfModification direction;
        private final Object indexKey;
        private final IndexEntry[] children;
        private IndexEntry nextSibling;

        private IndexEntry(DomElement indexValue, ValueSpec path, IndexEntry parent, ElementIndexModifier.DirectionOfModification direction, Object indexKey) {
            assert path != null;
            this.indexValue = indexValue;
            this.path = path;
            this.parent = parent;
            this.direction = direction;
            this.indexKey = indexKey;

            final int numValueChildren = path.valueChildCount;
            if (numValueChildren == 0) {
                this.children = null;
            } else {
                this.children = new IndexEntry[numValueChildren];
            }

            // Appends itself to the end of its slot's chain in parent, so parts keep the order in
            // which they were found.
            if (parent == null) {
                this.nextSibling = null;
            } else {
                int childNumber = path.childIndex;
                IndexEntry sibling = parent.children[childNumber];
                if (sibling != null) {
                    while (sibling.nextSibling != null) {
                        sibling = sibling.nextSibling;
                    }
                    sibling.nextSibling = this;
                } else {
                    parent.children[childNumber] = this;
                }
            }
        }

        /**
         * Being a leaf follows from having a non-null key, not from having no children.
         */
        private boolean isLeaf() {
            return indexKey != null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    sb.append("\t" + i + "\t" + children[i]);
                }
            }
            sb.append("\n");
            return "Index key: " + indexKey + " - Direction: " + direction + " -- Children 1st: " + sb;
        }
    }

    /**
     * One frame per open element: match is the top of the match stack when the frame was pushed,
     * and prev is the enclosing frame.
     */
    private final static class Level2 {

        private final Match match;
        private final Level2 prev;

        private Level2(Match match, Level2 prev) {
            this.match = match;
            this.prev = prev;
        }

    }

}
