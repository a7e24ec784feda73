package com.seltanex.util;

import com.seltanex.scheduler.Schedule;

/**
 * Callback that receives a schedule created or edited in answer to a request, or null when the
 * request was cancelled.
 */
public interface ScheduleRequester {

	public void handleRequestedSchedule(Schedule schedule);

}
