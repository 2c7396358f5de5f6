/*
 * Declares every command-line option the tools know: an optional one-character short name, a long
 * name, whether the option takes a value and whether that value is secret. Constants are built
 * through a chain of constructors that fill in defaults. getDisplayName and toString render an
 * option for help listings and messages, and describe and describeBoolean wrap a constant into a
 * TypedOption. CONFLICTING_OPTION_SETS groups options that conflict with one another, such as the
 * segment options of the backup command.
 */
package com.minetra.tools;

import com.google.common.collect.ImmutableSet;

/**
 * Enum of the different option types for command line <b>tools</b>.
 */
enum OptionDeclaration implements OptionDeclarationBase {

    // Common options
    HELP_OPTION('h', "help", false),
    VERSION_OPTION('V', "version", false),
    VERBOSE_OPTION('v', "verbose", false),
    DEBUG_OPTION("debug", false) ,
    FEDERATION_OPTION('f', "federation", true),
    NON_INTERACTIVE_OPTION('y', "non-interactive", false),
    USERNAME_OPTION('u', "username", true),
    /**
     * The four-argument constructor takes isPassword before hasValue, so this option is both
     * secret and takes a value.
     */
    PASSWORD_OPTION('p', "password", true, true),
    CACHEPAGES_OPTION('c', "cache", true),

    // Output redirection options
    STDOUT_OPTION("stdout", true),
    STDOUT_APPEND_OPTION("stdout-append", true),
    STDERR_OPTION("stderr", true),
    STDERR_APPEND_OPTION("stderr-append", true),

    // ServerNode options
    SERVER_NODE_NAME_OPTION("nodename", true),

    // Other generic options
    OVERWRITE_OPTION("overwrite", false),
    FORCE_OPTION("force", false),

    //--------Command specific options
    ADMINPWD_OPTION((char)0, "adminpwd", true, true),
    /**
     * Option for stating the database that this tool points to
     */
    DBNAME_OPTION('d', "database", true),

    READ_WRITE_OPTION('W', "readwrite", false),
    PORT_OPTION("port", true),
    ADDRESS_OPTION("address", true),
    SSL_OPTION("ssl", false),
    CLIENT_AUTH_OPTION("clientauth", false),
    MASTER_OPTION("master", true),
    REPLICATOR_ID_OPTION("replicator", true),
    CLOSE_OPTION("close", false),
    BACKLOG_OPTION("backlog", true),
    FEDERATIONSET_OPTION("federationset", true),
    JAAS_NAME_HANDLER_OPTION("jaashandler", true),
    JAAS_CONFIG_OPTION("jaasconfig", true),
    JAAS_MODULE_OPTION("jaasmodule", true),
    // WebServer options
    WEBSERVER_PORT_OPTION("webserver-port", true),
    WEBSERVER_ADDRESS_OPTION("webserver-address", true),
    WEBSERVER_DISABLE_OPTION("webserver-disable", false),
    DISABLE_WEBADMIN_OPTION("disable-webadmin", false),

    VALIDATE_OPTION("validate", false),
    NO_NAMESPACES_OPTION("no-namespaces", false),
    XML_EXTENSIONS_OPTION("xmlextensions", true),
    FLATTEN_OPTION("flatten", false),
    TYPE_OPTION("type", true),
    DETAILS_OPTION("details", false),
    LIBRARY_OPTION("library", false),
    DETACHABLE_OPTION("detachable", false),
    LOCKWITHPARENT_OPTION("lockwithparent", false),
    CONCURRENTLIBRARY_OPTION("concurrentlibrary", false),
    NONSEARCHABLE_OPTION("nonsearchable", false),
    FLIP_OPTION("flip", false),
    RECURSIVE_OPTION('r', "recursive", false),
    ALL_OPTION("all", true),
    PATH_OPTION("path", true),
    MAXSIZE_OPTION("maxsize", true),

    TEMP_OPTION("temp", false),
    SERVER_HOST_NAME_OPTION("host", true),
    SERVER_LOG_PATH_OPTION("logpath", true),
    INCREMENTAL_OPTION("incremental", false),
    KEEPLOGFILES_OPTION("keeplogfiles", false),
    STANDALONE_OPTION("standalone", false),
    SKIPSEGMENTS_OPTION("skip-segments", true),
    INCLUDESEGMENTS_OPTION("include-segments", true),
    SKIPSEGMENTS_FILE_OPTION("skip-segments-file", true),
    INCLUDESEGMENTS_FILE_OPTION("include-segments-file", true),

