/*
 * Exercises LcsFinder.findLcs, which matches two child lists with MinetraComparator within a limit
 * on edits. When it succeeds, it fills the removed list with unmatched source nodes and the
 * inserted list with unmatched target nodes. Each test list holds one detached comment node per
 * character, and positions reports the picked nodes by index and value.
 */
package com.minetra.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.dom.DetachedNodes;
import com.minetra.dom.DomNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The child lists of two versions of a node matched the way Diff matches them when a document is
 * checked in: what is left over on each side is what the update removes and inserts.
 */
class LcsFinderTest {

    /** One comment node a character. */
    private static ArrayList<DomNode> children(String text) {
        ArrayList<DomNode> list = new ArrayList<DomNode>();
        for (char c : text.toCharArray()) {
            list.add(DetachedNodes.comment(String.valueOf(c)));
        }
        return list;
    }

    /**
     * Writes each picked node as its index in the full list followed by its value, so 0a is the a
     * at the head of the list.
     */
    private static String positions(List<DomNode> all, List<DomNode> picked) {
        StringBuilder out = new StringBuilder();
        for (DomNode node : picked) {
            out.append(all.indexOf(node)).append(node.getNodeValue());
        }
        return out.toString();
    }

    @Test
    void theShortestEditPathIsFoundWithinTheLimitOnly() {
        ArrayList<DomNode> source = children("abcabba");
        ArrayList<DomNode> target = children("cbabac");
        ArrayList<DomNode> removed = new ArrayList<DomNode>();
        ArrayList<DomNode> inserted = new ArrayList<DomNode>();

        // five edits are needed: four are not enough, and the lists stay untouched
        assertFalse(LcsFinder.findLcs(source, target, removed, inserted, new MinetraComparator(), 4));
        assertTrue(removed.isEmpty() && inserted.isEmpty());

        // With a limit of five the path is found. Source positions 0, 1 and 5 are removed and
        // target positions 1 and 5 are inserted, which makes the five edits.
        assertTrue(LcsFinder.findLcs(source, target, removed, inserted, new MinetraComparator(), 5));
        assertEquals("0a1b5b", positions(source, removed));
        assertEquals("1b5c", positions(target, inserted));
    }

    @Test
    void nodesWithoutChildrenOnEitherSideMatch() {
        // an unchanged text node or empty element compares its (empty) child lists too
        ArrayList<DomNode> removed = new ArrayList<DomNode>();
        ArrayList<DomNode> inserted = new ArrayList<DomNode>();
        assertTrue(LcsFinder.findLcs(children(""), children(""), removed, inserted, new MinetraComparator(), 10));
        assertTrue(removed.isEmpty() && inserted.isEmpty());

        // The lists are reused from the first call, which left them empty. Every target node is
        // inserted because the source has no children to match.
        assertTrue(LcsFinder.findLcs(children(""), children("ab"), removed, inserted, new MinetraComparator(), 10));
        assertTrue(removed.isEmpty());
        assertEquals(2, inserted.size());
    }
}
