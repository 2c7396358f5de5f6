/*
 * Supplies the English texts for Ant task messages as a ListResourceBundle whose CO table holds
 * two kinds of key. The int constants are message codes, grouped in blocks such as 100–103 for
 * federation creation, 20000 onward for attribute messages and 30000 onward for consistency
 * checks. asString turns each code into the decimal string used as its key, and MinetraResources
 * looks up String.valueOf of the same int, filling placeholders through MessageFormat when it is
 * given arguments. The String constants such as FEDERATION are keys themselves and map to
 * lowercase nouns.
 */
package com.minetra.messages;

import java.util.ListResourceBundle;

/* see CO at the bottom for the key:value pairs */
public class  MinetraAntResourceBundle extends ListResourceBundle {

    /****** common args for MinetraFederationTask ****/

    public static final int CREATED_FEDERATION  =  100;
    /**
     * The templates for BOOTSTRAP, PAGESIZE and LOGDIR begin with indenting spaces and take one
     * {0} each. MessageFormat formats a Number with locale grouping, so in an English locale an
     * Integer 8192 gives "  pagesize: 8,192", while the String "8192" gives "  pagesize: 8192".
     */
    public static final int BOOTSTRAP           =  101;
    public static final int PAGESIZE            =  102;
    public static final int LOGDIR              =  103;
    /**
     * The three SUPPLY codes map to fixed sentences with no placeholder, so getMessage(code)
     * without arguments returns them unchanged.
     */
    public static final int SUPPLY_BOOTSTRAP    =  200;
    public static final int SUPPLY_LICENSEKEY   =  201;
    public static final int SUPPLY_PASSWORD     =  202;


    /******  attribute and generic messages ******/

    public static final int ATTRIBUTE_UNSET                 =  20000;
    /**
     * CREATED takes a kind and a name. Its _AT and _FROM siblings add a second kind and name, e.g.
     * CREATED_AT with {"database", "db1", "federation", "f1"} formats to "Created database db1 at
     * federation f1".
     */
    public static final int CREATED                         =  20001;
    public static final int CREATED_AT                      =  20002;
    public static final int DELETED                         =  20003;
    public static final int DELETED_FROM                    =  20004;
    public static final int DOESNT_EXIST                    =  20005;
    public static final int DOESNT_EXIST_AT                 =  20006;
    public static final int EXISTS                          =  20007;
    public static final int EXISTS_AT                       =  20008;
    public static final int WRITING_AT                      =  20009;
    public static final int ATTRIBUTE_UNSUPPORTED_VALUE     =  20010;
    /**
     * Takes four arguments, in this order: attribute, kind, name and the new value.
     */
    public static final int SET_VALUE				        =  20011;

    /**
     * These label constants are used directly as keys, not through asString, and map to lowercase
     * nouns. MinetraResources.getMessage takes only int codes and so cannot look them up; reading
     * one needs a getString call with the label itself.
     */
    public static final String FEDERATION               = "FEDERATION";
    public static final String SERVERNODE               = "SERVERNODE";
    public static final String DATABASE                 = "DATABASE";
    public static final String LIBRARY                  = "LIBRARY";
    public static final String INDEX                    = "INDEX";
    public static final String DIRECTORY				= "DIRECTORY";
    public static final String USER						= "USER";
    public static final String GROUP					= "GROUP";
    public static final String SEGMENT                  = "SEGMENT";
    /**
     * The key is "FILE", not the constant name, and it maps to "datafile".
     */
    public static final String DATAFILE                 = "FILE";
    public static final String MAXFILESIZE              = "MAXFILESIZE";

    /****** federation/database errors ****/

    public static final int DATABASE_FEDERATION_MIXED   = 20150;
    /**
     * In this block, FEDERATION_EXISTS, FEDERATION_UPDATED and REPLICA_REGISTERED take one
     * argument, and REPLICA_UNREGISTERED takes two: the replicator and the bootstrap file. The
     * rest are fixed sentences.
     */
    public static final int FEDERATION_DATABASE_UNSET   = 20151;
    public static final int FEDERATION_UPDATED          = 20152;
    public static final int FEDERATION_EXISTS           = 20153;
    public static final int REPLICA_REGISTERED          = 20154;
    public static final int REPLICA_UNREGISTERED        = 20155;
    public static final int CLOSING_THE_DRIVER          = 20156;

