package com.minetra.lucene.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.kernel.SegmentBase;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.dom.namebase.Namebase;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Mappings between paths & values and integer codes for each field.
 */
public final class CompressionMapping
{

	/**
	 * Create an empty mapping
	 */
	public static long createMapping(SegmentBase packedSegment, UUID stylesheetUUID)
	{
		return createMappingWithFormat(packedSegment, stylesheetUUID, 1);
	}

	/**
	 * Create an empty mapping with format
	 */
	public static long createMappingWithFormat(SegmentBase packedSegment, UUID stylesheetUUID, int returnableFieldFormat)
	{
		// The new list gets one entry with empty path and value dictionaries, keyed by
		// stylesheetUUID. That UUID must be non-null, because setId reads its bits.
		MappingList mapRef = MappingList.forSegment(packedSegment, returnableFieldFormat);
		mergeEntry(null, mapRef, stylesheetUUID);
		// Callers pass this value to open(). Only its page part is used there.
		return mapRef.getPageAndSlot();
	}

	/**
	 * Open a mapping
	 */
	public static CompressionMapping open(Session session, long mapRefid)
	{
		return new CompressionMapping(session, mapRefid);
	}

	/**
	 * Constructor
	 */
	private CompressionMapping(Session session, long mapRefid)
	{
		long pageid = StoredObject.getPageidFromPS(mapRefid);
		// Only the page id of mapRefid is used, so the list must sit in slot 0 of that page.
		this.mapRef = MappingList.openAt(session.getPage(pageid), 0);
	}

	/**
	 * UUID on stylesheet may be null, meaning: find ANY (the first)
	 * 
	 * @throws MinetraException
	 *             if the entry is not found
	 */
	private CachedEntry findEntry(UUID styleUUID)
	{
		// Entries are cached for the life of this object. The null key holds the default (first)
		// entry.
		CachedEntry cached = this.entries.get(styleUUID);
		if (cached != null)
			return cached;

		for (MappingEntry entry : this.mapRef.entryIterator())
		{
			UUID entryUUID = entry.getId();
			// A null styleUUID matches any entry, so the first one in iteration order wins.
			if (styleUUID != null && !styleUUID.equals(entryUUID))
				continue;

			cached = new CachedEntry(entry);
			this.entries.put(entryUUID, cached);
			// Also store the default under null, so later default lookups skip the scan.
			if (styleUUID == null)
				this.entries.put(null, cached);
			return cached;
		}
		// Also reached when the list has no entries at all.
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Compression mapping not found, id: " + styleUUID);
	}

	/**
	 * Return the entry for the given id, or the first entry if the id is null.
	 * 
	 * @throws MinetraException
	 *             if the entry is not found
	 */
	public MappingEntry getEntry(UUID styleUUID)
	{
		CachedEntry cached = findEntry(styleUUID);
		return cached.entry;
	}

	/**
	 * Return the default (first) mapping entry.
	 */
	public MappingEntry getDefaultEntry()
	{
		return getEntry(null);
	}

	public IterableIterator<MappingEntry> iterateEntries()
	{
		return this.mapRef.entryIterator();
	}

	public void addEntry(MappingEntry entry)
	{
		if (entry == null)
			throw new IllegalArgumentException("<null> entry");
		// No id is needed here, because the new or matched entry takes its id from entry.
		mergeEntry(entry, mapRef, null);
		this.entries.clear();
	}

	/**
	 * Add all entries from <code>other</code> to this collection.
	 */
	public void addAllEntries(CompressionMapping other)
	{
		// If other is this mapping, every entry is found in the list already and nothing changes.
		for (MappingEntry entry : other.mapRef.entryIterator())
			addEntry(entry);
	}

	/**
	 * Copy the mappings of <code>entry</code> into the entry with the same id in the mapping list,
	 * creating that entry if needed. Nothing is done if the entry is already part of the list.
	 * When entry is null, a new entry with id newEntryId and empty mappings is added.
	 * 
	 * @param entry
	 *            Entry to merge, or null.
	 * @param mappingList
	 *            The mapping list to be added the new mapping into.
	 * @param newEntryId
	 *            Id of the new entry when entry is null.
	 */
	private static void mergeEntry(MappingEntry entry, MappingList mappingList, UUID newEntryId)
	{
		MappingEntry thisEntry = null;
		if (entry != null)
		{
			for (MappingEntry te : mappingList.entryIterator())
			{
				// Returns as soon as the entry's own record is seen, even if an earlier entry had
				// the same id.
				if (entry == te || entry.getPageAndSlot() == te.getPageAndSlot())
					return; // no need to merge the same entry
				// If several entries share the id, the last one found is used.
				if (te.getId().equals(entry.getId()))
					thisEntry = te;
			}
		}
		if (thisEntry == null)
		{
			thisEntry = MappingEntry.create(mappingList.getSegmentRef());
			thisEntry.setId(entry == null ? newEntryId : entry.getId());
			mappingList.addEntry(thisEntry);
		}
		// Either way, dest's existing dictionaries are released and replaced by copies of entry's,
		// or by empty ones when entry is null.
		linkMapping(entry, thisEntry, true); // merge path dictionary
		linkMapping(entry, thisEntry, false); // merge values
	}

