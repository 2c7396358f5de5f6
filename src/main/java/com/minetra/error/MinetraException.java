package com.minetra.error;

import java.util.ResourceBundle;

/**
 * Error codes for this exception type. getMessageConstant reports the name of the public static
 * final int field whose value equals the code, so every code here must stay a public static final
 * int with an all-uppercase name and a value not used by any other constant. The code in decimal,
 * for example "100" for INVALID_PARAMETER, is also the key of its message text in BUNDLE.
 */
public class MinetraException extends MinetraExceptionBase {
    /**
     * Serialized instances only deserialize against a class with this same value, so change it
     * only when the serialized form changes incompatibly. Being private, it is never seen by
     * getMessageConstant, which reads public fields only.
     */
    private static final long serialVersionUID = 2667234302311701839L;
    
    /*
     * GENERAL EXCEPTION ERRORS
     */
    /** Minetra internal error. This may mean that there is a problem with the database itself */
    public static final int INTERNAL_ERROR = 2;
    /** An invalid/incorrect parameter was specified */
    public static final int INVALID_PARAMETER = 100;
    /** The MinetraLock could not be acquired */
    public static final int LOCK_NOT_GRANTED = 101;
    /** The MinetraUser doesn't have the required access type for an MinetraObject */
    public static final int ACCESS_DENIED = 102;
    /** deprecated, the dead nodes don't exist anymore, please refetch your references */
    public static final int OBJECT_DEAD = 104;
    /** Operations invalid wrt. the current state of the database.  */
    public static final int INVALID_USE = 105;
    /** An element with the same name already exists  */
    public static final int NAME_ALREADY_EXISTS = 106;
    /** The transaction tries to commit a node which has been changed in the meantime */
    public static final int SNAPSHOT_TOO_OLD = 107;
    /** The name of a user, group or portal is incorrect */
    public static final int ILLEGAL_NAME = 108;
    /** The transaction has (tried to) modified data in a previous transaction */
    public static final int TRANSACTION_ALREADY_MODIFIED_DATA = 109;
    /** The given MinetraObject is closed. */
    public static final int OBJECT_CLOSED = 111;
    
    
    /*
     * SERIALIZATION ERRORS
     */
    /** The serialized form of the database was invalid */
    public static final int SERIALIZED_FORMAT_ERROR = 200;
    
    
    
    /*
     * CONNECTION ERRORS
     */
    /** A Federation is already open. Only one connection is allowed */
    public static final int FEDERATION_ALREADY_OPEN = 300;
    /** The current Minetra license is invalid  */
    public static final int INVALID_LICENSE = 301;
    /** No Connection to the Minetra database  */
    public static final int NOT_CONNECTED = 302;
    /** The user could not be authenticated */
    public static final int AUTHENTICATION_ERROR = 304;
    /** The client's version of the Minetra jar doesn't match with the version of the Minetra database. */
    public static final int WRONG_MINETRA_JAR_VERSION = 305;
    /** The client's version of the database is not compatible with the database of the Minetra database */
    public static final int CLIENT_SERVER_MISMATCH = 306;
    /** The MinetraLoginTicket is no longer valid */
    public static final int LOGIN_TICKET_ERROR = 307;
    /** There is already a Connection active */
    public static final int ALREADY_CONNECTED  = 312;
    /** The root user cannot connect to a database. */
    public static final int SUPERUSER_CANT_CONNECT_TO_DATABASE = 313;
    
    /*
     * TRANSACTION ERRORS
     */
    /** There is no active transaction */
    public static final int NO_TRANSACTION_ACTIVE = 400;
    /** The thread is not currently joined */
    public static final int CURRENT_THREAD_NOT_JOINED = 407;
    /** A new transaction has been started, while the old one was still active */
    public static final int TRANSACTION_STILL_ACTIVE = 408;
    /** The Thread is already joined */
    public static final int SESSION_ALREADY_JOINED = 409;
    
    
    

    /*
     * XML DB ERRORS
     */
    /** There is already a database with the given name  */
    public static final int DATABASE_EXISTS = 450;
    /** There is no database with the given name  */
    public static final int DATABASE_NOT_FOUND = 451;
    /** this is thrown by Minetra internally */
    public static final int FEDERATION_NOT_FOUND = 452;
    /** The database uses an incorrect(future) schema */
    public static final int INCORRECT_FEDERATION_SCHEMA = 453;

