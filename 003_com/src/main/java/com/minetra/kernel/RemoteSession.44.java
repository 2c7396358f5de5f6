package com.minetra.kernel;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.Pair;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

	/** The TCP/IP connection to the X-Hive/DB server. */
	private SocketConnection connection;
	/** The primary connection to the primary X-Hive/DB node */
	private SocketConnection primaryConnection;

	/**
	 * X-Hive/DB node name which is associated with the current connection.
	 */
	private String currentNode;	
	
	// -------------------------------------------------------------------------
	// RPC protocol
	// -------------------------------------------------------------------------

	abstract static class Protocol<T> {
		private final int requestCode;

		protected Protocol(int requestCode) {
			this.requestCode = requestCode;
		}
		
		int getRequestCode() {
			return requestCode;
		}

		abstract void writeRequest(SocketConnection.ConnectionStream c) throws IOException;

		/**
		 * By default no reply body is read and null is returned; only protocols with a reply
		 * override this.
		 */
		T readResponse(SocketConnection.ConnectionStream c) throws IOException {
			return null;
		}

		abstract boolean isReadOnly();
	}

	abstract static class WriteProtocol<T> extends Protocol<T> {
		protected WriteProtocol(int requestCode) {
			super(requestCode);
		}

		@Override
		final boolean isReadOnly() {
			return false;
		}

	}

	private class NameIterator extends BaseIterator {

		private final DatabaseImpl database;

		private final int num;

		private final String[] names;

		private int index;

		public NameIterator(DatabaseImpl database, int num, String[] names) {
			this.database = database;
			this.num = num;
			this.names = names;
		}

		@Override
		public boolean hasNext() {
			// This is bounded by num rather than names.length, so num must not exceed the array
			// length.
			if (index < num) {
				return true;
			}
			return false;
		}

		public RemoteSegment nextSession() {
			// Past the last name this throws instead of indexing beyond num.
			if (index == num) {
				throw new NoSuchElementException();
			}
			String name = names[index++];
			// A new reference is created on every call; no instance is reused.
			return new NamedSegmentRef(RemoteSession.this, database, name,
					false);
		}

		@Override
		public Object next() {
			return nextSession();
		}

	}


	/**
	 * Enframes a call in try-catch block for {@link IOException IOExceptions}.
	 */
	abstract class CheckedCall<T> {

		/**
		 * Enframes a call in try-catch block.
		 * 
		 * @throws RuntimeException
		 */
		T call() {
			try {
				// Only IOException is wrapped, as MinetraException code 2006; runtime exceptions
				// pass through unchanged.
				return execute();
			} catch (IOException e) {
				throw new MinetraException(2006, e);
			}
		}

		/** Override this in a subclass. */
		abstract T execute() throws IOException;
	}

	/** {@link CheckedCall} which does not return a value (<code>null</code> is returned by default.) */
	abstract class VoidCall extends CheckedCall<Object> {

		/**
		 * Enframes a call in try-catch block.
		 * 
		 * @throws RuntimeException
		 *             in case of an {@link IOException}
		 */
		@Override
		Object call() {
			try {
				// call is overridden, so execute is never reached and this always returns null.
				invokeVoid();
			} catch (IOException e) {
				throw new MinetraException(2006, e);
			}
			return null;
		}

		/**
		 * Overrides {@link CheckedCall}. Never invoked.
		 */
		@Override
		final Object execute() throws IOException {
			return null;
		}

		/**
		 * Enframes a call in try-catch block.
		 * 
		 * @throws IOException
		 */
		abstract void invokeVoid() throws IOException;

	}
	
	/*
	 * Subsessions stuff
	 */
	
	/**
	 * Data for subsession status and subsession connection.
	 * @see SubSession#connection
	 */
	private final class SubSession {

		/**
		 * The underlying subsession connection.
		 * Can be <code>null</code>.
		 */
		private final SocketConnection connection;

		/**
		 * Name of X-Hive/DB node which is associated with the subsession.
		 */
		private final String nodeName;
		
		private String userName;

		private long transactionId;

		/**
		 * Subsession authentication status.
		 * <p><code>true</code> means that the authentication was already performed.
		 * <p><code>false</code> - authentication wasn't done yet.
		 */
		private boolean authenticated;


		/**
		 * A new subsession starts with transaction id 0 and unauthenticated.
		 */
		SubSession(SocketConnection connection, String nodeName, String userName) {
			this.connection = connection;
			this.nodeName = nodeName;
			this.userName = userName;
			this.transactionId = 0;
			this.authenticated = false;
		}
		
		SocketConnection getConnection() {
			return connection;
		}

		String getNodeName() {
			return nodeName;
		}


		void setUserName(String userName) {
			this.userName = userName;
		}


		String getUserName() {
			return this.userName;
		}
		
		long getTransactionId() {
			return transactionId;
		}

		void setTransactionId(long transactionId) {
			this.transactionId = transactionId;
		}

		boolean isAuthenticated() {
			return this.authenticated;
		}

		void setAuthenticated(boolean authenticated) {
			this.authenticated = authenticated;
		}


		void terminate() {
			// A subsession with a null connection is skipped, so terminate is a no-op for it.
			if (this.connection != null)
				closeConnection(this.connection, this.nodeName);
		}
	}
	
	/** Action sent to one or more subsession(s). */
	private static abstract class SubSessionAction {
		/** Instructs what to do with <code>subSession</code>. */
		abstract void apply(SubSession subSession);

		/** Returns the nodes that this action will apply to. */
		Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
			// "primary" is always excluded, so the primary connection is never visited as a
			// subsession. With no skipped names, only it is dropped.
			Set<String> skipped = Sets.newHashSet(skippedNode);
			skipped.add("primary");
			// Guava returns a live, unmodifiable view backed by allNodes rather than a copy, so
			// later changes to allNodes show through.
			Set<String> nodes = Sets.difference(allNodes, skipped);
			return nodes;
		}

		/** Invoked if {@link #apply(SubSession)} on a subsession fails. */
		void onFailure(@SuppressWarnings("unused") Exception e,
					   @SuppressWarnings("unused") String nodeName) {
		}
	}
	

	@RPCMethod("REQUEST_SEGMENT_LIST_CACHE_FIND_KEY")
	String requestSegListCacheFindKey(final String schemaVersion) {
		// the lookup always goes to the primary node; the previous connection is restored afterwards
		SocketConnection savedConn = connection;
		String savedNode = currentNode;
		try {
			if (!"primary".equals(currentNode)) {
				currentNode = "primary";
				connection = primaryConnection;
			}
			return performWithCatch(new WriteProtocol<String>(243) {
				@Override
				void writeRequest(SocketConnection.ConnectionStream c) throws IOException {
					c.writeUTF(schemaVersion);
				}

				// The reply is a presence flag followed by the key string; with no key the string
				// is absent and null is returned.
				String readSchemaVersion(SocketConnection.ConnectionStream c) throws IOException {
					final boolean hasKey = c.readBoolean();
					return hasKey ? c.readUTF() : null;
				}

				@Override
				String readResponse(SocketConnection.ConnectionStream c) throws IOException {
				    return readSchemaVersion(c);
				}
			});
		} finally {
			// This check mirrors the one above, so the swap and the restore stay paired even if
			// the request throws.
			if (!"primary".equals(savedNode)) {
				currentNode = savedNode;
				connection = savedConn;
			}
		}
	}

	@Override
	public boolean keyExistsInSegmentIdsMap(String key) {
		// A key mapped to null marks a list removed by removeAll..., and answers false without a
		// server round trip. Only an absent key goes to the server.
		if (getPrivateSegmentIdsMap().containsKey(key)) {
			Collection<String> segs = getPrivateSegmentIdsMap().get(key);
			if (segs == null) {
				return false;
			} else {
				assert !segs.isEmpty();
				return true;
			}
		}
		return requestSegListCacheKeyExists(LineProtocol.SegmentListCacheTypeCode.SEGMENTS, key);
	}

	@Override
	public boolean keyExistsInDescendantSegmentIdsMap(String key) {
		// A null value means the list was removed, the same as in the segment map.
		if (getPrivateDescendantSegmentIdsMap().containsKey(key)) {
			Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(key);
			if (segs != null) {
				return true;
			} else {
				return false;
			}
		}
		return requestSegListCacheKeyExists(LineProtocol.SegmentListCacheTypeCode.DESCENDANT_SEGMENTS, key);
	}

	@Override
	public Collection<String> getSegmentIds(String schemaVersion) {
		// A locally present entry is expected to be non-null and non-empty; otherwise the list is
		// fetched from the server.
		if (getPrivateSegmentIdsMap().containsKey(schemaVersion)) {
			Collection<String> segs = getPrivateSegmentIdsMap().get(schemaVersion);
			assert segs != null && !segs.isEmpty();
			return segs;
		}
		return requestSegListCacheFetch(LineProtocol.SegmentListCacheTypeCode.SEGMENTS, schemaVersion);
	}

	@Override
	public Collection<String> getDescendantSegmentIds(String schemaVersion) {
		if (getPrivateDescendantSegmentIdsMap().containsKey(schemaVersion)) {
			Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(schemaVersion);
			assert segs != null;
			return segs;
		}
		return requestSegListCacheFetch(LineProtocol.SegmentListCacheTypeCode.DESCENDANT_SEGMENTS, schemaVersion);
	}

	@Override
	public void addToSegmentIds(String schemaVersion, String segmentId) {
		// The local copy is updated only when the key is already cached, but the server is always
		// told.
		if (getPrivateSegmentIdsMap().containsKey(schemaVersion)) {
			Collection<String> segs =  getPrivateSegmentIdsMap().get(schemaVersion);
			assert !segs.isEmpty();
			segs.add(segmentId);
		}
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_TO_SEGMENTS, schemaVersion, segmentId); 
	}

	@Override
	public void addToDescendantSegmentIds(String schemaVersion, String segmentId) {
		if (getPrivateDescendantSegmentIdsMap().containsKey(schemaVersion)) {
			getPrivateDescendantSegmentIdsMap().add(schemaVersion, segmentId);
		}
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_TO_DESCENDANT_SEGMENTS, schemaVersion, segmentId);
	}

	@Override
	public void addAllToSegmentIds(String schemaVersion,
	        Collection<String> segmentIds) {
		// Unlike the single-add methods, this writes the local map even when the key was not
		// cached.
		getPrivateSegmentIdsMap().putAll(schemaVersion, segmentIds);
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_ALL_TO_SEGMENTS, schemaVersion, segmentIds.toArray(new String[0]));
	}

	@Override
	public void addAllToDescendantSegmentIds(String schemaVersion,
	        Collection<String> segmentIds) {
		// This assumes the key is not cached yet; the replace method below handles an existing
		// entry.
		assert !getPrivateDescendantSegmentIdsMap().containsKey(schemaVersion);

		getPrivateDescendantSegmentIdsMap().putAll(schemaVersion, segmentIds);
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_ALL_TO_DESCENDANT_SEGMENTS, schemaVersion, segmentIds.toArray(new String[0]));
	}

	@Override
	public void removeAllFromSegmentIds(String segmentId) {
		// This stores null rather than removing the key, so lookups see a removed list instead of
		// asking the server.
		getPrivateSegmentIdsMap().put(segmentId, null);
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_ALL_FROM_SEGMENTS, segmentId);
	}

	@Override
	public void removeAllFromDescendantSegmentIds(String segmentId) {
		getPrivateDescendantSegmentIdsMap().put(segmentId, null);
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_ALL_FROM_DESCENDANT_SEGMENTS, segmentId);
	}

	@Override
	public void removeFromSegmentIds(String schemaVersion, String segmentId) {
		if (getPrivateSegmentIdsMap().containsKey(schemaVersion)) {
			Collection<String> segs = getPrivateSegmentIdsMap().get(schemaVersion);
			assert segs != null;
			getPrivateSegmentIdsMap().remove(schemaVersion, segmentId);
		}
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_FROM_SEGMENTS, schemaVersion, segmentId);
	}

	@Override
	public void removeFromDescendantSegmentIds(String schemaVersion,
	        String segmentId) {
		if (getPrivateDescendantSegmentIdsMap().containsKey(schemaVersion)) {
			Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(schemaVersion);
			assert segs != null;
			getPrivateDescendantSegmentIdsMap().remove(schemaVersion, segmentId);
		}
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_FROM_DESCENDANT_SEGMENTS, schemaVersion, segmentId);
	}

	@Override
	public void replaceValuesInDescendantSegmentIds(String schemaVersion,
	        Collection<String> segmentIds) {
		if (getPrivateDescendantSegmentIdsMap().containsKey(schemaVersion)) {
			Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(schemaVersion);
			assert segs != null;
			// The old values are dropped before the new ones are added, so the entry ends up
			// holding exactly segmentIds.
			getPrivateDescendantSegmentIdsMap().remove(schemaVersion);
			getPrivateDescendantSegmentIdsMap().putAll(schemaVersion, segmentIds);
		}
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REPLACE_IN_DESCENDANT_SEGMENTS,
									schemaVersion,
									segmentIds.toArray(new String[0]));
	}

	@Override
	public String findKeyInSegmentIdsMap(String segmentName) {
		// There is no local lookup here; every call is a round trip to the primary node.
		return requestSegListCacheFindKey(segmentName);
	}

	// -------------------------------------------------------------------------
	// Library administration
	// -------------------------------------------------------------------------

	@Override
	public void libraryChangeSegmentsLibraryPath(final DatabaseImpl dbRef, final Collection<Pair<String,String>> changeList) {
		// The request runs on the current connection first, then once more for each subsession
		// that applyForEverySubSession selects.
		requestLibraryChangeSegmentsLibraryPath(dbRef, changeList);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			void apply(SubSession subSession) {
				requestLibraryChangeSegmentsLibraryPath(dbRef, changeList);
			}
		});
	}

	@RPCMethod("REQUEST_LIBRARY_CHANGE_SEGMENTS_LIBRARY_PATH")
	void requestLibraryChangeSegmentsLibraryPath(final DatabaseImpl dbRef, final Collection<Pair<String,String>> changeList) {
		performWithCatch(new WriteProtocol<Void>(245) {
			@Override
			void writeRequest(SocketConnection.ConnectionStream c) throws IOException {
				final long dbpage = dbRef.getDatabasePage();
				c.writeLong(dbpage);
				// The count is written before the pairs, so it must equal the number of pairs the
				// loop writes. Example: two pairs give count 2 then four strings.
				c.writeInt(changeList.size());
				for (Pair<String,String> pair : changeList) {
					c.writeUTF(pair.first);
					c.writeUTF(pair.second);
				}
			}
		});
	}

	@Override
	public void librarySetSegmentsLibraryId(final DatabaseImpl dbRef, final Collection<Pair<String,Long>> changeList) {
		requestLibrarySetSegmentsLibraryId(dbRef, changeList);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			void apply(SubSession subSession) {
				requestLibrarySetSegmentsLibraryId(dbRef, changeList);
			}
		});
	}

	@RPCMethod("REQUEST_LIBRARY_SET_SEGMENTS_LIBRARY_ID")
	void requestLibrarySetSegmentsLibraryId(final DatabaseImpl dbRef, final Collection<Pair<String,Long>> changeList) {
		performWithCatch(new WriteProtocol<Void>(246) {
			@Override
			void writeRequest(SocketConnection.ConnectionStream c) throws IOException {
				final long dbpage = dbRef.getDatabasePage();
				c.writeLong(dbpage);
				c.writeInt(changeList.size());
				for (Pair<String,Long> pair : changeList) {
					c.writeUTF(pair.first);
					c.writeLong(pair.second);
				}
			}
		});
	}

	@Override
	public void detachSegments(final DatabaseImpl dbRef, final Collection<Pair<String,Boolean>> list) {
		requestDetachSegments(dbRef, list);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			void apply(SubSession subSession) {
				requestDetachSegments(dbRef, list);
			}
		});
	}

	@RPCMethod("REQUEST_DETACH_SEGMENTS")
	void requestDetachSegments(final DatabaseImpl dbRef, final Collection<Pair<String,Boolean>> list) {
		performWithCatch(new WriteProtocol<Void>(247) {
			@Override
			void writeRequest(SocketConnection.ConnectionStream c) throws IOException {
				final long dbpage = dbRef.getDatabasePage();
				c.writeLong(dbpage);
				c.writeInt(list.size());
				for (Pair<String,Boolean> pair : list) {
					c.writeUTF(pair.first);
					c.writeBoolean(pair.second);
				}
			}
		});
	}

	
	/**
	 * Returns the local socket address of the primary connection.
	 */
	public SocketAddress getSocketAddress() {
		// This is always the primary connection's address, even while another node is current.
		return primaryConnection.getLocalSocketAddress();
	}



}
