package com.minetra.core.index;

import com.minetra.core.index.external.PostingSimple;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.Page;

/**
 * Record cell for the ID Attribute Index.
 *
 */
public class IdAttributeIndex extends RecordCell {

    /**
     * Constructor for loading the index from the given page and slot.
     */
    IdAttributeIndex(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Static constructor.
     *
     * @param context segment of this index
     * @param name of this index
     * @param options of this index
     * @return a newly attached <code>IdAttributeIndex</code>
     */
    static IdAttributeIndex createIdIndex(SegmentBackedNode context, String name, int options) {
        IdAttributeIndex index = create(context, 8, name, options);
        // Attached without an external index configuration.
        index.attach(context, (MinetraExternalIndexConfigurationIf) null);
        return index;
    }
    
    @Override
    public String toString() {
        return "ID attribute index";
    }
    
    @Override
    public int getType() {
        return 3;
    }


    @Override
    String getTypeName() {
        return "idattributeindex";
    }
    
    /**
     * Returns <code>true</code> if and only if the attribute is a ID-attribute. 
     * @param a attribute
     * @return <code>true</code> for an ID-attribute
     */
    private static boolean isIdAttribute(DomAttr a) {
        return a.getAttributeType() == 1;
    }

    @Override
    ElementIndexModifier createModifier(DomNode document, MinetraIndex.ChangeType changeType) {
        return new IdAttributeIndexModifier(changeType) {
            @Override
            void updateAttribute(DomElement e, int eUri, int eLocal, DomAttr a, int uri, int local, ElementIndexModifier.DirectionOfModification dir) {
                boolean sidebranch = dir == ElementIndexModifier.DirectionOfModification.SIDEBRANCH;
                // Changes on a side branch are ignored. Only ID-typed attributes are indexed,
                // keyed by their value and pointing at the owner element.
                if (!sidebranch && isIdAttribute(a)) {
                    // changeType is the modifier's own change type
                    IdAttributeIndex.this.updateKey(PostingSimple.ofKey(a.getValue()), AbstractElementIndex.pageAndSlotOf(e), changeType);
                }
            }
    
            @Override
            public void addIndex(AbstractIndex indexToAdd) {
                // Merges the given index into this one.
                mergeIndex(IdAttributeIndex.this, indexToAdd);
            }
        };
    }

    @Override
    ElementIndexModifier createCacheModifier(MemoryBudgetCache creator) {
        return new IdAttributeIndexModifier(MinetraIndex.ChangeType.ADD) {
            
            // One builder per cache modifier, fed with every ID attribute that modifier sees.
            private final IndexBuilder builder = IdAttributeIndex.this.createBuilder(creator);
            
            @Override
            void updateAttribute(DomElement e, int eUri, int eLocal, DomAttr a, int uri, int local, ElementIndexModifier.DirectionOfModification dir) {
                // The cache path expects to walk only the main branch, never a side branch.
                assert dir != ElementIndexModifier.DirectionOfModification.SIDEBRANCH;
                if (isIdAttribute(a)) {
                    // Key is the attribute value; the stored value is the owner element's
                    // location.
                    builder.processValue(PostingSimple.ofKey(a.getValue()), AbstractElementIndex.pageAndSlotOf(e));
                }
            }

            @Override
            public void addIndex(AbstractIndex indexToAdd) {
                builder.addIndex(indexToAdd);
            }
        };
    }
    
    /**
     * Updates the ID index with attributes.
     */
    abstract class IdAttributeIndexModifier extends ElementIndexModifier {

        /**
         * Create a new <code>IdAttributeIndexModifier</code>.
         * @param changeType
         */
        IdAttributeIndexModifier(MinetraIndex.ChangeType changeType) {
            super(changeType);
        }
        
        @Override
        final boolean updatesSiblings() {
            // Always true, for both the live and the cache modifier.
            return true;
        }
        
        /**
         * Indicates whether this <code>IdAttributeIndex</code> can be merged
         * with another index.
         * @return the answer of the enclosing index
         */
        @Override
        public boolean isMergeable() {
            return IdAttributeIndex.this.supportsMerge();
        }

        /**
         * Returns information on how to create compatible indexes.
         * @return the element provider of the enclosing index
         */
        @Override
        public ElementProvider getCompatibilityInfo() {
            return IdAttributeIndex.this.getElementProvider();
        }

        /**
         * Returns <code>true</code> when the index to check is not the same
         * as this index.
         * @param other index to check
         * @return <code>true</code> if the two indexes are different
         */
        @Override
        public boolean matches(AbstractIndex other) {
            // True for every index except the enclosing one, so this index never matches itself.
            return !sameIndex(IdAttributeIndex.this, other);
        }
    }
}
