package com.minetra.xDB_10_5_11;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * An xsi:schemaLocation value cut into the catalog keys of its schemas (the last component of each
 * URI), and several keys joined back into one value.
 */
class SchemaUtilTest {

    @Test
    void schemaLocationBecomesTheFileNamesOfItsSchemas() {
        String location = "urn:books  file:/schemas/books.xsd http://example.org/ns/orders orders.xsd";
        assertArrayEquals(new String[] {"urn:books", "books.xsd", "orders", "orders.xsd"},
                SchemaUtil.splitSchemaFileNames(location));
        assertEquals("books.xsd orders.xsd",
                SchemaUtil.joinSchemaIds(Arrays.asList("books.xsd", "orders.xsd")));
    }

    @Test
    void fileNameIsTheLastPathComponent() {
        assertEquals("x.xsd", SchemaUtil.getFileName("file:/a/b/x.xsd"));
        assertEquals("x.xsd", SchemaUtil.getFileName("x.xsd"));
        assertEquals("", SchemaUtil.getFileName("file:/a/"));
        assertNull(SchemaUtil.getFileName(null));
    }

    @Test
    void emptyOrMissingLocationGivesNoNames() {
        assertArrayEquals(new String[0], SchemaUtil.splitSchemaFileNames(null));
        assertArrayEquals(new String[0], SchemaUtil.splitSchemaFileNames("   "));
        // No ids join to no value at all, not to an empty one.
        assertNull(SchemaUtil.joinSchemaIds(Arrays.asList()));
    }
}
