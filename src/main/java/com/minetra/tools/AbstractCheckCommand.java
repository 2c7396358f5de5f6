/*
 * Base for the consistency-check commands. It declares the check and output options and turns the
 * chosen check flags into a set of DatabaseCheckOptions. It then passes that set and the output
 * paths to the subclass's runCheck. Its context changes how the driver is made when backup files
 * are given: the backups are opened through a backup driver. If the federation has more than one
 * node server, each node gets its own backup driver listening on a free local port, and the
 * federation entries are pointed at those ports. A network driver connected to the primary's
 * listener is then returned in place of the backup driver.
 */
package com.minetra.tools;

import com.google.common.collect.Lists;
import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.tools.Cmd.ShellSession;
import com.minetra.tools.CommandLineClient.CommandContext;
import com.minetra.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.channels.SeekableByteChannel;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

abstract class AbstractCheckCommand extends SessionTool {

    protected AbstractCheckCommand(String description, String username) {
        super(description, false, username);
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addValueOption(OptionDeclaration.OUTPUTFILE_OPTION, "output file (leave empty to write to standard output)");
        addValueOption(OptionDeclaration.OUTPUTFILE_DEADOBJECTS, "output file for list of dead objects");
        addFlagOption(OptionDeclaration.CHECKSEGMENTS_OPTION, "check segments administration structures");
        addFlagOption(OptionDeclaration.CHECKADMINPAGES_OPTION, "check free and in use data pages consistency");
        addFlagOption(OptionDeclaration.CHECKINDEXES_OPTION, "check indexes");
        addFlagOption(OptionDeclaration.CHECKBASICINDEXES_OPTION, "basic check of indexes");
        addFlagOption(OptionDeclaration.CHECKPAGESOWNER_OPTION, "check pages owner");
        addFlagOption(OptionDeclaration.CHECKDOMNODES_OPTION, "check dom nodes");
        addValueOption(OptionDeclaration.BACKUP_OPTION, "comma-separated list of federation backup files to check");
        addValueOption(OptionDeclaration.BACKUP_WORKDIR_OPTION, "temporary work directory to use when checking a backup (leave empty to use the system temporary directory)");
    }

    @Override
    CommandContext createContext(ShellSession context) {
        return new BackupCheckContext(context);
    }

    /**
     * Receives a non-empty option set. deadObjectsFile is null unless the dead-objects option was
     * given.
     */
    abstract void runCheck(MinetraSessionIf session, CommandContext context, Set<DatabaseCheckOptions> options, String output, String deadObjectsFile) throws IOException, MinetraToolException;

    @Override
    protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {
        String output = context.getOptionValue(OptionDeclaration.OUTPUTFILE_OPTION);
        String deadObjectsFile = null;
        Set<DatabaseCheckOptions> options = buildCheckOptions(context);
        // The dead-objects path is read only when getBooleanOption reports the option as present,
        // so null reaches runCheck otherwise.
        if (context.getBooleanOption(OptionDeclaration.OUTPUTFILE_DEADOBJECTS)) {
            deadObjectsFile = context.getOptionValue(OptionDeclaration.OUTPUTFILE_DEADOBJECTS);
        }
        runCheck(session, context, options, output, deadObjectsFile);
    }

    /**
     * Each flag adds exactly one check, and no flag at all means every check. For example, giving
     * only the index flag yields a set holding just CHECK_INDEXES_CONSISTENCY.
     */
    private Set<DatabaseCheckOptions> buildCheckOptions(CommandContext context) {
        Set<DatabaseCheckOptions> options = EnumSet.noneOf(DatabaseCheckOptions.class);
        if (context.getBooleanOption(OptionDeclaration.CHECKSEGMENTS_OPTION)) {
            options.add(DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES);
        }
        if (context.getBooleanOption(OptionDeclaration.CHECKADMINPAGES_OPTION)) {
            options.add(DatabaseCheckOptions.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY);
        }
        if (context.getBooleanOption(OptionDeclaration.CHECKINDEXES_OPTION)) {
            options.add(DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY);
        }
        if (context.getBooleanOption(OptionDeclaration.CHECKBASICINDEXES_OPTION)) {
            options.add(DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY);
        }
        if (context.getBooleanOption(OptionDeclaration.CHECKPAGESOWNER_OPTION)) {
            options.add(DatabaseCheckOptions.CHECK_PAGES_OWNER);
        }
        if (context.getBooleanOption(OptionDeclaration.CHECKDOMNODES_OPTION)) {
            options.add(DatabaseCheckOptions.CHECK_DOM_NODES_CONSISTENCY);
        }
        // An empty selection is widened to allOf rather than passed on empty, so subclasses always
        // receive at least one check.
        if (options.isEmpty()) {
            return EnumSet.allOf(DatabaseCheckOptions.class);
        } else {
            return options;
        }
    }

    /**
     * listenerDrivers keeps a reference to every node backup driver whose listener thread was
     * started in serveNodesRemotely.
     */
    private final class BackupCheckContext extends CommandContext {
        private final List<MinetraDriverIf> listenerDrivers = Lists.newArrayList();

        BackupCheckContext(ShellSession context) {
            super(context);
        }

