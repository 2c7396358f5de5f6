package com.minetra.adminclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.adminclient.dialogs.MinetraPasswordInputDialog;
import com.minetra.adminclient.dialogs.MinetraTextInputDialog;
import com.minetra.adminclient.treenodes.MinetraExtendedTreeNode;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.tools.Cmd;

/**
 * The admin client's database tree on a real federation, driven as its user does (needs a display:
 * run under xvfb-run; skipped when headless).
 */
class MinetraDatabaseTreeTest {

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
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db2", "-y" });
        AdminMainFrame.setCurrentBootstrapPath(bootstrap);
        SwingUtilities.invokeAndWait(() -> {
            frame = AdminMainFrame.build();
            frame.setVisible(true);
            tree = find(frame, MinetraDatabaseTree.class);
        });
    }

    @AfterEach
    void close() throws Exception {
        if (frame != null) {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
            SwingUtilities.invokeAndWait(() -> { });
        }
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (driver.isInitialized()) {
            driver.close();
        }
    }

    @Test
    void federationListsItsDatabasesWhoseUsersMeetTheLicenceCheck() throws Exception {
        SwingUtilities.invokeLater(() -> tree.expandRow(0));
        onShown(MinetraPasswordInputDialog.class, d -> answer(d, "secret"));
        assertEventually("[db1, db2]", () -> children(tree.getModel().getRoot()));

        // A database is read in a session of one of its users, which the licence check refuses.
        SwingUtilities.invokeLater(() -> tree.expandRow(1));
        onShown(MinetraTextInputDialog.class, d -> answer(d, "Administrator"));
        onShown(MinetraTextInputDialog.class, d -> answer(d, "adm"));
        String[] message = new String[1];
        onShown(JDialog.class, d -> {
            message[0] = String.valueOf(find(d, JOptionPane.class).getMessage());
            find(d, JButton.class).doClick();
        });
        assertTrue(message[0].contains("Please set a licensekey"), message[0]);
        assertEventually("false []", () -> tree.isExpanded(1) + " " + children(tree.getPathForRow(1).getLastPathComponent()));
    }

    // ----- driving the client -----

    private static List<String> children(Object node) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < ((TreeNode) node).getChildCount(); i++) {
            names.add(((MinetraExtendedTreeNode) ((TreeNode) node).getChildAt(i)).getName());
        }
        return names;
    }

    /** Types the text into the dialog's text field and presses its default button. */
    private static void answer(JDialog dialog, String text) {
        find(dialog, JTextField.class).setText(text);
        dialog.getRootPane().getDefaultButton().doClick();
    }

    /** Waits until a window of the type is shown, then runs the action on it in the event thread. */
    private static <T extends Window> void onShown(Class<T> type, Consumer<T> action) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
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
        for (int i = 0; i < 100 && !expected.equals(actual); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            actual = String.valueOf(onEdt(value));
        }
        assertEquals(expected, actual);
    }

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
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
