/*
 * Implements stop-server, which asks the federation to shut down a named server node; when no name
 * is given, the node named primary is used. The session is rolled back first. Next it builds the
 * replicator ids to wait for: every replicator the federation reports, or, when the wait option is
 * given, only those also listed there. The ids are logged and passed with the node name to
 * federation.shutdown.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.Iterator;
import java.util.Vector;

/**
 * Tool for stopping an xDB server node.
 */
class MinetraStopServer extends MinetraDBTool {
	public MinetraStopServer() {
		super("stop a running xDB server", false, "superuser");
	}

	@Override
	protected void initArgumentDeclarations() {
		super.initArgumentDeclarations();
		addValueOption(OptionDeclaration.WAIT_OPTION,
				"only wait for the given replicators (ids separated by comma)",
				String.class);
		addValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION,
				"Name of the server node to stop");
	}

	@Override
	protected void performAction(final MinetraCommandLineTool.CommandContext context, final MinetraSessionIf session) throws Exception {
		session.rollback();
		String[] replicatorIds = null;
		final String wait = context.get(OptionDeclaration.WAIT_OPTION);
		String nodeName = context.get(OptionDeclaration.SERVER_NODE_NAME_OPTION);
		if (nodeName == null) {
			nodeName = "primary";
		}

		final MinetraFederationIf federation = session.getFederation();
		// Without the wait option, select is called with null, so every reported replicator is
		// waited for.
		if (wait == null) {
			replicatorIds = select(federation.getReplicators(), null);
		} else {
			// For example, a wait value of "r1, r2" becomes ["r1", "r2"] after trimming. A listed
			// id that the federation does not report is dropped by select, so it is never waited
			// for.
			final String[] toKeep = splitCSV(wait);
			replicatorIds = select(federation.getReplicators(), toKeep);
		}
		for (final String element : replicatorIds) {
			context.log("waiting for replicator: " + element);
		}
		federation.shutdown(nodeName, replicatorIds);
	}



	/**
	 * Linear, exact and case-sensitive match using equals on each element.
	 */
	private static boolean contains(final String[] myStrings,
			final String myString) {
		for (final String s : myStrings) {
			if (s.equals(myString)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Drains the iterator and keeps every id when toKeep is null, or otherwise only ids found in
	 * toKeep. The kept ids are copied in iteration order into an array sized exactly to count. An
	 * empty iterator yields an empty array, and duplicates from the iterator are kept.
	 */
	private static String[] select(final Iterator<String> iter,
			final String[] toKeep) {
		String replicaId;
		final Vector<String> vector = new Vector<String>();
		int count = 0;
		while (iter.hasNext()) {
			replicaId = iter.next();
			if (toKeep != null && !contains(toKeep, replicaId)) {
				continue;
			}
			vector.add(replicaId);
			count++;
		}
		final String[] replicatorIds = new String[count];
		for (int i = 0; i < count; i++) {
			replicatorIds[i] = vector.get(i);
		}
		return replicatorIds;
	}

	private static String[] splitCSV(final String commaSeparatedValues) {
		// split drops trailing empty strings, so "a,b," gives two ids. An inner gap, as in "a,,b",
		// keeps an empty entry.
		final String[] separate = commaSeparatedValues.split(",");
		for (int i = 0; i < separate.length; i++) {
			separate[i] = separate[i].trim();
		}
		return separate;
	}

	@Override
	String getCommandName() { return "stop-server"; }
}
