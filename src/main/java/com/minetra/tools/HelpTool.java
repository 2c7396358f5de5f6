/*
 * Prints either the general help, with the common options and a table of all registered commands,
 * or the usage of one named command looked up in the shared Cmd.commands map.
 */
package com.minetra.tools;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Prints the general help or the usage of a single command.
 */
class HelpTool extends CommandLineClient {

    protected HelpTool() {
        super("print a help message");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addOptionalArgument(ArgumentDeclaration.COMMAND_ARGUMENT, "the command to get help on");
    }

    @Override
    protected void execute(CommandContext context) throws Exception {
        String commandName = context.getArgument(ArgumentDeclaration.COMMAND_ARGUMENT);
        CommandLineClient command = this;
        // An unknown command name is reported on the error stream and then treated as if no name
        // were given, so the general help is printed instead.
        if (commandName != null) {
            command = Cmd.commands.get(commandName);
            if (command == null) {
                context.getErr().println("Unknown command: " + commandName);
                command = this;
            }
        }

        // Only the help command itself gets the banner and the common option list taken from
        // Cmd.rootCommand. Any other command prints its own usage from a fresh context.
        if (command instanceof HelpTool) {
            printBanner(context.getOut());
            context.getOut().println("usage:  xdb [command] [options]");
            context.getOut().println("Common options (accepted by most commands):");
            Cmd.rootCommand.createContext(null).printOptionHelp(context.getOut());

            command.printDescription(context.getOut());
        } else {
            command.createContext(null).printUsage(context.getOut());
        }
    }

    @Override
    void printDescription(PrintStream ps) {
        ps.println();
        ps.print("    ");
        ps.println("Type xdb help <command> to get help on a specific command. Running " +
                "the command line without a <command> will start an interactive shell.");
        ps.print("    ");
        ps.println("Within the interactive shell, \\ escapes a line end " +
                "(not necessary within quoted arguments), \\' and \\\" escape quotes, " +
                "\\  (backslash followed by whitespace) escapes a whitespace character within " +
                "an argument and \\\\ escapes the backslash character itself.");
        ps.println();
        ps.println("Commands:");

        // Lists every registered command in the iteration order of Cmd.commands.
        for (Iterator<Map.Entry<String, CommandLineClient>> iterator = Cmd.commands.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, CommandLineClient> command = iterator.next();
            ps.print("    ");
            String cmdName = command.getKey();
            ps.print(cmdName);
            // Pads the name to a 29-character column so that the descriptions line up. 'help' gets
            // 25 spaces, while a name of 29 or more characters gets none and runs straight into
            // its description.
            for (int i = 0; i < 29 - cmdName.length(); i++) {
                ps.print(' ');
            }
            String desc = command.getValue().getDescription();
            ps.println(desc);
        }
    }

    @Override
    String getCommandName() {
        return "help";
    }

}
