package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.Group;

import java.util.Vector;

/**
 * Base for tasks that take nested group elements. The groups vector is the list NamedTask consults
 * to tell the attribute form from the nested form.
 */
public abstract class GroupTask extends NamedTask {

    private Vector<Group> groups = new Vector<Group>();

    /**
     * This is the group element that this BuildTask has added to it. It can
     * contain nested elements that describe new elements to add to object.
     *
     * @param group New configured Group.
     */
    public void addGroup(Group group) {
        // Ant calls this once per nested group element, in document order.
        getUserGroups().add(group);
    }

    @Override
    protected final Vector<Group> getUserGroups() {
        return groups;
    }
}
