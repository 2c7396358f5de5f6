package com.minetra.core.interfaces;

import java.util.Iterator;

/**
 * Manages a collection of groups.
 * It allows you to retrieve a group by its name.<br>
 * One can add groups to the group list, and to get the number of groups on the grouplist.<br>
 * MinetraGroupListIf also allows you to find a group by name and it can delete a group from the grouplist.<br>
 */
public interface MinetraGroupListIf extends MinetraObjectIf, Iterable<MinetraGroupIf> {

    /**
     * Returns the MinetraGroupIf object with the specified name.
     *
     * @param name a string containing the name of the group to search for.
     * @return a MinetraGroupIf objec, or null if no group exists with the specified name.
     */
    public MinetraGroupIf getGroup(String name);

    /**
     * Returns an iterator over the groups in the grouplist.
     *
     * @return an iterator over the groups in the grouplist.
     */
    @Override
    public Iterator<MinetraGroupIf> iterator();

    /**
     * Adds a group to the grouplist.
     *
     * @param name a name for the new group.
     * @return the newly created MinetraGroupIf object.
     */
    public MinetraGroupIf addGroup(String name);

    /**
     * Removes a group from the grouplist.
     *
     * @param group the group to remove from the grouplist.
     */
    public void removeGroup(MinetraGroupIf group);


    /**
     * Returns whether a group with a specific name exists in the grouplist.
     *
     * @param groupName a string containing the name of the group to look for.
     * @return true if a group with the specified name exists in this grouplist.
     */
    public boolean hasGroup(String groupName);

    /**
     * Returns the number of groups in the grouplist.
     *
     * @return the number of groups in the grouplist.
     */
    public int size();


}
