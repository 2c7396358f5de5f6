/*
 * Writes restore XML into a temporary file and builds a RestorePathMapper from it. getPath gives
 * the new path of a listed old path whatever database and segment names are passed, null included,
 * and null for an unlisted one. A repeated old path takes its last new path, and a file that is
 * not well formed or breaks the schema makes the constructor throw SAXException.
 */
package com.minetra.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/**
 * A restore maps the old paths of a federation's files to new ones through a configuration file
 * that is validated against the restore schema before it is read.
 */
class RestorePathMapperTest {

    @TempDir
    Path dir;

    /**
     * Every call writes the same file name, so each test reads only the configuration it wrote
     * last.
     */
    private String write(String xml) throws IOException {
        Path file = dir.resolve("restore.xml");
        Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    @Test
    void mapsEachOldPathToItsNewPathAndLeavesOthersUnmapped() throws Exception {
        String config = write("<?xml version=\"1.0\"?>\n<restore-paths>\n"
                + "  <restore-path><old-path>/data/old/a.xdb</old-path><new-path>/data/new/a.xdb</new-path></restore-path>\n"
                + "  <restore-path><old-path>/data/old/b.xdb</old-path><new-path>/data/new/b.xdb</new-path></restore-path>\n"
                + "</restore-paths>\n");
        RestorePathMapper mapper = new RestorePathMapper(config);
        assertEquals("/data/new/a.xdb", mapper.getPath("/data/old/a.xdb", "db", "seg"));
        assertEquals("/data/new/b.xdb", mapper.getPath("/data/old/b.xdb", null, null));
        // An unlisted path gives null rather than coming back unchanged.
        assertNull(mapper.getPath("/data/old/c.xdb", "db", "seg"));
    }

    @Test
    void aLaterEntryForTheSameOldPathWins() throws Exception {
        String config = write("<restore-paths>"
                + "<restore-path><old-path>/x</old-path><new-path>/first</new-path></restore-path>"
                + "<restore-path><old-path>/x</old-path><new-path>/second</new-path></restore-path>"
                + "</restore-paths>");
        // The second mapping of /x replaces the first, so entries take effect in document order.
        assertEquals("/second", new RestorePathMapper(config).getPath("/x", "db", "seg"));
    }

    @Test
    void aFileThatBreaksTheSchemaIsRefused() throws Exception {
        // new-path is required in every restore-path
        String config = write("<restore-paths><restore-path><old-path>/x</old-path></restore-path></restore-paths>");
        // This XML is well formed, so the refusal comes from the schema check in the constructor
        // alone.
        assertThrows(SAXException.class, () -> new RestorePathMapper(config));
    }

    @Test
    void aFileThatIsNotWellFormedIsRefused() throws Exception {
        String config = write("<restore-paths><restore-path>");
        assertThrows(SAXException.class, () -> new RestorePathMapper(config));
    }
}
