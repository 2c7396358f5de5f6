/*
 * Produces a text report of statistics for Lucene-backed external indexes owned by libraries at or
 * below a root path. getLibraryExternalIndexInfo first gathers indexes from the database segments
 * and groups them by the owning library's full path. It then builds the adapters with the details
 * flag and walks each group. For each index with type code 11 it writes one line: library path,
 * index name and active segment, then for every sub-index its entry name and the output of the
 * adapter chosen for each requested option. With the details flag set each value carries a label
 * such as "LibPath="; otherwise only bare values separated by spaces appear.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.MinetraMultiPathIndex;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.LIList;
import com.minetra.lucene.LuceneExternalIndexManager;
import com.minetra.lucene.store.ExternalIndexBlackLists;
import com.minetra.lucene.store.LICompressionMapping;
import com.minetra.lucene.store.LICompressionMappingEntry;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LibraryExternalIndexStatisticsTool extends BasicStatisticsTool {
	private static final String DELIMITER = " ";

	private ExternalIndexStatisticsAdapter statisticsAdapter;
	private LibraryStatisticAdapterTool libraryStatisticInfoTool;
	/**
	 * Filled by getLibraryExternalIndexInfo before any report is written. Keys are library full
	 * paths, and each value lists that library's indexes in segment scan order. Because it is a
	 * HashMap, libraries are reported in no fixed order.
	 */
	private Map<String, List<MinetraMultiPathIndex>> luceneExternalIndexes;

	private final String rootPath;
	private final boolean recursive;
    private boolean displayDetails;

	public LibraryExternalIndexStatisticsTool(TransactionSession session, String rootPath, boolean recursive) {
		super(session);
		this.rootPath = rootPath;
		this.recursive = recursive;
	}

	public void getLibraryExternalIndexInfo(List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> statisticsOptions, ReportPrinter pw) {
		luceneExternalIndexes = collectIndexesForStatistics();
		// displayDetails must be set before both adapters are built, because each copies the flag
		// into its own final field when it is constructed.
		displayDetails = statisticsOptions.contains(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_DETAILS);
        statisticsAdapter = new ExternalIndexStatisticsAdapter(displayDetails);
        libraryStatisticInfoTool = new LibraryStatisticAdapterTool(displayDetails);
		getLibraryInfo(pw, statisticsOptions);
	}

	private void getLibraryInfo(ReportPrinter pw, List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> statisticsOptions) {
		for (Map.Entry<String, List<MinetraMultiPathIndex>> entry : luceneExternalIndexes.entrySet()) {
			List<MinetraMultiPathIndex> indexList = entry.getValue();
			for (MinetraMultiPathIndex index : indexList) {
				// Only indexes whose type code is 11 are reported; the rest of each group is
				// skipped without output.
				if (index.getType() == 11) {
					try {
						ExternalIndex externalIndex = (ExternalIndex) index.getIndexImpl();
						LIContext liContext = externalIndex.getLIContext();
						// The root segment id is looked up by index name in the Lucene index list
						// and passed to LuceneExternalIndex, whose active segment supplies the
						// last part of the library data.
						String rootSegmentId = liContext.getLuceneIndexesList(session).getRootSegmentId(liContext.getLIName());
						LuceneExternalIndexManager luceneIndexManager = new LuceneExternalIndexManager(session.getServer());

						LuceneExternalIndex luceneExternalIndex = new LuceneExternalIndex(luceneIndexManager, false, session,
                                liContext, rootSegmentId);

						String libraryData = libraryStatisticInfoTool.produceLibraryData(entry.getKey(),index.getName(),
                                luceneExternalIndex.getActiveSegment());
						getExternalIndexInfo(pw, libraryData, liContext, statisticsOptions);
					} catch (Exception e) {
						pw.println("exception happened during ls command execution: " + e);
						throw new MinetraException(2006, e);
					}
				}
			}
		}
	}

	/**
	 * Each sub-index record repeats the library data, then the entry name, then one chunk per
	 * requested option in the order the options were given. STATISTICS_INDEX_DETAILS is skipped
	 * because it only turns labels on. All records go into one builder with no line break between
	 * them, so the whole index prints as a single line, and an index with no sub-indexes prints an
	 * empty line.
	 */
	private void getExternalIndexInfo(ReportPrinter pw, String libraryData,  LIContext liContext, List<MinetraBasicConsistencyCheckerIf
			.DatabaseStatisticsOptions> statisticsOptions) {
		StringBuilder stringBuilder = new StringBuilder();
		List<LuceneIndexEntry> luceneSubIndexes = getSortedLuceneIndexEntries(liContext);
		for (int i = 0; i < luceneSubIndexes.size(); i++) {
			LuceneIndexEntry luceneSubIndex = luceneSubIndexes.get(i);
			String subIndexName = luceneSubIndex.getEntryName();
			stringBuilder.append(libraryData);
			stringBuilder.append((displayDetails ? "EntryName=" : "") + subIndexName + " ");
			for (MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions statisticsOption : statisticsOptions) {
				if (!statisticsOption.equals(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_DETAILS)) {
					stringBuilder.append(statisticsAdapter.getStatisticsData(statisticsOption, liContext, luceneSubIndex));
				}
			}
		}
		pw.getOutWriter().println(stringBuilder.toString());
	}

	/**
	 * Each Lucene index node id packs a page id and a slot. The index object is read from that
	 * slot, and its owner library is read from slot 0 of the owner's page to get the full path
	 * used as the grouping key.
	 */
	private Map<String, List<MinetraMultiPathIndex>> collectIndexesForStatistics() {
		IterableIterator<? extends SegmentBase> segments = session.getDatabase().getSegments();
		Map<String, List<MinetraMultiPathIndex>> indexes = Maps.newHashMap();
		for (SegmentBase segment : segments) {
			// Temporary and reserved segments are never scanned, so indexes stored in them are
			// left out of the report.
			if (segment.isTemporary() || segment.isReserved()) {
				continue;
			}
			// Segments without a Lucene index list contribute nothing.
			LIList liList = session.getLIList(segment);
			if (liList != null) {
				List<Long> nodeIds = liList.getAllLuceneIndexes();
				for (Long indexNodeid : nodeIds) {
					long pageid = StoredObject.getPageidFromPS(indexNodeid);
					int slot = StoredObject.getSlotFromPS(indexNodeid);
					Page page = session.getPage(pageid);
					MinetraMultiPathIndex minetraIndex = (MinetraMultiPathIndex) MinetraIndex.newMinetraIndex(page, slot);
					DomLibraryChild ownerLib = DomLibraryChild.newDomLibraryChild(session.getPage(minetraIndex.getOwnerId()), 0);
					String path = ownerLib.getFullPath();

					// The list for a path is created the first time that path is seen, so every
					// matching index owned by one library lands in the same list.
					if (indexInPath(path)) {
						if (!indexes.containsKey(path)) {
							List<MinetraMultiPathIndex> indexList = Lists.newArrayList();
							indexes.put(path, indexList);
						}
						indexes.get(path).add(minetraIndex);
					}
				}
			}
		}
		return indexes;
	}

	/**
	 * In recursive mode, rootPath itself and any library below it in the path hierarchy match.
	 * Otherwise the path must equal rootPath exactly.
	 */
	private boolean indexInPath(String path) {
		if (recursive) {
			// With rootPath "/a", the path "/a/b" matches but "/ab" does not, because the prefix
			// tested is "/a/". A rootPath that already ends in "/" is used as the prefix
			// unchanged.
			return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
		}
		return path.equals(rootPath);
	}

	/**
	 * Common base for the report adapters. It holds the label flag and appendData, which writes a
	 * value followed by the single-space DELIMITER.
	 */
	private abstract class StatisticsAdapterTool {
		protected final boolean displayFieldsDetails;
		
		StatisticsAdapterTool(boolean displayFieldsDetails) {
			this.displayFieldsDetails = displayFieldsDetails;
		}

		abstract String produceData() throws IOException;

		protected void appendData(String data, StringBuilder stringBuilder) {
			stringBuilder.append(data + DELIMITER);
		}
	}

	/**
	 * Base for the per-sub-index adapters that ExternalIndexStatisticsAdapter dispatches to. Here
	 * produceData just returns an empty string; the real work is in produceSubIndexData.
	 */
	private abstract class SubIndexAdapterTool extends StatisticsAdapterTool {
		SubIndexAdapterTool(boolean displayFieldsDetails) {
			super(displayFieldsDetails);
		}

		@Override
		String produceData() throws IOException {
			return "";
		}

		abstract String produceSubIndexData(LIContext liContext , LuceneIndexEntry luceneSubIndex) throws IOException;
	}

	private class SubIndexBlacklistSizeAdapterTool extends SubIndexAdapterTool{
		SubIndexBlacklistSizeAdapterTool(boolean displayFieldsDetails) {
			super(displayFieldsDetails);
		}

		@Override
		String produceSubIndexData(LIContext liContext, LuceneIndexEntry luceneSubIndex) {
			// The blacklist is read for the whole index context with a null second argument. The
			// count therefore does not depend on luceneSubIndex and is repeated for each
			// sub-index.
			ExternalIndexBlackLists.BlackListNodesFromIndex nodes = getBlackListFromIndex(liContext, null);
			long blacklistSize =0;
			// next() returns 0 once the nodes are used up, and each non-zero value adds one. Three
			// nodes give "BlacklistSize=3 " when details are on.
			while (nodes.next() != 0L) {
				blacklistSize++;
			}
			String blackListSizeHeader =  displayFieldsDetails ? "BlacklistSize=" : ""; 
			return blackListSizeHeader + blacklistSize + DELIMITER;
		}
	}

	private class SubIndexReturnableFieldsInfoTool extends SubIndexAdapterTool {
		SubIndexReturnableFieldsInfoTool(boolean displayFieldsDetails) {
			super(displayFieldsDetails);
		}

		@Override
		String produceSubIndexData(LIContext liContext, LuceneIndexEntry luceneSubIndex) throws IOException {
			// Lists every value name of every compression mapping entry of the context, each
			// followed by ";" and all inside braces, e.g. "{title;body;}". luceneSubIndex is not
			// consulted, so the same list appears for every sub-index.
			LICompressionMapping compressionMapping = liContext.getExternalIndexCompressMapping(session);
			String returnableFieldsHeader =  displayFieldsDetails ? "IndexField=" : "";
			StringBuilder fieldsStringBuilder = new StringBuilder(returnableFieldsHeader);
			fieldsStringBuilder.append("{");
			for (LICompressionMappingEntry entry : compressionMapping.getEntries()) {
				Namebase valueMapping = entry.getValueMapping();
				int mappingSize = valueMapping.getMappingIds().size();
				for (int i = 0 ; i< mappingSize; i++) {
					fieldsStringBuilder.append(valueMapping.get(i));
					fieldsStringBuilder.append(";");
				}
			}
			fieldsStringBuilder.append("}");
			return fieldsStringBuilder.toString();
		}
	}

	private class SubIndexSizeAdapterTool extends SubIndexAdapterTool {
		SubIndexSizeAdapterTool(boolean displayFieldsDetails) {
			super(displayFieldsDetails);
		}

		@Override
		String produceSubIndexData(LIContext liContext, LuceneIndexEntry luceneSubIndex) throws IOException {
			String subIndexName = luceneSubIndex.getEntryName();
			String numOfFields = displayFieldsDetails ? "NumOfFields=" : "";
			String subIndexSize = displayFieldsDetails ? "SubIndexSize=" : "";
			String numOdDocs = displayFieldsDetails ? "NumOfDocs=" : "";
			String numOfTerm = displayFieldsDetails ? "NumOfTerms=" : "";
			StringBuilder fieldsStringBuilder = new StringBuilder();
			// Four values are appended in a fixed order (size, field count, document count, term
			// count), each followed by a space. The field, document and term counts come from
			// helpers looked up by sub-index name.
			appendData(subIndexSize + luceneSubIndex.getSubIndexSize(session),fieldsStringBuilder);
			appendData(numOfFields + getNumOfFields(subIndexName, liContext), fieldsStringBuilder);
			appendData(numOdDocs + getNumOfDocs(subIndexName, liContext), fieldsStringBuilder);
			appendData(numOfTerm + getNumOfTerms(subIndexName, liContext), fieldsStringBuilder);
			return fieldsStringBuilder.toString();
		}
	}

	private class IndexParamsAdapterTool extends SubIndexAdapterTool {
		IndexParamsAdapterTool(boolean displayFieldsDetails) {
			super(displayFieldsDetails);
		}

		@Override
		String produceSubIndexData(LIContext liContext, LuceneIndexEntry luceneSubIndex) throws IOException {
			StringBuilder fieldsStringBuilder = new StringBuilder();
			String isFinalIndex = luceneSubIndex.isFinalIndex() ? "FINAL" : "NOT-FINAL";
			// The last merge time is read as milliseconds since the epoch and formatted with a
			// day-first pattern.
			Date currentDate = new Date(luceneSubIndex.getLastMergeTime());
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy-hh:mm:ss");
			appendData(displayFieldsDetails ? "MergeState=" + luceneSubIndex.getMergeState().toString() : luceneSubIndex.getMergeState().toString(),
                    fieldsStringBuilder);
			appendData(displayFieldsDetails ? "isFinalIndex=" + isFinalIndex : isFinalIndex, fieldsStringBuilder);
			appendData(displayFieldsDetails ? "LastMergeTime=" + dateFormat.format(currentDate) : dateFormat.format(currentDate), fieldsStringBuilder);
			appendData(displayFieldsDetails ? "MinLSN=" + Long.toString(luceneSubIndex.getMinLSN()) : Long.toString(luceneSubIndex.getMinLSN())
				, fieldsStringBuilder);
			appendData(displayFieldsDetails ? "MaxLSN=" + Long.toString(luceneSubIndex.getMaxLSN()) : Long.toString(luceneSubIndex.getMaxLSN())
					, fieldsStringBuilder);
			// Only FILE_BASED entries are cast to LuceneFileIndexEntry, which reports its
			// directory path. Every other entry type is cast to LuceneSegmentIndexEntry and
			// reports the id of its sub-index segment.
			if (luceneSubIndex.getEntryType() == LuceneIndexEntry.SubIndexType.FILE_BASED) {
				appendData(displayFieldsDetails ? "ExistsInFileSystem=" + ((LuceneFileIndexEntry) luceneSubIndex).getFilePath() :
						((LuceneFileIndexEntry) luceneSubIndex).getFilePath(), fieldsStringBuilder);
			} else {
				appendData(displayFieldsDetails ? "ExistsInSegment=" + ((LuceneSegmentIndexEntry) luceneSubIndex)
                        .getSubIndexSegment(session).getId()
                        : ((LuceneSegmentIndexEntry) luceneSubIndex).getSubIndexSegment(session).getId(), fieldsStringBuilder);
			}	
			return fieldsStringBuilder.toString();
		}
	}
	
	private class CompressionMappingAdapterTool extends SubIndexAdapterTool {
		CompressionMappingAdapterTool(boolean displayFieldsDetails) {
			super(displayFieldsDetails);
		}

		/**
		 * Hold the most recently computed sizes as text. They are overwritten on every call and
		 * read only within produceSubIndexData.
		 */
		private String compressionMappingValueSize;
		private String compressionMappingPathSize;

		@Override
		String produceSubIndexData(LIContext liContext, LuceneIndexEntry luceneSubIndex) throws IOException {
			StringBuilder fieldsStringBuilder = new StringBuilder();
			compressionMappingValueSize =  Integer.toString(getCompressionMappingSize(liContext, true));
			compressionMappingPathSize = Integer.toString(getCompressionMappingSize(liContext, false));
			appendData(displayFieldsDetails ? "CompressionMappingValueSize=" + compressionMappingValueSize : compressionMappingValueSize,
                    fieldsStringBuilder);
			appendData(displayFieldsDetails ? "CompressionMappingPathSize=" + compressionMappingPathSize : compressionMappingPathSize,
                    fieldsStringBuilder);
			return fieldsStringBuilder.toString();
		}

		/**
		 * Sums the number of mapping ids across all compression mapping entries, using the value
		 * mapping when getValueSize is true and the path mapping otherwise. For example, entries
		 * with 3 and 2 value ids give 5. Each call fetches the mapping from the context again.
		 */
		private int getCompressionMappingSize(LIContext liContext, boolean getValueSize) {
			LICompressionMapping compressionMapping = liContext.getExternalIndexCompressMapping(session);
			int size = 0;
			for (LICompressionMappingEntry entry : compressionMapping.getEntries()) {
				Namebase mappingNamebase;
				if (getValueSize) {
					mappingNamebase = entry.getValueMapping();
				} else {
					mappingNamebase = entry.getPathMapping();
				}
				size+= mappingNamebase.getMappingIds().size();
			}
			return size;
		}
	}
	
	private class LibraryStatisticAdapterTool extends StatisticsAdapterTool {
		LibraryStatisticAdapterTool(boolean displayFieldsDetails) {
			super(displayFieldsDetails);
		}

		@Override
		String produceData() {
			return "";
		}

		/**
		 * The index name is wrapped in braces. Without details the result looks like "/lib {idx}
		 * seg " with a trailing space, ready for the entry name that follows it.
		 */
		String produceLibraryData(String parentLibPath, String indexName, String luceneIndexActiveSegment) {
			indexName = "{" + indexName + "}";
			StringBuilder fieldsStringBuilder = new StringBuilder();
			appendData(displayFieldsDetails ? "LibPath=" + parentLibPath  : parentLibPath, fieldsStringBuilder);
			appendData(displayFieldsDetails ? "IndexName=" + indexName  : indexName, fieldsStringBuilder);
			appendData(displayFieldsDetails ? "ActiveSegment=" + luceneIndexActiveSegment : luceneIndexActiveSegment, fieldsStringBuilder);
			return fieldsStringBuilder.toString();
		}
	}

	/**
	 * Maps each statistics option to its adapter. Options with no adapter, such as
	 * STATISTICS_INDEX_DETAILS, contribute an empty string.
	 */
	private class ExternalIndexStatisticsAdapter {
		private final Map<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions, SubIndexAdapterTool> adapterTools = Maps.newHashMap();

		ExternalIndexStatisticsAdapter(boolean displayFieldsDetails) {
			adapterTools.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_BLACKLISTS , new SubIndexBlacklistSizeAdapterTool(displayFieldsDetails));
			adapterTools.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_PARAMS ,
					new IndexParamsAdapterTool(displayFieldsDetails));
			adapterTools.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_SIZE_INFO ,
					new SubIndexSizeAdapterTool(displayFieldsDetails));
			adapterTools.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS ,
					new SubIndexReturnableFieldsInfoTool(displayFieldsDetails));
			adapterTools.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_COMPRESSION_MAPPING_SIZE ,
					new CompressionMappingAdapterTool(displayFieldsDetails));
		}

		String getStatisticsData(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions statisticsOption ,
                                 LIContext liContext ,
                                 LuceneIndexEntry luceneSubIndex) {
			SubIndexAdapterTool adapterTool = adapterTools.get(statisticsOption);
			if (adapterTool != null) {
				try {
					// An IOException from an adapter yields an empty chunk for that option only.
					// Other exceptions propagate to getLibraryInfo, which aborts the report.
					return adapterTool.produceSubIndexData(liContext, luceneSubIndex);
				} catch (IOException e) {
					return "";
				}
			}
			return "";
		}
	}
}
