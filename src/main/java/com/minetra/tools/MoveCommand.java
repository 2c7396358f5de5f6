/*
 * Implements mv over the children that PathCommand selects, with three outcomes. With several
 * sources, the target must be an existing library and every source is moved into it. With one
 * source and no existing target, the source is renamed and may also be moved into the target's
 * parent. With one source and an existing target, the source goes into a target library or
 * replaces a target that is not a library. attachChild moves a node into a library, replacing any
 * same-named child that is a different node.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

/**
 * Implements the mv command. 
 */
public class MoveCommand extends PathCommand {
    protected MoveCommand() {
        super("move a file or folder", true, false);
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addRequiredArgument(ArgumentDeclaration.TARGET_ARGUMENT, "target library");
    }

    @Override
    String getCommandName() {
        return "mv";
    }

    @Override
    protected void processTargets(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws Exception {
        String targetPath = context.getRequiredArgument(ArgumentDeclaration.TARGET_ARGUMENT);
        // No matched sources means nothing happens and no error is raised.
        if (targets.hasNext()) {
            MinetraLibraryChildIf first = targets.next();
            MinetraSessionIf session = first.getSession();
            MinetraLibraryIf contextLibrary = context.getLibrary(session);
            // Null when nothing exists at the target path; that is how the rename case is
            // detected.
            MinetraLibraryChildIf target = contextLibrary.getByPath(targetPath);
            // A second source exists, so the target must be an existing library. The first source
            // was already taken from the iterator, so it is attached on its own before the loop
            // drains the rest.
            if (targets.hasNext()) {
                MinetraLibraryIf targetLib = requireLibrary(targetPath, target);
                attachChild(targetLib, first);
                for (MinetraLibraryChildIf child : targets) {
                    attachChild(targetLib, child);
                }
            } else if (target == null) {
                // For example, "a/b/c" gives parent "a/b" and new name "c". A path without a slash
                // only renames the node where it is.
                int slashIndex = targetPath.lastIndexOf('/');
                if (slashIndex == -1) {
                    first.setName(targetPath);
                } else {
                    String parentPath = targetPath.substring(0, slashIndex);
                    String name = targetPath.substring(slashIndex + 1);
                    target = contextLibrary.getByPath(parentPath);
                    // The parent must already exist and be a library; only the last path part may
                    // be new.
                    MinetraLibraryIf targetLib = requireLibrary(parentPath, target);
                    first.setName(name);
                    attachChild(targetLib, first);
                }
            } else //explicit target given
            {
                if (target.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
                    attachChild((MinetraLibraryIf) target, first);
                } else {
                    // The target exists and is not a library: the source is adopted into the
                    // target's owner library, takes the target's name, and replaces it in place.
                    MinetraLibraryIf targetLib = target.getOwnerLibrary();
                    first = targetLib.adoptNode(first);
                    first.setName(target.getName());
                    targetLib.replaceChild(first, target);
                }
            }
        }
    }

    /**
     * Guards the cast to MinetraLibraryIf. A missing target and a non-library target fail with
     * different errors.
     */
    private MinetraLibraryIf requireLibrary(String targetPath, MinetraLibraryChildIf target) {
        // A missing path reports FILE_NOT_FOUND, while an existing node that is not a library
        // reports INVALID_PARAMETER.
        if (target == null) {
            throw new MinetraException(MinetraException.FILE_NOT_FOUND, targetPath);
        } else if (target.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, target.getFullPath()+" is not a library");
        }
        return (MinetraLibraryIf) target;
    }

    /**
     * A child with the same name in the target library is replaced rather than duplicated, unless
     * it is the moved child itself.
     */
    private void attachChild(MinetraLibraryIf targetLib, MinetraLibraryChildIf child) {
        MinetraLibraryChildIf existing = targetLib.get(child.getName());
        // The isSameNode check covers a child moved into the library it already sits in: it is
        // appended again rather than made to replace itself.
        if (existing != null && !existing.isSameNode(child)) {
            targetLib.replaceChild(targetLib.adoptNode(child), existing);
        } else {
            targetLib.appendChild(targetLib.adoptNode(child));
        }
    }
}
