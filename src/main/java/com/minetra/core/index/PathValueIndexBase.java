/*
 * Base for path value index records, with two modifiers that turn element changes into posting
 * updates. Subclasses supply the head of the persistent path spec chain; resolveFactory rebuilds a
 * path tree from it, and getPathIndexPath gives the spec's string form. CacheAddModifier only
 * adds, and sends each dispatched change to an index creator obtained from a cache.
 * StrategyModifier lets its dispatcher choose the change and date range for each element. It
 * applies them to the index or, while the index is under construction, records them on the index
 * in construction.
 */
package com.minetra.core.index;

import com.minetra.core.index.DateRangeMatcher.AddChangeHandler;
import com.minetra.core.index.MinetraIndex.ChangeType;
import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomElement;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.util.ComparableRange;
import com.minetra.dom.metadata.MetadataEntry;

import java.util.Date;

/**
 * Base class of path value index records.
 */
public abstract class PathValueIndexBase extends ElementIndexBase {

    PathValueIndexBase(Page page, int slot) {
        super(page, slot);
    }
    
    @Override
    public final <T extends PathNode<T>> T resolveFactory(PathNodeFactory<T> factory) {
        PersistentPathSpec head = getHead();
        // The head of the persistent spec chain is converted into a tree of nodes built by the
        // given factory.
        return PersistentPathSpec.toPathSpec(head, factory);
    }

    /**
     * Returns the PathSpec at the start of the persistent path spec list stored in this
     * PathValueIndexBase.
     */
    abstract PersistentPathSpec getHead();

    /**
     * Initializes fields related to full-text options specified in this index.
     *
     */
    protected abstract void initFullText();

    /**
     * @return the path of this internal index.
     */
    @Override
    public String getPathIndexPath() {
        // The path string is the string form of the path spec.
        return getPathIndexSpec().toString();
    }

    /**
     * Returns index of field on which full text is stored in this index.
     */
    public abstract int getFtiIndex();

    /**
     * Modifier that adds postings through the index delegate created for a cache.
     */
    static class CacheAddModifier extends PathValueIndexModifier {

        private final IndexCreator indexDelegate;
        private final PathValueIndexBase index;
        private final IndexChangeDispatcher strategy;

        CacheAddModifier(PathValueIndexBase index, IndexCache cache) {
            // Has no top node and no metadata entry and always uses ADD.
            super(null, ChangeType.ADD, index, null);
            this.index = index;
            // An add-only dispatcher that takes the version-info flag into account when choosing
            // date ranges.
            strategy = new AddChangeHandler(index.hasVersionInfo());
            // The creator is obtained from the cache once, and the session and all inserts go
            // through it.
            indexDelegate = index.getCreator(cache);
        }

        @Override
        boolean isCreationMode() {
            return false;
        }

        @Override
        Session getSession() {
            return indexDelegate.getSession();
        }

        @Override
        void addPosting(final CompositePostingInternal tree, final DomElement value, final int textLength, ChangeType addNow) {
            assert addNow == ChangeType.ADD;
            strategy.dispatchChange(value, addNow, new IndexChangeListener() {
                @Override
                public void onChange(ChangeType change, ComparableRange<Date> range) {
                    // Each element is keyed by its page and slot and inserted with its text length
                    // and the date range the dispatcher chose.
                    indexDelegate.insertKeyWithLengthAndDate(tree, ElementIndexBase.pageAndSlotOf(value), textLength, range);
                }
            });
        }

        @Override
        public boolean canMerge(BaseIndex2 index0) {
            // Merging is refused only when the other index is this same index.
            return !index.isSameIndex(index0);
        }

        @Override
        public void addIndex(BaseIndex2 index0) {
            // Merged indexes must both be enabled and must resolve elements the same way.
            assert index.isEnabled() && index0.isEnabled() && index.getElementResolver().equals(index0.getElementResolver());

            index.addIndex(index0);
        }
    }

    /**
     * Modifier that passes element changes to the index through an update strategy.
     */
    static class StrategyModifier extends PathValueIndexModifier {
        private final PathValueIndexBase index;
        private final boolean removeBeforeAdding;
        private final IndexChangeDispatcher strategy;


        StrategyModifier(DomNode top, ChangeType change, PathValueIndexBase index, MetadataEntry metadataEntry, IndexChangeDispatcher strategy) {
            // Convenience form with no removal before adding and no index in construction.
            this(top, change, index, false, metadataEntry, strategy, null);
        }


        StrategyModifier(DomNode top, ChangeType change, PathValueIndexBase index, boolean removeBeforeAdding,
                               MetadataEntry metadataEntry, IndexChangeDispatcher strategy, MinetraIndexInConstruction iic) {
            super(top, change, index, metadataEntry, iic);
            this.index = index;
            this.removeBeforeAdding = removeBeforeAdding;
            this.strategy = strategy;
        }


        @Override
        boolean isCreationMode() {
            return true;
        }


        @Override
        Session getSession() {
            return index.getSession();
        }

        protected PathValueIndexBase getIndex() {
            return index;
        }

        @Override
        void addPosting(final CompositePostingInternal keys, final DomElement value, final int textLength, final ChangeType addNow) {
            strategy.dispatchChange(value, addNow, new IndexChangeListener() {
                @Override
                public void onChange(ChangeType change, ComparableRange<Date> range) {
                    long key = ElementIndexBase.pageAndSlotOf(value);
                    // During construction every change is recorded on the index in construction,
                    // and only removals are also applied to the postings at once; adds are only
                    // recorded.
                    if (isInConstruction()) {
                        getIndexInConstruction().recordChange(value, change);
                        if (change == ChangeType.REMOVE)
                            index.applyPostingInRange(keys, key, textLength, range, change);
                    } else {
                        // Outside construction, an ADD on an external-optimizable index with
                        // removeBeforeAdding set first removes the same key in the same range
                        // without composite keys, then adds it.
                        if (removeBeforeAdding && index.isExternalOptimizable() && change == ChangeType.ADD) {
                            index.applyPostingInRange(null, key, textLength, range, ChangeType.REMOVE);
                        }
                        index.applyPostingInRange(keys, key, textLength, range, change);
                    }
                }
            });
        }

        @Override
        public boolean canMerge(BaseIndex2 index0) {
            // Merging is refused during construction and with an index that has the same name and
            // the same owner.
            return !isInConstruction()
                    && (!index.getName().equals(index0.getName()) || index.getOwnerId() != index0.getOwnerId());
        }

        @Override
        public void addIndex(BaseIndex2 indexBase) {
            if (isInConstruction()) {
                throw new UnsupportedOperationException("can't merge with IndexInConstruction modifier");
            }
            index.addIndex(indexBase);
        }

        @Override
        public ElementResolver getInfo() {
            return index.getElementResolver();
        }
    }
}
