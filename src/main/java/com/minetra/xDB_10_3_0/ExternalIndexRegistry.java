/*
 * Keeps a name-keyed catalogue of external indexes in one concurrent index. Each stored key
 * encodes five fields (name, segment id, root segment, usable flag, owner id), and the index node
 * id is kept as the entry's value. Reads go through loadSearchKeys, which scans every entry and
 * rebuilds a search key: the encoded fields, one spare byte, then the 8-byte node id. That search
 * key is then decoded back into an ExternalIndexEntry or read for its node id. Writes go through
 * buildSearchKey in the same layout, so the two must stay in step.
 */
package com.minetra.xDB_10_3_0;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ConcurrentIndex;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.IndexBase;
import com.minetra.core.index.IndexCursor2;
import com.minetra.core.index.MinetraIndex;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;
import com.minetra.kernel.AbstractIndex;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.ConcurrentKeyIterator;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.lucene.executor.MinetraExternalIndexInfoImpl;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of the external indexes, kept in a concurrent index whose keys hold the index name,
 * segment id, root segment, usability and owner of each index, with the index node id as value.
 */
public final class ExternalIndexRegistry
{
  /** the session that can be used to access concurrentIndex */
  private final Session session;
  /** the root page of this index */
  private final long rootPage;
  /**
   * Opened from rootPage and shared by every read and write.
   */
  private final AbstractIndex concurrentIndex;

  public static long createRootIndex(final SegmentBase segment)
  {
    Session session = segment.getSession();
    // the value is stored as a long, which has a length of 8 bytes
    final long rootpage = session.createConcurrentIndex(segment, 8, 16, false);
    return rootpage;
  }

  public static ExternalIndexRegistry open(final Session session, final long rootpage)
  {
    // A root page of 0 means no registry exists, so callers get null and must check for it.
    if (rootpage == 0)
      return null;
    else
      return new ExternalIndexRegistry(session, rootpage);
  }

  private ExternalIndexRegistry(final Session session, final long rootpage)
  {
    this.concurrentIndex = session.getConcurrentIndex(rootpage, false);
    this.session = session;
    this.rootPage = rootpage;
  }

  public boolean scanLiList(ReportPrinter pw, Set<Integer> acceptedNodeTypes)
  {
    return concurrentIndex.scan(acceptedNodeTypes, pw, "liList", 0, false, false);
  }

  public void insertIndex(String name, long nodeid, String segmentId, String rootSegment, long ownerid)
  {
    // New indexes are always recorded as usable; the node id is carried in the key's trailing 8
    // bytes.
    byte[] searchKey = buildSearchKey(name, true, segmentId, rootSegment, ownerid, nodeid);
    concurrentIndex.insertKey(searchKey);

  }

  public void removeIndex(String name)
  {
    // Scans the whole registry to find the stored key for this name; an unknown name trips the
    // assert, or leaves searchKey null when assertions are off.
    Map<String, byte[]> keys = loadSearchKeys();
    byte[] searchKey = keys.get(name);
    assert searchKey != null;
    concurrentIndex.containsKey(searchKey);
  }

  public List<Long> getIndexNodeIds()
  {
    List<Long> result = Lists.newArrayList();
    for (Map.Entry<String, byte[]> mapEntry : loadSearchKeys().entrySet())
    {
      byte[] key = mapEntry.getValue();
      // Search keys are encoded fields plus 9 bytes, so subtracting 9 gives the field length; the
      // node id starts one byte after it. For example, a 49-byte key has 40 field bytes and the id
      // at offsets 41 to 48.
      int pureKkeyLength = key.length - 9;
      long value = Page.readLong(key, pureKkeyLength + 1);
      result.add(value);
    }
    return result;
  }

  public boolean hasIndex(String indexName)
  {
    // Linear search over every decoded entry, each of which comes from a full scan of the
    // registry.
    for (ExternalIndexEntry info : listInfos())
    {
      if (info.getIndexName().equals(indexName))
        return true;
    }
    return false;
  }

  public void setUsable(String liName, boolean usable)
  {
    byte[] searchKey = loadSearchKeys().get(liName);
    assert searchKey != null;
    concurrentIndex.containsKey(searchKey);
    // The key is rebuilt from its decoded fields with only the usable flag changed, keeping
    // segment, root segment, owner and node id.
    int keyLength = searchKey.length - 9;
    List<Object> list = ExternalIndexInfoRecord.decodeKey(searchKey, 0, keyLength, getKeyTypes(), session);
    ExternalIndexEntry info = new ExternalIndexEntry(list);
    long value = Page.readLong(searchKey, keyLength + 1);
    byte[] newSearchKey = buildSearchKey(liName, usable, info.getSegmentId(), info.getRootSegment(), info.getOwnerId(), value);
    concurrentIndex.insertKey(newSearchKey);
  }

  public String getRootSegment2(final String liName)
  {
    // Throws NullPointerException for an unknown name when assertions are disabled, because
    // findInfo then reads the length of a null key.
    return findInfo(liName).getRootSegment();
  }

  public Collection<IndexContext> getIndexes()
  {
    List<IndexContext> indexes = Lists.newArrayList();
    for (Long indexNodeid : getIndexNodeIds())
    {
      // Node ids pack a page id and a slot into one long; both are split out to load the index
      // node.
      final long pageid = StoredObject.getPageidFromPS(indexNodeid);
      final int slot = StoredObject.getSlotFromPS(indexNodeid);
      final Page page = session.getPage(pageid);
      MinetraIndex minetraIndex = MinetraIndex.load2(page, slot);
      // Throws ClassCastException if a registered node does not hold an external index.
      ExternalIndex luceneIndex = (ExternalIndex)minetraIndex.getIndexBase();
      indexes.add(luceneIndex.getInfoRecord());
    }
    return indexes;
  }