    /**
     * Shares the long name "file" with INPUTFILE_OPTION; only this constant has the -o short form.
     */
    OUTPUTFILE_OPTION('o', "file", true),
    OUTPUTFILE_DEADOBJECTS("deadobjects", true),
    CHECKSEGMENTS_OPTION("check-segments", false),
    CHECKADMINPAGES_OPTION("check-adminpages", false),
    CHECKPAGESOWNER_OPTION("check-pagesowner", false),
    CHECKINDEXES_OPTION("check-indexes", false),
    CHECKBASICINDEXES_OPTION("checkbasic-indexes", false),
    CHECKDOMNODES_OPTION("check-domnodes", false),
    BACKUP_OPTION("backup", true),
    BACKUP_WORKDIR_OPTION("backup-workdir", true),
    REPAIR_LUCENE_INDEXES_SEGMENTS("repair-segments", false),
    REPAIR_CHECK_DUPLICATE_NODES("check-dups", false),
    REPAIR_EXT_INDEX_STRUCTURE("repair-index", false),
    REPAIR_CLEAN_MERGE("clean", false),
    REPAIR_FINAL_MERGE("final", false),
    REPAIR_INDEX_INFO("infofile", false),
    REPAIR_INDEX_RECORD("inforecord", false),
    REMOVE_INDEX_RECORD("removerecord", false),
    REPAIR_SYNC_OPERATION("sync-op", true),
    REPAIR_MASTER_INDEX_INFO("master-indexinfo", false),
    REPAIR_ENTRY_MIN_LSN("min-lsn", true),
    REPAIR_ENTRY_MAX_LSN("max-lsn", true),
    REPAIR_ENTRY_IS_FINAL("isfinal", true),
    REPAIR_ADD_BLACKNODE("addblacknode", true),
    REPAIR_REMOVE_BLACKNODE("removeblacknode", true),
    REPAIR_NODE_LSN("blacknode-lsn", true),
    IIC_DELETE("delete", true),
    STATISTICS_INDEX_TOTAL_DOCUMENTS_NUMBER("docs-num", false),
    STATISTICS_INDEX_LUCENE_PARAMS("lucene-params", false),
    STATISTICS_INDEX_LUCENE_LIST("lucene-list", false),
    STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS("lucene-rf", false),
    STATISTICS_INDEX_SIZE_INFO("lucene-sz", false),
    STATISTICS_LI_QUERY("query", true),
    STATISTICS_LI_QUERY_FIELD("queryfield", true),
    STATISTICS_LI_NODEID("nodeid", true),
    STATISTICS_LI_SUBINDEX_NAME("subind-name", true),
    STATISTICS_LI_FIELDNAME("fieldname", true),
    STATISTICS_BL_LSN("lsn", true),
    STATISTICS_BLACKLIST("lucene-bl", false),
    STATISTICS_COMPRESSION_MAPPING_SIZE("lucene-cm", false),

    //create tool options
    SU_PASSWD_OPTION((char)0, "supasswd", true, true),
    LICENSEKEY_OPTION("licensekey", true),
    CONFIG_OPTION("config", true),
    LOGDIR_OPTION("log", true),
    PAGESIZE_OPTION("pagesize", true),
    REPLICA_ID_OPTION("replicaid", true),
    REPLICA_BOOTSTRAP_OPTION("replicabootstrappath", true),
    REPLICA_ADD_OPTION("add",true),
    REPLICA_REM_OPTION("remove",true),
    REPLICA_LIST_OPTION("list", false),

    NAME_OPTION("name", true),
    VALUE_OPTION("value", true),
    REPAIR_OPTION("repair", false),
    INPUTFILE_OPTION("file", true),
    SEARCHABLE_OPTION("searchable", true),
    READONLY_OPTION("readonly", true),
    UNUSABLE_OPTION("unusable", false),
    WAIT_OPTION("wait", true),
    FLUSH_OPTION("flush", false),
    CHECKPOINT_OPTION("checkpoint", false),
    SYNC_OPTION("sync", false),
    RESUME_OPTION("resume", false),
    SEGMENT_OPTION("segment", true),
    DATAFILE_OPTION("datafile", false),
    CONFIGURABLE_MAPPER_OPTION("configurable-mapper", true),
    RELATIVE_MAPPER_OPTION("relative-mapper", false),
    INTERVAL_OPTION("interval", true),
    DURATION_OPTION("duration", true),
    CATEGORY_OPTION("category", true);