    /*
     * GROUP ERRORS
     */
    /** A group already exists with this name */
    public static final int GROUP_ALREADY_EXISTS = 501;

    /*
     * ACL ERRORS
     */
    /** Deleting or modification an MinetraAuthority(-POD) is not allowed within the current transaction */
    public static final int AUTHORITY_MODIFICATION_NOT_ALLOWED = 503;
    
    /*
     * QUERY PARSE ERRORS
     */
    /** A Parse error occured while parsing a query. */
    public static final int PARSE_ERROR = 900;
    /** The external file in the import did not exist */
    public static final int FILE_NOT_FOUND = 902;

    /*
     * QUERY PARSE ERRORS
     */
    public static final int QUERY_PARSE_ERROR = 1001;
    /**
     * A constant without its own bundle entry still works: getSimpleMessage then falls back to the
     * first parameter, or to no text at all. getMessage still starts with the constant's name.
     */
    public static final int INVALID_CONTEXT = 1003;
    public static final int QUERY_EXECUTE_ERROR = 1007;
    public static final int INVALID_ROOT_ERROR = 1010;
    public static final int SUB_RESOURCE_ERROR = 1012;
    public static final int PREFIX_ERROR = 1013;    
    public static final int INVALID_PATH = 1015;
    /** The parallel job was rejected as not possible to parallelize. */
    public static final int PARALLEL_JOB_REJECTED  = 1016;

    /*
     * AUTHENTICATION ERRORS
     */
    
    /** A password change failed, the supplied password didn't match the old password. */
    public static final int PASSWORD_ERROR = 1100;
    /** The password didn't match with the password required for the user. */
    public static final int PASSWORD_DOESNT_MATCH = 1101;
    /** The deletion of the administrator 'Minetra' is not allowed */
    public static final int ADMINISTRATOR_DELETION_ERROR = 1103;

    
    /*
     * USER DEFINED CLASS ERRORS
     */
    /** A user defined class could not be loaded. */
    public static final int USER_CLASS_NOT_FOUND = 1201;
    /** A user defined class could not be instantiated. */
    public static final int USER_CLASS_INSTANTIATION_FAILED = 1202;
    /** A user defined class could not be accessed. */
    public static final int USER_CLASS_ILLEGAL_ACCESS = 1203;
    /** A user defined class could not be cast to the proper class. */
    public static final int USER_CLASS_CAST_EXCEPTION = 1204;
    

    /*
     * INDEXER ERRORS
     */
    public static final int INDEX_ALREADY_EXISTS = 1808;
    /**
     * The indexer codes run from 1808 to 1823 with gaps. A new code may fill a gap only if no
     * other constant in the class already uses that value.
     */
    public static final int INDEX_NOT_ALLOWED = 1809;
    public static final int INDEX_LIST_NOT_SUPPORTED = 1810;
    public static final int ELEMENT_CHILD_NUMBER_ERROR = 1811;    
    public static final int ELEMENT_CHILD_TYPE_ERROR = 1812;    
    public static final int INDEX_DEFINITION_ERROR = 1813;    
    public static final int ELEMENT_NAMES_ERROR = 1814;
    public static final int INDEX_VALUE_FORMAT_ERROR = 1815;
    public static final int INDEX_KEY_TOO_LARGE = 1820;    
    public static final int DUPLICATE_KEY = 1822;
    public static final int INDEX_DOES_NOT_EXISTS = 1823;
    
    

