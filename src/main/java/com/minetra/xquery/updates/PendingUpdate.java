/*
 * Base type for queued updates: each one names the nodes it touches, applies itself to a
 * ModificationState shared across one application, and reports a priority. compareTo compares
 * priorities only, so the sort in applyAll runs lower priorities first, and since Collections.sort
 * is stable, updates with the same priority keep their queue order.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomNode;

import java.util.Collection;

public abstract class PendingUpdate implements Comparable<PendingUpdate>
{
	abstract Collection<? extends DomNode> targetNodes();

	abstract void apply(PendingUpdateList.ModificationState modState);

	abstract int priority();

	@Override
	public int compareTo(PendingUpdate o)
	{
        int ourOrder = priority();
		int otherSortOrder = o.priority();
        if (ourOrder < otherSortOrder)
			return -1;
		if (ourOrder > otherSortOrder)
			return 1;
		return 0;
	}
}
