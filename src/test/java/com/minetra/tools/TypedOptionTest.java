/*
 * Checks options built from the shared declarations: describe attaches a description, a value type
 * and a flag; validateValue tests a string against that type; and printHelp writes one usage line
 * for a current value. The third argument of describe decides whether the line says "(required)":
 * false adds it and true leaves it out.
 */
package com.minetra.tools;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TypedOptionTest {

    /**
     * Renders the usage line for one printer and current value into a string, decoding the
     * captured bytes as UTF-8.
     */
    private static String usage(OptionUsagePrinter<?> printer, Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        printer.printHelp(new PrintStream(out, true), value);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void typedValueIsCheckedThroughValueOf() {
        TypedOption port = OptionDeclaration.PORT_OPTION.describe("port number", Integer.class, false);
        assertDoesNotThrow(() -> port.validateValue("1235"));
        // "12k" cannot become an Integer, and the message names the option by its long name and
        // the type by its full class name.
        MinetraToolException e = assertThrows(MinetraToolException.class, () -> port.validateValue("12k"));
        assertEquals("Value 12k for port is not valid for type java.lang.Integer", e.getMessage());
        // a String option takes any value
        TypedOption name = OptionDeclaration.DBNAME_OPTION.describe("database name", String.class, true);
        assertDoesNotThrow(() -> name.validateValue("12k"));
    }

    @Test
    void usageMarksRequiredOptionsAndHidesSecrets() {
        TypedOption password = OptionDeclaration.PASSWORD_OPTION.describe("password", String.class, false);
        String line = usage(password, "secret");
        assertTrue(line.startsWith("    -p, --password ARG "), line);
        assertTrue(line.contains("password (required)"), line);
        // The password's current value appears only as a mask, and the next assertion proves the
        // raw value occurs nowhere in the line.
        assertTrue(line.contains("(currently [*****])"), line);
        assertFalse(line.contains("secret"), line);

        TypedOption user = OptionDeclaration.USERNAME_OPTION.describe("username", String.class, true);
        line = usage(user, "alice");
        assertFalse(line.contains("(required)"), line);
        assertTrue(line.contains("(currently [alice])"), line);
    }
}
