package com.minetra.lucene.upgrade;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.MinetraMultiPathIndex;
import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.FederationUtil;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.lucene.LIList;
import com.minetra.lucene.LuceneProperties;
import com.minetra.lucene.executor.LuceneFileIndexEntry;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.store.ExternalIndexBlackLists;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.store.LICompressionMapping;
import com.minetra.lucene.store.LICompressionMappingEntry;
import com.minetra.lucene.upgrade.configuration.schema.BlacklistNameList;
import com.minetra.lucene.upgrade.configuration.schema.IndexType;
import com.minetra.lucene.upgrade.configuration.schema.LuceneIndex;
import com.minetra.lucene.upgrade.configuration.schema.LuceneIndexList;
import com.minetra.lucene.upgrade.configuration.schema.ObjectFactory;
import com.minetra.lucene.upgrade.configuration.schema.PluginType;
import com.minetra.lucene.util.MessageHelper;
import com.minetra.plugin.lucene.externalindex.BlackList;
import com.minetra.util.Pair;
import com.minetra.util.SimpleDelete;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Upgrades Lucene indexes stored in the old file based format to the segmentized format.
 */
public final class LIUpgrade
{
    private static final Logger LOGGER = Loggers.getCoreLogger();

    private LIUpgrade()
    { }

    /**
     * Upgrade LIIndex from old versions form indexes under directory which is specified in bootstrap file
     * @param dbBootstrapFilename - db bootstrap file which contains information about Lucene indexes
     * @param server - server
     * @param existingSession - session to use, null means a new session is created per index
     * @param segmentIds - Collection of segments ids where we search for index, null means search everywhere
     * @param forceCreateOnPrimary - true if the indexes are created on the primary node even if
     *                               their segments are not bound to it
     * @return
     * the collected segment list updates, or null if there are none
     */
    public static Multimap<String, Pair<String, String>> upgradeLuceneIndexes(final String dbBootstrapFilename,
                                                                             final LocalServer server,
                                                                             final TransactionSession existingSession,
                                                                             final Collection<String> segmentIds,
                                                                             final boolean forceCreateOnPrimary)
    {
        // Forcing creation on the primary is allowed only on the primary node while it is
        // upgrading Lucene indexes.
        assert !forceCreateOnPrimary ||
            (forceCreateOnPrimary && server.isPrimary() && server.isUpgradingLI());
        final File liBootstrap = getLuceneBootstrapFile(dbBootstrapFilename);
        if (liBootstrap == null)
        {
            return null;
        }
        Multimap<String, Pair<String, String>> multimap =
            LinkedHashMultimap.create();
        try
        {
            PluginType plugin = (PluginType) LIUpgradeUtils.parseXmlFile(liBootstrap);
            for (IndexType indexInfo : plugin.getIndex())
            {
                final String segmentId = indexInfo.getSegmentId();
                // if we only want to upgrade indexes from argument list, skip indexes not in that list
                if (segmentIds != null && !segmentIds.contains(segmentId))
                {
                    continue;
                }
                // without an explicit list only read only and read write segments are upgraded
                final MinetraSegmentIf.SegmentState state =
                    MinetraSegmentIf.SegmentState.valueOf(indexInfo.getState());
                if (segmentIds == null && state != MinetraSegmentIf.SegmentState.READ_ONLY
                        && state != MinetraSegmentIf.SegmentState.READ_WRITE)
                {
                    continue;
                }

                Multimap<String, Pair<String, String>> updates =
                    upgradeLuceneIndex(indexInfo, dbBootstrapFilename, liBootstrap, server, existingSession, forceCreateOnPrimary);
                if (updates != null)
                {
                    multimap.putAll(updates);
                }
            }
            // The caller gets null rather than an empty multimap when no updates were collected.
            return multimap.size() > 0 ? multimap : null;
        }
        catch (FileNotFoundException e)
        {
            final String message = MessageHelper.getFullMessage("BOOTSTRAP_READ_FAIL");
            throw new MinetraException(2, e, message);
        }
        catch (JAXBException e)
        {
            final String message = MessageHelper.getFullMessage("BOOTSTRAP_PARSE_FAIL");
            throw new MinetraException(2, e, message);
        }
    }

