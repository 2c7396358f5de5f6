/*
 * Implements repair-searchable. It walks each target and, depth first, every library beneath it,
 * either clearing the non-searchable flag or inverting it when the flip option is given. A
 * non-library node ends the walk for its branch.
 */
package com.minetra.tools;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

class RepairNonSearchableFlag extends LibraryChildTool {

    RepairNonSearchableFlag() {
        super("repairs library non-searchable flag from 9.0.0", true, true);
    }

    protected void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        addBooleanOption(OptionDeclaration.FLIP_OPTION, "Flip flag (instead of clearing flag)");
    }

    String getCommandName() {
        return "repair-searchable";
    }

    protected void performLibChild(final MinetraCommandLineTool.CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws Exception {
        boolean flip = context.isEnabled(OptionDeclaration.FLIP_OPTION);
        for (MinetraLibraryChildIf lc : targets) {
            repairRecursively(context, lc, flip);
        }
    }

    private void repairRecursively(final MinetraCommandLineTool.CommandContext context, MinetraLibraryChildIf lc, boolean flip) {
        // only libraries (node type 201) carry the flag
        if (lc.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
            return;
        }
        MinetraLibraryIf lib = (MinetraLibraryIf) lc;
        boolean oldNonSearchable = lib.getNonSearchable();
        // Without flip the flag is always cleared; with flip, true becomes false and false becomes
        // true.
        boolean nonSearchable = flip ? !oldNonSearchable : false;
        // The flag is only written, and the change only reported, when the value really changes.
        if (nonSearchable != oldNonSearchable) {
            context.verbose("Setting non-searchable flag to " + nonSearchable + " on library " + lib.getFullPath());
            lib.setNonSearchable(nonSearchable);
        }
        // Recursion depth follows the library nesting depth.
        for (MinetraLibraryChildIf child : lib.getChildren()) {
            repairRecursively(context, child, flip);
        }
    }
}
