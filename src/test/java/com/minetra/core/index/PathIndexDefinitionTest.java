/*
 * Checks PathSpec.of, which parses a path index definition into a tree of steps. Child steps are
 * linked through getFirstChildStep, and the bracketed value paths through getFirstChild and
 * getNextSibling, each carrying a type or full-text info. The first test walks that tree and
 * checks that the toString output parses back to the same text. The second test checks the error
 * message of each refused path.
 */
package com.minetra.core.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;

/**
 * The path of a path index, as given when the index is created: its steps, the values it
 * indexes with their types, and the paths it refuses.
 */
class PathIndexDefinitionTest {

    @Test
    void aPathWithTypedValuesIsParsedIntoStepsAndValues() {
        // "//" marks the next step as a descendant, "{urn:b}" gives its namespace and "@" an
        // attribute. The bracketed values are joined by "+".
        PathSpec spec = PathSpec.of("/catalog//{urn:b}book[title<STRING> + @year?<INT> + abstract<FULL_TEXT::SUPPORT_PHRASES>]");
        assertEquals("catalog", spec.getLocalName());
        PathSpec book = spec.getFirstChildStep();
        assertTrue(book.isDescendant());
        assertEquals("urn:b", book.getUri());

        PathSpec title = book.getFirstChild();
        assertEquals("title", title.getLocalName());
        assertEquals(MinetraIndexIf.TYPE_STRING, title.getType());
        PathSpec year = title.getNextSibling();
        assertTrue(year.isAttribute());
        assertEquals(MinetraIndexIf.TYPE_INT, year.getType());
        PathSpec text = year.getNextSibling();
        assertTrue(text.hasFullText());
        // No analyzer is named in the path, so no class name is stored.
        assertNull(text.getFullTextInfo().getAnalyzerClassName());
        assertEquals(MinetraIndexIf.FTI_SUPPORT_PHRASES | 0x4000000, text.getFullTextInfo().getFullTextOptions());

        // Printing and then reparsing must give the same text, so toString writes a form that
        // PathSpec.of accepts.
        assertEquals(spec.toString(), PathSpec.of(spec.toString()).toString());
    }

    @Test
    void pathsThatCannotBeIndexedAreRefused() {
        // Each row pairs a path with a fragment of its expected message. A contains check keeps
        // the test independent of the rest of the wording.
        String[][] refused = {
            { "/.", "Cannot index document node" },
            { "/a/@b/c", "only occur at end of value" },
            { "/a<NUMBER>", "Unknown field TYPE_NUMBER" },
            { "/a[b[c]]", "']' at position 6" },          // a nested union needs two paths
            { "/a[b[c<FULL_TEXT::> + d]]", "sub-paths" },  // full text only at the top level
            { "/(a)", "')' at position 3" },              // an alternation needs two branches
            { "a/b", "'a' at position 0" },               // a path starts at the root
        };
        for (String[] path : refused) {
            // The path is passed as the failure message, so a path that unexpectedly parses is
            // named in the report.
            MinetraException e = assertThrows(MinetraException.class, () -> PathSpec.of(path[0]), path[0]);
            assertTrue(e.getMessage().contains(path[1]), e.getMessage());
        }
        // Unlike "/." on its own, a "." below the root is accepted and does not appear as a step,
        // so b is the first child step.
        assertEquals("b", PathSpec.of("/./b").getFirstChildStep().getLocalName());
    }
}
