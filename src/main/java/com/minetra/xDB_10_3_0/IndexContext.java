/*
 * Holds the storage locations and names of one external index and opens its parts on demand
 * through a Session it is given. The long fields are packed page/slot ids or root pages, so every
 * open call goes back to storage. writeTo and readFrom carry all fields in one fixed order and
 * must change together. The segment state can be set by the caller; otherwise getState2 reads it
 * from the configuration segment.
 */
package com.minetra.xDB_10_3_0;

import com.google.common.collect.Lists;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraScoreCustomizerIf;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.NodeConnection;
import com.minetra.kernel.Session;
import com.minetra.lucene.store.BlackListStore;
import com.minetra.lucene.store.CompressionMap;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.util.DataInputWrapper;

import java.io.IOException;
import java.util.List;

/**
 * Stores metadata about an external index.
 */
public class IndexContext
{
  /**
   * Node id of the minetra index node.
   */
  private final long minetraIdxNodeId;

  /**
   * Opened through ExternalIndex.openInfoRecord each time the record is needed.
   */
  private final long indexRecordId;
  private final long blackListsId;
  private final long compressMapId;
  /**
   * Root page of the ExternalIndexRegistry; 0 makes getIndexesList return null.
   */
  private final long indexesListId;
  /**
   * Packed page and slot of the configuration document; its page id also locates the configuration
   * segment.
   */
  private final long configDocPs;
  private final String liName;
  private final String indexName;
  private final int indexOptions;
  private final String version;

  /**
   * The only mutable field; it stays null until setState is called and is not written by writeTo.
   */
  private SegmentState segmentState;

  /**
   * Constructs an IndexContext for already existing storage.
   */
  public IndexContext(final long indexRecord, final long blackLists, final long compressMap,
      final long indexesList, final long configDoc, final String liName, final String indexName,
      final long minetraIdxId, int indexOptions, String version)
  {
    // Parameter order differs from field and wire order: minetraIdxId is the eighth argument but is
    // written first by writeTo.
    this.indexRecordId = indexRecord;
    this.blackListsId = blackLists;
    this.compressMapId = compressMap;
    this.indexesListId = indexesList;
    this.configDocPs = configDoc;
    this.liName = liName;
    this.indexName = indexName;
    this.minetraIdxNodeId = minetraIdxId;
    this.indexOptions = indexOptions;
    this.version = version;
  }

  public String getLiName()
  {
    return liName;
  }

  public String getName()
  {
    return indexName;
  }

  public long getIndexRecordId()
  {
    return indexRecordId;
  }

  public long getBlackListsId()
  {
    return blackListsId;
  }

  public int getIndexOptions()
  {
    return indexOptions;
  }

  /**
   * @see ExternalIndex#openInfoRecord(Session, long)
   */
  public ExternalIndexInfoRecord getExternalIndexInfoRecord(Session session)
  {
    return ExternalIndex.openInfoRecord(session, indexRecordId);
  }

  public BlackListStore getBlackListStore(Session session)
  {
    return ExternalIndex.openCompressionMapping(session, blackListsId);
  }

  /**
   * @see CompressionMap#open(Session, long)
   */
  public CompressionMap getCompressMap(final Session session)
  {
    return CompressionMap.open(session, compressMapId);
  }

  public ExternalIndexRegistry getIndexesList(Session session)
  {
    return ExternalIndexRegistry.open(session, indexesListId);
  }

  public MinetraExternalIndexConfigurationIf getConfiguration(Session session)
  {
    DomDocument doc = getConfigDocument(session);
    // The document is loaded from its page again on each call, so configuration values are parsed
    // anew each time.
    return SubPathXmlConfiguration.fromConfigDocument(doc, this);
  }

  public DomDocument getConfigDocument(Session session)
  {
    // Splits the packed id into page id and slot to find the document node on its page.
    final long pageid = StoredObject.getPageidFromPS(configDocPs);
    final int slot = StoredObject.getSlotFromPS(configDocPs);
    final com.minetra.kernel.Page page = session.getPage(pageid);
    DomDocument doc = DomDocument.newDomDocument(page, slot);
    return doc;
  }

