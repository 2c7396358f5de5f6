/*
 * Backs up one or more libraries into one output file. Each path is resolved, checked to be a
 * library, switched to read-only and remembered together with its previous state. The backup then
 * runs on the collected list. The finally block puts every switched library back to its remembered
 * state, including when a later path is not a library or the backup throws.
 */
package com.minetra.tools;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraLibraryIf.LibraryState;
import com.minetra.util.interfaces.IterableIterator;

import java.util.List;

import static com.minetra.tools.ArgumentDeclaration.PATH_ARGUMENT;
import static com.minetra.tools.OptionDeclaration.OUTPUTFILE_OPTION;
import static com.minetra.tools.OptionDeclaration.OVERWRITE_OPTION;

/**
 * Tool to perform a backup of a library or multiple libraries within a database. The libraries are made read-only
 * during the backup and get their former states back afterwards.
 */
public class BackupLibraryCommand extends SessionTool {

    public BackupLibraryCommand() {
        super("backup a library or multiple libraries within a database", false,
                                                                          "Administrator");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addValueOption(OUTPUTFILE_OPTION, "output file");
        addFlagOption(OVERWRITE_OPTION, "overwrite output file if it exists");
        addVariableArgument(PATH_ARGUMENT, "paths to perform the operation on");
    }

    @Override
    protected void execute(CommandContext context, MinetraSessionIf session) throws MinetraToolException {
        String filename = context.getOptionValue(OUTPUTFILE_OPTION);
        final List<String> paths = context.getArgumentValues(PATH_ARGUMENT);
        // targets is consumed once per path below, so the resolver must yield at least as many
        // elements as there are paths.
        final IterableIterator<MinetraLibraryChildIf> targets = PathCommand.resolveTargets(context, session, paths);

        final List<MinetraLibraryIf> libraries = Lists.newArrayListWithCapacity(paths.size());
        final List<LibraryState> formerLibraryStates = Lists.newArrayListWithCapacity(paths.size());

        try {
            for (int i = 0; i < paths.size(); i++) {
                final MinetraLibraryChildIf target = targets.next();
                if (target instanceof MinetraLibraryIf) {
                    final MinetraLibraryIf library = (MinetraLibraryIf) target;
                    // The state is saved before switching, but the library is added only after the
                    // switch succeeds. Because of this, the restore loop, which walks libraries by
                    // index, pairs each library with its own saved state.
                    formerLibraryStates.add(library.getState());
                    library.setState(LibraryState.READ_ONLY, true);
                    libraries.add(library);
                } else {
                    // Libraries switched before this path are still restored by the finally block.
                    throw new MinetraToolException(String.format("the path %s doesn't denote a library", target.getFullPath()));
                }
            }

            createUserActions(context).backupLibrary(session, libraries, filename, context.getBooleanOption(OVERWRITE_OPTION));
        } finally {
            // give the libraries their former states back, also when the backup failed
            for (int i = 0; i < libraries.size(); i++) {
                MinetraLibraryIf library = libraries.get(i);
                library.setState(formerLibraryStates.get(i), true);
            }
        }
    }

    @Override
    String getCommandName() {
        return "backup-library";
    }
}
