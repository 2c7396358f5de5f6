/*
 * Base for commands that need a connected database session. It declares login options according to
 * the fixed username, resolves the database name, logs in with up to three attempts, begins a
 * transaction and then calls the subclass execute. The transaction is read-only only when the
 * subclass asked for no write transaction and the read/write flag is not set. After the subclass
 * returns, the transaction is committed if still open and the session is disconnected. On any
 * exception it is rolled back and disconnected first, and then the exception is rethrown.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

/**
 * Command line client that creates a session and a (read-only or read/write) transaction.
 */
public abstract class SessionTool extends CommandLineClient {

    /**
     * Fixed login name for the command, or null when the user is chosen through the username
     * option, the shell or a prompt.
     */
    private final String username;
    private final boolean needWriteTransaction;
    /**
     * Superuser sessions take no database name and connect with a null database name.
     */
    private final boolean isSuperuser;
    private final boolean isAdministrator;

    static final String SUPERUSER = "superuser";
    static final String ADMINISTRATOR = "Administrator";

    protected SessionTool(String description, boolean needWriteTransaction, String username) {
        super(description);

        this.needWriteTransaction = needWriteTransaction;
        this.username = username;
        isSuperuser = SUPERUSER.equals(username);
        isAdministrator = ADMINISTRATOR.equals(username);
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        // Tools that always write have no read/write flag to offer.
        if (!needWriteTransaction) {
            addFlagOption(OptionDeclaration.READ_WRITE_OPTION, "use a read/write transaction");
        }
        addTypedOptionWithClass(OptionDeclaration.CACHEPAGES_OPTION, "cachepages for the DB session", Integer.class);
        if (!isSuperuser) {
            addRequiredValueOption(OptionDeclaration.DBNAME_OPTION, "database name");
        }
        if (isSuperuser) {
            addValueOption(OptionDeclaration.PASSWORD_OPTION, "superuser password");
        } else if (isAdministrator) {
            addValueOption(OptionDeclaration.PASSWORD_OPTION, "administrator password");
        } else {
            addValueOption(OptionDeclaration.PASSWORD_OPTION, "password");
            addValueOption(OptionDeclaration.USERNAME_OPTION, "username");
        }
    }

    protected abstract void execute(CommandContext context, MinetraSessionIf session) throws Exception;

    @Override
    protected final void execute(CommandContext context) throws Exception {
        Cmd.ShellSession cmdSessionContext = context.getDatabaseContext();
        boolean onlyReadTransaction = !needWriteTransaction
                && !context.getBooleanOption(OptionDeclaration.READ_WRITE_OPTION);

        MinetraSessionIf session =
                context.createSession(onlyReadTransaction, isRepairMode());
        context.verbose("Operating on federation: " + session.getDriver().getFederationBootFileName());

        try {
            String dbName = null;
            if (!isSuperuser) {
                // only dbName option for non superuser
                dbName = context.getOptionValue(OptionDeclaration.DBNAME_OPTION);
                if (dbName == null) {
                    // get dbname from shell if dbName option not present
                    dbName = cmdSessionContext.getDbName();
                    if (dbName == null) {
                        // still no dbname: required option missing
                        dbName = context.getRequiredOption(OptionDeclaration.DBNAME_OPTION);
                    }
                }
            }

            // Example for a tool without a fixed username. Attempt one uses the shell's stored
            // password when the shell user matches, and otherwise the password option or a prompt.
            // Attempt two prompts for both username and password. Attempt three takes the username
            // from the option or the shell, prompting only if neither has one, and prompts for the
            // password again. A third authentication failure ends the command.
            int connectCount = 0;
            do {
                connectCount++;

                String username0 = this.username;
                if (username0 == null) {
                    username0 = context.getOptionValue(OptionDeclaration.USERNAME_OPTION);
                    if (username0 == null) {
                        username0 = cmdSessionContext.getUsername();
                    }
                }
                String password0;
                // When the shell already holds credentials for this user, its stored password is
                // reused on the first attempt without prompting.
                if (connectCount == 1 && cmdSessionContext.getUsername() != null
                        && cmdSessionContext.getUsername().equals(username0)) {
                    password0 = cmdSessionContext.getPassword();
                } else {
                    password0 = context.getOptionValue(OptionDeclaration.PASSWORD_OPTION);
                    if (this.username == null && (username0 == null || connectCount == 2)) {
                        username0 = context.promptUsername("Username: ");
                    }
                    if (password0 == null || connectCount > 1) {
                        if (this.username != null) {
                            password0 = context.promptPassword("Password for " + username0 + ": ");
                        } else {
                            password0 = context.promptPassword("Password: ");
                        }
                    }
                }

                try {
                    session.connect(username0, password0, dbName);
                    // Credentials and the database name are saved in the shell only after a
                    // successful connect, so later commands in the same shell can reuse them.
                    cmdSessionContext.setUsername(username0);
                    cmdSessionContext.setPassword(password0);
                    cmdSessionContext.setDbName(dbName);

                    break;
                } catch (MinetraException e) {
                    // 304: wrong username or password
                    if (e.getErrorCode() == MinetraException.AUTHENTICATION_ERROR) {
                        context.getErr().println("Wrong username/password.");
                        if (connectCount > 2) {
                            throw new MinetraException(MinetraException.AUTHENTICATION_ERROR);
                        }
                    } else {
                        // Any other error aborts at once without another attempt.
                        throw e;
                    }
                }
            } while (true);

            session.begin();

            execute(context, session);
        } catch (Throwable e) {
            // Each cleanup step is guarded by the session's current state, since the failure may
            // have happened before the connect or the begin.
            if (session.isOpen()) {
                session.rollback();
            }
            if (session.isConnected()) {
                session.disconnect();
            }
            throw e;
        }
        if (session.isOpen()) {
            session.commit();
        }
        if (session.isConnected()) {
            session.disconnect();
        }
    }

    /**
     * Passed to createSession as its repair flag. This base returns false, and subclasses may
     * override it.
     */
    protected boolean isRepairMode() {
        return false;
    }
}
