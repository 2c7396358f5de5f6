/*
 * Holds the logic shared by user objects stored as elements in the user document: identity, group
 * membership, removal and password handling. Subclasses only supply the session, the name and the
 * element. Membership is recorded on both sides: each group appears as a "g" child carrying the
 * group name, and the group object is also told to add or drop the user. Passwords are kept as
 * PasswordChecker hashes in the password attribute, and changes to passwords or groups check the
 * caller's rights first.
 */
package com.minetra.kernel.authority;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;

import java.util.NoSuchElementException;

/**
 *	This class represents a user. It is identified by a unique user id and a unique
 *  user name.
 * 
 * @see UserList
 * @see GroupList
 * @see Group
 * @minetra.level internal
 */
public abstract class User implements MinetraUserIf {

	@Override
	abstract public Session getSession();
	
	abstract DomElement getElement();
	
	/**
	 * Hashing uses the name only, and equals adds session identity, so a UserByName and a
	 * UserByElement with the same name in the same session are equal.
	 */
	@Override
    public final  int hashCode() {
        return getName().hashCode();
    }

    @Override
    public final  boolean equals(final Object o) {
        if (!(o instanceof User)) {
            return false;
        }
        final User user = (User) o;
        // Sessions are compared by reference, so the same user name seen through two sessions
        // gives unequal objects.
        if (getSession() != user.getSession() || !getName().equals(user.getName())) {
            return false;
        }
        return true;
    }

    @Override
    public final  String toString() {
        return getName();
    }

	private static boolean validPassword(String password){
		// Only null is rejected; an empty string counts as valid.
		return (password!=null);
	}
	
	/**
	 * a password is valid is it is not null.
	 * 
	 * @param password
	 */
	public static void checkValidPassword(String password) {
		if(!validPassword(password)) {
			throw new MinetraException(1100);
		}
	}

	/**
	 * Get the unique identifier of this user
	 */
	public final int getId() {
        // Parsed from the element on every call; it throws NumberFormatException when the id
        // attribute does not hold an integer.
        return Integer.parseInt(getElement().getAttributeNS(null, "id"));
	}
	
	private void checkModificationAuthority() {
        getSession().checkAdministrator();
	}

	/**
	 * Adds this user to a group
	 * 
	 * @param group the group to add this user to.
	 * @throws MinetraException
	 */
	@Override
	public final void addGroup(final MinetraGroupIf group) {
		checkModificationAuthority();
		final DomElement element = getElement();
		final String groupname = group.getName();
        
        // Every child of the user element is treated as a group entry. A name that is already
        // present throws before anything is written, so the same group is never listed twice.
        for (DomNode n=element.getFirstChild(); n!=null; n=n.getNextSibling()) {
			final DomElement elem = (DomElement)n;
			if (elem.getAttributeNS(null, "name").equals(groupname)) {
			    throw new MinetraException(501,groupname);
			}
		}
		
		final DomElement elem = element.getOwnerDocument().createElementNS(null, "g");
		elem.setAttributeNS(null, "name", groupname);
		// The document entry is added before the group is told about the user, and the cast that
		// follows requires group to be a Group.
		element.appendChild(elem);
		((Group)group).addUser(this);		
	}

	/**
	 * Removes only the first child whose name matches and reports whether one was found. It checks
	 * no authority and leaves the group object alone; callers handle both.
	 */
	final  boolean removeGroupInternal(final String groupname) {
		final DomElement element = getElement();
		for (DomNode n=element.getFirstChild(); n!=null; n=n.getNextSibling()) {
			final DomElement elem = (DomElement)n;
			if (elem.getAttributeNS(null, "name").equals(groupname)) {
				element.removeChild(n);
				return true;
			}
		}
		return false;
	}
	/**
	 * Removes this user from a group
	 * 
	 * @param group the group from which we must remove this user.
	 * @throws MinetraException
	 */
	@Override
	public final  void removeGroup(final MinetraGroupIf group) {
		checkModificationAuthority();
		final String groupname = group.getName();
		// The group is updated only if the user actually had the entry; otherwise the call throws
		// and nothing changes.
		if (removeGroupInternal(groupname)) {
			((Group)group).removeUser(getName());
		}
		else {
			throw new MinetraException(3600,groupname,getName());
		}
	}

	private GroupList getGroupList() {
        return new GroupList(getSession().getDatabase());
    }

