/*
 * Implements mv. The target path is resolved from the current library of the first source's
 * session. Several sources need an existing library target and all move into it. A single source
 * is renamed when the target is missing, and also moved when the path has a parent part. A single
 * source is moved into a library target, or put in place of a non-library target under that
 * target's name. Moves into a library go through overwriteChild, so a same-named child is replaced
 * instead of duplicated.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

public class Move extends LibraryChildTool {

    protected Move() {
        super("move a file or folder", true, false);
    }

    @Override
    protected void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        addRequiredArgument(ArgumentDeclaration.TARGET_ARGUMENT, "target library");
    }

    String getCommandName() {
        return "mv";
    }

    @Override
    protected void performLibChild(final MinetraCommandLineTool.CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws Exception {
        final String targetPath = context.getRequired(ArgumentDeclaration.TARGET_ARGUMENT);
        // With no sources nothing happens, and the target path is never resolved.
        if (targets.hasNext()) {
            MinetraLibraryChildIf first = targets.next();
            MinetraSessionIf session = first.getSession();
            MinetraLibraryIf contextLibrary = context.getCurrentLibrary(session);
            MinetraLibraryChildIf target = contextLibrary.getByPath(targetPath);
            // The first source was already taken from the iterator, so this asks whether a second
            // one exists.
            if (targets.hasNext()) {
                // move multiple nodes, assert that target exists and is a
                // library, then adopt them.
                MinetraLibraryIf targetLib = assertTargetExistsAndLibrary(targetPath, target);
                // The first source is moved on its own, because the loop below only sees the
                // remaining ones.
                overwriteChild(targetLib, first);
                for (MinetraLibraryChildIf child : targets) {
                    overwriteChild(targetLib, child);
                }
            } else {
                if (target == null) {
                    // rename
                    int slashIndex = targetPath.lastIndexOf('/');
                    if (slashIndex == -1) {
                        // no parent path, rename in place
                        first.setName(targetPath);
                    } else {
                        // Example: a/b/c gives parent path a/b and new name c.
                        String parentPath = targetPath.substring(0, slashIndex);
                        String name = targetPath.substring(slashIndex + 1);
                        target = contextLibrary.getByPath(parentPath);
                        MinetraLibraryIf targetLib = assertTargetExistsAndLibrary(parentPath, target);
                        // The name is set before the move, so overwriteChild checks for a clash
                        // under the new name.
                        first.setName(name);
                        overwriteChild(targetLib, first);
                    }
                } else {
                    // 201 is the library node type
                    if (target.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
                        // adopt
                        overwriteChild((MinetraLibraryIf) target, first);
                    } else {
                        // replace
                        MinetraLibraryIf targetLib = target.getOwnerLibrary();
                        // The source is adopted into the target's owner library and renamed to the
                        // target's name before it takes the target's place.
                        first = targetLib.adoptNode(first);
                        first.setName(target.getName());
                        targetLib.replaceChild(first, target);
                    }
                }
            }
        }
    }

    /**
     * Returns the target cast to a library. Throws MinetraException with FILE_NOT_FOUND for a null
     * target or INVALID_PARAMETER for a non-library node.
     */
    private MinetraLibraryIf assertTargetExistsAndLibrary(String targetPath, MinetraLibraryChildIf target) {
        if (target == null) {
            throw new MinetraException(MinetraException.FILE_NOT_FOUND, targetPath);
        } else {
            if (target.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, target.getFullPath() + " is not a library");
            }
        }
        return (MinetraLibraryIf) target;
    }

    /**
     * Adopts child into targetLib and replaces any other child with the same name, so no duplicate
     * names are created.
     */
    private void overwriteChild(MinetraLibraryIf targetLib, MinetraLibraryChildIf child) {
        MinetraLibraryChildIf existing = targetLib.get(child.getName());
        // isSameNode keeps a node moved into its own library from replacing itself; in that case
        // it is adopted and appended instead.
        if (existing != null && !existing.isSameNode(child)) {
            // overwrite
            targetLib.replaceChild(targetLib.adoptNode(child), existing);
        } else { // as yet non-existing
            targetLib.appendChild(targetLib.adoptNode(child));
        }
    }
}
