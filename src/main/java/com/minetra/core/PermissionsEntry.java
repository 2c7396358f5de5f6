/*
 * Presents one permission slot on a page as a Map.Entry. Its key is a user or group, and its value
 * is the access level as a short. equals and hashCode follow the Map.Entry contract, so an entry
 * equals any other Map.Entry with the same key and value.
 */
package com.minetra.core;

import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Page;

import java.util.Map;

public final class PermissionsEntry extends PermissionsEntryStore implements Map.Entry<Object, Short> {
	
	PermissionsEntry(Page page, int slot) {
		super(page, slot);
	}

	@Override
	public Object getKey() {
		// The key is looked up afresh on every call, so each equals or hashCode triggers a user or
		// group lookup.
		boolean user = getIsUser();
		int id = getIdUnprotected();
		DatabaseImpl db = getSession().getDatabaseInternal();
		if (user) {
			return db.createUserList().getUserById(id);
		} else {
			return db.createGroupList().getGroupById(id);
		}
	}

	@Override
	public Short getValue() {
		return Short.valueOf((short) getAccessUnprotected());
	}

	@Override
	public Short setValue(Short value) {
		Short oldValue = getValue();
		setAccessUnprotected(value.shortValue());
		return oldValue;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Map.Entry<?, ?>) {
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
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
		return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
	}
}
