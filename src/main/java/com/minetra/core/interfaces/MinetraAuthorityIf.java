/*
 * Ties an object to one owner user and one group, with separate access bits for owner, group and
 * others; every getter has a matching setter except isReadable.
 */
package com.minetra.core.interfaces;

/**
 * Who owns a stored object, its group, and what the owner, the group and everyone else may do
 * with it (access bits as int).
 */
public interface MinetraAuthorityIf {

    MinetraUserIf getOwner();

    MinetraGroupIf getGroup();

    int getOwnerAuthority();

    int getGroupAuthority();

    int getOtherAuthority();

    boolean isReadable();

    void setOwner(MinetraUserIf owner);

    void setGroup(MinetraGroupIf group);

    void setOwnerAuthority(int authority);

    void setGroupAuthority(int authority);

    void setOtherAuthority(int authority);
}
