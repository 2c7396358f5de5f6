/*
 * Holds a read-only view of one checkout of a branch: fields copied from a CheckoutData, plus a
 * detached node copy. It answers the versioning checkout interface from those fields. abort is the
 * only method that changes stored data. It walks the branch's chain of CheckoutData records
 * starting at getTail, unlinks the record with this id and deletes it.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.kernel.Session;

import org.w3c.dom.Node;

final class Checkout implements com.minetra.versioning.interfaces.MinetraCheckoutIf
{
    private final Branch branch;
    private final int type;
    private final long id;
    private final DomNode node;
    private final String metadataKey;
    /**
     * Id of the user who made the checkout. abort compares it with the current user, and
     * getCheckedOutBy resolves it to a user.
     */
    private final int checkedOutUserId;
    /**
     * Checkout time in milliseconds since the epoch, the unit java.util.Date takes.
     */
    private final long checkoutDate;
    private final Node nodeCopy;

    private Checkout(final Branch branch, final int type, final long id, final DomNode node, final String metadataKey, final int checkedOutBy, final long date, final Node nodeCopy)
    {
        this.branch = branch;
        this.type = type;
        this.id = id;
        this.node = node;
        this.metadataKey = metadataKey;
        this.checkedOutUserId = checkedOutBy;
        checkoutDate = date;
        this.nodeCopy = nodeCopy;
    }

    /*package*/Checkout(final Branch branch, final CheckoutData checkoutData, final Node clone)
    {
        // Reads each field from checkoutData once. Later getters return these copies and never
        // read the record again.
        this(branch, checkoutData.getType(),
                checkoutData.getId(),
                checkoutData.getNode(),
                checkoutData.getMetadataKey(),
                checkoutData.getCheckedOutById(),
                checkoutData.getCheckoutTime(), clone);
    }

    @Override
    public Session getSession()
    {
        return branch.getSession();
    }

    @Override
    public boolean equals(final Object other)
    {
        if (other instanceof Checkout)
        {
            final Checkout checkout = (Checkout) other;
            // Checkouts are equal when their ids match and their branches are equal. hashCode uses
            // only the id, which equal objects share.
            if (id == checkout.id) return branch.equals(checkout.branch);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Keeps the low 32 bits of the id, so ids that differ only in the high bits collide.
        // equals still tells them apart.
        return (int) id;
    }

    @Override
    public com.minetra.versioning.interfaces.MinetraBranchIf getBranch()
    {
        return branch;
    }

    @Override
    public int getType()
    {
        return type;
    }

    public DomNode getNode()
    {
        return node;
    }

    @Override
    public String getCheckedOutMetadataKey()
    {
        return metadataKey;
    }

    /*package*/int getUserId()
    {
        return checkedOutUserId;
    }

    @Override
    public com.minetra.core.interfaces.MinetraUserIf getCheckedOutBy()
    {
        // Looks the user up on each call through a new user list from the database. The result may
        // be null, which getCheckedOutUserName allows for.
        final Session session = getSession();
        final com.minetra.kernel.DatabaseImpl database = session.getDatabaseInternal();
        final com.minetra.kernel.authority.UserList userList = database.createUserList();
        final com.minetra.kernel.authority.AbstractUser user = userList.getUserById(checkedOutUserId);
        return user;
    }

    /*package*/String getCheckedOutUserName()
    {
        final com.minetra.core.interfaces.MinetraUserIf user = getCheckedOutBy();
        return user == null ? null : user.getName();
    }

    @Override
    public java.util.Date getCheckoutDate()
    {
        // Returns a new Date on each call, so callers cannot change the stored checkout time.
        return new java.util.Date(checkoutDate);
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public Node getNodeCopy()
    {
        return nodeCopy;
    }

    @Override
    public void abort()
    {
        // A current user id of 0 passes this check, as does the user who made the checkout. Anyone
        // else gets error 5004 naming the owner.
        final int currentUserId = getSession().getCurrentUserId();
        if (currentUserId != 0 && currentUserId != checkedOutUserId)
        {
            throw new com.minetra.error.MinetraException(5004, String.valueOf(getCheckedOutBy()));
        }
        CheckoutData prev = null;
        // next is read before any unlinking or deletion, so the walk never touches the record
        // after it is deleted.
        for (CheckoutData curr = branch.getTail(); curr != null; )
        {
            final CheckoutData next = curr.getLinkedRecord();
            if (curr.getId() == id)
            {
                // The record is unlinked before it is deleted. The head is replaced on the branch,
                // and any other record is skipped by its predecessor. For example, in the chain
                // A->B->C with B matching, A then links to C.
                if (prev == null) branch.setTail(next);
                else prev.setLinkedRecord(next);
                curr.deletePersistentObject();
                return;
            }
            prev = curr;
            curr = next;
        }
        // No record in the chain has this id, as when this checkout was already aborted, so error
        // 5001 is raised.
        throw new com.minetra.error.MinetraException(5001);
    }

    @Override
    public com.minetra.dom.interfaces.MinetraNodeIf getCheckedOutNode()
    {
        return getNode();
    }
}
