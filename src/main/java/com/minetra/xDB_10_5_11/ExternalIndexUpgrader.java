package com.minetra.xDB_10_5_11;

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
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.FederationBootstrap;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.FileBasedLuceneIndexEntry;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.store.CompressionMapping;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.store.LsnIndex;
import com.minetra.lucene.store.MappingEntry;
import com.minetra.lucene.upgrade.configuration.schema.BlacklistNameList;
import com.minetra.lucene.upgrade.configuration.schema.IndexType;
import com.minetra.lucene.upgrade.configuration.schema.LuceneIndex;
import com.minetra.lucene.upgrade.configuration.schema.LuceneIndexList;
import com.minetra.lucene.upgrade.configuration.schema.ObjectFactory;
import com.minetra.lucene.upgrade.configuration.schema.PluginType;
import com.minetra.plugin.lucene.externalindex.BlackList;
import com.minetra.util.FileUtils2;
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

/**
 * A helper class used to migrate external index structures from 10.0/10.1 to 10.5 version. Migration operations include
 * 1. build external index storage layout.
 * 2. move returnable fields into compression mapping.
 * 3. move blacklist into the master segment.
 * 4. move index_info into the master segment.
 */
public final class ExternalIndexUpgrader
{
    private static final Logger LOGGER = Loggers.getCoreLogger();
    
    private static final String LI_BOOTSTRAP = "luceneindex.bootstrap";
    
    private ExternalIndexUpgrader() {}
    
