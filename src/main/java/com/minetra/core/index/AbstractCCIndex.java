/*
 * Holds the node-filter class name given at construction and provides default document handling
 * for index types built on it. Indexing a document without a class loader passes a null loader to
 * the two-argument form, which indexes nothing. Removing a document does nothing.
 */
package com.minetra.core.index;

import com.minetra.dom.DomLibraryChild;
import com.minetra.index.interfaces.MinetraCCIndexIf;

import org.w3c.dom.Document;

/**
 * Base class for indexes implementing {@link MinetraCCIndexIf}.
 */
abstract class AbstractCCIndex extends BaseIndex implements MinetraCCIndexIf {
    private final String nodeFilterClassName;

    AbstractCCIndex(final DomLibraryChild libraryChild, final String name, final int collectionType,
                    final int userFlags, final String nodeFilterClassName) {
        super(libraryChild, name, collectionType, userFlags);
        this.nodeFilterClassName = nodeFilterClassName;
    }

    @Override
    public String getNodeFilterClassName() {
        return this.nodeFilterClassName;
    }

    @Override
    public boolean indexDocument(Document document) {
        // The null loader lands in the two-argument form, so overriding that one method covers
        // both entry points.
        return indexDocument(document, null);
    }

    @Override
    public boolean indexDocument(Document document, ClassLoader classLoader) {
        // Always returns false and never reads the document.
        return false;
    }

    @Override
    public void removeDocument(Document document) {
    }
}
