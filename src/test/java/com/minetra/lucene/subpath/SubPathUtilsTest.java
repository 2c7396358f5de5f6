/*
 * Tests how path patterns become steps and how a multi-path index uses them. selectMostSpecific
 * ranks matching patterns for a node path and optionally returns the runner-up. toFieldPath and
 * parseFieldSteps turn steps into the field name "<>/step<position>/..." and back. SubPathMatcher
 * enumerates the matches of a descendant wildcard. MergedTokenStream interleaves the tokens of
 * several element entries by position.
 */
package com.minetra.lucene.subpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.PathStep;
import com.minetra.lucene.interfaces.ElementEntryImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.junit.jupiter.api.Test;

/**
 * How a multi-path index picks the sub-path configuration that applies to a node's path, and the
 * field name under which the node's value is stored.
 */
class SubPathUtilsTest {

    /**
     * Wraps each pattern in a PathInfo, parses the node path into steps, and maps the selected
     * PathInfos back to their pattern strings; returns null when nothing matches.
     */
    private static List<String> mostSpecific(String path, boolean needSecond, String... subPaths) {
        List<PathInfo> infos = new ArrayList<PathInfo>();
        for (String subPath : subPaths) {
            infos.add(new PathInfo(subPath));
        }
        Iterable<PathInfo> selected = SubPathUtils.selectMostSpecific(SubPathUtils.parseSteps(path), infos, needSecond);
        if (selected == null) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        for (PathInfo info : selected) {
            result.add(info.getPath());
        }
        return result;
    }

    @Test
    void theMostSpecificMatchingSubPathIsChosenThenTheRunnerUp() {
        assertEquals(List.of("x/a", "x/*"), mostSpecific("x/a", true, "//a", "x/a", "x/*", "//*"));
        assertEquals(List.of("//a", "//*"), mostSpecific("x/y/a", true, "//a", "x/a", "x/*", "//*"));
        // Without needSecond only the best match is returned; the exact attribute path beats both
        // wildcard forms.
        assertEquals(List.of("x/a/@id"), mostSpecific("x/a/@id", false, "x/a", "x/a/@id", "*/@id", "x/*/@id"));
        // The braced namespace is part of the step name, and the namespaced pattern is chosen for
        // a namespaced path.
        assertEquals(List.of("{urn:n}a/b"), mostSpecific("{urn:n}a/b", false, "a/b", "{urn:n}a/b"));
        // No pattern matches a lone "x", so selection returns null rather than an empty list.
        assertNull(mostSpecific("x", false, "//a", "x/a"));
    }

    @Test
    void aFieldPathCarriesEachStepsPositionAndReadsBack() {
        // Each step is its name followed by its position in angle brackets and a slash, after a
        // leading "<>/"; parsing and printing again gives the same string.
        String field = "<>/a<2>/b<0>/@id<0>/";
        assertEquals(field, SubPathUtils.toFieldPath(SubPathUtils.parseFieldSteps(field)));
        // Steps parsed from a plain path carry position 0.
        assertEquals("<>/a<0>/{urn:n}b<0>/", SubPathUtils.toFieldPath(SubPathUtils.parseSteps("a/{urn:n}b")));
        // A string without the leading "<>/" is not a field path, and parsing returns null instead
        // of throwing.
        assertNull(SubPathUtils.parseFieldSteps("a<1>/"));
    }

    @Test
    void aWildcardElementStepMayOnlyEndThePathOrPrecedeAnAttribute() {
        SubPathUtils.parseSteps("a/*");
        SubPathUtils.parseSteps("a/*/@id");
        // A wildcard element step is refused in the middle of a path, an attribute step must be
        // last, and an empty trailing step is an error.
        assertThrows(MinetraException.class, () -> SubPathUtils.parseSteps("*/a"));
        assertThrows(MinetraException.class, () -> SubPathUtils.parseSteps("a/@id/b"));
        assertThrows(MinetraException.class, () -> SubPathUtils.parseSteps("a//"));
    }

    @Test
    void aDescendantWildcardMatchBelowTheFirstLevelCarriesItsOwnStep() {
        Iterator<Iterable<PathStep>> matches = SubPathMatcher.matchPaths(SubPathUtils.parseSteps("//*"),
                SubPathUtils.parseSteps("a/b/c"), SubPathMatcher.nonPositionalComparator,
                SubPathMatcher.<Void>getPathSerializer(), false);
        List<String> paths = new ArrayList<String>();
        while (matches.hasNext()) {
            paths.add(SubPathUtils.toFieldPath(matches.next()));
        }
        assertEquals(List.of("<>/a<0>/b<0>/c<0>/", "<>/a<0>/b<0>/c<0>/"), paths);
    }

    /**
     * Takes its arguments in pairs of token text and position, and builds an entry with an empty
     * path and an empty value.
     */
    private static MinetraIndexWithPathsAnalyzer.ElementEntry entry(String... tokensAtPositions) {
        List<MinetraIndexWithPathsAnalyzer.TextToken> tokens = new ArrayList<MinetraIndexWithPathsAnalyzer.TextToken>();
        for (int i = 0; i < tokensAtPositions.length; i += 2) {
            tokens.add(ElementEntryImpl.createTextToken(tokensAtPositions[i], Integer.parseInt(tokensAtPositions[i + 1])));
        }
        return ElementEntryImpl.createElementEntry(new ArrayList<PathStep>(), "", tokens);
    }

    @Test
    void mergedTokensOfTwoEntriesAtOnePositionNeverStepBack() throws Exception {
        // The first entry has x at 0 and y at 1, the second z at 0; merged, x comes first, z
        // shares its position, then y follows.
        MergedTokenStream stream = new MergedTokenStream(List.of(entry("x", "0", "y", "1"), entry("z", "0")), false, "4.0");
        PositionIncrementAttribute increment = stream.getAttribute(PositionIncrementAttribute.class);
        stream.reset();
        List<Integer> increments = new ArrayList<Integer>();
        while (stream.incrementToken()) {
            increments.add(increment.getPositionIncrement());
        }
        // The increments 1, 0, 1 are x, z at the same position as x, and y one further on.
        assertEquals(List.of(1, 0, 1), increments);
    }
}
