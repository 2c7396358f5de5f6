package com.minetra.core.interfaces;

/**
 * A group of users of a database.
 */
public interface MinetraGroupIf {

    String getName();

    int getId();

    boolean isMember(MinetraUserIf user);
}
