package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.dom.NodeBase;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.PageWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * Client side implementation of Session that forwards its requests to the
 * database server over a connection.
 */
public final class RemoteSession extends Session implements LineProtocol {
	ServerConnection connection;

	private SegmentTree deadLockDetector;

	private String currentPassword;

	/**
	 * Action applied to a sub session; onError is a hook for failures on a node.
	 */
	private abstract static class SubSessionAction {
		abstract void apply(SubSession session);

		// all nodes except the omitted ones and the primary node
		Collection<String> selectNodes(Set<String> nodes, String... omit) {
			Set<String> omitSet = Sets.newHashSet(omit);
			omitSet.add("primary");
			// Guava's Sets.difference returns a live view backed by nodes, not a copy. "primary"
			// is always left out, whatever is omitted.
			Set<String> selected = Sets.difference(nodes, omitSet);
			return selected;
		}

		void onError(Exception e, String node) {
		}
	}

	@RPCMethod("REQUEST_CREATE_CHECKPOINT")
	void createCheckpoint() {
		try {
			this.sendRequest(129);
			this.status();
		} catch (IOException e) {
			// Any I/O failure marks the connection as failed before it is rethrown as an
			// MinetraException.
			this.connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@RPCMethod("REQUEST_DESTROY_CHECKPOINTER")
	void destroyCheckpointer() {
		try {
			this.sendRequest(130);
			this.status();
		} catch (IOException e) {
			this.connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@Override
	public CorruptionReporter getConsistencyCheckerInternal(Database database) {
		return new RemoteConsistencyChecker(database, this);
	}

	@RPCMethod("REQUEST_LIBRARY_CONSISTENCY_CHECK")
	ConsistencyCheckerResult checkLibraryConsistency(MinetraLibraryIf lib, Database remoteDatabase, Set<DatabaseCheckOptions> dbco,
			HashMap<DatabaseCheckOptions, PageWriter> printWriters) {
		try {

			long libPs = ((NodeBase) lib).getPageAndSlot();

			// The server reads the library page-and-slot, then the database page, then the
			// options, in this order.
			this.sendRequest(201);
			this.connection.writeLong(libPs);
			this.connection.writeLong(remoteDatabase.getDatabasePage());
			this.connection.writeObject(dbco);

			this.status();
			// The result object comes before the report strings, so it must be read before
			// processPrintWriters.
			ConsistencyCheckerResult result = (ConsistencyCheckerResult) this.connection.readObject();
			this.processPrintWriters(printWriters);
			return result;
		} catch (IOException e) {
			this.connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@RPCMethod("REQUEST_DATABASE_CONSISTENCY_CHECK")
	ConsistencyCheckerResult checkDatabaseConsistency(Database remoteDatabase, Set<DatabaseCheckOptions> dbco,
			HashMap<DatabaseCheckOptions, PageWriter> printWriters) {
		try {
			final long dbpage = remoteDatabase.getDatabasePage();
			this.sendRequest(190);
			this.connection.writeLong(dbpage);
			this.connection.writeObject(dbco);

			this.status();

			ConsistencyCheckerResult result = (ConsistencyCheckerResult) this.connection.readObject();

			this.processPrintWriters(printWriters);
			return result;
		} catch (IOException e) {
			this.connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	void processPrintWriters(HashMap<DatabaseCheckOptions, PageWriter> printWriters) throws IOException {
		// All five reports are read before any is printed, in the order the server writes them, so
		// the stream stays aligned for the next reply.
		String segmentsInfoReport = connection.readUTF();
		String freeUsedPagesReport = connection.readUTF();
		String pagesOwnerReport = connection.readUTF();
		String indexesConsistencyReport = connection.readUTF();
		String nodesConsistencyReport = connection.readUTF();

		// An empty string means no report for that option. A non-empty report needs a writer under
		// its option in the map, or get returns null and the print fails.
		if (segmentsInfoReport.length() != 0) {
			printWriters.get(DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES).getWriter().print(segmentsInfoReport);
		}

		if (freeUsedPagesReport.length() != 0) {
			printWriters.get(DatabaseCheckOptions.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY).getWriter().print(freeUsedPagesReport);
		}

		if (pagesOwnerReport.length() != 0) {
			printWriters.get(DatabaseCheckOptions.CHECK_PAGES_OWNER).getWriter().print(pagesOwnerReport);
		}

		if (indexesConsistencyReport.length() != 0) {
			printWriters.get(DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY).getWriter().print(indexesConsistencyReport);
		}

		if (nodesConsistencyReport.length() != 0) {
			printWriters.get(DatabaseCheckOptions.CHECK_DOM_NODES_CONSISTENCY).getWriter().print(nodesConsistencyReport);
		}
	}

	@RPCMethod("REQUEST_DATABASE_SEGMENT_CONSISTENCY_CHECK")
	boolean checkSegmentAdministrationStructures(Database remoteDatabase, String segmentName, PageWriter printWriter) {
		try {
			final long dbpage = remoteDatabase.getDatabasePage();
			this.sendRequest(191);
			this.connection.writeLong(dbpage);
			this.connection.writeUTF(segmentName);

			this.status();
			boolean result = this.connection.readBoolean();
			// The report string is always read and printed, even when empty, so the stream stays
			// aligned.
			printWriter.getWriter().print(this.connection.readUTF());
			return result;
		} catch (IOException e) {
			this.connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	String getCurrentPassword() {
		return this.currentPassword;
	}

	SegmentTree getDeadLockChecker() {
		return deadLockDetector;
	}

	void corruptSegment(final Database remoteDatabase, final String segmentName, final Segment.SegmentCorruptionType corruptionType, final Object extraData) {
		final Request<Void> request = new Request<Void>() {
			public Void run(Transaction trans, SegmentRef2 segRef, boolean exclusive) {
				// validate segment before applying corrupt
				segRef.getSegment().logicalCheck();
				SubSession subSession = requestSubSession(getPrimarySubSessionName());
				// The primary sub session must be a RemoteSession, because the corruption request
				// goes out on its connection.
				final RemoteSession remoteSession = (RemoteSession) subSession.subSession;
				remoteSession.requestCorruptSegment(remoteDatabase, segmentName, corruptionType, extraData);
				return null;
			}

			public String getTemplate() {
				return "<corrupt>";
			}

			public TransactionMode applyTo(Transaction trans) {
				return TransactionMode.SAC;
			}
		};

		// The segment ref is taken with exclusive set to false, and the request itself runs in SAC
		// mode.
		this.doRequest(getSegmentRef(getDatabase(), segmentName, false), request, false);
	}

	@RPCMethod("REQUEST_DATABASE_SEGMENT_CORRUPTION")
	final void requestCorruptSegment(Database remoteDatabase, String segmentName, Segment.SegmentCorruptionType corruptionType, Object extraData) {
		try {
			final long dbpage = remoteDatabase.getDatabasePage();
			this.sendRequest(192);
			this.connection.writeLong(dbpage);
			this.connection.writeUTF(segmentName);
			this.connection.writeObject(corruptionType);
			this.connection.writeObject(extraData);

			this.status();
		} catch (IOException e) {
			this.connectionFailure();
			throw new MinetraException(2006, e);
		}
	}
}
