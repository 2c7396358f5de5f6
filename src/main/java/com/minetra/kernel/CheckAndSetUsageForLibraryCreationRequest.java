/*
 * Holds the arguments for a usage check-and-set done when a library is created. On execute it
 * forwards them to the session's matching request method, whose SegmentUsage becomes the result.
 * Nothing is computed here; the request only carries values from construction to execution.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;

import java.io.IOException;

final class CheckAndSetUsageForLibraryCreationRequest extends RemoteSession.RemoteRequest<MinetraSegmentIf.SegmentUsage> {

    final RemoteSession session;

    private final SegmentBase segment;

    private final boolean detachable;

    private final boolean isParentDetachable;

    private final boolean isParentOnDetachableSeg;

    private final boolean inParent;

    private final boolean notInAncestor;

    private final String parentSegId;

    CheckAndSetUsageForLibraryCreationRequest(RemoteSession session, SegmentBase segment, boolean detachable, boolean isParentDetachable, boolean isParentOnDetachableSeg, boolean inParent, boolean notInAncestor,
                                              String parentSegId) {
        session.super();
        this.session = session;
        this.segment = segment;
        this.detachable = detachable;
        this.isParentDetachable = isParentDetachable;
        this.isParentOnDetachableSeg = isParentOnDetachableSeg;
        this.inParent = inParent;
        this.notInAncestor = notInAncestor;
        this.parentSegId = parentSegId;
    }

    @Override
    MinetraSegmentIf.SegmentUsage execute() throws IOException {
        // Arguments keep the constructor's order, with parentSegId last. The two parent flags sit
        // between detachable and inParent, and every flag is a plain boolean, so swapping two of
        // them would still compile.
        return session.requestCheckAndSetUsageForLibraryCreation(segment, detachable, isParentDetachable, isParentOnDetachableSeg, inParent, notInAncestor, parentSegId);
    }

}
