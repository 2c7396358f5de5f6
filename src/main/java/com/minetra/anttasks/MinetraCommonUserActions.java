package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.util.ExceptionHandler;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions;
import com.minetra.core.interfaces.MinetraConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraLogConfigurationIf;
import com.minetra.core.interfaces.MinetraRestoreCallbackIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraLibraryIf.LibraryState;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.messages.MinetraAntResourceBundle;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.xml.sax.SAXException;

/**
 * Actions common for all interfaces.
 */

public final class MinetraCommonUserActions {

    /**
     * Flag for indicating the current logging level.
     */
    private boolean verbose = true;

    /**
     * Interface type
     */
    private int interfaceType;

    /**
     * Whether a failure raises an exception instead of only being logged.
     */
    private boolean failonerror = true;

    /**
     * Exception handler.
     */
    private final ExceptionHandler exceptionHandler = new ExceptionHandler();

    /**
     * Delegate used for logging.
     */
    private MinetraTask antTask;

    /**
     * Interface type definitions 
     */
    public static final int INTERFACE_ANT = 1, INTERFACE_CMDLINE = 2;

    /**
     * Output and error stream for logging
     */
    private PrintStream out, err;

    /**
     * Messages are looked up by numeric key, converted to a bundle key through
     * MinetraAntResourceBundle.asString.
     */
    private final ResourceBundle bundle;