    /*
     * EXTERNAL INDEXER ERRORS
     */
    public static final int INTERRUPTED_EXTERNAL_INDEX_MERGING = 1901;
    /**
     * This block starts at 1901 and ends at MERGE_ERROR = 1910. The next code here would be 1911,
     * which is free.
     */
    public static final int EXTERNAL_FAILED_TO_RETURN_INDEX = 1902;
    /** Index has not been created externally or has been taken offline with Repair Index method. */
    public static final int EXTERNAL_INDEX_OFFLINE = 1903;
    /** An index property (could be unique or fulltext) can be set only during index construction or marked to rebuild it. */
    public static final int INDEX_CANNOT_CHANGE_PROPERTY = 1904;
    /** A subpath configured for the index cannot be removed. */
    public static final int INDEX_CANNOT_DELETE_SUBPATHS = 1905;
    /** Name of the index directory cannot be changed once an external index has been constructed. */
    public static final int CANNOT_CHANGE_EXTERNAL_INDEX_PATH = 1906;
    /** Only external indices can be marked as merge required. */
    public static final int INDEX_CANNOT_BE_MERGED = 1907;
    /** Operation can be applied only to external indices. */
    public static final int INDEX_NOT_EXTERNAL = 1908;
    /** Cannot change index storage layout. */
    public static final int INDEX_CANNOT_CHANGE_STORAGE_LAYOUT = 1909;
    /** Error merging the indices. */
    public static final int MERGE_ERROR = 1910;
    
    

    /*
     * MULTIMEDIA ERRORS
     */
    
    /** Error from the JDBC driver while trying to connect to a database */
    public static final int JDBC_CONNECT_ERROR = 2000;
    /** The LOAD function could not load the XML value from the supplied URL */
    public static final int LOAD_ERROR = 2004;
    /** The supplied InputSource was invalid */
    public static final int INVALID_INPUT_ERROR = 2005;
    /** An error occurred during I/O */
    public static final int IO_ERROR = 2006;
    /** The file to import could not be found, while trying to load it */
    public static final int FILE_NOT_FOUND_ERROR = 2007;
    /** The given host was unknown */
    public static final int UNKNOWN_HOST = 2008;
    /** An connection with the host could not be established */
    public static final int CONNECTION_FAILED = 2009;

    /*
     * Various transform errors
     */
    /** The XML could not be transformed using XSLT */
    public static final int TRANSFORM_EXCEPTION = 2100;
    
    
    /*
     * CATALOG ERRORS
     */
    
    public static final int CATALOG_INCORRECT_VARIABLE = 2204;   

    /**
     * Codes 2205 and 2209 share the catalog block with documented neighbours. Each still needs a
     * bundle key of its own, "2205" or "2209".
     */
    public static final int CATALOG_CANNOT_REMOVE = 2205;

    /** A catalog is not available */
    public static final int CATALOG_NOT_PRESENT = 2206;   

    /** A catalog is already used for the database */
    public static final int CATALOG_ALREADY_PRESENT = 2207;   

    /** A catalog is not defined for the database */
    public static final int CATALOG_UNREACHABLE_FROM_DOCUMENT = 2209;   

    

    /*
     * MINETRA PROPERTIES ERRORS
     */
    /** If Minetra.properties file is not present on classpath or when resource bundle is made from it */
    public static final int NO_BOOTSTRAP_DEFINED = 2300;
    /** Happens during reading property files */
    public static final int EXCEPTION_READING_PROPERTIES = 2301;
    /** Value for property is not present */
    public static final int MISSING_PROPERTY_VALUE = 2302;
    /** Property value should be integer but it is not */
    public static final int NO_INTEGER_PROPERTY_VALUE = 2303;
    /** Property value should be float but it is not */
    public static final int NO_FLOAT_PROPERTY_VALUE = 2304;

    /** Property value has value outside acceptable range */
    public static final int ILLEGAL_PROPERTY_VALUE = 2306;
    
    

    /*
     * LOCATION ERRORS
     */
    /** A location error occured */
    public static final int LOCATION_ERROR = 2900;
    /** A XLink to a wrong node type was created */
    public static final int XLINK_WRONG_NODE_TYPE = 2901;
    /** XLink test failed */
    public static final int XLINK_ROUNDTRIP_ERROR = 2902;
    /**
     * The location block ends at 2903. Values up to 2999 are unused in this class.
     */
    public static final int XLINK_DOCUMENT_NOT_FOUND = 2903;
    
    
    /*
     * AS ERRORS
     */
    public static final int AS_UNSUPPORTED_METHOD = 3002;
    /**
     * The AS codes skip values between 3002 and 3008. Reusing a skipped value is only safe if no
     * other field in this class or a subclass already holds it.
     */
    public static final int AS_ACTIVATE_INTERNAL_SUBSET = 3003;
    public static final int AS_ACTIVATE_NOTYETADDED_MODEL = 3004;
    public static final int AS_DEFAULT_MODEL_ERROR = 3008;    
    
