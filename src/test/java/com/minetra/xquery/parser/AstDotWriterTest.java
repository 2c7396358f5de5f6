/*
 * Runs AstDotWriter on a small FLWOR query that writes a dot file into a temporary directory. The
 * test then counts the lines carrying the dashed red style used for binder edges. It also checks
 * that no variable use is left unresolved.
 */
package com.minetra.xquery.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AstDotWriter links each variable use and each order-by tuple binder to the node that binds the variable. */
class AstDotWriterTest {

    @TempDir
    Path dir;

    @Test
    void drawsAnEdgeFromEachVariableUseToItsBinder() throws Exception {
        Path dot = dir.resolve("q.dot");
        // The query uses $i three times after its for binding: the order-by tuple, the order spec
        // and the return.
        AstDotWriter.runQueryToFile("for $i in 1 to 3 order by $i descending return $i", dot.toString());

        List<String> lines = Files.readAllLines(dot, StandardCharsets.UTF_8);
        // the tuple binder, the order spec and the returned $i all point at the for clause
        assertEquals(3, lines.stream().filter(l -> l.contains("[style=dashed,color=red]")).count(), String.join("\n", lines));
        assertEquals(0, lines.stream().filter(l -> l.contains("UNDEFINED VARACCESS")).count(), String.join("\n", lines));
    }
}
