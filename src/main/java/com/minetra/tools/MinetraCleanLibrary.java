/*
 * Implements the "clean-library" command. For each resolved library child it cleans that library's
 * Lucene index segments and logs the library path, followed by each deleted segment id. It throws
 * on the first path that is not a library.
 */
package com.minetra.tools;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collection;

public class MinetraCleanLibrary extends LibraryChildTool {

	MinetraCleanLibrary() {
		super("clean a library's lucene segments", true, true,
				"Administrator");
	}

	@Override
	protected void performLibChild(CommandContext context,
			IterableIterator<MinetraLibraryChildIf> targets) throws Exception {
		// Libraries cleaned before a later non-library path throws stay cleaned, because the loop
		// stops at the exception without undoing earlier work.
		while (targets.hasNext()) {
			MinetraLibraryChildIf target = targets.next();
			if (target instanceof MinetraLibraryIf) {
				MinetraLibraryIf library = (MinetraLibraryIf) target;
				Collection<String> deletedSegmentIds = library
						.cleanLuceneIndexesSegments();
				context.log(String
						.format(
								"Cleaned library %s successfully, the deleted segments are:",
								library.getFullPath()));
				// Logs one line per deleted segment id, so an empty result leaves only the header
				// line for that library.
				for (String deletedSegmentId : deletedSegmentIds) {
					context.log(deletedSegmentId);
				}
			} else {
				throw new MinetraToolException(String.format(
						"the path %s doesn't denote a library",
						target.getFullPath()));
			}
		}
	}

	@Override
	String getCommandName() {
		return "clean-library";
	}
}
