/*
 * Caches the latest valid boolean result for each source node and submits every sink actor as its
 * own executor task once all cached values are true. An invalid reading is logged and leaves the
 * source's previous cached value in place. The cache persists across evaluate calls.
 */
package com.seltanex.its;

import com.seltanex.info.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

public abstract class ScheduleCondition extends ScenarioNode {

    private static final String LOG_ID = "ScheduleCondition";

	ArrayList<BooleanNode> sources;
	ArrayList<ActorNode> sink;
	final HashMap<DataProviderNode, Boolean> mostRecentDataCache = new HashMap<>();
	
	public void evaluate(ExecutorService threadPool, ExecutionRecord record) {
		for (BooleanNode s : sources) {
			BooleanResult r = s.getBooleanValue(record);
			if (r.valid) {
				synchronized (mostRecentDataCache) {
					mostRecentDataCache.put(s, r.value);
				}
			} else {
                Log.warn(LOG_ID, "Invalid data for "+s);
			}
		}
		evaluateData(threadPool, record);
	}

	private void evaluateData(ExecutorService threadPool, ExecutionRecord record) {
		// Activate only when there is data and every cached value is true
		boolean activate = !this.mostRecentDataCache.isEmpty()
				&& this.mostRecentDataCache.values().stream().reduce(true, (allSoFar, next) -> {
			return allSoFar && next;
		});
		if (activate) {
			for (ActorNode a : sink) {
				// A failed submit, such as a rejected task, is logged, and the remaining actors
				// are still submitted.
				try {
                    threadPool.submit(() -> {
                    	a.activate(record);
                    });
				} catch(Exception | Error ex) {
                    Log.error(LOG_ID, ex);
				}
			}
		}
	}
}
