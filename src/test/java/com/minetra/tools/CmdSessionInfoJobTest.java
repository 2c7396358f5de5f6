/*
 * Creates a federation, registers two more nodes, then runs info and checks that its output has a
 * session-info section for the primary and for each added node.
 */
package com.minetra.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;

/** info prints a section for the primary and for each node added to the federation. */
class CmdSessionInfoJobTest {

    @TempDir
    Path dir;

    private String bootstrap;
    private final PrintStream savedOut = System.out;

    @AfterEach
    void close() {
        // System.out is replaced inside the test, so it is put back here before the driver is
        // closed.
        System.setOut(savedOut);
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (driver.isInitialized()) {
            driver.close();
        }
    }

    @Test
    void printsASectionForEachNode() {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        // Two nodes are added, so the loop below expects three sections: primary, node2 and node3.
        Cmd.main(new String[] { "add-node", "-f", bootstrap, "-p", "secret", "--nodename", "node2", "--host", "localhost", "--port", "12001", "-y" });
        Cmd.main(new String[] { "add-node", "-f", bootstrap, "-p", "secret", "--nodename", "node3", "--host", "localhost", "--port", "12002", "-y" });

        // Redirected only now, so the captured text holds the output of info alone.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        Cmd.main(new String[] { "info", "-f", bootstrap, "-y" });
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        for (String node : new String[] { "primary", "node2", "node3" }) {
            assertTrue(text.contains("session info for node : " + node), text);
        }
    }
}
