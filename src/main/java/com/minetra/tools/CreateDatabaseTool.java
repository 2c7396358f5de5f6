/*
 * Creates a new database through a superuser write session, with its administrator password and an
 * optional clustering configuration file.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

public class CreateDatabaseTool extends SessionTool {

    public CreateDatabaseTool() {
        super("create a database", true, SUPERUSER);
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addValueOption(OptionDeclaration.CONFIG_OPTION, "clustering configuration file");
        addRequiredValueOption(OptionDeclaration.ADMINPWD_OPTION, "administrator password for the newly created database");
        addRequiredArgument(ArgumentDeclaration.DATABASE_ARGUMENT, "name for the new database");
    }


    @Override
    public void execute(CommandContext context, MinetraSessionIf session) throws Exception {
        // The database name and administrator password must be supplied. The configuration file
        // stays null when its option is absent and is passed on that way to the user actions.
        String databaseName = context.getRequiredArgument(ArgumentDeclaration.DATABASE_ARGUMENT);
        String adminPwd = context.getRequiredOption(OptionDeclaration.ADMINPWD_OPTION);
        String configFile = context.getOptionValue(OptionDeclaration.CONFIG_OPTION);
        createUserActions(context).createDatabase(session, databaseName, adminPwd, configFile, false);
        // Reported only in verbose mode, and only if createDatabase returned without throwing.
        context.verbose("Created database " + databaseName);
    }

    @Override
    String getCommandName() {
        return "create-database";
    }

}
