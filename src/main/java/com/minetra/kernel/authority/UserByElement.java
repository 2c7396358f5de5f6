/*
 * Wraps a user element that is already at hand, reading the name and id from its attributes and
 * the session from the element itself. createUser builds and appends a new user element with a
 * hashed password and returns a wrapper for it. The administrator is recognised by id 0.
 */
package com.minetra.kernel.authority;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.kernel.Session;

/**
 * This class represents a user. It is identified by a unique user id and a
 * unique user name. A user can be in multiple groups.
 *
 *
 * @see UserList
 * @see GroupList
 * @see Group
 * @minetra.level internal
 */
final class UserByElement extends User {

    private final DomElement element;

    UserByElement(final DomElement elem) {
        element = elem;
    }

    /**
     * The password is checked first, so a null password leaves the document unchanged. Name and id
     * are written as given, and keeping them unique is left to the caller.
     */
    static User createUser(
            final DomDocument document,
            final String name,
            final int userId,
            final String password) {
        checkValidPassword(password);
        final DomElement elem = document.createElementNS(null, "user");
        elem.setAttributeNS(null, "name", name);
        elem.setAttributeNS(null, "id", String.valueOf(userId));
        String crypt = PasswordChecker.encryptPassword(password);
        elem.setAttributeNS(null, "password", crypt);
        // Appended directly under the document element, beside any group elements there.
        document.getDocumentElement().appendChild(elem);
        return new UserByElement(elem);
    }

    /**
     * Get the session associated with this user.
     *
     * @return the session associated with this user.
     */
    @Override
    public Session getSession() {
        return element.getSession();
    }

    /**
     * Get the unique name of this user
     *
     * @return the unique name of this user.
     */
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
        if (getId() == 0) {
            return true;
        }
        return false;
    }

}
