/*
 * Builds everything a time-limited demo organization needs: messages for the organization, a demo
 * user, twenty mock message-board units, sensors and data sources, a jobsite and seven scenarios,
 * plus sensors and library messages that it saves directly. The methods share state through
 * sensorIDs, sensor_name_to_id and source_name_to_id, which earlier calls fill and later calls
 * read. Because of that, createSensors, then getPublicIPSensorCreateMessage, then the method that
 * stores the type-2 sensors must run before getRadarSimulators and getScenarioCreateMessages. Each
 * source builder also needs its matching sensor step to have run first. Scenario and jobsite
 * contents are copied from stored templates, and their source and target IDs are rewritten to
 * point at this organization's sensors.
 */
package com.seltanex.solarnet;

import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.its.PhysicalSensor;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.solarnet.messages.MsgCreateOrganization;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * Use one instance per demo setup, because its ID array, name maps and scenario list accumulate
 * across calls.
 */
public class SmartZoneDemoBase
{
	private final String LOG_ID = "SmartZoneDemoBase";


	/**
	 * Twenty unit kinds, one per message board. Entry i becomes the board name "Message Board
	 * <kind> Demo <i+1>", so index 1 gives "Message Board SRS Demo 2". Later methods recognise
	 * boards only by these name substrings, so reordering entries changes which boards get
	 * sensors, lanes and sources.
	 */
	private final String[] sensor_type_list = new String[] {
		"DRS",
		"SRS",
		"DRS",
		"NS",
		"SRS",
		"NS",
		"DRS",
		"DRS",
		"NS",
		"SRS",
		"NS",
		"DRS",
		"NS",
		"NS",
		"DRS",
		"SRS",
		"DRS",
		"NS",
		"SRS",
		"NS"
	};
	
	
	
	public MsgCreateOrganization getOrgCreateMessage(String name, int valid_days) {
		// The expiration adds valid_days multiples of a fixed constant to the current epoch
		// milliseconds. The result is both logged as a Date and stored on the message.
		long exiration_in_ms = System.currentTimeMillis() + 889032704 * valid_days;
		Log.info(LOG_ID, "Creating a SmartZone demo for " + name + " which will expire on " + new Date(exiration_in_ms));

		MsgCreateOrganization msg = new MsgCreateOrganization();

		msg.name = name;
		msg.enabled = true;
		msg.comment = "";
		msg.enterprise = false;
		msg.isSmartZoneDemo = true;
		msg.isSmartZoneDemoActive = true;
		msg.smartZoneDemoExpiration = exiration_in_ms;

		return msg;
	}


	/**
	 * The account belongs to org_id and gets every listed permission except organization creation
	 * and superuser rights.
	 */
	public MsgCreateAccount getUserCreateMessage(String org_id) {
		MsgCreateAccount msg = new MsgCreateAccount();

		msg.organization = org_id;
		msg.enabled = true;
		msg.deleted = false;
		msg.username = "demo";
		msg.password = "password";
		msg.fullName = "Demo User";
		msg.email = "";
		msg.canCreateMessages = true;
		msg.canScheduleMessages = true; 
		msg.canConfigureUnit = true; 
		msg.canCreateAccounts = true; 
		msg.canCreateOrganizations = false; 
		msg.isSuperUser = false;
		msg.unitRestrictionList = null;
		msg.notificationWindowMillis = 0;

		return msg;
	}

	/**
	 * Maps a sensor display name to its stored sensor ID. The public-IP and type-2 sensor steps
	 * fill it; source building and scenario action targets read it.
	 */
	HashMap<String, String> sensor_name_to_id = new HashMap<String, String>();
	/**
	 * Maps a source display name to its ID. getSourceCreateMessage and both sensor steps fill it,
	 * and it is the fallback lookup when scenario conditions are rewritten.
	 */
	HashMap<String, String> source_name_to_id = new HashMap<String, String>();
	
