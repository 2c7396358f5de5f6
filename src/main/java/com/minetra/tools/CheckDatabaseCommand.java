/*
 * Implements the check-database command on top of AbstractCheckCommand, which builds the check set
 * and the output file names and then calls runCheck. This subclass adds only the database name and
 * forwards everything to the user actions' checkDatabase.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.tools.CommandLineClient.CommandContext;

import java.io.IOException;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class CheckDatabaseCommand extends AbstractCheckCommand {
    public CheckDatabaseCommand() {
        super("check database consistency", "Administrator");
    }

    @Override
    void runCheck(MinetraSessionIf session, CommandContext context, Set<DatabaseCheckOptions> options, String output, String deadObjectsFile) throws IOException, MinetraToolException {
        // The database name comes from the database-name option, not from the session.
        String databaseName = context.getRequiredOption(OptionDeclaration.DBNAME_OPTION);
        // Both the output file and the dead-objects file are passed on; null output means standard
        // output.
        createUserActions(context).checkDatabase(session, databaseName, options, output, deadObjectsFile);
    }

    @Override
    String getCommandName() {
        return "check-database";
    }
}
