/*
 * Implements "cd": the single path argument is resolved against the current library and checked to
 * be a library, and its full path then becomes both the shell session's current path and its
 * prompt.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;

public class ChangeDirectoryCommand extends SessionTool {

    protected ChangeDirectoryCommand() {
        super("change the current directory", false, null);
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addRequiredArgument(ArgumentDeclaration.PATH_ARGUMENT, "new working directory");
    }

    @Override
    String getCommandName() {
        return "cd";
    }

    @Override
    protected void execute(final CommandContext context, final MinetraSessionIf session) throws Exception {
        MinetraLibraryIf currentLibrary = context.getLibrary(session);
        String path = context.getRequiredArgument(ArgumentDeclaration.PATH_ARGUMENT);
        // Relative paths start from the current library; a path that names nothing gives null and
        // a FILE_NOT_FOUND error.
        MinetraLibraryChildIf target = currentLibrary.getByPath(path);
        if (target == null) {
            throw new MinetraException(MinetraException.FILE_NOT_FOUND, path);
        } else if (target.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, target.getFullPath() + " is not a library");
        } else {
            Cmd.ShellSession cmdSessionContext = context.getDatabaseContext();
            // Path and prompt are set from the same full path so that they stay in step.
            cmdSessionContext.setCurrentPath(target.getFullPath());
            cmdSessionContext.updatePrompt(target.getFullPath());
        }
    }
}
