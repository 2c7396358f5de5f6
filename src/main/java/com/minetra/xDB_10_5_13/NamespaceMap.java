package com.minetra.xDB_10_5_13;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the NamespaceContext using a map.
 */
public class NamespaceMap implements ExtendedNamespaceContext {
	/**
	 * A null value marks a prefix explicitly unbound. The key stays, so getPrefixes() still lists
	 * it.
	 */
	private final Map<String, String> prefixToUri = new HashMap<String, String>();
	
	@Override
	public Iterator<String> getPrefixes() {
		// A live view of the keys, including unbound prefixes. Changing the map while iterating
		// makes the HashMap iterator throw ConcurrentModificationException.
		return prefixToUri.keySet().iterator();
	}
	
	/**
	 * Registers a prefix with its namespace uri.
	 * Passing null or the empty string for the uri unbinds the prefix.
	 * 
	 * @param prefix prefix to use
	 * @param namespaceURI namespace uri to which the prefix is bound
	 * 
	 * @throws NullPointerException if prefix is null
	 */
	public void putNamespace(String prefix, String namespaceURI) {
		if (prefix == null) {
			throw new NullPointerException("<null> prefix");
		}
		
		// After putNamespace("p", ""), getNamespaceURI("p") returns "" just as for a prefix never
		// bound. Only getPrefixes() shows the difference.
		if (namespaceURI == null || "".equals(namespaceURI)) {
			// unbind prefix
			prefixToUri.put(prefix, null);
		} else {
			prefixToUri.put(prefix, namespaceURI);
		}
	}
	
	/**
	 * Returns the namespace uri bound to <code>prefix</code>. If no such uri exists,
	 * the method returns the empty string.
	 * 
	 * @param prefix prefix to get the uri for
	 * 
	 * @return namespace uri bound to <code>prefix</code> or the empty string
	 */
	@Override
	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			throw new NullPointerException("<null> prefix");
		}
		
		String namespaceURI = prefixToUri.get(prefix);
		return (namespaceURI == null ? "" : namespaceURI);
	}
	
	/**
	 * Returns the prefix to which the namespace uri is bound. If there is no
	 * such prefix, <code>null</code> is returned.
	 * 
	 * @param namespaceURI the namespace uri
	 * 
	 * @return the first prefix bound to the namespace uri
	 * 
	 * @throws NullPointerException if the <code>namespaceURI</code> is null
	 */
	@Override
	public String getPrefix(String namespaceURI) {
		if (namespaceURI == null) {
			throw new NullPointerException("<null> namespaceURI");
		}
		
		// find the prefix associated with a namespace URI
		for (Map.Entry<String, String> entry : prefixToUri.entrySet()) {
			if (namespaceURI.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		
		return null;
	}

	/**
	 * Returns an iterator of prefix bound to the namespace uri. If there are no such prefixes, an empty iterator is returned.
	 * 
	 * @param namespaceURI the namespace uri
	 * 
	 * @return an iterator of prefixes bound to the namespace uri (empty if none)
	 * 
	 * @throws NullPointerException if <code>namespaceURI</code> is null
	 */
	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		// Copied into a new set, so later changes to the map do not affect the returned iterator.
		Set<String> result = new HashSet<String>();
		
		// find the prefixes associated with a namespace URI
		for (Map.Entry<String, String> entry : prefixToUri.entrySet()) {
			if (namespaceURI.equals(entry.getValue())) {
				result.add(entry.getKey());
			}
		}
		
		return result.iterator();
	}
}
