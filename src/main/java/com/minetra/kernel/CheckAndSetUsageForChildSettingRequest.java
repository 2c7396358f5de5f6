/*
 * Captures the arguments for a usage check-and-set on a child segment setting, so the call can run
 * later as a remote request. The constructor stores the session and seven values. execute hands
 * them unchanged, in constructor order, to the session and returns the SegmentUsage it gets back.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;

import java.io.IOException;

final class CheckAndSetUsageForChildSettingRequest extends RemoteSession.RemoteRequest<MinetraSegmentIf.SegmentUsage> {

    final RemoteSession session;

    private final SegmentBase segment;

    private final boolean detachable;

    private final boolean isOnDetachableSeg;

    private final boolean inSelf;

    private final boolean hasAncestor;

    private final boolean inAncestor;

    private final String parentId;

    CheckAndSetUsageForChildSettingRequest(RemoteSession session, SegmentBase segment, boolean detachable, boolean isOnDetachableSeg, boolean inSelf, boolean hasAncestor, boolean inAncestor, String parentId) {
        // RemoteRequest is an inner class of RemoteSession, so this qualified super call binds the
        // given session as the enclosing instance before the fields are set.
        session.super();
        this.session = session;
        this.segment = segment;
        this.detachable = detachable;
        this.isOnDetachableSeg = isOnDetachableSeg;
        this.inSelf = inSelf;
        this.hasAncestor = hasAncestor;
        this.inAncestor = inAncestor;
        this.parentId = parentId;
    }

    @Override
    MinetraSegmentIf.SegmentUsage execute() throws IOException {
        return session.requestCheckAndSetUsageForChildSegmentSetting(segment, detachable, isOnDetachableSeg, inSelf, hasAncestor, inAncestor, parentId);
    }

}
