/*
 * Creates a federation with databases db1 and db2 through Cmd, opens the admin frame on it, and
 * drives its database tree as a user would. Rows are expanded and menu items clicked on the event
 * thread, each dialog that then appears is answered through onShown, and results are awaited with
 * assertEventually, which polls the tree model or the database. The fields frame, tree and
 * bootstrap are set in openFederation and released in close. A step that opens a modal dialog is
 * always queued with invokeLater, never invokeAndWait, so the test thread stays free to find and
 * answer that dialog.
 */
package com.minetra.adminclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.netbeans.swing.outline.Outline;

import com.google.common.collect.Iterables;
import com.minetra.MinetraDriverFactory;
import com.minetra.adminclient.dialogs.MinetraAttachLibraryDialog;
import com.minetra.adminclient.dialogs.MinetraBaseCleanDialog;
import com.minetra.adminclient.dialogs.MinetraDomBuilderConfigurationDialog;
import com.minetra.adminclient.dialogs.MinetraIndexDialog;
import com.minetra.adminclient.dialogs.MinetraOptionsDialog;
import com.minetra.adminclient.dialogs.MinetraPasswordInputDialog;
import com.minetra.adminclient.dialogs.MinetraRunIndexMergeTaskDialog;
import com.minetra.adminclient.dialogs.MinetraSubPathDialog;
import com.minetra.adminclient.dialogs.MinetraTextInputDialog;
import com.minetra.adminclient.dialogs.MinetraUnusableLibrariesIndexesDialog;
import com.minetra.adminclient.dialogs.QueryPlanDialog;
import com.minetra.adminclient.panes.MinetraXQueryPanel;
import com.minetra.adminclient.treenodes.MinetraExtendedTreeNode;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf.TaskStat;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.BehindLicenceSession;
import com.minetra.tools.BehindLicenceCommand;
import com.minetra.tools.Cmd;

/**
 * The admin client's database tree on a real federation, driven as its user does, and the screens
 * its nodes open behind the licence check (needs a display: run under xvfb-run; skipped when
 * headless).
 */
class MinetraDatabaseTreeTest {

    /**
     * Each test gets a fresh directory, which holds the bootstrap file and also serves as the home
     * directory, so no test sees another's files.
     */
    @TempDir
    Path dir;

    private String bootstrap;
    private AdminMainFrame frame;
    private MinetraDatabaseTree tree;

