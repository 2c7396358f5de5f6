/*
 * Help command. With no argument or an unknown command name it prints the version, the general
 * usage, the common options of the blank command and a table of all registered commands with their
 * descriptions. With a known command name it prints that command's own usage from a fresh context.
 */
package com.minetra.tools;

import java.io.PrintStream;
import java.util.Map;

class MinetraHelp extends MinetraCommandLineTool
{
    protected MinetraHelp()
    {
        super("print a help message");
    }

    @Override
    protected void initArgumentDeclarations()
    {
        super.initArgumentDeclarations();
        addOptionalArgument(ArgumentDeclaration.COMMAND_ARGUMENT, "the command to get help on");
    }

    @Override
    protected void run(CommandContext context) throws Exception
    {
        String commandName = context.get(ArgumentDeclaration.COMMAND_ARGUMENT);
        MinetraCommandLineTool command = this;
        if (commandName != null) {
            // An unknown name is reported on stderr and falls back to the general help instead of
            // failing.
            command = Cmd.COMMANDS.get(commandName);
            if (command == null) {
                System.err.println("Unknown command: " + commandName);
                command = this;
            }
        }
        // Checking the type rather than identity prints the general help whenever the selected
        // tool is a MinetraHelp, including one looked up by name.
        if (command instanceof MinetraHelp) {
            printVersion(System.out);
            System.out.println("usage:  xdb [command] [options]");
            System.out.println("Common options (accepted by most commands):");
            Cmd.BLANK_COMMAND.createContext(null).printOptions(System.out);
            command.printHelp(System.out);
        } else {
            command.createContext(null).printUsage(System.out);
        }
    }

    @Override
    void printHelp(PrintStream ps)
    {
        ps.println();
        ps.print("    ");
        ps.println("Type xdb help <command> to get help on a specific command. Running the command line without a <command> will start an interactive shell.");
        ps.print("    ");
        ps.println("Within the interactive shell, \\ escapes a line end (not necessary within quoted arguments), \\' and \\\" escape quotes, \\  (backslash followed by whitespace) escapes a whitespace character within an argument and \\\\ escapes the backslash character itself.");
        ps.println();
        ps.println("Commands:");
        for (Map.Entry<String, MinetraCommandLineTool> command : Cmd.COMMANDS.entrySet()) {
            ps.print("    ");
            String cmdName = command.getKey();
            ps.print(cmdName);
            // Pads names to a 29-character column so the descriptions line up. A 4-character name
            // such as help gets 25 spaces, and a name of 29 or more characters gets none.
            for (int i = 0; i < 29-cmdName.length(); i++)
                ps.print(' ');
            String desc = command.getValue().getDescription();
            ps.println(desc);
        }
    }

    @Override
    String getCommandName()
    {
        return "help";
    }

}
