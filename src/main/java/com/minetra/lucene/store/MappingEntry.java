package com.minetra.lucene.store;

import com.google.common.collect.Lists;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.util.ReportPrinter;

import java.util.List;
import java.util.UUID;

/**
 * Stores a stylesheet UUID in its two long values, and its path and value dictionaries in its
 * first and second refs.
 */
public class MappingEntry extends PackedRecord
{

	/**
	 * Constructor for an existing entry
	 */
	protected MappingEntry(Page page, int slot)
	{
		super(page, slot);
	}

	/**
	 * Create a new entry
	 */
	static MappingEntry create(SegmentBase segmentRef)
	{
		return PackedRecord.create(segmentRef, false);
	}

	/**
	 * Delete all references this entry has
	 */
	void delete()
	{
		// Both dictionaries must exist. They are released before the record itself.
		this.getFirstRef().deleteNamebase();
		this.getSecondRef().deleteNamebase();
		this.deleteOwnerObject();
	}

	/**
	 * The id, here a uuid of the stylesheet
	 */
	public UUID getId()
	{
		// The order must match setId: most significant bits first, least significant second.
		long msb = this.getFirstValue();
		long lsb = this.getSecondValue();
		return new UUID(msb, lsb);
	}

	void setId(UUID id)
	{
		this.setFirstValue(id.getMostSignificantBits());
		this.setSecondValue(id.getLeastSignificantBits());
	}

	public boolean isConsistent(ReportPrinter pw)
	{
		// Both dictionaries are verified before combining, so both get reported.
		boolean path = getFirstRef().checkNamebaseOwnerPagesOwner(pw);
		boolean value = getSecondRef().checkNamebaseOwnerPagesOwner(pw);
		return path && value;
	}

	/**
	 * Get all pages that make up this compression mapping entry
	 */
	public List<Long> getAllPages()
	{
		List<Long> result = Lists.newArrayList();
		result.add(getPageid());
		result.addAll(getFirstRef().getAllPages());
		result.addAll(getSecondRef().getAllPages());
		return result;
	}
}
