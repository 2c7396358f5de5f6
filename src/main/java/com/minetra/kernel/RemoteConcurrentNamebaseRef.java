/*
 * Exposes a concurrent namebase, which maps between names and int codes, by forwarding each call
 * to the RemoteSession with the namebase root page.
 */
package com.minetra.kernel;

import com.minetra.util.ReportPrinter;

import java.util.List;

final class RemoteConcurrentNamebaseRef extends ConcurrentNamebaseRef {

    private final RemoteSession session;
    private final long rootpage;


    public RemoteConcurrentNamebaseRef(RemoteSession session, long rootpage) {
        this.session = session;
        this.rootpage = rootpage;
    }

    public int getOrMaybeSet(String name, boolean assignWhenMissing) {
        // Returns the session's code for name; assignWhenMissing decides whether the session may
        // create a code for a name it does not have.
        return session.getOrMaybeSetInConcurrentNamebase(rootpage, name, assignWhenMissing);
    }



    public String get(int code) {
        // The reverse lookup, from a code back to its name.
        return session.getInConcurrentNamebase(rootpage, code);
    }

    public void releaseAllPages() {
        session.releaseAllPagesOfConcurrentNamebase(rootpage);
    }



    public int getStoragePages() {
        return session.getStoragePagesOfConcurrentNamebase(rootpage);
    }


    public int getNumEntries() {
        return session.getNumEntriesOfConcurrentNamebase(rootpage);
    }

    public List<Long> getNamebasePagesList() {
        return session.getNamebasePagesList(rootpage);
    }


    public boolean checkNamebaseOwnerPagesOwner(ReportPrinter pw, String ownerName) {
        return session.checkNamebaseOwnerPagesOwner(rootpage, pw, ownerName);
    }


    public List<Integer> getMappingIds() {
        return session.getCompressionMappingIds(rootpage);
    }
}
