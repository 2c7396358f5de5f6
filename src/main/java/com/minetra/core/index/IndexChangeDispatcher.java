/*
 * Receives a node change and its change type, and passes it to an IndexChangeListener.
 */
package com.minetra.core.index;

import com.minetra.dom.VersionedNode;

public interface IndexChangeDispatcher {
	void dispatchChange(final VersionedNode node, MinetraIndex.ChangeType changeType, IndexChangeListener indexChangeListener);
}
