/*
 * Registers a command that creates one or more database segments in a single run. Options fix a
 * shared path, maximum size, temporary flag and node name, and execute applies them to every
 * segment id given. Ids are created one after another. The first MinetraException stops the loop
 * after a best-effort delete of the failed segment, while segments created earlier in the same run
 * are kept.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.util.List;

/**
 * Implements the add-segment command. 
 */
class AddSegmentCommand extends SessionTool {

    AddSegmentCommand() {
        super("add a segment to the database", true, "Administrator");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        // A variable argument, so several ids can be created in one call with the same options.
        addVariableArgument(ArgumentDeclaration.SEGMENT_ARGUMENT, "Unique id for the segment to create.");
        addTypedOptionWithClass(OptionDeclaration.PATH_OPTION, "The path to location where the default file of the segment should be created on. If not specified then the path is the same as that for the federation default database.", String.class);
        addTypedOptionWithClass(OptionDeclaration.MAXSIZE_OPTION, "The maximum size (in bytes) that the file is allowed to grow to.  Optional. 0 by default. A value of 0 means the size is unlimited.", Long.class);
        addFlagOption(OptionDeclaration.TEMP_OPTION, "If specified, create a new segment for temporary data.");
        addTypedOptionWithClass(OptionDeclaration.SERVER_NODE_NAME_OPTION, "The name of the server node to which the segment should be bound. Optional. Primary node by default.", String.class);
    }

    @Override
    String getCommandName() {
        return "add-segment";
    }

    @Override
    protected final void execute(CommandContext context, MinetraSessionIf session) throws Exception {
        List<String> segmentIds = context.getArgumentValues(ArgumentDeclaration.SEGMENT_ARGUMENT);
        String pathOption = context.getOptionValue(OptionDeclaration.PATH_OPTION);
        long maxSizeOption = context.getLongOptionOrZero(OptionDeclaration.MAXSIZE_OPTION);
        boolean tempOption = context.getBooleanOption(OptionDeclaration.TEMP_OPTION);
        String nodeNameOption = context.getOptionValue(OptionDeclaration.SERVER_NODE_NAME_OPTION);
        // Falls back to the node named "primary" when --node-name is missing.
        if (nodeNameOption == null) {
            nodeNameOption = "primary";
        }
        MinetraDatabaseIf database = session.getDatabase();
        for (String segmentId : segmentIds) {
            try {
                // Temporary segments are created without a node name, so --node-name and the
                // liveness check are skipped for them.
                if (tempOption) {
                    database.createTemporaryDataSegment(segmentId, pathOption, maxSizeOption);
                } else if (session.isNodeAlive(nodeNameOption)) {
                    database.createSegment(nodeNameOption, segmentId, pathOption, maxSizeOption);
                } else {
                    context.log("Unable to create segment " + segmentId + " node " + nodeNameOption + " is not alive");
                }
            } catch (MinetraException failure) {
                try {
                    // SEGMENT_ID_EXISTS means the segment was already there before this call, so
                    // it is not deleted. Any other error may have left a partly created segment,
                    // which is looked up and removed.
                    if (failure.getErrorCode() != MinetraException.SEGMENT_ID_EXISTS) {
                        MinetraSegmentIf deleteSegment = database.getSegment(segmentId);
                        if (deleteSegment != null) {
                            deleteSegment.delete();
                        }
                    }
                } catch (MinetraException e) {
                    // ignore exceptions triggered by failed rollback
                }
                // The original failure is rethrown, so ids later in the list are not attempted.
                throw failure;
            }
            context.verbose("Create segment " + segmentId);
        }
    }
}
