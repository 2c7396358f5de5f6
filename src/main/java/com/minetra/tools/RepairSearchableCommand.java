/*
 * Implements repair-searchable, walking every matched library and all libraries beneath it to fix
 * the non-searchable flag. By default the flag is cleared on each library; with --flip each
 * library's flag is inverted instead. Documents and other nodes that are not libraries are
 * skipped, and their subtrees are not visited.
 */
package com.minetra.tools;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * Implements the repair-searchable command.
 */
class RepairSearchableCommand extends PathCommand {

    RepairSearchableCommand() {
        super("repairs library non-searchable flag from 9.0.0", true, true);
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addFlagOption(OptionDeclaration.FLIP_OPTION, "Flip flag (instead of clearing flag)");
    }

    @Override
    String getCommandName() {
        return "repair-searchable";
    }

    @Override
    protected void processTargets(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws Exception {
        boolean flip = context.getBooleanOption(OptionDeclaration.FLIP_OPTION);
        for (MinetraLibraryChildIf lc : targets) {
            applyFlagRecursively(context, lc, flip);
        }
    }

    private void applyFlagRecursively(CommandContext context, MinetraLibraryChildIf lc, boolean flip) {
        // Nodes that are not libraries stop the recursion, since only libraries have the flag and
        // children to visit.
        if (lc.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
            return;
        }
        MinetraLibraryIf lib = (MinetraLibraryIf) lc;
        boolean oldNonSearchable = lib.getNonSearchable();
        // With --flip, old true gives false and old false gives true; without --flip the result is
        // false whatever the old value.
        boolean nonSearchable = flip ? true != oldNonSearchable : false;
        // The flag is written and logged only when it changes, so libraries already correct are
        // left untouched.
        if (nonSearchable != oldNonSearchable) {
            context.verbose("Setting non-searchable flag to " + nonSearchable + " on library " + lib.getFullPath());
            lib.setNonSearchable(nonSearchable);
        }
        // Visits children depth-first, after the parent library has been updated.
        for (MinetraLibraryChildIf child : lib.getChildren()) {
            applyFlagRecursively(context, child, flip);
        }
    }

}
