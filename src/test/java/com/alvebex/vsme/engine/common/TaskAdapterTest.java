/*
 * Tests TaskAdapter's run order and sub-task lookup using anonymous tasks that append their own
 * name to a shared list whenever doTask runs.
 */
package com.alvebex.vsme.engine.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TaskAdapterTest {

	private final List<String> done = new ArrayList<String>();

	/**
	 * init is left empty and the name is set after construction, so the only side effect of
	 * running a task is recording its name.
	 */
	private TaskAdapter task(String name) {
		TaskAdapter t = new TaskAdapter() {
			@Override
			public void init() {
			}

			@Override
			public void doTask() {
				done.add(getName());
			}
		};
		t.setName(name);
		return t;
	}

	@Test
	public void runsItselfThenSubTasksInOrderAndFindsThemByName() {
		TaskAdapter root = task("root");
		TaskAdapter a = task("a");
		TaskAdapter b = task("b");
		a.addSubTask(task("a1"));
		root.addSubTask(a);
		root.addSubTask(b);

		root.run();

		// The order is depth first: a task runs before its sub-tasks, and a's child a1 runs before
		// root's next sub-task b.
		assertEquals(Arrays.asList("root", "a", "a1", "b"), done);
		assertSame(b, root.getSubTask("b"));
		// Unknown, empty and null names each give null rather than an exception.
		assertNull(root.getSubTask("x"));
		assertNull(root.getSubTask(""));
		assertNull(root.getSubTask(null));
	}
}
