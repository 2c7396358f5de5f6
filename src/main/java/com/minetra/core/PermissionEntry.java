package com.minetra.core;

import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Page;

import java.util.Map;

/**
 * An entry in a permission map.
 */
public final class PermissionEntry extends AbstractPermissionEntry implements Map.Entry<Object, Short> {

    /**
     * Wrap.
     * @param page the page
     * @param slot the slot
     */
    PermissionEntry(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Get the key: the user if this entry holds a user ID, the group otherwise.
     * @return the key
     */
    public Object getKey() {
        // The key is looked up by the stored ID in the user or group manager, depending on bit 5.
        boolean user = isUser();
        int id = getId();
        DatabaseImpl db = getSession().getDatabaseInternal();
        if (user) {
            return db.getUserManager().getUser(id);
        } else {
            return db.getGroupManager().getGroup(id);
        }
    }

    /**
     * Get the value (permission).
     * @return the permission
     */
    public Short getValue() {
        // This is a narrowing cast: access above 32767 wraps, so 40000 becomes -25536.
        return (short)getAccess();
    }

    /**
     * Set the value (permission).
     * @param value the permission
     * @return the old permission
     */
    public Short setValue(Short value) {
        Short oldValue = getValue();
        // A null value throws NullPointerException on unboxing, after the old value has already
        // been read.
        setAccess(value);
        return oldValue;
    }

    /**
     * Follows the Map.Entry contract against any Map.Entry. Key and value are read from the record
     * on every call, so the result changes after setValue.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Map.Entry) {
            Map.Entry<?,?> e = (Map.Entry<?,?>) o;
            Object key1 = getKey();
            Object key2 = e.getKey();
            if (key1 == null ? key2 == null : key1.equals(key2)) {
                Object value1 = getValue();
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
        Object value = getValue();
        // Map.Entry hash: key hash XOR value hash, with 0 for a null part.
        return (key   == null ? 0 : key  .hashCode()) ^
               (value == null ? 0 : value.hashCode());
    }

}
