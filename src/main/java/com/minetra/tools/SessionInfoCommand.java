/*
 * Prints session information for the primary node and each node from getAllNodeServerInfo when no
 * node name is given, or for one named node after checking the name exists.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;

import java.io.PrintWriter;
import java.util.List;

/**
 * Gives some information about a server
 */
public class SessionInfoCommand extends CommandLineClient
{
	public SessionInfoCommand()
	{
		super("print session information");
	}

	@Override
	protected void addCommonOptions()
	{
		super.addCommonOptions();
		addValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "The name of the server node to request printing session information, primary node is hardcoded as \"primary\".");
	}

	@Override
	protected void execute(CommandContext context) throws Exception
	{
		final MinetraDriverIf driver = context.getDriver();
		PrintWriter pw = new PrintWriter(context.getOut());

		String nodeName = context.getOptionValue(OptionDeclaration.SERVER_NODE_NAME_OPTION);
		// The primary is printed by name before this list, so this list is used only for the other
		// nodes and for name checks.
		List<MinetraNodeServerInfoIf> allNonPrimaryNodes =  driver.getAllNodeServerInfo();
		assert allNonPrimaryNodes != null;
		if (nodeName == null || "".equals(nodeName) ) {
			//print session info for all nodes.
			pw.println("session info for node : primary");
			driver.printSessionInformation("primary", pw);
			for (MinetraNodeServerInfoIf nodeInfo : allNonPrimaryNodes) {
				pw.println("session info for node : " + nodeInfo.getNodeName());
				driver.printSessionInformation(nodeInfo.getNodeName(), pw);
			}
		} else {
			// "primary" is accepted without a lookup.
			if(nodeName.equals("primary")) {
				//the primary node is always valid
			} else {
				//check for valid node name:
				boolean found = false;
				for (MinetraNodeServerInfoIf nodeInfo : allNonPrimaryNodes) {
					if (nodeInfo.getNodeName().equals(nodeName)) {
						found = true;
						break;
					}
				}
				if (!found)
					throw new MinetraToolException("invalid node name: " + nodeName);
			}
			//print session info for one particular node name
			driver.printSessionInformation(nodeName, pw);
		}
		// The writer is flushed but not closed, so the context's output stream stays open.
		pw.flush();
	}

	@Override
	String getCommandName()
	{
		return "info";
	}
}
