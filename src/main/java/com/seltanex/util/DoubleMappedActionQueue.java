package com.seltanex.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Actions waiting for a reply that is named by two keys, such as a library and an item title.
 * Running the queue of a key pair hands the reply to each waiting action once and empties it.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DoubleMappedActionQueue {

	private final HashMap<String, HashMap<String, ArrayList<AugmentedRunnable>>> map = new HashMap<>();

	public synchronized void queueAction(String first, String second, AugmentedRunnable action) {
		map.computeIfAbsent(first, k -> new HashMap<>()).computeIfAbsent(second, k -> new ArrayList<>()).add(action);
	}

	public void runQueue(String first, String second, Object argument) {
		for (AugmentedRunnable action : take(first, second))
			action.run(argument);
	}

	/** A Runnable that, when run, hands the argument to the actions then waiting under the keys. */
	public Runnable getInvokeableQueueRunner(String first, String second, Object argument) {
		return () -> runQueue(first, second, argument);
	}

	private synchronized ArrayList<AugmentedRunnable> take(String first, String second) {
		HashMap<String, ArrayList<AugmentedRunnable>> inner = map.get(first);
		ArrayList<AugmentedRunnable> actions = inner == null ? null : inner.remove(second);
		if (inner != null && inner.isEmpty())
			map.remove(first);
		return actions == null ? new ArrayList<AugmentedRunnable>() : actions;
	}
}
