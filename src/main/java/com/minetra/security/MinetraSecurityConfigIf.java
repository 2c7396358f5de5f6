/*
 * Switches JAAS login on with a configuration entry and a name handler, switches it off again, and
 * reports whether it is in force.
 */
package com.minetra.security;

import javax.security.auth.login.Configuration;

/**
 * Security settings of a server: logins authenticated through a JAAS configuration entry.
 */
public interface MinetraSecurityConfigIf {

    void enableJavaAuthentication(String configurationEntry, MinetraNameHandlerIf nameHandler);

    /**
     * Same as above, with the JAAS Configuration in which to look up the entry.
     */
    void enableJavaAuthentication(String configurationEntry, MinetraNameHandlerIf nameHandler, Configuration configuration);

    void disableJavaAuthentication();

    boolean usesJavaAuthentication();
}
