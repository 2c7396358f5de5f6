/*
 * Membership is changed from the user side with addGroup and removeGroup and read back through
 * groups; setting a password also takes the old one.
 */
package com.minetra.core.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * A user of a database: has a name and an id, a password, and belongs to groups.
 */
public interface MinetraUserIf {

    MinetraSessionIf getSession();

    String getName();

    int getId();

    void addGroup(MinetraGroupIf group);

    void removeGroup(MinetraGroupIf group);

    boolean checkPassword(String tryPassword);

    void setPassword(String oldPassword, String newPassword);

    int getNumberOfGroups();

    IterableIterator<? extends MinetraGroupIf> groups();

    boolean isAdministrator();
}
