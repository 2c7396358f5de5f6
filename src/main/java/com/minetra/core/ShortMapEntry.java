/*
 * Presents one page slot holding a permission as a Map.Entry, whose key is a user or group and
 * whose value is a Short access value. Key and value are read from the slot on every call rather
 * than kept in fields, so equals and hashCode reflect the slot's current content. Writes go from
 * setValue to replaceShortValue, which changes the slot in place.
 */
package com.minetra.core;

import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Page;

import java.util.Map;

/**
 * Implementation of java.util.Map.Entry backed by a page slot, with Short values.
 */
public final class ShortMapEntry extends AbstractPermissionEntry implements Map.Entry {

    /**
     * Constructor.
     */
    ShortMapEntry(final Page page, final int slot) {
        super(page, slot);
    }

    /**
     * Returns the key as an object.
     * @return Object with the value for the key
     * @see java.util.Map.Entry#getKey()
     */
    @Override
    public Object getKey() {
        // The slot stores a flag and a numeric id. The flag decides whether the id is looked up in
        // the database's user list or group list, and the lookup runs again on every call.
        boolean user = isUser();
        int id = peekId();
        DatabaseImpl db = getSession().getDatabaseInternal();
        if (user) {
            return db.createUserList().getUserById(id);
        } else {
            return db.createGroupList().getGroupById(id);
        }
    }

    public Short getShortValue() {
        // The slot's access value is narrowed to short and boxed, so this never returns null.
        return (short) peekAccess();
    }

    /**
     * Replaces the value in the map.
     *
     * @param  value  value to replace
     * @return old value
     */
    public Short replaceShortValue(final Short value) {
        // The old value is read before writing so it can be returned. A null argument fails with
        // NullPointerException at unboxing, before anything is written.
        Short oldValue = getShortValue();
        setAccessUnchecked(value.shortValue());
        return oldValue;
    }

    /**
     * Compares this entry to the specified object.
     * @param  o object to be compared for equality with this map entry
     * @return <tt>true</tt> if the specified object is equal to this
     *         map entry
     * @see java.util.Map.Entry#equals(Object)
     */
    @Override
    public boolean equals(final Object o) {
        if (o instanceof Map.Entry) {
            // Follows the Map.Entry rule: two entries are equal when both keys and both values are
            // equal, so a plain map entry with the same user or group and an equal Short matches.
            Map.Entry<?, ?> e = Map.Entry.class.cast(o);
            Object key1 = getKey();
            Object key2 = e.getKey();
            if (key1 == null ? key2 == null : key1.equals(key2)) {
                Object value1 = getShortValue();
                Object value2 = e.getValue();
                if (value1 == null ? value2 == null : value1.equals(value2)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        Object key = getKey();
        Object value = getShortValue();
        // Key and value are combined with XOR as Map.Entry requires, so this agrees with equals;
        // because getKey queries the database, hashing costs more than a field read.
        return (key == null ? 0 : key.hashCode())
             ^ (value == null ? 0 : value.hashCode());
    }

    /** {@inheritDoc} **/
    @Override
    public Object setValue(final Object value) {
        // Only Short values are accepted. Any other type fails the cast with ClassCastException,
        // and null fails later in replaceShortValue.
        return replaceShortValue((Short) value);
    }

    /** {@inheritDoc} **/
    @Override
    public Object getValue() {
        return getShortValue();
    }
}