	/**
	 * Give dest a new path or value NameBase mapping, releasing the one it had.
	 * If src is given, its mapping is copied into the new one.
	 * 
	 * @param src
	 *            copy mappings from this object, may be null.
	 * @param dest
	 *            copy mappings to this object (destroying existing reference in this).
	 * @param path
	 *            Path mapping, if true; value mapping otherwise.
	 */
	private static void linkMapping(MappingEntry src, MappingEntry dest, boolean path)
	{
		Namebase newMapping = Namebase.createNamebase(dest, true, false);

		Namebase oldMapping;
		if (path)
		{
			// The first ref holds the path dictionary and the second the value dictionary.
			// CachedEntry relies on the same split.
			oldMapping = dest.getFirstRef();
			dest.setFirstRef(newMapping);
		}
		else
		{
			oldMapping = dest.getSecondRef();
			dest.setSecondRef(newMapping);
		}

		// Null for an entry that was just created.
		if (oldMapping != null)
			oldMapping.deleteNamebase();

		if (src != null)
			newMapping.copyContentsFrom(path ? src.getFirstRef() : src.getSecondRef());
	}

	/**
	 * Delete the mapping
	 */
	public void delete()
	{
		this.mapRef.delete();
	}

	/*
	 * References the session that holds the compression mapping
	 */
	public Session getSession()
	{
		return this.mapRef.getSession();
	}

	/*
	 * Get all pages that make up the compression mapping
	 */
	public List<Long> getAllPages()
	{
		List<Long> result = Lists.newArrayList();
		result.addAll(this.mapRef.getAllOwnerPages());
		for (MappingEntry ent : this.mapRef.entryIterator())
			result.addAll(ent.getAllPages());
		return result;
	}

	/**
	 * Translate field names and values to int codes, encoded as bytes. Fields that are complex (flag set in flagMap) are re-inserted
	 * as a collection of byte arrays to enable the later retrieval of multiple values with the same name under the same node
	 * 
	 * @param fieldMap
	 *            The decoded field mapping
	 * @param flagMap
	 *            Map of field name to true if the values of that field are to be encoded as well.
	 * @return A map from every encoded field name to its values.
	 */
	public Map<byte[], Collection<?>> encodeFields(Map<String, Collection<String>> fieldMap, Map<String, Boolean> flagMap)
	{
		Map<byte[], Collection<?>> packedFields = Maps.newHashMap();

		// Encoding always uses the default entry, so codes are only valid when decoded against
		// that entry.
		CachedEntry cached = findEntry(null);
		Namebase path2code = cached.getPathMapping();
		Namebase value2code = cached.getValueMapping();

		// for all values in a field
		for (Map.Entry<String, Collection<String>> entry : fieldMap.entrySet())
		{
			String pathValue = entry.getKey();
			// Unknown paths get a new code, so encoding grows the dictionary.
			int pathCode = path2code.getOrSet(pathValue);

			Collection<byte[]> values = Lists.newArrayList();
			// retrieve isComplexType flag for current field
			Boolean isComplexType = flagMap.get(pathValue);

			// byte[] keys hash by identity, so this map can only be iterated, not looked up by
			// content.
			byte[] codeBytes = int2bytes(pathCode);
			// add bytes per field
			if (isComplexType != null && isComplexType)
			{
				// create encoded bytes of field value
				if (entry.getValue() != null)
					// loop over all values of the field name
					for (String value : entry.getValue())
					{
						// A null value keeps a null slot, so value positions stay aligned.
						if (value != null)
						{
							int valueCode = value2code.getOrSet(value);
							byte[] returnBytes = int2bytes(valueCode);
							values.add(returnBytes);
						}
						else
							values.add(null);
					}
				// A complex field whose values are null gets an empty list. A plain field keeps
				// its original collection, which may be null.
				packedFields.put(codeBytes, values);
			}
			else
				packedFields.put(codeBytes, entry.getValue());

		}

		return packedFields;
	}

