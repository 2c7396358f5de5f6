/*
 * Superuser command that deletes the database named by its positional argument through userAction,
 * inside the write transaction that MinetraDBTool sets up and commits.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * delete a database.
 * <p/>
 * usage: xdb delete-database <code>databaseName</code> <p/>
 */
public class MinetraDeleteDatabase extends MinetraDBTool
{
    protected MinetraDeleteDatabase()
    {
        super("delete a database", true, "superuser");
    }

    @Override
    protected void initArgumentDeclarations()
    {
        super.initArgumentDeclarations();
        addRequiredArgument(ArgumentDeclaration.DATABASE_ARGUMENT, "name of database to delete");
    }

    @Override
    public void performAction(CommandContext context, MinetraSessionIf session)
    {
        // No success message is printed. If deleteDatabase throws, the base class rolls the
        // transaction back instead of committing.
        String databaseName = context.get(ArgumentDeclaration.DATABASE_ARGUMENT);
        userAction.deleteDatabase(session, databaseName);
    }

    @Override
    String getCommandName()
    {
        return "delete-database";
    }
}
