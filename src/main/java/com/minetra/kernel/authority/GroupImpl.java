/*
 * Wraps one group element of the user-list document and reads and writes membership directly in
 * the DOM. The element carries name and id attributes, and each child element is a member entry
 * whose name attribute holds a user name. isMember, removeUser and remove walk those children.
 * remove also strips the group from every member user, each looked up through a UserList built
 * from the element's session database, before it detaches the element. The users iterator resolves
 * the children the same way and removes through the user, not through this element.
 */
package com.minetra.kernel.authority;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;

import java.util.NoSuchElementException;

/**
 *	This class represents a user group. It is identified by a unique group id and a unique
 *  group name. A user can be in multiple groups.
 * 
 * @see UserList
 * @see GroupList
 * @see User
 * @minetra.level internal
 */
public final class GroupImpl
	implements MinetraGroupIf
{
	private final DomElement element;

	GroupImpl(final DomElement elem) {
		element = elem;
	}

	/**
	 * Returns an element that is not yet attached, so the caller must append it. The id is stored
	 * as decimal text, which getId parses back.
	 */
	static DomElement createGroup(final DomDocument doc, final String name, final int id) {
		final DomElement elem = doc.createElementNS(null, "group");
		elem.setAttributeNS(null, "name", name);
		elem.setAttributeNS(null, "id", String.valueOf(id));
		return elem;
	}

    @Override
    public int hashCode() {
        // Equal elements carry the same name attribute, so hashing by name stays consistent with
        // equals, which compares the wrapped elements.
        return getName().hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof GroupImpl)) {
            return false;
        }
        final GroupImpl group = (GroupImpl) o;
        return element.equals(group.element);
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public MinetraSessionIf getSession() {
        return element.getSession();
    }

	@Override
	public String getName() {
		return element.getAttributeNS(null, "name");
	}

	public int getId() {
		// Throws NumberFormatException if the id attribute is not a decimal int.
		return Integer.parseInt(element.getAttributeNS(null,"id"));
	}

	@Override
	public boolean isMember(final MinetraUserIf user) {
		final String username = user.getName();
		// Every child is cast to an element, so the group element must hold only member elements.
		// Names are compared exactly and case-sensitively.
		for (DomNode n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			final DomElement elem = (DomElement)n;
			if (elem.getAttributeNS(null, "name").equals(username)) {
				return true;
			}
		}
		return false;
	}

	void addUser(final AbstractUser user) {
		// There is no duplicate check, so adding the same user twice leaves two entries, and
		// removeUser then drops only the first of them.
		final DomElement elem = element.getOwnerDocument().createElementNS(null, "u");
		elem.setAttributeNS(null, "name", user.getName());
		element.appendChild(elem);
	}

	void removeUser(final String username) {
		for (DomNode n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			final DomElement elem = (DomElement)n;
			if (elem.getAttributeNS(null, "name").equals(username)) {
				// The method returns right after the removal, so the loop never advances from a
				// detached node.
				element.removeChild(n);
				return;
			}
		}
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "User "+username+" not a member of group "+getName());
	}

    private UserList getUserList() {
        return new UserList(element.getSession().getDatabase());
    }

	void remove() {
		final String groupname = getName();
		final UserList userlist = getUserList();
		for (DomNode n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			final DomElement elem = (DomElement)n;
			final String username = elem.getAttributeNS(null, "name");
			// Each member's own group list must name this group. If it does not, an internal error
			// stops the removal, and the group element stays attached.
			final AbstractUser user = userlist.getUserByName(username);
			if (!user.removeGroupEntry(groupname)) {
				throw new MinetraException(MinetraException.INTERNAL_ERROR,"Group "+groupname+" not a group of user "+username);
			}
		}
		// The element is detached only after every member user has dropped the group.
		element.getParentNode().removeChild(element);
	}

    @Override
    public IterableIterator<AbstractUser> users() {
        return new AbstractIterableIterator<AbstractUser>() {

            private final UserList userlist = getUserList();
            // The first child is captured when the iterator is made, and next moves current to the
            // sibling before it returns the user.
            private DomNode current = element.getFirstChild();
            private AbstractUser last;

            @Override
            public boolean hasNext() {
                if (current != null) return true;
                return false;
            }

			@Override
			public AbstractUser next() {
                if (current == null) throw new NoSuchElementException();
                final String username = ((DomElement)current).getAttributeNS(null,"name");
                last = userlist.getUserByName(username);
                current = current.getNextSibling();
                return last;
            }

			@Override
			public void remove() {
                // remove is allowed once per next, because clearing last makes a second call
                // throw.
                if (last == null) throw new IllegalStateException();
                last.removeGroup(GroupImpl.this);
                last = null;
            }
        };
    }
}