	/**
	 * Returns one unit message per sensor_type_list entry, in the same order, so unit i's name
	 * carries entry i's kind.
	 */
	public MsgCreateUnit[] getUnitCreateMessages(String org_id) {
		MsgCreateUnit[] msgs = new MsgCreateUnit[sensor_type_list.length];

		for(int i=0;i<sensor_type_list.length;i++) {
			MsgCreateUnit msg = new MsgCreateUnit();

			// This is an asset type message board
			msg.organization = org_id;
			msg.assetType = 0;
			msg.name = "Message Board " + sensor_type_list[i] + " Demo " + (i + 1);
			msg.connectionType = "ntcip";
			msg.connectionAddress = "";
			msg.mockUnitType = "mock_ntcip";
			msg.password = "";
			msg.description = "";
			msg.active = true;
			msg.connectionless = false;

			msgs[i] = msg;
		}

		return msgs;
	}
	
	
	
	
	/**
	 * Walks boards in list order, saving a radar sensor description for each SRS or DRS board. It
	 * records every board's Mongo ID, NS boards included, in sensorIDs at the same index, which
	 * assumes boards arrive in sensor_type_list order. The casts to MessageBoard throw
	 * ClassCastException if a matching asset has another class.
	 */
	public void createSensors(List<Asset> boards, Organization org) {
		for(int i=0;i<boards.size();i++) {
			if(boards.get(i).getName().contains("SRS")) {
				ArrayList<Integer> avail_lanes = new ArrayList<Integer>();
				// Lanes per SRS board: Demo 2 gets three, Demo 10 gets four, and Demo 5, 16 and 19
				// get two; any other SRS board gets an empty list. Matching is by substring, so
				// "Message Board SRS Demo 10" contains "SRS Demo 10" but not "SRS Demo 2".
				if(boards.get(i).getName().contains("SRS Demo 2")) {
					avail_lanes.add(1);
					avail_lanes.add(2);
					avail_lanes.add(3);
				} else if(boards.get(i).getName().contains("SRS Demo 5")) {
					avail_lanes.add(1);
					avail_lanes.add(2);
				} else if(boards.get(i).getName().contains("SRS Demo 10")) {
					avail_lanes.add(1);
					avail_lanes.add(2);
					avail_lanes.add(3);
					avail_lanes.add(4);
				} else if(boards.get(i).getName().contains("SRS Demo 16")) {
					avail_lanes.add(1);
					avail_lanes.add(2);
				} else if(boards.get(i).getName().contains("SRS Demo 19")) {
					avail_lanes.add(1);
					avail_lanes.add(2);
				}
				// SRS boards pass 1 with their lane list, while DRS boards below pass 0 and no
				// list. The sensor is saved immediately rather than returned.
				PhysicalSensor srs = new PhysicalSensor(org, ((MessageBoard)boards.get(i)).getSmartzoneRadarSensorDescription(1, avail_lanes));
				srs.save();
			} else if(boards.get(i).getName().contains("DRS")) {
				PhysicalSensor drs = new PhysicalSensor(org, ((MessageBoard)boards.get(i)).getSmartzoneRadarSensorDescription(0, null));
				drs.save();
			}
			// This runs for every board, so sensorIDs needs at least boards.size() slots (it has
			// 49).
			sensorIDs[i] = boards.get(i).getMongoID();
		}
	}

	
	/**
	 * Creates one average-speed source for each of seven exactly named boards; all other boards,
	 * NS ones included, get none. Each source reuses its board's Mongo ID, and its name goes into
	 * source_name_to_id for scenario rewriting.
	 */
	public MsgItsDataSources getSourceCreateMessage(String org_id, ArrayList<Asset> boards) {
		MsgItsDataSources msg = new MsgItsDataSources();

		msg.orgID = org_id;

		ArrayList<MsgItsDataSources.ItsSource> sources = new ArrayList<MsgItsDataSources.ItsSource>();
		for(int i=0;i<boards.size();i++) {
			// -1 marks an NS board. DRS is tested second, so a name containing both kinds would
			// end up as type 0.
			int type = -1;
			if(boards.get(i).getName().contains("SRS")) {
				type = 1;
			} 
			if(boards.get(i).getName().contains("DRS")) {
				type = 0;
			}
			if(type == 0 || type == 1) {
				//create a sensor for the radar
				MsgItsDataSources.ItsSensor ssr = new MsgItsDataSources.ItsSensor();
				ssr.id = boards.get(i).getMongoID();
				ssr.type = type;

				//pick one data source from each radar
				int lane = 0;
				String name = "";
				// Names must match exactly. An SRS source picks a single lane (SRS Demo 2 yields
				// lane 3), while a DRS source keeps lane 0.
				if(boards.get(i).getName().equals("Message Board DRS Demo 1")) {
					name = "Message Board DRS Demo 1 Average Speed";
				} else if(boards.get(i).getName().equals("Message Board SRS Demo 2")) {
					name = "Message Board SRS Demo 2 Average Speed - Lane 3";
					lane = 3;
				} else if(boards.get(i).getName().equals("Message Board DRS Demo 3")) {
					name = "Message Board DRS Demo 3 Average Speed";
				} else if(boards.get(i).getName().equals("Message Board SRS Demo 5")) {
					name = "Message Board SRS Demo 5 Average Speed - Lane 1";
					lane = 1;
				} else if(boards.get(i).getName().equals("Message Board DRS Demo 7")) {
					name = "Message Board DRS Demo 7 Average Speed";
				} else if(boards.get(i).getName().equals("Message Board DRS Demo 8")) {
					name = "Message Board DRS Demo 8 Average Speed";
				} else if(boards.get(i).getName().equals("Message Board SRS Demo 10")) {
					name = "Message Board SRS Demo 10 Average Speed - Lane 4";
					lane = 4;
				}
				// An empty name means the board was not in the list above, so no source is made.
				if(!name.isEmpty()) {
					MsgItsDataSources.ItsSource src = new MsgItsDataSources.ItsSource();
					src.readingType = 0;
					src.sensorType = type;
					src.name = name;
					src.id = boards.get(i).getMongoID();
					src.lane = lane;
					sources.add(src);
					source_name_to_id.put(name, src.id);
				}
			}
		}

		// The array is sized after filtering, so it holds exactly the created sources, possibly
		// none.
		msg.createList = new MsgItsDataSources.ItsSource[sources.size()];
		for(int i=0;i<sources.size();i++) {
			msg.createList[i] = sources.get(i);
		}

		return msg;
	}
	
	
	
	
	//create sensors from public data sources
	public MsgItsDataSources getPublicIPSensorCreateMessage(String org_id) {
	
		// Four fixed sensors, two sidefires (type 1) and two dopplers (type 0), per the legend
		// below. Each ID is an address-like string with org_id appended, so the same names yield
		// distinct IDs per organization.
		List<PublicIpSensorData> sensor_data = new ArrayList<PublicIpSensorData>();
		
		/** TYPE LEGEND
		 * 
		 * 0 - Doppler
		 * 1 - Side Fire
		 * 2 - Bluetooth
		 */
		sensor_data.add(new PublicIpSensorData(1, "Wavetronix sidefire [10.1.1.2000]", "Wavetronix", "SmartSensor HD", "10.1.1.2000" + org_id, "12345", ""));
		sensor_data.add(new PublicIpSensorData(1, "Houston Radar sidefire [10.1.1.2001]", "Houston Radar", "SpeedLanePro", "10.1.1.2001" + org_id, "123", ""));
		sensor_data.add(new PublicIpSensorData(0, "Houston Radar doppler [10.1.1.2002]", "Houston Radar", "DR-500", "10.1.1.2002" + org_id, "123", ""));
		sensor_data.add(new PublicIpSensorData(0, "Decataur doppler [10.1.1.2003]", "Decataur", "SI-3", "10.1.1.2003" + org_id, "123", ""));
		
		
		//save sensor IDs to create sensors
		sensorIDs[12] = "10.1.1.2000" + org_id;
		// Slots 12 to 15 take the four IDs in list order, replacing board IDs that createSensors
		// wrote there, so this call must follow createSensors. getRules and getRadarSimulators
		// read these slots.
		sensorIDs[13] = "10.1.1.2001" + org_id;
		sensorIDs[14] = "10.1.1.2002" + org_id;
		sensorIDs[15] = "10.1.1.2003" + org_id;
		
		MsgItsDataSources msg = new MsgItsDataSources();
		msg.sensorCreateList = new MsgItsDataSources.ItsSensor[sensor_data.size()];
		msg.orgID = org_id;
		for(int i=0;i<sensor_data.size();i++) {
			PublicIpSensorData data = sensor_data.get(i);
			MsgItsDataSources.ItsSensor s = new MsgItsDataSources.ItsSensor();
			// id and ipAddress get the same org-suffixed string, which both name maps then store
			// under the sensor name.
			s.id = data.ip;
			s.name = data.name;
			s.type = data.type;
			s.make = data.make;
			s.model = data.model;
			s.ipAddress = data.ip;
			s.port = data.port;
			s.description = data.description;
			msg.sensorCreateList[i] = s;
			
			source_name_to_id.put(s.name, data.ip);
			sensor_name_to_id.put(data.name, data.ip);
		}
				
		return msg;
	}
	
	
	
	
	/**
	 * Resolves each sensor ID by name through sensor_name_to_id, so getPublicIPSensorCreateMessage
	 * must run first; a missing entry leaves the ID null. Sidefire sources name a lane, and
	 * doppler sources use lane 0.
	 */
	public MsgItsDataSources getPublicIPSourceCreateMessage(String org_id) {
		
		/*
		 * READING TYPE LEGEND
		 * 0 - Average Speed
		 * 8 - Vehicle Count
		 * 10 - Average Vehicle Gap
		 * 
		 * TYPE LEGEND
		 * 0 - Doppler
		 * 1 - Side Fire
		 * 2 - Bluetooth
		 */
		
		List<SensorSourceData> source_data = new ArrayList<SensorSourceData>();
		
		String namews1 = "Wavetronix sidefire [10.1.1.2000]";
		String sensorIDws1 = sensor_name_to_id.get(namews1);
		// Reading type 10 on sensor type 1 makes this a vehicle-gap source on lane 2 of the first
		// sidefire, per the legend above.
		source_data.add(new SensorSourceData(sensorIDws1, 10, 1, namews1 + " Vehicle Gap - Lane 2", sensorIDws1, 2) );
		source_data.add(new SensorSourceData(sensorIDws1, 0, 1, namews1 + " Average Speed - Lane 1", sensorIDws1, 1) );
		
		String namehrs1 = "Houston Radar sidefire [10.1.1.2001]";
		String sensorIDhrs1 = sensor_name_to_id.get(namehrs1);
		source_data.add(new SensorSourceData(sensorIDhrs1, 0, 1, namehrs1 + " Average Speed - Lane 1", sensorIDhrs1, 1) );

		String namehrd1 = "Houston Radar doppler [10.1.1.2002]";
		String sensorIDhrd1 = sensor_name_to_id.get(namehrd1);
		source_data.add(new SensorSourceData(sensorIDhrd1, 0, 0, namehrd1 + " Average Speed", sensorIDhrd1, 0) );
		
		String namedd1 = "Decataur doppler [10.1.1.2003]";
		String sensorIDdd1 = sensor_name_to_id.get(namedd1);
		// Reading type 8 makes this doppler source a vehicle count.
		source_data.add(new SensorSourceData(sensorIDdd1, 8, 0, namedd1 + " Vehicle Count", sensorIDdd1, 0) );
		
		
		MsgItsDataSources msg = new MsgItsDataSources();
		msg.orgID = org_id;

		msg.createList = new MsgItsDataSources.ItsSource[source_data.size()];
		for(int i=0;i<source_data.size();i++) {
			SensorSourceData data = source_data.get(i);
			
			MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
			s.readingType = data.readingType;
			s.sensorType = data.sensorType;
			s.name = data.name;
			// Only sensorID becomes the source ID; the id argument passed above carries the same
			// value.
			s.id = data.sensorID;
			s.lane = data.lane;
			msg.createList[i] = s;
		}

		return msg;
	}
	
	
	
	
	/**
	 * Saves one group sensor and 32 member sensors of type 2 straight to storage and records their
	 * IDs. Slot 16 gets the group ID and slots 17 to 48 get the members in array order, so the
	 * code at index 16 lands in slot 33, which getRules reads.
	 */
	public void storeBlueToadSensors(String org_id) {
		List<BlueToadSensorData> sensor_data = new ArrayList<BlueToadSensorData>();
		
		// Only this entry has a non-empty group ID, so only it takes access credentials in the
		// loop below.
		sensor_data.add(new BlueToadSensorData( 2, "BlueTOAD-group-sensor-" + org_id, "BlueTOAD-group-FTE", "FTE", "BLUETOAD_USERNAME", "BLUETOAD_PASSWORD", ""));
		sensorIDs[16] = "BlueTOAD-group-sensor-" + org_id;
		
		String[] sensor_pairs = new String[] { "23484","23485", "23486",	"23489",	"23490",	"23493",	"23500",	"23501",	"23502",	"23503",	"23504",	"23505",	"25238",	"25239",	"25240",	"25241",	"29065",	"29066",	"29823",	"29824",	"55850",	"55852",	"55854",	"55856",	"55858",	"55860",	"56404",	"56406",	"56408",	"56410",	"56412",	"56414" };
		 for(int i=0; i<sensor_pairs.length; i++) {
			 // Member IDs append org_id to the per-code name, but the name itself does not, so
			 // sensor_name_to_id maps the plain name to the organization-specific ID.
			 sensor_data.add(new BlueToadSensorData( 2, "BlueTOAD-FTE-" + sensor_pairs[i] + org_id, "BlueTOAD-FTE-" + sensor_pairs[i], "", "", "", ""));
			 sensorIDs[17+i] = "BlueTOAD-FTE-" + sensor_pairs[i] + org_id;
		 }
		 
		
		MsgItsDataSources msg = new MsgItsDataSources();
		msg.sensorCreateList = new MsgItsDataSources.ItsSensor[sensor_data.size()];
		msg.orgID = org_id;
		for(int i=0;i<sensor_data.size();i++) {
			BlueToadSensorData data = sensor_data.get(i);
			
			// This sensor is filled field by field, unlike the radar boards, which use the
			// two-argument constructor.
			SmartzoneSensor sg = new PhysicalSensor();
			sg.type = 2;
			sg.id = data.id;
			sg.organizationID = org_id;
			
			MsgItsDataSources.ItsSensor s = new MsgItsDataSources.ItsSensor();
			s.id = data.id;
			s.name = data.name;
			s.type = data.type;
			s.description = data.description;
			
			// Each member (empty group ID) gets one travel-time source, reading type 5, whose ID
			// equals the sensor ID.
			if(!data.groupID.isEmpty()) {
				s.groupID = data.groupID;
				s.accessUsername = data.username;
				s.accessPassword = data.password;
				sg.sensor = s;
			} else {
				try {
					s.sourcesProvided = new ArrayList<MsgItsDataSources.ItsSource>();
					MsgItsDataSources.ItsSource source = new MsgItsDataSources.ItsSource();
					source.readingType = 5; //travel time
					source.sensorType = 2; // bluetoad
					source.name = s.name + " Travel Time";
					source.id = data.id;
					s.sourcesProvided.add(source);
					sg.sensor = s;
				} catch(Exception e) {
					Log.error("SmartZoneDemoBasestoreDataSource", e);
				}
			}
			// The sensor is saved even if the source setup threw; in that case sg.sensor stays
			// unset.
			sg.save();
			
			sensor_name_to_id.put(s.name, s.id);
			source_name_to_id.put(s.name, s.id);
		}
	}
	
	
	
	
	/**
	 * Builds three travel-time sources for three member sensors, resolving each by plain name
	 * through sensor_name_to_id, so the type-2 sensor step must run first. Each source ID is the
	 * sensor ID plus "::" and the reading type, so sensor ID X yields "X::5".
	 */
	public MsgItsDataSources getBlueToadSourceCreateMessage(String org_id) {
		
		List<SensorSourceData> source_data = new ArrayList<SensorSourceData>();
		
		String name1 = "BlueTOAD-FTE-29065";
		String sensorID1 = sensor_name_to_id.get(name1);
		source_data.add(new SensorSourceData(sensorID1, 5, 2, name1 + " Travel Time", sensorID1, 0) );
		
		String name2 = "BlueTOAD-FTE-23484";
		String sensorID2 = sensor_name_to_id.get(name2);
		source_data.add(new SensorSourceData(sensorID2, 5, 2, name2 + " Travel Time", sensorID2, 0) );
		
		String name3 = "BlueTOAD-FTE-56404";
		String sensorID3 = sensor_name_to_id.get(name3);
		source_data.add(new SensorSourceData(sensorID3, 5, 2, name3 + " Travel Time", sensorID3, 0) );
		
		MsgItsDataSources msg = new MsgItsDataSources();
		msg.orgID = org_id;

		msg.createList = new MsgItsDataSources.ItsSource[source_data.size()];
		for(int i=0; i<source_data.size(); i++) {
			SensorSourceData data = source_data.get(i);
			
			MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
			s.readingType = data.readingType;
			s.sensorType = data.sensorType;
			s.name = data.name;
			s.id = data.sensorID + "::" + data.readingType;
			msg.createList[i] = s;
		}
		

		return msg;
	}

	
	
	
	/**
	 * Copies the sensor, board, camera and description fields of a stored template jobsite into a
	 * new demo jobsite. Its ID is "demo:" plus the current epoch milliseconds, and its revision
	 * restarts at 0.
	 */
	public MsgJobsiteList.JobsiteMsg createJobsite(String org_id) {
		MsgJobsiteList.JobsiteMsg base = JobsiteMessageDBContainer.getJobsite("5c12d452e3274056f3ce16df", "admin:1544738446303");

		MsgJobsiteList.JobsiteMsg msg = new MsgJobsiteList.JobsiteMsg();
		
		msg.jobsiteID = "demo:" + System.currentTimeMillis();
		msg.revision = 0;
		msg.title = "SmartZone Demo Jobsite";

		msg.sensors = base.sensors;
		msg.messageBoards = base.messageBoards; 
		msg.arrowBoards = base.arrowBoards; 
		msg.rsts = base.rsts;
		msg.cameras = base.cameras;
		msg.description = base.description;
		msg.dateCreated = System.currentTimeMillis();
		
		return msg;
	}
		
	
	/**
	 * Every getScenarioCreateMessages call appends to this list, so a second call also returns the
	 * first call's seven scenarios again, with fresh IDs.
	 */
	public ArrayList<DemoScenarioData> scenarios = new ArrayList<DemoScenarioData>();

