/*
 * Response to a scenario reassignment, built from the originating message and carrying one
 * ScenarioReferencesMsg. That object lists a scenario's sources and actions, each tagged with the
 * organization it currently belongs to and whether it is enabled.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.util.GsonFactory;

public class MsgScenarioReassignmentResponse extends MsgResponse
{

	public final static int ID = 0x0042;
	  
	public MsgScenarioReassignmentResponse(SolarNetControlMessage m) {
    	super(m);
    }
	public ScenarioReferencesMsg analyzeScenarioResult;

	public final static class ScenarioReferencesMsg 
	{
	    
		public String scenarioID;
	    public String organizationId;
	    public ScenarioReferenceSource[] sources;
	    public ScenarioReferenceAction[] actions;

        public String toString()
        {
            // Renders the object and its nested source and action arrays as JSON through the
            // shared GsonFactory instance.
            return GsonFactory.getDefaultInstance(true).toJson(this);
        }
	}
	
	public final static class ScenarioReferenceSource 
	{
	    public final static int UNIT = 0;
	    public final static int TRAFFIC_SERVICE = 1;
	    public final static int FOREIGN_SENSOR = 2;
	    public final static int EMBEDDED = 3;
	    
	    /**
	     * Holds one of the UNIT, TRAFFIC_SERVICE, FOREIGN_SENSOR or EMBEDDED constants above.
	     */
	    public int sourceType;
	    
	    public String sourceId;
	    public String sourceName;
	    public int sensorType;
	    
	    public String currentOrganizationId;
	    public String currentOrganizationName;
	    
	    public boolean currentlyEnabled;
	}
	
	public final static class ScenarioReferenceAction 
	{
		
	    public final static int UNIT = 0;
	    public final static int PARTNER_FEED = 1;
	    public final static int EMBEDDED = 2;
	    
	    /**
	     * Holds one of this class's own constants; the numbering differs from
	     * ScenarioReferenceSource, where EMBEDDED is 3 rather than 2.
	     */
	    public int actionType;
	    
	    public String targetId;
	    public String targetName;
	    public int targetType;
	    
	    public String currentOrganizationId;
	    public String currentOrganizationName;
	    
	    public boolean currentlyEnabled;
	    
	}
	
}
