/*
 * Checks a single library child. It adds a required path argument to the shared check options,
 * then passes that path, the chosen checks and the output paths to checkLibrary on the command's
 * user actions. It runs as Administrator under the command name check-librarychild.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.tools.CommandLineClient.CommandContext;

import java.io.IOException;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class CheckLibraryChildCommand extends AbstractCheckCommand {
    public CheckLibraryChildCommand() {
        super("check library child consistency", "Administrator");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addRequiredArgument(ArgumentDeclaration.PATH_ARGUMENT, "the full path of a library child to check");
    }

    @Override
    void runCheck(MinetraSessionIf session, CommandContext context, Set<DatabaseCheckOptions> options, String output, String deadObjectsFile) throws IOException, MinetraToolException {
        String library = context.getArgument(ArgumentDeclaration.PATH_ARGUMENT);
        // The path is passed unchanged, and the check set is already widened to all checks when no
        // flag was given.
        createUserActions(context).checkLibrary(session, library, options, output, deadObjectsFile);
    }

    @Override
    String getCommandName() {
        return "check-librarychild";
    }
}
