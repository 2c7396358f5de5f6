/*
 * Administrator command that removes the server node named by a required option from the binding
 * nodes of each target library supplied by LibraryChildTool. A target that is not a library stops
 * the loop with a MinetraToolException, after the earlier libraries have already been processed.
 */
package com.minetra.tools;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

class MinetraRemoveBinding extends LibraryChildTool
{
    MinetraRemoveBinding()
    {
        super("remove specified server node as one of the binding nodes of a library", true, true, ADMINISTRATOR);
    }

    @Override
    protected void initArgumentDeclarations()
    {
        super.initArgumentDeclarations();
        addRequiredValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "The name of the node Which will be removed as one of the binding nodes of the library.");
    }

    @Override
    String getCommandName()
    {
        return "remove-binding";
    }

    @Override
    protected void performLibChild(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws MinetraToolException
    {
        // Read once before the loop, so every target library uses the same node name.
        String nodeName = context.getRequired(OptionDeclaration.SERVER_NODE_NAME_OPTION);
        for (MinetraLibraryChildIf target : targets) {
            if (target instanceof MinetraLibraryIf) {
                MinetraLibraryIf library = (MinetraLibraryIf) target;
                library.removeBinding(nodeName);
            } else throw new MinetraToolException(String.format("the path %s doesn't denote a library", target.getFullPath()));
        }
    }
}
