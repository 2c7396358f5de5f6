package com.minetra.lucene.store;

import com.google.common.collect.Lists;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.util.ReportPrinter;

import java.util.List;
import java.util.UUID;

/**
 * An entry which holds a pair of namebases for path and value mapping.
 */
public class LICompressionMappingEntry extends LICompressionMappingEntryStore
{
    /**
     * For the case when you need an object reference based on
     * the unique (page, slot) combination.
     */
    protected LICompressionMappingEntry(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * create a new instance of LICompressionMappingEntry with given segment
     * @param segment The segment in which the new LICompressionMappingEntry shall be created.
     */
    static LICompressionMappingEntry createLICompressionMappingEntryObject(SegmentBase segment)
    {
        return LICompressionMappingEntryStore.createLICompressionMappingEntry(segment, false);
    }

    /**
     * Deletes both namebases and this entry.
     */
    void delete()
    {
        // The namebases are deleted before the owner object, while the entry still holds their
        // references.
        getPathMapping().deleteNamebase();
        getValueMapping().deleteNamebase();
        deleteOwnerObject();
    }

    /**
     * Gets the id of the entry.
     */
    public UUID getId()
    {
        long msb = getIdMSB();
        long lsb = getIdLSB();
        // The id is rebuilt from the two stored halves written by setId.
        return new UUID(msb, lsb);
    }

    /**
     * Sets the id of this entry.
     */
    void setId(UUID id)
    {
        // The id must not be null.
        setIdMSB(id.getMostSignificantBits());
        setIdLSB(id.getLeastSignificantBits());
    }

    /**
     * Checks the namebase consistency.
     */
    public boolean checkEntry(ReportPrinter pw)
    {
        // Both checks always run, so problems in both namebases get reported.
        boolean path = getPathMapping().checkNamebaseOwnerPagesOwner(pw);
        boolean value = getValueMapping().checkNamebaseOwnerPagesOwner(pw);
        return path && value;
    }

    public List<Long> getAllPages()
    {
        List<Long> result = Lists.newArrayList();
        // The entry's own page comes first, followed by the pages of both namebases.
        result.add(getPageid());
        result.addAll(getPathMapping().getAllPages());
        result.addAll(getValueMapping().getAllPages());
        return result;
    }

}