    /**
     * Marks "no short name"; getDisplayName and toString compare against it to decide whether to
     * print a short form.
     */
    private static final char NUL_CHAR = (char) 0;
    /**
     * Decides whether getDisplayName appends the " ARG " suffix.
     */
    final boolean hasValue;

    /**
     * Returned by isSecret. Only PASSWORD_OPTION, ADMINPWD_OPTION and SU_PASSWD_OPTION set it,
     * because every other constant goes through a constructor that passes false.
     */
    final boolean isPassword;
    final char shortName;
    final String longName;

    /**
     * Defaults the short name to NUL_CHAR, so the option has only a long form.
     */
    OptionDeclaration(final String longName, final boolean hasValue) {
        this(NUL_CHAR, longName, hasValue);
    }

    /**
     * Defaults isPassword to false, leaving the four-argument constructor as the only way to mark
     * a secret option.
     */
    OptionDeclaration(final char shortName, final String longName, final boolean hasValue) {
        this(shortName, longName, false, hasValue);
    }

    OptionDeclaration(final char shortName, final String longName, final boolean isPassword, final boolean hasValue) {
        this.shortName = shortName;
        this.longName = longName;
        this.isPassword = isPassword;
        this.hasValue = hasValue;
    }

    /**
     * Creates an option of this declaration whose value is typed as {@code clazz}.
     */
    TypedOption describe(final String description, final Class<?> clazz, final boolean isOptional) {
        return new TypedOption(this, description, clazz, isOptional);
    }

    /**
     * Creates an option of this declaration whose value is typed as a boolean.
     */
    TypedOption describeBoolean(String description, boolean isOptional) {
        // Equivalent to describe with Boolean.class as the value type.
        return new TypedOption(this, description, Boolean.class, isOptional);
    }

    @Override
    public String getDisplayName() {
        // Options without a short name are padded with four spaces, the width of "-f, ", so that
        // long names line up. FEDERATION_OPTION renders as "-f, --federation ARG " with a trailing
        // space, and DEBUG_OPTION as "    --debug".
        final StringBuilder sb = new StringBuilder();

        if (shortName != NUL_CHAR) {
            sb.append('-');
            sb.append(shortName);
            sb.append(", ");
        } else {
            sb.append("    ");
        }
        sb.append("--");
        sb.append(longName);

        if (hasValue) {
            sb.append(" ARG ");
        }

        return sb.toString();
    }

    @Override
    public boolean isSecret() {
        return isPassword;
    }

    @Override
    public String toString() {
        // FEDERATION_OPTION gives "-f (--federation)", while DEBUG_OPTION gives just "--debug".
        final StringBuilder sb = new StringBuilder();

        if (shortName != NUL_CHAR) {
            sb.append('-');
            sb.append(shortName);
            sb.append(" (");
        }
        sb.append("--");
        sb.append(longName);
        if (shortName != NUL_CHAR) {
            sb.append(')');
        }

        return sb.toString();
    }

    /**
     * Each inner set lists options that conflict with one another. Backup and backup-workdir each
     * conflict with federation but sit in separate sets, so they do not conflict with each other.
     */
    static final ImmutableSet<ImmutableSet<OptionDeclaration>> CONFLICTING_OPTION_SETS;
    static {
        final ImmutableSet.Builder<ImmutableSet<OptionDeclaration>> builder = ImmutableSet.builder();
        // Groups the four segment options, which BackupCommand reads as alternative sources for
        // one segment list.
        builder.add(ImmutableSet.of(
                SKIPSEGMENTS_OPTION, SKIPSEGMENTS_FILE_OPTION, INCLUDESEGMENTS_OPTION, INCLUDESEGMENTS_FILE_OPTION));
        builder.add(ImmutableSet.of(
                STDOUT_OPTION, STDOUT_APPEND_OPTION));
        builder.add(ImmutableSet.of(
                STDERR_OPTION, STDERR_APPEND_OPTION));
        // --backup and --backup-workdir conflict with the -f bootstrap path
        builder.add(ImmutableSet.of(
                FEDERATION_OPTION, BACKUP_OPTION));
        builder.add(ImmutableSet.of(
                FEDERATION_OPTION, BACKUP_WORKDIR_OPTION));
        CONFLICTING_OPTION_SETS = builder.build();
    }
}
