/*
 * Presents an owner's persistent permission list as a Map keyed by user or group, with Short
 * access values. A put either updates a matching entry or appends a new one at the tail. Iteration
 * and size walk the list through getNext, and the iterator's remove unlinks and deletes the
 * current entry.
 */
package com.minetra.core;

import com.minetra.kernel.authority.AbstractUser;
import com.minetra.kernel.authority.GroupImpl;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Map view of an object's permission list, keyed by user or group.
 */
class PermissionMap extends AbstractMap {
    private final StoredObject owner;

    PermissionMap(StoredObject owner) {
        this.owner = owner;
    }

    /**
     * Matches on both the id and the user flag, so a user and a group with the same id get
     * separate entries. It returns the old access, or null after appending. A null newValue throws
     * NullPointerException when it is unboxed.
     */
    public Short putPermission(Object key, Short newValue) {
        boolean ofUser;
        int id;
        if (key instanceof AbstractUser) {
            ofUser = true;
            id = ((AbstractUser)key).getId();
        } else if (key instanceof GroupImpl) {
            ofUser = false;
            id = ((GroupImpl)key).getId();
        } else {
            throw new ClassCastException("Expected MinetraUserIf or MinetraGroupIf");
        }
        short access = newValue;
        ShortMapEntry mapEntry = owner.getPermissions();
        ShortMapEntry last = null;
        while (mapEntry != null) {
            if (mapEntry.readId() == id && mapEntry.isUser() == ofUser) {
                short oldAccess = (short) mapEntry.readAccess();
                mapEntry.setAccessUnchecked(access);
                return oldAccess;
            }
            last = mapEntry;
            mapEntry = mapEntry.getNext();
        };
        // When there is no match, the new entry becomes the head if the list is empty, and
        // otherwise becomes the tail's link.
        ShortMapEntry newEntry = ShortMapEntry.allocate(owner, ofUser, id, access);
        if (last == null) {
            owner.setPermissions(newEntry);
        } else {
            last.setNext(newEntry);
        }
        return null;
    }

    @Override
    public Set<Entry<Object, Short>> entrySet() {
        return new EntrySet();
    }

    @Override
    public Object put(Object key, Object value) {
        // The cast throws ClassCastException for a value that is not a Short.
        return putPermission(key, (Short) value);
    }

    /**
     * previous is the entry before current, and following is the entry after it, loaded lazily by
     * hasNext.
     */
    private final class EntryIterator implements Iterator<Entry<Object, Short>> {
        private ShortMapEntry previous;
        private ShortMapEntry current;
        private ShortMapEntry following = owner.getPermissions();

        @Override
        public boolean hasNext() {
            if (following == null) {
                if (current == null) {
                    return false;
                }
                following = current.getNext();
                if (following == null) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Entry<Object, Short> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            if (current != null) {
                previous = current;
            }
            current = following;
            following = null;
            return current;
        }

        @Override
        public void remove() {
            if (current == null) {
                throw new IllegalStateException();
            }
            // hasNext loads following, the successor of current, before current is unlinked. For
            // example, with A, B, C and current B, A is linked to C, B is deleted, and previous
            // stays A for the next call.
            hasNext();
            if (previous == null) {
                owner.setPermissions(following);
            } else {
                previous.setNext(following);
            }
            current.deletePersistentObject();
            current = null;
        }
    }

    private final class EntrySet extends AbstractSet<Entry<Object, Short>> {
        @Override
        public Iterator<Entry<Object, Short>> iterator() {
            return new EntryIterator();
        }

        /**
         * Counts by walking the whole list on every call.
         */
        @Override
        public int size() {
            int count = 0;
            for (ShortMapEntry permission = owner.getPermissions(); permission != null; permission = permission
                    .getNext()) {
                count++;
            }
            return count;
        }
    }

}
