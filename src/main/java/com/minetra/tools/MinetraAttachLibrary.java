/*
 * Implements attach-library. It resolves the target path from the current library, attaches the
 * library whose root page lives in the given segment, and appends the result as a child of the
 * target. Both the segment id and the target path are required positional arguments.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

class MinetraAttachLibrary extends MinetraDBTool {

    MinetraAttachLibrary() {
        super("attach a library back into a database from detached state.", true, "Administrator");
    }

    @Override
    protected void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        addRequiredArgument(ArgumentDeclaration.SEGMENT_ARGUMENT, "Id of segment which contains the root page of the library.");
        addRequiredArgument(ArgumentDeclaration.TARGET_ARGUMENT, "Path of target library which the attached library is appended to.");
    }

    @Override
    String getCommandName() {
        return "attach-library";
    }

    @Override
    protected final void performAction(final MinetraCommandLineTool.CommandContext context, final MinetraSessionIf session) throws Exception {
        String segmentId = context.getRequired(ArgumentDeclaration.SEGMENT_ARGUMENT);
        String targetPath = context.getRequired(ArgumentDeclaration.TARGET_ARGUMENT);
        MinetraLibraryIf contextLibrary = context.getCurrentLibrary(session);
        // Relative paths are resolved against the context's current library.
        MinetraLibraryChildIf target = contextLibrary.getByPath(targetPath);
        if (target instanceof MinetraLibraryIf) {
            MinetraLibraryIf library = (MinetraLibraryIf) target;
            // attach is called on the target library, and its return value becomes the appended
            // child.
            MinetraLibraryIf attachedLibrary = library.attach(segmentId);
            library.appendChild(attachedLibrary);
        } else {
            // Covers both a missing path and a path that names a non-library node.
            throw new MinetraToolException(String.format("the path %s doesn't denote a library", targetPath));
        }
    }
}
