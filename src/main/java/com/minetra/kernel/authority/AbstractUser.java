/*
 * Represents a database user whose record is a DOM element holding name, id and encrypted password
 * attributes, with one child element per group membership naming that group. Subclasses supply the
 * session and the element, and every other method reads or edits that element. Membership changes
 * are kept two-sided: adding or removing a group here also updates the GroupImpl, and deleting a
 * user first detaches it from each listed group and then unlinks its element. Operations that
 * change membership call the session's administrator check before touching anything.
 */
package com.minetra.kernel.authority;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomElement;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.util.BaseIterator;
import com.minetra.util.interfaces.IterableIterator;

import java.util.NoSuchElementException;

/**
 * Implements the MinetraUserIf interface.
 */
public abstract class AbstractUser implements MinetraUserIf {

  @Override
  public abstract Session getSession();

  /**
   * The membership loops cast each child of this element to DomElement and read its name
   * attribute, so the element is expected to hold only group entries as children.
   */
  abstract DomElement getElement();

  // ---------------------------------------------------------------------------
  // Standard methods
  // ---------------------------------------------------------------------------

  @Override
  public final int hashCode() {
    // Only the name is hashed while equals also compares sessions, so equal users always share a
    // hash code.
    return getName().hashCode();
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj instanceof AbstractUser) {
      AbstractUser user = (AbstractUser) obj;
      // Sessions are compared by identity and names by value, so a NamedUser and a DomUser with
      // the same name in the same session are equal.
      return (getSession() == user.getSession() && getName().equals(user.getName()));
    }
    else {
      return false;
    }
  }

  @Override
  public final String toString() {
    return getName();
  }

  // ---------------------------------------------------------------------------
  // User specific methods
  // ---------------------------------------------------------------------------

  private static boolean hasPassword(String password) {
    // Only null counts as missing; any non-null string is accepted as a password.
    return (password != null);
  }

  public static void requirePassword(String password) {
    if (!hasPassword(password)) {
      throw new MinetraException(MinetraException.PASSWORD_ERROR);
    }
  }

  public final int getId() {
    // The id is stored as decimal text; parseInt throws NumberFormatException if that text is not
    // an integer. Id 0 marks the administrator elsewhere in this package.
    return Integer.parseInt(getElement().getAttributeNS(null, "id"));
  }

  private void requireAdministrator() {
    getSession().checkAdministrator();
  }

  @Override
  public final void addGroup(MinetraGroupIf group) {
    requireAdministrator();

    DomElement element = getElement();
    String groupname = group.getName();

    // Rejects duplicates before changing anything, e.g. a user already in group staff adding staff
    // again gets GROUP_ALREADY_EXISTS.
    for (DomNode n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (((DomElement) n).getAttributeNS(null, "name").equals(groupname)) {
        throw new MinetraException(MinetraException.GROUP_ALREADY_EXISTS, groupname);
      }
    }

    // The new entry is created by the owning document, then the group is told about this user, so
    // the group argument must be a GroupImpl.
    DomElement elem = element.getOwnerDocument().createElementNS(null, "g");
    elem.setAttributeNS(null, "name", groupname);
    element.appendChild(elem);
    ((GroupImpl) group).addUser(this);
  }

  /**
   * Removes only the first child with a matching name and reports whether one existed; it does no
   * access check, so callers must do it.
   */
  final boolean removeGroupEntry(String groupname) {
    DomElement element = getElement();

    for (DomNode n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (((DomElement) n).getAttributeNS(null, "name").equals(groupname)) {
        element.removeChild(n);
        return true;
      }
    }

    return false;
  }

  /**
   * Remove this user from the specified group.
   * This method is only available to the Administrator.
   * @param group the group.
   * @throws MinetraException if the user is not a member of
   *         <code>group</code>.
   */
  @Override
  public final void removeGroup(MinetraGroupIf group) {
    requireAdministrator();

    String groupname = group.getName();

    // The group side is updated only when this user actually had the entry; otherwise nothing
    // changes and NO_GROUP_OF_USER is thrown.
    if (removeGroupEntry(groupname)) {
      ((GroupImpl) group).removeUser(getName());
    }
    else {
      throw new MinetraException(MinetraException.NO_GROUP_OF_USER, groupname, this.getName());
    }
  }

  private GroupList createGroupList() {
    return new GroupList(getSession().getDatabase());
  }

  /**
   * Has no access check of its own; UserList.removeUser checks for the administrator and refuses
   * id 0 before calling it.
   */
  final void remove() {
    String username = getName();
    DomElement element = getElement();

    GroupList grouplist = createGroupList();

    // remove this user from all groups
    for (DomNode n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Only the group side is updated in this loop; the membership children are not removed one
      // by one, which keeps the sibling walk intact, and they disappear with the element itself.
      String groupname = ((DomElement) n).getAttributeNS(null, "name");
      GroupImpl group = grouplist.getGroupByName(groupname);
      group.removeUser(username);
    }

    // remove this user from the user list
    element.getParentNode().removeChild(element);
  }

  public final boolean checkPassword(String tryPassword) {
    // A null attempt fails at once; otherwise PasswordUtil.check compares it with the stored
    // encrypted value.
    if (hasPassword(tryPassword)) {
      String password = getElement().getAttributeNS(null, "password");
      return PasswordUtil.check(tryPassword, password);
    }
    return false;
  }

  @Override
  public final void setPassword(String oldPassword, String newPassword) {
    int current = getSession().getCurrentUserId();
    // Current id 0 is the administrator; e.g. user 5 changing user 7's password gets
    // ACCESS_DENIED.
    if ((current != 0) && (current != getId())) {
      // only the user himself or the administrator may change a password
      throw new MinetraException(MinetraException.ACCESS_DENIED);
    }

    // The administrator may pass a null old password for another user; a user changing their own
    // password, the administrator included, must give the matching old one.
    if (!(canSetWithoutPassword(oldPassword) || checkPassword(oldPassword))) {
      throw new MinetraException(MinetraException.PASSWORD_DOESNT_MATCH);
    }

    storePassword(newPassword);
  }

  /**
   * Public and without access check; it rejects a null password, then overwrites the stored value
   * with its encryption.
   */
  public final void storePassword(String newPassword) {
    requirePassword(newPassword);
    getElement().setAttributeNS(null, "password", PasswordUtil.encrypt(newPassword));
  }

  /**
   * True only when the old password is null, the target is not the administrator and the current
   * session user is the administrator.
   */
  private boolean canSetWithoutPassword(String password) {
    if (password != null) {
      return false;
    }

    if (getId() == 0) {
      // the administrator's password can not be changed this easily
      return false;
    }

    // the administrator may set another user's password without knowing the old one
    int current = getSession().getCurrentUserId();
    return (current == 0);
  }

  public final int getNumberOfGroups() {
    // Counts every child element, one per group membership.
    int k = 0;
    for (DomNode n = getElement().getFirstChild(); n != null; n = n.getNextSibling()) {
      k++;
    }
    return k;
  }

  @Override
  public IterableIterator<GroupImpl> groups() {
    // Walks the membership children lazily, resolving each name through a GroupList made once per
    // iterator; remove goes through removeGroup, so the administrator check and two-sided update
    // apply.
    return new BaseIterator() {
      private final GroupList groupList = createGroupList();

      private DomNode node = getElement().getFirstChild();

      private GroupImpl group;

      @Override
      public boolean hasNext() {
        return (node != null);
      }

      public GroupImpl nextGroup() {
        if (node == null) {
          throw new NoSuchElementException();
        }
        String groupname = ((DomElement) node).getAttributeNS(null, "name");
        group = groupList.getGroupByName(groupname);
        // Advancing before returning lets remove delete the returned entry without losing the
        // position.
        node = node.getNextSibling();
        return group;
      }

      @Override
      public void remove() {
        // remove is allowed once per call to next, since group is cleared afterwards.
        if (group == null) {
          throw new IllegalStateException();
        }
        removeGroup(group);
        group = null;
      }

      @Override
      public Object next() {
        return nextGroup();
      }
    };
  }
}
