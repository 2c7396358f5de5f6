/*
 * Deletes a named database through a superuser write session, handing the work to the user actions
 * created for this context.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

public class DeleteDatabaseTool extends SessionTool {

    protected DeleteDatabaseTool() {
        super("delete a database", true, SUPERUSER);
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addRequiredArgument(ArgumentDeclaration.DATABASE_ARGUMENT, "name of database to delete");
    }


    @Override
    public void execute(CommandContext context, MinetraSessionIf session) {

        // The name is declared as a required argument in addCommonOptions and is passed to
        // deleteDatabase as read.
        String databaseName = context.getArgument(ArgumentDeclaration.DATABASE_ARGUMENT);
        createUserActions(context).deleteDatabase(session, databaseName);
    }

    @Override
    String getCommandName() {
        return "delete-database";
    }

}
