/*
 * Defines the hooks an index-updating visitor receives for a document, its elements and its
 * attributes, and keeps the change type plus an optional change dispatcher and an optional index
 * in construction, all given at creation. Subclasses decide what each hook does and report whether
 * they can merge. The static mergeIndex checks two indexes for compatibility before adding one
 * into the other.
 */
package com.minetra.core.index;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;

/**
 * Base for index visitors. Every hook is a no-op or returns a default, so subclasses override only
 * what they need.
 */
abstract class ElementIndexModifier {

    enum DirectionOfModification {
        DESCENDANT, ANCESTOR, SIDEBRANCH
    }

    /**
     * Fixed at construction and package-visible, unlike the two fields below.
     */
    final MinetraIndex.ChangeType changeType;
    private final IndexChangeDispatcher versioningStrategy;
    private final MinetraIndexInConstruction indexInConstruction;

    /**
     * Both optional collaborators are null here, so isInConstruction returns false for modifiers
     * built this way.
     */
    ElementIndexModifier(MinetraIndex.ChangeType add) {
        this(add, null, null);
    }

    ElementIndexModifier(MinetraIndex.ChangeType add, IndexChangeDispatcher versioningUpdateStrategy) {
        this(add, versioningUpdateStrategy, null);
    }

    /**
     * The versioning strategy and the index in construction may both be null; isInConstruction is
     * derived from the latter.
     */
    ElementIndexModifier(MinetraIndex.ChangeType add, IndexChangeDispatcher versioningUpdateStrategy, MinetraIndexInConstruction iic) {
        changeType = add;
        this.versioningStrategy = versioningUpdateStrategy;
        indexInConstruction = iic;
    }

    void startDocument(DomDocument document) {

    }

    int getAttributeCode(boolean attribute) {
        return 0;
    }

    void visitElement(DomElement elem, int uricode, int localcode, boolean isParent) {
    }

    boolean isSkippable() {
        return false;
    }

    boolean isUpdatable() {
        return false;
    }


    void visitDirectedElement(DomElement elem, int uricode, int localcode, DirectionOfModification direction, boolean isLibraryChildUpdate) {
    }

    boolean isBranchUpdatable() {
        return false;
    }

    boolean isSubtreeVisible() {
        return true;
    }

    void visitAttribute(DomElement elem, int elemuricode, int elemlocalcode, DomAttr attr, int attruricode, int attrlocalcode, DirectionOfModification direction) {
    }

    void endElement() {
    }

    void endDocument() {
    }

    IndexChangeDispatcher getVersioningStrategy() {
        return versioningStrategy;
    }

    MinetraIndexInConstruction getIndexInConstruction() {
        return indexInConstruction;
    }

    boolean isInConstruction() {
        return indexInConstruction != null;
    }

    public abstract boolean isMergeable();

    /**
     * Checks run in order: both indexes mergeable, then equal resolver info, then matching
     * version-info presence. The first mismatch throws UnsupportedOperationException before
     * anything is added.
     */
    protected static void mergeIndex(MinetraIndex index, BaseIndex2 indexToAdd) {
        // Mergeability is tested through isEnabled on each side, and the index being merged into
        // is checked first.
        if (!index.isEnabled())
            throw new UnsupportedOperationException("Attempting to merge the index (" + indexToAdd + ") with non-mergeable index: " + index);

        if (!indexToAdd.isEnabled())
            throw new UnsupportedOperationException("Attempting to merge non-mergeable index (" + indexToAdd + ") with the index: " + index);

        // we test for compatibility
        ElementResolver info = index.getElementResolver();
        ElementResolver otherInfo = indexToAdd.getElementResolver();
        // Compatibility means the two element resolvers are equal as decided by
        // ElementResolver.equals.
        if (!info.equals(otherInfo))
            throw new UnsupportedOperationException("Attempting to merge index (" + indexToAdd + ") with the index: " + index + ", but the indexes are not compatible");

        if (index.hasVersionInfo() != indexToAdd.hasVersionInfo())
            throw new UnsupportedOperationException("Attempting to merge index (" + indexToAdd + ") with the index: " + index + ", but one has version info while the other doesn't");


        // Reached only after all three checks pass, so a failed check throws before addIndex is
        // called.
        index.addIndex(indexToAdd);
    }

    public abstract void addIndex(BaseIndex2 index);

    public abstract boolean canMerge(BaseIndex2 indexToCheck);

    public abstract ElementResolver getInfo();
}
