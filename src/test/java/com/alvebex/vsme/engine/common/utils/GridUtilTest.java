/*
 * Checks GridUtil's cell keys and rectangle test on a grid with side 10, x origin 0 and y origin
 * 1000, where y cells count downward.
 */
package com.alvebex.vsme.engine.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class GridUtilTest {

	private final GridUtil grid = new GridUtil(10, 0, 1000);

	@Test
	public void keysOfPointAndRect() {
		// Point (25, 975): x (25-0)/10 = 2 and y (1000-975)/10 = 2.5, truncated to 2, giving
		// "2_2".
		assertEquals("2_2", grid.queryKey(25, 975));
		// Corner (15, 975) spans x cells 0–1 and y cells 0–2, listed x first with y varying
		// fastest.
		assertEquals(Arrays.asList("0_0", "0_1", "0_2", "1_0", "1_1", "1_2"), grid.queryKeyByRect(0, 1000, 15, 975));
	}

	@Test
	public void pointInRectIncludesEdges() {
		GridUtil.Rect rect = new GridUtil.Rect(0, 1000, 10, 990);
		// x = 0 lies on the rectangle's edge and counts as inside; 11 is past its x limit of 10.
		assertTrue(grid.isInRect(0, 995, rect));
		assertFalse(grid.isInRect(11, 995, rect));
	}
}
