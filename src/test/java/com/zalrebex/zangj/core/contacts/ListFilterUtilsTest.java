/*
 * Checks ListFilterUtils.filter: items scoring above zero stay in their input order, a zero score
 * drops the item, and any negative score makes the whole result null.
 */
package com.zalrebex.zangj.core.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class ListFilterUtilsTest {

    @Test
    public void keepsPositiveScoresInOrderAndStopsOnNegative() {
        assertEquals(Arrays.asList("ab", "cb"),
                ListFilterUtils.filter(Arrays.asList("ab", "x", "cb"), s -> s.contains("b") ? 1 : 0));
        assertNull(ListFilterUtils.filter(Arrays.asList("ab", "x"), s -> s.equals("x") ? -1 : 1));
    }
}
