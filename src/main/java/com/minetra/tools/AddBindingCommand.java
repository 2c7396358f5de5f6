/*
 * Defines the add-binding command, which binds each target library to one more server node while
 * keeping its existing bindings. The base class declares the common options and supplies the
 * targets, and processTargets reads the required node name once and binds each target in turn.
 */
package com.minetra.tools;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * Implements the add-binding command. 
 */
class AddBindingCommand extends PathCommand {

    AddBindingCommand() {
        super("bind a library to specified xDB server node in addition to all the existing bindings.", true, true, "Administrator");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addRequiredValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "The name of the node to which to bind the library(read-only library can bind to multiple nodes).");
    }

    @Override
    String getCommandName() {
        return "add-binding";
    }

    @Override
    protected void processTargets(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws MinetraToolException {
        // Although the option is declared optional, this command fails when no node name is given.
        String nodeName = context.getRequiredOption(OptionDeclaration.SERVER_NODE_NAME_OPTION);
        for (MinetraLibraryChildIf target : targets) {
            // A non-library target throws and stops the loop. Libraries already bound earlier in
            // the iteration stay bound.
            if (target instanceof MinetraLibraryIf) {
                ((MinetraLibraryIf) target).addBinding(nodeName);
                context.verbose(String.format("Bind library %s to server node %s", target.getFullPath(), nodeName));
            } else {
                throw new MinetraToolException(String.format("the path %s doesn't denote a library", target.getFullPath()));
            }
        }
    }
}