    /**
     * The LS codes 3010 and 3011 come right before the DOM3 block at 3020. Codes added here must
     * stay below 3020 to avoid a clash.
     */
    public static final int LS_WRITE_ERROR = 3010;
    public static final int LS_ERROR = 3011;

    
    /*
     * DOM3 Errors
     */
    
    /** An error occurred during the normalizeDocument call */
    public static final int NORMALIZE_DOCUMENT_ERROR = 3020;
    /** The schema was not found in Minetra */
    public static final int SCHEMA_NOT_FOUND = 3021;
    /** The location of the schema specification was not correct */
    public static final int SCHEMA_LOCATION_ERROR = 3022;
    
    // end DOM3 Errors
    
    /*
     * Format ERROR
     */
    /** An Invalid Format is used */
    public static final int FORMAT_EXCEPTION = 3200;
 
    
    /*
     * GROUP ERRORS
     */
    /** This error occurs when a user is removed from a group where he/she is not member of. */
    public static final int NO_GROUP_OF_USER = 3600;
    

    /*
     * QUERY ERRORS
     */
    /** The type of the XQuery result does not correspond with the supplied ResultType */
    public static final int INVALID_RESULT_TYPE = 3800;
    /** User does not have authority to add or modify an xquery value */
    public static final int INVALID_AUTHORITYVALUE = 3801;


    
    /*
     * XQUERY ERRORS
     */
    public static final int XQUERY_INTERNAL_ERROR = 3900;
    /** An error occurred because the xquery was wrong */
    public static final int XQUERY_PARSE_ERROR = 3901;
    /** An error occurred because the supplied value was wrong */
    public static final int XQUERY_ERROR_VALUE = 3902;
    /** Unknown function in the xquery syntax */
    public static final int XQUERY_UNKNOWN_FUNCTION = 3903;
    /** Unsupported XQuery construct */
    public static final int XQUERY_UNSUPPORTED = 3904;
    /** An unallowed operation occurred */
    public static final int XQUERY_OPERATION_NOT_ALLOWED = 3905;
    /** An user defined error occurred */
    public static final int XQUERY_USER_ERROR = 3906;


    /**
     * This code stands alone between the XQuery block (3900–3906) and the versioning block
     * (5000–5007). Its bundle key is "4001".
     */
    public static final int FTS_QUERY_PARSE_ERROR = 4001;

    
    /*
     * VERSIONING ERRORS
     */
    
    public static final int VERSION_CHECKED_OUT = 5000;
    /** Node already checked in */
    public static final int VERSION_NOT_CHECKED_OUT = 5001;
    /** Accessing or making changes to a Node of a VersionHistory is prohibited */
    public static final int VERSION_ACCESS_DENIED = 5002;
    /** Label with name already exists */
    public static final int VERSION_LABEL_ALREADY_EXISTS = 5003;
    /** Node has checkin lock by other user */
    public static final int VERSION_CHECKED_OUT_BY_OTHER_USER = 5004;
    /** Incompatible DomImplementations while checking in a version */
    public static final int WRONG_DOMIMPLEMENTATION_CHECKIN = 5005;
    /** Node is not of type mix:versionable */
    public static final int NODE_TYPE_NOT_VERSIONED = 5006;
    /** Node is already versioned */
    public static final int ALREADY_VERSIONED = 5007;
    /*
     * Lucene errors
     */
    public static final int LUCENE_ERROR = 6000;
    /**
     * The Lucene codes 6000–6013 are contiguous. New codes here continue at 6014.
     */
    public static final int LUCENE_MISSING_INDEX_DIRECTORY = 6001;
    public static final int LUCENE_QUERY_SYNTAX_ERROR = 6002;
    public static final int LUCENE_INDEX_DIRECTORY_LOCKED = 6003;
    public static final int LUCENE_INDEX_DIR_READONLY = 6004;    
    public static final int LUCENE_INDEX_DIRECTORY_EXIST = 6005;    
    public static final int LUCENE_INVALID_FORMAT_VERSION = 6006;
    public static final int LUCENE_SCHEDULER_ERROR = 6007;
    public static final int LUCENE_SNAP_SHOT_TOO_OLD_ERROR = 6008;
    /** The subpath configuration exists in different transactions and it is inconsistent. */
    public static final int SUB_PATH_CONFIGURATION_INCONSISTENT = 6009;
    /** The index is corrupted due to some problems. */
    public static final int LUCENE_INDEX_CORRUPTED = 6010;
    /**
     * These sit between documented Lucene codes. Renaming either one changes the text that
     * getMessage prints before the colon.
     */
    public static final int INVALID_SUBPATH = 6011;
    public static final int INVALID_STORAGE_PATH = 6012;
    /** Sub path does not exist or is deleted in current transaction. */
    public static final int SUB_PATH_NOT_EXIST = 6013;

