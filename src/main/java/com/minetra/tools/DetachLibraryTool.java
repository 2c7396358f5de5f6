/*
 * Detaches every library that the given paths resolve to and logs the root segment id of each
 * detached library.
 */
package com.minetra.tools;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collection;

class DetachLibraryTool extends PathCommand {

    DetachLibraryTool() {
        super("detach a library if it is detachable", true, true, ADMINISTRATOR);
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
    }

    @Override
    String getCommandName() {
        return "detach-library";
    }

    @Override
    protected void processTargets(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets)
            throws MinetraToolException {
        // Targets are handled in order. When a target that is not a library appears, the exception
        // stops the loop after any earlier libraries have already been detached.
        for (MinetraLibraryChildIf target : targets) {
            if (target instanceof MinetraLibraryIf) {
                MinetraLibraryIf library = (MinetraLibraryIf) target;
                Collection<String> segmentIds = library.detach();
                // Only the first id in the collection returned by detach is reported, and it is
                // reported as the root segment id.
                context.log(String.format("Detach library %s successfully, the root segment id is %s",
                        library.getFullPath(), segmentIds.iterator().next()));
            } else {
                throw new MinetraToolException(
                        String.format("the path %s doesn't denote a library", target.getFullPath()));
            }
        }
    }
}
