/*
 * Superuser command that creates a named database with a required administrator password and an
 * optional clustering configuration file. The work is handed to userAction inside the write
 * transaction MinetraDBTool opens.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * create a database.
 */
public class MinetraCreateDatabase extends MinetraDBTool
{
    public MinetraCreateDatabase()
    {
        super("create a database", true, "superuser");
    }

    @Override
    protected void initArgumentDeclarations()
    {
        super.initArgumentDeclarations();
        addValueOption(OptionDeclaration.CONFIG_OPTION, "clustering configuration file");
        addRequiredValueOption(OptionDeclaration.ADMINPWD_OPTION, "administrator password for the newly created database");
        addRequiredArgument(ArgumentDeclaration.DATABASE_ARGUMENT, "name for the new database");
    }

    @Override
    public void performAction(CommandContext context, MinetraSessionIf session) throws Exception
    {
        String databaseName = context.getRequired(ArgumentDeclaration.DATABASE_ARGUMENT);
        String adminPwd = context.getRequired(OptionDeclaration.ADMINPWD_OPTION);
        // Null when the config option is absent, and passed to createDatabase as is.
        String configFile = context.get(OptionDeclaration.CONFIG_OPTION);
        userAction.createDatabase(session, databaseName, adminPwd, configFile, false);
        // Reported only in verbose output. A failing createDatabase throws first, so this line is
        // reached only on success.
        context.verbose("Created database " + databaseName);
    }

    @Override
    String getCommandName()
    {
        return "create-database";
    }
}
