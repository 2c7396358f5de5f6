/*
 * Builds the admin client's main window and keeps three things in static fields: the one window,
 * the chosen bootstrap path and the driver opened on that path. build registers the services
 * before it constructs the window, because the constructor already fetches the results panel
 * service. The driver is opened lazily by getDriver, the first time an action or the tree needs
 * it, and it is registered with DriverRegistry under AdminMainFrame.class. closeDriver releases
 * the driver on connect and when the window closes. In both places the tree is reset first, so the
 * sessions of its databases end while the driver is still open.
 */
package com.minetra.adminclient;

import com.minetra.adminclient.dialogs.MinetraBasicFederationCheckerDialog;
import com.minetra.adminclient.dialogs.MinetraBootstrapDialog;
import com.minetra.adminclient.dialogs.MinetraLibraryRestoreDialog;
import com.minetra.adminclient.dialogs.MinetraOptionsDialog;
import com.minetra.adminclient.dialogs.MinetraTurnReplicatorIntoMasterAction;
import com.minetra.adminclient.resources.MinetraResourceFactory;
import com.minetra.adminclient.services.MinetraProgressBarService;
import com.minetra.adminclient.services.MinetraProgressBarServiceIf;
import com.minetra.adminclient.services.MinetraResultsPanelManagementService;
import com.minetra.adminclient.services.MinetraResultsPanelManagementServiceIf;
import com.minetra.adminclient.services.MinetraServiceFactory;
import com.minetra.adminclient.services.MinetraSuperuserSessionService;
import com.minetra.adminclient.services.MinetraSuperuserSessionServiceIf;
import com.minetra.anttasks.util.FederationSupport;
import com.minetra.core.interfaces.MinetraDriverIf;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

/**
 * The main window of the admin client: the federation tree beside the tabs of the query panels,
 * with the menus and tool bar that open the federation's windows and dialogs.
 */
