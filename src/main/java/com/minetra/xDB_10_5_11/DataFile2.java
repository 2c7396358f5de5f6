/*
 * Maps names to integer codes for a segment, using a concurrent name table held by the session and
 * an in-memory DataFile cache taken from the server's namebase cache. Both are found by a namebase
 * id and a cache id that are read from storage once and then kept in fields. Lookups try the cache
 * first; on a miss they consult the concurrent table and put what it returns into the cache.
 * Session-local state records names found missing and caches whose write lookups failed, so the
 * same session does not repeat those attempts. Serialization writes the names in code order and
 * deserialization assigns them again in that order.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Sets;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.NameTable;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;
import com.minetra.util.ReportPrinter;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class DataFile2 extends AbstractNamebase
{
    /**
     * -1 means not yet read; loadNamebaseId and loadCacheId fill these on first use.
     */
    private long namebaseId = -1;
    private long cacheId = -1;

    DataFile2(Page page, int slot) {
        super(page, slot);
    }

    static DataFile2 create(StoredObject owner)
    {
        Session session = owner.getSession();
        SegmentBase segment = owner.getSegmentRef();
       //[0] namebaseId [1] cacheId
       long[] result = session.createConcurrentNamebase(segment);
       return allocateNamebase(owner, false, result[0], result[1]);
   }

    @Override
    public DomLibraryChild getRootNode() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }

    @Override
    public long getNamebaseId()
    {
        return loadNamebaseId();
    }

    private NameTable getConcurrentNamebase2()
    {
        return getSession().getConcurrentNamebase(loadNamebaseId());
    }

    private DataFile getNameCache()
    {
        NamebaseCache namebaseCache = getSession().getServer().getNamebaseCache();
        return namebaseCache.getCachedNamebase(loadNamebaseId(), loadCacheId());
    }

    private long loadNamebaseId() {
        if (namebaseId == -1)
            namebaseId = readNamebaseId();
        return namebaseId;
    }

    private long loadCacheId() {
        if (cacheId == -1)
            cacheId = readCacheId();
        return cacheId;
    }

    @Override
    int lookupCode(String name, boolean assignWhenMissingWithCheck, boolean forceNoSet)
    {
        if (name == null)
        {
           // -1 is the code for a null name, and get maps -1 back to null.
           return -1;
        }
        DataFile cachedNamebase = getNameCache();
        int code = cachedNamebase.lookupCode(name);
        // -2 is the cache's not-found result, so only a miss goes on to resolveCode.
        if (code != -2)
        {
            return code;
        }
        return resolveCode(name, assignWhenMissingWithCheck, cachedNamebase, forceNoSet);
    }

    /**
     * For each session, the names already found missing for each cached namebase, so a repeated
     * miss skips the concurrent table. Because the map is weak, an entry can go away once its
     * cache key is no longer strongly referenced.
     */
    private static final SessionLocal<Map<DataFile, Set<String>>> undefinedNamesHolder = SessionLocal.newSessionLocal();

    /**
     * For each session, the cached namebases whose write lookup returned -2; isWritable reports
     * these as not writable.
     */
    private static final SessionLocal<Set<DataFile>> unwritableHolder = SessionLocal.newSessionLocal();

    private int resolveCode(String name,
                          boolean assignWhenMissingWithCheck,
                          DataFile cachedNamebase, boolean forceNoSet)
    {
        // A write lookup is tried when the caller demands one or the session may write to this
        // cache, unless forceNoSet rules writing out.
        if (!forceNoSet && (assignWhenMissingWithCheck || isWritable(cachedNamebase)))
        {
            int code = getConcurrentNamebase2().lookup(name, true);
            if (code != -2)
            {
                cachedNamebase.addName(name, code);
                return code;
            }
            else
            {
                // If the caller demanded the write, a failed assignment is an error; otherwise the
                // cache is marked unwritable and the name is then looked up as a read.
                if (assignWhenMissingWithCheck)
                    throw new MinetraException(9112, "Attempt to add namebase entry to readonly segment");

                // set cache entry as unwritable to this session in session local store
                markUnwritable(cachedNamebase);

                // process as read only after failed write attempt
            }
        }
        Session session = getSession();
        Map<DataFile, Set<String>> undefinedNamesMap = undefinedNamesHolder.getValue(session);
        Set<String> undefinedNames;
        if (undefinedNamesMap == null)
        {
            undefinedNames = null;
        }
        else
        {
            undefinedNames = undefinedNamesMap.get(cachedNamebase);
            // A name found missing earlier in this session returns -2 at once, without asking the
            // concurrent table.
            if (undefinedNames != null && undefinedNames.contains(name))
            {
                // we know it is undefined in read mode
                return -2;
            }
        }
        // On this read path a -2 result is recorded as missing for this session, and any other
        // code is added to the cache.
        int code = getConcurrentNamebase2().lookup(name, false);
        if (code == -2)
        {
            if (undefinedNames == null)
            {
                if (undefinedNamesMap == null)
                {
                    // create the map only when a name is first found undefined
                    undefinedNamesMap = new WeakHashMap<>();
                    undefinedNamesHolder.setValue(session, undefinedNamesMap);
                }
                undefinedNames = Sets.newHashSet();
                undefinedNamesMap.put(cachedNamebase, undefinedNames);
            }
            undefinedNames.add(name);
        }
        else
        {
            cachedNamebase.addName(name, code);
        }
        return code;
    }

    private void markUnwritable(DataFile cachedNamebase)
    {
        Session session = getSession();
        Set<DataFile> unwritableNamebases = unwritableHolder.getValue(session);
        if (unwritableNamebases == null)
        {
            // create the set only when first needed
            unwritableNamebases = Sets.newHashSet();
            unwritableHolder.setValue(session, unwritableNamebases);
        }
        unwritableNamebases.add(cachedNamebase);
    }

    private boolean isWritable(DataFile cachedNamebase)
    {
        Session session = getSession();
        // A read-only session never attempts a write lookup, whatever the unwritable set holds.
        if (session.getReadOnlyMode())
            return false;       // report as not writable for read only mode

        // when in writable mode
        Set<DataFile> unwritableNamebases = unwritableHolder.getValue(session);
        if (unwritableNamebases == null)
        {
            return true;
        }
        return !unwritableNamebases.contains(cachedNamebase);
    }

    @Override
    public String get(int code)
    {
        if (code==-1)
        {
           return null;
        }
        DataFile cachedNamebase = getNameCache();
        String name = cachedNamebase.getName(code);
        // A cache miss is filled from the concurrent table and stored in the cache, so the next
        // get for this code is answered from memory.
        if (name == null)
        {
            name = getConcurrentNamebase2().get(code);
            cachedNamebase.addName(name, code);
        }
        return name;
    }
    @Override
    public void destroy()
    {
        lockOwner(1);
        // destroy child pages of the owner
        getConcurrentNamebase2().flushPages();
        // destroy owner object
        deletePersistentObject();
    }
    @Override
    public void collectPages(BasicPagesList dbPagesList)
    {
        getConcurrentNamebase2().addPagesToList(dbPagesList, getOwnerSegment(), getSession());
    }

    @Override
    public List<Long> getPageIds()
    {
        return getConcurrentNamebase2().getPageIds();
    }
    @Override
    public boolean readFrom(ReportPrinter pw)
    {
        return getConcurrentNamebase2().checkNames(pw, getOwnerSegment());
    }

    @Override
    public int getUsedSize()
    {
        return getConcurrentNamebase2().getCapacity();
    }

    @Override
    public int getNumEntries()
    {
        return getConcurrentNamebase2().getNumEntries();
    }
    @Override
    public List<Integer> getPageCodes()
    {
        return getConcurrentNamebase2().getKeyTypes();
    }
    @Override
    public int getCapacity()
    {
        // Reports the entry count, unlike getUsedSize, which returns the concurrent table's
        // capacity.
        return getNumEntries();
    }

    @Override
    public void serializePostProcess(DataStreamWriter serializer) throws IOException
    {
        // Writes the count, then each name for codes 0 to count - 1 in order;
        // deserializePostProcess reads them back in the same order.
        int capacity = getNumEntries();
        serializer.writeInt(capacity);
        for (int i = 0; i != capacity; ++i)
        {
            String name = get(i);
            serializer.writeString(name);
        }
    }

    @Override
    public void deserializePostProcess(Deserializer deserializer) throws IOException
    {
            Session session = deserializer.getSession();
            SegmentBase segment = getSegmentRef();
            //[0] namebaseId [1] cacheId
       long[] result = session.createConcurrentNamebase(segment);
       // A new namebase and cache are created and their ids stored before any name is read back.
       setNamebaseId(result[0]);
       setCacheId(result[1]);
       int capacity = deserializer.readInt();
        for (int i = 0; i != capacity; ++i)
        {
            String name = deserializer.readString();
            int code = assignCode(name);
            // Names must receive codes in the order they were serialized (the third name read must
            // get code 2), which keeps every code unchanged across the round trip.
            assert code == i;
        }
    }

    public void putName(int code, String name)
    {
        // -1 is rejected because it is the code that stands for a null name.
        if (code == -1)
        {
           throw new MinetraException(2, "code should not be null");
        }
        DataFile cachedNamebase = getNameCache();
        String nameInternal = cachedNamebase.getName(code);
        // Only a code with no name in the cache may be set; the check looks only at the cache, not
        // at the concurrent table.
        if (nameInternal != null)
        {
            throw new MinetraException(2, "name should not be in the database: " + name);
        }
        cachedNamebase.addName(name, code);
    }
}
