/*
 * Gives a stored record at a page slot a type, adding no behaviour beyond its inherited store
 * superclass.
 */
package com.minetra.dom;

import com.minetra.kernel.Page;

final class SegmentId extends SegmentIdStore {

	SegmentId(Page page, int slot) {
		super(page, slot);
	}
}
