/*
 * Shared constants for the Lucene plugin: index format versions, reserved field names, name
 * prefixes and suffixes, file names, and numeric defaults.
 */
package com.minetra.lucene;

public interface LucenePluginConstants
{
    public static final String LUCENE_INDEX_VERSION_1_0 = "1.0";
    /**
     * LuceneIndexHelper uses this value as its default current version.
     */
    public static final String LUCENE_INDEX_VERSION_2_0 = "2.0";

    public static final long DEFAULT_LSN = 0l;
    /**
     * The transaction id is negative, so it cannot clash with the zero default LSN.
     */
    public static final long INVALID_TRANSACTION_ID = -1l;
    /**
     * These reserved field names are wrapped in underscores.
     */
    public static final String INDEX_NODE_ID = "_minetra_node_id_name_";
    public static final String INDEX_NODE_CONTENT = "_minetra_node_content_";
    public static final String INDEX_STORED_RETURNABLE_FIELD = "_minetra_stored_returnable_field_";
    public static final String INDEX_STORED_PAYLOAD = "_minetra_stored_payload_";
    public static final String EXTERNAL_INDEX_NAME_PREFIX = "EI-";
    public static final String LUCENE_INDEX_NAME_PREFIX = "LI-";
    public static final String PAYLOAD_FIELD_TERM = "payload";
    public static final String PAYLOAD_FIELD_SUFFIX = "_pl";
    public static final String PAYLOAD_FIELD_NAME = "payload";
    public static final String MASTER_SEGMENT_SUFFIX = "master";
    public static final String LUCENEBLOBS_SEGMENT_SUFFIX = "luceneblobs";
    public static final String LUCENE_FILEPATH_NONE_PREFIX = "0";
    public static final String LUCENE_FILEPATH_EXISTS_PREFIX = "1";

    /**
     * These are the fixed file names for the bootstrap file and the index configuration.
     */
    public static final String BOOTSTRAP_NAME = "luceneindex.bootstrap";
    public static final String CONFIG_FILE_NAME = "indexconfig.xml";

    public static final String INDEX_INFO = "index_info";
    public static final String RETURNABLE_FIELD_PATH = "returnable_field_path";
    public static final String RETURNABLE_FIELD_VALUE = "returnable_field_value";
    public static final String BLACK_LIST_PATH = "blackLists";
    public static final String INDEX_INFO_NAME = "index_info";
}
