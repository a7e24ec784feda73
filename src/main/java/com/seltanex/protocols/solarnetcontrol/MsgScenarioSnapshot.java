package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.ScenarioSnapshot;

/**
 * Scenario snapshots: list them for a scenario (queryScenarioID), fetch one (querySnapshotId),
 * restore one (restoreSnapshotId) or take one (takeSnapshotOfScenarioId with a name and
 * description). The reply is the same message with summaries or snapshot filled.
 */
public class MsgScenarioSnapshot extends SolarNetControlMessage {

	public final static int ID = 62;

	public static final SnapshotSummary[] SUMMARY_NULL_ARRAY = new SnapshotSummary[0];

	public boolean queryList;
	public String queryScenarioID;
	public String querySnapshotId;
	public String restoreSnapshotId;
	public String takeSnapshotOfScenarioId;
	public String takeSnapshotName;
	public String takeSnaptshotDescription;
	public SnapshotSummary[] summaries;
	public ScenarioSnapshot snapshot;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.scenarioSnapshot(this);
	}

	/**
	 * A snapshot without its scenario body.
	 */
	public static class SnapshotSummary {
		public String id;
		public String name;
		public String description;
		public long date;
		public boolean automatic;
	}
}
