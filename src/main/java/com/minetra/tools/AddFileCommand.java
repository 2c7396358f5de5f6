/*
 * Registers a command that adds a data file to an existing database segment. addCommonOptions
 * declares a required segment id and optional path and maximum-size options, and execute reads
 * them back from the CommandContext. It then hands them, with the open session, to the
 * user-actions helper made by createUserActions.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Implements the add-file command. 
 */
public class AddFileCommand extends SessionTool {

    AddFileCommand() {
        super("add a file to a database segment", true, "Administrator");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addRequiredArgument(ArgumentDeclaration.SEGMENT_ARGUMENT, "The id of the segment to which add the file.");
        addTypedOptionWithClass(OptionDeclaration.PATH_OPTION, "The path to server side directory where the datafile should be created. If not specified then the default path is used.", String.class);
        addTypedOptionWithClass(OptionDeclaration.MAXSIZE_OPTION, "The maximum size (in bytes) that the file is allowed to grow to. Optional. 0 by default. A value of 0 means the size is unlimited.", Long.class);
    }

    @Override
    String getCommandName() {
        return "add-file";
    }

    @Override
    protected final void execute(CommandContext context, MinetraSessionIf session) throws MinetraToolException {
        String segmentId = context.getRequiredArgument(ArgumentDeclaration.SEGMENT_ARGUMENT);
        // Null when --path is absent; the option help says the default server path is then used.
        String pathOption = context.getOptionValue(OptionDeclaration.PATH_OPTION);
        // An absent --maxsize yields 0, which the option help documents as unlimited growth.
        long maxSizeOption = context.getLongOptionOrZero(OptionDeclaration.MAXSIZE_OPTION);
        createUserActions(context).addSegmentFile(session, segmentId, pathOption, maxSizeOption);
        // Reached only if addSegmentFile returned without throwing.
        context.verbose("Created database file");
    }
}
