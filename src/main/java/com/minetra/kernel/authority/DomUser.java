/*
 * Wraps a user element of the user document, either found elsewhere or built by createUser, and
 * answers name and session from it; the administrator is the user whose id attribute is 0.
 */
package com.minetra.kernel.authority;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.kernel.Session;

/**
 * Class that implements {@link com.minetra.core.interfaces.MinetraUserIf},
 * based on a {@link com.minetra.dom.DomElement}.
 */
final class DomUser extends AbstractUser {
  private final DomElement element;

  DomUser(DomElement elem) {
    element = elem;
  }

  /**
   * Rejects a null password before building anything; name and id uniqueness are left to
   * UserList.addUser, which checks the name and supplies the id.
   */
  static AbstractUser createUser(DomDocument doc, String name, int id, String password) {
    requirePassword(password);

    DomElement elem = doc.createElementNS(null, "user");
    elem.setAttributeNS(null, "name", name);
    elem.setAttributeNS(null, "id", String.valueOf(id));

    String crypt = PasswordUtil.encrypt(password);
    elem.setAttributeNS(null, "password", crypt);
    doc.getDocumentElement().appendChild(elem);

    return new DomUser(elem);
  }

  @Override
  public Session getSession() {
    // The session comes from the element, not from a stored field.
    return element.getSession();
  }

  @Override
  public String getName() {
    return getElement().getAttributeNS(null, "name");
  }

  @Override
  public DomElement getElement() {
    return element;
  }

  @Override
  public boolean isAdministrator() {
    return 0 == getId();
  }
}
