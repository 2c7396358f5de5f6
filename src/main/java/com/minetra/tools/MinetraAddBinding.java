/*
 * Implements the add-binding command. It requires a server node name and, for each resolved
 * target, adds a binding from that library to the node while keeping its earlier bindings. Targets
 * come from the inherited library-child handling, which passes them to performLibChild as an
 * iterator. The node option is declared after the inherited declarations.
 */
package com.minetra.tools;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

class MinetraAddBinding extends LibraryChildTool {

    MinetraAddBinding() {
        super("bind a library to specified xDB server node in addition to all the existing bindings.", true, 
                                    true, "Administrator");
    }

    @Override
    protected void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        addRequiredValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "The name of the node to which to bind the library" +
                                        "(read-only library can bind to multiple nodes).");
    }

    @Override
    String getCommandName() {
        return "add-binding";
    }

    @Override
    protected void performLibChild(final MinetraCommandLineTool.CommandContext context, IterableIterator<MinetraLibraryChildIf> targets)
            throws MinetraToolException {
            // Read once before the loop, so every target is bound to the same node.
            String nodeName = context.getRequired(OptionDeclaration.SERVER_NODE_NAME_OPTION);
        for (MinetraLibraryChildIf target : targets) {
            if (target instanceof MinetraLibraryIf) {
                ((MinetraLibraryIf) target).addBinding(nodeName);
                context.verbose(String.format("Bind library %s to server node %s", target.getFullPath(), nodeName));
            } else {
                // Fails on the first non-library; targets visited before it keep their new
                // binding.
                throw new MinetraToolException(String.format("the path %s doesn't denote a library", target.getFullPath()));
            }
        }
    }

}