    /**
     * upgrade the legacy external indexes in caller's segments or the given segments if any
     * @param dbBootstrapFilename where the index stored, i.e. the bootstrap path
     * @param server server instance for accessing necessary configuration
     * @param existingSession open session provided
     * @param segmentIds if there are specified segment ids, upgrade will only happen in these segments. Or upgrade all
     * read-only and read-write segments listed in the bootstrap
     * @param forceCreateOnPrimary forcibly create external index structures in the final segment location. Note that
     * setting to {@code true} will enable the checks to ensure starting in the right upgrade state.
     * @return the segment updates collected during the upgrade, or null if there is no index updated.
     */
    public static Multimap<String, Pair<String, String>> upgradeExternalIndexes(
            String dbBootstrapFilename, LocalServer server, TransactionSession existingSession, 
            Collection<String> segmentIds, boolean forceCreateOnPrimary)
    {
        // When forceCreateOnPrimary is set, the server must be the primary and in upgrade mode;
        // without the flag nothing is required.
        assert !forceCreateOnPrimary || forceCreateOnPrimary && server.isPrimary() && server.isUpgrading();
        
        // With no luceneindex.bootstrap file beside the database bootstrap there is nothing to
        // upgrade, so null is returned rather than an empty multimap.
        File liBootstrap = getBootstrapFile(dbBootstrapFilename);
        if (liBootstrap == null)
            return null;
        
        // LinkedHashMultimap keeps the segment updates in upgrade order and drops repeated
        // identical key/value pairs.
        Multimap<String, Pair<String, String>> segListUpdates = LinkedHashMultimap.create();
        try
        {
            PluginType plugin = (PluginType) BootstrapReader.read(liBootstrap);
            for (IndexType indexInfo : plugin.getIndex())
            {
                String segmentId = indexInfo.getSegmentId();
                // An explicit segment list filters entries by segment id only, whatever their
                // state.
                if (segmentIds != null && !segmentIds.contains(segmentId))
                    continue;
                
                SegmentState state = SegmentState.valueOf(indexInfo.getState());
                // Without an explicit list, only READ_ONLY and READ_WRITE segments are upgraded.
                if (segmentIds == null && state != SegmentState.READ_ONLY && state != SegmentState.READ_WRITE)
                    continue;
                
                try
                {
                    Multimap<String, Pair<String, String>> updates = upgradeIndex(
                            indexInfo, dbBootstrapFilename, liBootstrap, server, existingSession, forceCreateOnPrimary);
                    if (updates != null)
                        segListUpdates.putAll(updates);
                }
                catch (Throwable t)
                {
                    LOGGER.error("failed to upgrade the index: " + indexInfo.getName() + ", external index name: " 
                            + indexInfo.getExternalName() + ". Manual index deletion/rebuild is needed.", t);
                    throw new MinetraException(MinetraException.UPGRADE_ERROR, t);
                }
            }
            // Callers get null, not an empty multimap, when no index produced segment updates.
            return segListUpdates.size() > 0? segListUpdates : null;
        }
        catch (FileNotFoundException e)
        {
            String message = MessageLocalizer.localize("BOOTSTRAP_READ_FAIL");
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, message);
        }
        catch (JAXBException e)
        {
            String message = MessageLocalizer.localize("BOOTSTRAP_PARSE_FAIL");
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, message);
        }
    }
    
    /**
     * upgrade an external index from 10.0/10.1 to 10.5
     * @param indexInfo be the bootstrap entry of the index for getting necessary information
     * @param liBootstrap the lucene index bootstrap file
     * @param server the server instance
     * @param forceCreateOnPrimary forcibly create external index structures in the final segment location. Note that
     * setting to {@code true} will enable the checks to ensure starting in the right upgrade state.
     * @return if any index updated, return the updated segment information, return {@code null} otherwise.
     */
    private static Multimap<String, Pair<String, String>> upgradeIndex(IndexType indexInfo, String dbBootstrapFilename, 
            File liBootstrap, LocalServer server, TransactionSession session, boolean forceCreateOnPrimary)
    {
        assert !forceCreateOnPrimary || forceCreateOnPrimary && server.isPrimary() && server.isUpgrading();
        
        TransactionSession workingSession = session;
        
        LuceneSettings props = server.getLuceneSettings();
        // Without a caller session, a private session is opened on the index's database. It is
        // committed at the end, or rolled back in the finally block.
        if (session == null)
        {
            workingSession = server.createSession();
            String dbName = indexInfo.getDatabaseName();
            long dbPage = server.getDatabasePageByDbName(dbName);
            workingSession.setPrimaryDatabaseAndUser(dbPage, 0, null, true, false);
            workingSession.begin();
        }

        boolean checkBinding = workingSession.getCheckBinding();
        // The binding check is switched off only while forcing creation on the primary, and
        // restored in finally only if it was on before.
        if (forceCreateOnPrimary && checkBinding)
        {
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
        List<Pair<String, String>> segmentsInfo = Lists.newArrayList();
        File indexDirFile;
        Multimap<String, Pair<String, String>> segListUpdates;
        try
        {
            // An unusable segment keeps its bootstrap entry, so a later run can still upgrade it.
            if (!segmRef.isUsable())
            {
                // skip segments that are not usable
                return null;
            }
            
            SegmentState state = segmRef.getState();
            // FAILED or OFFLINE segments are not expected here
            assert state == SegmentState.READ_ONLY || state == SegmentState.READ_WRITE;
            
            DomLibraryChild child = DomLibraryChild.newDomLibraryChild(new Page(workingSession, ownerid), 0);
            MinetraIndex index = (MinetraIndex) child.getIndexList().getIndex(xdbIndexName);
            ExternalIndex extIndex = (ExternalIndex) index.getIndexBase();
            
            // The schema version must be read before the migration steps below. They set the
            // configuration and info record node ids, which would make every index look like 10.5.
            // If a previous run got this far but failed later, the index reads as 10.5 here and
            // only its bootstrap entry is dropped.
            String oldSchemaVersion = getSchemaVersion(extIndex);
            if (oldSchemaVersion == "xDB 10.5")
            {
                // this is an already upgraded index, delete the entry and return null
                removeIndexFromBootstrap(liBootstrap, liName);
                return null;
            }
            
            indexDirFile = getIndexDirectory(indexInfo, dbBootstrapFilename, liName);
            
            // A read-only segment is made writable for the migration and set back to read-only
            // further down.
            if (state == SegmentState.READ_ONLY)
            {
                segmRef.setState(SegmentState.READ_WRITE);
            }
            long indexnodeid = index.getPageAndSlot();
            // The count of final sub-indexes sizes the storage layout. For example, 3 final
            // indexes must yield 6 sub-index segments plus the master segment, as asserted in
            // migrateInfoRecord.
            int finalIndexesNum = countFinalIndexes(indexDirFile);
            
            List<String> paths = Lists.newArrayList(storagePath);
            
            segmentsInfo =
                workingSession.externalIndexCreateStorageLayout(segmRef, liName, props.getTempPath(), paths, 
                        finalIndexesNum);
            List<String> segmentIds = ExternalIndex.getSegmentIdsFromInfos(segmentsInfo);
            // Throws if no created segment id contains "master".
            String masterSegmentId = findMasterSegmentId(segmentIds);
            
            boolean detachable = ExternalIndex.hasDetachableLibrary(child);
            ExternalIndex.createStorageSegments(workingSession.getDatabase(), segmentsInfo, 
                    segmRef.getBindingNode(), detachable, forceCreateOnPrimary);
            
            // Update the segments list of the external index node.
            segListUpdates = ExternalIndex.updateDetachableSegmentsWithInfos(segmentsInfo, index, true, false);
            
            SearchIndexRegistry liList = workingSession.getLuceneIndexList(segmRef);
            liList.addIndexInfo(extIndex.getNameOnPlugin(), indexnodeid, masterSegmentId, rootSegment, ownerid);
            
            // The configuration is rewritten first so that it lists the new segment ids. The
            // structures that follow are all created in the master segment.
            updateIndexConfiguration(workingSession, index, segmentIds, masterSegmentId);
            
            migrateReturnableFields(workingSession, masterSegmentId, liName, extIndex, indexDirFile);
            
            migrateBlackLists(workingSession, indexDirFile, masterSegmentId, extIndex);
            
            migrateInfoRecord(workingSession, extIndex, indexDirFile, masterSegmentId, segmentIds, oldSchemaVersion);
            
            // This reads index_info, so it must run before deleteLegacyIndexFiles removes that
            // file.
            loadIndexVersion(extIndex, indexDirFile);
            
            // Working on a segment bound to another node is only allowed on an upgrading primary
            // with forceCreateOnPrimary.
            boolean notBoundToCurrentNode = !segmRef.getBindingNodes().contains(server.getNodeName());
            assert !notBoundToCurrentNode || server.isPrimary() && server.isUpgrading() && forceCreateOnPrimary;
            
            // Checkpoint when the segment is read-only or bound to a different node; in the latter case the
            // server is restarted afterwards.
            if (state == SegmentState.READ_ONLY || notBoundToCurrentNode)
            {
                // The checkpoint persists the migration before the server restarts when the
                // segment is bound elsewhere.
                workingSession.checkpoint();
                if (notBoundToCurrentNode)
                {
                    server.restart(false, null);
                }
            }
            
            // The newly created storage segments are made read-only too, so the whole index
            // matches the original segment state.
            if (state == SegmentState.READ_ONLY)
            {
                segmRef.setState(SegmentState.READ_ONLY);
                for (String id : segmentIds)
                {
                    SegmentBase segm = workingSession.getSegmentRef(db, id, false);
                    segm.setState(SegmentState.READ_ONLY);
                }
            }
            
            // Only a session opened here is committed. A caller's session is checkpointed and left
            // open for the caller.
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
            
            // A private session still open here means the commit was never reached. Its work is
            // rolled back and the storage segments created for the index are force-deleted.
            if (session == null && workingSession.isOpen())
            {
                workingSession.rollback();
                deleteSegments(segmentsInfo, workingSession);
            }
        }
        
        // Note: this is the time to delete old legacy index files, including the mapping files, blacklist files once 
        // it is migrated into LSN index, and the index_info file. After the previous upgrading step is done, all the 
        // codes below are non-transactional. 
        deleteOrphanLiFolders(indexDirFile);
        
        deleteLegacyIndexFiles(indexDirFile);
        
        // The bootstrap entry is removed last. If an earlier step throws, the entry stays, and a
        // rerun sees schema 10.5 and just drops it.
        removeIndexFromBootstrap(liBootstrap, liName);
        
        return (segListUpdates != null && segListUpdates.size() > 0)? segListUpdates : null;
    }
    
    private static void deleteSegments(List<Pair<String, String>> segmentsInfo, TransactionSession session)
    {
        // Uses its own transaction. segmentsInfo may be empty, and ids that no longer exist are
        // skipped.
        if (!session.isOpen())
            session.begin();
        try
        {
            for (Pair<String, String> info : segmentsInfo)
            {
                String segmId = info.first;
                if (session.getDatabase().hasSegment(segmId))
                {
                    SegmentBase segm = session.getSegmentRef(session.getDatabase(), segmId, false);
                    segm.forceDelete();
                }
            }
            session.commit();
        }
        finally
        {
            if (session.isOpen())
            {
                session.rollback();
            }
        }
    }
    
    /**
     * The version is derived from which node ids are set: no info record means 10.0, an info
     * record without a configuration node means 10.1, and both mean 10.5.
     */
    private static String getSchemaVersion(ExternalIndex extIndex)
    {
        if (extIndex.getIndexInfoRecord() == 0L)
        {
            return "xDB 10.0";
        }
        else if (extIndex.getConfigDoc() == 0L)
        {
            return "xDB 10.1";
        }
        else
        {
            return "xDB 10.5";
        }
    }
    
    /**
     * Returns the first id containing "master". The layout must contain one.
     */
    private static String findMasterSegmentId(List<String> segmentIds)
    {
        for (String id : segmentIds)
        {
            if (id.indexOf("master") != -1)
                return id;
        }
        throw new MinetraException(MinetraException.INTERNAL_ERROR, 
                "there is no master segment in the list: " + segmentIds);
    }
    
    /**
     * Every id except the master. For example, [a-master, s1, s2] gives [s1, s2].
     */
    private static List<String> findSubIndexSegmentIds(List<String> segmentIds)
    {
        List<String> result = Lists.newArrayList();
        String masterId = findMasterSegmentId(segmentIds);
        for (String id : segmentIds)
        {
            if (!id.equals(masterId))
                result.add(id);
        }
        return result;
    }
    
    /**
     * Counts entries flagged final in index_info. At least one is expected.
     */
    private static int countFinalIndexes(File indexDirFile)
    {
        int num = 0;
        List<LuceneIndex> list = readLuceneIndexList(indexDirFile);
        for (LuceneIndex info : list)
            if (info.isIsFinal())
                num++;
        assert num > 0;
        return num;
    }
    
    /**
     * Returns null when the file does not exist, which the shutdown checks use to mean no legacy
     * indexes remain.
     */
    public static File getBootstrapFile(String dbBootstrapFilename)
    {
        File parentPathFile = FederationBootstrap.resolveFile(dbBootstrapFilename, null);
        File bootsrap = new File(parentPathFile, LI_BOOTSTRAP);
        if (!bootsrap.exists())
        {
            return null;
        }
        return bootsrap;
    }
    
    /**
     * The entry's path is resolved against the database bootstrap, and the index folder is the
     * index name inside it.
     */
    private static File getIndexDirectory(IndexType indexInfo, String dbBootstrapFilename, String liName)
    {
        String path = indexInfo.getPath();
        return new File(FederationBootstrap.resolveFile(dbBootstrapFilename, path), liName);
    }
    
    /**
     * The new configuration is built from the old one plus the new segment ids and stored in the
     * master segment. The old document is deleted only after the index points at the new one.
     */
    private static void updateIndexConfiguration(TransactionSession session, MinetraIndex index,
            List<String> segmentIds, String masterSegmentId)
    {
        MinetraMultiPathIndex mpIndex = (MinetraMultiPathIndex) index;
        DomDocument oldDoc = mpIndex.getDocument();
        MinetraExternalIndexConfigurationIf oldConfig = 
            // read corresponding old configuration
            new MinetraMultiPathConfiguration(SubPathXmlConfiguration.readConfiguration(oldDoc));
        MinetraExternalIndexConfigurationIf newConfig = new MinetraMultiPathConfiguration(oldConfig, segmentIds);
        
        DatabaseImpl db = session.getDatabase();
        SegmentBase masterSegmRef = session.getSegmentRef(db, masterSegmentId, false);
        DomDocument newDoc = SubPathXmlConfiguration.buildConfigDocument(masterSegmRef, newConfig);
        ExternalIndex extIndex = (ExternalIndex) mpIndex.getIndexBase();
        // Set the nodeid of the new document
        extIndex.setConfigDoc(newDoc.getPageAndSlot());
        // delete old configuration nodes
        oldDoc.deleteBasicLibraryChild();

        // Persists the changed index node.
        mpIndex.writeChildIndexUnchecked(null);
    }
    
    private static UUID parseLiUuid(String liName)
    {
        // liName must start with the 3-character prefix "LI-" followed by a UUID. Otherwise
        // UUID.fromString throws IllegalArgumentException.
        final int pos = "LI-".length();
        String uuidStr = liName.substring(pos);
        return UUID.fromString(uuidStr);
    }
    
    /**
     * Load the version of the index.
     */
    private static void loadIndexVersion(ExternalIndex extIndex, File indexDirFile)
    {
        File indexInfoFile = new File(indexDirFile, "index_info");
        if (!indexInfoFile.exists())
        {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "index_info file does not exists");
        }
        FileInputStream input;
        try {
            input = new FileInputStream(indexInfoFile);
        } catch (FileNotFoundException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
        InputSource source = new InputSource(input);
        
        Document doc;
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External entities are disabled so parsing reads only the file itself.
            dbf.setNamespaceAware(true);
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            doc = builder.parse(source);
        }
        catch (Exception e)
        {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, 
                    "Error parsing the index_info file: " + indexInfoFile.getAbsolutePath());
        }
        
        Element docElt = doc.getDocumentElement();
        if (docElt.getNamespaceURI() != null || !"external-index".equals(
                docElt.getLocalName()))
        {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, 
                    "The index_info file document element is not 'external-index': " + source.getSystemId());
        }
        
        Attr attrVersion = docElt.getAttributeNodeNS(
                    null, "version");
        if (attrVersion == null)
        {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, 
                    "The required 'version' attribute missing on the index_info file document element: "
                    + source.getSystemId());
        }
        String version = attrVersion.getNodeValue();
        extIndex.setVersion(version);
    }

	private static void migrateReturnableFields(TransactionSession session, String masterSegmentId,
			String liName, ExternalIndex extIndex, File indexDirFile) {
		// The compression mapping is created in the master segment and keyed by the UUID taken
		// from the index name.
		UUID uuid = parseLiUuid(liName);
		SegmentBase masterSegment = session.getSegmentRef(session.getDatabase(), masterSegmentId, false);
        long comprMapNodeid = CompressionMapping.createMappingWithFormat(masterSegment, uuid, 0);
        extIndex.setCompressionMapping(comprMapNodeid);
        CompressionMapping mapRef = CompressionMapping.open(session, comprMapNodeid);
        
        MappingEntry primaryEntry = mapRef.getDefaultEntry();
        Namebase valueMapping = primaryEntry.getSecondRef();
        Namebase pathMapping = primaryEntry.getFirstRef();
        File pathMappingFile = new File(indexDirFile, "returnable_field_path");
        File valueMappingFile = new File(indexDirFile, "returnable_field_value");
        
        // The path file fills the path mapping and the value file fills the value mapping of the
        // default entry.
        loadReturnableFieldMappings(pathMappingFile, pathMapping);
        loadReturnableFieldMappings(valueMappingFile, valueMapping);
	}

	/**
	 * Load returnable field default mapping from files at the given path.
	 * 
	 * @param mappingFile The file
	 * @param mapping The mapping to load in
	 */
	private static void loadReturnableFieldMappings(File mappingFile,
			Namebase mapping) {
		/**
		 * The codes in the mapping files may have gaps. Thus, we load the 
		 * files into a map and then fill the NameBase, with random data for 
		 * the gaps, so that every value keeps its code in the NameBase.
		 *  
		 * The reason we use TreeMap is because we want the keys be loaded in order 
		 * so that we can easily fill the gaps.
		 */
		Map<Integer, String> map = Maps.newTreeMap();
		try {
			// Matches the base name alone or followed by a suffix, for example
			// returnable_field_value and returnable_field_value.1. All matching files are merged
			// into one map, and a code repeated in another file keeps whichever value is read
			// last.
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
    				Integer prevIdValue = null;
    				StringBuilder prevValue = null;
    				String line;
    				do {
    					line = br.readLine();
    					if (line != null) {
    						if (!line.isEmpty()) {
    							if (prevValue == null) {
        							prevValue = new StringBuilder();
    							}
    							
    							// A line starting with a space continues the previous item on a
    							// new line. For example, "5=a" followed by " b" stores code 5 as
    							// "a\nb".
    							if (line.charAt(0) == ' ') {
    								// it is a continuation of a mapping item
    								prevValue.append('\n').append(line.substring(1));
    							} else {
    								// Splits only at the first '=', so values may contain '='.
    								String[] strs = line.split("=", 2);
    								if (strs.length != 2) {
        								LOGGER.error("returnable field mapping is not consistent, [" + line + "] can not be loaded");
        							}
    								
    								// finish previous value
    								if (prevIdValue != null) {
    									assert prevValue != null;
    									String prevValueStr = prevValue.toString();
        								map.put(prevIdValue, prevValueStr);
    								}
    								
    								// begin next value
    								prevIdValue = Integer.valueOf(strs[0]);
    								prevValue.setLength(0);
    								prevValue.append(strs[1]);
    							}
    						} else {
    							// Empty lines are logged and otherwise ignored.
    							if ("".equals(line.trim())) {
    								LOGGER.error("empty line in file {} when load returnable field files", filePath);
    							}
    						}
    					}
    				} while (line != null);
    				
    				if (prevIdValue != null) {
						assert prevValue != null;
						String prevValueStr = prevValue.toString();
        				map.put(prevIdValue, prevValueStr);
    				}
    			}
    			finally {
    				if (br != null) {
    					br.close();
    				}
    			}
    		}
		}
		catch (IOException io)
		{
			throw new MinetraException(MinetraException.IO_ERROR, io);
		}
		
		/*
		 * Namebase value[i] generally should unmap to i.
		 * Therefore we just need to iterate the map, and insert data into mapping.
		 * If a gap of consecutive keys is greater than 1, fill in a random value.
		 */
		int maxNamebaseCode = 0;
		// maxNamebaseCode tracks the next code addName assigns, which assumes the new mapping
		// starts empty at code 0. For codes {0, 1, 4}, two random fillers take codes 2 and 3 so
		// that the real value lands on 4.
		Set<String> values = Sets.newHashSet(map.values());
		for (Map.Entry<Integer, String> entry : map.entrySet()) {
			int code = entry.getKey();
			// Holds because TreeMap iterates keys in ascending order.
			assert code >= maxNamebaseCode;
			
			for (; code > maxNamebaseCode; ++maxNamebaseCode) {
				// insert a bogus value to fill gap
				String value;
				do {
					UUID uuid = UUID.randomUUID();
					value = uuid.toString();
				} while (mapping.get(value) != -2
						|| values.contains(value));
				mapping.getOrSet(value);
			}
			String value = entry.getValue();
			mapping.getOrSet(value);
			++maxNamebaseCode;
		}
	}

	/**
	 * Migrate black list node ID from files to master segment's LSN index.
	 */
	private static void migrateBlackLists(TransactionSession session, File indexDirFile, String masterSegmentId,
			ExternalIndex extIndex) {
		DatabaseImpl db = session.getDatabase();
		SegmentBase masterSegment = session.getSegmentRef(db, masterSegmentId, false);
		
		// create black list in master segment
		long oldBlackList = extIndex.getBlackLists();
		long newblNodeid = session.createExternalIndexStructures(masterSegment,
				ExternalIndex.ExternalStructureType.BLACK_LIST, null, null);
		LsnIndex newBlacklist = ExternalIndex.getCompressionMappingStore(session, newblNodeid);
		
		if (oldBlackList == 0L) {
			// 10.0, black lists stored in file, read them
			try {
				File blackListDir = new File(indexDirFile, "blackLists");
				if (!blackListDir.exists()) {
					extIndex.setBlackLists(newblNodeid);
					return;  // no blacklist
				}
				
				// get meta file
				File blackListFile = new File(blackListDir, "meta");
				// The meta file lists the names of the serialized blacklist files in blackLists.
				BlacklistNameList metaList = (BlacklistNameList) BootstrapReader.read(blackListFile);
				
				// read every single blacklist
				List<String> nameList = metaList.getBlackList();
				for (String path : nameList) {
					FileInputStream fileIS = new FileInputStream(new File(blackListDir, path));
	    			ObjectInputStream objectIS = new ObjectInputStream(new BufferedInputStream(fileIS));
	    		
	    			// get the black list object out of file
					BlackList blacklist = (BlackList) objectIS.readObject();
					
					// copy data into new black list LSN index
					long lsn = blacklist.getMinLSN();
					// Every node id of one blacklist is added under that blacklist's minimum LSN.
					for (Long nodeid : blacklist.getNodeIds()) {
						newBlacklist.addNode(lsn, nodeid);
					}
					
					fileIS.close();
					objectIS.close();
				}
			} catch (Exception e) {
				throw new MinetraException(MinetraException.INTERNAL_ERROR, 
						"unexpected exception during upgrade: " + e);
			}
		} else {
			// 10.1, black lists stored in LSN indexes, copy data from old index to new index
			LsnIndex oldBlackLists = ExternalIndex.getCompressionMappingStore(session, oldBlackList);
			// The old index is released after its nodes are copied to the new one.
			oldBlackLists.copyNodesTo(newBlacklist);
			
			oldBlackLists.releaseAllPages();
		}

		// The index points at the new blacklist only after all data is copied.
		extIndex.setBlackLists(newblNodeid);
	}

	/**
	 * Read index meta link records from specified file and migrate them to master segment's external index info record.
	 */
	private static void migrateInfoRecord(TransactionSession session, ExternalIndex extIndex, File indexDirFile,
			String masterSegmentId, List<String> segmentIds, String oldSchemaVersion) {
		DatabaseImpl db = session.getDatabase();
		SegmentBase masterSegment = session.getSegmentRef(db, masterSegmentId, false);
		
		long indexRecord = session.createExternalIndexStructures(masterSegment,
				ExternalIndex.ExternalStructureType.INFO_RECORD, null, null);
		ExternalIndexInfoRecord infoRecordRef = ExternalIndex.getExternalIndexInfoRecord(session,
				indexRecord);
		
		List<LuceneIndex> indexList = readLuceneIndexList(indexDirFile);
		
		int num = countFinalIndexes(indexDirFile);
		List<String> subIndexesSegments = findSubIndexSegmentIds(segmentIds);
		// Each final index should have two sub-index segments.
		assert subIndexesSegments.size() == 2 * num;
		
		for (LuceneIndex index : indexList) {		
			LuceneIndexEntry entry = toLuceneIndexEntry(index, new File(indexDirFile, index.getIndexName()));
			// Only final sub-indexes are recorded as committed. Each entry points at
			// indexDir/<indexName>.
			if (entry.isFinalIndex())
			{
			    // final indexes are marked as committed
			    entry.setCommitted(true);
			}
			infoRecordRef.addEntry(entry);
		}
		
		// In 10.1 an info record already exists in the database and is released. In 10.0 there is
		// none.
		if (oldSchemaVersion.equals("xDB 10.1")) {
    		    long infoRecord = extIndex.getIndexInfoRecord();
    		    ExternalIndexInfoRecord oldInfoRecordRef = ExternalIndex.getExternalIndexInfoRecord(session, infoRecord);
    		    oldInfoRecordRef.releaseAllPages();
		}
		
		extIndex.setIndexInfoRecord(indexRecord);
	}

	/**
	 * Load lucene index directory info from the legacy index_info file.
	 */
	private static List<LuceneIndex> readLuceneIndexList(File indexDirFile) {
		// A missing file throws code 2, an I/O error becomes 2006, and a parse error becomes 2.
		File infoFile = new File(indexDirFile, "index_info");
		if(!infoFile.exists())
			throw new MinetraException(MinetraException.INTERNAL_ERROR, 
					"there is no index_info file by path: " + infoFile.getAbsolutePath());
		try {
			LuceneIndexList list = (LuceneIndexList) BootstrapReader.read(infoFile);
			return list.getIndex();
		} catch (IOException ioe) {
			throw new MinetraException(MinetraException.IO_ERROR, ioe);
		} catch (JAXBException e) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
		}
	}
	
	private static LuceneIndexEntry toLuceneIndexEntry(LuceneIndex index, File subIndexPath) {
		String entryName = index.getIndexName();
		long minLSN = index.getMinLSN();
		long maxLSN = index.getMaxLSN();
		boolean isFinal = index.isIsFinal();
		
		String filePath = subIndexPath.getAbsolutePath();
		
		LuceneIndexEntry entry = new FileBasedLuceneIndexEntry(entryName, filePath);
		entry.setFinalIndex(isFinal);
		entry.setMinLSN(minLSN);
		entry.setMaxLSN(maxLSN);
		
		return entry;
	}

	/**
	 * A failed delete is only logged, so cleanup carries on.
	 */
	public static void deleteIfExists(File file)
	{
	    if (!file.exists())
	    {
	        return;
	    }
	    if (!file.delete())
            LOGGER.warn("could not delete  file: " + file.getAbsolutePath() + " during upgrade");
	}
	
	// delete legacy lucene index files
	private static void deleteLegacyIndexFiles(File indexDirFile)
	{
		// The .new and .old siblings are removed along with each file.
		File file = new File(indexDirFile,
				"indexconfig.xml");
		
		deleteIfExists(file);
		deleteIfExists(new File(file.getAbsolutePath() + ".new"));
		deleteIfExists(new File(file.getAbsolutePath() + ".old"));
		
		// delete mapping files
		deleteMappingFiles(indexDirFile, "returnable_field_path");
		// Uses the same pattern as the loader, so every file that was loaded is deleted.
		deleteMappingFiles(indexDirFile, "returnable_field_value");
		
		// delete blacklist files
		deleteBlackListFiles(indexDirFile);

		// delete index_info file
		file = new File(indexDirFile, "index_info");
		deleteIfExists(file);
		deleteIfExists(new File(file.getAbsolutePath() + ".new"));
		deleteIfExists(new File(file.getAbsolutePath() + ".old"));
	}
	
	private static void deleteOrphanLiFolders(File indexDirFile)
	{
	    List<LuceneIndex> indexList = readLuceneIndexList(indexDirFile);
	    
	    // Any LI- directory not named in index_info is deleted recursively.
	    List<File> indexFolders = listLiFolders(indexDirFile);
	    for (File f : indexFolders)
	    {
	        boolean found = false;
	        for (LuceneIndex sub : indexList)
	        {
	            if (sub.getIndexName().equals(f.getName()))
	            {
	                found = true;
	                break;
	            }
	        }
	        
	        if (!found)
	        {
	            FileUtils2.deleteDirectory(f, true);
	        }
	    }
	}
	
	private static List<File> listLiFolders(File indexDirFile)
	{
	    // Only entries starting with "LI-" that are directories are returned. Plain files with
	    // that prefix are ignored.
	    File[] liFiles = indexDirFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name)
            {
                if (name.startsWith("LI-"))
                    return true;
                return false;
            }
	    });

	    List<File> liFolders = new ArrayList<File>();
	    for (File f : liFiles)
	    {
	        if (f.isDirectory())
	        {
	            liFolders.add(f);
	        }
	    }
	    
	    return liFolders;
	}
	
	private static void deleteMappingFiles(File indexDirFile, final String mappingName) {
		final File mappingFile = new File(indexDirFile, mappingName);
		File[] files = mappingFile.getParentFile().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.matches(mappingFile.getName() + "(.[0-9]*)?");
			}
		});
		for (int i = 0; i < files.length; ++i) {
			deleteIfExists(files[i]);
		}
		deleteIfExists(mappingFile);
	}
	
	private static void deleteBlackListFiles(File indexDirFile) {
		try {
			File blackListDir = new File(indexDirFile, "blackLists");
			if (!blackListDir.exists())
				return;  // no blacklist
			
			File blackListMetaFile = new File(blackListDir, "meta");
			// The files to delete are found through the meta list. The directory is deleted last,
			// and File.delete removes it only once it is empty.
			BlacklistNameList metaList = (BlacklistNameList) BootstrapReader.read(blackListMetaFile);
			
			// delete every single blacklist
			List<String> nameList = metaList.getBlackList();
			for (String name : nameList) {
				File blFile = new File(blackListDir, name);
				deleteIfExists(blFile);
			}
			deleteIfExists(blackListMetaFile);
			deleteIfExists(new File(blackListMetaFile.getAbsolutePath() + ".old"));
			deleteIfExists(new File(blackListMetaFile.getAbsolutePath() + ".new"));
			deleteIfExists(blackListDir);
		} catch (Exception e) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, 
					"unexpected exception during upgrade: " + e);
		}
	}

	/**
	 * Removes specified Lucene index from the list stored in the file.
	 */
	private static void removeIndexFromBootstrap(File liBootstrap, String indexName) {
		try {
			PluginType newPlugin = new ObjectFactory().createPluginType();
			
			PluginType oldPlugin = (PluginType) BootstrapReader.read(liBootstrap);
			
			for (IndexType indexInfo : oldPlugin.getIndex())
			{
				// Every entry with this name is dropped, including duplicates.
				if (!indexInfo.getName().equals(indexName)) {
					newPlugin.getIndex().add(indexInfo);
				}
			}
			
		    // delete the whole file if no index entry left in the list
			if (newPlugin.getIndex().size() == 0) {
				deleteIfExists(liBootstrap);
				deleteIfExists(new File(liBootstrap.getAbsoluteFile() + ".new"));
				deleteIfExists(new File(liBootstrap.getAbsoluteFile() + ".old"));
				deleteIfExists(new File(liBootstrap.getAbsoluteFile() + ".lock"));
			} else {
				JAXBElement<PluginType> newDocument = new ObjectFactory().createPlugin(newPlugin);
			    BootstrapWriter writer = new BootstrapWriter(liBootstrap.getAbsolutePath());
			    writer.write(newDocument);
			}
		} catch (Exception e) {
		    throw new MinetraException(MinetraException.IO_ERROR, e,
		    		"IO exception when writing external index list");
		}
	}
	
	/**
	 * Throws MinetraException naming the nodes to shut down when a 10.1 database still has legacy external indexes
	 * to upgrade.
	 * 
	 * @param server the local server to be checked
	 * @param flags the startup flags
	 */
	public static void requireNodesShutdown(LocalServer server, long flags)
	{
	    Collection<String> nodes = Sets.newLinkedHashSet();
	    
	    // Applies only to a 10.1 database that still has a luceneindex.bootstrap file.
	    if (server.retrieveSchemaVersion().equals("xDB 10.1") 
	            && getBootstrapFile(server.getBootstrapFilename()) != null)
	    {
	        // "primary" is listed when flag bits 4 and 2 are both clear. On the primary, every log
	        // path is listed as well.
	        if ((flags & 4L) == 0 
	                && (flags & 2L) == 0)
	        {
	            nodes.add("primary");
	        }
	        if (server.isPrimary())
	        {
	            nodes.addAll(server.getLogPaths());
	        }
	        
	        if (nodes.size() > 0)
	        {
	            throwShutdownRequired(nodes);
	        }
	    }
	}
	
    public static void requireLegacyShutdown(String dbBootstrapFilename, 
            String schemaVersion, 
            long flags)
    {
        // For a 10.0 database with pending legacy indexes, this throws unless flag bit 4 is set.
        if (schemaVersion.equals("xDB 10.0") 
                && getBootstrapFile(dbBootstrapFilename) != null
                && (flags & 4L) == 0)
        {
            Collection<String> nodes = Sets.newHashSet("primary");
            throwShutdownRequired(nodes);
        }
    }
	
	/**
	 * Always throws, with code 9650.
	 */
	private static void throwShutdownRequired(Collection<String> nodes)
	{
        // throw new exception for the database has not been upgraded yet
        throw new MinetraException(MinetraException.UPGRADE_ERROR, 
        "You should cleanly shutdown the database (with old version of xDB software)" 
        + " before migrating to the new version of xDB software: " + nodes);
	}
}
