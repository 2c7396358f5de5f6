/*
 * Removes keys from an external index of one segment. It forwards a raw collection named tree, a
 * long value, an int of index options and the index descriptor to the session, and returns
 * nothing.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.Collection;

final class ExternalIndexRemoveKeysRequest extends RemoteSession.VoidRequest {

    final RemoteSession session;

    private final SegmentBase segment;

    /**
     * tree is a raw Collection stored by reference, so any change the caller makes to it before
     * execution is what gets forwarded.
     */
    private final Collection tree;

    private final long value;

    private final int indexOptions;

    private final ExternalIndexDescriptor liCtx;

    ExternalIndexRemoveKeysRequest(RemoteSession session, SegmentBase segment, Collection tree, long value, int indexOptions, ExternalIndexDescriptor liCtx) {
        session.super();
        this.session = session;
        this.segment = segment;
        this.tree = tree;
        this.value = value;
        this.indexOptions = indexOptions;
        this.liCtx = liCtx;
    }

    @Override
    void executeVoid() throws IOException {
        session.requestExternalIndexRemoveKeys(segment, tree, value, indexOptions, liCtx);
    }

}
