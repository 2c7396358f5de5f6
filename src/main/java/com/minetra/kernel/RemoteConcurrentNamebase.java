/*
 * Maps names to integer codes and back for a name table held behind a remote session, forwarding
 * every lookup, count and page query with the root page that identifies the table. lookup may
 * create a code for an unknown name when asked, so it can change the remote table, while get only
 * reads it.
 */
package com.minetra.kernel;

import com.minetra.util.ReportPrinter;

import java.util.List;

final class RemoteConcurrentNamebase extends NameTable {
    private final RemoteSession session;
    private final long rootPage;

    public RemoteConcurrentNamebase(RemoteSession session, long rootpage) {
        this.session = session;
        this.rootPage = rootpage;
    }

    @Override
    public int lookup(String name, boolean assignWhenMissing) {
        // With assignWhenMissing set, the session may allocate a new code for a name it does not
        // know yet.
        return session.getOrMaybeSetInConcurrentNamebase(
                rootPage, name, assignWhenMissing);
    }

    @Override
    public String get(int code) {
        return session.getInConcurrentNamebase(rootPage, code);
    }

    @Override
    public void releaseAllPages() {
        session.releaseAllPagesOfConcurrentNamebase(rootPage);
    }

    @Override
    public int getStoragePages() {
        return session.getStoragePagesOfConcurrentNamebase(rootPage);
    }

    @Override
    public int getNumEntries() {
        return session.getNumEntriesOfConcurrentNamebase(rootPage);
    }

    @Override
    public List<Long> getPageIds() {
        return session.getNamebasePagesList(rootPage);
    }

    @Override
    public boolean checkPagesOwner(ReportPrinter pw, String ownerName) {
        return session.checkNamebaseOwnerPagesOwner(rootPage, pw,
                ownerName);
    }

    @Override
    public List<Integer> getMappingIds() {
        return session.getCompressionMappingIds(rootPage);
    }
}
