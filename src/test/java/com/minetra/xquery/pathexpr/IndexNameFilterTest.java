/*
 * Checks IndexNameFilter.accepts against fake indexes built with a dynamic proxy. The filter takes
 * a set of names to ignore and a set of names to use, and the second may be null.
 */
package com.minetra.xquery.pathexpr;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.index.interfaces.MinetraIndexIf;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class IndexNameFilterTest {

    private static MinetraIndexIf index(final String name, final boolean corrupt) {
        return (MinetraIndexIf) Proxy.newProxyInstance(MinetraIndexIf.class.getClassLoader(),
                new Class<?>[] { MinetraIndexIf.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getName":
                            return name;
                        case "isCorrupt":
                            return corrupt;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private static Set<String> names(String... names) {
        return new HashSet<String>(java.util.Arrays.asList(names));
    }

    @Test
    void withoutUsedSetEveryIndexNotIgnoredIsAccepted() {
        // With a null used set, every index is accepted unless its name is ignored.
        IndexNameFilter filter = new IndexNameFilter(names("skip"), null);
        assertTrue(filter.accepts(index("byTitle", false)));
        assertFalse(filter.accepts(index("skip", false)));
    }

    @Test
    void withUsedSetOnlyListedIndexesAreAcceptedAndIgnoreStillWins() {
        // byTitle is used and not ignored, so it is accepted; byAuthor is not in the used set;
        // both is used yet also ignored, and ignoring wins.
        IndexNameFilter filter = new IndexNameFilter(names("both"), names("byTitle", "both"));
        assertTrue(filter.accepts(index("byTitle", false)));
        assertFalse(filter.accepts(index("byAuthor", false)));
        assertFalse(filter.accepts(index("both", false)));
    }

    @Test
    void corruptIndexIsNeverAccepted() {
        IndexNameFilter filter = new IndexNameFilter(Collections.<String>emptySet(), names("broken"));
        // A corrupt index is refused even when it is named in the used set, and also when there is
        // no used set.
        assertFalse(filter.accepts(index("broken", true)));
        assertFalse(new IndexNameFilter(Collections.<String>emptySet(), null).accepts(index("broken", true)));
    }
}
