/*
 * Shared constants for the Lucene external index: version labels, node id sentinels, reserved
 * document field names, name prefixes, flag strings and file names.
 */
package com.minetra.xDB_10_5_11;

/**
 * The constants which are used by lucene index.
 */
public interface IndexConstants
{
    public static final String VERSION_1_0 = "1.0";
    public static final String VERSION_2_0 = "2.0";
    public static final String VERSION_4_0 = "4.0";

    /**
     * Node id sentinels: 0 means no node and -1 an invalid one.
     */
    long NO_NODE_ID = 0L;
    long INVALID_NODE_ID = -1L;

    /**
     * All reserved field names share the _minetra_ prefix.
     */
    String NODE_ID_NAME_FIELD = "_minetra_node_id_name_";
    String NODE_ID_DOC_VALUE_FIELD = "_minetra_node_id_doc_value";
    String NODE_CONTENT_FIELD = "_minetra_node_content_";
    String STORED_RETURNABLE_FIELD_PREFIX = "_minetra_stored_returnable_field_";
    String STORED_PAYLOAD_FIELD_PREFIX = "_minetra_stored_payload_";

    String VERSIONING_DATE_START_FIELD = "_minetra_versioning_date_start_";
    String VERSIONING_DATE_END_FIELD = "_minetra_versioning_date_end_";

    String EXTERNAL_INDEX_PREFIX = "EI-";
    String LIST_INDEX_PREFIX = "LI-";

    String PAYLOAD_FIELD = "payload";
    String PAYLOAD_SUFFIX = "_pl";
    String PAYLOAD_NAME = "payload";

    String MASTER_SEGMENT_NAME = "master";
    String BLOB_DIRECTORY_NAME = "luceneblobs";

    /**
     * Flags are stored as the strings "0" and "1".
     */
    String FLAG_FALSE = "0";
    String FLAG_TRUE = "1";

    /**
     * File names used for the index bootstrap file and its configuration.
     */
    static final String BOOTSTRAP_FILE_NAME = "luceneindex.bootstrap";
    static final String CONFIG_FILE_NAME = "indexconfig.xml";

    public static final String INDEX_INFO_NAME = "index_info";

    static final String RETURNABLE_PATH_FIELD = "returnable_field_path";
    static final String RETURNABLE_VALUE_FIELD = "returnable_field_value";
    static final String BLACK_LISTS_NAME = "blackLists";
    static final String INDEX_INFO_KEY = "index_info";
}
