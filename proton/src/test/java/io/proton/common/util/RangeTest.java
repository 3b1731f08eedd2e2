/*
 * Range.of(start, length) is half-open, so of(5, 6) is [5, 11). alignTo rounds the start down and
 * the end up to multiples of the chunk: [5, 11) becomes [4, 12), while [8, 16) is already aligned.
 */
package io.proton.common.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RangeTest {
    @Test
    public void alignToWidensToChunkBoundaries() {
        Range r = Range.of(5, 6);
        assertTrue(r.include(5) && r.include(10));
        assertFalse(r.include(4) || r.include(11));
        assertEquals("[4, 12)", r.alignTo(4).toString());
        assertEquals("[8, 16)", Range.of(8, 8).alignTo(4).toString());
    }
}
