/*
 * Maps names to integer codes for a namebase held by a remote session, forwarding every lookup,
 * statistics and check call to the session, keyed by the namebase root page. The wrapper stores
 * only the session and the root page.
 */
package com.minetra.kernel;

import com.minetra.util.ReportPrinter;

import java.util.List;

/**
 * Wrapper for a concurrent namebase of RemoteSession; every operation is delegated to the session.
 */
final class RemoteNamebase extends AbstractStringTable {

	private final RemoteSession session;
	private final long rootPage;

	public RemoteNamebase(RemoteSession session, long rootpage) {
		this.session = session;
		rootPage = rootpage;
	}

	@Override
    public int lookupId(String name, boolean assignWhenMissing) {
		// The flag goes to the session unchanged; whether a missing name gets a new code depends
		// on it.
		return session.getOrMaybeSetInConcurrentNamebase(rootPage, name, assignWhenMissing);
	}

	@Override
    public String get(int code) {
		return session.getInConcurrentNamebase(rootPage, code);
	}

	@Override
    public void clearEntries() {
		session.releaseAllPagesOfConcurrentNamebase(rootPage);
	}

	@Override
    public int getSize() {
		return session.getStoragePagesOfConcurrentNamebase(rootPage);
	}

	@Override
    public int getNumEntries() {
		return session.getNumEntriesOfConcurrentNamebase(rootPage);
	}

	@Override
    public List<Long> getPageList() {
		return session.getNamebasePagesList(rootPage);
	}

	@Override
    public boolean containsEntry(ReportPrinter pw, String ownerName) {
		return session.checkNamebaseOwnerPagesOwner(rootPage, pw, ownerName);
	}

	@Override
    public List<Integer> getKeyTypes() {
		return session.getCompressionMappingIds(rootPage);
	}

}