    /*
     * FILE ERRORS
     */
    
    /** The file is bigger than the maximum filesize */
    public static final int MAX_FILESIZE_REACHED = 7002;

    /** segment id already exists */
    public static final int SEGMENT_ID_EXISTS = 7006;

    /** unknown segment id */
    public static final int SEGMENT_ID_UNKNOWN = 7007;
 
    /** Segment not empty */
    public static final int SEGMENT_NOT_EMPTY = 7008;

    /**
     * The file-error codes end at 7009. The bootstrap and server codes below begin at 8000.
     */
    public static final int SEGMENT_TEMPORARY = 7009;

    

    /** error reading bootstrap file */
    public static final int BOOTSTRAP_FILE_ERROR = 8000;

    /** server has been terminated */
    public static final int SERVER_TERMINATED = 8001;
    
    /** Driver has already been initialized */
    public static final int DRIVER_ALREADY_INITIALIZED = 8002;
    
    /** driver has not been initialized */
    public static final int DRIVER_NOT_INITIALIZED = 8003;

    /**
     * 8004 falls inside the 8000–8012 run. Because getMessageConstant returns whichever matching
     * field reflection yields first, a duplicate value here would give an unpredictable constant
     * name.
     */
    public static final int DATABASE_IN_USE = 8004;
    
    /** 
     * There is a transaction in the database which has only read permission (for example the backupTransaction or a file upload transaction)
     * and therefore should not be rolled back.  
     */
    public static final int TRANSACTION_READONLY = 8005;
    
    
    /** 
     * A backup is made on the database, while a new session tries to connect
     */
    public static final int BACKUP_IN_PROGRESS = 8006;    
    
    /** 
     * The connection to the database with the current Minetra session has been terminated
     */
    public static final int SESSION_TERMINATED = 8007;    

    /** 
     * Rollback only transaction has been committed
     */
    public static final int TRANSACTION_ROLLBACK_ONLY = 8008;

    /** 
     * Federation is in read only state
     */
    public static final int FEDERATION_READONLY = 8009;
    
    /** Maximum nuber of files reached for this database. */
    public static final int MAX_NUMBER_OF_FILES_REACHED = 8010;

    /** Current query or task is interrupted */
    public static final int INTERRUPTED = 8011;

    /** Current query or task is cancelled */
    public static final int CANCELLED = 8012;
    
    /*
     * LIBRARY ERRORS
     */
    
