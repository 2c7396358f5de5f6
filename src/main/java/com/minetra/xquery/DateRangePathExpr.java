/*
 * Node item that limits navigation to a date range. When the wrapped node is date indexed, its
 * children come from childrenInRange, and each is wrapped as a VersionedDocumentExpr. Otherwise
 * the normal child listing is used, and wrapChild carries the same range onto every child. The
 * node's index list view is filtered by the same range through DateRestrictedIndexList.
 */
package com.minetra.xquery;

import com.google.common.base.Function;
import com.minetra.core.index.DateRestrictedIndexList;
import com.minetra.core.index.IndexListView;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.util.ComparableRange;
import com.minetra.util.IteratorView;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Date;

public class DateRangePathExpr extends NodeItem
{
    private final ComparableRange<Date> dateRange;
    /**
     * Constructor
     * @param value Value to search
     * @param range Date Range
     */
    public DateRangePathExpr(DomBasicLibraryChild value, ComparableRange<Date> range) 
    {
        super(value);
        this.dateRange = range;
    }

    @Override
    protected IterableIterator<NodeItem> listChildren(boolean preserveOrder)
    {
        if (hasDateIndex())
        {
            IterableIterator<DomNode> iterator = getNode().childrenInRange(dateRange, true);
            return IteratorView.transform(iterator, new Function<DomNode, NodeItem>() {

                // Called only from apply; the cast requires childrenInRange to return
                // library-child nodes.
                public NodeItem toDateNode(DomNode from)
                {
                    return new VersionedDocumentExpr((DomBasicLibraryChild) from);
                }

                public NodeItem apply(DomNode from)
                {
                    return toDateNode (from);
                }

            });
        }
        // Nodes without a date index list children normally, and each child is wrapped through
        // wrapChild below.
        return super.listChildren (preserveOrder);
    }
     
    @Override
    public IndexListView getNodeIndex()
    {
        return new DateRestrictedIndexList(getNodeImpl().getIndexList(), dateRange);
    }

    @Override
    protected NodeItem wrapChild(DomBasicLibraryChild child)
    {
        // Children keep the same range, so the date filter applies at every depth of the
        // non-indexed path.
        return new DateRangePathExpr(child, dateRange);
    }
    
    /**
     * @return Returns true if the node is an attribute or can query by date index
     */
    @Override
    public boolean isAttribute()
    {
        // Date-indexed nodes also report themselves as attributes, in addition to real attribute
        // nodes.
        return super.isAttribute() || hasDateIndex();
    }
    
    private boolean hasDateIndex()
    {
        return getNode().isDateIndexed();
    }

}
