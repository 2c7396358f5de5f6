/*
 * Presents an owner object's permissions, stored as a linked chain of PermissionsEntry records
 * starting at getPermissions(), as a map from user or group keys to access levels. put walks the
 * chain to update a matching entry or append a new one at the tail. The entry set and its iterator
 * walk the same chain on demand, and the iterator's remove unlinks the current entry from its
 * predecessor, or from the owner's head, before deleting it.
 */
package com.minetra.core;

import com.minetra.kernel.authority.GroupImpl;
import com.minetra.kernel.authority.AbstractUser;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

class PermissionsMap extends AbstractMap<Object,Short>
{
	private final StoredObject object;

	PermissionsMap( StoredObject owner )
	{
		this.object = owner;
	}

	@Override
	public Short put( Object key, Short value )
	{
		boolean user;
		int id;
		if ( key instanceof AbstractUser )
		{
			user = true;
			id = ((AbstractUser) key).getId();
		}
		else if ( key instanceof GroupImpl )
		{
			user = false;
			id = ((GroupImpl) key) .getId();
		}
		else
			throw new ClassCastException( "Expected MinetraUserIf or MinetraGroupIf" );
		// A null value fails here on unboxing, before the chain is read or changed.
		short access = value;
		
		PermissionsEntry last = null;

		for ( PermissionsEntry entry = object.getPermissions() ; entry != null ; entry = entry.getNextUnprotected() ) {
			// Both the id and the user flag must match, so a user and a group with the same id get
			// separate entries.
			if ( entry.getIdUnprotected() == id &&
				 entry.getIsUser() == user ) {
				short oldAccess = (short) entry.getAccessUnprotected();
				entry.setAccessUnprotected( access );
				return oldAccess;
			}
			last = entry;
		}
		PermissionsEntry newEntry = PermissionsEntry.createPermissionsEntry( object, user, id, access );
		// An empty chain makes the new entry the head; otherwise it is linked after the tail, so
		// entries stay in insertion order.
		if ( last == null ) {
			object.setPermissions( newEntry );
		} else {
			last.setNextUnprotected( newEntry );
		}
		return null;
	}

	@Override
	public Set<Entry<Object,Short>> entrySet()
	{
		return new PermissionsSet();
	}


	private final class PermissionsSet extends AbstractSet<Entry<Object,Short>>
	{

		@Override
		public Iterator<Entry<Object,Short>> iterator()
		{
			return new PermissionsIterator();
		}
		/**
		 * NB, this requires the entire permissions structure to be traversed, If this becomes a problem can keep a field in the parent object.
		 */
		@Override
		public int size()
		{
			int n = 0;
			for ( PermissionsEntry entry = object.getPermissions() ; entry != null ; entry = entry.getNextUnprotected() ) {
				++n;
			}
			return n;
		}
	}
	private final class PermissionsIterator implements Iterator<Entry<Object,Short>>
	{
		private PermissionsEntry prev;
		private PermissionsEntry current;
		private PermissionsEntry next = object.getPermissions();

		@Override
		public boolean hasNext()
		{
			if ( next == null ) {
				if ( current == null ) {
					return false;
				} else {
					next = current.getNextUnprotected();
					if ( next == null ) {
						return false;
					}
				}
			} 
			return true;
		}

		@Override
		public Entry<Object, Short> next()
		{
			if ( hasNext() ) {
				if ( current != null ) {
					// After remove clears current, this is skipped, so prev keeps the last entry
					// still in the chain.
					prev = current;
				}
				current = next;
				next = null;
				return current;
			} else {
				throw new NoSuchElementException();
			}
		}
		@Override
		public void	remove()
		{
			if ( current == null ) {
				throw new IllegalStateException();
			}
			// Loads next from current before current is unlinked and deleted, so iteration
			// continues with the following entry.
			hasNext();
			if ( prev == null ) {
				object.setPermissions( next );
			} else {
				prev.setNextUnprotected( next );
			}
			current.deletePersistentObject();
			current = null;
		}
	}
}
