/*
 * Migrates external indexes listed in a bootstrap file beside the database bootstrap. Each index's
 * metadata moves from loose files (config, returnable-field mappings, blacklists, sub-index list,
 * version) into database structures held in newly created segments. upgradeSegments parses the
 * bootstrap list and hands each selected entry to upgradeIndex. upgradeIndex opens or reuses a
 * session and creates the storage layout and segments, then runs the migrate helpers in a fixed
 * order inside one transaction. Only after the transaction does it delete the legacy files and
 * drop the entry from the bootstrap file. The check methods throw an exception asking for a clean
 * shutdown while a bootstrap file is still present for certain schema labels and flag bits.
 */
package com.minetra.xDB_10_3_0;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.MultiPathIndex;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.FederationBootstrap;
import com.minetra.kernel.FederationServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.lucene.executor.LegacyIndexEntry;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.store.BlackListStore;
import com.minetra.lucene.store.CompressionMap;
import com.minetra.lucene.store.CompressionMapEntry;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.upgrade.configuration.schema.BlacklistNameList;
import com.minetra.lucene.upgrade.configuration.schema.IndexType;
import com.minetra.lucene.upgrade.configuration.schema.LuceneIndex;
import com.minetra.lucene.upgrade.configuration.schema.LuceneIndexList;
import com.minetra.lucene.upgrade.configuration.schema.ObjectFactory;
import com.minetra.lucene.upgrade.configuration.schema.PluginType;
import com.minetra.plugin.lucene.externalindex.BlackList;
import com.minetra.util.FileUtil;
import com.minetra.util.Pair;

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
import com.minetra.dom.namebase.Namebase;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class ExternalIndexUpgrader {

    private static final Logger LOGGER = Loggers.getCoreLogger();

    private ExternalIndexUpgrader() {

    }

    /**
     * Upgrades the bootstrap entries and merges their segment-list updates into one multimap, or
     * returns null when there is no bootstrap file or no updates. With a null segmentIds every
     * READ_ONLY or READ_WRITE entry is taken. Otherwise only entries whose segment id is listed
     * are taken, whatever their state. A missing or unparsable bootstrap file becomes a
     * MinetraException.
     */
    public static Multimap<String, Pair<String, String>> upgradeSegments(String dbBootstrapFilename,
            FederationServer server, TransactionSession existingSession, Collection<String> segmentIds,
            boolean forceCreateOnPrimary) {

        // Forced creation on the primary is allowed only while the server is the primary and is in
        // upgrade.
        assert !forceCreateOnPrimary || (forceCreateOnPrimary && server.isPrimary() && server.isInUpgrade());

        // No bootstrap file means there is nothing to migrate, so null is returned before any
        // parsing.
        File liBootstrap = locateBootstrapFile(dbBootstrapFilename);
        if (liBootstrap == null) {
            return null;
        }

        // A LinkedHashMultimap keeps the entries in the order the indexes were processed and drops
        // repeated key/value pairs.
        Multimap<String, Pair<String, String>> segListUpdates = LinkedHashMultimap.create();

        try {
            PluginType plugin = (PluginType) ConfigFileReader.readDocument(liBootstrap);
            for (IndexType indexInfo : plugin.getIndex()) {

                String segmentId = indexInfo.getSegmentId();
                if (segmentIds != null && !segmentIds.contains(segmentId)) {
                    continue;
                }

                // valueOf throws IllegalArgumentException if the stored state string is not an
                // enum constant, even when the entry is later filtered by state.
                MinetraSegmentIf.SegmentState state = MinetraSegmentIf.SegmentState.valueOf(indexInfo.getState());
                if (segmentIds == null) {
                    if (state != MinetraSegmentIf.SegmentState.READ_ONLY
                            && state != MinetraSegmentIf.SegmentState.READ_WRITE) {
                        continue;
                    }
                }

                // upgradeIndex rewrites the bootstrap file on disk, but this loop walks the list
                // parsed above, so removing entries does not disturb the iteration.
                Multimap<String, Pair<String, String>> updates = upgradeIndex(indexInfo, dbBootstrapFilename,
                        liBootstrap, server, existingSession, forceCreateOnPrimary);

                if (updates != null) {
                    segListUpdates.putAll(updates);
                }
            }

            // An empty result is reported as null rather than as an empty multimap.
            return segListUpdates.size() > 0 ? segListUpdates : null;
        } catch (FileNotFoundException e) {
            String message = Messages.formatMessage("BOOTSTRAP_READ_FAIL");
            throw new MinetraException(2, e, message);
        } catch (JAXBException e) {
            String message = Messages.formatMessage("BOOTSTRAP_PARSE_FAIL");
            throw new MinetraException(2, e, message);
        }
    }

    /**
     * Converts one bootstrap entry and returns its tracked segment-list updates, or null. Null is
     * returned when the segment is unusable, when the index already has the newest layout, or when
     * no updates were tracked. Database work is done first, inside the transaction; the deletion
     * of files and of the bootstrap entry follows only once that work has been committed or
     * checkpointed.
     */
    private static Multimap<String, Pair<String, String>> upgradeIndex(IndexType indexInfo, String dbBootstrapFilename,
            File liBootstrap, FederationServer server, TransactionSession session, boolean forceCreateOnPrimary) {

        assert !forceCreateOnPrimary || (forceCreateOnPrimary && server.isPrimary() && server.isInUpgrade());

        // Without a caller session, one is created for the database named in the entry. It is
        // committed at the end, or rolled back in the finally block if something throws before the
        // commit.
        TransactionSession workingSession = session;
        LuceneProperties props = server.getLuceneProperties();
        if (session == null) {
            workingSession = server.createSession();
            String dbName = indexInfo.getDatabaseName();
            long dbPage = server.getDatabasePageByDbName(dbName);
            workingSession.setCurrentDatabaseAndUser(dbPage, 0, null);
            workingSession.begin();
        }

        // The original binding-check flag is saved so that the finally block can restore it. The
        // check is switched off only for forced creation on the primary, the one case the
        // assertion below allows the segment to be unbound from this node.
        boolean checkBinding = workingSession.getCheckBinding();
        if (forceCreateOnPrimary && checkBinding) {
            workingSession.setCheckBinding(false);
        }

        DatabaseImpl db = workingSession.getDatabase();

        String segmentId = indexInfo.getSegmentId();
        String rootSegment = indexInfo.getRootSegment();
        long ownerid = indexInfo.getObjectId();
        String xdbIndexName = indexInfo.getExternalName();
        String liName = indexInfo.getName();
        String storagePath = indexInfo.getPath();

        SegmentBase segmRef = workingSession.getSegmentRef(db, segmentId, false);
        File indexDirFile = null;
        Multimap<String, Pair<String, String>> segListUpdates = null;

        try {
            // Returning here still runs the finally block but skips the file cleanup below, so the
            // entry stays in the bootstrap file.
            if (!segmRef.isUsable()) {
                return null;
            }

            MinetraSegmentIf.SegmentState state = segmRef.getState();
            assert state == MinetraSegmentIf.SegmentState.READ_ONLY || state == MinetraSegmentIf.SegmentState.READ_WRITE;

            // The owner object id from the entry is wrapped as a node at slot 0, and the index is
            // looked up on it by its external name.
            SegmentBackedNode child = SegmentBackedNode.wrap(new Page(workingSession, ownerid), 0);
            MinetraIndex index = (MinetraIndex) child.getIndexList().getIndex(xdbIndexName);
            ExternalIndex extIndex = (ExternalIndex) index.getIndexBase();
            String oldSchemaVersion = detectSchemaVersion(extIndex);

            // For an index already at the newest layout, only the stale bootstrap entry is
            // removed; no segments or files are touched.
            if (oldSchemaVersion == "xDB 10.3") {
                removeIndexFromBootstrap(liBootstrap, liName);
                return null;
            }

            indexDirFile = resolveIndexDir(indexInfo, dbBootstrapFilename, liName);

            // A read-only segment is made writable so the new structures can be stored; the same
            // state is put back further down.
            if (state == MinetraSegmentIf.SegmentState.READ_ONLY) {
                segmRef.setState(MinetraSegmentIf.SegmentState.READ_WRITE);
            }

            long indexnodeid = index.getPageAndSlot();
            // The final-index count sizes the storage layout; migrateInfoRecord later asserts that
            // the non-master segments number twice this count.
            int finalIndexesNum = countFinalIndexes(indexDirFile);

            List<String> paths = Lists.newArrayList(storagePath);
            List<Pair<String, String>> segmentInfos = workingSession.externalIndexCreateStorageLayout(segmRef, liName,
                    props.getTempPath(), paths, finalIndexesNum);

            List<String> segmentIds = ExternalIndex.getSegmentIdsFromInfos(segmentInfos);
            // The master segment receives the new config document, compression map, blacklist and
            // info record.
            String masterSegmentId = findMasterSegmentId(segmentIds);

            boolean detachable = ExternalIndex.hasDetachableAncestor(child);
            ExternalIndex.createSegments(workingSession.getDatabase(), segmentInfos, segmRef.getBindingNode(),
                    detachable, forceCreateOnPrimary);

            // These tracked updates are what this method returns to upgradeSegments.
            segListUpdates = ExternalIndex.updateSegmentsTracked(segmentInfos, index, true, false);

            ExternalIndexRegistry liList = workingSession.getIndexListForSegment(segmRef);
            // Registers the index in the segment's external index list under its master segment
            // and root segment.
            liList.insertIndex(extIndex.getNameOnPlugin(), indexnodeid, masterSegmentId, rootSegment, ownerid);

            // The config is rebuilt first because it references every new segment id.
            updateIndexConfig(workingSession, index, segmentIds, masterSegmentId);

            upgradeReturnableMappings(workingSession, masterSegmentId, liName, extIndex, indexDirFile);

            migrateBlackLists(workingSession, indexDirFile, masterSegmentId, extIndex);

            migrateInfoRecord(workingSession, extIndex, indexDirFile, masterSegmentId, segmentIds, oldSchemaVersion);

            // Reads the version from index_info; this must happen before removeLegacyIndexFiles
            // deletes that file.
            loadIndexVersion(extIndex, indexDirFile);

            // A node that is not bound to the segment is expected only during a forced upgrade on
            // the primary.
            boolean notBoundToCurrentNode = !segmRef.getBindingNodes().contains(server.getNodeName());
            assert !notBoundToCurrentNode || server.isPrimary() && server.isInUpgrade() && forceCreateOnPrimary;
            // Read-only segments and unbound segments are checkpointed first. After that the
            // server dirty flag is cleared for the unbound case.
            if (state == MinetraSegmentIf.SegmentState.READ_ONLY || notBoundToCurrentNode) {
                workingSession.checkpoint();
                if (notBoundToCurrentNode) {
                    server.setDirty(false);
                }
            }

            // migrate segments' state
            if (state == MinetraSegmentIf.SegmentState.READ_ONLY) {

                // restore state at the end
                segmRef.setState(MinetraSegmentIf.SegmentState.READ_ONLY);

                // The new segments take the same read-only state as the segment they were created
                // from.
                for (String id : segmentIds) {
                    SegmentBase segm = workingSession.getSegmentRef(db, id, false);
                    segm.setState(MinetraSegmentIf.SegmentState.READ_ONLY);
                }
            }

            // A session created here is committed; a caller's session is only checkpointed and
            // left open for the caller.
            if (session == null) {
                workingSession.commit();
            } else {
                workingSession.checkpoint();
            }

        } finally {
            // Restores the binding check whether or not the upgrade threw.
            if (forceCreateOnPrimary && checkBinding) {
                workingSession.setCheckBinding(true);
            }
            // Rolls back the locally created session if it is still open, which covers an
            // exception thrown before the commit.
            if (session == null && workingSession.isOpen()) {
                workingSession.rollback();
            }
        }

        // do some deletion in the end
        removeOrphanIndexFolders(indexDirFile);
        // Must run after removeOrphanIndexFolders, because this deletes index_info, which
        // readIndexList needs and throws without.
        removeLegacyIndexFiles(indexDirFile);
        // Removing the entry last means a failure in the earlier steps leaves the index listed in
        // the bootstrap file.
        removeIndexFromBootstrap(liBootstrap, liName);

        return segListUpdates != null && segListUpdates.size() > 0 ? segListUpdates : null;
    }

    /**
     * Picks the layout label from the stored structures. No info record gives the 10.0 label. An
     * info record without a config doc gives the 10.1 label. Both present gives the 10.3 label,
     * which upgradeIndex treats as already upgraded.
     */
    private static String detectSchemaVersion(ExternalIndex extIndex) {
        if (extIndex.getIndexInfoRecord() == 0L) {
            return "xDB 10.0";
        }
        if (extIndex.getConfigDoc() == 0L) {
            return "xDB 10.1";
        }
        return "xDB 10.3";
    }

    /**
     * Returns the first id containing "master", e.g. ["LI-x-master", "LI-x-0"] gives
     * "LI-x-master". It throws if no id contains it.
     */
    private static String findMasterSegmentId(List<String> segmentIds) {
        for (String id : segmentIds) {
            if (id.indexOf("master") != -1) {
                return id;
            }
        }
        throw new MinetraException(2, "there is no master segment in the list: " + segmentIds);
    }

    /**
     * Returns every id except the master's, in the original order. It throws if there is no
     * master.
     */
    private static List<String> findSubIndexSegmentIds(List<String> segmentIds) {
        List<String> result = Lists.newArrayList();
        String masterId = findMasterSegmentId(segmentIds);
        for (String id : segmentIds) {
            if (!id.equals(masterId)) {
                result.add(id);
            }
        }
        return result;
    }

    // return final indexes number of specific index
    private static int countFinalIndexes(File indexDirFile) {
        // Counts the index_info entries flagged final. readIndexList throws if index_info is
        // missing, and at least one final entry is asserted.
        int num = 0;
        List<LuceneIndex> list = readIndexList(indexDirFile);
        for (LuceneIndex info : list) {
            if (info.isIsFinal()) {
                num++;
            }
        }
        assert num > 0;
        return num;
    }

    /**
     * Looks for a file named luceneindex.bootstrap in the directory that FederationBootstrap
     * resolves for the database bootstrap. It returns null when that file is absent, which the
     * check methods and upgradeSegments treat as nothing to migrate.
     */
    public static File locateBootstrapFile(String dbBootstrapFilename) {
        File parentPathFile = FederationBootstrap.resolveFile(dbBootstrapFilename, null);
        File bootsrap = new File(parentPathFile, "luceneindex.bootstrap");
        if (!bootsrap.exists()) {
            return null;
        }

        return bootsrap;
    }

    /**
     * The entry's storage path is resolved against the database bootstrap, and the index directory
     * is the subdirectory named after the index.
     */
    private static File resolveIndexDir(IndexType indexInfo, String dbBootstrapFilename, String liName) {
        String path = indexInfo.getPath();
        return new File(FederationBootstrap.resolveFile(dbBootstrapFilename, path), liName);
    }

    // rebuild the index configuration document for the new segments
    private static void updateIndexConfig(TransactionSession session, MinetraIndex index, List<String> segmentIds,
            String masterSegmentId) {

        // Unmarshals the current config document, builds a new configuration that carries the new
        // segment ids, and stores it as a document in the master segment. The index then points at
        // the new document through its page-and-slot value.
        MultiPathIndex mpIndex = ((MultiPathIndex) index);
        DomDocument oldDoc = mpIndex.facetsEnabled();
        MinetraExternalIndexConfigurationIf oldConfig = new MinetraMultiPathConfiguration(
                SubPathXmlConfiguration.unmarshal(oldDoc));

        MinetraExternalIndexConfigurationIf newConfig = new MinetraMultiPathConfiguration(oldConfig, segmentIds);

        DatabaseImpl db = session.getDatabase();
        SegmentBase masterSegmRef = session.getSegmentRef(db, masterSegmentId, false);
        DomDocument newDoc = SubPathXmlConfiguration.toConfigDocument(masterSegmRef, newConfig);

        ExternalIndex extIndex = (ExternalIndex) mpIndex.getIndexBase();
        extIndex.setConfigDoc(newDoc.getPageAndSlot());

        // The old document's namebase is released and the index's cached config document is
        // cleared, so later reads go through the new config doc.
        oldDoc.releaseNamebase();
        mpIndex.setConfigDocument(null);
    }

    /**
     * Drops the first three characters (the length of "LI-") without checking them. For example
     * "LI-123e4567-e89b-12d3-a456-426614174000" parses to that UUID; UUID.fromString throws
     * IllegalArgumentException on a malformed remainder.
     */
    private static UUID parseLiUuid(String liName) {
        int pos = "LI-".length();
        String uuidStr = liName.substring(pos);
        return UUID.fromString(uuidStr);
    }

    /**
     * Parses index_info as XML and copies the version attribute of its external-index root element
     * onto the index. A missing file, a parse error, a wrong root element or a missing version
     * each raise a MinetraException.
     */
    private static void loadIndexVersion(ExternalIndex extIndex, File indexDirFile) {
        File indexInfoFile = new File(indexDirFile, "index_info");
        if (!indexInfoFile.exists()) {
            throw new MinetraException(2, "index_info file does not exists");
        }

        FileInputStream input;
        try {
            input = new FileInputStream(indexInfoFile);
        } catch (FileNotFoundException e) {
            throw new MinetraException(2006, e);
        }

        final InputSource source = new InputSource(input);

        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required because getLocalName returns null on nodes built by
            // a parser that is not namespace aware, and then the root check below would always
            // fail.
            dbf.setNamespaceAware(true);
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            doc = builder.parse(source);
        } catch (final Exception e) {
            throw new MinetraException(2, e, "Error parsing the index_info file: "
                    + indexInfoFile.getAbsolutePath());
        }

        final Element docElt = doc.getDocumentElement();
        // The document element must be 'external-index' with a required "version" attribute
        if (docElt.getNamespaceURI() != null || !"external-index".equals(docElt.getLocalName())) {
            throw new MinetraException(2, "The index_info file document element is not 'external-index': "
                    + source.getSystemId());
        }

        // Passing a null namespace matches only an unprefixed version attribute.
        Attr attrVersion = docElt.getAttributeNodeNS(null, "version");
        if (attrVersion == null) {
            throw new MinetraException(2,
                    "The required 'version' attribute missing on the index_info file document element: "
                            + source.getSystemId());
        }

        final String version = attrVersion.getNodeValue();

        extIndex.setVersion(version);
    }

    /**
     * Creates a compression map in the master segment, keyed by the UUID taken from the index
     * name, and records its node id on the index. It then fills the primary entry's path and value
     * namebases from the returnable_field_path and returnable_field_value files.
     */
    private static void upgradeReturnableMappings(TransactionSession session, String masterSegmentId, String liName,
            ExternalIndex extIndex, File indexDirFile) {
        UUID uuid = parseLiUuid(liName);
        SegmentBase masterSegment = session.getSegmentRef(session.getDatabase(), masterSegmentId, false);
        long comprMapNodeid = CompressionMap.create(masterSegment, uuid, 0);
        extIndex.setCompressionMapping(comprMapNodeid);

        CompressionMap mapRef = CompressionMap.open(session, comprMapNodeid);
        CompressionMapEntry primaryEntry = mapRef.getPrimaryEntry();
        Namebase valueMapping = primaryEntry.getValueMapping();
        Namebase pathMapping = primaryEntry.getPathMapping();

        File pathMappingFile = new File(indexDirFile, "returnable_field_path");
        File valueMappingFile = new File(indexDirFile, "returnable_field_value");

        loadMappingFile(pathMappingFile, pathMapping);
        loadMappingFile(valueMappingFile, valueMapping);
    }

    /**
     * Reads "code=value" lines from the base file and any siblings that add a suffix to its name.
     * A line starting with a space continues the previous value after a newline. The values are
     * then added to the namebase in ascending code order.
     */
    private static void loadMappingFile(File mappingFile, final Namebase mapping) {
        // The TreeMap sorts codes ascending for the gap filling below; a code seen again in a
        // later file replaces the earlier value.
        Map<Integer, String> map = Maps.newTreeMap();

        try {
            // Matches names equal to the base name, optionally followed by one character and
            // digits, e.g. returnable_field_value or returnable_field_value.2.
            File[] files = mappingFile.getParentFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.matches(mappingFile.getName() + "(.[0-9]*)?");
                }
            });

            for (File file : files) {
                String filePath = file.getAbsolutePath();
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));

                    // The pending entry is held here until the next key line or the end of file
                    // flushes it into the map.
                    Integer prevIdValue = null;
                    StringBuilder prevValue = null;

                    String line = null;
                    // When readLine returns null, continue jumps to the loop condition, which then
                    // ends the loop.
                    do {
                        line = br.readLine();

                        if (line == null) {
                            continue;
                        }

                        if (!line.isEmpty()) {
                            if (prevValue == null) {
                                prevValue = new StringBuilder();
                            }
                            // Continuation line: "5=first" followed by " second" yields value
                            // "first\nsecond" for code 5.
                            if (line.charAt(0) == ' ') {
                                prevValue.append('\n').append(line.substring(1));
                            } else {
                                // The limit of 2 keeps later '=' signs in the value: "7=a=b" gives
                                // code 7 and value "a=b".
                                String[] strs = line.split("=", 2);
                                if (strs.length != 2) {
                                    LOGGER.error("returnable field mapping is not consistent, [" + line
                                            + "] can not be loaded");
                                }
                                if (prevIdValue != null) {
                                    assert prevValue != null;
                                    String prevValueStr = prevValue.toString();
                                    map.put(prevIdValue, prevValueStr);
                                }
                                // Integer.valueOf throws NumberFormatException when the key is not
                                // a decimal integer.
                                prevIdValue = Integer.valueOf(strs[0]);
                                prevValue.setLength(0);
                                prevValue.append(strs[1]);
                            }
                        } else {
                            if ("".equals(line.trim())) {
                                LOGGER.error("empty line in file {} when load returnable field files", filePath);
                            }
                        }
                    } while (line != null);

                    // Flushes the last entry of the file, which no following key line would flush.
                    if (prevIdValue != null) {
                        assert prevValue != null;
                        String prevValueStr = prevValue.toString();
                        map.put(prevIdValue, prevValueStr);
                    }
                } finally {
                    if (br != null) {
                        br.close();
                    }
                }
            }
        } catch (IOException io) {
            throw new MinetraException(2006, io);
        }

        // fill gaps in the codes with unused random names so each value keeps its code
        int maxNamebaseCode = 0;
        // Real values are kept in a set so that a random filler can never take the place of one.
        Set<String> values = Sets.newHashSet(map.values());
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            int code = entry.getKey();
            // Codes arrive ascending from the TreeMap; a negative code or a code below the running
            // counter would trip this assertion.
            assert code >= maxNamebaseCode;
            while (code > maxNamebaseCode) {
                String value;
                do {
                    UUID uuid = UUID.randomUUID();
                    value = uuid.toString();
                } while (mapping.get(value) != -2 || values.contains(value));
                mapping.addName(value);
                maxNamebaseCode++;
            }

            String value = entry.getValue();
            mapping.addName(value);
            maxNamebaseCode++;
        }
    }

    /**
     * Always creates a fresh blacklist store in the master segment and points the index at it. A
     * stored blacklist is copied into it and then deleted. Otherwise the serialized files listed
     * in blackLists/meta are replayed into it; when the directory is absent the store stays empty.
     */
    private static void migrateBlackLists(TransactionSession session, File indexDirFile,
            String masterSegmentId, ExternalIndex extIndex) {

        DatabaseImpl db = session.getDatabase();
        SegmentBase masterSegment = session.getSegmentRef(db, masterSegmentId, false);
        long oldBlackList = extIndex.getBlackLists();

        // create a new blacklist node in the segment
        long newblNodeid = session.createExternalIndexStructures(masterSegment,
                ExternalIndex.ExternalStructureType.BLACK_LIST, null, null);

        // Although named for compression mappings, this call is used here to open the new node as
        // a BlackListStore.
        BlackListStore newBlacklist = ExternalIndex.openCompressionMapping(session, newblNodeid);

        if (oldBlackList == 0L) {

            try {
                File blackListDir = new File(indexDirFile, "blackLists");
                if (!blackListDir.exists()) {
                    extIndex.setBlackLists(newblNodeid);
                    return;
                }

                File blackListFile = new File(blackListDir, "meta");

                // The meta file lists the names of the blacklist files, resolved relative to the
                // blackLists directory.
                BlacklistNameList metaList = (BlacklistNameList) ConfigFileReader.readDocument(blackListFile);

                List<String> nameList = metaList.getBlackList();
                for (String path : nameList) {

                    FileInputStream fileIS = new FileInputStream(new File(blackListDir, path));
                    ObjectInputStream objectIS = new ObjectInputStream(new BufferedInputStream(fileIS));

                    // Each file holds one Java-serialized BlackList object.
                    BlackList blacklist = (BlackList) objectIS.readObject();

                    // Every node id from a file is entered with that file's single minimum LSN.
                    long lsn = blacklist.getMinLSN();
                    for (long nodeid : blacklist.getNodeIds()) {
                        newBlacklist.addEntry(lsn, nodeid);
                    }
                    fileIS.close();
                    objectIS.close();
                }

            } catch (Exception e) {
                throw new MinetraException(2, "unexpected exception during upgrade: " + e);
            }

        } else {
            BlackListStore oldBlackLists = ExternalIndex.openCompressionMapping(session, oldBlackList);
            oldBlackLists.copyTo(newBlacklist);
            oldBlackLists.deleteStore();
        }

        extIndex.setBlackLists(newblNodeid);
    }

    /**
     * Creates a new info record in the master segment holding one entry per sub-index listed in
     * index_info, and points the index at it. The old record is deleted only for the 10.1 label,
     * since under the 10.0 label the index has none.
     */
    private static void migrateInfoRecord(TransactionSession session, ExternalIndex extIndex, File indexDirFile,
            String masterSegmentId, List<String> segmentIds, String oldSchemaVersion) {

        DatabaseImpl db = session.getDatabase();
        SegmentBase masterSegment = session.getSegmentRef(db, masterSegmentId, false);

        long indexRecord = session.createExternalIndexStructures(masterSegment,
                ExternalIndex.ExternalStructureType.INFO_RECORD, null, null);

        ExternalIndexInfoRecord infoRecordRef = ExternalIndex.openInfoRecord(session, indexRecord);

        List<LuceneIndex> indexList = ExternalIndexUpgrader.readIndexList(indexDirFile);
        int num = ExternalIndexUpgrader.countFinalIndexes(indexDirFile);
        List<String> subIndexesSegments = findSubIndexSegmentIds(segmentIds);

        // Two segments per final index are expected beyond the master, e.g. 3 final indexes and 6
        // sub-index segments.
        assert subIndexesSegments.size() == 2 * num;

        for (LuceneIndex index : indexList) {
            // Each entry points at the sub-index folder named after it inside the index directory.
            LuceneIndexEntry entry = toIndexEntry(index, new File(indexDirFile, index.getIndexName()));

            if (entry.isFinalIndex()) {
                // Final sub-indexes are marked committed; the other entries are added as they are.
                entry.setCommitted(true);
            }

            infoRecordRef.addEntry(entry);
        }

        if (oldSchemaVersion.equals("xDB 10.1")) {
            long infoRecord = extIndex.getIndexInfoRecord();
            ExternalIndexInfoRecord oldInfoRecordRef = ExternalIndex.openInfoRecord(session, infoRecord);
            oldInfoRecordRef.deleteRecord();
        }

        extIndex.setIndexInfoRecord(indexRecord);
    }

    /**
     * Parses index_info as a LuceneIndexList. A missing file, an IOException and a JAXBException
     * are each rethrown as a MinetraException.
     */
    private static List<LuceneIndex> readIndexList(File indexDirFile) {
        File infoFile = new File(indexDirFile, "index_info");

        if (!infoFile.exists()) {
            throw new MinetraException(2, "there is no index_info file by path: "
                    + infoFile.getAbsolutePath());
        }
        try {
            LuceneIndexList list = (LuceneIndexList) ConfigFileReader.readDocument(infoFile);
            return list.getIndex();
        } catch (IOException ioe) {
            throw new MinetraException(2006, ioe);
        } catch (JAXBException e) {
            throw new MinetraException(2, e);
        }
    }

    /**
     * Wraps a sub-index as a LegacyIndexEntry at the given absolute path, copying its final flag
     * and its min and max LSN.
     */
    private static LuceneIndexEntry toIndexEntry(LuceneIndex index, File subIndexPath) {
        String entryName = index.getIndexName();
        long minLSN = index.getMinLSN();
        long maxLSN = index.getMaxLSN();
        boolean isFinal = index.isIsFinal();
        String filePath = subIndexPath.getAbsolutePath();
        LuceneIndexEntry entry = new LegacyIndexEntry(entryName, filePath);
        entry.setFinalIndex(isFinal);
        entry.setMinLSN(minLSN);
        entry.setMaxLSN(maxLSN);

        return entry;
    }

    /**
     * A missing file is a no-op, and a failed delete only logs a warning, so the cleanup sequences
     * keep going past undeletable files.
     */
    public static void deleteFileIfExists(File file) {
        if (!file.exists()) {
            return;
        }

        if (!file.delete()) {
            LOGGER.warn("could not delete  file: " + file.getAbsolutePath() + " during upgrade");
        }
    }

    private static void removeLegacyIndexFiles(File indexDirFile) {
        // index configuration file and all backups
        File file = new File(indexDirFile, "indexconfig.xml");
        // The .new and .old siblings are deleted as well; each is skipped if absent.
        deleteFileIfExists(file);
        deleteFileIfExists(new File(file.getAbsolutePath() + ".new"));
        deleteFileIfExists(new File(file.getAbsolutePath() + ".old"));

        // returnable fields file
        deleteMappingFiles(indexDirFile, "returnable_field_path");
        // Uses the same name pattern as loadMappingFile, so the files that were read are the ones
        // removed.
        deleteMappingFiles(indexDirFile, "returnable_field_value");

        // black list files
        deleteBlackLists(indexDirFile);

        // index_info and its siblings go last; the sub-index folders it listed are left in place.
        file = new File(indexDirFile, "index_info");
        deleteFileIfExists(file);
        deleteFileIfExists(new File(file.getAbsolutePath() + ".new"));
        deleteFileIfExists(new File(file.getAbsolutePath() + ".old"));
    }

    /**
     * Recursively removes each LI- folder in the index directory whose name is not a sub-index
     * listed in index_info, so listed sub-index folders survive.
     */
    private static void removeOrphanIndexFolders(File indexDirFile) {
        List<LuceneIndex> indexList = ExternalIndexUpgrader.readIndexList(indexDirFile);
        List<File> indexFolders = listLiFolders(indexDirFile);

        for (File f : indexFolders) {
            boolean found = false;
            for (LuceneIndex sub : indexList) {
                if (sub.getIndexName().equals(f.getName())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                FileUtil.deleteFile(f, true);
            }
        }
    }

    /**
     * Keeps entries whose names start with "LI-" and that are directories; plain files with that
     * prefix are ignored.
     */
    private static List<File> listLiFolders(File indexDirFile) {
        File[] liFiles = indexDirFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.startsWith("LI-")) {
                    return true;
                }
                return false;
            }
        });

        List<File> liFolders = new ArrayList<File>();
        for (File f : liFiles) {
            if (f.isDirectory()) {
                liFolders.add(f);
            }
        }

        return liFolders;
    }

    /**
     * Deletes every file matching the mapping name pattern. The final call on the base name is
     * harmless if the pattern already removed it, because missing files are skipped.
     */
    private static void deleteMappingFiles(File indexDirFile, String mappingName) {
        final File mappingFile = new File(indexDirFile, mappingName);
        File[] files = mappingFile.getParentFile().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.matches(mappingFile.getName() + "(.[0-9]*)?");
            }
        });

        for (int i = 0; i < files.length; i++) {
            deleteFileIfExists(files[i]);
        }
        deleteFileIfExists(mappingFile);
    }

    /**
     * Uses the meta file to find which blacklist files to delete, then removes meta, its .old and
     * .new siblings, and the directory. File.delete fails on a non-empty directory, so any
     * unlisted leftovers keep it and only a warning is logged.
     */
    private static void deleteBlackLists(File indexDirFile) {
        try {
            File blackListDir = new File(indexDirFile, "blackLists");
            if (!blackListDir.exists()) {
                return;
            }

            File blackListMetaFile = new File(blackListDir, "meta");

            BlacklistNameList metaList = (BlacklistNameList) ConfigFileReader.readDocument(blackListMetaFile);
            List<String> nameList = metaList.getBlackList();
            for (String name : nameList) {
                File blFile = new File(blackListDir, name);
                deleteFileIfExists(blFile);
            }

            deleteFileIfExists(blackListMetaFile);
            deleteFileIfExists(new File(blackListMetaFile.getAbsolutePath() + ".old"));
            deleteFileIfExists(new File(blackListMetaFile.getAbsolutePath() + ".new"));
            deleteFileIfExists(blackListDir);
        } catch (Exception e) {
            throw new MinetraException(2, "unexpected exception during upgrade: " + e);
        }
    }

    /**
     * Rewrites the bootstrap file without any entry whose name equals indexName. If none remain,
     * the file and its .new, .old and .lock siblings are deleted instead, after which
     * locateBootstrapFile returns null. Any failure becomes a MinetraException.
     */
    private static void removeIndexFromBootstrap(File liBootstrap, String indexName) {
        try {
            PluginType newPlugin = new ObjectFactory().createPluginType();
            PluginType oldPlugin = (PluginType) ConfigFileReader.readDocument(liBootstrap);

            for (IndexType indexInfo : oldPlugin.getIndex()) {
                if (!indexInfo.getName().equals(indexName)) {
                    newPlugin.getIndex().add(indexInfo);
                }
            }

            if (newPlugin.getIndex().size() == 0) {
                deleteFileIfExists(liBootstrap);
                deleteFileIfExists(new File(liBootstrap.getAbsoluteFile() + ".new"));
                deleteFileIfExists(new File(liBootstrap.getAbsoluteFile() + ".old"));
                deleteFileIfExists(new File(liBootstrap.getAbsoluteFile() + ".lock"));
            } else {
                JAXBElement<PluginType> newDocument = new ObjectFactory().createPlugin(newPlugin);
                ConfigFileWriter writer = new ConfigFileWriter(liBootstrap.getAbsolutePath());
                writer.save(newDocument);
            }
        } catch (Exception e) {
            throw new MinetraException(2006, e, "IO exception when writing external index list");
        }
    }

    /**
     * Applies only under the 10.1 schema label with a bootstrap file present. "primary" is listed
     * when flag bits 4 and 2 are both clear, and a primary server also lists its log names. Any
     * listed name causes a throw; the linked set keeps "primary" first in the message.
     */
    public static void checkNodesForMigration(FederationServer server, long flags) {
        Collection<String> nodes = Sets.newLinkedHashSet();
        if (server.retrieveSchemaVersion().equals("xDB 10.1")
                && ExternalIndexUpgrader.locateBootstrapFile(server.getBootstrapFilename()) != null) {
            if ((flags & 4L) == 0L
                    && (flags & 2L) == 0L) {
                nodes.add("primary");
            }
            if (server.isPrimary()) {
                nodes.addAll(server.getLogNames());
            }
            if (nodes.size() > 0) {
                throwShutdownRequired(nodes);
            }
        }
    }

    /**
     * Under the 10.0 schema label, with a bootstrap file present and flag bit 4 clear, it throws
     * with "primary" as the only listed node.
     */
    public static void checkLegacyBootstrap(String dbBootstrapFilename, String schemaVersion, long flags) {
        if (schemaVersion.equals("xDB 10.0")
                && locateBootstrapFile(dbBootstrapFilename) != null
                && (flags & 4L) == 0L) {
            Collection<String> nodes = Sets.newHashSet("primary");
            throwShutdownRequired(nodes);
        }
    }

    /**
     * Always throws a MinetraException whose message ends with the given node names.
     */
    private static void throwShutdownRequired(Collection<String> nodes) {
        throw new MinetraException(
                9650,
                "You should cleanly shutdown the database (with old version of xDB software) before migrating to the new version of xDB software: "
                        + nodes);
    }

}
