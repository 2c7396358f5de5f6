/*
 * Connects a new driver session as the superuser and hands back the session that the superuser's
 * federation opens for the named database, initialising the driver first only when it is not yet
 * initialised.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Test helper: an administrator session of a database reached through the superuser's own path
 * (FederationBase.getSessionForDatabase), so that a test begins behind the licence check. The
 * check itself stays in force: no key is made and nothing is replaced.
 */
public final class BehindLicenceSession {

    private BehindLicenceSession() {
    }

    public static MinetraSessionIf open(MinetraDriverIf driver, String superPassword, String database) {
        if (!driver.isInitialized()) {
            driver.init(1024);
        }
        MinetraSessionIf superuser = driver.createSession();
        superuser.connect("superuser", superPassword, null);
        // The cast works only when the federation behind a superuser session is a FederationBase;
        // any other implementation fails here with a ClassCastException.
        return ((FederationBase) superuser.getFederation()).getSessionForDatabase(database);
    }
}