    /**
     * Only the ant and command-line types are accepted. Any other value throws MinetraException 100,
     * so every later check on interfaceType sees one of these two values.
     */
    public MinetraCommonUserActions(int interfaceType) {
        // The default streams are set first so that the three-argument constructor, which runs
        // this one, can replace them afterwards.
        out = System.out;
        err = System.err;
        // Messages come from the bundle whose base name is the MinetraAntResourceBundle class
        // name, and every getResource call reads from it.
        bundle = MinetraAntResourceBundle.getBundle(MinetraAntResourceBundle.class.getName());
        switch (interfaceType) {
        case INTERFACE_ANT:
        case INTERFACE_CMDLINE:
            this.interfaceType = interfaceType;
            break;
        default:
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "There is no valid interface identified with type " + interfaceType);
        }
    }

    /**
     * Validation and bundle loading happen in the one-argument constructor; afterwards the System
     * streams are swapped for the given ones, so log output without an Ant task goes to these
     * streams.
     */
    public MinetraCommonUserActions(int interfaceType, PrintStream out, PrintStream err) {
        this(interfaceType);
        this.out = out;
        this.err = err;
    }

    /**
     * Set Task instance
     * @param task
     */
    public void setAntTaskInstance(MinetraTask task) {
        // Ant-interface messages go to this task's log only while it is non-null; until it is set
        // they fall back to the out and err streams.
        antTask = task;
    }

    /**
     * Set the level of logging.
     * @param verbose true if verbose logging is needed.
     */
    public void setLogLevel(boolean verbose) {
        // When false, log drops every message, errors included, so a failure handled with
        // failonerror off is then neither thrown nor printed.
        this.verbose = verbose;
    }

    /**
     * Logs an informational or debug message.
     * @param message The message to be logged.
     */
    public void info(final String message) {
        log(false, message);
    }

    /**
     * Logs an error message.
     * @param message The message to be logged.
     */
    public void error(final String message) {
        log(true, message);
    }

    /**
     * Logs the message if the verbose flag is true.
     * @param error true to log to the error stream.
     * @param message The message to be logged.
     */
    private void log(final boolean error, final String message) {
        if (verbose) {
            // The Ant task's log receives info and error messages alike; only when no task is set,
            // or on the command line, does the error flag choose between err and out.
            if (isAntInterface() && antTask != null) {
                antTask.log(message);
            } else {
                if (error) {
                    err.println(message);
                } else {
                    out.println(message);
                }
            }
        }
    }

    /**
     * If true, a failure raises an exception.
     */
    public void setFailonerror(boolean failOnError) {
        // The flag is shared state: createDatabase also sets it from its own argument, and the
        // value then stays in force for later calls on this instance.
        this.failonerror = failOnError;
    }

    /**
     * Gets the value of failonerror.
     * @return true if a failure needs to raise an exception.
     */
    private boolean getFailonerror() {
        return failonerror;
    }

    private boolean isAntInterface() {
        return interfaceType == INTERFACE_ANT;
    }

    private boolean isCmdLineInterface() {
        return interfaceType == INTERFACE_CMDLINE;
    }

    /**
     * Because the constructor only accepts the ant or command-line type, one branch always throws
     * when failonerror is on. The error is therefore logged only when failonerror is off. The ant
     * interface gets a BuildException with the formatted message, and the command line gets the
     * original MinetraException rethrown.
     */
    private void handleFailure(int errorcode, MinetraException e, Object[] constraintParams) {
        // With failonerror on, the bundle text becomes the BuildException message for Ant, while
        // the command line receives the caller's exception unchanged, keeping its own code and
        // message.
        if (getFailonerror()) {
            String failmessage = getResource(errorcode, constraintParams);
            if (isAntInterface()) {
                throw new BuildException(failmessage);
            } else if (isCmdLineInterface()) {
                throw e;
            }
        }
        logError(errorcode, constraintParams);
    }

    private void handleFailureMessage(int errorCode, MinetraException e, String message) {
        // The single text is wrapped in a one-element array so it fills placeholder {0} of the
        // message pattern.
        handleFailure(errorCode, e, new String[] { message });
    }

    private String getResource(final String key) {
        return bundle.getString(key);
    }

    private String getResource(final int key) {
        // MinetraAntResourceBundle.asString turns the numeric key into the bundle's string key; a
        // key missing from the bundle surfaces as the exception ResourceBundle.getString throws.
        return getResource(MinetraAntResourceBundle.asString(key));
    }

    private String getResource(final int key, final Object[] args) {
        final String pattern = getResource(key);
        // Placeholders are filled by position: a pattern such as '{0} {1}' with the array {label,
        // name} yields the label, one space and the name, and a null element prints as 'null'.
        return MessageFormat.format(pattern, args);
    }

    private void logInfo(final int key, final Object[] constraintParams) {
        info(getResource(key, constraintParams));
    }

    private void logError(final int key, final Object[] constraintParams) {
        error(getResource(key, constraintParams));
    }

    /**
     * 
     * @param session
     * @param name
     * @param dbapw - Administrative password for the federation
     * @param configFile
     * @param failOnError
     */
    public void createDatabase(MinetraSessionIf session, String name, String dbapw, String configFile,
            boolean failOnError) {
        // Slot 0 holds the localized DATABASE label and slot 1 the database name, matching the
        // placeholders of both the success and the failure message.
        String[] constraintArray = { getResource("DATABASE"), name };
        // An empty config file path is passed on as null, so the federation receives no config
        // file rather than an empty name.
        if ("".equals(configFile))
            configFile = null;
        try {
            session.getFederation().createDatabase(name, dbapw, configFile, out);
            logInfo(20001, constraintArray);
        } catch (SAXException e) {
            // Parse and I/O problems with the config file go to the exception handler together
            // with its path.
            exceptionHandler.ant(e, configFile);
        } catch (IOException e) {
            exceptionHandler.ant(e, configFile);
        } catch (MinetraException e) {
            // Only error 450 goes through the failonerror handling. Every other MinetraException
            // aborts with a BuildException regardless of the flag.
            if (e.getErrorCode() != MinetraException.DATABASE_EXISTS) {
                throw new BuildException(e.getMessage(), e);
            }
            // The per-call argument overwrites the shared failonerror flag before handleFailure
            // consults it, and it remains set after this call returns.
            setFailonerror(failOnError);
            handleFailure(20007, e, constraintArray);
        }
    }

    /**
     * Performs the consistency check on the database
     * @param session
     * @param name
     * @param options
     * @param output
     * @param deadObjectsFile
     * @throws IOException 
     */
    public void checkDatabase(MinetraSessionIf session, String name,
            Set<DatabaseCheckOptions> options, String output, String deadObjectsFile) throws IOException {
        String[] constraintArray = { getResource("DATABASE"), name };
        try {
            // openOutput runs inside the try, yet its IOException and any failure creating the
            // file are not MinetraExceptions, so they propagate to the caller instead of going
            // through handleFailure.
            OutputStream os = openOutput(output);
            MinetraDatabaseIf databaseRef = session.getDatabase();
            MinetraConsistencyCheckerIf checker = databaseRef.getConsistencyChecker();
            // Auto-flush is on, and UTF-8 is named explicitly so the report bytes do not depend on
            // the platform charset.
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
            checker.setPrintWriter(pw);
            /* notify that we start checking */
            logInfo(30004, new String[] { options.toString() });

            ConsistencyCheckerResult result = checker.checkDatabaseConsistency(options);
            // Flushing pushes text held in the writer and its encoder down to the stream; for the
            // in-memory stream this must happen before its text is read for the messages below.
            pw.flush();
            if (result.isConsistent()) {
                if (result.areChecksApplicable()) {
                    logInfo(30000, new String[] { databaseRef.getName() });
                } else {
                    // String.valueOf(os) gives the report text itself when no output file was
                    // given, because ByteArrayOutputStream.toString decodes its contents; for a
                    // file stream it gives only the object's default string form.
                    logInfo(300015, new String[] { databaseRef.getName(), String.valueOf(os) });
                }
            } else {
                logInfo(30003, new String[] { databaseRef.getName(), String.valueOf(os) });
                // Dead objects are saved only for an inconsistent result and only when a file name
                // was supplied.
                if (deadObjectsFile != null) {
                    writeDeadObjects(deadObjectsFile, result);
                }
            }
        } catch (MinetraException e) {
            // Only a missing database is routed through failonerror handling; every other
            // MinetraException becomes a BuildException carrying just its message.
            if (e.getErrorCode() != MinetraException.DATABASE_NOT_FOUND) {
                throw new BuildException(e.getMessage());
            }
            handleFailure(20005, e, constraintArray);
        }
    }

    /**
     * Computes statistics for library indexes and their entries.
     * @param session
     * @param databaseName
     * @param libFullPath
     * @param recursive
     * @param allEntries
     * @param options
     * @param output
     * @throws IOException 
     */
    public void libraryStatisticsOperation(MinetraSessionIf session, String databaseName, String libFullPath,
            boolean recursive, boolean allEntries, Object options, String output) throws IOException {

        String[] constraintArray = { getResource("DATABASE"), databaseName };
        try {
            OutputStream os = openOutput(output);
            MinetraDatabaseIf databaseRef = session.getDatabase();
            MinetraLibraryChildIf child = databaseRef.getRoot();
            // A null or empty path keeps the database root as the starting point; otherwise the
            // child must resolve, or a LIBRARY_CHILD_NOT_FOUND error is raised, which the catch
            // below turns into a BuildException.
            if (libFullPath != null && !libFullPath.isEmpty()) {
                child = databaseRef.getRoot().getByPath(libFullPath);
                if (child == null) {
                    throw new MinetraException(MinetraException.LIBRARY_CHILD_NOT_FOUND,
                            "library child by path: " + libFullPath + " does not exist");
                }
            }
            MinetraConsistencyCheckerIf checker = databaseRef.getConsistencyChecker();
            // The cast verifies at run time only that options is a List; the caller must supply
            // DatabaseStatisticsOptions elements, since the element type is not checked here.
            List<DatabaseStatisticsOptions> statisticsOptions = (List<DatabaseStatisticsOptions>) options;
            logInfo(30006, new String[] { statisticsOptions.toString() });
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
            checker.setPrintWriter(pw);
            checker.getLibraryIndexStatistics(child, recursive, allEntries, statisticsOptions);
            pw.flush();
            // Key 30002 receives the output stream text, which is the report itself when it was
            // kept in memory.
            logInfo(30002, new String[] { String.valueOf(os) });
        } catch (MinetraException e) {
            if (e.getErrorCode() != MinetraException.DATABASE_NOT_FOUND) {
                throw new BuildException(e.getMessage(), e);

            }
            handleFailure(20005, e, constraintArray);
        }
    }

    /**
     * Repair or get statistics for the index 
     * @param session
     * @param databaseName
     * @param libFullPath
     * @param indexName
     * @param options
     * @param output
     * @param repair
     * @throws IOException 
     */
    public void indexOperation(MinetraSessionIf session, String databaseName, String libFullPath,
            String indexName, Object options, String output, boolean repair) throws IOException {
        String[] constraintArray = { getResource("DATABASE"), databaseName };
        try {
            OutputStream os = openOutput(output);
            MinetraDatabaseIf databaseRef = session.getDatabase();
            MinetraLibraryIf root = databaseRef.getRoot();
            MinetraConsistencyCheckerIf checker = databaseRef.getConsistencyChecker();
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
            checker.setPrintWriter(pw);

            // Unlike libraryStatisticsOperation, an empty path is not defaulted to the root; it
            // goes straight to getByPath, and a null result raises LIBRARY_CHILD_NOT_FOUND.
            MinetraLibraryChildIf child = root.getByPath(libFullPath);
            if (child == null) {
                throw new MinetraException(MinetraException.LIBRARY_CHILD_NOT_FOUND,
                        "library child by path: " + libFullPath + " does not exist");
            }

            // The repair flag decides both how options is cast and which checker call runs, so the
            // map must use DatabaseRepairOptions keys for a repair and DatabaseStatisticsOptions
            // keys otherwise; the cast checks neither generic type.
            if (repair) {
                Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> repairOptions = (Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>>) options;
                logInfo(30005, new String[] { repairOptions.toString() });
                checker.repairIndex(child, indexName, repairOptions);
            } else {
                Map<DatabaseStatisticsOptions, Map<DatabaseConsistencyCheckerParams, String>> statisticsOptions = (Map<DatabaseStatisticsOptions, Map<DatabaseConsistencyCheckerParams, String>>) options;
                logInfo(30006, new String[] { statisticsOptions.toString() });
                checker.getIndexStatistics(child, indexName, statisticsOptions);
            }
            pw.flush();
            // The completion message key follows the same flag: 30001 after a repair, 30002 after
            // statistics.
            int code = repair ? 30001 : 30002;
            logInfo(code, new String[] { String.valueOf(os) });

        } catch (MinetraException e) {
            if (e.getErrorCode() != MinetraException.DATABASE_NOT_FOUND) {
                throw new BuildException(e.getMessage());
            }
            handleFailure(20005, e, constraintArray);
        }
    }

    private static void writeDeadObjects(String deadObjectsFile,
            ConsistencyCheckerResult result) throws IOException {
        List<Long> deadObjects = result.getDeadObjects();
        File file = new File(deadObjectsFile);
        // A file that does not exist is created first; a failed creation throws a RuntimeException
        // naming the file.
        if (!file.exists()) {
            boolean created = file.createNewFile();
            if (!created) { throw new RuntimeException("could not create file: " + deadObjectsFile); }
        }
        try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));) {
            // The list is written as one serialized String, its toString form, not as a list of
            // longs: ids 12 and 40 are stored as the string "[12, 40]", so a reader gets a String
            // from ObjectInputStream.readObject and must parse that text.
            oos.writeObject(deadObjects.toString());
            oos.flush();
        }
    }
    /**
     * Calls the consistency check on a single library.
     * @param session
     * @param libFullPath
     * @param options
     * @param output
     * @param deadObjectsFile
     * @throws IOException 
     */
    public void checkLibrary(MinetraSessionIf session, String libFullPath,
            Set<DatabaseCheckOptions> options, String output, String deadObjectsFile) throws IOException {
        MinetraDatabaseIf databaseRef = session.getDatabase();
        MinetraLibraryIf root = databaseRef.getRoot();
        MinetraLibraryChildIf child = root.getByPath(libFullPath);
        String[] constraintArray = { libFullPath };
        // The path is resolved before any output is opened, so a missing library neither creates
        // nor touches the output file.
        if (child == null) {
            // A fresh LIBRARY_NOT_FOUND exception gives the command line something to rethrow when
            // failonerror is on; with it off the message is logged and the method returns without
            // checking.
            handleFailure(20256, new MinetraException(MinetraException.LIBRARY_NOT_FOUND, libFullPath), constraintArray);
        } else {
            try {
                OutputStream os = openOutput(output);
                MinetraConsistencyCheckerIf checker = databaseRef.getConsistencyChecker();
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
                checker.setPrintWriter(pw);

                /* log the start of the check */
                logInfo(30004, new String[] { options.toString() });

                ConsistencyCheckerResult result = checker.checkLibraryChildConsistency(child, options);
                pw.flush();
                if (result.isConsistent()) {
                    if (result.areChecksApplicable()) {
                        logInfo(300010, new String[] { libFullPath });
                    } else {
                        logInfo(300014, new String[] { libFullPath, os.toString() });
                    }
                } else {
                    logInfo(30011, new String[] { libFullPath, os.toString() });
                    if (deadObjectsFile != null) {
                        writeDeadObjects(deadObjectsFile, result);
                    }
                }
            } catch (MinetraException e) {
                // Once the check has started, every MinetraException becomes a BuildException,
                // whatever failonerror is set to.
                throw new BuildException(e.getMessage());
            }
        }
    }

    /**
     * Execute a consistency check of the federation.
     * @param session
     * @param options
     * @param output
     * @throws IOException 
     */
    public void checkFederation(MinetraSessionIf session, Set<DatabaseCheckOptions> options, String output) throws IOException {
        try {
            OutputStream os = openOutput(output);
            MinetraFederationIf federation = session.getFederation();
            MinetraFederationConsistencyCheckerIf checker = federation.getConsistencyChecker();
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
            checker.setPrintWriter(pw);

            /* log the start of the check */
            logInfo(30004, new String[] { options.toString() });

            ConsistencyCheckerResult result = checker.checkFederationConsistency(options);
            pw.flush();
            // The federation is named in the messages by the driver's boot file name rather than
            // by a database name.
            String bootstrapFileName = session.getDriver().getFederationBootFileName();
            if (result.isConsistent()) {
                if (result.areChecksApplicable()) {
                    logInfo(30008, new String[] { bootstrapFileName });
                } else {
                    logInfo(300016, new String[] { bootstrapFileName, os.toString() });
                }
            } else {
                logInfo(30009, new String[] { bootstrapFileName, os.toString() });
            }
        } catch (MinetraException e) {
            throw new BuildException(e.getMessage());
        }
    }

    /**
     * Executes the consistency check on a particular node 
     * @param session
     * @param nodename
     * @param options
     * @param output
     * @throws IOException 
     */
    public void checkNode(MinetraSessionIf session, String nodename, Set<DatabaseCheckOptions> options, String output) throws IOException {
        try {
            OutputStream os = openOutput(output);
            MinetraFederationIf federation = session.getFederation();
            MinetraFederationConsistencyCheckerIf checker = federation.getConsistencyChecker();
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
            checker.setPrintWriter(pw);

            /* notify that we start checking */
            logInfo(30004, new String[] { options.toString() });

            // Node checks report only consistent or not; unlike the other checks,
            // areChecksApplicable is not consulted here.
            ConsistencyCheckerResult result = checker.checkNodeConsistency(nodename, options);
            pw.flush();

            String bootstrapFileName = session.getDriver().getFederationBootFileName();
            if (result.isConsistent()) {
                logInfo(30012, new String[] { nodename, bootstrapFileName });
            } else {
                logInfo(30013, new String[] { nodename, bootstrapFileName, os.toString() });
            }
        } catch (MinetraException e) {
            throw new BuildException(e.getMessage());
        }
    }

    /**
     * Open output stream for the given output file.
     * @param output
     * @return a stream to the file, or an in-memory stream if no file is given
     * @throws IOException
     */
    private OutputStream openOutput(String output) throws IOException {
        OutputStream oStream = null;
        // A given path is created when missing, and FileOutputStream then truncates any content
        // already in the file.
        if (output != null) {
            File outputFile = new File(output);
            if (!outputFile.exists()) {
                boolean created = outputFile.createNewFile();
                if (!created) { throw new RuntimeException("could not create file " + output); }
            }
            // Key 30007 announces the output path before any checker text is written.
            logInfo(30007, new String[] { output });
            oStream = new BufferedOutputStream(new FileOutputStream(outputFile));
        } else {
            /* we still need it for the feedback */
            oStream = new ByteArrayOutputStream();
        }
        // The caller receives the stream to write into; with no path it is an in-memory buffer
        // whose text is later echoed into log messages through toString.
        return oStream;
    }

    public void deleteDatabase(MinetraSessionIf session, String name) {
        // Deleting a missing database goes through failonerror handling with the DATABASE label
        // and name; other MinetraExceptions abort with a BuildException.
        String[] constraintArray = { getResource("DATABASE"), name };
        try {
            session.getFederation().deleteDatabase(name);
            logInfo(20003, constraintArray);
        } catch (MinetraException e) {
            if (e.getErrorCode() != MinetraException.DATABASE_NOT_FOUND) {
                throw new BuildException(e.getMessage());
            }
            handleFailure(20005, e, constraintArray);
        }
    }

    public void addSegmentFile(MinetraSessionIf session, String segment, String path, long maxfilesize) {
        // Slot 1 starts as null and gets the created file's name only after addFile succeeds, so a
        // failure message formats that placeholder as 'null'.
        String[] constraintArray = { getResource("FILE"), null, getResource("SEGMENT"), segment };
        try {
            // Get the default database
            MinetraDatabaseIf database = session.getDatabase();
            // Get a segment
            MinetraSegmentIf seg = database.getSegment(segment);
            // Add a file to this segment
            MinetraFileIf file = seg.addFile(path, maxfilesize);
            constraintArray[1] = file.getFileName();
            logInfo(20002, constraintArray);
        } catch (MinetraException e) {
            // Only an unknown segment id is handled through failonerror; any other failure aborts
            // with a BuildException.
            if (e.getErrorCode() != MinetraException.SEGMENT_ID_UNKNOWN) {
                throw new BuildException(e.getMessage());
            }
            handleFailure(20005, e, constraintArray);
        }
    }

    public void setMaxFileSize(MinetraSessionIf session, String segment, String path, long maxfilesize) {
        boolean pathOK = false;
        boolean exc = false;
        // Slots 0 and 1 are labels that later steps rewrite to describe whatever was not found;
        // slots 2 and 3 keep the path and the new size throughout.
        String[] constraintArray = { getResource("MAXFILESIZE"), getResource("FILE"), path, String.valueOf(maxfilesize) };
        try {
            // Get the default database
            MinetraDatabaseIf database = session.getDatabase();
            // Is datafile from anywhere
            if (segment == null) {
                // With no segment given, segments are searched in iteration order and the loop
                // stops at the first one holding a matching file, so at most one file is changed.
                Iterable<? extends MinetraSegmentIf> segments = database.getSegments();
                for (MinetraSegmentIf seg : segments) {
                    pathOK = setSegmentFileMaxSize(path, maxfilesize, seg);
                    if (pathOK)
                        break;
                }
            } else {
                // DataFile is from specific segment
                // Get a segment
                MinetraSegmentIf seg = database.getSegment(segment);
                pathOK = setSegmentFileMaxSize(path, maxfilesize, seg);
            }
        } catch (MinetraException e) {
            // Set before handleFailure so that, when failonerror is off and the failure was only
            // logged, the not-found report below is skipped instead of logging a second error.
            exc = true;
            if (e.getErrorCode() != MinetraException.SEGMENT_ID_UNKNOWN) {
                throw new BuildException(e.getMessage());
            }
            // The message now names the SEGMENT label and the requested segment name.
            constraintArray[0] = getResource("SEGMENT");
            constraintArray[1] = segment;
            handleFailure(20005, e, constraintArray);
        }
        if (exc)
            return;
        // Segment or datafile not found
        if (!pathOK) {
            // For a missing file, slots 0 and 1 become the FILE label and the path; a new
            // INVALID_PARAMETER exception supplies something to rethrow on the command line.
            constraintArray[0] = getResource("FILE");
            constraintArray[1] = path;
            MinetraException e = new MinetraException(MinetraException.INVALID_PARAMETER, "Could not find the specified datafile.");
            handleFailure(20005, e, constraintArray);
        } else {
            // On success, slots 0 and 1 still hold the MAXFILESIZE and FILE labels from the
            // initial array.
            logInfo(20011, constraintArray);
        }
    }

    private boolean setSegmentFileMaxSize(String path, long maxFileSize, MinetraSegmentIf segment) {
        Iterable<? extends MinetraFileIf> segmentFiles = segment.getFiles();
        for (MinetraFileIf f : segmentFiles) {
            // File names are compared without regard to case; the first match is updated and the
            // search ends.
            if (f.getFileName().equalsIgnoreCase(path)) {
                f.setMaxFileSize(maxFileSize);
                return true;
            }
        }
        return false;
    }

    public void backup(MinetraSessionIf session, String filename, int options, boolean overwrite,
            Collection<MinetraSegmentIf> excludedSegments) {
        try {
            // On the command line, a null filename makes the backup go to standard output.
            FileOutputStream output = openBackupStream(filename, overwrite);
            // The start message is logged only for a named file, which with the default streams
            // keeps log text out of backup data written to standard output.
            if (filename != null)
                logInfo(20502, new String[] { "database", session.getDriver().getFederationBootFileName(), filename });
            java.nio.channels.WritableByteChannel channel = output.getChannel();
            session.getFederation().backup(channel, options, excludedSegments);
            // Only a named file is closed, leaving standard output open for the rest of the
            // process.
            if (filename != null) {
                output.close();
            }
        } catch (IOException e) {
            // I/O failures, including one from close, are rethrown as a BuildException that keeps
            // the cause.
            throw new BuildException(e.getMessage(), e);
        }
    }

    public void backupLibrary(MinetraSessionIf session, Collection<MinetraLibraryIf> libraries, String filename, boolean overwrite) {
        try {
            FileOutputStream output = openBackupStream(filename, overwrite);
            if (filename != null) {
                logInfo(20502, new String[] { formatLibraries(libraries), session.getDriver().getFederationBootFileName(), filename });
            }
            // A single library is backed up through its own backup call; any other count,
            // including zero, goes through the database's multi-library backup.
            if (libraries.size() == 1) {
                libraries.iterator().next().backup(output.getChannel());
            } else {
                session.getDatabase().backupLibrary(libraries, output.getChannel());
            }
            if (filename != null) {
                output.close();
            }
        } catch (IOException e) {
            throw new BuildException(e.getMessage(), e);
        }
    }

    public static void exportDefinitionsToFile(MinetraIndexListIf indexList, String filename) throws IOException {
        // The index definitions are first turned into an XML document, then written as UTF-8 text
        // to the named file, replacing any earlier content.
        MinetraDocumentIf doc = indexList.definitionsToXml();
        java.io.BufferedWriter oos = new java.io.BufferedWriter(new java.io.OutputStreamWriter(new java.io.FileOutputStream(
                new java.io.File(filename)), "UTF-8"));
        doc.toXml(oos, true);
        oos.close();
    }

    private String formatLibraries(Collection<MinetraLibraryIf> libraries) {
        // Every path is followed by a comma, so paths /a and /b give "[/a,/b,]" and an empty
        // collection gives "[]".
        StringBuilder sb = new StringBuilder("[");
        for (MinetraLibraryIf library : libraries) {
            sb.append(library.getFullPath()).append(",");
        }
        sb.append("]");
        return sb.toString();
    }

    private FileOutputStream openBackupStream(String filename, boolean overwrite) {
        FileOutputStream output = null;
        try {
            // Standard output is used only for the command line with no file name; in every other
            // case filename names the target.
            if (filename == null && isCmdLineInterface()) {
                output = new FileOutputStream(FileDescriptor.out);
            } else {
                // Without overwrite, an existing file is reported as failure 20400 with the file
                // name; with failonerror on this throws before the file is opened.
                if (!overwrite && new File(filename).exists()) {
                    handleFailureMessage(20400, new MinetraException(MinetraException.INVALID_PARAMETER, "File " + filename + " already exists"), filename);
                }
                output = new FileOutputStream(filename);
            }
        } catch (FileNotFoundException e) {
            // A FileNotFoundException goes to the exception handler with the file name.
            exceptionHandler.ant(e, filename);
        }
        return output;
    }

    public void restoreLibrary(String filename, String bootstrap, boolean overwrite, Collection<String> librariesToRestore,
            MinetraFederationFactoryIf.PathMapper mapper) {
        MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();
        FileInputStream input = openRestoreStream(filename);
        // The callback answers every file path with the same overwrite flag, so the choice applies
        // to the whole restore.
        MinetraRestoreCallbackIf restoreCallback = new MinetraRestoreCallbackIf() {
            public boolean overwrite(String fullFilePath) {                
                return overwrite;
            }
        };
        // A null or empty library list selects the overload without a list; otherwise only the
        // named libraries are passed to the factory.
        if (librariesToRestore == null || librariesToRestore.isEmpty()) {
            factory.restoreLibrary(input.getChannel(), bootstrap, mapper, restoreCallback);
        } else {
            factory.restoreLibrary(input.getChannel(), librariesToRestore, bootstrap, mapper, restoreCallback);
        }
        // Only a named input file is closed; standard input is left open.
        if (filename != null) {
            try {
                input.close();
            } catch (IOException e) {
                throw new BuildException(e.getMessage(), e);
            }
        }
    }

    private FileInputStream openRestoreStream(String filename) {
        FileInputStream input = null;
        try {
            // As in openBackupStream, standard input is read only on the command line when no file
            // name is given.
            if (filename == null && isCmdLineInterface()) {
                input = new FileInputStream(FileDescriptor.in);
            } else {
                input = new FileInputStream(filename);
            }
        } catch (FileNotFoundException e) {
            exceptionHandler.ant(e, filename);
        }
        return input;
    }

    public void createFederation(String bootstrap, MinetraLogConfigurationIf logConfig, String logDir, int pagesize,
            String password) {
        MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();
        // A supplied log configuration is used as is; without one, the factory builds a
        // configuration from logDir, with null as the second argument.
        MinetraLogConfigurationIf lc = (logConfig == null) ? factory.createLogConfiguration(logDir, null) : logConfig;
        factory.createFederationWithLogConfig(bootstrap, lc, pagesize, password);
    }

    public void addNode(MinetraSessionIf session, String nodeName, String host, int port, MinetraLogConfigurationIf logConfig) {
        // logConfig must not be null, because its paths are read while building the message array,
        // before the try.
        String[] constraintArray = { getResource("SERVERNODE"), nodeName, host, String.valueOf(port),
                logConfig.getPaths().toString() };
        try {
            session.getFederation().addNodeWithLogConfig(nodeName, host, port, logConfig);
            logInfo(20900, constraintArray);
        } catch (MinetraException e) {
            throw new BuildException(e.getMessage(), e);
        }

    }

    public void addNodeLogDirectory(MinetraSessionIf session, String nodeName, String logPath) {
        // The literal 'log directory' label is used here instead of a bundle entry, followed by
        // the path and the node name.
        String[] constraintArray = { "log directory", logPath, nodeName };
        try {
            session.getFederation().getNodeLogConfiguration(nodeName).addLogDirectory(logPath);
            logInfo(20903, constraintArray);
        } catch (MinetraException e) {
            // A directory already in use goes through failonerror with key 20007 and the
            // constraint array, an I/O error with key 20301 and the exception text, and any other
            // error aborts with a BuildException.
            if (e.getErrorCode() == MinetraException.LOG_DIRECTORY_INUSE) {
                handleFailure(20007, e, constraintArray);
            } else if (e.getErrorCode() == MinetraException.IO_ERROR) {
                handleFailureMessage(20301, e, e.getMessage());
            } else {
                throw new BuildException(e.getMessage());
            }
        }
    }

    public void removeNodeLogDirectory(MinetraSessionIf session, String nodeName, String logPath) {
        String[] constraintArray = { "log directory", logPath, nodeName };
        try {
            session.getFederation().getNodeLogConfiguration(nodeName).removeLogDirectory(logPath);
            logInfo(20904, constraintArray);
        } catch (MinetraException e) {
            // Removing a directory the node does not have is routed through failonerror; other
            // errors abort with a BuildException.
            if (e.getErrorCode() != MinetraException.LOG_DIRECTORY_NOT_FOUND) {
                throw new BuildException(e.getMessage());
            }
            handleFailure(20005, e, constraintArray);
        }
    }

    public void removeNode(MinetraSessionIf session, String nodeName) {
        String[] constraintArray = { getResource("SERVERNODE"), nodeName };
        try {
            session.getFederation().removeNode(nodeName);
            logInfo(20901, constraintArray);
        } catch (MinetraException e) {
            // Node removal and update have no failonerror path: every MinetraException becomes a
            // BuildException that keeps the cause.
            throw new BuildException(e.getMessage(), e);
        }
    }

    public void updateNode(MinetraSessionIf session, String nodeName, String host, int port, String logPath) {
        String[] constraintArray = { getResource("SERVERNODE"), nodeName, host, String.valueOf(port), logPath };
        try {
            session.getFederation().updateNode(nodeName, host, port, logPath);
            logInfo(20902, constraintArray);
        } catch (MinetraException e) {
            throw new BuildException(e.getMessage(), e);
        }
    }

    /**
     * Updates the library state to one of the supported ones. A read-only library gets its state
     * updated before its searchable flag, any other library the other way round.
     * @param library
     * @param isSearchablePresent
     * @param searchableOption
     * @param isReadonlyPresent
     * @param readonlyOption
     * @param deepOption
     */
    public void updateLibraryState(MinetraLibraryIf library, boolean isSearchablePresent, boolean searchableOption,
            boolean isReadonlyPresent, boolean readonlyOption, boolean deepOption) {
        // A flag whose present argument is false leaves that setting untouched; searchableOption
        // is inverted because the library takes a non-searchable flag.
        if (library.getState() == LibraryState.READ_ONLY) {
            if (isReadonlyPresent) {
                // readonlyOption picks READ_ONLY or READ_WRITE, and deepOption is passed unchanged
                // to setState.
                library.setState((readonlyOption ? LibraryState.READ_ONLY : LibraryState.READ_WRITE), deepOption);
            }
            if (isSearchablePresent) {
                library.setNonSearchable(!searchableOption);
            }
        } else {
            if (isSearchablePresent) {
                library.setNonSearchable(!searchableOption);
            }
            if (isReadonlyPresent) {
                library.setState((readonlyOption ? LibraryState.READ_ONLY : LibraryState.READ_WRITE), deepOption);
            }
        }
    }
}
