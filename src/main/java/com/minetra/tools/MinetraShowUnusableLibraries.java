package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.Collection;

/**
 * Shows all unusable libraries of specified database.
 *
 */
class MinetraShowUnusableLibraries extends MinetraDBTool {

    MinetraShowUnusableLibraries( ) {
        super("show full paths of all unusable libraries in specified database", false, null);
    }

    @Override
    protected void initArgumentDeclarations( ) {
        super.initArgumentDeclarations();
    }

    @Override
    String getCommandName( ) {
        return "show-unusable-libraries";
    }

    /**
     * Prints the full paths of all unusable libraries of specified database.
     *
     * @throws Exception
     */
    @Override
    final protected void performAction(CommandContext context, MinetraSessionIf session) throws Exception {
        // One full path per line with no header row, unlike the other show tools; an empty
        // collection prints nothing.
        Collection<String> libraries = session.getDatabase().getAllUnusableLibraries();

        for (String path : libraries)
            context.log(path);
    }

}