    /**
     * Upgrade luceneIndex to be segmentized.
     * Creates the segments of the index and its own config document, blackList, compressionMapping etc....
     * @param indexInfo - index info for given segment
     * @param dbBootstrapFilename - db bootstrap file which contains information about Lucene indexes
     * @param liBootstrap - bootstrap file for Lucene Index
     * @param server - server
     * @param session - session
     * @param forceCreateOnPrimary - true if the index is created on the primary node even if
     *                               its segment is not bound to it
     * @return - the segment list updates, or null if there are none
     */
    private static Multimap<String, Pair<String, String>> upgradeLuceneIndex(IndexType indexInfo,
                                                                            final String dbBootstrapFilename,
                                                                            final File liBootstrap,
                                                                            final LocalServer server,
                                                                            final TransactionSession session,
                                                                            final boolean forceCreateOnPrimary)
    {
        assert !forceCreateOnPrimary ||
            (forceCreateOnPrimary && server.isPrimary() && server.isUpgradingLI());
        TransactionSession workingSession = session;
        final LuceneProperties props = server.getLuceneProperties();
        if (session == null)
        {
            workingSession = server.createSession();
            final String dbName = indexInfo.getDatabaseName();
            final long dbPage = server.getDatabasePageByDbName(dbName);
            workingSession.setCurrentDatabaseAndUser(dbPage, 0, null);
            workingSession.begin();
        }
        // The original binding check setting is remembered, so the finally block can restore it
        // after it is turned off to force creation on the primary.
        final boolean checkBinding = workingSession.getCheckBinding();
        if (forceCreateOnPrimary && checkBinding)
        {
            workingSession.setCheckBinding(false);
        }

        final DatabaseImpl db = workingSession.getDatabase(); // session level, database is already set
        final String segmentId = indexInfo.getSegmentId();
        final String rootSegment = indexInfo.getRootSegment();
        final long ownerid = indexInfo.getObjectId();
        final String xdbIndexName = indexInfo.getExternalName();
        final String liName = indexInfo.getName();
        final String storagePath = indexInfo.getPath();
        final SegmentBase segmRef = workingSession.getSegmentRef(db, segmentId, false);
        File indexDirFile = null;
        Multimap<String, Pair<String, String>> segListUpdates = null;
        try
        {
            // segment not usable on this server, nothing to do
            if (!segmRef.isUsable())
            {
                // Early returns skip the file cleanup and bootstrap update, so the index stays
                // listed in the bootstrap file.
                return null;
            }
            final MinetraSegmentIf.SegmentState state = segmRef.getState();
            assert state == MinetraSegmentIf.SegmentState.READ_ONLY ||
                   state == MinetraSegmentIf.SegmentState.READ_WRITE;
            final DomLibraryChild child = DomLibraryChild.newDomLibraryChild(new Page(workingSession, ownerid), 0);
            final MinetraIndex index = (MinetraIndex) child.getIndexList().getIndex(xdbIndexName);
            final ExternalIndex extIndex = (ExternalIndex) index.getIndexImpl();

            final String oldSchemaVersion = getOldSchemaVersion(extIndex);
            // An index already in the newest layout only needs its bootstrap entry removed;
            // nothing else is touched.
            if (oldSchemaVersion == "xDB 10.3")
            {
                updateLuceneBootstrapFile(liBootstrap, liName);
                return null;
            }
            indexDirFile = getIndexDirFile(indexInfo, dbBootstrapFilename, liName);

            // A read-only segment is made writable for the upgrade writes and is set back to read
            // only at the end.
            if (state == MinetraSegmentIf.SegmentState.READ_ONLY)
            {
                segmRef.setState(MinetraSegmentIf.SegmentState.READ_WRITE);
            }

            final long indexnodeid = index.getPageAndSlot();
            // The number of final sub indexes sizes the storage layout. The info record upgrade
            // later expects two non-master segments per final index.
            final int finalIndexesNum = getFinalIndexesNum(indexDirFile);

            final List<String> paths = Lists.newArrayList(storagePath);
            final List<Pair<String, String>> segmentInfos =
                workingSession.externalIndexCreateStorageLayout(segmRef,
                    liName, props.getLuceneTmpDirForMerge(), paths, finalIndexesNum);
            final List<String> segmentIds = ExternalIndex.getSegmentIdsFromInfos(segmentInfos);
            final String masterSegmentId = getMasterSegment(segmentIds);
            final boolean detachable = ExternalIndex.isDetachableSegment(child);
            ExternalIndex.createSegmentsForIndex(workingSession.getDatabase(),
                                                           segmentInfos, segmRef.getBindingNode(),
                                                           detachable, forceCreateOnPrimary);
            segListUpdates =
                ExternalIndex.updateSegmentsToLibraryList(segmentInfos, index, true, false);
            final LIList liList = workingSession.getLIList(segmRef);
            liList.addIndex(extIndex.getNameOnPlugin(), indexnodeid, masterSegmentId, rootSegment, ownerid);

            upgradeConfigDocument(workingSession, index, segmentIds, masterSegmentId);
            upgradeCompressionMappingInXdbSegment(workingSession, masterSegmentId, liName, extIndex, indexDirFile);
            upgradeBlackLists(workingSession, indexDirFile, masterSegmentId, extIndex);
            upgradeIndexRecord(workingSession, extIndex, indexDirFile, masterSegmentId, segmentIds, oldSchemaVersion);
            setIndexVersion(extIndex, indexDirFile);

            // the segment may not be bound to this node when the index is forced to be created on the primary
            final boolean notBoundToCurrentNode =
                !segmRef.getBindingNodes().contains(server.getNodeName());
            assert !notBoundToCurrentNode ||
                server.isPrimary() && server.isUpgradingLI() && forceCreateOnPrimary;
            // Changes are checkpointed before segments return to read only. When the segment is
            // not bound to this node, all dirty pages of the server are flushed as well.
            if (state == MinetraSegmentIf.SegmentState.READ_ONLY || notBoundToCurrentNode)
            {
                workingSession.checkpoint();
                if (notBoundToCurrentNode)
                {
                    server.flushAllDirtyPages(false);
                }
            }

            // Both the original segment and every new index segment end up read only.
            if (state == MinetraSegmentIf.SegmentState.READ_ONLY)
            {
                segmRef.setState(MinetraSegmentIf.SegmentState.READ_ONLY);
                for (String id : segmentIds)
                {
                    SegmentBase segm = workingSession.getSegmentRef(db, id, false);
                    segm.setState(MinetraSegmentIf.SegmentState.READ_ONLY);
                }
            }

            // A session created here is committed. A caller's session is only checkpointed and its
            // transaction is left to the caller.
            if (session == null)
            {
                workingSession.commit();
            }
            else
            {
                workingSession.checkpoint();
            }
        }
        finally
        {
            if (forceCreateOnPrimary && checkBinding)
            {
                workingSession.setCheckBinding(true);
            }
            // Only a session created here is rolled back, and only if it is still open. This
            // covers the early returns and exceptions.
            if (session == null && workingSession.isOpen())
            {
                workingSession.rollback();
            }
        }
        // The file cleanup runs only after the try block has committed or checkpointed, so a
        // failure leaves the old files for another attempt. Orphan sub indexes must be removed
        // before deleteOldVersionFiles, because they are found through index_info, which that call
        // deletes.
        deleteOrphanSubIndexes(indexDirFile);

        deleteOldVersionFiles(indexDirFile);
        // The bootstrap entry is removed last, so an index whose upgrade threw stays listed.
        updateLuceneBootstrapFile(liBootstrap, liName);
        return segListUpdates == null || segListUpdates.size() == 0 ? null : segListUpdates;
    }