  public List<String> getSegmentIds(Session session)
  {
    final DomDocument doc = getConfigDocument(session);
    List<String> result = Lists.newArrayList();
    MultiPathConfigurationDocument config = session.externalIndexGetConfigurationDocument(this, doc);
    int size = config.getSegmentIds().size();
    // At least three segment ids are expected; with exactly three, the loop returns the second and
    // third.
    assert size >= 3;
    // skip the first segment
    for (int i = 1; i < size; i++)
    {
      String id = config.getSegmentIds().get(i).getSegmentId();
      result.add(id);
    }
    return result;
  }

  public long getMinetraIdxNodeId()
  {
    return minetraIdxNodeId;
  }

  public SegmentBase getConfigSegmentRef(Session session)
  {
    long pageid = StoredObject.getPageidFromPS(configDocPs);
    return session.getSegmentRef(pageid);
  }

  public SegmentBase getIndexSegmentRef(Session session)
  {
    // The node id's page id resolves the segment holding the index node, which can differ from the
    // configuration segment.
    long pageid = StoredObject.getPageidFromPS(minetraIdxNodeId);
    return session.getSegmentRef(pageid);
  }

  public MinetraScoreCustomizerIf createScoreCustomizer(Session session)
  {
    final String scoreCustomizerClassname = getConfiguration(session).getScoreCustomizer();
    // No score customizer configured gives null rather than an error.
    if (scoreCustomizerClassname == null)
    {
      return null;
    }
    MinetraScoreCustomizerIf scoreCustomizer = null;
    try
    {
      ClassLoader loader = TransactionSession.getDefaultUserClassLoader();
      // Loaded through the default user class loader and initialized, then created with its
      // no-argument constructor; a class not implementing MinetraScoreCustomizerIf fails the cast
      // with ClassCastException.
      Class<?> clazz = Class.forName(scoreCustomizerClassname, true, loader);
      scoreCustomizer = (MinetraScoreCustomizerIf)clazz.newInstance();
    }
    catch (ClassNotFoundException e)
    {
      // A missing class and an inaccessible constructor both map to error 1201, while a failed
      // instantiation maps to 1202.
      throw new MinetraException(1201, e);
    }
    catch (InstantiationException e)
    {
      throw new MinetraException(1202, e);
    }
    catch (IllegalAccessException e)
    {
      throw new MinetraException(1201, e);
    }
    return scoreCustomizer;
  }

  /**
   * @return the final merge schedule of the index configuration.
   */
  public String getFinalMergeSchedule2(Session session)
  {
    // Each call rebuilds the configuration from the stored document.
    return getConfiguration(session).getFinalMergeSchedule();
  }

  public void writeTo(final NodeConnection output) throws IOException
  {
    // Wire order is six longs, the two names, the options int and the version; readFrom reads them
    // back in exactly this sequence.
    output.writeLong(minetraIdxNodeId);
    output.writeLong(indexRecordId);
    output.writeLong(blackListsId);
    output.writeLong(compressMapId);
    output.writeLong(indexesListId);
    output.writeLong(configDocPs);
    output.writeUTF(liName);
    output.writeUTF(indexName);
    output.writeInt(indexOptions);
    output.writeUTF(version);
  }

  /**
   * @ensure result != null;
   */
  public static IndexContext readFrom(final DataInputWrapper input) throws IOException
  {
    long minetraIdxNodeid = input.readLong();
    long indexRecord = input.readLong();
    long blackLists = input.readLong();
    long compressMap = input.readLong();
    long indexesList = input.readLong();
    long configDoc = input.readLong();
    String liName = input.readUTF();
    String indexName = input.readUTF();
    int indexOptions = input.readInt();
    String version = input.readUTF();
    // The node id read first is passed as the eighth constructor argument to match the
    // constructor's parameter order.
    return new IndexContext(indexRecord, blackLists, compressMap, indexesList, configDoc, liName, indexName, minetraIdxNodeid, indexOptions, version);
  }

  public void setState(SegmentState state)
  {
    this.segmentState = state;
  }

  public SegmentState getState2(Session session)
  {
    // An explicitly set state takes precedence; otherwise the state is read from the configuration
    // document's segment on every call.
    if (segmentState != null)
    {
      return segmentState;
    }
    else
    {
      return getConfigSegmentRef(session).getState();
    }
  }

  public String getVersion()
  {
    return version;
  }

}
