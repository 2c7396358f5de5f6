/*
 * Drives the command-line entry point in-process and checks what it prints. Before each test,
 * standard output and error are captured into byte buffers and exiting on error is turned off, so
 * a failing command surfaces as an exception the test can catch. The help tests compare the
 * printed text against the registered command map. The last test feeds a scripted console to the
 * interactive argument reader.
 */
package com.minetra.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jline.UnsupportedTerminal;
import jline.console.ConsoleReader;

class CmdTest {

    /**
     * Taken when the test instance is built, before redirect swaps the streams, so restore can put
     * the real streams back after every test.
     */
    private final PrintStream savedOut = System.out;
    private final PrintStream savedErr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeEach
    void redirect() {
        // Must be set before main runs, or the unknown-command test could not catch the
        // "terminated with error 1" exception it expects.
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

    @Test
    void helpListsEveryRegisteredCommand() {
        Cmd.main(new String[] { "help" });
        String help = text(out);
        assertTrue(help.contains("usage:  xdb [command] [options]"), help);
        // Each key of the command map must appear with four spaces in front and one space after,
        // so "run" could not pass on the strength of "run-server".
        for (String name : Cmd.commands.keySet()) {
            assertTrue(help.contains("    " + name + " "), "help does not list " + name);
        }
        assertTrue(help.contains("run-server"));
        assertTrue(help.contains("admin"));
    }

    @Test
    void helpOfOneCommandPrintsItsOptions() {
        Cmd.main(new String[] { "help", "run-server" });
        String help = text(out);
        assertTrue(help.contains("webserver-port"), help);
    }

    @Test
    void unknownCommandFailsWithItsMessage() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> Cmd.main(new String[] { "no-such-command" }));
        assertEquals("terminated with error 1", e.getMessage());
        assertTrue(text(err).contains("Unknown command no-such-command, type 'help' for a list of commands."), text(err));
    }

    @Test
    void aQuotedArgumentGoesOnPastAnEmptyLine() throws Exception {
        // UnsupportedTerminal keeps the reader off any real terminal. The input holds an opening
        // quote, "ab", a line break, an empty line, "cd" and the closing quote, and the expected
        // second argument is "abcd" with nothing between the halves.
        ConsoleReader console = new ConsoleReader(new ByteArrayInputStream("put \"ab\n\ncd\"\n".getBytes(StandardCharsets.UTF_8)),
                new ByteArrayOutputStream(), new UnsupportedTerminal());
        assertArrayEquals(new String[] { "put", "abcd" }, Cmd.readArguments(console, "> "));
    }
}