	/**
	 * Return the path for the encoded code.
	 */
	public String decodePath(byte[] encoded, UUID styleUUID)
	{
		return decode(encoded, styleUUID, true);
	}

	/**
	 * Return the value for the encoded code.
	 */
	public String decodeValue(byte[] encoded, UUID styleUUID)
	{
		return decode(encoded, styleUUID, false);
	}

	private String decode(byte[] encoded, UUID styleUUID, boolean path)
	{
		// decode the bytes to a code
		int code = bytes2int(encoded);
		// find the mapping
		CachedEntry cached = findEntry(styleUUID);
		// get the correct dictionary, path or value
		Namebase map = path ? cached.getPathMapping() : cached.getValueMapping();
		// return the decoded value
		return map.get(code);
	}

	/**
	 * 
	 * Encode an integer to a byte array, most significant byte first, without leading unused bytes.
	 */
	private byte[] int2bytes(int val)
	{
		// The do-while makes 0 encode as one byte {0}. The unsigned shift makes negative values
		// end after 4 bytes.
		int nextCode = val;
		byte[] nextCodeBytes = new byte[4];
		int index = 4;
		do
		{
			index--;
			// fill from the end, least significant byte first
			nextCodeBytes[index] = (byte) (nextCode & 0xFF);
			nextCode >>>= 8;
		}
		while (nextCode != 0);
		// throw away blocks that were not used
		int rest = 4 - index;
		byte[] returnBytes = new byte[rest];
		for (int i = 1; i <= rest; i++)
			returnBytes[rest - i] = nextCodeBytes[4 - i];
		return returnBytes;
	}

	/**
	 * Decode a byte array to an int. It is not tested to be legal.
	 * Assumes most significant byte first.
	 * 
	 * @param encoded
	 *            Bytes to decode
	 * @return The integer value
	 */
	public static int bytes2int(byte[] encoded)
	{
		int decoded = 0;
		int length = encoded.length;
		for (int i = 1; i <= length; i++)
		{
			int shift = (length - i) * 8;
			// The & 0xFF stops sign extension. Example: {0x01, 0x2C} gives 256 + 44 = 300. An
			// empty array gives 0. Inputs longer than 4 bytes wrap, because int shifts are taken
			// mod 32.
			decoded += (encoded[i - 1] & 0xFF) << shift;
		}
		return decoded;
	}

	/**
	 * Verify the mapping list, reporting to pw.
	 */
	public boolean checkConsistency(ReportPrinter pw)
	{
		return this.mapRef.verify(pw);
	}

	public void addAllReferences(Set<Long> referencedPages, Collection<StoredObject> objects)
	{
		StoredObject.addReference(referencedPages, objects, this.mapRef);
		this.mapRef.addAllReferences(referencedPages, objects);
		for (MappingEntry entry : this.mapRef.entryIterator())
		{
			StoredObject.addReference(referencedPages, objects, entry);
			entry.addAllReferences(referencedPages, objects);
		}
	}

	/**
	 * Returns true if the header format of the mapping list is at least 1.
	 */
	public boolean isShared()
	{
		// createMapping writes format 1, so mappings made through it report true.
		return this.mapRef.readHeaderIntChecked() >= 1;
	}

	/**
	 * Set the format of this mapping
	 */
	public void setFormat(int format)
	{
		this.mapRef.setHeaderInt(format);
	}

	/**
	 * The dictionary refs are read once from the entry and reused afterwards.
	 */
	private static final class CachedEntry
	{

		private final MappingEntry entry;
		private Namebase pathMapping;
		private Namebase valueMapping;

		/**
		 * Constructor
		 */
		private CachedEntry(MappingEntry ent)
		{
			this.entry = ent;
		}

		/**
		 * Get the NameBase with all value content mapping on the int code
		 */
		private Namebase getValueMapping()
		{
			if (this.valueMapping == null)
				this.valueMapping = this.entry.getSecondRef();
			return this.valueMapping;
		}

		/**
		 * Get the NameBase with all path mapping on the int code
		 */
		private Namebase getPathMapping()
		{
			if (this.pathMapping == null)
				this.pathMapping = this.entry.getFirstRef();
			return this.pathMapping;
		}
	}

	/**
	 * The persistent list of mapping entries
	 */
	private final MappingList mapRef;
	/**
	 * HashMap allows the null key used for the default entry.
	 */
	private final Map<UUID, CachedEntry> entries = Maps.newHashMap();
}
