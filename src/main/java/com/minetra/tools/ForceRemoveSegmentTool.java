/*
 * Force-deletes one or more segments by id through an administrator write session, logging each
 * one as it is removed.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.List;

class ForceRemoveSegmentTool extends SessionTool {

    ForceRemoveSegmentTool() {
        super("forcibly delete a segment from the database (Note: use with caution, " +
                "data might be corrupted as a result of the operation).", true,
                ADMINISTRATOR);
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addVariableArgument(ArgumentDeclaration.SEGMENT_ARGUMENT,
                "The id of the segment to remove.");
    }

    @Override
    String getCommandName() {
        return "force-remove-segment";
    }

    @Override
    protected final void execute(CommandContext context, MinetraSessionIf session)
            throws Exception {
        List<String> segmentIds =
                context.getArgumentValues(ArgumentDeclaration.SEGMENT_ARGUMENT);
        MinetraDatabaseIf database = session.getDatabase();
        // Segments are removed in the order given. If a lookup or a deletion throws, the loop
        // stops, later ids are not processed, and SessionTool rolls back the open transaction.
        for (String segmentId : segmentIds) {
            MinetraSegmentIf segment = database.getSegment(segmentId);
            segment.forceDelete();
            // Logged only after forceDelete has returned for this segment.
            context.log(String.format("Remove segment %s successfully", segmentId));
        }
    }
}
