/*
 * Records a partner-feed action as an entry on the shared execution record; it sends nothing
 * itself. Each activation appends one entry, marked successful, that carries the message, target
 * unit ID and incident type.
 */
package com.seltanex.its;

public class PartnerFeedActorNode extends ActorNode {

    private static final String LOG_ID = "PartnerFeedActor";

    public String targetID;
    public String targetName;

    public String userMessage;
    public String incidentType;

	public PartnerFeedActorNode(String id) {
		super(id);
	}

	public int timeout = 2 * 60;

    private final boolean debug = false;

	@Override
	public void activate(ExecutionRecord record) {

		ExecutionRecord.PartnerFeedResult result = new ExecutionRecord.PartnerFeedResult();

		result.message = userMessage;
		result.unitID = targetID;
		
		result.incidentType = incidentType;

		result.success = true;
		
		// Rules of one scenario can run on separate threads against the same record, so the append
		// holds the record's monitor.
		synchronized (record) {
		    record.partnerFeedResults.add(result);
		}
	}

	@Override
	public String toString() {
		return "{<>" + targetName + ": " + userMessage + "}";
	}

}
