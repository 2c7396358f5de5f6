/*
 * Calls cleanLuceneIndexesSegments on the session's database. It then logs one success line naming
 * the database, followed by each returned segment id on its own log line.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.tools.CommandLineClient.CommandContext;

import java.util.Collection;

@SuppressWarnings("WeakerAccess")
public class CleanDatabaseCommand extends SessionTool {
    CleanDatabaseCommand() {
        super("clean a database lucene segments", true, "Administrator");
    }

    @Override
    String getCommandName() {
        return "clean-database";
    }

    @Override
    protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {
        Collection<String> deletedSegmentIds = session.getDatabase().cleanLuceneIndexesSegments();
        context.log(String.format("Cleaned database %s successfully, the deleted segments are:", session.getDatabase().getName()));
        // When no segment ids are returned, only the success line is logged.
        for (String deletedSegmentId : deletedSegmentIds) {
            context.log(deletedSegmentId);
        }
    }
}
