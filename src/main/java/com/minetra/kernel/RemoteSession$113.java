/*
 * Collects the page ids of the concurrent namebase at rootpage: a fresh list is created on each
 * execute, handed to the session's pages-list method, and returned with whatever that call added.
 */
package com.minetra.kernel;

import com.minetra.core.util.ArrayListLong;

import java.io.IOException;
import java.util.List;

/**
 * Remote request getting the pages list of a concurrent namebase
 */
final class RemoteSession$113 extends RemoteSession.RemoteRequest<List<Long>> {
	RemoteSession$113(final RemoteSession session, final long rootpage) {
		session.super();
		this.session = session;
		this.rootpage = rootpage;
	}
	
	final RemoteSession session;
	private final long rootpage;
	
	@Override
	List<Long> execute() throws IOException {
		List<Long> pages = new ArrayListLong();
		session.requestConcurrentNamebasePagesList(rootpage, pages);
		return pages;
	}
}
