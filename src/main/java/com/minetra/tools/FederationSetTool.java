/*
 * Creates a named federation set or edits its name-to-value federation map, with the action chosen
 * by a command argument compared case-insensitively. It opens no database session and works
 * through the federation set factory directly.
 */
package com.minetra.tools;

import com.minetra.federationset.interfaces.MinetraFederationSetFactory;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.util.Map;

public final class FederationSetTool extends CommandLineClient {

    FederationSetTool() {
        super("manage a federation set (create, add federations, remove " +
                "federations)");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addRequiredArgument(ArgumentDeclaration.COMMAND_ARGUMENT, "Tool command (create, addfd, removefd)");
        addRequiredArgument(ArgumentDeclaration.FS_ARGUMENT, "Federation set");
        addValueOption(OptionDeclaration.NAME_OPTION, "Name in map");
        addValueOption(OptionDeclaration.VALUE_OPTION, "Value in map");
    }

    @Override
    protected void execute(CommandContext context) throws Exception {
        final String command = context.getArgument(ArgumentDeclaration.COMMAND_ARGUMENT);
        final String fsName = context.getArgument(ArgumentDeclaration.FS_ARGUMENT);
        // create uses only the set name; the name and value options are ignored for it.
        if ("create".equalsIgnoreCase(command)) {
            MinetraFederationSetFactory.createFederationSet(fsName);
        } else {
            // The name option is demanded and the set is loaded before the command is checked. An
            // unknown command such as 'list' given without a name therefore fails on the missing
            // option first.
            final String name = context.getRequiredOption(OptionDeclaration.NAME_OPTION);
            final MinetraFederationSetIf fs =
                    MinetraFederationSetFactory.getFederationSet(fsName, null);
            final Map<String, String> federationMap = fs.getFederationMap();

            if ("addfd".equalsIgnoreCase(command)) {
                final String value = context.getRequiredOption(OptionDeclaration.VALUE_OPTION);
                // Adding a name that already exists replaces its value, as Map.put does.
                federationMap.put(name, value);
            } else if ("removefd".equalsIgnoreCase(command)) {
                // A null result from remove, meaning the map held no value for the name, is turned
                // into an error.
                if (federationMap.remove(name) == null) {
                    throw new MinetraToolException("Name " + name + " was not present in federation set");
                }
            } else {
                throw new MinetraToolException("Unknown command " + command);
            }
        }
    }

    @Override
    String getCommandName() {
        return "federation-set";
    }
}
