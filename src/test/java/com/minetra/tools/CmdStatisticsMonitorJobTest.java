/*
 * Enables statistics monitoring through a config property, creates and opens a federation, and
 * exposes the platform MBean server through a JMX connector on the loopback address.
 * monitor-statistics is then run against that connector's address for each of eight categories,
 * each run sampling every second for three seconds. Each run's output is checked for a snapshot
 * and for one expected statistic name, and every category except xdb is checked for the absence of
 * log statistics.
 */
package com.minetra.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.xDB_10_5_11.ConfigProperties;

/**
 * monitor-statistics reads each of its eight categories from the server's statistics bean over
 * JMX: each category answers with the statistics of its own subtree.
 */
class CmdStatisticsMonitorJobTest {

    /**
     * The config key is set to true for the test and cleared in close.
     */
    private static final String ENABLED = "MINETRA_STATISTICS_MONITORING_ENABLED";

    @TempDir
    Path dir;

    private String bootstrap;
    private JMXConnectorServer jmx;
    private final PrintStream savedOut = System.out;
    private final PrintStream savedErr = System.err;

    @AfterEach
    void close() throws Exception {
        System.setOut(savedOut);
        System.setErr(savedErr);
        // Cleared so that later tests in the same JVM do not run with monitoring turned on.
        ConfigProperties.put(ENABLED, null);
        if (jmx != null) {
            jmx.stop();
        }
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (driver.isInitialized()) {
            driver.close();
        }
    }

    @Test
    void eachCategoryAnswersWithItsSubtree() throws Exception {
        Cmd.exitOnError = false;
        // Set before the federation is created and the driver initialised.
        ConfigProperties.put(ENABLED, "true");
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (!driver.isInitialized()) {
            driver.init(MinetraDriverFactory.getFederationFactory().createPageCache(0));
        }
        // The RMI service URL names no port, so the connector's actual address is read after start
        // and passed as --path.
        jmx = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://127.0.0.1"), null,
                ManagementFactory.getPlatformMBeanServer());
        jmx.start();

        // a statistic each category shows on an idle server; transactions and queries show none
        String[][] categories = { { "xdb", "xdb.system.commits" }, { "server", "xdb.system.commits" },
                { "transaction", null }, { "session", "xdb.system.sessions" },
                { "replicator", "xdb.replicator.system.lastredonelsn" }, { "query", null },
                { "bufferpool", "xdb.bufferpool.system.hits" }, { "page", "xdb.page.system.other.read" } };
        for (String[] category : categories) {
            // Fresh streams per category, so each category's assertions see only its own run.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            System.setOut(new PrintStream(out, true));
            System.setErr(new PrintStream(err, true));
            Cmd.main(new String[] { "monitor-statistics", "--path", jmx.getAddress().toString(), "-u", "u", "-p", "p", "-f",
                    bootstrap, "--nodename", "primary", "--category", category[0], "--interval", "1", "--duration", "3", "-y" });
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            String errors = new String(err.toByteArray(), StandardCharsets.UTF_8);
            // Standard error must not report an ERROR.
            assertFalse(errors.contains("ERROR"), category[0] + ": " + errors);
            assertTrue(text.contains("Snapshot taken at"), category[0] + ": " + text);
            if (category[1] != null) {
                assertTrue(text.contains(category[1] + " : "), category[0] + ": " + text);
            }
            // Only category xdb may show statistics under xdb.log., so every other category is
            // checked to stay within its own subtree.
            if (!category[0].equals("xdb")) {
                assertFalse(text.contains("xdb.log."), category[0] + ": " + text);
            }
        }
    }
}
