/*
 * Authenticates a user as a JAAS login module against a database session that the caller puts into
 * the Subject. login() takes the session from the public credentials and the database name from a
 * MinetraDatabasePrincipal. It then asks the CallbackHandler for a user name and password,
 * connects, and reads the user and its groups in a short transaction before disconnecting. The
 * resulting principals wait in fields until commit() adds them to the subject; abort() and
 * logout() remove them again through reset(). The state field records the JAAS phase reached, so
 * commit() only acts after a successful login().
 */
package com.minetra.security;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class MinetraLoginModule implements LoginModule {

    /**
     * Phases of the JAAS protocol; commit() needs AUTHENTICATED, and abort() reports success for
     * AUTHENTICATED or COMMITTED.
     */
    private enum State {
        UNINITIALIZED, INITIALIZED, AUTHENTICATED, COMMITTED
    };

    private State state = State.UNINITIALIZED;
    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map<String, ?> sharedState;

    private MinetraSessionIf session;

    private MinetraUsernamePrincipal usernamePrincipal;
    private Collection<MinetraGroupnamePrincipal> groupnamePrincipals;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
            Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.state = State.INITIALIZED;
    }

    @Override
    public boolean login() throws LoginException {
        // Handle session first, since everything else relies on it.
        Set<MinetraSessionIf> sessionSet = subject.getPublicCredentials(MinetraSessionIf.class);
        // Exactly one session is required; with none or several, login fails instead of picking
        // one.
        if (sessionSet.size() != 1) {
            throw new LoginException("Could not find session in subject");
        }
        this.session = sessionSet.iterator().next();

        // We need the database name
        Set<MinetraDatabasePrincipal> dbPrincipalSet = subject.getPrincipals(MinetraDatabasePrincipal.class);
        // Same rule as for the session: a single MinetraDatabasePrincipal must name the database
        // to connect to.
        if (dbPrincipalSet.size() != 1) {
            throw new LoginException("Could not find database name in subject");
        }
        String database = dbPrincipalSet.iterator().next().getName();

        // Prompt for username & password
        NameCallback nameCallback = new NameCallback("User name: ");
        // The false argument asks the handler not to echo the password while it is typed.
        PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
        try {
            // Both callbacks go into one handle() call, so the handler can prompt for both
            // together.
            callbackHandler.handle(new Callback[] { nameCallback, passwordCallback });
        } catch (UnsupportedCallbackException uce) {
            // LoginException is the only checked exception login() may throw, so the cause is kept
            // on it for diagnosis.
            LoginException le = new LoginException("Unsupported callback " + uce.getCallback());
            le.initCause(uce);
            throw le;
        } catch (IOException ioe) {
            LoginException le = new LoginException(ioe.getMessage());
            le.initCause(ioe);
            throw le;
        }
        String username = nameCallback.getName();
        char[] password = passwordCallback.getPassword();

        // Connect to session
        try {
            // A failed connect leaves state at INITIALIZED, so a later commit() returns false and
            // adds nothing.
            session.connect(username, new String(password), database);
        } catch (MinetraException xe) {
            LoginException le = new LoginException(xe.getMessage());
            le.initCause(xe);
            throw le;
        }

        // Get user info
        session.begin();
        // The user is read inside the transaction begun just above; after commit() the session is
        // disconnected, and only the captured names outlive login().
        MinetraUserIf user = session.getUser();
        usernamePrincipal = new MinetraUsernamePrincipal(user.getName());
        // Each group of the user becomes one MinetraGroupnamePrincipal; a user with no groups
        // yields an empty list.
        groupnamePrincipals = Lists.newArrayList();
        Iterator<? extends MinetraGroupIf> groups = user.groups();
        while (groups.hasNext()) {
            groupnamePrincipals.add(new MinetraGroupnamePrincipal(groups.next().getName()));
        }
        session.commit();
        session.disconnect();

        // Only this point marks success, and commit() and abort() both depend on it.
        this.state = State.AUTHENTICATED;
        return true;
    }

    @Override
    public boolean commit() throws LoginException {
        // Returning false tells the LoginContext to ignore this module, because login() did not
        // succeed.
        if (state != State.AUTHENTICATED) {
            return false;
        }
        subject.getPrincipals().add(usernamePrincipal);
        subject.getPrincipals().addAll(groupnamePrincipals);
        this.state = State.COMMITTED;
        return true;
    }

    /**
     * Removes exactly the principal instances this module added, then drops them and returns to
     * INITIALIZED, so the module can log in again.
     */
    private void reset() {
        if (usernamePrincipal != null) {
            subject.getPrincipals().remove(usernamePrincipal);
        }
        if (groupnamePrincipals != null) {
            subject.getPrincipals().removeAll(groupnamePrincipals);
        }
        usernamePrincipal = null;
        groupnamePrincipals = null;
        state = State.INITIALIZED;
    }

    @Override
    public boolean abort() throws LoginException {
        // Computed before reset(), which sets state back to INITIALIZED.
        boolean result = state == State.AUTHENTICATED || state == State.COMMITTED;
        reset();
        return result;
    }

    @Override
    public boolean logout() throws LoginException {
        reset();
        return true;
    }
}
