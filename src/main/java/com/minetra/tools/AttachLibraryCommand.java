package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import static com.minetra.tools.ArgumentDeclaration.SEGMENT_ARGUMENT;
import static com.minetra.tools.ArgumentDeclaration.TARGET_ARGUMENT;

/**
 * Attaches a detached library, identified by the segment containing its root page, and appends it to the target
 * library, which is resolved relative to the context library.
 */
class AttachLibraryCommand extends SessionTool {

    AttachLibraryCommand() {
        super("attach a library back into a database from detached state.", true,
                "Administrator");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addRequiredArgument(SEGMENT_ARGUMENT, "Id of segment which contains the root page of the library.");
        addRequiredArgument(TARGET_ARGUMENT, "Path of target library which the attached library is appended to.");
    }

    @Override
    String getCommandName() {
        return "attach-library";
    }

    @Override
    protected final void execute(CommandContext context, MinetraSessionIf session) throws Exception {
        // -- segment id and target parameters
        final String segmentId = context.getRequiredArgument(SEGMENT_ARGUMENT);
        final String targetPath = context.getRequiredArgument(TARGET_ARGUMENT);
        final MinetraLibraryIf contextLibrary = context.getLibrary(session);
        // targetPath is resolved relative to the context library, not from the database root.
        final MinetraLibraryChildIf target = contextLibrary.getByPath(targetPath);

        // A non-library target throws before attach is called, so nothing changes in that case.
        if (target instanceof MinetraLibraryIf) {
            final MinetraLibraryIf library = (MinetraLibraryIf) target;
            // segmentId is passed as the raw argument string. The attached library is appended to
            // the same target it was attached through.
            final MinetraLibraryIf attachedLibrary = library.attach(segmentId);

            // append to the target library
            library.appendChild(attachedLibrary);
        } else {
            throw new MinetraToolException(String.format("the path %s doesn't denote a library", targetPath));
        }
    }
}