    @BeforeEach
    void openFederation() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        System.setProperty("user.home", dir.toString());
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        // The superuser password secret is what the password dialog is answered with later; both
        // databases get the administrator password adm, which the first test types into the login
        // dialogs.
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db2", "-y" });
        AdminMainFrame.setCurrentBootstrapPath(bootstrap);
        SwingUtilities.invokeAndWait(() -> {
            frame = AdminMainFrame.build();
            frame.setVisible(true);
            // The tree is looked up only after the frame is shown, by a depth-first search of its
            // components, and every test reaches it through this field.
            tree = find(frame, MinetraDatabaseTree.class);
        });
    }

    @AfterEach
    void close() throws Exception {
        if (frame != null) {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
            // An empty task queued after dispose returns only once every event queued before it
            // has run, so the driver is not closed while the event thread still has work pending.
            SwingUtilities.invokeAndWait(() -> { });
        }
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (driver.isInitialized()) {
            driver.close();
        }
    }

    /**
     * Expanding the federation row asks for the superuser password and lists both databases.
     * Expanding a database row then asks for a user name and a password, and the error dialog
     * raised by the licence check leaves that row collapsed and empty.
     */
    @Test
    void federationListsItsDatabasesWhoseUsersMeetTheLicenceCheck() throws Exception {
        // invokeLater, because the expansion opens a modal password dialog that would block
        // invokeAndWait until it was answered.
        SwingUtilities.invokeLater(() -> tree.expandRow(0));
        onShown(MinetraPasswordInputDialog.class, d -> answer(d, "secret"));
        assertEventually("[db1, db2]", () -> children(tree.getModel().getRoot()));

        // A database is read in a session of one of its users, which the licence check refuses.
        SwingUtilities.invokeLater(() -> tree.expandRow(1));
        // Row 0 is the federation and row 1 is db1, the first database listed; its login asks for
        // the user name and the password in two separate text dialogs.
        onShown(MinetraTextInputDialog.class, d -> answer(d, "Administrator"));
        onShown(MinetraTextInputDialog.class, d -> answer(d, "adm"));
        String[] message = new String[1];
        // Waiting for plain JDialog turns off onShown's check for option panes, so the pane that
        // carries the licence message can be caught instead of failing the wait.
        onShown(JDialog.class, d -> {
            message[0] = String.valueOf(find(d, JOptionPane.class).getMessage());
            find(d, JButton.class).doClick();
        });
        assertTrue(message[0].contains("Please set a licensekey"), message[0]);
        // The expansion state and the children are read in one event, so both come from the same
        // moment.
        assertEventually("false []", () -> tree.isExpanded(1) + " " + children(tree.getPathForRow(1).getLastPathComponent()));
    }

    @Test
    void nodesOpenTheirScreensBehindTheLicenceCheck() throws Exception {
        // /many gets four documents so that, at two children a page, it spans two pages; /lib1
        // gets one XML document and one imported blob.
        for (String path : new String[] { "/lib1", "/many" }) {
            BehindLicenceCommand.run(bootstrap, "secret", "db1", "mkdir", path);
        }
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "put", "/lib1/a.xml", "<a><b>1</b></a>");
        Files.write(dir.resolve("notes.txt"), "notes".getBytes("UTF-8"));
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "import", dir.resolve("notes.txt").toString(), "/lib1");
        for (int i = 1; i <= 4; i++) {
            BehindLicenceCommand.run(bootstrap, "secret", "db1", "put", "/many/d" + i + ".xml", "<d/>");
        }
        // a detached library, to be attached again
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "add-segment", "seg1");
        // /det is created detachable in its own segment seg1, which the attach dialog offers
        // later.
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "mkdir", "--detachable", "--segment", "seg1", "/det");
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "set-library-state", "--readonly", "true", "/det");
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "detach-library", "/det");
        SwingUtilities.invokeLater(() -> tree.expandRow(0));
        onShown(MinetraPasswordInputDialog.class, d -> answer(d, "secret"));
        assertEventually("[db1, db2]", () -> children(tree.getModel().getRoot()));
        MinetraSessionIf session = onEdt(() -> {
            MinetraSessionIf s = BehindLicenceSession.open(AdminMainFrame.getDriver(), "secret", "db1");
            s.begin();
            MinetraIndexListIf indexes = ((MinetraLibraryIf) s.getDatabase().getRoot().get("lib1")).getIndexList();
            MinetraExternalIndexConfigurationIf configuration = indexes.createExternalIndexConfiguration();
            MinetraSubPathIf subPath = configuration.createSubPathIfInstance();
            subPath.getOptions().add(MinetraSubPathIf.SubPathOptions.VALUE_COMPARISON);
            configuration.addSubPath("/a/b", subPath, false);
            indexes.addMultiPathIndex("mpi", "/a", configuration);
            s.commit();
            // two more sub-indexes, for a merge
            for (String name : new String[] { "c.xml", "d.xml" }) {
                s.begin();
                MinetraLibraryIf lib1 = (MinetraLibraryIf) s.getDatabase().getRoot().get("lib1");
                MinetraDocumentIf document = lib1.createDocument(null, "a", null);
                document.setName(name);
                lib1.appendChild(document);
                s.commit();
            }
            // From here the tree uses this session for db1, which is why no later expansion or
            // menu needs a login dialog answered.
            tree.useSession(s);
            return s;
        });

        // Options (the frame): two library children a page.
        SwingUtilities.invokeLater(() -> item(frame.getJMenuBar().getMenu(0).getPopupMenu(), "Options...").doClick());
        onShown(MinetraOptionsDialog.class, d -> answer(d, "2"));
        expand("db1");
        assertEventually("[/, Administrator]", () -> children(node("db1")));
        expand("db1", "/");
        assertEventually("[/lib1, /many]", () -> children(node("db1", "/")));
        expand("db1", "/", "/many");
        // A page size of 2 over d1 to d4 gives d1, d2 and a Next node: three children, the last of
        // them named Next.
        assertEventually("3 Next", () -> children(node("db1", "/", "/many")).size() + " " + node("db1", "/", "/many", "Next").getName());
        SwingUtilities.invokeAndWait(() -> node("db1", "/", "/many", "Next").performDoubleClick());
        // The second page replaces the first one: a Previous node, then d3 and d4.
        assertEventually("[Previous, /many/d3.xml, /many/d4.xml]", () -> children(node("db1", "/", "/many")));
        // a blob's menu (a blob has no index list)
        expand("db1", "/", "/lib1");
        // The menu is built on the event thread with the tree's session, and finding Delete in it
        // is enough to show that it was built.
        assertNotNull(onEdt(() -> item(node("db1", "/", "/lib1", "/lib1/notes.txt").getPopupMenu(session), "Delete")));

        // The database: unusable libraries and indexes.
        click("db1", "Unusable libraries and indexes...");
        onShown(MinetraUnusableLibrariesIndexesDialog.class, d -> {
            assertEquals(0, find(d, JTable.class).getRowCount());
            d.getRootPane().getDefaultButton().doClick();
        });

        // The library: an XQuery panel, its plan, profiled (with time on the plan's expressions).
        click("db1", "/", "/lib1", "XQuery...");
        // The XQuery item opens the panel inside the frame rather than as a window of its own, so
        // it is found among the frame's components.
        MinetraXQueryPanel panel = onEdt(() -> find(frame, MinetraXQueryPanel.class));
        runAndShowPlan(panel, "for $b in //b return $b");
        // The result tree's root has one child per result item, and only a.xml has a b element.
        assertEventually("[<b>1</b>]", () -> children(find(panel, JTree.class).getModel().getRoot()));
        onShown(QueryPlanDialog.class, d -> {
            find(d, JButton.class, b -> b.getText().equals("Profile")).doClick();
            assertTrue(find(d, Outline.class).getRowCount() > 0);
            // The count runs through the JDK's XPath over the object that getQueryPlan returns; a
            // single element carrying accumulatedTime is enough to pass.
            String profiled = evaluate("count(//*[@accumulatedTime])", panel.getQueryPlan());
            assertTrue(Integer.parseInt(profiled) > 0, profiled);
            d.dispose();
        });
        // its parser settings, kept by the library's node
        for (boolean before : new boolean[] { true, false }) {
            // The first pass expects comments to be selected and clears it; the second expects it
            // cleared, which shows that the node kept the setting from the first dialog.
            click("db1", "/", "/lib1", "Parser settings...");
            onShown(MinetraDomBuilderConfigurationDialog.class, d -> {
                JCheckBox comments = (JCheckBox) field(d, "comments:");
                assertEquals(before, comments.isSelected());
                comments.doClick();
                d.getRootPane().getDefaultButton().doClick();
            });
        }
        // its index: a merge task, then a sub-path added
        click("db1", "/", "/lib1", "Index mpi", "Run merge task...");
        onShown(MinetraRunIndexMergeTaskDialog.class, d -> {
            find(d, JComboBox.class).setSelectedItem(MinetraMultiPathIndexIf.TaskType.CLEAN_MERGE);
            d.getRootPane().getDefaultButton().doClick();
        });
        // the merge runs in the background and merges the index's sub-indexes
        assertEventually("MANUAL FINISHED 3", () -> {
            // The last CLEAN_MERGE stats must show a manual start, a finished run and 3 merged
            // entries; a.xml, c.xml and d.xml are the three documents whose root is a, the path
            // that mpi indexes.
            MinetraMultiPathIndexTaskStatsIf stats = Iterables.getLast(((MinetraMultiPathIndexIf) ((MinetraLibraryIf) session.getDatabase().getRoot()
                    .get("lib1")).getIndexList().getIndex("mpi")).getTaskStats(MinetraMultiPathIndexIf.TaskType.CLEAN_MERGE));
            return stats.getStat(TaskStat.INITIATION_TYPE) + " " + stats.getStat(TaskStat.EXECUTION_STATUS) + " "
                    + stats.getStat(TaskStat.MERGE_MERGED_ENTRIES_NUMBER);
        });
        click("db1", "/", "/lib1", "Index mpi", "Add sub-paths...");
        // Add Sub-Path opens a modal sub-path dialog, so its click is queued; made inside this
        // invokeAndWait, it would keep the wait from ever returning.
        onShown(MinetraIndexDialog.class, d -> SwingUtilities.invokeLater(() -> find(d, JButton.class, b -> b.getText().equals("Add Sub-Path")).doClick()));
        onShown(MinetraSubPathDialog.class, d -> answer(d, "/a/c"));
        // The same index dialog is still showing, so this wait finds it again and confirms it with
        // /a/c added.
        onShown(MinetraIndexDialog.class, d -> d.getRootPane().getDefaultButton().doClick());
        // The TreeSet sorts the keys, so the order of the sub-paths does not affect the
        // comparison.
        assertEventually("[/a/b, /a/c]", () -> new TreeSet<String>(((MinetraLibraryIf) session.getDatabase().getRoot().get("lib1"))
                .getIndexList().getIndex("mpi").getMultiPathIndexConfiguration().getSubPaths().keySet()));

        // The database: the detached library attached again, then clean.
        click("db1", "Attach library...");
        onShown(MinetraAttachLibraryDialog.class, d -> {
            // seg1 is preselected because it is the segment of the only detached library.
            assertEquals("seg1", find(d, JComboBox.class).getSelectedItem());
            d.getRootPane().getDefaultButton().doClick();
        });
        assertEventually("[/, Administrator]", () -> children(node("db1")));
        expand("db1", "/");
        // The root now holds /lib1, /many and /det, three children at two a page, so a Next node
        // appears.
        SwingUtilities.invokeAndWait(() -> node("db1", "/", "Next").performDoubleClick());
        assertEventually("[Previous, /many, /det]", () -> children(node("db1", "/")));

        click("db1", "Clean...");
        onShown(MinetraBaseCleanDialog.class, d -> {
            // The report is checked right after the click, within the same event, so Clean has
            // already written its text when it is read.
            find(d, JButton.class, b -> b.getText().equals("Clean")).doClick();
            assertTrue(find(d, JTextArea.class).getText().startsWith("Segments deleted during clean operation:"));
            find(d, JButton.class, b -> b.getText().equals("Close")).doClick();
        });
        // the query panel opened before runs on its library as it stands after the tree's commits
        runAndShowPlan(panel, "//b");
        onShown(QueryPlanDialog.class, d -> d.dispose());
        // The panel's result equals the first run's: attaching /det and changing the index leave
        // /lib1's b elements as they were.
        assertEventually("[<b>1</b>]", () -> children(find(panel, JTree.class).getModel().getRoot()));
    }

    /**
     * Wraps the checked XPathExpressionException so that the call can be made inside the Consumer
     * lambdas given to onShown.
     */
    private static String evaluate(String xpath, Object node) {
        try {
            return XPathFactory.newInstance().newXPath().evaluate(xpath, node);
        } catch (XPathExpressionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the query in the panel and opens its plan (an error the run shows fails the next wait). */
    private static void runAndShowPlan(MinetraXQueryPanel panel, String query) throws Exception {
        // The text is set and waited for first, so it is in the editor before Run is clicked.
        SwingUtilities.invokeAndWait(() -> find(panel, JTextArea.class).setText(query));
        // Both clicks go into one queued event, so Run's handler has returned before Query plan is
        // clicked, and the test thread stays free to wait for the plan dialog.
        SwingUtilities.invokeLater(() -> {
            find(panel, JButton.class, b -> b.getText().equals("Run")).doClick();
            find(panel, JButton.class, b -> b.getText().equals("Query plan")).doClick();
        });
    }

    // ----- driving the client -----

    private MinetraExtendedTreeNode node(String... names) {
        // Walks down from the tree root, one name per level, matching a child by getName. Every
        // child on the way is cast to MinetraExtendedTreeNode, and a name that is not found fails
        // with that name.
        TreeNode node = (TreeNode) tree.getModel().getRoot();
        for (String name : names) {
            TreeNode parent = node;
            node = null;
            for (int i = 0; i < parent.getChildCount() && node == null; i++) {
                if (((MinetraExtendedTreeNode) parent.getChildAt(i)).getName().equals(name)) {
                    node = parent.getChildAt(i);
                }
            }
            assertNotNull(node, name);
        }
        return (MinetraExtendedTreeNode) node;
    }

    private void expand(String... names) throws Exception {
        // invokeAndWait is enough here, since these expansions open no dialog once the tree has
        // its session.
        SwingUtilities.invokeAndWait(() -> tree.expandPath(new TreePath(node(names).getPath())));
    }

    /** Clicks the item (in submenus: the last name) of the popup menu of the node named by the others. */
    private void click(String... path) throws Exception {
        JMenuItem[] item = new JMenuItem[1];
        SwingUtilities.invokeAndWait(() -> {
            // When the second-to-last name starts with Index, it names a submenu of the node, so
            // the last two names are menu steps. For example, click("db1", "/", "/lib1", "Index
            // mpi", "Run merge task...") opens /lib1's menu, then Index mpi, then the item.
            int n = path[path.length - 2].startsWith("Index ") ? 2 : 1;
            MinetraExtendedTreeNode node = node(Arrays.copyOf(path, path.length - n));
            // The popup is built anew from the node, on the event thread, with the session that
            // the tree holds for it.
            MenuElement menu = node.getPopupMenu(tree.getSession(node));
            for (int i = path.length - n; i < path.length; i++) {
                menu = item(menu, path[i]);
            }
            item[0] = (JMenuItem) menu;
        });
        // The click is queued rather than awaited because most items open a modal dialog.
        SwingUtilities.invokeLater(() -> item[0].doClick());
    }

    private static JMenuItem item(MenuElement menu, String text) {
        if (menu instanceof JMenu) {
            menu = ((JMenu) menu).getPopupMenu();
        }
        for (MenuElement element : menu.getSubElements()) {
            if (element instanceof JMenuItem && ((JMenuItem) element).getText().equals(text)) {
                return (JMenuItem) element;
            }
        }
        // fail always throws; its generic return type only lets the method compile without a
        // value.
        return fail("no menu item " + text);
    }

    /** The component after the label with the text (a form's field). */
    private static Component field(Container container, String label) {
        // Finds the label anywhere in the container, then scans the label's parent for it. The
        // form must add each field directly after its label, and a label that comes last yields
        // null.
        Component[] components = find(container, JLabel.class, l -> label.equals(l.getText())).getParent().getComponents();
        for (int i = 0; i < components.length - 1; i++) {
            if (components[i] instanceof JLabel && label.equals(((JLabel) components[i]).getText())) {
                return components[i + 1];
            }
        }
        return null;
    }

    private static List<String> children(Object node) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < ((TreeNode) node).getChildCount(); i++) {
            TreeNode child = ((TreeNode) node).getChildAt(i);
            names.add(child instanceof MinetraExtendedTreeNode ? ((MinetraExtendedTreeNode) child).getName() : child.toString());
        }
        return names;
    }

    /** Types the text into the dialog's text field and presses its default button. */
    private static void answer(JDialog dialog, String text) {
        // The first text field in depth-first order gets the text, so this suits dialogs with a
        // single text field.
        find(dialog, JTextField.class).setText(text);
        dialog.getRootPane().getDefaultButton().doClick();
    }

    /** Waits until a window of the type is shown, then runs the action on it in the event thread. */
    private static <T extends Window> void onShown(Class<T> type, Consumer<T> action) throws Exception {
        // Polls every 50 ms for up to 30 seconds over all windows; getWindows also returns
        // disposed windows, which the isShowing test excludes.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                // Any showing dialog that contains an option pane ends the wait with the pane's
                // message, except when plain JDialog is the awaited type.
                JOptionPane error = window instanceof JDialog && window.isShowing() && type != JDialog.class
                        ? find((JDialog) window, JOptionPane.class) : null;
                if (error != null) {
                    fail("waiting for " + type.getSimpleName() + ": " + error.getMessage());
                }
                if (type.isInstance(window) && window.isShowing()) {
                    // The action runs synchronously on the event thread, so an action that opens a
                    // modal dialog must queue that step with invokeLater.
                    SwingUtilities.invokeAndWait(() -> action.accept(type.cast(window)));
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no " + type.getSimpleName() + " shown");
    }

    /** The value, read in the event thread, becomes the expected one within a few seconds. */
    private static void assertEventually(String expected, Callable<?> value) throws Exception {
        String actual = null;
        // Reads up to 100 times, the first read at once and the rest 100 ms apart, so about ten
        // seconds in all; the loop stops as soon as the string form matches.
        for (int i = 0; i < 100 && !expected.equals(actual); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            actual = String.valueOf(onEdt(value));
        }
        assertEquals(expected, actual);
    }

    /**
     * The holders collect the value, or the Exception thrown on the event thread, which is
     * rethrown as it is. An Error such as a failed assertion comes out of invokeAndWait wrapped in
     * an InvocationTargetException.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        List<T> result = new ArrayList<T>();
        List<Exception> failure = new ArrayList<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(call.call());
            } catch (Exception e) {
                failure.add(e);
            }
        });
        if (!failure.isEmpty()) {
            throw failure.get(0);
        }
        return result.get(0);
    }

    private static <T> T find(Container container, Class<T> type) {
        return find(container, type, c -> true);
    }

    /**
     * Searches depth-first in component order, testing a component before its children; the first
     * match wins, and null comes back when nothing matches.
     */
    private static <T> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
