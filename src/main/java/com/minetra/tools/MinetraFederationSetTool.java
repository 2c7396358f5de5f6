/*
 * Command that manages a named federation set without opening a database session. create makes a
 * new set, addfd puts a name/value pair into the set's federation map, and removefd deletes a name
 * from it. Commands are matched case-insensitively.
 */
package com.minetra.tools;

import com.minetra.federationset.interfaces.MinetraFederationSetFactory;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.util.Map;

public final class MinetraFederationSetTool extends MinetraCommandLineTool
{
    MinetraFederationSetTool()
    {
        super("manage a federation set (create, add federations, remove federations)");
    }

    @Override
    protected void initArgumentDeclarations()
    {
        super.initArgumentDeclarations();
        addRequiredArgument(ArgumentDeclaration.COMMAND_ARGUMENT, "Tool command (create, addfd, removefd)");
        addRequiredArgument(ArgumentDeclaration.FS_ARGUMENT, "Federation set");
        addValueOption(OptionDeclaration.NAME_OPTION, "Name in map");
        addValueOption(OptionDeclaration.VALUE_OPTION, "Value in map");
    }

    @Override
    protected void run(CommandContext context) throws Exception
    {
        String command = context.get(ArgumentDeclaration.COMMAND_ARGUMENT);
        String fsName = context.get(ArgumentDeclaration.FS_ARGUMENT);
        // create needs neither the name nor the value option.
        if ("create".equalsIgnoreCase(command)) {
            MinetraFederationSetFactory.createFederationSet(fsName);
        } else {
            // Every other command, even an unknown one, requires the name option and fetches the
            // set before the command is checked.
            String name = context.getRequired(OptionDeclaration.NAME_OPTION);
            MinetraFederationSetIf fs = MinetraFederationSetFactory.getFederationSet(fsName, null);
            Map<String, String> federationMap = fs.getFederationMap();
            if ("addfd".equalsIgnoreCase(command)) {
                String value = context.getRequired(OptionDeclaration.VALUE_OPTION);
                // put replaces any existing value for the same name instead of failing.
                federationMap.put(name, value);
            } else if ("removefd".equalsIgnoreCase(command)) {
                // remove returns null for an absent name, and that is raised as an error instead
                // of passing silently.
                if (federationMap.remove(name) == null) {
                    throw new MinetraToolException("Name " + name + " was not present in federation set");
                }
            } else {
                throw new MinetraToolException("Unknown command " + command);
            }
        }
    }

    @Override
    String getCommandName()
    {
        return "federation-set";
    }
}
