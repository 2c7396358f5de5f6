/*
 * The group itself offers no way to add members; MinetraUserIf has addGroup and removeGroup.
 */
package com.minetra.core.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * A group of users of a database.
 */
public interface MinetraGroupIf {

    MinetraSessionIf getSession();

    String getName();

    int getId();

    boolean isMember(MinetraUserIf user);

    IterableIterator<? extends MinetraUserIf> users();
}
