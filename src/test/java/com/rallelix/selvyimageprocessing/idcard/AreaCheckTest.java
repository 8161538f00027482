/*
 * Checks AreaCheck.check, which compares two eight-value corner quads and, going by these cases,
 * answers true only when they overlap heavily.
 */
package com.rallelix.selvyimageprocessing.idcard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AreaCheckTest {
    private static final int[] QUAD = {100, 100, 400, 110, 390, 300, 105, 290};

    @Test
    public void quadsOverlappingByMoreThan85PercentAreSimilar() {
        // Every corner is within about 3 pixels of QUAD.
        assertTrue(AreaCheck.check(QUAD, new int[]{103, 98, 402, 112, 388, 303, 101, 288}));
    }

    @Test
    public void shiftedNestedOrMissingQuadsAreNot() {
        // A shift of 100 px, a smaller quad nested inside, a disjoint quad and a null first quad
        // all give false.
        assertFalse(AreaCheck.check(QUAD, new int[]{200, 100, 500, 110, 490, 300, 205, 290}));
        assertFalse(AreaCheck.check(QUAD, new int[]{150, 150, 300, 150, 300, 250, 150, 250}));
        assertFalse(AreaCheck.check(QUAD, new int[]{500, 500, 600, 500, 600, 600, 500, 600}));
        assertFalse(AreaCheck.check(null, QUAD));
    }
}
