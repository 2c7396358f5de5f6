/*
 * Implements suspend-diskwrites. With the resume flag it resumes disk writes on the federation;
 * otherwise it suspends them, packing the flush, checkpoint and sync flags into one bitmask for
 * the federation call.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Tool for suspending or resuming disk writes.
 */
public class MinetraSuspendDiskWrites extends MinetraDBTool {
	public MinetraSuspendDiskWrites() {
		super("suspend or resume disk writes", false, "superuser");
	}

	@Override
	protected void initArgumentDeclarations() {
		super.initArgumentDeclarations();
		addBooleanOption(OptionDeclaration.FLUSH_OPTION, "flush dirty cache pages");
		addBooleanOption(OptionDeclaration.CHECKPOINT_OPTION, "checkpoint");
		addBooleanOption(OptionDeclaration.SYNC_OPTION, "sync files to disk");
		addBooleanOption(OptionDeclaration.RESUME_OPTION, "resume disk writes");
	}

	@Override
	protected void performAction(final MinetraCommandLineTool.CommandContext context, final MinetraSessionIf session) throws Exception {
		final MinetraFederationIf federation = session.getFederation();
		// Resume wins: any flush, checkpoint or sync flags given with it are ignored.
		if (context.isEnabled(OptionDeclaration.RESUME_OPTION)) {
			federation.resumeDiskWrites();
		} else {
			// bit flags: 1 = flush, 2 = checkpoint, 4 = sync
			int options = 0;
			if (context.isEnabled(OptionDeclaration.FLUSH_OPTION)) {
				options |= 1;
			}
			if (context.isEnabled(OptionDeclaration.CHECKPOINT_OPTION)) {
				options |= 2;
			}
			if (context.isEnabled(OptionDeclaration.SYNC_OPTION)) {
				options |= 4;
			}
			// For example, flush plus sync gives 1 | 4 = 5. With no flags the mask is 0 and writes
			// are still suspended.
			federation.suspendDiskWrites(options);
		}
	}


	@Override
	String getCommandName() { return "suspend-diskwrites"; }
}
