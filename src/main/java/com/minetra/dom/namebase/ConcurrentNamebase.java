/*
 * Resolves names to integer codes and codes to names for a persistent namebase. Each lookup first
 * tries a cache shared through the server's NamebaseCache, keyed by the root page and creation
 * LSN, and on a miss asks the session's NameTable and copies the answer into that cache. Per
 * session it records names confirmed absent and namebases where adding failed, so later misses
 * skip repeated attempts. Serialization writes every name in code order, and deserialization
 * creates new storage and re-adds the names in that order, expecting each to get its old code.
 */
package com.minetra.dom.namebase;

import com.google.common.collect.Sets;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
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

public class ConcurrentNamebase extends ConcurrentNamebaseStore {
    /**
     * -1 means not read yet; both fields are filled once from the record without an authority
     * check and reused afterwards.
     */
    private long rootpageCached = -1;
    private long creationLSNCached = -1;
    /**
     * Per session, the names confirmed absent from each cached namebase; the map created below is
     * a WeakHashMap, so its keys do not keep a cache entry reachable.
     */
    private static final SessionLocal<Map<CachedNamebase, Set<String>>> UNDEFINED_NAMES = SessionLocal.newSessionLocal();
    /**
     * Per session, the cached namebases for which an adding lookup returned -2.
     */
    private static final SessionLocal<Set<CachedNamebase>> UNWRITABLE_NAMEBASES = SessionLocal.newSessionLocal();

    ConcurrentNamebase(Page page, int slot) {
        super(page, slot);
    }

    /**
     * The session allocates the namebase storage; result[0] is stored as the root page and
     * result[1] as the creation LSN, with the flag argument false.
     */
    static ConcurrentNamebase createConcurrentNamebase(StoredObject owner) {
        Session session = owner.getSession();
        SegmentBase segment = owner.getSegmentRef();
        long[] result = session.createConcurrentNamebase(segment);
        return ConcurrentNamebase.createConcurrentNamebase(owner, false, result[0], result[1]);
    }

