package com.minetra.adminclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.tools.Cmd;

/**
 * Needs a display: run under xvfb-run (skipped when headless). Shows a federation backup in the
 * backup management frame.
 */
class BackupManagementFrameTest {

    @TempDir
    Path dir;

    private String bootstrap;

    @AfterEach
    void close() {
        if (bootstrap != null) {
            MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
            if (driver.isInitialized()) {
                driver.close();
            }
        }
    }

    @Test
    @Timeout(value = 120, unit = TimeUnit.SECONDS)
    void checkpointLsnColumnShowsTheBackupLsn() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        System.setProperty("user.home", System.getProperty("java.io.tmpdir"));
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Path backups = Files.createDirectory(dir.resolve("backups"));
        String backup = backups.resolve("full.bak").toString();
        Cmd.main(new String[] { "backup", "-f", bootstrap, "-p", "secret", "-o", backup, "-y" });
        long lsn;
        try (FileInputStream in = new FileInputStream(backup)) {
            lsn = MinetraDriverFactory.getFederationFactory().getBackupInfo(in.getChannel()).getBackupLSN();
        }

        final BackupManagementFrame[] frame = new BackupManagementFrame[1];
        final Object[] shown = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new BackupManagementFrame();
            frame[0].showBackupInfo(null);
        });
        try {
            SwingUtilities.invokeAndWait(() -> {
                find(frame[0], JTextField.class, null).setText(backups.toString());
                find(frame[0], AbstractButton.class, "Refresh").doClick();
                JTable table = find(frame[0], JTable.class, null);
                assertEquals(1, table.getRowCount());
                shown[0] = table.getValueAt(0, 6);
                // Rendering the cell is what painting the table does.
                shown[1] = ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 6), 0, 6)).getText();
            });
            assertEquals(Long.valueOf(lsn), shown[0]);
            assertNotNull(shown[1]);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
