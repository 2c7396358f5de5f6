/*
 * Presents one checkout entry of a branch through the public checkout interface as a read-only
 * record, together with a node copy supplied by the caller. The entry's fields are copied once at
 * construction. The checking-out user is looked up by id through the session's database user list
 * on each request. abort removes the matching entry from the branch's chain after checking that
 * the current user owns it or has user id 0.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Session;
import com.minetra.kernel.authority.PasswordValidator;
import com.minetra.kernel.authority.UserList;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraCheckoutIf;

import java.util.Date;

import org.w3c.dom.Node;

final class CheckoutRecord implements MinetraCheckoutIf 
{
    private final Branch   branch;
    private final int      type;
    private final long     id;
    private final DomNode checkedOutNode;
    private final String   checkedOutMetadataKey;
    private final int      checkedOutUserId;
    private final long     checkoutDate;  
    private final Node     nodeCopy;
    
    private CheckoutRecord(Branch   branch, 
                          int      type, 
                          long     id, 
                          DomNode owner, 
                          String   metadataKey, 
                          int      checkedOutByUserId,
                          long     checkoutDate,
                          Node     nodeCopy) 
    {
        this.branch                = branch;
        this.type                  = type;
        this.id                    = id;
        this.checkedOutNode        = owner;
        this.checkedOutMetadataKey = metadataKey;
        this.checkedOutUserId      = checkedOutByUserId;
        this.checkoutDate          = checkoutDate;
        this.nodeCopy              = nodeCopy;
    }
      
    /**
     * Copies the entry's values once, so later changes to the CheckoutData's fields do not show up
     * in this record.
     */
    CheckoutRecord(Branch branch, CheckoutData data, Node nodeCopy) 
    {
        this(branch, 
             data.getType(), 
             data.getId(), 
             data.getOwner(), 
             data.getMetadataKey(), 
             data.getCheckedOutByUserId(), 
             data.getCheckedOutDate(),
             nodeCopy);
    }
    
    @Override
    public Session getSession() 
    {
        return branch.getSession();
    }
       
    /**
     * Two records are equal when they have the same id on equal branches; type, user, date and
     * node copy are not compared.
     */
    @Override
    public boolean equals(Object obj) 
    {
        if (obj instanceof CheckoutRecord) {
            CheckoutRecord checkout = (CheckoutRecord)obj;
            if (this.id == checkout.id && this.branch.equals(checkout.branch)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Keeps only the low 32 bits of id, e.g. id 0x100000005 gives 5; records that are equal share
     * an id and so a hash code.
     */
    @Override
    public int hashCode() 
    {
        return (int)this.id;
    }
    
    @Override
    public MinetraBranchIf getBranch() 
    {
        return branch;
    }
    
    @Override
    public int getType() 
    {
        return type;
    }

    @Override
    public DomNode getCheckedOutNode() 
    {
        return checkedOutNode;
    }

    @Override
    public String getCheckedOutMetadataKey() 
    {
        return checkedOutMetadataKey;
    }
    
    int getCheckedOutUserId() 
    {
        return checkedOutUserId;
    }
    
    /**
     * Resolves the stored user id through the database's user list at each call;
     * getCheckedOutUserName returns null when this lookup gives null.
     */
    @Override
    public MinetraUserIf getCheckedOutBy() 
    {
        Session session = getSession();
        DatabaseImpl         database = session.getDatabaseInternal();
        UserList      userList = database.getUserListImpl();        
        PasswordValidator     user     = userList.getUser(this.checkedOutUserId);
        return user;
    }

    String getCheckedOutUserName() 
    {
        MinetraUserIf user = getCheckedOutBy();
        return (user == null) ? null : user.getName();
    }
    
    /**
     * Returns a new Date each time, so a caller changing it does not alter the stored
     * milliseconds.
     */
    @Override
    public Date getCheckoutDate() 
    {
        return new Date(this.checkoutDate);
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
    
    /**
     * Removes the first entry in the branch's chain whose id matches this record and deletes its
     * persistent object.
     */
    @Override
    public void abort() 
    {
        int currentUserId = getSession().getCurrentUserId();
        // user id 0 may abort any checkout, others only their own
        if (currentUserId != 0) {            
            if (currentUserId != this.checkedOutUserId) {
                // The message names the owning user through String.valueOf, which gives "null"
                // when the lookup finds no user.
                throw new MinetraException(5004, String.valueOf(getCheckedOutBy()));
            }
        }

        // prev trails current so the match can be unlinked: a matching head is replaced by its
        // successor, otherwise the previous entry is pointed past the match.
        CheckoutData prev = null;
        CheckoutData next;
        for (CheckoutData current = branch.getFirstCheckout(); (current != null); 
            current = next) {
            // next is taken before deletePersistentObject runs, because the link is needed to
            // splice the chain.
            next = current.getNextCheckout();
            if (current.getId() == this.id) {
                if (prev == null) {
                    branch.setFirstCheckout(next);
                } else {
                    prev.setNextCheckout(next);
                } 
                current.deletePersistentObject();
                return;
            }
            prev = current;
        }
        // Reaching the end means no entry with this id is left in the branch, e.g. when the same
        // record is aborted a second time.
        throw new MinetraException(5001);
    }
}
