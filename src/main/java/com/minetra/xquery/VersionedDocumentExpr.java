/*
 * Node item for a versioned library child; it exposes no children and is never an attribute. For a
 * document, its node index is restricted to the single date of the document's version, so lookups
 * see only entries for that instant. Other library children return their plain index list.
 */
package com.minetra.xquery;

import com.minetra.core.index.DateRestrictedIndexList;
import com.minetra.core.index.IndexListView;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.util.ComparableRange;
import com.minetra.util.IteratorView;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.Version;

import java.util.Date;

public class VersionedDocumentExpr extends NodeItem {

    public VersionedDocumentExpr(DomBasicLibraryChild value) {
        super(value);
    }

    @Override
    protected IterableIterator<NodeItem> listChildren(boolean ordered) {
        // Versioned documents list no children, whatever ordered is.
        return IteratorView.empty();
    }

    @Override
    public IndexListView getNodeIndex() {
        final DomBasicLibraryChild value = getNodeImpl();
        // Only documents carry a version here, so any other child falls through to its
        // unrestricted index.
        if (value instanceof DomDocument) {
            DomDocument doc = (DomDocument)value;
            Version version = doc.getMinetraVersion();
            return new DateRestrictedIndexList(doc.getIndexList(), new ComparableRange<Date>(version.getDate(),
                    version.getDate()));
        }
        return value.getIndexList();
    }

    @Override
    public boolean isAttribute() {
        return false;
    }
}