        @Override
        MinetraDriverIf createDriver() throws Exception {
            String workDir = getOptionValue(OptionDeclaration.BACKUP_WORKDIR_OPTION);
            String backups = getOptionValue(OptionDeclaration.BACKUP_OPTION);
            // Without the backup option the normal driver from the parent context is used, and the
            // work-directory option is ignored.
            if (backups==null) {
                return super.createDriver();
            } else {
                String[] backupsSplit = Strings.splitTrim(backups);
                // A null File is passed to the backup driver when no work directory was given.
                File workDirFile = workDir==null ? null : new File(workDir);

                // The same cache size is used for the primary and for every node driver opened
                // from the backups.
                int size = getIntOptionOrZero(OptionDeclaration.CACHEPAGES_OPTION);
                MinetraDriverIf driver = openBackupDriver("primary", size, workDirFile, backupsSplit);
                return serveNodesRemotely(backupsSplit, workDirFile, size, driver);
            }
        }

        private MinetraDriverIf serveNodesRemotely(String[] backupsSplit, File workDirFile, int size, MinetraDriverIf driver) throws IOException, MinetraToolException {
            List<MinetraNodeServerInfoIf> nodes = driver.getAllNodeServerInfo();
            // A federation with at most one node server is checked directly on the primary backup
            // driver, with no sockets and no password prompt.
            if (nodes.size()>1) {
                String password = promptSuperuserPassword();

                // One port for the primary plus one for each node
                int[] ports = findFreePorts(nodes.size()+1);
                // Starts at 1 because ports[0] is kept for the primary, which is opened after the
                // loop. For example, 3 nodes give 4 ports: nodes use indexes 1 to 3 and the
                // primary uses index 0.
                int i = 1;
                for (MinetraNodeServerInfoIf node : nodes) {
                    // Each node opens its own backup driver over the same backup files, selected
                    // by the node name.
                    ServerSocket socket = RunServerCommand.createServerSocket(this, ports[i], null);
                    MinetraDriverIf nodeDriver = openBackupDriver(node.getNodeName(), size, workDirFile, backupsSplit);
                    nodeDriver.startListenerThread(socket);
                    listenerDrivers.add(nodeDriver);

                    // Update federation to be able to forward the request from the primary
                    MinetraSessionIf superuserSession = null;
                    // A fresh superuser session on the primary is used for each node. The finally
                    // block rolls back if the session is still open, then disconnects and
                    // terminates it even when updateNode fails.
                    try {
                        superuserSession = driver.createSession();
                        superuserSession.connect("superuser", password, null);
                        superuserSession.getFederation().updateNode(node.getNodeName(), socket.getInetAddress().getHostName(), ports[i], null);
                    } finally {
                        if (superuserSession!=null) {
                            if (superuserSession.isOpen()) {
                                superuserSession.rollback();
                            }
                            superuserSession.disconnect();
                            superuserSession.terminate();
                        }
                    }
                    i++;
                }

                // The primary's listener starts only after every node entry has been updated to
                // its local host and port. The caller then gets a client driver for that listener,
                // not the backup driver itself.
                ServerSocket primarySocket = RunServerCommand.createServerSocket(this, ports[0], null);
                driver.startListenerThread(primarySocket);
                MinetraDriverIf remote = MinetraDriverFactory.getDriver("minetra://"+primarySocket.getInetAddress().getHostName()+':'+primarySocket.getLocalPort());
                remote.init();
                return remote;
            } else {
                return driver;
            }
        }

        /**
         * Besides returning the password for the federation updates, it stores the user name
         * superuser and this password in the database context.
         */
        private String promptSuperuserPassword() throws MinetraToolException {
            String password = promptPassword("Password for superuser: ");
            ShellSession databaseContext = getDatabaseContext();
            databaseContext.setUsername("superuser");
            databaseContext.setPassword(password);
            return password;
        }

        /**
         * Every call opens new input streams for all backup files and keeps their order, so with
         * several nodes the same files are opened once per node plus once for the primary.
         */
        private MinetraDriverIf openBackupDriver(String nodeName, int cache, File workDirFile, String[] backups) throws IOException {
            @SuppressWarnings("resource")
            SeekableByteChannel[] channels = new SeekableByteChannel[backups.length];
            for (int i=0; i<backups.length; i++) {
                FileInputStream fis = new FileInputStream(backups[i]);
                channels[i] = fis.getChannel();
            }
            MinetraDriverIf driver = MinetraDriverFactory.getBackupDriver(nodeName, workDirFile, channels);
            driver.init(cache);
            return driver;
        }

    }

    /**
     * All n sockets are bound to port 0 and kept open until the loop ends, so the returned ports
     * differ from each other. The finally block closes every socket that was opened, including
     * when a later bind throws.
     */
    private static int[] findFreePorts(int n) throws IOException {
        int[] ports = new int[n];
        ServerSocket[] sockets = new ServerSocket[n];
        try {
            for (int i=0; i<n; i++) {
                ServerSocket socket = new ServerSocket(0);
                sockets[i] = socket;
                ports[i] = socket.getLocalPort();
            }
        } finally {
            for (int i=0; i<n; i++) {
                ServerSocket socket = sockets[i];
                if (socket!=null && !socket.isClosed()) {
                    socket.close();
                }
            }
        }
        return ports;
    }
}
