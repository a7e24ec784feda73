package com.seltanex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ActionQueueTest {

	@Test
	public void mappedActionQueueHandsTheArgumentToItsKeyOnly() {
		MappedActionQueue<String> queue = new MappedActionQueue<String>();
		List<String> got = new ArrayList<String>();
		queue.add("a", (AugmentedRunnable<String>) got::add);
		queue.add("b", (AugmentedRunnable<String>) s -> got.add("b:" + s));
		queue.getInvokeableQueueRunner("a", "reply").run();
		assertEquals(List.of("reply"), got);
		assertFalse(queue.areActionsQueued("a"));
		assertTrue(queue.areActionsQueued("b"));
	}
}
