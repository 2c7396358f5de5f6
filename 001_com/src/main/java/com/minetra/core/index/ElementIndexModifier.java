package com.minetra.core.index;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;

/**
 * Receives the events sent to an indexer while a document is indexed.
 * This class contains all events and allows the implementing classes to execute
 * what they need to do.
 * This base class does not add or remove anything from the index,
 * it's just a skeleton, only its implementations do.
 */
abstract class ElementIndexModifier {
    /**
     * The change this modifier applies; final, so fixed for the modifier's lifetime.
     */
    final MinetraIndex.ChangeType changeType;

    static enum DirectionOfModification {
        DESCENDANT, ANCESTOR, SIDEBRANCH;
    }

    ElementIndexModifier(MinetraIndex.ChangeType add) {
        this.changeType = add;
    }

    /**
     * The event hooks in this class do nothing; subclasses override only the events they need.
     */
    void startDocument(DomDocument document) {
    }

    int getAttributeCode(boolean attribute) {
        return 0;
    }

    void enterElement(DomElement elem, int uricode, int localcode, boolean isParent) {
    }

    /**
     * Defaults to false; likewise updatesDescendants and updatesSiblings.
     */
    boolean updatesAncestors() {
        return false;
    }

    /**
     * Whether the descendants are updated too; by default they are not.
     *
     * @return false
     */
    boolean updatesDescendants() {
        return false;
    }

    void updateElement(DomElement elem, int uricode, int localcode, DirectionOfModification direction, boolean isLibraryChildUpdate) {
    }

    boolean updatesSiblings() {
        return false;
    }

    /**
     * Defaults to true, unlike the updates* hooks.
     */
    boolean isStructural() {
        return true;
    }

    /**
     * Called for an attribute of an element.
     */
    void updateAttribute(DomElement elem, int elemuricode, int elemlocalcode, DomAttr attr, int attruricode, int attrlocalcode, DirectionOfModification direction) {
    }

    /**
     * Any action to be performed when an element is ended.
     */
    void endElement() {
    }

    /**
     * Any action to be performed when the document is ended.
     */
    void endDocument() {
    }

    /**
     * @return true when the index can be merged with another
     */
    public abstract boolean isMergeable();

    /**
     * Two indexes are the same when they have the same name and the same owner.
     */
    protected static boolean sameIndex(AbstractIndex indexOne, AbstractIndex indexTwo) {
        // Both the name and the owner id must match; equal names under different owners are
        // different indexes.
        String nameOne,  nameTwo;
        long ownerOne,  ownerTwo;
        nameOne = indexOne.getName();
        nameTwo = indexTwo.getName();
        ownerOne = indexOne.getOwnerId();
        ownerTwo = indexTwo.getOwnerId();
        return nameOne.equals(nameTwo) && ownerOne == ownerTwo;

    }

    /**
     * Merges indexToAdd into index when both are mergeable and compatible.
     *
     * @throws UnsupportedOperationException on non-mergeable indexes
     * @throws UnsupportedOperationException on incompatible indexes
     * @param indexToAdd the index to add to the index
     */
    protected static void mergeIndex(MinetraIndex index, AbstractIndex indexToAdd) {
        // The checks run in order: target, then source, then compatibility. addIndex is reached
        // only when all pass, and each message names which side failed.
        if (!index.isMergeable()) {
            throw new UnsupportedOperationException("Attempting to merge the index (" + indexToAdd + ") with non-mergeable index: " + index);
        }
        if (!indexToAdd.isMergeable()) {
            throw new UnsupportedOperationException("Attempting to merge non-mergeable index (" + indexToAdd + ") with the index: " + index);
        }
        ElementProvider info = index.getCompatibilityInfo();
        ElementProvider otherInfo = indexToAdd.getCompatibilityInfo();
        // Compatibility is decided by equals on the ElementProvider values of both indexes.
        if (!info.equals(otherInfo)) {
            throw new UnsupportedOperationException("Attempting to merge index (" + indexToAdd + ") with the index: " + index + ", but the indexes are not compatible");
        }
        index.addIndex(indexToAdd);
    }

    /**
     * Adds the given index to this index.
     *
     * @param indexToAdd index to add to this index
     */
    public abstract void addIndex(AbstractIndex indexToAdd);

    /**
     * @param indexToAdd index to compare to this index.
     * @return true if the given index matches this index.
     */
    public abstract boolean matches(AbstractIndex indexToAdd);

    public abstract ElementProvider getCompatibilityInfo();
}