    /****** index/segment errors ****/

    public static final int INDEX_ADDED_2ARGS       = 20201;
    /**
     * The suffix gives the argument count: 2ARGS fills in a kind and a name, and 3ARGS adds the
     * options as {2}.
     */
    public static final int INDEX_ADDED_3ARGS       = 20202;
    public static final int CONFLICTING_ATTRIBUTES  = 20203;
    public static final int INVALID_ATTRIBUTE       = 20204;

    /****** library errors ****/
    public static final int LIBRARY_ADDED_PARENT            = 20250;
    /**
     * Takes two arguments with the parent second, whereas LIBRARY_ADDED_PARENT takes the parent as
     * its only argument.
     */
    public static final int LIBRARY_ADDED_NAME_PARENT       = 20251;
    public static final int LIBRARY_EXISTS                  = 20252;
    public static final int LIBRARY_DOESNT_EXIST            = 20253;
    public static final int LIBRARY_DELETED                 = 20254;
    public static final int LIBRARY_NOT_FOUND               = 20255;
    public static final int LIBRARYCHILD_NOT_FOUND          = 20256;
    public static final int LIBRARY_UPDATED                 = 20257;
    /**
     * Takes the library as {0} and its parent as {1}, the same order as LIBRARY_UPDATED.
     */
    public static final int LIBRARY_UPDATED_ATTRIBUTES_CONFLICT            = 20258;
    public static final int LIBRARY_BINDING_ADDED = 20259;
    /**
     * Its template names {1} before {0}, so callers pass the library and then the node, as for
     * LIBRARY_BINDING_ADDED, and the node still prints first. With {"lib1", "n2"} it reads "Remove
     * node n2 as one of the binding nodes of library lib1".
     */
    public static final int LIBRARY_BINDING_REMOVED = 20260;
    /**
     * LIBRARY_DETACHED takes the library and its root segment id; LIBRARY_ATTACHED takes the
     * segment and then the parent library.
     */
    public static final int LIBRARY_DETACHED      = 20261;
    public static final int LIBRARY_ATTACHED      = 20262;
    /**
     * This code and the three that follow map to fixed sentences with no placeholder.
     */
    public static final int LIBRARY_BACKUP_ONE_DATABASE = 20263;
    public static final int LIBRARY_BACKUP_LIBRARY_UNSET = 20264;
    public static final int LIBRARY_ATTACH_SEGMENT_NESTED_CONFLICT = 20265;
    public static final int LIBRARY_ATTACH_ONE_TARGET_LIBRARY = 20266;
    /**
     * It is numbered after the attach codes, yet its CO entry sits next to LIBRARY_DOESNT_EXIST.
     * The order of entries in CO has no effect on lookup.
     */
    public static final int LIBRARYCHILD_DOESNT_EXIST = 20267;

    /******* io errors *****/
    public static final int IO_ERROR                = 20301;
    /**
     * IO_ERROR, FILE_NOT_FOUND and SAX_ERROR each take one argument, the error detail or the file.
     */
    public static final int FILE_NOT_FOUND          = 20302;
    public static final int SAX_ERROR               = 20303;

    /****** file errors *****/
    public static final int FILE_EXISTS             = 20400;

    /*******  info *****/
    public static final int CLOSING_SESSION         = 20500;
    /**
     * RESTORING_DATABASE takes the bootstrap file. BACKINGUP_DATABASE takes three arguments: what
     * is backed up, its source and its target.
     */
    public static final int RESTORING_DATABASE      = 20501;
    public static final int BACKINGUP_DATABASE      = 20502;
    public static final int FEDERATION_REPLICATED 	= 20503;
    /**
     * DOCUMENT_IS_NEWER, PARSING_DOCUMENT and UPLOADING_BLOB each take two arguments, the document
     * or file first and the library second.
     */
    public static final int DOCUMENT_IS_NEWER      	= 20504;
    public static final int PARSING_DOCUMENT       	= 20505;
    public static final int UPLOADING_BLOB      	= 20506;
    public static final int SERIALIZING      		= 20507;
    public static final int DESERIALIZING_LIBRARY   = 20508;
    public static final int DESERIALIZING_DATABASE_ROOT = 20509;

    /******* other info ***** */
    public static final int LI_TOTAL_PAGES          		= 20600;

