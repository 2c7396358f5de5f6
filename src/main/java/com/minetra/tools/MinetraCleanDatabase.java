/*
 * Implements the "clean-database" command by cleaning the Lucene index segments of the session's
 * database. It then logs one success line naming the database, followed by one line per deleted
 * segment id.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.Collection;

public class MinetraCleanDatabase extends MinetraDBTool {

	MinetraCleanDatabase() {
		super("clean a database lucene segments", true,
				"Administrator");
	}

	@Override
	String getCommandName() {
		return "clean-database";
	}

	@Override
	protected void performAction(CommandContext context,
			MinetraSessionIf session) throws Exception {
		Collection<String> deletedSegmentIds = session.getDatabase()
				.cleanLuceneIndexesSegments();
		context.log(String.format(
				"Cleaned database %s successfully, the deleted segments are:",
				session.getDatabase().getName()));
		// When no segments were deleted, the collection is empty and only the header line is
		// logged.
		for (String deletedSegmentId : deletedSegmentIds) {
			context.log(deletedSegmentId);
		}
	}

}
