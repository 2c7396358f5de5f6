/*
 * Reads the user and group names back from the principals of a Subject. getUserName() requires
 * exactly one MinetraUsernamePrincipal and otherwise throws MinetraException with
 * INVALID_PARAMETER. getGroupNames() collects the names of all group principals and returns an
 * empty set when there are none.
 */
package com.minetra.security;

import com.minetra.error.MinetraException;

import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;

public class MinetraNameHandler implements MinetraNameHandlerIf {

    @Override
    public String getUserName(Subject subject) {
        Set<MinetraUsernamePrincipal> usernameSet = subject.getPrincipals(MinetraUsernamePrincipal.class);
        if (usernameSet.size() != 1) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Could not find username in subject");
        }
        return usernameSet.iterator().next().getName();
    }

    @Override
    public Set<String> getGroupNames(Subject subject) {
        Set<MinetraGroupnamePrincipal> groupnameSet = subject.getPrincipals(MinetraGroupnamePrincipal.class);
        // Names are copied into a new HashSet, so equal names collapse and changes to the result
        // do not touch the subject.
        Set<String> result = new HashSet<String>();
        for (MinetraGroupnamePrincipal principal : groupnameSet) {
            result.add(principal.getName());
        }
        return result;
    }

}