    /**
     * getOldVersion
     * @param extIndex - index
     * @return oldVersion in string format
     */
    private static String getOldSchemaVersion(final ExternalIndex extIndex)
    {
        // With no info record the index is in the oldest layout. With a record but no config doc
        // it is the middle one. With both it is already upgraded.
        if (extIndex.getIndexInfoRecord() == 0)
        {
            return "xDB 10.0";
        }
        else if (extIndex.getConfigDoc() == 0)
        {
            return "xDB 10.1";
        }
        else
        {
            return "xDB 10.3";
        }
    }

    /**
     * getMasterSegment
     * @param segmentIds - list of segment id's
     * @return master segment id for the given index
     */
    private static String getMasterSegment(final List<String> segmentIds)
    {
        // The first id containing "master" is the master segment. A list without one is an error.
        for (final String id : segmentIds)
        {
            if (id.indexOf("master") != -1)
            {
                return id;
            }
        }
        throw new MinetraException(2,
                "there is no master segment in the list: " + segmentIds);
    }

    /**
     * Get sub index segment id's from index segment id's
     * @param segmentIds - list of index segment id's
     * @return sub index segment id's
     */
    private static List<String> getSubIndexesSegments(final List<String> segmentIds)
    {
        final List<String> result = Lists.newArrayList();
        // Every id except the master is a sub index segment, kept in list order.
        final String masterId = getMasterSegment(segmentIds);
        for (final String id : segmentIds)
        {
            if (!id.equals(masterId))
            {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * getFinalIndexesNum gets final indexes for an external index from index_info file in dir
     * @param indexDirFile - subindexes file
     * @return final indexes number
     */
    private static int getFinalIndexesNum(final File indexDirFile)
    {
        int num = 0;
        final List<LuceneIndex> list = getSubIndexesFromIndexInfo(indexDirFile);
        for (final LuceneIndex info : list)
        {
            if (info.isIsFinal())
            {
                num++;
            }
        }
        // An index_info file without any final sub index fails this assertion when assertions are
        // on.
        assert num > 0;
        return num;
    }

    /**
     * getLuceneBootstrapFile - gets Bootstrap File from given dbBootstrapFilename
     * @param dbBootstrapFilename - db bootstrap file which contains information about Lucene indexes
     * @return the File obj of the Lucene bootstrap file, null if bootstrap file is not found
     */
    public static File getLuceneBootstrapFile(final String dbBootstrapFilename)
    {
        final File parentPathFile = FederationUtil.getFileForPath(dbBootstrapFilename, null);
        final File bootsrap = new File(parentPathFile, "luceneindex.bootstrap");
        if (!bootsrap.exists())
        {
            return null;
        }
        return bootsrap;
    }

    /**
     * Gets index dir for given external index
     * @param indexInfo - index info
     * @param dbBootstrapFilename - db bootstrap file which contains information about Lucene indexes
     * @param liName - index name
     * @return the File obj of index directory
     */
    private static File getIndexDirFile(final IndexType indexInfo,
                                        final String dbBootstrapFilename,
                                        final String liName)
    {
        final String path = indexInfo.getPath();
        return new File(FederationUtil.getFileForPath(dbBootstrapFilename, path), liName);
    }

    /**
     * upgradeConfigurationDocument gets the old configuration document, creates
     * the new, upgraded configuration document and releases the old.
     * @param session - session
     * @param index - ExternalIndex
     * @param segmentIds - list of segment id's
     * @param masterSegmentId - master segment id
     */
    private static void upgradeConfigDocument(final TransactionSession session,
                                              final MinetraIndex index,
                                              final List<String> segmentIds,
                                              final String masterSegmentId)
    {
        final MinetraMultiPathIndex mpIndex = (MinetraMultiPathIndex) index;
        final DomDocument oldDoc = mpIndex.getLuceneConfigurationValues();
        final MinetraExternalIndexConfigurationIf oldConfig =
            new MinetraMultiPathConfiguration(
                SubPathXmlConfiguration.getMultiPathConfigurationDocument(oldDoc));
        final MinetraExternalIndexConfigurationIf newConfig =
            new MinetraMultiPathConfiguration(oldConfig, segmentIds);
        final DatabaseImpl db = session.getDatabase();
        final SegmentBase masterSegmRef = session.getSegmentRef(db, masterSegmentId, false);

        final DomDocument newDoc =
            SubPathXmlConfiguration.createConfigurationDocument(masterSegmRef, newConfig);
        final ExternalIndex extIndex = (ExternalIndex) mpIndex.getIndexImpl();
        // The new configuration document lives in the master segment, and the index points to it
        // by page and slot.
        extIndex.setConfigDoc(newDoc.getPageAndSlot());

        // The old document is deleted only after the new one is created and linked, and the index
        // reference to it is cleared.
        oldDoc.deleteBasicLibraryChild();
        mpIndex.setLuceneConfigurationValues(null);
    }

    /**
     * convert liName to uuid - convert LI-XXXXXXX name to uuid
     * @param liName - index name
     * @return uuid of the index
     */
    private static UUID getUUIDFromName(final String liName)
    {
        // The name must start with "LI-" followed by a UUID string. Anything else makes fromString
        // throw IllegalArgumentException.
        final int pos = "LI-".length();
        final String uuidStr = liName.substring(pos);
        return UUID.fromString(uuidStr);
    }

    /**
     * set index version from index_info file
     * @param extIndex - index
     * @param indexDirFile - file  of directory (the folder of all the sub index folders)
     */
    private static void setIndexVersion(final ExternalIndex extIndex, final File indexDirFile)
    {
        final File indexInfoFile = new File(indexDirFile, "index_info");
        if (!indexInfoFile.exists())
        {
            throw new MinetraException(2,  "index_info file does not exists");
        }
        final FileInputStream input;
        try
        {
            input = new FileInputStream(indexInfoFile);
        }
        catch (FileNotFoundException e)
        {
            throw new MinetraException(2006, e);
        }
        final InputSource source = new InputSource(input);
        Document doc;
        try
        {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            final DocumentBuilder builder = dbf.newDocumentBuilder();
            doc = builder.parse(source);
        }
        catch (Exception e)
        {
            final String message = "Error parsing the index_info file: " +
                indexInfoFile.getAbsolutePath();
            throw new MinetraException(2, e, message);
        }
        final Element docElt = doc.getDocumentElement();

        // The root element must be an unqualified "external-index" with an unqualified version
        // attribute.
        if (docElt.getNamespaceURI() != null ||
                !"external-index".equals(docElt.getLocalName()))
        {
            throw new MinetraException(2,
                "The index_info file document element is not 'external-index': " +
                                        source.getSystemId());
        }
        final Attr attrVersion = docElt.getAttributeNodeNS(null, "version");
        if (attrVersion == null)
        {
            throw new MinetraException(2,
                "The required 'version' attribute missing on the index_info file document element: " +
                source.getSystemId());
        }
        final String version = attrVersion.getNodeValue();
        // The version is taken as is from the index_info file.
        extIndex.setVersion(version);
    }

    /**
     * upgradeCompressionMappingInXdbSegment creates the compression mapping of the index
     * in the master segment and fills it from the old returnable field mapping files.
     * @param session - session
     * @param masterSegmentId - master segment id
     * @param liName - index name
     * @param extIndex - old index
     * @param indexDirFile - file of the directory (the folder of all the sub index folders)
     */
    private static void upgradeCompressionMappingInXdbSegment(final TransactionSession session,
                                                             final String masterSegmentId,
                                                             final String liName,
                                                             final ExternalIndex extIndex,
                                                             final File indexDirFile)
    {
        final UUID uuid = getUUIDFromName(liName); // getUUID of given luceneIndex from it's name
        final SegmentBase masterSegment =
            session.getSegmentRef(session.getDatabase(), masterSegmentId, false);
        final long comprMapNodeid =
            LICompressionMapping.createLICompressionMapping(masterSegment, uuid, 0);
        extIndex.setCompressionMapping(comprMapNodeid);
        final LICompressionMapping mapRef =
            LICompressionMapping.getCompressionMapping(session, comprMapNodeid);
        final LICompressionMappingEntry primaryEntry = mapRef.getPrimaryEntry();
        final Namebase valueMapping = primaryEntry.getValueMapping();
        final Namebase pathMapping = primaryEntry.getPathMapping();

        final File pathMappingFile = new File(indexDirFile, "returnable_field_path");
        final File valueMappingFile = new File(indexDirFile, "returnable_field_value");
        // Path and value codes are filled from separate file families into the matching namebases
        // of the primary entry.
        addCodesToMapping(pathMappingFile, pathMapping);
        addCodesToMapping(valueMappingFile, valueMapping);
    }

    /**
     * addCodesToMapping - copies codes from a file into namebase of an index
     * @param mappingFile - file
     * @param mapping - mapping
     */
    private static void addCodesToMapping(final File mappingFile, final Namebase mapping)
    {
        // The tree map keeps ids sorted, which the gap filling below relies on. If an id appears
        // more than once, the pair read last overwrites the earlier ones.
        final Map<Integer, String> map = Maps.newTreeMap(); //deterministic order
        try
        {
            final File[] files = mappingFile.getParentFile().listFiles(new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    // This matches the base name alone and the base name with a numeric suffix,
                    // e.g. "returnable_field_path" and "returnable_field_path.3", so every mapping
                    // part file is read.
                    return name.matches(mappingFile.getName() + "(.[0-9]*)?");
                }
            });
            for (final File file : files)
            {
                final String filePath = file.getAbsolutePath();
                BufferedReader br = null;
                try
                {
                    br = new BufferedReader(
                        new InputStreamReader(
                            new FileInputStream(filePath),
                            "UTF-8")
                    );
                    Integer prevIdValue = null;
                    StringBuilder prevValue = null;

                    String line = null;
                    do
                    {
                        line = br.readLine();
                        if (line != null)
                        {
                            if (!line.isEmpty())
                            {
                                if (prevValue == null)
                                {
                                    prevValue = new StringBuilder();
                                }
                                // A line starting with a space continues the previous value. The
                                // space is dropped and a newline is inserted, so "5=ab" followed
                                // by " cd" gives id 5 the value "ab\ncd".
                                if (line.charAt(0) == ' ') // simple support of client attributes with multiple lines
                                {                   // this works only if lines are not breaking up in the middle of attribute value
                                    prevValue.append('\n').append(line.substring(1));
                                }
                                else
                                {
                                    // The limit of 2 splits only at the first '=', so "7=a=b"
                                    // gives id 7 the value "a=b".
                                    final String[] strs = line.split("=", 2);
                                    if (strs.length != 2)
                                    {
                                        LOGGER.error("returnable field mapping is not " +
                                                     "consistent, [" + line + "] can not be loaded");
                                        // In a do-while, continue jumps to the loop test. The line
                                        // is non-null there, so reading carries on with the next
                                        // line.
                                        continue;
                                    }

                                    // this is the case if the same file is used for more id value pairs
                                    if (prevIdValue != null)
                                    {
                                        assert prevValue != null;
                                        final String prevValueStr = prevValue.toString();
                                        map.put(prevIdValue, prevValueStr);
                                    }

                                    // A non-numeric id throws NumberFormatException. That is not
                                    // an IOException, so it leaves the method without being
                                    // wrapped.
                                    prevIdValue = Integer.valueOf(strs[0]);
                                    prevValue.setLength(0);
                                    prevValue.append(strs[1]);
                                }
                            }

                            else if ("".equals(line.trim()))
                            {
                                LOGGER.error("empty line in file {} when load returnable field " +
                                             "files", filePath);
                            }
                        }
                    } while(line != null);

                    if (prevIdValue != null)
                    {
                        assert prevValue != null;
                        final String prevValueStr = prevValue.toString();
                        map.put(prevIdValue, prevValueStr);
                    }
                }
                finally
                {
                    if (br != null)
                    {
                        br.close();
                    }
                }
            }
        }
        catch (IOException io)
        {
            throw new MinetraException(2006, io);
        }
        int maxNamebaseCode = 0;
        final Set<String> values = Sets.newHashSet(map.values());
        // The TreeMap yields ids in ascending order and keys are unique, so each code is at least
        // the running counter. Gaps are filled so every value keeps its file id. Example: ids
        // {0:"a", 3:"b"} write "a" as code 0, two placeholders as codes 1 and 2, then "b" as code
        // 3, leaving the counter at 4.
        for (final Map.Entry<Integer, String> entry : map.entrySet())
        {
            int code = entry.getKey();
            assert code >= maxNamebaseCode;
            // fill the gaps in the code sequence with unique placeholder values
            while (code > maxNamebaseCode)
            {
                String value;
                do
                {
                    final UUID uuid = UUID.randomUUID();
                    value = uuid.toString();
                }
                while (mapping.get(value) != -2 || values.contains(value));

                mapping.getOrSet(value);
                maxNamebaseCode++;
            }
            // Now write the actual value to the next namebase code
            final String value = entry.getValue();
            mapping.getOrSet(value);
            maxNamebaseCode++;
        }
    }

    /**
     * upgradeBlackLists get information from existing black lists of the old index
     * and moves it into the new format black list of the new index.
     * @param session - session
     * @param indexDirFile - file of the directory (the folder of all the sub index folders)
     * @param masterSegmentId - master segment id
     * @param extIndex - old index
     */
    private static void upgradeBlackLists(final TransactionSession session,
                                          final File indexDirFile,
                                          final String masterSegmentId,
                                          final ExternalIndex extIndex)
    {
        final DatabaseImpl db = session.getDatabase();
        final SegmentBase masterSegment = session.getSegmentRef(db, masterSegmentId, false);
        final long oldBlackList = extIndex.getBlackLists();

        // The new structure is created before the old lists are checked, so the new black list
        // exists whichever branch is taken.
        final long newblNodeid = session.createExternalIndexStructures(
                                                                       masterSegment,
                                                                       ExternalIndex.ExternalStructureType.BLACK_LIST,
                                                                       null, null);
        final ExternalIndexBlackLists newBlacklist =
            ExternalIndex.getExternalIndexBlackLists(session, newblNodeid);

        // A zero id means the black lists exist only as files under blackLists, listed by its meta
        // file. Otherwise the in-database lists are copied into the new structure and their pages
        // released.
        if (oldBlackList == 0)
        {
            try
            {
                final File blackListDir =
                    new File(indexDirFile, "blackLists");
                if (!blackListDir.exists())
                {
                    extIndex.setBlackLists(newblNodeid);
                    return;
                }
                final File blackListFile =
                    new File(blackListDir, "meta");
                final BlacklistNameList metaList =
                    (BlacklistNameList) LIUpgradeUtils.parseXmlFile(blackListFile);
                final List<String> nameList = metaList.getBlackList();

                for (final String path : nameList)
                {
                    final FileInputStream fileIS =
                        new FileInputStream(
                            new File(blackListDir, path));
                    final ObjectInputStream objectIS =
                        new ObjectInputStream(
                            new BufferedInputStream(
                                fileIS));
                    final BlackList blacklist =
                        (BlackList) objectIS.readObject();
                    // Every node id from one file is added with that file's minimum LSN.
                    final long lsn = blacklist.getMinLSN();

                    for (final Long nodeid : blacklist.getNodeIds())
                    {
                        newBlacklist.addBlackNode(lsn, nodeid);
                    }
                    fileIS.close();
                    objectIS.close();
                }
            }
            catch (Exception e)
            {
                throw new MinetraException(2,
                    "unexpected exception during upgrade: " + e);
            }
        }
        else
        {
            final ExternalIndexBlackLists oldBlackLists =
                ExternalIndex.getExternalIndexBlackLists(session, oldBlackList);
            oldBlackLists.copy(newBlacklist);
            oldBlackLists.releaseAllPages();
        }

        extIndex.setBlackLists(newblNodeid);
    }

    /**
     * upgradeIndexRecord - upgrades index record from a sub index
     * @param session - session
     * @param extIndex - old index
     * @param indexDirFile - file if the dir
     * @param masterSegmentId - master segment id
     * @param segmentIds - list of segments ids
     * @param oldSchemaVersion - old schema version
     */
    private static void upgradeIndexRecord(final TransactionSession session,
                    final ExternalIndex extIndex,
                    final File indexDirFile,
                    final String masterSegmentId,
                    final List<String> segmentIds,
                    final String oldSchemaVersion)
    {
        final DatabaseImpl db = session.getDatabase();
        final SegmentBase masterSegment = session.getSegmentRef(db, masterSegmentId, false);
        final long indexRecord = session.createExternalIndexStructures(masterSegment,
            ExternalIndex.ExternalStructureType.INFO_RECORD,
            null, null);
        final ExternalIndexInfoRecord infoRecordRef =
            ExternalIndex.getExternalIndexInfoRecord(
                session, indexRecord);
        final List<LuceneIndex> indexList = getSubIndexesFromIndexInfo(indexDirFile);
        final int num = getFinalIndexesNum(indexDirFile);
        final List<String> subIndexesSegments = getSubIndexesSegments(segmentIds);
        // Every final sub index is expected to own two segments besides the master.
        assert subIndexesSegments.size() == 2*num;

        for (final LuceneIndex index : indexList)
        {
            final LuceneIndexEntry entry = createSubIndex(index, new File(indexDirFile, index.getIndexName()));
            if (entry.isFinalIndex())
            {
                // Final sub indexes taken from files are marked not optimized.
                entry.setNotOptimized(true);
            }
            infoRecordRef.add(entry);
        }
        // Only the middle schema version has an in-database info record to release. In the oldest
        // layout the record id is 0.
        if (oldSchemaVersion.equals("xDB 10.1"))
        {
            final long infoRecord = extIndex.getIndexInfoRecord();
            final ExternalIndexInfoRecord oldInfoRecordRef =
                ExternalIndex.getExternalIndexInfoRecord(session, infoRecord);
            oldInfoRecordRef.releaseAllPages();
        }
        extIndex.setIndexInfoRecord(indexRecord);
    }

    /**
     * getSubIndexesFromIndexInfo - get sub indexes from index_info file
     * @param indexDirFile - the folder of all the sub index folders
     * @return the list of LuceneIndex objects
     */
    private static List<LuceneIndex> getSubIndexesFromIndexInfo(final File indexDirFile)
    {
        final File infoFile = new File(indexDirFile, "index_info");
        if (!infoFile.exists())
        {
            throw new MinetraException(2,
                "there is no index_info file by path: " + infoFile.getAbsolutePath());
        }
        try
        {
            final LuceneIndexList list = (LuceneIndexList) LIUpgradeUtils.parseXmlFile(infoFile);
            return list.getIndex();
        }
        catch (IOException ioe)
        {
            throw new MinetraException(2006, ioe);
        }
        catch (JAXBException e)
        {
            throw new MinetraException(2, e);
        }
    }

    /**
     * createSubIndex - creates a sub index
     * @param index - sub index from which the new index is created
     * @param subIndexPath - file with path
     * @return the new luceneFileIndexEntry created from the index
     */
    private static LuceneIndexEntry createSubIndex(final LuceneIndex index, final File subIndexPath)
    {
        final String entryName = index.getIndexName();
        final long minLSN = index.getMinLSN();
        final long maxLSN = index.getMaxLSN();
        final boolean isFinal = index.isIsFinal();
        final String filePath = subIndexPath.getAbsolutePath();

        final LuceneIndexEntry entry = new LuceneFileIndexEntry(entryName, filePath);
        entry.setFinalIndex(isFinal);
        entry.setMinLSN(minLSN);
        entry.setMaxLSN(maxLSN);
        return entry;
    }

    /**
     * deleteFIle - given file object , checks if exists, and delete it
     * @param file - file to be deleted
     */
    public static void deleteFile(final File file)
    {
        // A missing file is not an error. A failed delete is only logged, so cleanup never stops
        // the upgrade.
        if (!file.exists())
        {
            return;
        }
        if (!file.delete())
        {
            LOGGER.warn("could not delete  file: " +
                file.getAbsolutePath() + " during upgrade");
        }
    }

    /**
     * deleteOldVersionFiles - deletes the files of the old index format
     * @param indexDirFile - file with path
     */
    private static void deleteOldVersionFiles(final File indexDirFile)
    {
        // delete the old version configuration file
        File file = new File(indexDirFile, "indexconfig.xml");
        deleteFile(file);
        // Companion .new and .old files are removed alongside the main file.
        deleteFile(new File(file.getAbsolutePath() + ".new"));
        deleteFile(new File(file.getAbsolutePath() + ".old"));

        // delete the old version returnable field path mapping file
        deleteOldMapping(indexDirFile, "returnable_field_path");

        // delete the old version returnable field value mapping file
        deleteOldMapping(indexDirFile, "returnable_field_value");

        // delete the old version black list files and folder
        deleteOldBlacklists(indexDirFile);

        // delete the old vesrion index_info file
        file = new File(indexDirFile, "index_info");
        deleteFile(file);
        deleteFile(new File(file.getAbsolutePath() + ".new"));
        deleteFile(new File(file.getAbsolutePath() + ".old"));
    }

    /**
     * deleteOrphanSubIndexes - deletes the sub index folders which have no entry in the index_info file
     * @param indexDirFile - file's path
     */
    private static void deleteOrphanSubIndexes(final File indexDirFile)
    {
        final List<LuceneIndex> indexList = getSubIndexesFromIndexInfo(indexDirFile);
        final List<File> indexFolders = getAllSubIndexesFromFileSystem(indexDirFile);

        for (final File f : indexFolders)
        {
            boolean found = false;
            for (final LuceneIndex sub : indexList)
            {
                // A folder is kept only if its name equals a sub index name in index_info. Other
                // folders starting with "LI-" are deleted recursively.
                if (sub.getIndexName().equals(f.getName()))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                SimpleDelete.deleteDir(f, true);
            }
        }
    }

    /**
     * getAllSubIndexesFromFileSystem - get all the sub index directories under the index directory
     * @param indexDirFile  - index directory
     * @return a list of indexes under the index directory
     */
    private static List<File> getAllSubIndexesFromFileSystem(final File indexDirFile)
    {
        final File[] liFiles = indexDirFile.listFiles(new FilenameFilter()
        {
            public boolean accept(final File dir, final String name)
            {
                // Only entries whose names start with "LI-" are candidates. Plain files are then
                // dropped, keeping directories only.
                if (name.startsWith("LI-"))
                {
                    return true;
                }
                return false;
            }
        });

        final List<File> liFolders = new ArrayList<File>();
        for (final File f : liFiles)
        {
            if (f.isDirectory())
            {
                liFolders.add(f);
            }
        }
        return liFolders;
    }

    /**
     * deleteOldMapping - deletes old mapping files
     * @param indexDirFile - file of directory
     * @param mappingName - mappingName
     */
    private static void deleteOldMapping(final File indexDirFile, final String mappingName)
    {
        final File mappingFile = new File(indexDirFile, mappingName);
        final File[] files = mappingFile.getParentFile().listFiles(new FilenameFilter()
        {
            public boolean accept(final File dir, final String name)
            {
                // The same pattern as when loading picks the base mapping file and its numbered
                // parts.
                return name.matches(mappingFile.getName() + "(.[0-9]*)?");
            }
        });
        for (int i = 0; i < files.length; i++)
        {
            deleteFile(files[i]);
        }
        // The base file also matches the filter. A second delete is a no-op because deleteFile
        // skips missing files.
        deleteFile(mappingFile);
    }


    /**
     * deleteOldBlacklists - delete all the black list file
     * @param indexDirFile - index directory
     */
    private static void deleteOldBlacklists(final File indexDirFile)
    {
        try
        {
            final File blackListDir = new File(indexDirFile, "blackLists");
            if (!blackListDir.exists())
            {
                return;
            }
            final File blackListMetaFile = new File(blackListDir, "meta");
            // The meta file names each black list file, so only listed files are deleted before
            // the meta file and directory. The directory delete only succeeds if nothing else is
            // left in it.
            final BlacklistNameList metaList = (BlacklistNameList) LIUpgradeUtils.parseXmlFile(blackListMetaFile);
            final List<String> nameList = metaList.getBlackList();
            for (final String name : nameList)
            {
                final File blFile = new File(blackListDir, name);
                deleteFile(blFile);
            }
            deleteFile(blackListMetaFile);
            deleteFile(new File(blackListMetaFile.getAbsolutePath() + ".old"));
            deleteFile(new File(blackListMetaFile.getAbsolutePath() + ".new"));
            deleteFile(blackListDir);
            return;
        }
        catch (Exception e)
        {
            throw new MinetraException(2,
                "unexpected exception during upgrade: " + e);
        }
     }

    /**
     * updateLuceneBootstrapFile - removes the index with indexName from the Lucene bootstrap file
     * @param liBootstrap - file of bootstrap file
     * @param indexName - index name
     */
    private static void updateLuceneBootstrapFile(final File liBootstrap, final String indexName)
    {
        try
        {
            final PluginType newPlugin = new ObjectFactory().createPluginType();
            final PluginType oldPlugin = (PluginType) LIUpgradeUtils.parseXmlFile(liBootstrap);
            for (final IndexType indexInfo : oldPlugin.getIndex())
            {
                // Every entry except the named one is copied, keeping their order.
                if (!indexInfo.getName().equals(indexName))
                {
                    newPlugin.getIndex().add(indexInfo);
                }
            }
            // When no index is left, the bootstrap file and its .new, .old and .lock companions
            // are removed instead of writing an empty list.
            if (newPlugin.getIndex().size() == 0)
            {
                deleteFile(liBootstrap);
                deleteFile(new File(liBootstrap.getAbsoluteFile() +
                                    ".new"));
                deleteFile(new File(liBootstrap.getAbsoluteFile() +
                                ".old"));
                deleteFile(new File(liBootstrap.getAbsoluteFile() +
                                    ".lock"));
            }
            else
            {
                final JAXBElement<PluginType> newDocument =
                    new ObjectFactory().createPlugin(newPlugin);

                final XMLFileWriter writer = new XMLFileWriter(liBootstrap.getAbsolutePath());
                writer.save(newDocument);
            }
        }
        catch (Exception e)
        {
            throw new MinetraException(2006, e, "IO exception when writing external index list");
        }
    }

    /**
     * Checks, when upgrading Lucene indexes from schema version xDB 10.1, that the nodes
     * were shut down cleanly with the old version
     * @param server - local server
     * @param flags - flags
     */
    public static void check10Dot1or2UpgradeConditions(final LocalServer server, final long flags)
    {
        final Collection<String> nodes = Sets.newLinkedHashSet();

        // The check applies only when the stored schema is the middle version and a Lucene
        // bootstrap file still exists.
        if (server.retrieveSchemaVersion().equals("xDB 10.1") &&
            (getLuceneBootstrapFile(server.getBootstrapFilename()) != null))
        {
            // "primary" is reported only when neither flag bit is set.
            if ((flags & 4L) == 0 &&
                (flags & 2L) == 0)
            {
                nodes.add("primary");
            }
            // On the primary, secondary nodes that were not shut down cleanly are added, so one
            // exception lists every node.
            if (server.isPrimary())
            {
                final Collection<String> primarySecoData =
                    server.checkSecondaryNodesShutDownCleanly();
                nodes.addAll(primarySecoData);
            }
            if (nodes.size() > 0)
            {
                throwException(nodes);
            }
        }
    }

    /**
     * Checks, when upgrading Lucene indexes from schema version xDB 10.0, that the database
     * was shut down cleanly with the old version
     * @param dbBootstrapFilename - bootstrap file
     * @param schemaVersion - schema version
     * @param flags - flags
     */
    public static void check10Dot0UpgradeConditions(final String dbBootstrapFilename,
                                                    final String schemaVersion,
                                                    final long flags)
    {
        if (schemaVersion.equals("xDB 10.0") &&
            getLuceneBootstrapFile(dbBootstrapFilename) != null)
        {
            // For the oldest schema only the primary can be reported, and only when this flag bit
            // is clear.
            if ((flags & 4L) == 0)
            {
                final Collection<String> nodes =
                    Sets.newHashSet("primary");
                throwException(nodes);
            }
        }
    }

    /**
     * throwException - throws minetraException
     * @param nodes - nodes
     */
    private static void throwException(final Collection<String> nodes)
    {
        // The message lists every node that must be shut down cleanly with the old software first.
        throw new MinetraException(9650,
            "You should cleanly shutdown the database (with old version of xDB software) before " +
            "migrating to the new version of xDB software: " + nodes);
    }

}