    public static final int CANNOT_FIND_LIBRARY = 9000;    
    /**
     * The backup codes 9001–9005 share the library block with 9000 and 9006–9007. Values 9008 and
     * 9009 are unused before FULL_LUCENE_FILES_UPGRADE_IS_REQUIRED at 9010.
     */
    public static final int BACKUP_NON_DETACHABLE = 9001;
    public static final int BACKUP_NON_READONLY = 9002;   
    public static final int BACKUP_DATABASE_NOT_EXIST = 9003; 
    public static final int BACKUP_SEGMENT_NUM_MISMATCH = 9004; 
    public static final int BACKUP_SEGMENT_NOT_FOUND = 9005;   
    public static final int LIBRARY_FEDERATION_MISMATCH = 9006;
    public static final int CLEAN_SHUTDOWN_REQUIRED = 9007;  
    
    
    /** 
     * Full Lucene files upgrade (including segments.gen file) is required
     */
    public static final int FULL_LUCENE_FILES_UPGRADE_IS_REQUIRED = 9010;
    
    
    /**
     * The codes 9101–9125 form one contiguous run. New codes continue at 9126 and must stay below
     * the clustering block, which starts at 9500.
     */
    public static final int SEGMENT_INVALID_USE = 9101;    
    public static final int INVALID_FOR_DETACHABLE_LIBRARY = 9102;
    public static final int CONCURRENT_ATTEMPTS_TO_SUSPEND_RO_TRANSACTIONS = 9103; 
    public static final int LIBRARY_HAS_COVERING_INDEX = 9104; 
    public static final int LIBRARY_NOT_APPENDED = 9105;    
    public static final int LIBRARY_NON_DETACHABLE = 9106;    
    public static final int LIBRARY_NOT_READONLY = 9107;
    public static final int LIBRARY_INVALID_STATE = 9108;
    public static final int SEGMENT_DETACHED = 9109;
    public static final int SEGMENT_NOT_DETACHED = 9110;
    public static final int SEGMENT_NOT_DETACH_POINT = 9111;
    public static final int SEGMENT_READONLY = 9112;
    public static final int SEGMENT_READWRITE = 9113;
    public static final int EXTERNAL_NODE = 9114;
    public static final int SEGMENT_NOT_DETACHABLE = 9115;    
    public static final int SEGMENT_UNUSABLE = 9116;    
    public static final int CANNOT_MARK_USABLE= 9117;
    public static final int CANNOT_FORCE_DETACH = 9118; 
    public static final int LIBRARY_NOT_FOUND = 9119; 
    public static final int NOT_SUPPORTED = 9120; 
    public static final int SEGMENT_BEING_DETACHED = 9121; 
    public static final int LIBRARY_CHILD_NOT_FOUND = 9122; 
    public static final int SEGMENT_NOT_READWRITE = 9123; 
    public static final int INVALID_NEW_SEGMENT_ID = 9124; 
    public static final int INVALID_DATA_FILE_NAME = 9125;
        
    
    /*
    * CLUSTERING ERRORS
    */
    public static final int NON_PRIMARY_NODE = 9500;

    /** 
     * When Cluster.xml file exist on the server and there is no defined name of
     * current node i.e. minetra.node system property is not set.
     * @see MinetraException#NODE_NAME_EXISTS
     */
    public static final int NODE_NAME_UNKNOWN = 9501;
    
    /** 
     * When Cluster.xml file does not exist on the server and there is already
     * node name defined i.e. minetra.node system property is set.
     * @see MinetraException#NODE_NAME_UNKNOWN
     */
    public static final int NODE_NAME_EXISTS = 9502;

    /** 
     * When configured host does not match the real host.
     */
    public static final int HOST_MISMATCH = 9503;
    
    /** 
     * When local data directory does not exist or it is not writable.
     * It may also indicate other problems with file system like network problems, etc.
     */
    public static final int DATA_DIR_NOT_FOUND = 9504;
 
    /** 
     * When local data directory does not contain Minetra files.
     * Or these files are not readable.
     */
    public static final int DATA_DIR_FORMAT_ERROR = 9505;
    
    /** 
     * When node name contain invalid characters.
     */
    public static final int INVALID_NODE_NAME = 9506;

    /**
     * When node name is confused with host name or domain name.
     */
    public static final int CONFUSING_NODE_NAME = 9507;
    
    
    /**
     * When port number is invalid (out of range 0-65535).
     */
    public static final int INVALID_PORT_NUMBER = 9508;

    /**
     * When there is already running local node instance with same name.
     */
    public static final int DUPLICATE_NODE_INSTANCE = 9509;
    

