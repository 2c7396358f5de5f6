package com.minetra.xquery.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.error.xquery.MinetraXQueryParseException;

/**
 * XQueryParseTool writes the resolved tree as a dot graph: one node per tree node, each with its
 * own number, and a dashed edge from each variable use to its binder.
 */
class XQueryParseToolTest {

    @TempDir
    Path dir;

    @Test
    void writesEachNodeOnceWithVariableEdges() throws Exception {
        StringBuilder items = new StringBuilder("1");
        for (int i = 2; i <= 40; i++) {
            items.append(',').append(i);
        }
        Path dot = dir.resolve("q.dot");
        XQueryParseTool.printParseTreeToFile("for $a in (" + items + ") return $a", dot.toString());

        List<String> lines = Files.readAllLines(dot, StandardCharsets.UTF_8);
        Set<String> nodes = new HashSet<>();
        int declared = 0;
        for (String line : lines) {
            if (line.contains("[shape=record")) {
                declared++;
                nodes.add(line.trim().split(" ")[0]);
            }
        }
        // XQUERY, FLWOR, FOR, the sequence EXPR, its 40 literals and the returned VAR
        assertEquals(45, declared);
        assertEquals(declared, nodes.size(), String.join("\n", lines));
        assertTrue(lines.stream().anyMatch(l -> l.contains("-> Node3 [style=dashed,color=red]")), String.join("\n", lines));
    }

    @Test
    void aFlworReturnedByAGroupByIsOptimized() throws Exception {
        Path dot = dir.resolve("q.dot");
        XQueryParseTool.printParseTreeToFile("for $x in (1,2,3) group by $k := $x mod 2"
                + " return <g>{for $y in (1,2) let $u := 5 return $y * $k}</g>", dot.toString());
        List<String> lines = Files.readAllLines(dot, StandardCharsets.UTF_8);
        // the grouping let stays, the unused let $u of the inner FLWOR is removed
        assertEquals(1, lines.stream().filter(l -> l.contains("{LET|")).count(), String.join("\n", lines));
    }

    @Test
    void unknownGroupingVariableIsReported() {
        MinetraXQueryParseException e = assertThrows(MinetraXQueryParseException.class, () -> XQueryParseTool
                .printParseTreeToFile("for $x in (1,2) group by $nope return $x", dir.resolve("q.dot").toString()));
        assertEquals("XPST0008", e.getW3CCode());
    }
}