	/**
	 * Loads seven template scenarios whose rules getRules rewrites to this organization's IDs, so
	 * sensorIDs and both name maps must already be filled. Every scenario starts active at
	 * precedence 0 and names the jobsite title that createJobsite sets.
	 */
	public MsgScenarioList.ScenarioMsg[] getScenarioCreateMessages(String org_id) {

		DemoScenarioData scenario1 = new DemoScenarioData("SmartZone Demo 1");
		scenario1.rules = scenario1.getRules("admin:1550008216368");
		
		DemoScenarioData scenario2 = new DemoScenarioData("SmartZone Demo 2");
		scenario2.rules = scenario2.getRules("admin:1549394347889");

		DemoScenarioData scenario3 = new DemoScenarioData("SmartZone Demo 3");
		scenario3.rules = scenario3.getRules("admin:1549401587679");

		DemoScenarioData scenario4 = new DemoScenarioData("SmartZone Demo 4 - Average Speed (public IP sidefire)");
		scenario4.rules = scenario4.getRules("admin:1553547710294");
		
		DemoScenarioData scenario5 = new DemoScenarioData("SmartZone Demo 5 - Vehicle Count");
		scenario5.rules = scenario5.getRules("admin:1553548683468");
		
		DemoScenarioData scenario6 = new DemoScenarioData("SmartZone Demo 6 - Vehicle Gap");
		scenario6.rules = scenario6.getRules("admin:1553548955815");
		
		DemoScenarioData scenario7 = new DemoScenarioData("SmartZone Demo 7 - BlueTooth Travel Time");
		scenario7.rules = scenario7.getRules("admin:1553551755193");
		
		scenarios.add(scenario1);
		scenarios.add(scenario2);
		scenarios.add(scenario3);
		scenarios.add(scenario4);
		scenarios.add(scenario5);
		scenarios.add(scenario6);
		scenarios.add(scenario7);

		MsgScenarioList.ScenarioMsg[] msgs = new MsgScenarioList.ScenarioMsg[scenarios.size()];

		for(int i = 0; i < scenarios.size(); i++) {
			DemoScenarioData sd = scenarios.get(i);
			MsgScenarioList.ScenarioMsg msg = new MsgScenarioList.ScenarioMsg();

			// Adding i keeps IDs distinct within one call even if the clock does not advance; a
			// time of 1000 gives demo:1000, demo:1001 and so on.
			msg.scenarioID = "demo:" + (System.currentTimeMillis() + i);
			msg.jobsiteTitle = "SmartZone Demo Jobsite"; //jobsite title
			msg.currentPrecedence = 0;
			msg.revision = 0;
			msg.title = sd.title;
			msg.active = true;
			msg.rules = sd.rules;
			msgs[i] = msg;
		}

		return msgs;
	}
	
