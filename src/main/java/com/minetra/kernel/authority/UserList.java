/*
 * Gives access to a database's user document: lookups by name and by id go through the document's
 * username and userid indexes, while iteration walks the user children of the document root
 * directly. Each returned user is a new DomUser wrapping the found element. Adding and removing
 * users requires the session's administrator check, and new ids come from a counter kept in the
 * root's userid attribute.
 */
package com.minetra.kernel.authority;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.kernel.DatabaseImpl;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Implementation of the MinetraUserListIf interface.
 */
public final class UserList implements MinetraUserListIf {

  private final DatabaseImpl database;

  /**
   * Only the database is held; the user document is fetched again on each call.
   */
  public UserList(DatabaseImpl database) {
    this.database = database;
  }

  @Override
  public MinetraSessionIf getSession() {
    return database.getSession();
  }

  private DomDocument getDocument() {
    return database.getUserDocument();
  }

  public AbstractUser getUserByName(java.lang.String name) {
    DomElement element = findElementByName(name);
    // A new wrapper is made on each call, so comparisons must use equals, which matches on session
    // and name.
    return (element == null) ? null : new DomUser(element);
  }

  DomElement findElementByName(java.lang.String name) {
    // A null name returns null without consulting the index.
    if (name == null) {
      return null;
    }
    MinetraIndexIf index = getDocument().getIndexList().getIndex("username");
    Node node = index.getNodeByKey(name);
    return (DomElement) node;
  }

  @Override
  public MinetraUserIf getUser(java.lang.String name) {
    return getUserByName(name);
  }

  /*
   * This method returns null if no such user was found.
   */
  public AbstractUser getUserById(int id) {
    MinetraIndexIf index = getDocument().getIndexList().getIndex("userid");
    // The userid index is keyed by boxed Integer values, unlike the username index, which takes
    // the String name.
    Node node = index.getNodeByKey(Integer.valueOf(id));
    DomElement element = (DomElement) node;
    return (element == null) ? null : new DomUser(element);
  }

  @Override
  public boolean hasUser(java.lang.String name) {
    MinetraIndexIf index = getDocument().getIndexList().getIndex("username");
    Node node = index.getNodeByKey(name);
    return (null != node);
  }

  private void requireAdministrator() {
    getDocument().getSession().checkAdministrator();
  }

  @Override
  public void removeUser(MinetraUserIf user) {
    requireAdministrator();

    AbstractUser u = (AbstractUser) user;
    int uid = u.getId();

    // The administrator, id 0, can never be deleted; this is checked after the privilege check.
    if (uid == 0) {
      throw new MinetraException(MinetraException.ADMINISTRATOR_DELETION_ERROR);
    }

    u.remove();
  }

  private void checkNameAvailable(java.lang.String name) {
    // Null or empty names are rejected before the duplicate check.
    Assert.paramNotNull(name, "name");
    Assert.paramNotEmpty(name, "name");

    if (hasUser(name)) {
      throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, name);
    }
  }

  @Override
  public MinetraUserIf addUser(java.lang.String username, java.lang.String password) {
    requireAdministrator();
    checkNameAvailable(username);

    DomDocument document = getDocument();
    DomElement docelem = document.getDocumentElement();
    Attr userid = docelem.getAttributeNodeNS(null, "userid");
    // The root's userid attribute holds the next id to assign, e.g. 12 gives the new user id 12
    // and leaves 13. The counter is bumped before createUser, so a rejected password still
    // consumes the id.
    int id = Integer.parseInt(userid.getValue());

    userid.setValue(String.valueOf(id + 1));

    return DomUser.createUser(document, username, id, password);
  }

  @Override
  public int size() {
    // Counts the userid index keys one by one, so the cost grows with the number of users.
    MinetraIndexIf index = getDocument().getIndexList().getIndex("userid");
    MinetraIndexKeyIteratorIf keys = index.getKeys();
    int n = 0;

    while (keys.hasNext()) {
      keys.next();
      n++;
    }

    return n;
  }

  @Override
  public Iterator<MinetraUserIf> iterator() {
    return new Iterator() {
      // Iteration starts at the root's first user child element.
      private DomElement element = getDocument().getDocumentElement().getFirstChildElementByNameNS(null, "user");

      private AbstractUser user;

      @Override
      public boolean hasNext() {
        return (element != null);
      }

      public MinetraUserIf nextUser() {
        if (element == null) {
          throw new NoSuchElementException();
        }
        user = new DomUser(element);
        // Skips siblings whose local name is not user, e.g. user, other, user yields the first and
        // third. Advancing before returning lets remove delete the returned user without losing
        // the position.
        do {
          element = (DomElement) element.getNextSibling();
        }
        while ((element != null) && !"user".equals(element.getLocalName()));
        return user;
      }

      @Override
      public void remove() {
        // if there are insufficient privileges, removeUser will throw an exception
        if (user == null) {
          throw new IllegalStateException();
        }
        // Delegates to removeUser, so the privilege check and the ban on deleting the
        // administrator apply.
        removeUser(user);
        user = null;
      }

      @Override
      public Object next() {
        return nextUser();
      }
    };
  }

}