    /******* server node log traces ******* */
    public static final int SERVER_NODE_ADDED       		= 20900;
    /**
     * SERVER_NODE_ADDED takes five arguments: kind, name, two values printed as {2}:{3}, and the
     * log directories. SERVER_NODE_UPDATED takes the first four, and SERVER_NODE_REMOVED only the
     * kind and name.
     */
    public static final int SERVER_NODE_REMOVED     		= 20901;
    public static final int SERVER_NODE_UPDATED    			= 20902;
    /**
     * NODE_LOGDIR_ADDED and NODE_LOGDIR_REMOVED take a kind, a name and the server node; both
     * templates end in a trailing space.
     */
    public static final int NODE_LOGDIR_ADDED       		= 20903;
    public static final int NODE_LOGDIR_REMOVED     		= 20904;

    /*******  consistency checker messages ***/
    public static final int DATABASE_CONSISTENT 		= 30000;
    /**
     * INDEX_REPAIR_REPORT and INDEX_STATISTICS_REPORT use two newlines to put a blank line before
     * the report passed as {0}.
     */
    public static final int INDEX_REPAIR_REPORT = 30001;
    public static final int INDEX_STATISTICS_REPORT     = 30002;
    /**
     * The NOT_CONSISTENT templates take the object name and an errors report that starts on a new
     * line. For a node, the federation comes second and the report third.
     */
    public static final int DATABASE_NOT_CONSISTENT		= 30003;
    /**
     * The four option and report-path codes take one argument each.
     */
    public static final int CONSISTENCY_CHECK_OPTIONS	= 30004;
    public static final int CONSISTENCY_REPAIR_OPTIONS	= 30005;
    public static final int CONSISTENCY_STATISTICS_OPTIONS	= 30006;
    public static final int CONSISTENCY_REPORT_WRITTEN_TO	= 30007;
    public static final int FEDERATION_CONSISTENT       = 30008;
    public static final int FEDERATION_NOT_CONSISTENT	= 30009;
    public static final int LIBRARYCHILD_CONSISTENT    = 300010;
    public static final int LIBRARYCHILD_NOT_CONSISTENT = 30011;
    public static final int NODE_CONSISTENT  = 30012;
    public static final int NODE_NOT_CONSISTENT = 30013;
    /**
     * Each _DETAILED code adds one argument for the details to its plain counterpart, printed
     * after a newline. NODE_CONSISTENT_DETAILED therefore takes three: node, federation and
     * details.
     */
    public static final int LIBRARYCHILD_CONSISTENT_DETAILED  = 300014;
    public static final int DATABASE_CONSISTENT_DETAILED= 300015;
    public static final int FEDERATION_CONSISTENT_DETAILED  = 300016;
    public static final int NODE_CONSISTENT_DETAILED = 300017;

    /**
     * Turns a code into its key, e.g. 20001 becomes "20001". MinetraResources looks up
     * String.valueOf of the same int, so both sides must keep this plain decimal form.
     */
    public static String asString(int integer) {
        // String.valueOf never yields null for an int, so no key in CO is null; ListResourceBundle
        // rejects a null key with a NullPointerException when it builds its lookup.
        return String.valueOf(integer);
    }

