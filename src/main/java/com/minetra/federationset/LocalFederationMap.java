/*
 * Maps database names to bootstrap file names, stored in the federation list of the set's
 * document. getReadOnlyMap builds a new HashMap from that list, and the map is empty when the list
 * is absent. setInDocument edits the document in place and returns the name's previous file, or
 * null if it had none.
 */
package com.minetra.federationset;

import com.minetra.federationset.schema.FederationListType;
import com.minetra.federationset.schema.FederationSetType;
import com.minetra.federationset.schema.Mapping;
import com.minetra.federationset.schema.ObjectFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A map that contains the names of the databases in a federation set.
 * The keys are the database names. The values are the bootstrap file names.
 */
final class LocalFederationMap extends LocalMap
{
	LocalFederationMap(String filename)
	{
		super(filename);
	}

	@Override
	Map<String, String> getReadOnlyMap()
	{
		FederationSetType fs = getFederationSetDocument();
		FederationListType list = fs.getFederationList();
		Map<String, String> map = new HashMap<String, String>();
		if (list != null)
			for (Mapping mapping : list.getFederation())
				map.put(mapping.getName(), mapping.getFile());
		return map;
	}

	@Override
	String setInDocument(FederationSetType fs, String key, String value)
	{
		// Find old value
		FederationListType list = fs.getFederationList();
		// The list is created even when value is null, which leaves an empty list in the document.
		if (list == null)
		{
			list = new ObjectFactory().createFederationListType();
			fs.setFederationList(list);
		}
		// Only the first mapping with the name is changed. For example, after "a" maps to
		// "x.boot", setting "a" to null returns "x.boot" and removes the entry.
		Iterator<Mapping> mappingIterator = list.getFederation().iterator();
		while (mappingIterator.hasNext())
		{
			Mapping mapping = mappingIterator.next();
			if (mapping.getName().equals(key))
			{
				String oldValue = mapping.getFile();
				if (value == null)
					mappingIterator.remove(); // remove the name from the map
				else
					mapping.setFile(value); // replace the value for the name
				return oldValue;
			}
		}

		// Name not in the map yet. If value==null, do nothing.
		if (value != null)
		{
			Mapping newmapping = new ObjectFactory().createMapping();
			list.getFederation().add(newmapping);
			newmapping.setName(key);
			newmapping.setFile(value);
		}
		return null;
	}
}
