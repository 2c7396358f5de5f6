/*
 * Base class for commands that work on one database session. Subclasses fix the login user and
 * whether a write transaction is needed, and implement only performAction. run creates the
 * session, resolves the database name and credentials, retries authentication, begins a
 * transaction and calls performAction. It then commits on success or rolls back on failure before
 * disconnecting. After a successful login the credentials and database name are stored in the
 * shell session, so later commands in the same shell can reuse them.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

public abstract class MinetraDBTool extends MinetraCommandLineTool
{
    /**
     * Fixed login name, or null. Null means the user name comes from the option, the shell session
     * or a prompt.
     */
    private final String username;
    private final boolean needWriteTransaction;
    private final boolean runsAsSuperuser;
    private final boolean runsAsAdmin;

    static final String SUPERUSER = "superuser";
    static final String ADMINISTRATOR = "Administrator";

    protected MinetraDBTool(String description, boolean needWriteTransaction, String username)
    {
        super(description);
        this.needWriteTransaction = needWriteTransaction;
        this.username = username;
        // Exact string matches decide the role, so any other value, including null, gets the
        // ordinary user and password options.
        runsAsSuperuser = SUPERUSER.equals(username);
        runsAsAdmin = ADMINISTRATOR.equals(username);
    }

    @Override
    protected void initArgumentDeclarations()
    {
        super.initArgumentDeclarations();
        // Tools that already need a write transaction get no read/write option; the others run
        // read-only unless it is set.
        if (!needWriteTransaction)
            addBooleanOption(OptionDeclaration.READ_WRITE_OPTION, "use a read/write transaction");
        addValueOption(OptionDeclaration.CACHEPAGES_OPTION, "cachepages for the DB session", Integer.class);
        // Superuser tools connect without a database, so only the other roles must name one.
        if (!runsAsSuperuser) {
            addRequiredValueOption(OptionDeclaration.DBNAME_OPTION, "database name");
        }
        if (runsAsSuperuser)
            addValueOption(OptionDeclaration.PASSWORD_OPTION, "superuser password");
        else if (runsAsAdmin)
            addValueOption(OptionDeclaration.PASSWORD_OPTION, "administrator password");
        else {
            addValueOption(OptionDeclaration.PASSWORD_OPTION, "password");
            addValueOption(OptionDeclaration.USERNAME_OPTION, "username");
        }
    }

    protected abstract void performAction(CommandContext context, MinetraSessionIf session) throws Exception;

    @Override
    protected final void run(CommandContext context) throws Exception
    {
        Cmd.ShellSession cmdSessionContext = context.getDatabaseContext();

        // create session
        boolean readOnly = !needWriteTransaction && !context.isEnabled(OptionDeclaration.READ_WRITE_OPTION);
        // readOnly is true only for tools that don't need writes when the read/write option is
        // off.
        MinetraSessionIf session = context.getSession(readOnly, isRepairMode());
        context.verbose("Operating on federation: " + session.getDriver().getFederationBootFileName());
        boolean success = false;
        try {
            String dbName = null;
            // The database name comes from the option first, then the name remembered in the shell
            // session, then getRequired on the option.
            if (!runsAsSuperuser) {
                dbName = context.get(OptionDeclaration.DBNAME_OPTION);
                if (dbName == null) {
                    dbName = cmdSessionContext.dbName;
                    if (dbName == null)
                        dbName = context.getRequired(OptionDeclaration.DBNAME_OPTION);
                }
            }
            int retries = 0;
            // At most three attempts are made. The first may reuse remembered credentials. The
            // second prompts for a user name (when none is fixed) and a password. The third
            // prompts for the password again, and for the user name only if none is found. A third
            // authentication failure throws.
            while (true) {
                retries++;
                String effectiveUsername = username;
                if (effectiveUsername == null) {
                    effectiveUsername = context.get(OptionDeclaration.USERNAME_OPTION);
                    if (effectiveUsername == null)
                        effectiveUsername = cmdSessionContext.username;
                }
                String password;
                // Remembered credentials are reused only on the first attempt and when the remembered
                // username equals the effective one. Otherwise the password comes from the option or a prompt.
                if (retries > 1 || cmdSessionContext.username == null || !cmdSessionContext.username.equals(effectiveUsername)) {
                    password = context.get(OptionDeclaration.PASSWORD_OPTION);
                    if (username == null && (effectiveUsername == null || retries == 2))
                        effectiveUsername = context.promptForUsername("Username: ");
                    if (password == null || retries > 1) {
                        if (username != null)
                            password = context.promptForPassword("Password for " + effectiveUsername + ": ");
                        else
                            password = context.promptForPassword("Password: ");
                    }
                } else
                    password = cmdSessionContext.password;
                try {
                    session.connect(effectiveUsername, password, dbName);
                    // Credentials are stored only after connect succeeds, so a failed attempt
                    // never overwrites the shell's remembered login.
                    cmdSessionContext.username = effectiveUsername;
                    cmdSessionContext.password = password;
                    cmdSessionContext.dbName = dbName;
                    break;
                } catch (MinetraException e) {
                    // Errors other than authentication propagate at once, without a retry.
                    if (e.getErrorCode() == MinetraException.AUTHENTICATION_ERROR) {
                        System.err.println("Wrong username/password.");
                        if (retries > 2)
                            throw new MinetraException(MinetraException.AUTHENTICATION_ERROR);
                    } else {
                        throw e;
                    }
                }
            }
            session.begin();
            performAction(context, session);
            success = true;
        } finally {
            // Commit happens only if performAction returned normally. Any exception, including a
            // failed login, leads to rollback when a transaction is open.
            if (session.isOpen()) {
                if (success)
                    session.commit();
                else
                    session.rollback();
            }
            if (session.isConnected())
                session.disconnect();
        }
    }

    /**
     * Overridable hook passed to getSession as the repair-mode flag; false here.
     */
    protected boolean isRepairMode()
    {
        return false;
    }
}
