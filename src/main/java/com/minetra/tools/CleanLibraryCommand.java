/*
 * Implements the clean-library command: for each library that PathCommand resolves from the given
 * path, it deletes the library's Lucene index segments and logs a header line followed by one line
 * per deleted segment id. A target that is not a library stops the command with an error.
 */
package com.minetra.tools;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.tools.CommandLineClient.CommandContext;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collection;

@SuppressWarnings("WeakerAccess")
public class CleanLibraryCommand extends PathCommand {
    CleanLibraryCommand() {
        super("clean a library's lucene segments", true, true, "Administrator");
    }

    @Override
    protected void processTargets(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws Exception {
        // Processing stops at the first non-library target. Libraries earlier in the iteration
        // have already been cleaned and logged.
        for (MinetraLibraryChildIf target : targets) {
            if (target instanceof MinetraLibraryIf) {
                MinetraLibraryIf library = (MinetraLibraryIf) target;
                // Cleaning happens before logging, so the header line appears only once the call
                // has returned without throwing.
                Collection<String> deletedSegmentIds = library.cleanLuceneIndexesSegments();
                context.log(String.format("Cleaned library %s successfully, the deleted segments are:", library.getFullPath()));
                // With no segments deleted, only the header line is logged for this library.
                for (String deletedSegmentId : deletedSegmentIds) {
                    context.log(deletedSegmentId);
                }
            } else {
                throw new MinetraToolException(String.format("the path %s doesn't denote a library", target.getFullPath()));
            }
        }
    }

    @Override
    String getCommandName() {
        return "clean-library";
    }
}
