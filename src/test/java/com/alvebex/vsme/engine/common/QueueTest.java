/*
 * Checks that Queue returns elements in insertion order across offer, add and addAll, that
 * addFirst jumps ahead of them, and that an empty queue yields null.
 */
package com.alvebex.vsme.engine.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class QueueTest {

	@Test
	public void firstInFirstOutWithAddFirstAtTheHead() {
		Queue<Integer> q = new Queue<Integer>();
		q.offer(1);
		q.add(2);
		q.addAll(Arrays.asList(3, 4));
		q.addFirst(0);
		assertEquals(Integer.valueOf(0), q.peek());
		for (int i = 0; i <= 4; i++) {
			assertEquals(Integer.valueOf(i), q.poll());
		}
		assertNull(q.poll());
		assertNull(q.peek());
	}
}
