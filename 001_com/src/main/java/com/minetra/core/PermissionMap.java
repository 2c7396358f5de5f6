/*
 * Presents an owner's linked list of stored permission entries as a map from user or group objects
 * to short access bits. Lookups and removals come from AbstractMap iterating the entry set, put
 * walks the list from the owner's head entry, and the iterator relinks neighbours when it removes
 * an entry.
 */
package com.minetra.core;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A Map view of a permission list.
 *
 */
class PermissionMap extends AbstractMap<Object,Short> {

    /**
     * The object for which this map (indirectly) maintains permissions.
     */
    private final StoredObject owner;

    /**
     * Constructor.
     * @param owner the owner
     */
    PermissionMap(StoredObject owner) {
        this.owner = owner;
    }

    /**
     * Keys match on id plus the user/group flag, so a user and a group with the same id are
     * separate entries. A match is updated in place; otherwise a new entry goes at the tail, or
     * becomes the head when the list is empty.
     */
    @Override
    public Short put(Object key, Short value) {
        boolean user;
        int id;
        if (key instanceof com.minetra.kernel.authority.PasswordValidator) {
            user = true;
            id = ((com.minetra.kernel.authority.PasswordValidator)key).getId();
        } else if (key instanceof com.minetra.kernel.authority.Group) {
            user = false;
            id = ((com.minetra.kernel.authority.Group)key).getId();
        } else {
            throw new ClassCastException("Expected MinetraUserIf or MinetraGroupIf");
        }
        short access = value.shortValue();
        PermissionEntry last = null;
        for (PermissionEntry entry = this.owner.getPermissions(); entry != null; entry = entry.getNext()) {
            if (entry.getId() == id && entry.isUser() == user) {
                // Access is stored as an int and narrowed back, so a short such as -1 reads back
                // as -1.
                short oldAccess = (short) entry.getAccess();
                entry.setAccess(access);
                return oldAccess;
            }
            last = entry;
        }
        PermissionEntry newEntry = PermissionEntry.create(this.owner, user, id, access);
        if (last == null) {
            this.owner.setPermissions(newEntry);
        } else {
            last.setNext(newEntry);
        }
        return null;
    }

    @Override
    public Set<Map.Entry<Object,Short>> entrySet() {
        return new EntrySet();
    }

    /**
     * Implementation of Set for entrySet().
     */
    private final class EntrySet extends AbstractSet<Map.Entry<Object, Short>> {

        public Iterator<Map.Entry<Object,Short>> iterator() {
            return new EntryIterator();
        }

        public int size() {
            // Walks the whole list on each call, since no count is stored.
            int n = 0;
            for (PermissionEntry entry = owner.getPermissions(); entry != null; entry = entry.getNext()) n++;
            return n;
        }

    }

    private final class EntryIterator implements Iterator<Map.Entry<Object, Short>> {

        private PermissionEntry previous;
        private PermissionEntry current;
        private PermissionEntry next;

        EntryIterator() {
            this.next = owner.getPermissions();
        }

        /**
         * A null next means either the end of the list or not read yet, so it is refilled from
         * current and each successor is read only when needed.
         */
        public boolean hasNext() {
            if (this.next == null) {
                if (this.current == null) return false; // no data whatsoever
                this.next = this.current.getNext();
                if (this.next == null) return false; // no more data
            }
            return true;
        }

        public Map.Entry<Object,Short> next() {
            if (!hasNext()) throw new NoSuchElementException();
            // After a remove, current is null, so previous stays on the entry before the removed
            // one, which is now linked to the following entry.
            if (this.current != null) this.previous = this.current;
            this.current = this.next;
            this.next = null;
            return this.current;
        }

        public void remove() {
            if (this.current == null) throw new IllegalStateException();
            hasNext(); // make sure next entry is either read or null
            // Without loading next first, it would still be null after next(), and relinking would
            // cut off every entry after the removed one.
            if (this.previous == null) {
                owner.setPermissions(this.next);
            } else {
                this.previous.setNext(this.next);
            }
            this.current.deletePersistentObject();
            this.current = null;
        }

    }

}
