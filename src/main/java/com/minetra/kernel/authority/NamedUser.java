/*
 * Identifies a user only by session and name, looking up the backing element through the
 * database's user list on every getElement call; a null name yields null.
 */
package com.minetra.kernel.authority;

import com.minetra.dom.DomElement;
import com.minetra.kernel.Session;

/**
 * Implements the {@link com.minetra.core.interfaces.MinetraUserIf} interface,
 * based only on info from the session and the username.
 */
public final class NamedUser extends AbstractUser {
  private final String name;

  private final Session session;

  public NamedUser(Session session, String name) {
    this.session = session;
    this.name = name;
  }

  @Override
  public Session getSession() {
    return session;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  DomElement getElement() {
    return session.getDatabase().createUserList().findElementByName(name);
  }

  @Override
  public boolean isAdministrator() {
    // Administrator status is decided by the literal name here, while DomUser decides it by id 0.
    final String adminName = "Administrator";
    return ((name != null) && name.equals(adminName));
  }
}