public final class AdminMainFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    /** Pages of the page cache of the driver the admin client opens. */
    private static final int CACHE_PAGES = 1024;

    /**
     * The window made by the last build; the next build disposes it and replaces it.
     */
    private static AdminMainFrame instance;
    /**
     * Bootstrap path of the federation; null means none is chosen yet, and then getDriver asks for
     * one with the bootstrap dialog.
     */
    private static String currentBootstrapPath;
    /**
     * Driver opened on currentBootstrapPath; it is null until getDriver first runs and null again
     * after closeDriver, and every caller of getDriver shares it.
     */
    private static MinetraDriverIf driver;

    private final MinetraDatabaseTree databaseTree = new MinetraDatabaseTree();

    /**
     * Each action gives MinetraAction its name and a mnemonic character code, so an exception
     * thrown in its body is shown in a dialog.
     */
    private final MinetraAction connectAction = new MinetraAction("Connect...", 99) {
        private static final long serialVersionUID = 1L;

        @Override
        protected void minetraActionPerformed(ActionEvent e) {
            // A null path means the dialog was left without a choice, and the current federation
            // stays as it is.
            String path = MinetraBootstrapDialog.showBootstrapDialog();
            if (path != null) {
                connect(path);
            }
        }
    };

    private final MinetraAction refreshAction = new MinetraAction("Refresh", 114) {
        private static final long serialVersionUID = 1L;

        @Override
        protected void minetraActionPerformed(ActionEvent e) {
            databaseTree.refresh();
        }
    };

    private final MinetraAction serverNodesAction = new MinetraAction("Server nodes...", 115) {
        private static final long serialVersionUID = 1L;

        @Override
        protected void minetraActionPerformed(ActionEvent e) {
            // getDriver runs before the frame is built, so the federation is opened first (and
            // chosen, if none is).
            new ServerNodesFrame(getDriver()).showServerNodes(AdminMainFrame.this);
        }
    };

    private final MinetraAction backupsAction = new MinetraAction("Backups...", 98) {
        private static final long serialVersionUID = 1L;

        @Override
        protected void minetraActionPerformed(ActionEvent e) {
            new BackupManagementFrame().showBackupInfo(AdminMainFrame.this);
        }
    };

    private final MinetraAction restoreAction = new MinetraAction("Restore library...", 108) {
        private static final long serialVersionUID = 1L;

        @Override
        protected void minetraActionPerformed(ActionEvent e) {
            MinetraLibraryRestoreDialog.showLibraryRestore();
        }
    };

    private final MinetraAction checkAction = new MinetraAction("Check consistency...", 107) {
        private static final long serialVersionUID = 1L;

        @Override
        protected void minetraActionPerformed(ActionEvent e) {
            // Called only for its side effect: the federation is opened, and chosen if needed,
            // before the checker dialog appears.
            getDriver();
            MinetraBasicFederationCheckerDialog.showFederationChecker();
        }
    };

    private final MinetraAction turnIntoMasterAction = new MinetraAction("Turn replicator into master", 116) {
        private static final long serialVersionUID = 1L;

        @Override
        protected void minetraActionPerformed(ActionEvent e) throws Exception {
            // As for the check action, the federation is opened before the replicator operation
            // runs.
            getDriver();
            MinetraTurnReplicatorIntoMasterAction.turnReplicatorIntoMaster();
        }
    };

    private final MinetraAction optionsAction = new MinetraAction("Options...", 111) {
        private static final long serialVersionUID = 1L;

        @Override
        protected void minetraActionPerformed(ActionEvent e) {
            MinetraOptionsDialog.showOptionsDialog();
        }
    };

    private final MinetraAction exitAction = new MinetraAction("Exit", 120) {
        private static final long serialVersionUID = 1L;

        @Override
        protected void minetraActionPerformed(ActionEvent e) {
            // Disposing the displayed window fires windowClosed, whose listener empties the tree
            // and releases the driver.
            dispose();
        }
    };

    private AdminMainFrame() {
        super("xDB Admin");
        // Closing the window disposes it, which runs the windowClosed listener added below.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage(MinetraResourceFactory.getImageXSmall());

        JMenuBar menuBar = new JMenuBar();
        JMenu federationMenu = new JMenu("Federation");
        federationMenu.add(connectAction);
        federationMenu.add(refreshAction);
        federationMenu.addSeparator();
        federationMenu.add(serverNodesAction);
        federationMenu.add(backupsAction);
        federationMenu.add(restoreAction);
        federationMenu.add(checkAction);
        federationMenu.add(turnIntoMasterAction);
        federationMenu.addSeparator();
        federationMenu.add(optionsAction);
        federationMenu.addSeparator();
        federationMenu.add(exitAction);
        menuBar.add(federationMenu);
        setJMenuBar(menuBar);

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(connectAction);
        toolBar.add(refreshAction);
        getContentPane().add(toolBar, BorderLayout.NORTH);
        // The results service must already be registered, which build does before it calls this
        // constructor; the scrolled tree takes the left side of the split and the results pane the
        // right.
        MinetraResultsPanelManagementServiceIf results = (MinetraResultsPanelManagementServiceIf) MinetraServiceFactory.getInstance()
                .getService(MinetraResultsPanelManagementServiceIf.class);
        getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(databaseTree), results.getResultsPane()),
                BorderLayout.CENTER);

        // Only the root label of the tree is set here; no driver is opened until a node is
        // expanded or an action needs one.
        databaseTree.setFederation(currentBootstrapPath);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // the sessions of the tree's databases end before their driver closes
                databaseTree.setFederation(null);
                closeDriver();
            }
        });
        setSize(800, 600);
    }

    /**
     * Builds the main window (the window of a former build is closed) and registers the services
     * the admin client uses. The federation is opened when something in the window first needs
     * it.
     */
    public static AdminMainFrame build() {
        // Registering comes first because the constructor looks up the results panel service.
        MinetraServiceFactory services = MinetraServiceFactory.getInstance();
        services.registerService(MinetraSuperuserSessionServiceIf.class, MinetraSuperuserSessionService.class);
        services.registerService(MinetraProgressBarServiceIf.class, MinetraProgressBarService.class);
        services.registerService(MinetraResultsPanelManagementServiceIf.class, MinetraResultsPanelManagementService.class);
        // A path set earlier through setCurrentBootstrapPath takes precedence over the one stored
        // in the admin properties.
        if (currentBootstrapPath == null) {
            currentBootstrapPath = AdminProperties.getProperty("com.minetra.adminclient.bootstrap");
        }
        // The former window is disposed so that only one main window remains.
        if (instance != null) {
            instance.dispose();
        }
        instance = new AdminMainFrame();
        return instance;
    }

    /**
     * @return the main window, or null before it is built
     */
    public static AdminMainFrame getInstance() {
        return instance;
    }

    /**
     * Sets the federation the admin client connects to (before the window is built, as the
     * admin command does).
     */
    public static void setCurrentBootstrapPath(String bootstrapPath) {
        currentBootstrapPath = bootstrapPath;
    }

    public static String getCurrentBootstrapPath() {
        return currentBootstrapPath;
    }

    /**
     * Returns the driver of the current federation, opening it first if needed; when no
     * federation is chosen yet, the login dialog asks for one.
     */
    public static synchronized MinetraDriverIf getDriver() {
        // Synchronized, so two callers cannot both see null and open two drivers.
        if (driver == null) {
            if (currentBootstrapPath == null) {
                String path = MinetraBootstrapDialog.showBootstrapDialog();
                // Cancelling the dialog aborts the caller with MinetraCancellation; the driver
                // stays null and no path is remembered.
                if (path == null) {
                    throw new MinetraCancellation();
                }
                currentBootstrapPath = path;
                // A window that is already built is switched to the chosen path, so its root shows
                // the federation that is actually opened.
                if (instance != null) {
                    instance.databaseTree.setFederation(path);
                }
            }
            driver = FederationSupport.getInstance().getDriver(currentBootstrapPath, CACHE_PAGES);
            // The path is recorded only after the driver was obtained, so a path that fails to
            // open is never stored.
            MinetraBootstrapDialog.addPathToAdminProperties(currentBootstrapPath);
            // Registering under the class object gives one registration however often the driver
            // is reopened, and it lets DriverRegistry close the driver when its last user lets go.
            DriverRegistry.registerDriverUser(driver, AdminMainFrame.class);
        }
        return driver;
    }

    /**
     * Switches to the federation with the given bootstrap.
     */
    void connect(String bootstrapPath) {
        // Order matters. The tree ends the sessions of the old databases while the old driver is
        // still open. Then the driver is released, the new path is stored and the new driver is
        // opened.
        databaseTree.setFederation(bootstrapPath);
        closeDriver();
        currentBootstrapPath = bootstrapPath;
        getDriver();
    }

    /**
     * Synchronized with getDriver, so the driver field is never read while it is being released.
     */
    private static synchronized void closeDriver() {
        if (driver != null) {
            // a new superuser session service, for the next federation
            MinetraServiceFactory services = MinetraServiceFactory.getInstance();
            services.unregisterService(MinetraSuperuserSessionServiceIf.class);
            services.registerService(MinetraSuperuserSessionServiceIf.class, MinetraSuperuserSessionService.class);
            // The field is cleared first; unregistering closes the driver only when no other user
            // of it remains in DriverRegistry.
            MinetraDriverIf old = driver;
            driver = null;
            DriverRegistry.unregisterDriverUser(old, AdminMainFrame.class);
        }
    }
}
