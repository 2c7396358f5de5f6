/*
 * Iterates one CachingIterable in a nested loop while its source iterator is still being read. The
 * inner loop must see all three values even on the outer loop's first pass, giving all nine pairs
 * in order.
 */
package com.minetra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.collect.Lists;

class CachingIterableTest {

    @Test
    void aNestedLoopOnTheFirstPassSeesEveryPair() {
        CachingIterable<String> values = new CachingIterable<>(Arrays.asList("a", "b", "c").iterator());
        List<String> pairs = Lists.newArrayList();
        for (String outer : values) {
            for (String inner : values) {
                pairs.add(outer + inner);
            }
        }
        assertEquals(Arrays.asList("aa", "ab", "ac", "ba", "bb", "bc", "ca", "cb", "cc"), pairs);
    }
}