	/**
	 * Drops the user from every group it lists, then detaches its element from its parent. The
	 * loop only removes the user from the group objects, not the g children it walks, so it visits
	 * the whole list. No authority check happens here.
	 */
	final void remove() {
		final String username = getName();
		final DomElement element = getElement();
		final GroupList grouplist = getGroupList();
		for (DomNode n=element.getFirstChild(); n!=null; n=n.getNextSibling()) {
			final DomElement elem = (DomElement)n;
			final String groupname = elem.getAttributeNS(null, "name");
			final Group group = grouplist.getGroupByName(groupname);
			group.removeUser(username);
		}
		element.getParentNode().removeChild(element);
	}
	
	/**
	 * Check a passwords.
	 * 
	 * @param tryPassword the password to be checked.
	 * @return true if the given password is correct
	 */
    public final boolean checkPassword(final String tryPassword) {
    	// A null attempt returns false without reading the stored hash.
    	if(User.validPassword(tryPassword)){
        final String password = getElement().getAttributeNS(null, "password");
            return PasswordChecker.checkPassword(tryPassword, password);
		}
    	return false;
    }

    /**
     * Are you allowed to set the password to the given newPassword?
     * 
     * Yes if:
     *  - you are the administrator or have the same id as the user
     *  - and you know the unencrypted old password, unless this is an
     *    administrator reset of another user's password.
     * 
     * @param oldPassword
     * @param newPassword
     */
    @Override
    public final void setPassword(String oldPassword, String newPassword) {
		// A current user id of 0, which isAdminResetAction treats as the administrator, may change
		// anyone's password; any other user may change only their own, or exception 102 is thrown.
		int current = getSession().getCurrentUserId();
        if ((current!=0) && (current!=getId())) {
        	//must be the same user to set a new password
        	throw new MinetraException(102);
        }
        // Example: the administrator (id 0) resetting user 5 with oldPassword null skips the
        // old-password check. User 5 making the same call on itself fails here, because
        // checkPassword rejects the null old password.
        if(!isAdminResetAction(oldPassword)){
	        if (!checkPassword(oldPassword)){
	        	throw new MinetraException(1101);
	        }
        }
        setPasswordInternal(newPassword);
    }
	
	/**
	 * Set a password.
	 * 
	 * @param newPassword the desired password.
	 */
	public final void setPasswordInternal(String newPassword) {
        // A null password throws before anything is written; the element stores only the hash.
        checkValidPassword(newPassword);
        getElement().setAttributeNS(null, "password", PasswordChecker.encryptPassword(newPassword));
	}
	
	/**
	 * Is it ok to reset the password without knowing the old one?
	 * 
	 * Yes, if:
	 * 	the old password is null,
	 *  this user is not the administrator,
	 *  and you are the administrator.
	 * 
	 * @param oldPassword
	 * @return
	 */
	private boolean isAdminResetAction(final String oldPassword){
		if(oldPassword != null) {
			return false;
		}
		// The administrator's own password always needs the old one, even when the administrator
		// is the one changing it.
		if(getId() == 0) {
			return false;
		}
		int current = getSession().getCurrentUserId();
		if(current == 0){
			//current user is the administrator
			return true;
		}
		return false;
	}

	/**
	 * Get the number of groups this user is a member of.
	 * 
	 * @return the number of groups for this user.
	 * 
	 * @minetra.level internal
	 */
	public final int getNumberOfGroups() {
		// Counts every child node, which equals the group count as long as the element holds only
		// g entries.
		int k = 0;
		for (DomNode n = getElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			++k;
		}
		return k;
	}

	/**
	 * Returns an iterator over the groups of this user
	 * 
	 * @return an iterator over all Groups of this user.
	 */
	@Override
	public IterableIterator<Group> groups() {
        return new AbstractIterableIterator<Group>() {

            // Built once per iterator. Each next looks the group up by name, so a name with no
            // matching group yields null.
            private final GroupList grouplist = getGroupList();
            private DomNode current = getElement().getFirstChild();
            private Group last;

            @Override
            public boolean hasNext() {
                if (current != null) return true;
                return false;
            }

			@Override
			public Group next() {
                if (current == null) throw new NoSuchElementException();
                String groupname = ((DomElement)current).getAttributeNS(null,"name");
                last = grouplist.getGroupByName(groupname);
                // current moves on before last is returned, so a later remove, which detaches
                // last's entry, does not break the walk.
                current = current.getNextSibling();
                return last;
            }

			@Override
			public void remove() {
                if (last == null) throw new IllegalStateException();
                // Goes through removeGroup, so it needs administrator rights and updates the group
                // as well.
                removeGroup(last);
                last = null;
            }
        };
	}

}
