package com.minetra.tools;

import com.minetra.adminclient.Admin;
import com.minetra.adminclient.AdminMainFrame;

import static com.minetra.tools.OptionDeclaration.FEDERATION_OPTION;

/**
 * Wrapper for the Admin tool
 */
public class AdminCommand extends CommandLineClient  {

    protected AdminCommand() {
        super("start the admin client graphical user interface");
    }

    @Override
    String getCommandName() {
        return "admin";
    }

    @Override
    protected void execute(CommandContext context) throws Exception {
        // An empty value is treated like an absent one, and the admin client then starts without a
        // preset bootstrap path.
        final String federation = context.getOptionValue(FEDERATION_OPTION);
        // if a federation is provided, preset it as the admin client's current bootstrap path
        if (federation != null && !"".equals(federation)) {
            AdminMainFrame.setCurrentBootstrapPath(federation);
        }
        Admin.main(new String[]{"dontexit"});
    }
}
