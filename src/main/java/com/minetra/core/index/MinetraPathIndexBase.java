/*
 * Base class for path indexes that keep their path spec as a stored list of spec nodes, reached
 * from a head that subclasses supply. The spec is loaded from that list through a factory, and its
 * text form serves as the index path. Two nested modifiers feed computed key values into the
 * index. CreationModifier sends every key, always as an addition, to an IndexCreator taken from a
 * cache while the index is being built. UpdateModifier sends each key to the index's addOrRemove,
 * with an optional remove before each add.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.metadata.MetadataEntry;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

abstract public class MinetraPathIndexBase extends MinetraElementIndex implements MinetraPathIndex {


    MinetraPathIndexBase(Page header, int oid) {
        super(header, oid);

    }


    /**
     * Rebuilds the spec by walking the stored node list from getSpecListHead, with the factory
     * creating the concrete spec type T.
     */
    final public <T extends PISpecBase<T>> T getPathIndexSpecWithFactory(PISpecFactory<T> factory) {
        PISpecNode head = getSpecListHead();
        return PISpecNode.load(head, factory);
    }


    /**
     * May be null while no spec has been stored yet; MinetraPathValueIndex checks for this before
     * initialising full-text settings.
     */
    abstract PISpecNode getSpecListHead();

    /**
     * Derives full-text settings from the loaded spec, so the spec node list must already be
     * stored when this runs.
     */
    protected abstract void fullTextInit();


    public String getPathIndexPath() {
        return getPathIndexSpec().toString();
    }


    abstract public int getFtiIndex();


    /**
     * Used while an index is built from scratch, so there is no top node, no metadata entry, and
     * every change is an ADD sent to the creator rather than to the live index.
     */
    static class CreationModifier extends PathValueIndexModifier {

        private final IndexCreator creator;
        private final MinetraPathIndexBase index;

        CreationModifier(MinetraPathIndexBase index, IndexCreatorCache cache) {
            super(null, ChangeType.ADD, index, null);
            this.index = index;
            // The creator is fetched once per modifier from the shared cache, and every key goes
            // to it.
            creator = index.getCreator(cache);
        }

        boolean isUpdate() {
            return false;
        }

        Session getSession() {
            return creator.getSession();
        }

        void addOrRemoveKey(CompositePostingInternal tree, DomElement value, int textLength, ChangeType addNow) {
            // Creation never removes, so any other change type breaks this assertion.
            assert addNow == ChangeType.ADD;
            creator.add(tree, getIndexValue(value), textLength);
        }

        @Override
        public boolean canAdd(MinetraIndexBase other) {
            // Any index may be merged into this one except the index itself.
            return !index.isSelfIndex(other);
        }

        @Override
        public void addIndex(MinetraIndexBase other) {
            // The preconditions (both mergeable, equal definition info) are checked only by
            // assertion, so with assertions off, mismatched indexes are still merged.
            assert index.isMergeable() && other.isMergeable() &&
                    index.getIndexDefinitionInfo().equals(other.getIndexDefinitionInfo());
            index.addIndex(other);
        }
    }

    /**
     * Applies document changes to a live index, so both adds and removes reach index.addOrRemove.
     */
    static class UpdateModifier extends PathValueIndexModifier {

        private final MinetraPathIndex index;
        private final boolean removeBeforeAdding;

        UpdateModifier(DomNode top, ChangeType add, MinetraPathIndex index, MetadataEntry metadataEntry) {
            super(top, add, index, metadataEntry);
            this.index = index;
            this.removeBeforeAdding = false;
        }

        /**
         * With removeBeforeAdding set, every ADD is preceded by a REMOVE of the same key, which
         * clears an existing entry before it is written again.
         */
        UpdateModifier(DomNode top, ChangeType add, MinetraPathIndex index, boolean removeBeforeAdding) {
            super(top, add, index, null);
            this.index = index;
            this.removeBeforeAdding = removeBeforeAdding;
        }

        boolean isUpdate() {
            return true;
        }

        Session getSession() {
            return index.getSession();
        }

        void addOrRemoveKey(CompositePostingInternal keys, DomElement value, int textLength, ChangeType addNow) {
            long key = getIndexValue(value);
            if (removeBeforeAdding && addNow == ChangeType.ADD) {
                // The remove passes a null key tree and only the key value and text length.
                index.addOrRemove(null, key, textLength, ChangeType.REMOVE);
            }
            index.addOrRemove(keys, key, textLength, addNow);
        }


        public boolean canAdd(MinetraIndexBase other) {
            // Refuses another index only when both its name and its owner id match this index.
            return !index.getName().equals(other.getName()) || index.getOwnerId() != other.getOwnerId();
        }

        public void addIndex(MinetraIndexBase indexBase) {
            index.addIndex(indexBase);

        }

        @Override
        public MinetraIndexDefinitionInfo getIndexDefinitionInfo() {
            return index.getIndexDefinitionInfo();
        }
    }



}
