/*
 * Builds the admin main frame on the event thread with a bootstrap path that leads nowhere, shows
 * it, and checks that it is the registered instance and that its first menu is Federation with
 * Connect... as the first item. The frame is disposed on the event thread whatever the outcome.
 */
package com.minetra.adminclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Needs a display: run under xvfb-run (skipped when headless).
 */
class AdminMainFrameTest {

    @Test
    void mainWindowOpensWithTreeAndMenus() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        System.setProperty("user.home", System.getProperty("java.io.tmpdir"));
        // The window must still come up when no federation exists at this path.
        AdminMainFrame.setCurrentBootstrapPath("/nonexistent/test.bootstrap");
        // A one-element array, because the lambda can only assign through an effectively final
        // reference.
        final AdminMainFrame[] frame = new AdminMainFrame[1];
        // invokeAndWait returns only after the frame is built and shown, so frame[0] is set before
        // the assertions read it.
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = AdminMainFrame.build();
            frame[0].setVisible(true);
        });
        try {
            assertSame(frame[0], AdminMainFrame.getInstance());
            assertTrue(frame[0].isShowing());
            JMenu federation = frame[0].getJMenuBar().getMenu(0);
            assertEquals("Federation", federation.getText());
            assertEquals("Connect...", federation.getItem(0).getText());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }
}
