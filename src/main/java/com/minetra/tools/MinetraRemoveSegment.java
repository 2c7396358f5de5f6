/*
 * Administrator command that deletes each segment whose id is given as a positional argument, in
 * argument order. Each deletion is logged inside the write transaction MinetraDBTool opens, which
 * commits only if performAction returns normally.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.List;

class MinetraRemoveSegment extends MinetraDBTool
{
    MinetraRemoveSegment()
    {
        super("delete a segment from the database", true, ADMINISTRATOR);
    }

    @Override
    protected void initArgumentDeclarations()
    {
        super.initArgumentDeclarations();
        addRequiredListArgument(ArgumentDeclaration.SEGMENT_ARGUMENT, "The id of a segment to remove.");
    }

    @Override
    String getCommandName()
    {
        return "remove-segment";
    }

    @Override
    protected final void performAction(CommandContext context, MinetraSessionIf session) throws Exception
    {
        List<String> segmentIds = context.getOptionalStringListArgument(ArgumentDeclaration.SEGMENT_ARGUMENT);
        MinetraDatabaseIf database = session.getDatabase();
        for (String segmentId : segmentIds) {
            MinetraSegmentIf segment = database.getSegment(segmentId);
            // A throwing delete ends the loop, and the base class then rolls back rather than
            // commits.
            segment.delete();
            context.log(String.format("Remove segment %s successfully", segmentId));
        }
    }
}
