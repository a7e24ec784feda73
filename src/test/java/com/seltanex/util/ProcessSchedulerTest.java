package com.seltanex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ProcessSchedulerTest {

	@Test
	public void runsProcessesInTimeOrderAndDropsRemovedOnes() throws Exception {
		ProcessScheduler scheduler = new ProcessScheduler();
		List<String> ran = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch done = new CountDownLatch(2);
		SchedulerProcess late = new SchedulerProcess(300, 0, false, () -> { ran.add("late"); done.countDown(); }, "late");
		SchedulerProcess removed = new SchedulerProcess(100, 0, false, () -> ran.add("removed"), "removed");
		SchedulerProcess early = new SchedulerProcess(50, 0, false, () -> { ran.add("early"); done.countDown(); }, "early");
		scheduler.addProcess(late);
		scheduler.addProcess(removed);
		scheduler.addProcess(early);
		scheduler.removeProcess(removed);
		assertFalse(removed.inHeap());
		Thread t = new Thread(scheduler::run);
		t.setDaemon(true);
		t.start();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("early", "late"), ran);
	}

	@Test
	public void repeatingProcessRunsAgain() throws Exception {
		ProcessScheduler scheduler = new ProcessScheduler();
		CountDownLatch threeRuns = new CountDownLatch(3);
		scheduler.addProcess(new SchedulerProcess(20, 0, threeRuns::countDown, "repeat"));
		Thread t = new Thread(scheduler::run);
		t.setDaemon(true);
		t.start();
		assertTrue(threeRuns.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void repeatingProcessRemovedWhileItRunsRunsNoMore() throws Exception {
		ProcessScheduler scheduler = new ProcessScheduler();
		AtomicInteger runs = new AtomicInteger();
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch removed = new CountDownLatch(1);
		SchedulerProcess p = new SchedulerProcess(20, 0, () -> {
			runs.incrementAndGet();
			started.countDown();
			try { removed.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
		}, "removed while running");
		scheduler.addProcess(p);
		Thread t = new Thread(scheduler::run);
		t.setDaemon(true);
		t.start();
		assertTrue(started.await(5, TimeUnit.SECONDS));
		scheduler.removeProcess(p);
		removed.countDown();
		Thread.sleep(300);
		assertEquals(1, runs.get());
	}

	@Test
	public void mappedListCountsAValuePutAfterItsKeyWasLookedUp() {
		MappedList<String, String> list = new MappedList<String, String>();
		list.put("Solar", "a");
		list.getArrayList("BatteryVoltage");
		list.put("BatteryVoltage", "b");
		assertEquals(2, list.size());
	}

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
