package com.minetra.core.interfaces;

import java.util.Date;

/**
 * A stored object with a name and a description that can be changed, an owner and access rights,
 * and creation and modification dates (a library child, an index).
 */
public interface MinetraNamedItemIf {

    /**
     * Returns the name of this object.
     */
    public String getName();

    /**
     * Changes the name of this object.
     */
    public void setName(String name);

    /**
     * Returns the description of this object.
     */
    public String getDescription();

    /**
     * Changes the description of this object.
     */
    public void setDescription(String description);

    /**
     * Returns the user who owns this object.
     */
    public MinetraUserIf getOwner();

    /**
     * Returns the owner, group and access rights of this object.
     */
    public MinetraAuthorityIf getAuthority();

    /**
     * Returns the date this object was created.
     */
    public Date getCreated();

    /**
     * Returns the date this object was last modified.
     */
    public Date getLastModified();
}
