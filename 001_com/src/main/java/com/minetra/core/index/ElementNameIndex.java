/*
 * Indexes every element by a string built from its namespace URI and local name, with the
 * element's page-and-slot number as the value. Both modifiers share ElementNameModifier:
 * startDocument captures the document's name table, and qualifiedName turns the URI and local-name
 * codes passed to updateElement into the key. The live modifier applies each change directly to
 * the index and skips side-branch visits. The cache modifier only adds, handing keys to an
 * IndexBuilder for bulk loading.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.SingleValuePosting;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_3_0.Namebase;

public class ElementNameIndex extends IndexDefinition2 {

    ElementNameIndex(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Creates the persistent definition with type 5, the same value getType reports, and attaches
     * it to the context with no external configuration.
     */
    static ElementNameIndex create(SegmentBackedNode context, String name, int options) {
        ElementNameIndex index = create(context, 5, name, options);
        index.attach(context, (MinetraExternalIndexConfigurationIf) null);
        return index;
    }

    /**
     * Every element qualifies; the URI and local name are not examined.
     */
    public boolean acceptElement(String elementURI, String elementLocalName) {
        return true;
    }

    @Override
    public String toString() {
        return "Element name index";
    }

    @Override
    public int getType() {
        return 5;
    }

    /**
     * This ElementIndexModifier creates a String from namespace and element name
     * for each element in the tree. The actual modification code is located in
     * the updateElement method.
     */
    private abstract class ElementNameModifier extends ElementIndexModifier {
        ElementNameModifier(ChangeType add) {
            super(add);
        }

        /**
         * Set per document by startDocument; qualifiedName must not run before it.
         */
        private Namebase nameTable;

        @Override
        void startDocument(DomDocument document) {
            nameTable = document.getNamebase();
        }

        /**
         * Looks up both codes in the name table. With URI "urn:a" and local name "b" the key is
         * "urn:a b"; with no URI it is just "b".
         */
        String qualifiedName(int uricode, int localcode) {
            String uri = nameTable.get(uricode);
            String local = nameTable.get(localcode);
            if (uri == null) {
                return local;
            } else {
                return uri + ' ' + local;
            }
        }

        @Override
        public boolean isMergeable() {
            // Modifiers of this index may be merged only when the index is unique.
            return ElementNameIndex.this.isUnique();
        }

        @Override
        public ElementProvider getCompatibilityInfo() {
            return ElementNameIndex.this.getElementProvider();
        }

        @Override
        public boolean matches(AbstractIndex index) {
            return !sameIndex((AbstractIndex) ElementNameIndex.this, index);
        }
    }

    @Override
    ElementIndexModifier createModifier(DomNode top, ChangeType add) {
        return new ElementNameModifier(add) {
            @Override
            void updateElement(DomElement elem, int uricode, int localcode, DirectionOfModification direction, boolean isLibraryChildUpdate) {
                // Side-branch visits add no posting; for every other direction the modifier's
                // changeType is applied for this element's key and page-and-slot.
                if (direction != DirectionOfModification.SIDEBRANCH) {
                    ElementNameIndex.this.applyChange(new SingleValuePosting(qualifiedName(uricode, localcode)), pageAndSlotOf(elem), changeType);
                }
            }

            @Override
            public void addIndex(AbstractIndex index) {
                sameIndex(ElementNameIndex.this, index);
            }
        };
    }

    @Override
    ElementIndexModifier createCacheModifier(final MemoryBudgetCache cache) {
        return new ElementNameModifier(ChangeType.ADD) {
            // One builder per modifier, created from the given budget cache, collects all postings
            // this modifier produces.
            private final IndexBuilder builder = ElementNameIndex.this.createBuilder(cache);
            @Override
            void updateElement(DomElement elem, int uricode, int localcode, DirectionOfModification direction, boolean isLibraryChildUpdate) {
                // Cache building is expected never to see side-branch visits, so every element
                // becomes a posting.
                assert direction != DirectionOfModification.SIDEBRANCH;
                builder.processValue(new SingleValuePosting(qualifiedName(uricode, localcode)), pageAndSlotOf(elem));
            }
            @Override
            public void addIndex(AbstractIndex index) {
                builder.addIndex(index);
            }
        };
    }

    @Override
    String getTypeName() {
        return "elementindex";
    }
    
 
}
