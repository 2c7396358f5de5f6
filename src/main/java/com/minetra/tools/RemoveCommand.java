/*
 * Implements rm over the children matched by PathCommand. Every match is removed from its owner
 * library, except that libraries are kept and reported unless --recursive is given. The matches
 * are collected into a list before any of them is removed.
 */
package com.minetra.tools;

import com.google.common.collect.Lists;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements the rm command. 
 */
class RemoveCommand extends PathCommand {

    RemoveCommand() {
        super("delete files/directories", true, false);
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addFlagOption(OptionDeclaration.RECURSIVE_OPTION, "recursively delete directories and files");
    }

    @Override
    String getCommandName() {
        return "rm";
    }

    @Override
    protected void processTargets(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws Exception {
        boolean recursive = context.getBooleanOption(OptionDeclaration.RECURSIVE_OPTION);
        // The iterator is read to the end before anything is removed, so no removal happens while
        // it is still being read.
        ArrayList<MinetraLibraryChildIf> toBeRemoved = Lists.newArrayList((Iterator<MinetraLibraryChildIf>) targets);
        for (MinetraLibraryChildIf target : toBeRemoved) {
            // The path is read before removal, so the verbose message can still show it
            // afterwards.
            String fullPath = target.getFullPath();
            // Non-library children are always removed; a library is removed, with its contents,
            // only under --recursive.
            if (recursive || target.getNodeType()!=MinetraNodeIf.LIBRARY_NODE) {
                MinetraLibraryIf parentNode = target.getOwnerLibrary();
                parentNode.removeChild(target);
                context.verbose("removed " + fullPath);
            } else {
                // A library skipped without --recursive is only logged, and the loop continues
                // with the other targets.
                context.log(fullPath + " is a directory");
            }
        }
    }
}
