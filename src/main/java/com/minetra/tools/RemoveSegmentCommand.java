/*
 * Deletes each segment whose id is given as a variable argument from the session's database,
 * logging one line per deleted segment.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.List;

class RemoveSegmentCommand extends SessionTool {

	RemoveSegmentCommand() {
		super("delete a segment from the database", true, "Administrator");
	}

	@Override
	protected void addCommonOptions() {
		super.addCommonOptions();
		addVariableArgument(ArgumentDeclaration.SEGMENT_ARGUMENT, "The id of a segment to remove.");
	}

	@Override
	String getCommandName() {
		return "remove-segment";
	}

	@Override
	protected final void execute(CommandContext context, MinetraSessionIf session) throws Exception {
		List<String> segmentIds = context.getArgumentValues(ArgumentDeclaration.SEGMENT_ARGUMENT);

		final MinetraDatabaseIf database = session.getDatabase();

		// Ids are processed in the order given; if a lookup or delete throws, the loop stops and
		// segments deleted before it stay deleted.
		for (String segmentId : segmentIds) {
			MinetraSegmentIf segment = database.getSegment(segmentId);
			segment.delete();
			context.log(String.format("Remove segment %s successfully", segmentId));
		}
	}

}
