/*
 * Implements "suspend-diskwrites". It either resumes disk writes on the session's federation or
 * suspends them with a bit mask built from the flush, checkpoint and sync flags.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

public class SuspendDiskWritesCommand extends SessionTool {

    public SuspendDiskWritesCommand() {
        super("suspend or resume disk writes", false, "superuser");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addFlagOption(OptionDeclaration.FLUSH_OPTION, "flush dirty cache pages");
        addFlagOption(OptionDeclaration.CHECKPOINT_OPTION, "checkpoint");
        addFlagOption(OptionDeclaration.SYNC_OPTION, "sync files to disk");
        addFlagOption(OptionDeclaration.RESUME_OPTION, "resume disk writes");
    }

    @Override
    protected void execute(final CommandContext context, final MinetraSessionIf session) throws Exception {
        final MinetraFederationIf federation = session.getFederation();
        // Resume wins: when it is set, the other flags are ignored.
        if (context.getBooleanOption(OptionDeclaration.RESUME_OPTION)) {
            federation.resumeDiskWrites();
        } else {
            // bit flags: 1 = flush cache, 2 = checkpoint, 4 = sync
            int options = 0;
            if (context.getBooleanOption(OptionDeclaration.FLUSH_OPTION)) {
                // Plain assignment is enough because options is still 0 here; later flags are
                // OR-ed in.
                options = 1;
            }
            if (context.getBooleanOption(OptionDeclaration.CHECKPOINT_OPTION)) {
                options |= 2;
            }
            if (context.getBooleanOption(OptionDeclaration.SYNC_OPTION)) {
                options |= 4;
            }
            // Flush plus sync gives 5, all three flags give 7, and no flags give 0.
            federation.suspendDiskWrites(options);
        }
    }

    @Override
    String getCommandName() {
        return "suspend-diskwrites";
    }

}
