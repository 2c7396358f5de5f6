/*
 * Checks how MinetraException builds its messages from a code and parameters. The code selects a
 * message constant and a text whose placeholders are filled by parameter position. getMessage
 * prefixes the constant, and it appends ", Original message: " and the message of each cause in
 * turn.
 */
package com.minetra.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class MinetraExceptionTest {

    @Test
    void aFailedConnectionNamesItsConstantAndFillsInHostAndPort() {
        // Code 2009 belongs to CONNECTION_FAILED. Its two parameters fill the host and the port in
        // the text.
        MinetraException e = new MinetraException(MinetraException.CONNECTION_FAILED, "db.example", "1235");
        assertEquals(2009, e.getErrorCode());
        assertEquals("CONNECTION_FAILED", e.getMessageConstant());
        assertEquals("CONNECTION_FAILED: Connect to server at db.example:1235 failed", e.getMessage());
    }

    @Test
    void placeholdersAreFilledByPositionNotByOrderInTheText() {
        // The first parameter is the property name, yet it appears last in the text, because
        // placeholders are filled by position.
        MinetraException e = new MinetraException(MinetraException.ILLEGAL_PROPERTY_VALUE, "xdb.lucene.cache", "many");
        assertEquals("Illegal property value (many) for property xdb.lucene.cache", e.getSimpleMessage());
    }

    @Test
    void theMessagesOfTheCausesFollowTheirOwn() {
        MinetraException io = new MinetraException(MinetraException.IO_ERROR, new IOException("disk full"));
        // No text stands for this code, so only the constant and the cause remain.
        assertEquals("IO_ERROR, Original message: disk full", io.getMessage());

        MinetraException inner = new MinetraException(MinetraException.ILLEGAL_NAME, "a/b");
        // The chain is followed two levels deep: first the wrapper's message, then the inner
        // exception's own simple message, each as one more segment.
        MinetraException outer = new MinetraException(MinetraException.CONNECTION_FAILED,
                new RuntimeException("wrapper", inner), "h", "1");
        assertEquals("CONNECTION_FAILED: Connect to server at h:1 failed"
                + ", Original message: wrapper"
                + ", Original message: Name cannot have \"/\" or \"#\", nor start with \"id:\": a/b",
                outer.getMessage());
    }

    @Test
    void anUnknownCodeKeepsOnlyItsFirstParameter() {
        // An unknown code has no constant, which prints as "null" in getMessage. Only the first
        // parameter becomes the message, and with no parameters the message is null.
        MinetraException e = new MinetraException(123456, "first", "second");
        assertNull(e.getMessageConstant());
        assertEquals("first", e.getSimpleMessage());
        assertEquals("null: first", e.getMessage());
        assertNull(new MinetraException(123456).getSimpleMessage());
    }
}
