/*
 * Registers a command that creates a library path, making any missing parent libraries along the
 * way. Four flag options and an optional segment id set the properties of the new libraries.
 * execute gathers them with the path and the context library and delegates all creation to
 * LibraryChildUtils.createLibraries.
 */
package com.minetra.tools;

import com.minetra.anttasks.util.LibraryChildUtils;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

/**
 * Implements the mkdir command. This always creates missing parents.
 */
public class MkdirCommand extends SessionTool {
    protected MkdirCommand() {
        // Passes null in place of the role string that the admin commands supply.
        super("create directories (always creates missing parents)", true, null);
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addRequiredArgument(ArgumentDeclaration.PATH_ARGUMENT, "path to create");
        addFlagOption(OptionDeclaration.DETACHABLE_OPTION, "If specified, create a detachable library.");
        addFlagOption(OptionDeclaration.LOCKWITHPARENT_OPTION, "If specified, create a library whose locking behaviour is 'locked with its parent'.");
        addFlagOption(OptionDeclaration.CONCURRENTLIBRARY_OPTION, "If specified, create a concurrent library.");
        addFlagOption(OptionDeclaration.NONSEARCHABLE_OPTION, "If specified, create the library with non-searchable. By default the new library is searchable");
        addTypedOptionWithClass(OptionDeclaration.SEGMENT_OPTION, "The id of the segment on which the new library is to be created. If not specified then the library is created on default segment.", String.class);
    }

    @Override
    String getCommandName() {
        return "mkdir";
    }

    @Override
    protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {
        boolean detachableOption = context.getBooleanOption(OptionDeclaration.DETACHABLE_OPTION);
        boolean lockwithparentOption = context.getBooleanOption(OptionDeclaration.LOCKWITHPARENT_OPTION);
        boolean concurrentlibraryOption = context.getBooleanOption(OptionDeclaration.CONCURRENTLIBRARY_OPTION);
        boolean nonsearchableOption = context.getBooleanOption(OptionDeclaration.NONSEARCHABLE_OPTION);
        // Null when --segment is absent; the option help says the default segment is then used.
        String segmentidOption = context.getOptionValue(OptionDeclaration.SEGMENT_OPTION);
        String path = context.getRequiredArgument(ArgumentDeclaration.PATH_ARGUMENT);
        // The context library is the base against which a relative path argument is resolved.
        MinetraLibraryIf library = context.getLibrary(session);
        // The flags must stay in this order, because createLibraries takes them as separate
        // booleans that cannot be told apart by type.
        LibraryChildUtils.createLibraries(path, detachableOption, lockwithparentOption, concurrentlibraryOption, nonsearchableOption, segmentidOption, library);
    }
}
