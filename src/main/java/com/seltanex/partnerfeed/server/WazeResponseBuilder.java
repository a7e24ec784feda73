/*
 * Builds the encoded incident feed from partner feed execution records. generate walks every
 * execution record, skips stale ones, and for each result whose unit has no live status or one
 * ending within a minute, looks up its instance, adds an incident with a window ending five
 * minutes from now, and saves a new live status entry. Those saved entries are what the one-minute
 * check reads on later calls.
 */
package com.seltanex.partnerfeed.server;

import com.seltanex.info.Log;
import com.seltanex.its.ExecutionRecord;
import com.seltanex.solarnet.PartnerFeedExecutionRecordDBContainer;
import com.seltanex.solarnet.PartnerFeedInstanceDBContainer;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
import com.seltanex.solarnet.PartnerFeedLiveStatusDBContainer;

import java.io.StringWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class WazeResponseBuilder
{
	static private final  String LOG_ID="WazeResponseBuilder";

	public static StringBuffer generate() throws Exception
	{
		StringWriter sw = new StringWriter();
		WazeIncidents incidents=new WazeIncidents();
		Map<String,PartnerFeedLiveStatusDBContainer> liveStatusByInstanceId=null;
		for(Iterator<PartnerFeedExecutionRecordDBContainer>erIter=PartnerFeedExecutionRecordDBContainer.getAllEntriesIterator();erIter.hasNext();)
		{
			PartnerFeedExecutionRecordDBContainer erEntry=erIter.next();
			long recordAge=System.currentTimeMillis()-erEntry.timestamp;
			// 1.5*60*1000 is 90000 ms, so records older than 90 seconds are logged and skipped.
			if(recordAge>1.5*60*1000)
			{
				Log.warn(LOG_ID,"partner feed execution record for org "+erEntry.organizationId+" age="+recordAge);
				continue;
			}
			if(erEntry.partnerFeedResults!=null&&erEntry.partnerFeedResults.length>0)
			{
				// The live status map is loaded at most once per call, and only when some record
				// has results; entries saved later in this loop are not added to it.
				if(liveStatusByInstanceId==null)
					liveStatusByInstanceId=PartnerFeedLiveStatusDBContainer.getAllEntriesByInstanceId();
				for(ExecutionRecord.PartnerFeedResult pfr:erEntry.partnerFeedResults)
				{
					PartnerFeedLiveStatusDBContainer liveStatus=liveStatusByInstanceId.get(pfr.unitID);
					// For example, an end time 45000 ms away is within 60000, so a new incident is
					// issued; one two minutes away is skipped.
					if(liveStatus==null||liveStatus.endTime-System.currentTimeMillis()<=(1*60*1000)) // Checks to see if we have not live status or the end time in within 1 minute.
					{
						PartnerFeedInstancePayload instance=PartnerFeedInstanceDBContainer.getInstance(pfr.unitID); // get the instance record. 
						if(instance!=null&&instance.isValid())
						{
							WazeIncidents.Incident incident=incidents.addIncident(new WazeIncidents.Incident());
							// Prefixing the current time keeps ids for repeated deliveries of the
							// same unit distinct.
							incident.setId(""+System.currentTimeMillis()+" "+pfr.unitID);
							try
							{
								incident.setType(WazeIncidents.IncidentType.CONSTRUCTION);
								incident.setSubType(WazeIncidents.getIncidentSubTypeFromName(pfr.incidentType));
							}
							catch(Exception e)
							{
								// An unknown subtype name falls back to a heavy traffic jam, with
								// the type still construction.
								Log.error(LOG_ID,"invalid incident types",e);
								incident.setType(WazeIncidents.IncidentType.CONSTRUCTION);
								incident.setSubType(WazeIncidents.IncidentSubType.JAM_HEAVY_TRAFFIC);
							}
							incident.setDescription(pfr.message);
							if(instance.streetName!=null&&instance.streetName.trim().length()>0)
								incident.setStreetName(instance.streetName);
							else
								incident.setStreetName("street name not available");
							incident.addGeoPoint(instance.nominalPosition.getLatitude(),instance.nominalPosition.getLongitude());
							// One-direction incidents get a second point offset by the exit
							// vector; otherwise the nominal point is added twice.
							if(instance.exitVector!=null&&instance.bothDirections==false)
							{
								incident.setDirection(WazeIncidents.DirectionType.ONE_DIRECTION);
								incident.addGeoPoint(instance.nominalPosition.getLatitude()+instance.exitVector.getLatitude(),instance.nominalPosition.getLongitude()+instance.exitVector.getLongitude());
							}
							else
							{
								incident.setDirection(WazeIncidents.DirectionType.BOTH_DIRECTIONS);
								incident.addGeoPoint(instance.nominalPosition.getLatitude(),instance.nominalPosition.getLongitude());
							}
							long startTime,endTime;
							// Starting at an unexpired end time chains the new window onto the
							// previous one, while the end is always now plus 300000 ms.
							if(liveStatus!=null&&liveStatus.endTime>System.currentTimeMillis())
								startTime=liveStatus.endTime;
							else
								startTime=System.currentTimeMillis();
							endTime=System.currentTimeMillis()+(5*60*1000);
							incident.setStartTime(new Date(startTime));
							incident.setEndTime(new Date(endTime));
							liveStatus=new PartnerFeedLiveStatusDBContainer();
							liveStatus.deliveryTime=System.currentTimeMillis();
							liveStatus.startTime=startTime;
							liveStatus.endTime=endTime;
							liveStatus.instanceId=instance.id;
							liveStatus.partnerFeedResult=pfr;
							PartnerFeedLiveStatusDBContainer.saveEntry(liveStatus);
						}
					}
				}
			}
		}
		// With no incidents the returned buffer stays empty.
		if(incidents.size()>0)
		{
			incidents.encode(sw);
		}
		return sw.getBuffer();
	}
}