    /**
     * Keys must be unique, because ListResourceBundle puts the entries into a map on first lookup
     * and a repeated key's later text would replace the earlier one. Label keys are uppercase
     * words and code keys are digits, so the two kinds cannot collide. When MinetraResources gets
     * null arguments it returns the template unformatted, with placeholders such as {0} still in
     * it.
     */
    static final Object[][] CO = {
         {FEDERATION, 						"federation"},
         {SERVERNODE, 						"server node"},
         {DATABASE,                         "database"},
         {LIBRARY,		                    "library"},
         {INDEX,                 		    "index"},
         {DIRECTORY,                        "directory"},
         {USER,                             "user"},
         {GROUP,                            "group"},
         {SEGMENT, 							"segment"},
         {DATAFILE, 						"datafile"},
         {MAXFILESIZE,						"maxFileSize"},
         {asString(CREATED_FEDERATION), 	"Created federation:"  },
         {asString(BOOTSTRAP),  			"  bootstrap: {0}"},
         {asString(PAGESIZE),   			"  pagesize: {0}"},
         {asString(LOGDIR),     			"    logdir: {0}"},
         {asString(SUPPLY_BOOTSTRAP), 		"please supply a bootstrap file"},
         {asString(SUPPLY_LICENSEKEY),      "please supply a licensekey"},
         {asString(SUPPLY_PASSWORD),        "please supply a superuser password"},
         {asString(ATTRIBUTE_UNSET), 		"The attribute \"{0}\" is required, and cannot be empty!"},
         {asString(CREATED), 				"Created {0} with name {1}"},
         {asString(CREATED_AT), 			"Created {0} {1} at {2} {3}"},
         {asString(DELETED), 				"Deleted {0} {1}"},
         {asString(DELETED_FROM),			"Deleted {0} {1} from {2} {3}"},
         {asString(EXISTS),                 "The {0} {1} exists"},
         {asString(EXISTS_AT),              "The {0} {1} exists at {2} {3}"},
         {asString(DOESNT_EXIST),           "The {0} {1} does not exist"},
         {asString(DOESNT_EXIST_AT),        "The {0} {1} does not exist at {2} {3}"},
         {asString(WRITING_AT),				"Writing {0} at {1}"},
         {asString(ATTRIBUTE_UNSUPPORTED_VALUE),"Attribute {0} was set to an unsupported value ({1})"},
         {asString(SET_VALUE),				"Attribute {0} of {1} {2} was set to {3}"},
         {asString(DATABASE_FEDERATION_MIXED), "Database and Federation cannot be mixed as nested elements"},
         {asString(FEDERATION_DATABASE_UNSET), "You must set at least one federation or database"},
         {asString(FEDERATION_EXISTS),		"Federation at {0} already exists, nothing to do."},
         {asString(FEDERATION_UPDATED),		"Updated licensekey of federation {0}"},
         {asString(REPLICA_REGISTERED),     "Registering replicator {0}"},
         {asString(REPLICA_UNREGISTERED),	"Unregistering replicator {0} from federation with bootstrap file {1}"},
         {asString(CLOSING_THE_DRIVER),		"Closing the Federation driver"},
         {asString(INDEX_ADDED_2ARGS), 		"Added {0} with name {1}"},
         {asString(INDEX_ADDED_3ARGS), 		"Added {0} with name {1}, and options {2}"},
         {asString(CONFLICTING_ATTRIBUTES),	"Cannot set both attributes at the same time: '{0}' and  '{1}'"},
         {asString(LIBRARY_ADDED_NAME_PARENT), "Created library with {0} under parent {1}"},
         {asString(LIBRARY_ADDED_PARENT), 	"Created library under parent {0}"},
         {asString(LIBRARY_EXISTS),			"Library {0} under parent {1} already exists"},
         {asString(LIBRARY_DOESNT_EXIST),	"Library {0} under parent {1} does not exist"},
         {asString(LIBRARYCHILD_DOESNT_EXIST),	"Library child {0} under parent {1} does not exist"},
         {asString(LIBRARY_DELETED),		"Library {0} under parent {1} was deleted"},
         {asString(LIBRARY_NOT_FOUND), 		"No library was found at path \"{0}\"" },
         {asString(LIBRARYCHILD_NOT_FOUND), "No librarychild found at the path {0}"},
         {asString(LIBRARY_UPDATED),		"Updated state of library {0} under parent {1}"},
         {asString(LIBRARY_UPDATED_ATTRIBUTES_CONFLICT),		"Attribute unusable cannot be used together with attribute searchable or readonly during updating state of library {0} under parent {1} "},
         {asString(LIBRARY_BINDING_ADDED),       "Bound library {0} to node {1} in addition to all the existing bindings"},
         {asString(LIBRARY_BINDING_REMOVED),    "Remove node {1} as one of the binding nodes of library {0}"},
         {asString(LIBRARY_DETACHED),    		"Detached library {0}, the root segment id is {1}"},
         {asString(LIBRARY_ATTACHED),    		"Attach the library on segment {0} under parent library {1}"},
         {asString(LIBRARY_BACKUP_ONE_DATABASE),"You must specify one and only one database to backup libraries"},
         {asString(LIBRARY_BACKUP_LIBRARY_UNSET),"You must specify libraries to backup"},
         {asString(LIBRARY_ATTACH_SEGMENT_NESTED_CONFLICT),"Don't use segmentid attribute in combination with nested type segment"},
         {asString(LIBRARY_ATTACH_ONE_TARGET_LIBRARY),"You must specify only one parent library under which to attach library"},
         {asString(IO_ERROR),				"Task execution has failed due to an IO Error: {0}"},
         {asString(FILE_NOT_FOUND), 		"Task execution has failed because it did not find file: {0}"},
         {asString(SAX_ERROR),				"There is a SAX problem with the file: {0}"},
         {asString(FILE_EXISTS),			"File {0} already exists"},
         {asString(CLOSING_SESSION), 		"Closing driver session" },
         {asString(RESTORING_DATABASE),		"Restoring database to bootstrap file {0}" },
         {asString(BACKINGUP_DATABASE),		"Backing up {0} from {1} to {2}"},
         {asString(FEDERATION_REPLICATED),	"Federation fully replicated into file {0}"},
         {asString(DOCUMENT_IS_NEWER),		"Document with name {0} is newer or the same in library {1}"},
         {asString(PARSING_DOCUMENT),   	"Parsing file {0} into library {1}"},
         {asString(UPLOADING_BLOB),			"Uploading file {0} into library {1} as BLOB"},
         {asString(SERIALIZING), 			"Serializing {0}" },
         {asString(DESERIALIZING_LIBRARY),  "Deserializing library {0}" },
         {asString(DESERIALIZING_DATABASE_ROOT), "Deserializing root library of {0}" },
         {asString(LI_TOTAL_PAGES), 		"Total Pages: {0}" },
         {asString(SERVER_NODE_ADDED),		"Added {0} with name {1}: {2}:{3} and log directories {4}" },
         {asString(SERVER_NODE_REMOVED),	"Removed {0} with name {1}"},
         {asString(SERVER_NODE_UPDATED),	"Updated {0} with name {1}: {2}:{3}"},
         {asString(NODE_LOGDIR_ADDED),      "Added {0} {1} to server node {2} "},
         {asString(NODE_LOGDIR_REMOVED),    "Removed {0} {1} from server node {2} "},
         {asString(DATABASE_CONSISTENT), 	"Database {0} is in consistent state"},
         {asString(DATABASE_CONSISTENT_DETAILED), 	"Database {0} is in consistent state:\n {1}"},
         {asString(INDEX_STATISTICS_REPORT),			"Index statistics report:\n\n {0}"},
         {asString(INDEX_REPAIR_REPORT),			"Index repair report:\n\n {0}"},
         {asString(DATABASE_NOT_CONSISTENT), "Database {0} is not in consistent state, errors report:\n {1}"},
         {asString(FEDERATION_CONSISTENT), 	"Federation {0} is in consistent state"},
         {asString(FEDERATION_CONSISTENT_DETAILED), 	"Federation {0} is in consistent state:\n {1}"},
         {asString(FEDERATION_NOT_CONSISTENT), "Federation {0} is not in consistent state, errors report:\n {1}"},
         {asString(LIBRARYCHILD_CONSISTENT), 	"Library child {0} is in consistent state"},
         {asString(LIBRARYCHILD_CONSISTENT_DETAILED), 	"Library child {0} is in consistent state:\n {1}"},
         {asString(LIBRARYCHILD_NOT_CONSISTENT), "Library child {0} is not in consistent state, errors report:\n {1}"},
         {asString(NODE_CONSISTENT), 	"Node {0} of the federation {1} is in consistent state"},
         {asString(NODE_CONSISTENT_DETAILED), 	"Node {0} of the federation {1} is in consistent state: :\n {2}"},
         {asString(NODE_NOT_CONSISTENT), "Node {0} of the federation {1} is not in consistent state, errors report:\n {2}"},
         {asString(CONSISTENCY_CHECK_OPTIONS),			"Checking consistency of: {0}"},
         {asString(CONSISTENCY_REPAIR_OPTIONS),			"Repairing options: {0}"},
         {asString(CONSISTENCY_STATISTICS_OPTIONS),			"Statistics options: {0}"},
         {asString(CONSISTENCY_REPORT_WRITTEN_TO),              "Writing consistency check report to {0}"},
     };

    /**
     * Exposes CO to ListResourceBundle, which reads it once per bundle instance to build its
     * lookup.
     */
    protected Object[][] getContents() {
        return CO;
    }
}

/* end of MinetraAntResourceBundle.java */
