/*
 * Adapts an iterator of version labels into an iterator of their texts. Each label is read only
 * when next is called, so the wrapper follows the underlying iterator's position and end.
 */
package com.minetra.versioning;

import com.minetra.util.AbstractIterableIterator;

import java.util.Iterator;

/**
 * Gives the label texts of an iterator over version labels.
 */
final class LabelIteratorWrapper extends AbstractIterableIterator<String> {

	private final Iterator<VersionLabel> labels;

	LabelIteratorWrapper(final Iterator<VersionLabel> labels) {
		this.labels = labels;
	}

	@Override
	public boolean hasNext() {
		return labels.hasNext();
	}

	@Override
	public String next() {
		return labels.next().getLabel();
	}
}
