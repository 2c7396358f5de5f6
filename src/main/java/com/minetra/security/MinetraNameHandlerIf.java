/*
 * Two lookups on the same authenticated Subject: one gives the user name, the other the set of
 * group names.
 */
package com.minetra.security;

import java.util.Set;

import javax.security.auth.Subject;

/**
 * Maps an authenticated JAAS subject to the database user name and the names of its groups.
 */
public interface MinetraNameHandlerIf {

    String getUserName(Subject subject);

    Set<String> getGroupNames(Subject subject);
}
