/*
 * Forcibly detaches libraries, each one identified by the id of its first segment, for one or more
 * segment ids given on the command line. Each segment must be a detachable root that is not yet
 * detached. The parent of its library is found from the stored library path, and that parent is
 * asked to detach the child on the segment.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.util.List;

class ForceDetachTool extends SessionTool {

    ForceDetachTool() {
        // A null username makes SessionTool take the username from the options, the shell or a
        // prompt.
        super("forcibly detach a (corrupted) library", true, null);
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addVariableArgument(ArgumentDeclaration.SEGMENT_ARGUMENT,
                "The id of segment on which the library was created.");
    }

    @Override
    String getCommandName() {
        return "force-detach";
    }

    @Override
    protected final void execute(CommandContext context, MinetraSessionIf session) throws Exception {
        List<String> segmentIds = context.getArgumentValues(ArgumentDeclaration.SEGMENT_ARGUMENT);
        MinetraDatabaseIf database = session.getDatabase();
        for (String segmentId : segmentIds) {
            MinetraSegmentIf segment = database.getSegment(segmentId);
            if (segment.getState() == MinetraSegmentIf.SegmentState.DETACH_POINT
                    || segment.getState() == MinetraSegmentIf.SegmentState.DETACHED) {
                throw new MinetraToolException(
                		String.format("The library on segment %s has already been detached", segmentId));
            }
            if (segment.getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
                throw new MinetraToolException(
                		String.format("The segment %s is not first segment of a library (to be detached)", segmentId));
            }
            String libraryFullPath = segment.getLibraryPath();
            // A trailing slash is dropped before the parent is located. Example: '/a/b/' becomes
            // '/a/b', the last slash is at index 2 and the parent is '/a'. For '/lib' the slash is
            // at index 0, so the parent is the root '/'.
            if (libraryFullPath.endsWith("/")) {
                libraryFullPath = libraryFullPath.substring(0, libraryFullPath.length() - 1);
            }
            int lastIndex = libraryFullPath.lastIndexOf("/");
            String parentPath;
            if (lastIndex == 0) {
                parentPath = "/";
            } else {
                parentPath = libraryFullPath.substring(0, lastIndex);
            }
            MinetraLibraryIf parentLibrary = (MinetraLibraryIf) database.getRoot().getByPath(parentPath);
            parentLibrary.forceDetachChild(segmentId);
            context.verbose("Forcibly detach a library on segment "+segmentId);
        }

    }
}
