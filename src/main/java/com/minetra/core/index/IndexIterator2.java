package com.minetra.core.index;

import java.util.Date;

public interface IndexIterator2 extends PositionedValueIterator
{

    /**
     * Number of entries behind this iterator; MergedIndexIterator sums these.
     */
    int getSize();
    
    /**
     * @return Date range of the data behind this iterator.
     */
    com.minetra.util.ComparableRange<Date> getLastModified();

    public static final int MAX_SIZE = 200;

}
