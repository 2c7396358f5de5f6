/*
 * Command that forcibly detaches libraries, each identified by the id of its first segment, for a
 * user named on the command line or at a prompt. Each segment that is already detached or is not a
 * detachable root is rejected. Otherwise the parent library's path is derived from the segment's
 * library path, and that parent is asked to force-detach the child. The first rejected segment
 * stops the loop with a MinetraToolException.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.util.List;

class MinetraForceDetach extends MinetraDBTool
{
    MinetraForceDetach()
    {
        // A null user name makes the base class offer user-name and password options and require a
        // database name.
        super("forcibly detach a library on which the library is created", true, null);
    }

    @Override
    protected void initArgumentDeclarations()
    {
        super.initArgumentDeclarations();
        addRequiredListArgument(ArgumentDeclaration.SEGMENT_ARGUMENT, "The id of segment on which the library is created.");
    }

    @Override
    String getCommandName()
    {
        return "force-detach";
    }

    @Override
    protected final void performAction(CommandContext context, MinetraSessionIf session) throws Exception
    {
        List<String> segmentIds = context.getOptionalStringListArgument(ArgumentDeclaration.SEGMENT_ARGUMENT);
        MinetraDatabaseIf database = session.getDatabase();
        for (String segmentId : segmentIds) {
            MinetraSegmentIf segment = database.getSegment(segmentId);
            // The detached state is checked before usage, so an already detached root reports that
            // rather than the usage error.
            if (segment.getState() == MinetraSegmentIf.SegmentState.DETACH_POINT || segment.getState() == MinetraSegmentIf.SegmentState.DETACHED) {
                throw new MinetraToolException(String.format("The library on segment %s has already been detached", segmentId));
            } else if (segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
                String libraryFullPath = segment.getLibraryPath();
                // The trailing slash is removed first so that lastIndexOf finds the separator
                // before the library's own name. For example, /a/b/ becomes /a/b, giving index 2
                // and parent /a, while /lib gives index 0 and parent /.
                if (libraryFullPath.endsWith("/")) {
                    libraryFullPath = libraryFullPath.substring(0, libraryFullPath.length() - 1);
                }
                // find the parent path through deleting the last segment.
                int lastIndex = libraryFullPath.lastIndexOf("/");
                String parentPath;
                if (lastIndex == 0) {
                    // the library is a direct child of /
                    parentPath = "/";
                } else {
                    parentPath = libraryFullPath.substring(0, lastIndex);
                }
                MinetraLibraryIf parentLibrary = (MinetraLibraryIf) database.getRoot().getByPath(parentPath);
                parentLibrary.forceDetachChild(segmentId);
                context.verbose("Forcibly detach a library on segment " + segmentId);
            } else throw new MinetraToolException(String.format("The segment %s is not first segment of a library (to be detached)", segmentId));
        }
    }
}
