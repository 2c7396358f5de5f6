/*
 * Superuser command that removes a server node, named by a required option, by handing the work to
 * userAction inside the write transaction MinetraDBTool manages.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

public class MinetraRemoveServerNode extends MinetraDBTool
{
    protected MinetraRemoveServerNode()
    {
        super("remove a server node", true, "superuser");
    }

    @Override
    protected void initArgumentDeclarations()
    {
        super.initArgumentDeclarations();
        addRequiredValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "Name of the server node to be deleted");
    }

    @Override
    protected void performAction(CommandContext context, MinetraSessionIf session) throws Exception
    {
        // No confirmation is printed; a failure shows only as an exception from removeNode.
        String nodeName = context.getRequired(OptionDeclaration.SERVER_NODE_NAME_OPTION);
        userAction.removeNode(session, nodeName);
    }

    @Override
    String getCommandName()
    {
        return "remove-node";
    }
}