	/**
	 * Pairs a title with its rewritten rules. As an inner class it reads the outer instance's
	 * sensorIDs and name maps.
	 */
	private class DemoScenarioData {
		String title;
		MsgScenarioList.ScenarioRule[] rules;

		public DemoScenarioData(String title) {
			this.title = title;
		}
		
		
		/**
		 * Fetches a stored template scenario by ID, rewrites its rule objects in place and returns
		 * that same array. A condition source whose name contains one of the four public-IP
		 * address prefixes takes sensorIDs 12 to 15. Three member travel-time names take fixed
		 * slots 33, 17 and 43. Any other name falls back to source_name_to_id, which gives null
		 * when absent. Action targets are looked up by target name in sensor_name_to_id.
		 */
		public MsgScenarioList.ScenarioRule[] getRules(String id) {
			
			MsgScenarioList.ScenarioMsg s = ScenarioMessageDBContainer.getScenario("5c12d452e3274056f3ce16df", id);
			MsgScenarioList.ScenarioRule[] rules = s.rules;
			
			for(MsgScenarioList.ScenarioRule rule: rules) {
				//swap in source IDs
				for(MsgScenarioList.ScenarioCondition sc :  rule.sources) {
					if(sc.source.name.contains("10.1.1.2000")) { 
						sc.source.sourceID = sensorIDs[12];
					} else if(sc.source.name.contains("10.1.1.2001")) { 
						sc.source.sourceID = sensorIDs[13];
					} else if(sc.source.name.contains("10.1.1.2002")) { 
						sc.source.sourceID = sensorIDs[14];
					} else if(sc.source.name.contains("10.1.1.2003")) { 
						sc.source.sourceID = sensorIDs[15];
					} else if(sc.source.name.contains("BlueTOAD-FTE-29065")) {
						Log.info(LOG_ID, "setting the source ID to " + sensorIDs[33]);
						sc.source.sourceID = sensorIDs[33]; //sensorIDs[33] holds BlueTOAD-FTE-29065
					} else if(sc.source.name.contains("BlueTOAD-FTE-23484")) {
						Log.info(LOG_ID, "setting the source ID to " + sensorIDs[17]);
						sc.source.sourceID = sensorIDs[17]; //sensorIDs[17] holds BlueTOAD-FTE-23484
					} else if(sc.source.name.contains("BlueTOAD-FTE-56404")) {
						Log.info(LOG_ID, "setting the source ID to " + sensorIDs[43]); 
						sc.source.sourceID = sensorIDs[43]; //sensorIDs[43] holds BlueTOAD-FTE-56404
					} else {
						sc.source.sourceID = source_name_to_id.get(sc.source.name);
					}
				}
				//swap in target IDs
				for(MsgScenarioList.ScenarioAction ac : rule.actions) {
					ac.target = sensor_name_to_id.get(ac.targetName); 
				}
			}
			return rules;
		}
	}
	
	
	/**
	 * Copies every message of a fixed template library into the organization's library. Each
	 * loaded Sequence gets a fresh ObjectId and the organization's library ID before one batch
	 * save, so the save stores new documents and leaves the templates in place.
	 */
	public void createLibraryMessages(Organization org) {
		List<Sequence> messages = SolarNetServer.getMorphiaDS().find(Sequence.class).filter("libraryID", new ObjectId("5c12d452e3274056f3ce16dc")).asList();
		
		for(int i=0;i<messages.size();i++) {
			messages.get(i).mongoID = new ObjectId();
			messages.get(i).libraryID = org.library.id;
		}
		
		SolarNetServer.getMorphiaDS().save(messages);
		
		Log.info(LOG_ID, "Added " + messages.size() + " messages to the " + org.name + " organization library.");
	}

	
	/**
	 * 49 slots: slots 0 to 19 hold board IDs from createSensors, then 12 to 15 are replaced by
	 * public-IP sensor IDs, 16 holds the group sensor, and 17 to 48 hold the 32 member sensors.
	 */
	String[] sensorIDs = new String[49];
	/**
	 * Builds sixteen simulators from sensorIDs: mode 0 takes per-lane settings and mode 1 takes
	 * four numeric settings. The earlier steps must fill the slots first; an unfilled slot gives a
	 * simulator with a null ID.
	 */
	public SmartZoneDemoRadarUnit[] getRadarSimulators(String org_name) {
		SmartZoneDemoRadarUnit[] sims = new SmartZoneDemoRadarUnit[16];
		
		//Smart Zone Sidefires (5 total)
		ArrayList<TransientSidefireRadarReading.Lane> lanes = new  ArrayList<TransientSidefireRadarReading.Lane>();
		lanes.add(new TransientSidefireRadarReading.Lane(1, 25 , 23, 60, 40, 2500, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(2, 27 , 25, 60, 40, 3000, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(3, 29 , 24, 60, 40, 2000, 8, 40, 12, 0));
		sims[0] = new SmartZoneDemoRadarUnit(0, sensorIDs[1], lanes);
		
		// A fresh lane list is made for each unit so that no two simulators share one list.
		lanes = new  ArrayList<TransientSidefireRadarReading.Lane>();
		lanes.add(new TransientSidefireRadarReading.Lane(1, 25 , 23, 60, 40, 2500, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(2, 25 , 23, 60, 40, 2500, 8, 40, 12, 0));
		sims[1] = new SmartZoneDemoRadarUnit(0, sensorIDs[3], lanes);

		lanes = new  ArrayList<TransientSidefireRadarReading.Lane>();
		lanes.add(new TransientSidefireRadarReading.Lane(1, 25 , 23, 60, 40, 2500, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(2, 25 , 23, 60, 40, 2500, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(3, 25 , 23, 60, 40, 2500, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(4, 25 , 23, 60, 40, 2500, 8, 40, 12, 0));
		sims[2] = new SmartZoneDemoRadarUnit(0, sensorIDs[6], lanes);
		
		lanes = new  ArrayList<TransientSidefireRadarReading.Lane>();
		lanes.add(new TransientSidefireRadarReading.Lane(1, 25 , 23, 60, 40, 2500, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(2, 25 , 23, 60, 40, 2500, 8, 40, 12, 0));
		sims[3] = new SmartZoneDemoRadarUnit(0, sensorIDs[9], lanes);
				
		lanes = new  ArrayList<TransientSidefireRadarReading.Lane>();
		lanes.add(new TransientSidefireRadarReading.Lane(1, 25 , 23, 60, 40, 2500, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(2, 25 , 23, 60, 40, 2500, 8, 40, 12, 0));
		sims[4] = new SmartZoneDemoRadarUnit(0, sensorIDs[11], lanes);


		//SmartZone Doppler (7 total)
		sims[5] = new SmartZoneDemoRadarUnit(1, sensorIDs[0], 20, 15, 25, 40);
		sims[6] = new SmartZoneDemoRadarUnit(1, sensorIDs[2], 20, 15, 25, 40);
		sims[7] = new SmartZoneDemoRadarUnit(1, sensorIDs[4], 20, 15, 25, 40);
		sims[8] = new SmartZoneDemoRadarUnit(1, sensorIDs[5], 20, 15, 25, 40);
		sims[9] = new SmartZoneDemoRadarUnit(1, sensorIDs[7], 20, 15, 25, 40);
		sims[10] = new SmartZoneDemoRadarUnit(1, sensorIDs[8], 20, 15, 25, 40);
		sims[11] = new SmartZoneDemoRadarUnit(1, sensorIDs[10], 20, 15, 25, 40);
		
		//Public IP sensors - sidefires 12 and 13, dopplers 14 and 15
		lanes = new  ArrayList<TransientSidefireRadarReading.Lane>();
		lanes.add(new TransientSidefireRadarReading.Lane(1, 25 , 23, 60, 40, 2500, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(2, 25 , 23, 60, 40, 2500, 8, 40, 12, 0));
		sims[12] = new SmartZoneDemoRadarUnit(0, sensorIDs[12], lanes); 

		lanes = new  ArrayList<TransientSidefireRadarReading.Lane>();
		lanes.add(new TransientSidefireRadarReading.Lane(1, 25 , 23, 60, 40, 2500, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(2, 25 , 23, 60, 40, 2500, 8, 40, 12, 0));
		sims[13] = new SmartZoneDemoRadarUnit(0, sensorIDs[13], lanes);
		
		sims[14] = new SmartZoneDemoRadarUnit(1, sensorIDs[14], 20, 15, 25, 40);
		
		sims[15] = new SmartZoneDemoRadarUnit(1, sensorIDs[15], 20, 15, 25, 40);
		
		return sims;
	}
	
	/**
	 * Holder for one source definition. The builders above read only sensorID, readingType,
	 * sensorType, name and lane.
	 */
	public class SensorSourceData {
		String sensorID;
		int readingType;
		int sensorType;
		String name;
		String id;
		int lane;
		
		public SensorSourceData(String sensorID, int readingType, int sensorType, String name, String id, int lane) {
			this.sensorID = sensorID;
			this.readingType = readingType;
			this.sensorType = sensorType;
			this.name = name;
			this.id = id;
			this.lane = lane;
		}
	}
	/**
	 * Holder for one public-IP sensor. The constructor leaves id unset, and the builder uses ip as
	 * the sensor ID instead.
	 */
	public class PublicIpSensorData {
		public String id;
		public int type;
		public String name;
		public String make;
		public String model;
		public String ip;
		public String port;
		public String description;
		
		public PublicIpSensorData(int type, String name, String make, String model, String ip, String port, String desc) {
			this.type = type;
			this.name = name;
			this.make = make;
			this.model = model;
			this.ip = ip;
			this.port = port;
			this.description = desc;
		}
	}
	public class BlueToadSensorData {
		public String id;
		public int type;
		public String name;
		public String groupID;
		public String username;
		public String password;
		public String description;
		
		/**
		 * Arguments come in the order type, id, name, then group ID and credentials, which differs
		 * from the field order. An empty group ID marks a member sensor.
		 */
		public BlueToadSensorData(int type, String id, String name, String groupID, String username, String password, String desc) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.groupID = groupID;
			this.username = username;
			this.password = password;
			this.description = desc;
		}
	}
}