  public List<MinetraExternalIndexInfoIf> getUnusableIndexInfos()
  {
    List<MinetraExternalIndexInfoIf> result = Lists.newArrayList();
    for (ExternalIndexEntry info : listInfos())
    {
      // Only entries whose stored flag is 0 are reported; the database name comes from the current
      // session.
      if (!info.isUsable())
      {
        String dbName = session.getDatabase().getName();
        result.add(new MinetraExternalIndexInfoImpl(info.getIndexName(), dbName, info.getSegmentId(), info.getOwnerId()));
      }
    }
    return result;
  }

  private byte[] buildSearchKey(final String indexName, boolean isUsable, final String segmentId, final String rootSegment, final long ownerid, long value)
  {
    List<Pair<Object, Short>> list = Lists.newArrayList();
    list.add(new Pair<Object, Short>(indexName, (short)0));
    list.add(new Pair<Object, Short>(segmentId, (short)0));
    list.add(new Pair<Object, Short>(rootSegment, (short)0));
    list.add(new Pair<Object, Short>((isUsable ? 1 : 0), (short)1));
    list.add(new Pair<Object, Short>(ownerid, (short)2));
    int keylen = ExternalIndexInfoRecord.computeKeyLength(list);
    // Adds 1 spare byte after the encoded fields plus 8 bytes for the long value, matching the
    // length minus 9 used by the readers.
    int total = keylen + 8 + 1;
    int keyMaxLength = ConcurrentIndex.computeMaxLength(session.getPageSize());
    // The full length, value included, is checked against the maximum key length derived from the
    // session's page size before the array is allocated.
    IndexBase.checkKeySizeInternal(total, list, keyMaxLength);
    byte[] searchKey = new byte[total];
    ExternalIndexInfoRecord.encodeKey(searchKey, 0, list);
    Page.writeLong(searchKey, keylen + 1, value);
    return searchKey;
  }

  private Map<String, byte[]> loadSearchKeys()
  {
    // The null bounds make this a scan over every key in the index.
    final ConcurrentKeyIterator iter = concurrentIndex.getKeyIterator(null, null, false, false, false, false, false);
    Map<String, byte[]> map = Maps.newHashMap();
    while (iter.hasNext())
    {
      final byte[] key = iter.next();
      IndexCursor2 values = iter.currentValues();
      // Keys without a value are skipped, so they never appear by name.
      if (values != null && values.hasValue())
      {
        long value = values.getValue();
        // Stored keys hold only the encoded fields, so the whole key length is decoded, unlike
        // search keys, which carry 9 extra bytes.
        List<Object> list = ExternalIndexInfoRecord.decodeKey(key, 0, key.length, getKeyTypes(), session);
        ExternalIndexEntry info = new ExternalIndexEntry(list);
        byte[] searchKey = buildSearchKey(info.getIndexName(), info.isUsable(), info.getSegmentId(), info.getRootSegment(), info.getOwnerId(), value);
        // Names must be unique; a second stored key with the same name raises error 2 instead of
        // silently replacing the first.
        if (map.put(info.getIndexName(), searchKey) != null)
          throw new MinetraException(2, "index with name: " + info.getIndexName()
              + " already exists");
      }
    }
    return map;
  }

  private ExternalIndexEntry findInfo(String liName)
  {
    byte[] searchKey = loadSearchKeys().get(liName);
    assert searchKey != null;
    int keyLength = searchKey.length - 9;
    List<Object> list = ExternalIndexInfoRecord.decodeKey(searchKey, 0, keyLength, getKeyTypes(), session);
    return new ExternalIndexEntry(list);
  }

  public List<ExternalIndexEntry> listInfos()
  {
    List<ExternalIndexEntry> result = Lists.newArrayList();
    for (byte[] searchKey : loadSearchKeys().values())
    {
      int keyLength = searchKey.length - 9;
      List<Object> list = ExternalIndexInfoRecord.decodeKey(searchKey, 0, keyLength, getKeyTypes(), session);
      result.add(new ExternalIndexEntry(list));
    }
    return result;
  }

  /**
   * Order and type codes must match buildSearchKey; the entry casts show that 0 decodes to String,
   * 1 to Integer and 2 to Long.
   */
  private List<Short> getKeyTypes()
  {
    List<Short> list = Lists.newArrayList();
    list.add((short)0); // name
    list.add((short)0); // segment id
    list.add((short)0); // rootSegment
    list.add((short)1); // isUsable
    list.add((short)2); // ownerid
    return list;
  }

  /**
   * Positional view over a decoded key; the list indexes follow getKeyTypes order.
   */
  public static class ExternalIndexEntry
  {
    private final List<Object> list;

    ExternalIndexEntry(List<Object> list_)
    {
      this.list = list_;
    }

    String getIndexName()
    {
      return (String)list.get(0);
    }

    String getSegmentId()
    {
      return (String)list.get(1);
    }

    String getRootSegment()
    {
      return (String)list.get(2);
    }

    boolean isUsable()
    {
      Integer isUsableVal = (Integer)list.get(3);
      // Any non-zero stored value counts as usable; buildSearchKey itself only writes 1 or 0.
      return !isUsableVal.equals(0);
    }

    long getOwnerId()
    {
      return (Long)list.get(4);
    }
  }

  public long size2()
  {
    // Counts the pages used by the concurrent index, not the number of registered indexes.
    return concurrentIndex.getPageList().size();
  }

  public AbstractIndex getConcurrentIndex()
  {
    return concurrentIndex;
  }
}