    @Override
    public DomLibraryChild getOwnerLibraryChild() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        // A compression-mapping namebase is owned by a mapping entry, which is no library child.
        if (getOwnerType(page.getDataReadOnly()) == OWNERTYPE_LICOMPRESSIONMAPPINGENTRY) {
            return null;
        }
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }

    @Override
    public long getOwnerPageid() {
        return getRootpageCached();
    }

    private NameTable getConcurrentNamebase() {
        return getSession().getConcurrentNamebase(getRootpageCached());
    }

    private CachedNamebase getCachedNamebase() {
        NamebaseCache namebaseCache = getSession().getServer().getNamebaseCache();
        return namebaseCache.get(getRootpageCached(), getCreationLSNCached());
    }

    private long getRootpageCached()
    {
        if (rootpageCached == -1)
        {
            rootpageCached = getRootpageUnprotected();
        }
        return rootpageCached;
    }

    private long getCreationLSNCached()
    {
        if (creationLSNCached == -1)
        {
            creationLSNCached = getCreationLSNUnprotected();
        }
        return creationLSNCached;
    }

    @Override
    int getOrMaybeSet(String name, boolean assignWhenMissing) {
        if (name == null) {
            return -1;
        }

        // The cache reports -2 for a name it has not seen; any other value is a code that needs no
        // further lookup.
        CachedNamebase cachedNamebase = getCachedNamebase();
        int code = cachedNamebase.getCodeForName(name);
        if (code == -2) { // name was not in the cache.
            return getOrMaybeSetUncached(name, assignWhenMissing, cachedNamebase);
        } else {
            return code;
        }
    }

    /**
     * Tries an adding lookup when asked to assign, or when the session is not read-only and this
     * namebase is not yet known as unwritable; if it returns -2, assigning callers get an
     * exception while the others record the namebase as unwritable and fall through to a plain
     * lookup.
     */
    private int getOrMaybeSetUncached(String name, boolean assignWhenMissing, CachedNamebase cachedNamebase) {
        if (assignWhenMissing || namebaseIsWritable(cachedNamebase)) {
            int code = getConcurrentNamebase().lookup(name, true);
            if (code != -2) {
                cachedNamebase.setCodeForName(name, code);
                return code;
            } else { // code == -2 -> apparently namebase was not writable
                if (assignWhenMissing)
                {
                    throw new MinetraException(MinetraException.SEGMENT_READONLY, "Attempt to add namebase entry to readonly segment");
                }
                rememberNamebaseNotWritable(cachedNamebase);
            }
        }

        // can't create a new namebase entry for name:
        // if name is not in the namebase, we can't create/add it not in a write
        // transaction, and hence can't create/add it to the namebase.
        // have to check if name is in the namebase at all, or if this is a negative result. this can only be done by
        // EXAMINING the namebase for it.

        Session session = getSession();

        // check undefined names
        {
            Map<CachedNamebase, Set<String>> undefinedNamesMap = UNDEFINED_NAMES.get(session);
            Set<String> undefinedNames;
            if (undefinedNamesMap == null) {
                undefinedNames = null;
            } else {
                undefinedNames = undefinedNamesMap.get(cachedNamebase);
                // A name already confirmed absent in this session returns -2 without touching the
                // namebase.
                if (undefinedNames != null && undefinedNames.contains(name)) {
                    return -2;
                }
            }

            // examine namebase
            int code = getConcurrentNamebase().lookup(name, false);
            // The absence is recorded, creating the session map and the per-namebase set on first
            // use, so the next miss for this name returns early.
            if (code == -2) {
                // nope, name is not defined
                // remember this fact
                if (undefinedNames == null) {
                    if (undefinedNamesMap == null) {
                        undefinedNamesMap = new WeakHashMap<>();
                        UNDEFINED_NAMES.set(session, undefinedNamesMap);
                    }
                    undefinedNames = Sets.newHashSet();
                    undefinedNamesMap.put(cachedNamebase, undefinedNames);
                }
                undefinedNames.add(name);
            } else {
                cachedNamebase.setCodeForName(name, code);
            }
            // Returns the found code, or -2 when the name is not defined.
            return code;
        }
    }

    private void rememberNamebaseNotWritable(CachedNamebase cachedNamebase) {
        Session session = getSession();
        Set<CachedNamebase> unwritableNamebases = UNWRITABLE_NAMEBASES.get(session);
        if (unwritableNamebases == null) {
            unwritableNamebases = Sets.newHashSet();
            UNWRITABLE_NAMEBASES.set(session, unwritableNamebases);
        }
        unwritableNamebases.add(cachedNamebase);
    }

    /**
     * A read-only session or an earlier failed add makes the namebase count as unwritable for the
     * rest of the session.
     */
    private boolean namebaseIsWritable(CachedNamebase cachedNamebase) {
        Session session = getSession();
        // check readonly session
        if (session.getReadOnlyMode()) {
            return false;
        }
        // is namebase registered as unwritable in this session?
        Set<CachedNamebase> unwritableNamebases = UNWRITABLE_NAMEBASES.get(session);
        if (unwritableNamebases == null) {
            return true;
        } else {
            return !unwritableNamebases.contains(cachedNamebase);
        }
    }

    @Override
    public String get(int code) {
        // -1 is the code getOrMaybeSet gives a null name, so it maps back to null.
        if (code == -1) {
            return null;
        }

        CachedNamebase cachedNamebase = getCachedNamebase();
        String name = cachedNamebase.getNameForCode(code);
        if (name != null) {
            return name;
        }
        // On a cache miss the name comes from the session's namebase and is stored in the cache
        // for later calls in either direction.
        name = getConcurrentNamebase().get(code);
        cachedNamebase.setCodeForName(name, code);
        return name;
    }

    @Override
    public void deleteNamebase() {
        // The owner is locked before any page is released, and the persistent record is deleted
        // only after its pages are freed.
        lockOwner(1);
        getConcurrentNamebase().releaseAllPages();

        deletePersistentObject();
    }

    @Override
    public void markNamebasePagesList(BasicPagesList dbPagesList) {
        getConcurrentNamebase().addPagesToList(dbPagesList, getOwnerName(), getSession());
    }

    @Override
    public List<Long> getAllPages() {
        return getConcurrentNamebase().getPageIds();
    }

    @Override
    public boolean checkNamebaseOwnerPagesOwner(ReportPrinter pw) {
        return getConcurrentNamebase().checkPagesOwner(pw, getOwnerName());
    }

    @Override
    public int getStoragePages() {
        return getConcurrentNamebase().getStoragePages();
    }

    @Override
    public int getNumEntries() {
        return getConcurrentNamebase().getNumEntries();
    }

    @Override
    public List<Integer> getMappingIds() {
        return getConcurrentNamebase().getMappingIds();
    }

    @Override
    public int getCapacity() {
        // Capacity is reported as the current number of entries.
        return getNumEntries();
    }


    //===================================================================================================
    // Data

    @Override
    public void serializePostProcess(DataStreamWriter serializer) throws IOException {
        // Writes the count and then each name for codes 0 up to count minus one, so the codes must
        // run without gaps; a count of 0 writes nothing after it.
        int capacity = getNumEntries();
        serializer.writeInt(capacity);
        for (int i = 0; i!= capacity; i++) {
            String name = get(i);
            serializer.writeString(name);
        }
    }

    @Override
    public void deserializePostProcess(Deserializer deserializer) throws IOException {
        Session session = deserializer.getSession();
        SegmentBase segment = getSegmentRef();
        // The stream carries no storage, so fresh storage is created and its root page and LSN
        // overwrite the values in the record.
        long[] result = session.createConcurrentNamebase(segment);
        setRootpageUnprotected(result[0]);
        setCreationLSNUnprotected(result[1]);

        int capacity = deserializer.readInt();
        // Names are re-added in stream order; the assert checks that the new namebase gives the
        // i-th name code i, matching the codes that were serialized.
        for (int i = 0; i != capacity; i++) {
            String name = deserializer.readString();
            int code = getOrSet(name);
            assert (code == i);
        }
    }

    /**
     * Writes only into the shared cache, not into the session's namebase; -1 and a code that
     * already has a cached name are rejected.
     */
    public void setCodeAndName(int code, String name) {
        if (code == -1) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "code should not be null");
        }
        CachedNamebase cachedNamebase = getCachedNamebase();
        String nameInternal = cachedNamebase.getNameForCode(code);
        if (nameInternal != null) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "name should not be in the database: " + name);
        }
        cachedNamebase.setCodeForName(name, code);
    }
}