    /**
     * The run from 9608 to 9641 has gaps: 9612, 9620, 9621 and 9634 are unused here. A new code
     * put in a gap must not collide with a subclass constant either, because getFields also
     * returns subclass fields.
     */
    public static final int SWITCH_FROM_NON_PRIMARY_CONNECTION = 9608;
    public static final int CANNOT_UPDATE_MULTIPLE_NODES = 9609;
    public static final int USER_NOT_EXIST = 9610;
    public static final int INVALID_DATABASE_NAME = 9611;
    public static final int CANNOT_ADD_REMOVE_BINDINGS = 9613;
    public static final int CANNOT_REMOVE_LAST_BINDING = 9614;
    public static final int DESCENDANT_BOUND_TO_DIFFERENT_NODE = 9615;
    public static final int CANNOT_CHANGE_SEGMENT_TO_RW = 9616;
    public static final int ALL_SEGMENTS_MUST_HAVE_SAME_BINDING = 9617;
    public static final int CANNOT_REMOVE_NODE_WITH_BINDING = 9618;
    public static final int CANNOT_REMOVE_NODE_WHEN_RUNNING = 9619;
    public static final int OPERATION_ALLOWED_FOR_READONLY_LIBRARY_ONLY = 9622;
    public static final int ACCESS_PAGE_THROUGH_NON_BINDING = 9623;
    /**
     * The three variants have distinct values, so each is looked up under its own bundle key and
     * reported under its own name.
     */
    public static final int POTENTIAL_DISTRIBUTED_DEADLOCK_1 = 9624;
    public static final int POTENTIAL_DISTRIBUTED_DEADLOCK_2 = 9625;
    public static final int POTENTIAL_DISTRIBUTED_DEADLOCK_3 = 9626;
    public static final int HAS_MORE_THAN_ONE_BINDINGS = 9627;
    public static final int BACKUP_HAS_NO_META_DATA = 9628;
    public static final int LIBRARY_NOT_IN_BACKUP = 9629;
    public static final int DATA_CORRUPTION = 9630;
    public static final int NOT_LIB_ROOT_SEGMENT = 9631;
    public static final int CANNOT_UPDATE_NODE_WHEN_RUNNING = 9632;
    public static final int CANNOT_RESET_PRIMARY_LOG_DIRECTORY = 9633;
    public static final int CANNOT_SET_PRIMARY_NODE_ADDRESS = 9635;
    public static final int CANNOT_DELETE_LOG_FILE = 9636;
    public static final int LOG_DIRECTORY_INUSE = 9637;
    public static final int LOG_DIRECTORY_NOT_FOUND = 9638;
    public static final int CANNOT_REMOVE_PRIMARY_LOG_DIRECTORY = 9639;
    public static final int PRIMARY_LOG_DIRECTORY_1 = 9640;
    public static final int PRIMARY_LOG_DIRECTORY_EXCEPTION = 9641;
    public static final int UPGRADE_ERROR = 9650;
    /**
     * 9650 and 9700 stand apart from the run above. Their bundle keys are "9650" and "9700".
     */
    public static final int RPC_TRACING_SETTING_UNSUPPORTED = 9700;
    
    
    /*
     * Consistency checks extension errors
     */
    public static final int CONSISTENCY_CHECKER_UNKNOWN_RESULT = 9800;
    /** Index has not been created externally  or has been taken offline with Repair Index method. */
    public static final int REPAIR_INDEX_NOT_EXTERNAL = 9801;

    /*
     * Boost parameter errors
     */
    public static final int INVALID_BOOST_PARAMETERS = 9900; 
    /**
     * This code shares the boost block's range: 9900 and 9901 sit together, with 9951 the next
     * code used.
     */
    public static final int MINETRA_STATISTICS_OPERATION_ERROR = 9901;

    /** Cannot execute operation on not connected secondary database */
    public static final int NOT_CONNECTED_TO_SECONDARY_DATABASE = 9951;
    

    
    /**
     * Loaded once, when the class is initialized, under the fully qualified name of
     * MinetraExceptionResources. If that bundle can't be found, getBundle throws
     * MissingResourceException and the class fails to initialize, so no MinetraException can be
     * created.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(MinetraExceptionResources.class.getName());
    
    /**
     * Subclasses inherit this bundle unless they override the method. Their own codes then need
     * keys in this same bundle.
     */
    @Override
    protected ResourceBundle getResourceBundle() {
        return BUNDLE;
    }
    
    /**
     * The parameters fill the {0}, {1}, ... placeholders of the code's message. When the bundle
     * has no text for the code, the first parameter becomes the whole message.
     */
    public MinetraException(int errorcode,String...parameters) {
        super(errorcode, parameters);
    }

    /**
     * The cause's message, and the messages of its own causes, are appended by getMessage after ",
     * Original message: ".
     */
    public MinetraException(int errorcode, Throwable cause, String...parameters) {
        super(errorcode, cause,parameters);
    }

    
}
