/*
 * Message 38 lists, updates or deletes jobsites, each grouping unit names by kind, and is passed
 * to the handler's jobsiteList method. Two helpers flatten a jobsite's units and find a jobsite by
 * title.
 */
package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MsgJobsiteList extends SolarNetControlMessage {

	public final static int ID = 38;

	// If true, ignore other fields and return a list of jobsites
	public boolean query = false;
	public JobsiteMsg jobsites[];
	public JobsiteMsg updates[];
	public String deletes[];
	
	public static final class JobsiteMsg {
		public String jobsiteID;
		public long revision = 0;	// Do not modify this, it's for internal server use and is ignored for modifications
		public String title;
		public String sensors[];
		public String messageBoards[];
		public String arrowBoards[];
		public String rsts[];
		public String cameras[];
		public String description;
		public long dateCreated;
		String userAccountID;
		
		/**
		 * Collects names in the order message boards, arrow boards, rsts, cameras, sensors,
		 * keeping duplicates; each array must be non-null, because Collections.addAll throws
		 * NullPointerException on a null one.
		 */
		public ArrayList<String> getAllUnitNames() {
			ArrayList<String> all = new ArrayList<String>();

			Collections.addAll(all, messageBoards);
			Collections.addAll(all, arrowBoards);
			Collections.addAll(all, rsts);
			Collections.addAll(all, cameras);
			Collections.addAll(all, sensors);
			
			return all;
		}

		@Override
		public String toString() {
			return String.format("{JOBSITE: \"%s\", [%s], [%s], [%s], [%s], [%s]}", 
					title,
					Arrays.asList(sensors),
					Arrays.asList(messageBoards),
					Arrays.asList(arrowBoards),
					Arrays.asList(rsts),
					Arrays.asList(cameras));
		}
		
	}
	
	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.jobsiteList(this);
	}

	/**
	 * Scans in order and returns the first jobsite whose title equals the argument, or null when
	 * none does; jobsites must be set and each title non-null.
	 */
	public JobsiteMsg getJobsiteByTitle(String title) {
		for(JobsiteMsg msg : jobsites) {
			if (msg.title.equals(title)) return msg;
		}
		return null;
	}
}
