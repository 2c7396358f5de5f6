package com.minetra.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server started with run-server answers the superuser's commands over its URL, and stop-server
 * stops it, waiting only for the replicators named with --wait; while its disk writes are
 * suspended, a write waits for the resume.
 */
public class CmdServerJobTest {

    @TempDir
    Path dir;

    private final PrintStream savedOut = System.out;
    private final PrintStream savedErr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeEach
    void redirect() {
        Cmd.exitOnError = false;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setOut(savedOut);
        System.setErr(savedErr);
    }

    private String text(ByteArrayOutputStream stream) {
        return new String(stream.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void awaitListening(int port) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    /** Starts run-server on a free loopback port in its own thread and returns the server's URL. */
    public static String startServer(String bootstrap, Thread[] thread) throws Exception {
        int port = freePort();
        thread[0] = new Thread(() -> Cmd.main(new String[] { "run-server", "-f", bootstrap, "--port", String.valueOf(port),
                "--address", "127.0.0.1", "--webserver-disable", "-y" }));
        thread[0].setDaemon(true);
        thread[0].start();
        awaitListening(port);
        return "minetra://127.0.0.1:" + port;
    }

    @Test
    void stopServerWaitsOnlyForTheNamedReplicators() throws Exception {
        String bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-replica", "-f", bootstrap, "-p", "secret", "--add", "r1", "-y" });
        Thread[] server = new Thread[1];
        String url = startServer(bootstrap, server);

        Cmd.main(new String[] { "create-database", "-f", url, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        assertTrue(text(out).contains("Created database with name db1"), text(out) + text(err));

        // r1 is registered but never connects: naming another id leaves it out of the wait.
        Cmd.main(new String[] { "stop-server", "-f", url, "-p", "secret", "--wait", "other", "-y" });
        server[0].join(30000);
        assertFalse(server[0].isAlive());
        assertFalse(text(out).contains("waiting for replicator: r1"), text(out));
    }

    @Test
    void aWriteWaitsWhileDiskWritesAreSuspendedAndGoesOnAfterResume() throws Exception {
        String bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Thread[] server = new Thread[1];
        String url = startServer(bootstrap, server);
        try {
            Cmd.main(new String[] { "suspend-diskwrites", "-f", url, "-p", "secret", "--flush", "--checkpoint", "--sync", "-y" });
            Thread create = new Thread(() -> Cmd.main(new String[] { "create-database", "-f", url, "-p", "secret",
                    "--adminpwd", "adm", "db1", "-y" }));
            create.start();
            create.join(2000);
            assertTrue(create.isAlive(), text(out) + text(err));
            assertFalse(text(out).contains("Created database with name db1"), text(out));

            Cmd.main(new String[] { "suspend-diskwrites", "-f", url, "-p", "secret", "--resume", "-y" });
            create.join(30000);
            assertFalse(create.isAlive());
            assertTrue(text(out).contains("Created database with name db1"), text(out) + text(err));
        } finally {
            Cmd.main(new String[] { "stop-server", "-f", url, "-p", "secret", "-y" });
            server[0].join(30000);
        }
    }
}
