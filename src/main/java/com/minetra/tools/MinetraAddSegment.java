/*
 * Implements add-segment, which creates one segment per given id in the session's database, either
 * as a temporary-data segment or bound to a server node. The path, maximum size, temp and node
 * options are read once and applied to every id in order. A failure on one id stops the loop, so
 * later ids are not attempted, and ids created before it stay in place.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.util.List;

class MinetraAddSegment extends MinetraDBTool {

    MinetraAddSegment() {
        super("add a segment to the database", true, "Administrator");
    }

    protected void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        addRequiredListArgument(ArgumentDeclaration.SEGMENT_ARGUMENT, "Unique id for the segment to create.");
        addValueOption(OptionDeclaration.PATH_OPTION, "The path to location where the default file of the segment should be created on. If not specified" +
                " then the path is the same as that for the federation default database.", String.class);
        addValueOption(OptionDeclaration.MAXSIZE_OPTION, "The maximum size (in bytes) that the file is allowed to grow to.  Optional." +
                       " 0 by default. A value of 0 means the size is unlimited.", Long.class);
        addBooleanOption(OptionDeclaration.TEMP_OPTION, "If specified, create a new segment for temporary data.");
        addValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "The name of the server node to which the segment should be bound." +
                                                " Optional. Primary node by default.", String.class);
    }

    String getCommandName() {
        return "add-segment";
    }

    protected final void performAction(final MinetraCommandLineTool.CommandContext context, final MinetraSessionIf session) throws Exception {
        List<String> segmentIds = context.getOptionalStringListArgument(ArgumentDeclaration.SEGMENT_ARGUMENT);
        String pathOption = context.get(OptionDeclaration.PATH_OPTION);
        long maxSizeOption = context.getOptionalLongArgument(OptionDeclaration.MAXSIZE_OPTION);
        boolean tempOption = context.isEnabled(OptionDeclaration.TEMP_OPTION);
        String nodeNameOption  = context.get(OptionDeclaration.SERVER_NODE_NAME_OPTION);
        // Without the node option the segment is bound to the node named primary.
        if (nodeNameOption == null) {
            nodeNameOption = "primary";
        }
        MinetraDatabaseIf database = session.getDatabase();
        for (String segmentId : segmentIds) {
            try {
                // Temporary segments ignore the node option and skip the liveness check.
                if (tempOption) {
                    database.createTemporaryDataSegment(segmentId, pathOption, maxSizeOption);
                } else {
                    // A dead node is only logged, and the loop goes on with the next id instead of
                    // failing.
                    if (session.isNodeAlive(nodeNameOption)) {
                        database.createSegment(nodeNameOption, segmentId, pathOption, maxSizeOption);
                    } else {
                        context.log("Unable to create segment " + segmentId + " node " + nodeNameOption + " is not alive");
                    }
                }
            } catch (MinetraException t) {
                // error 7006 is rethrown without removing the segment
                if (t.getErrorCode() == MinetraException.SEGMENT_ID_EXISTS) {
                    // A duplicate id means the segment under that id already existed, so deleting
                    // it here would remove the earlier segment.
                    throw t;
                }
                // For any other failure, a segment left under this id by the failed call is
                // removed, and then the original exception is rethrown.
                MinetraSegmentIf deleteSegment = database.getSegment(segmentId);
                if (deleteSegment != null ) {
                    deleteSegment.delete();
                } 
                throw t;
            }  
            context.verbose("Create segment " + segmentId);
        }
    }
}
