/*
 * Tests MinetraLoginModule both through a JAAS LoginContext and by calling its phases directly.
 * The session is a dynamic proxy that records each call in calls and throws a MinetraException
 * when the password is not the expected one. The subject carries the session as a public
 * credential and a database principal, and the handler answers the name and password callbacks.
 * The tests check the order of session calls, that principals appear only at commit, and that
 * logout and abort remove only what commit added. They also check that a subject lacking a
 * session, or holding no database or two, fails before the session is used.
 */
package com.minetra.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

class MinetraLoginModuleTest {

    /** The calls the module made on the session, in order. */
    private final List<String> calls = new ArrayList<String>();

    /**
     * The proxy records connect with its arguments and getUser and returns a user proxy for the
     * latter; equals, hashCode and toString are answered without recording, so the proxy compares
     * by identity inside the subject's sets.
     */
    private MinetraSessionIf session(final String expectedPassword, final String user, final String... groups) {
        return (MinetraSessionIf) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MinetraSessionIf.class }, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("connect")) {
                        calls.add("connect " + Arrays.toString(args));
                        // The arguments are user, password and database in that order, as the
                        // recorded "connect [alice, secret, db1]" shows.
                        if (!expectedPassword.equals(args[1])) {
                            throw new MinetraException(9901, "wrong password");
                        }
                        return null;
                    }
                    if (name.equals("getUser")) {
                        calls.add(name);
                        return user(user, groups);
                    }
                    if (name.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    if (name.equals("equals")) {
                        return proxy == args[0];
                    }
                    if (name.equals("toString")) {
                        return "session";
                    }
                    // Every other method, such as begin, commit and disconnect, is recorded by
                    // name and returns null.
                    calls.add(name);
                    return null;
                });
    }

    /**
     * A user proxy answers only getName and groups, so a call to any other method fails the test
     * with UnsupportedOperationException.
     */
    private static MinetraUserIf user(final String name, final String... groups) {
        return (MinetraUserIf) Proxy.newProxyInstance(MinetraLoginModuleTest.class.getClassLoader(),
                new Class<?>[] { MinetraUserIf.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getName")) {
                        return name;
                    }
                    if (method.getName().equals("groups")) {
                        List<MinetraGroupIf> list = new ArrayList<MinetraGroupIf>();
                        for (String g : groups) {
                            list.add(group(g));
                        }
                        // The returned object is its own Iterable over one iterator, so each call
                        // to groups can be walked only once.
                        final Iterator<MinetraGroupIf> it = list.iterator();
                        return new IterableIterator<MinetraGroupIf>() {
                            public boolean hasNext() {
                                return it.hasNext();
                            }

                            public MinetraGroupIf next() {
                                return it.next();
                            }

                            public Iterator<MinetraGroupIf> iterator() {
                                return this;
                            }
                        };
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /**
     * A group proxy answers only getName.
     */
    private static MinetraGroupIf group(final String name) {
        return (MinetraGroupIf) Proxy.newProxyInstance(MinetraLoginModuleTest.class.getClassLoader(),
                new Class<?>[] { MinetraGroupIf.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getName")) {
                        return name;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /**
     * Fills in the name and password callbacks and ignores any other callback type.
     */
    private static CallbackHandler answering(final String user, final String password) {
        return (Callback[] callbacks) -> {
            for (Callback c : callbacks) {
                if (c instanceof NameCallback) {
                    ((NameCallback) c).setName(user);
                } else if (c instanceof PasswordCallback) {
                    ((PasswordCallback) c).setPassword(password.toCharArray());
                }
            }
        };
    }

    /**
     * A null session or database leaves that part off the subject, for the tests of incomplete
     * subjects.
     */
    private Subject subject(MinetraSessionIf session, String database) {
        Subject subject = new Subject();
        if (session != null) {
            subject.getPublicCredentials().add(session);
        }
        if (database != null) {
            subject.getPrincipals().add(new MinetraDatabasePrincipal(database));
        }
        return subject;
    }

    /**
     * Collects the names of the subject's principals of exactly the given type.
     */
    private static Set<String> names(Subject subject, Class<? extends MinetraPrincipal> type) {
        Set<String> result = new HashSet<String>();
        for (MinetraPrincipal p : subject.getPrincipals(type)) {
            result.add(p.getName());
        }
        return result;
    }

    /**
     * Lists MinetraLoginModule as the only, REQUIRED module with no options, for every application
     * name, so the LoginContext needs no configuration file.
     */
    private static Configuration onlyThisModule() {
        return new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(MinetraLoginModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap()) };
            }
        };
    }

    @Test
    void aJaasLoginConnectsToTheDatabaseAndAddsTheUserAndHisGroups() throws Exception {
        Subject subject = subject(session("secret", "alice", "readers", "writers"), "db1");
        LoginContext login = new LoginContext("minetra", subject, answering("alice", "secret"), onlyThisModule());

        login.login();

        assertEquals(Collections.singleton("alice"), names(subject, MinetraUsernamePrincipal.class));
        assertEquals(new HashSet<String>(Arrays.asList("readers", "writers")),
                names(subject, MinetraGroupnamePrincipal.class));
        // The module connects with the database taken from the subject's principal, then begins,
        // reads the user, commits and disconnects.
        assertEquals(Arrays.asList("connect [alice, secret, db1]", "begin", "getUser", "commit", "disconnect"), calls);

        // Logout removes the username and group principals but keeps the database principal the
        // caller put on the subject.
        login.logout();
        assertTrue(names(subject, MinetraUsernamePrincipal.class).isEmpty());
        assertTrue(names(subject, MinetraGroupnamePrincipal.class).isEmpty());
        assertEquals(Collections.singleton("db1"), names(subject, MinetraDatabasePrincipal.class));
    }

    @Test
    void aWrongPasswordFailsTheLoginAndAddsNothing() {
        Subject subject = subject(session("secret", "alice"), "db1");
        MinetraLoginModule module = new MinetraLoginModule();
        // Called directly, the module gets null shared state and options.
        module.initialize(subject, answering("alice", "guess"), null, null);

        LoginException e = assertThrows(LoginException.class, module::login);
        // The session's MinetraException is kept as the cause of the LoginException.
        assertTrue(e.getCause() instanceof MinetraException);
        // Only connect was recorded: after the refused password the module asks nothing more of
        // the session.
        assertEquals(Collections.singletonList("connect [alice, guess, db1]"), calls);
        // Commit after a failed login returns false and adds no principal.
        assertFalse(commit(module), "a failed login commits nothing");
        assertTrue(names(subject, MinetraUsernamePrincipal.class).isEmpty());
    }

    @Test
    void abortAfterAFailedLoginReportsFalse() throws Exception {
        // JAAS aborts every module after a failed login; nothing was added, so nothing is taken back.
        Subject subject = subject(session("secret", "alice"), "db1");
        MinetraLoginModule module = new MinetraLoginModule();
        module.initialize(subject, answering("alice", "guess"), null, null);

        assertThrows(LoginException.class, module::login);
        // The database principal was put there by the caller and stays after the abort.
        assertFalse(module.abort());
        assertEquals(Collections.singleton("db1"), names(subject, MinetraDatabasePrincipal.class));
    }

    /**
     * Turns a LoginException into an AssertionError so commit can be used inside an assertion
     * without a throws clause.
     */
    private static boolean commit(MinetraLoginModule module) {
        try {
            return module.commit();
        } catch (LoginException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void theSubjectMustCarryOneSessionAndOneDatabaseName() {
        MinetraLoginModule noSession = new MinetraLoginModule();
        noSession.initialize(subject(null, "db1"), answering("alice", "secret"), null, null);
        assertThrows(LoginException.class, noSession::login);

        MinetraLoginModule noDatabase = new MinetraLoginModule();
        noDatabase.initialize(subject(session("secret", "alice"), null), answering("alice", "secret"), null, null);
        assertThrows(LoginException.class, noDatabase::login);

        Subject two = subject(session("secret", "alice"), "db1");
        two.getPrincipals().add(new MinetraDatabasePrincipal("db2"));
        MinetraLoginModule twoDatabases = new MinetraLoginModule();
        twoDatabases.initialize(two, answering("alice", "secret"), null, null);
        assertThrows(LoginException.class, twoDatabases::login);
        // All three subjects are refused before connect, so the session records no call at all.
        assertTrue(calls.isEmpty(), "nothing is asked of the session");
    }

    @Test
    void abortTakesBackWhatACommitAdded() throws Exception {
        Subject subject = subject(session("pw", "bob", "admins"), "db1");
        MinetraLoginModule module = new MinetraLoginModule();
        module.initialize(subject, answering("bob", "pw"), null, null);

        // A successful login returns true but leaves the principals for commit to add.
        assertTrue(module.login());
        assertTrue(names(subject, MinetraUsernamePrincipal.class).isEmpty(), "principals wait for commit");
        assertTrue(module.commit());
        assertEquals(Collections.singleton("admins"), names(subject, MinetraGroupnamePrincipal.class));

        // Abort after a commit returns true and takes back the username and group principals.
        assertTrue(module.abort());
        assertTrue(names(subject, MinetraUsernamePrincipal.class).isEmpty());
        assertTrue(names(subject, MinetraGroupnamePrincipal.class).isEmpty());
        // The one principal left is the caller's database principal.
        assertEquals(1, subject.getPrincipals().size());
    }
}
