/*
 * Implements upgrade. performAction fetches the session's federation, discards the result, and
 * logs that the federation is up to date. If getFederation throws, the exception propagates and
 * the log line is never written.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Tool for upgrading a federation.
 */
public class MinetraUpgradeDatabase extends MinetraDBTool {
	public MinetraUpgradeDatabase() {
		super("upgrade a federation", false, "superuser");
	}

	@Override
	public void performAction(final MinetraCommandLineTool.CommandContext ctx, final MinetraSessionIf session)
		throws Exception {
		session.getFederation();
		ctx.log("Federation is up to date");
	}


	@Override
	String getCommandName() {
		return "upgrade";
	}
}
