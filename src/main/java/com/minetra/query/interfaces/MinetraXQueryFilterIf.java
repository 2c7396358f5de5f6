/*
 * A filter takes a list of items and returns the ones that pass; each item exposes the value to
 * test and the document it comes from. Through FilterModifier a filter can replace itself or
 * change the size hint for the rest of the query.
 */
package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.List;

/**
 * Filters the documents that a query reads (see
 * MinetraXQueryQueryIf.setDocumentFilter).
 */
public interface MinetraXQueryFilterIf {

    /**
     * An item of the sequence to filter.
     */
    public interface Item {
        /**
         * @return the value the filter condition looks at
         */
        public MinetraXQueryValueIf getFilterValue();

        /**
         * @return the document (or library) the item belongs to
         */
        public MinetraLibraryChildIf getLibraryChild();
    }

    /**
     * Lets a filter replace itself, or the size hint, for the rest of the
     * query.
     */
    public interface FilterModifier {
        /**
         * The given filter is used instead of this one from then on.
         */
        public void setFilter(MinetraXQueryFilterIf filter);

        /**
         * Replaces the size hint for the rest of the query.
         */
        public void setSizeHint(int sizeHint);
    }

    /**
     * @param sequence the items to filter, in order
     * @param modifier to change the filter for later calls
     * @return the items that pass, in the same order
     */
    public <T extends Item> List<T> filter(List<T> sequence, FilterModifier modifier);
}
