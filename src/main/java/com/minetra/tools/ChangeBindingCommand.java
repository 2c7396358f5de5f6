/*
 * Implements the change-binding command, which binds each library its path targets resolve to onto
 * the server node named by a required option. PathCommand supplies the resolved targets and calls
 * processTargets; this class only declares the extra option, reads it and calls changeBinding on
 * each library target.
 */
package com.minetra.tools;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.tools.CommandLineClient.CommandContext;
import com.minetra.util.interfaces.IterableIterator;

@SuppressWarnings("WeakerAccess")
class ChangeBindingCommand extends PathCommand {
    ChangeBindingCommand() {
        super("bind a library to specified xDB server node.", true, true, "Administrator");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addRequiredValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "The name of the node to which to bind the library.");
    }

    @Override
    String getCommandName() {
        return "change-binding";
    }

    @Override
    protected void processTargets(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws MinetraToolException {
        // Read once before the loop, so every library target is bound to the same node name.
        String nodeName = context.getRequiredOption(OptionDeclaration.SERVER_NODE_NAME_OPTION);
        // Processing stops at the first non-library target. Targets earlier in the iteration have
        // already had changeBinding called.
        for (MinetraLibraryChildIf target : targets) {
            if (target instanceof MinetraLibraryIf) {
                ((MinetraLibraryIf) target).changeBinding(nodeName);
            } else {
                // The message carries the target's full path, so the user can see which path was
                // not a library.
                throw new MinetraToolException(String.format("the path %s doesn't denote a library", target.getFullPath()));
            }
        }
    }
}
