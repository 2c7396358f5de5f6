package com.minetra.security;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.ArrayList;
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

/**
 * xDB implementation of {@link LoginModule}. The subject must carry a {@link MinetraSessionIf} as public credential
 * and the database name as {@link MinetraDatabasePrincipal}; the database user name and password are requested from
 * the callback handler. It will connect the session to the database, get the user and group principals of that user,
 * and associate these with the subject on successful login.
 * 
 */
public class MinetraLoginModule implements LoginModule {

    /**
     * login() moves to AUTHENTICATED only after every step succeeds, and commit() adds principals
     * only from that state, so a failed login never changes the subject.
     */
    private enum State {UNINITIALIZED, INITIALIZED, AUTHENTICATED, COMMITTED};
    private State state = State.UNINITIALIZED;

    private Subject subject;
    private CallbackHandler callbackHandler;
    @SuppressWarnings("unused") private Map<String, ?> sharedState;

    private MinetraSessionIf session;
    private MinetraUsernamePrincipal usernamePrincipal;
    private Collection<MinetraGroupnamePrincipal> groupnamePrincipals;

    
	/**
	 * Initialize the login module.
	 * @see {@link LoginModule#initialize(Subject, CallbackHandler, Map, Map)}
	 * @param subject the subject to be authenticated
	 * @see Subject
	 * @param callbackHandler handler to request database user name and password from the user
	 * @param sharedState Map for sharing between login modules
	 * @param options Map with configuration options
	 */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        state = State.INITIALIZED;
    }
    
    /**
     * Authenticate the user.
     * @see {@link LoginModule#login()}
     * @return true if authentication was successful
     * @throws LoginException
     */
    @Override
    public boolean login() throws LoginException {
    	// Find a session in the subject
        Set<MinetraSessionIf> sessionSet = subject.getPublicCredentials(MinetraSessionIf.class);
        // Exactly one session is required. With none or several there is no single session to
        // connect, so login fails instead of picking one.
        if (sessionSet.size() != 1)
        	throw new LoginException("Could not find session in subject");
        session = sessionSet.iterator().next();

        // Get the database name from the subject as well
        Set<MinetraDatabasePrincipal> dbPrincipalSet = subject.getPrincipals(MinetraDatabasePrincipal.class);
        // Same rule for the database name: exactly one MinetraDatabasePrincipal must be present.
        if (dbPrincipalSet.size() != 1)
        	throw new LoginException("Could not find database name in subject");
		String database = dbPrincipalSet.iterator().next().getName();
        
        // get the user name and password from the user
        NameCallback nameCallback = new NameCallback("User name: ");
        PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);    // false = do not echo password
        try {
            // Both callbacks go in one handle() call, so the handler fills the name and the
            // password together.
            callbackHandler.handle(new Callback[]{nameCallback, passwordCallback});
        } catch (UnsupportedCallbackException uce) {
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

        // connect to the database using the explicitly provided database user and password
        try {
            // The password array is turned into a String because connect takes a String. Any
            // failure to connect surfaces as a LoginException with the cause kept.
            session.connect(username, new String(password), database);
        } catch (MinetraException xe) {
            LoginException le = new LoginException(xe.getMessage());
            le.initCause(xe);
            throw le;
        }
        
        // get the database user object
        session.begin();
        MinetraUserIf user = session.getUser();
        
        // create the prinicipals
        usernamePrincipal = new MinetraUsernamePrincipal(user.getName());
        groupnamePrincipals = new ArrayList<MinetraGroupnamePrincipal>();
        for (Iterator<? extends MinetraGroupIf> groups = user.groups(); groups.hasNext(); ) {
        	groupnamePrincipals.add(new MinetraGroupnamePrincipal(groups.next().getName()));
        }
        session.commit();

        // The session is disconnected again once the principals are read. Only the principal
        // objects are kept until commit() or reset().
        session.disconnect();
        state = State.AUTHENTICATED;
        return true;
    }

    /**
     * Commit authentication (associate principals to Subject).
     * @see {@link LoginModule#commit()} 
     * @return true if commit was successful
     * @throws LoginException
     */
    @Override
    public boolean commit() throws LoginException {
    	// Returning false when login did not succeed tells JAAS to ignore this module.
    	if (state != State.AUTHENTICATED) {
    		return false;
    	} else {
            subject.getPrincipals().add(usernamePrincipal);
            subject.getPrincipals().addAll(groupnamePrincipals);
            state = State.COMMITTED;
            return true;
    	}
    }

    /**
     * Cleanup any temporary state.
     */
    private void reset() {
        // Removing principals that were never added leaves the subject unchanged. This lets
        // abort() undo a commit or a bare login the same way.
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
    
    /**
     * Abort authentication.
     * @see {@link LoginModule#abort()} 
     * @return true if abort was successful
     * @throws LoginException
     */
    @Override
    public boolean abort() throws LoginException {
    	// Reports true only if this module had authenticated. The state is reset either way.
    	boolean result = (state == State.AUTHENTICATED || state == State.COMMITTED);
		reset();
		return result;
    }

    /**
     * Sign out.
     * @see {@link LoginModule#logout()} 
     * @return true if sign out was successful
     * @throws LoginException
     */
    @Override
    public boolean logout() throws LoginException {
		reset();
		return true;
    }

}
