/*
 * Base for chained write tasks on the slots from start to end of one page, carrying a free-space
 * count that subclasses may change.
 */
package com.minetra.core;

import com.minetra.kernel.Page;

public abstract class SlotPageStep extends WriteTask {
	protected final Page slotPage;
	protected final int start;
	protected final int end;
	protected int freeSpace;

	protected SlotPageStep(Page slotPage, int start, int end, int freeSpace, WriteTask next) {
		super(next);
		this.slotPage = slotPage;
		this.start = start;
		this.end = end;
		this.freeSpace = freeSpace;
	}
}
