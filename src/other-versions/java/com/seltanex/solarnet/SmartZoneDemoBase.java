/*
 * Builds the objects used to set up a demo organization: the organization and account messages,
 * twenty message-board units, the radar and travel-time sensors with their data sources, a
 * jobsite, seven scenarios, copied library messages and radar simulators. State is shared through
 * the sensorIDs slot array and the two name-to-id maps. Earlier methods fill them and later
 * methods read them, so the call order matters. createSensors must run before
 * getPublicIPSensorCreateMessage and storeBlueToadSensors, because those two overwrite slots
 * 12–48. The source, scenario and simulator methods then read the finished slots and maps.
 */
package com.seltanex.solarnet;

import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.its.PhysicalSensor;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSensor;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList.JobsiteMsg;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioAction;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioCondition;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioMsg;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioRule;
import com.seltanex.solarnet.messages.MsgCreateOrganization;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bson.types.ObjectId;

public class SmartZoneDemoBase
{
	private final String LOG_ID = "SmartZoneDemoBase";

	/**
	 * Twenty entries, one per demo message board; position i becomes the board named "Message
	 * Board <type> Demo <i+1>". The type token in that name is what later methods match with
	 * contains or equals to pick sensor kind, lanes and sources.
	 */
	private final String[] sensor_type_list = {"DRS", "SRS", "DRS", "NS", "SRS", "NS", "DRS", "DRS", "NS", "SRS", "NS", "DRS", "NS", "NS", "DRS", "SRS", "DRS", "NS", "SRS", "NS"};

	public MsgCreateOrganization getOrgCreateMessage(String orgName, int validDays)
	{
		// The 24L makes the whole product long; in int arithmetic one day is 86,400,000 ms, so 25
		// days would give 2,160,000,000 and pass the int maximum of 2,147,483,647. For example,
		// validDays = 30 adds 2,592,000,000 ms.
		long expirationInMs = System.currentTimeMillis() + 24L * 60 * 60 * 1000 * validDays;

		Log.info(LOG_ID, "Creating a SmartZone demo for " + orgName + " which will expire on " + new Date(expirationInMs));

		MsgCreateOrganization msg = new MsgCreateOrganization();
		msg.name = orgName;
		msg.enabled = true;
		msg.comment = "";
		msg.enterprise = false;
		msg.isSmartZoneDemo = true;
		msg.isSmartZoneDemoActive = true;
		msg.smartZoneDemoExpiration = expirationInMs;
		return msg;
	}

	/**
	 * Builds a fixed login for the given organization that may create, schedule and configure
	 * messages and units and create accounts, but may not create organizations or act as super
	 * user. The null restriction list and zero notification window are passed through unchanged.
	 */
	public MsgCreateAccount getUserCreateMessage(String orgID)
	{
		MsgCreateAccount msg = new MsgCreateAccount();
		msg.organization = orgID;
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
	 * Keyed by display name, these maps are filled by getSourceCreateMessage,
	 * getPublicIPSensorCreateMessage and storeBlueToadSensors. They are read by the public-IP and
	 * travel-time source builders and by scenario rule rewriting; a name never put yields null
	 * there.
	 */
	HashMap<String, String> sensor_name_to_id = new HashMap<>();
	HashMap<String, String> source_name_to_id = new HashMap<>();

	/**
	 * Returns one mock NTCIP unit message per sensor_type_list entry, in the same order, so the
	 * array length always equals that list's length (twenty).
	 */
	public MsgCreateUnit[] getUnitCreateMessages(String orgID)
	{
		MsgCreateUnit[] msgs = new MsgCreateUnit[sensor_type_list.length];
		for(int i = 0; i < sensor_type_list.length; i++)
		{
			MsgCreateUnit msg = new MsgCreateUnit();
			msg.organization = orgID;
			msg.assetType = 0;
			// For example, i = 1 reads "SRS" and gives "Message Board SRS Demo 2"; the 1-based
			// suffix is what the exact-name checks in getSourceCreateMessage expect.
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
	 * Walks the created boards and saves a PhysicalSensor for SRS boards (kind 1 with a lane list)
	 * and DRS boards (kind 0, no lanes). For every asset, including those with neither token, it
	 * records the asset's Mongo id in sensorIDs at the asset's list position.
	 */
	public void createSensors(List<Asset> assets, Organization org)
	{
		for( int i = 0; i < assets.size(); i++)
		{
			if( assets.get(i).getName().contains("SRS"))                  // SRS sensors get their lane list from the board's demo name
			{
				ArrayList<Integer> availableLanes = new ArrayList<>();

				// Checks run in this order, and "SRS Demo 16" does not contain "SRS Demo 10", so
				// each listed board gets exactly one lane set. An SRS name matching none of these
				// is passed an empty list.
				if(assets.get(i).getName().contains("SRS Demo 2") ) {
					availableLanes.add(1);
					availableLanes.add(2);
					availableLanes.add(3);
				}
				else if(assets.get(i).getName().contains("SRS Demo 5")){
					availableLanes.add(1);
					availableLanes.add(2);
				}
				else if(assets.get(i).getName().contains("SRS Demo 10")) {
					availableLanes.add(1);
					availableLanes.add(2);
					availableLanes.add(3);
					availableLanes.add(4);
				}
				else if(assets.get(i).getName().contains("SRS Demo 16")) {
					availableLanes.add(1);
					availableLanes.add(2);
				}
				else if(assets.get(i).getName().contains("SRS Demo 19")) {
					availableLanes.add(1);
					availableLanes.add(2);
				}
				// Every SRS or DRS asset is cast to MessageBoard, so passing any other Asset
				// subtype with such a name throws ClassCastException.
				new PhysicalSensor(org, ((MessageBoard)assets.get(i)).getSmartzoneRadarSensorDescription(1, availableLanes)).save();
			}
			else if(assets.get(i).getName().contains("DRS"))
			{
				new PhysicalSensor(org, ((MessageBoard)assets.get(i)).getSmartzoneRadarSensorDescription(0, null)).save();
			}
			// The slot index is the asset's list position, so more than 49 assets would overflow
			// sensorIDs. Slots 12 and above are later overwritten by the public-IP and travel-time
			// methods.
			sensorIDs[i] = assets.get(i).getMongoID();
		}
	}

	/**
	 * Makes average-speed data sources for seven specific boards only. Other SRS or DRS boards
	 * reach the type check but get no source, because their name leaves name empty. Boards with
	 * neither token are skipped entirely.
	 */
	public MsgItsDataSources getSourceCreateMessage(String orgID, ArrayList<Asset> assets)
	{
		MsgItsDataSources msg = new MsgItsDataSources();
		msg.orgID = orgID;

		ArrayList<ItsSource> sources = new ArrayList<>();

		for(int i = 0; i < assets.size(); i++)
		{
			int type = -1;

			if(assets.get(i).getName().contains("SRS")) {
				type = 1;
			}
			// The DRS check runs after the SRS check, so a name containing both tokens would end
			// as type 0.
			if(assets.get(i).getName().contains("DRS"))	{
				type = 0;
			}

			if(type == 0 || type == 1)
			{
				ItsSensor ssr = new ItsSensor();
				ssr.id = assets.get(i).getMongoID();
				ssr.type = type;
				int lane = 0;
				String name = "";

				// Exact equals is used here, unlike the contains checks elsewhere. An SRS source
				// carries the lane named in its title, while DRS sources keep lane 0.
				if(assets.get(i).getName().equals("Message Board DRS Demo 1" ))
				{
					name = "Message Board DRS Demo 1 Average Speed";
				}
				else if(assets.get(i).getName().equals("Message Board SRS Demo 2"))
				{
					name = "Message Board SRS Demo 2 Average Speed - Lane 3";
					lane = 3;
				}
				else if(assets.get(i).getName().equals("Message Board DRS Demo 3"))
				{
					name = "Message Board DRS Demo 3 Average Speed";
				}
				else if(assets.get(i).getName().equals("Message Board SRS Demo 5"))
				{
					name = "Message Board SRS Demo 5 Average Speed - Lane 1";
					lane = 1;
				}
				else if(assets.get(i).getName().equals("Message Board DRS Demo 7"))
				{
					name = "Message Board DRS Demo 7 Average Speed";
				}
				else if(assets.get(i).getName().equals("Message Board DRS Demo 8"))
				{
					name = "Message Board DRS Demo 8 Average Speed";
				}
				else if(assets.get(i).getName().equals("Message Board SRS Demo 10"))
				{
					name = "Message Board SRS Demo 10 Average Speed - Lane 4";
					lane = 4;
				}
				if(!name.isEmpty())
				{
					ItsSource src = new ItsSource();
					src.readingType = 0;
					src.sensorType = type;
					src.name = name;
					src.id = assets.get(i).getMongoID();
					src.lane = lane;
					sources.add(src);

					// Records the source under its title so getRules can resolve scenario
					// conditions by name.
					source_name_to_id.put(name, src.id);
				}
			}
		}

		// The list is copied into an array sized to what was collected; with no matching boards
		// the message carries an empty array rather than null.
		msg.createList = new ItsSource[sources.size()];
		for(int i = 0; i < sources.size(); i++)
		{
			msg.createList[i] = sources.get(i);
		}
		return msg;
	}

	/**
	 * Builds four public-IP sensors: two sidefire (type 1) and two doppler (type 0). Each sensor's
	 * id and ipAddress are the address token with orgID appended, so the same demo gets distinct
	 * ids in each organization.
	 */
	public MsgItsDataSources getPublicIPSensorCreateMessage(String orgID) {
		List<PublicIpSensorData> sensor_data = new ArrayList<>();

		sensor_data.add(new PublicIpSensorData(1,"Wavetronix sidefire [" + "10.1.1.2000" + "]","Wavetronix","SmartSensor HD","10.1.1.2000" + orgID ,"12345", ""));

		sensor_data.add(new PublicIpSensorData(1,"Houston Radar sidefire [" + "10.1.1.2001" + "]","Houston Radar","SpeedLanePro","10.1.1.2001" + orgID ,"123", ""));

		sensor_data.add(new PublicIpSensorData(0,"Houston Radar doppler [" + "10.1.1.2002" + "]","Houston Radar","DR-500","10.1.1.2002" + orgID ,"123", ""));

		sensor_data.add(new PublicIpSensorData(0,"Decataur doppler [" + "10.1.1.2003" + "]","Decataur","SI-3","10.1.1.2003" + orgID ,"123", ""));

		// Overwrites slots 12–15 that createSensors filled, so this must run after createSensors
		// for getRules and getRadarSimulators to see these ids.
		sensorIDs[12] = "10.1.1.2000" + orgID ;
		sensorIDs[13] = "10.1.1.2001" + orgID ;
		sensorIDs[14] = "10.1.1.2002" + orgID ;
		sensorIDs[15] = "10.1.1.2003" + orgID ;

		MsgItsDataSources msg = new MsgItsDataSources();
		msg.sensorCreateList = new ItsSensor[sensor_data.size()];
		msg.orgID = orgID;

		for(int i = 0; i < sensor_data.size(); i++)
		{
			PublicIpSensorData data = sensor_data.get(i);
			ItsSensor s = new ItsSensor();
			s.id = data.ip;
			s.name = data.name;
			s.type = data.type;
			s.make = data.make;
			s.model = data.model;
			s.ipAddress = data.ip;
			s.port = data.port;
			s.description = data.description;
			msg.sensorCreateList[i] = s;

			// The sensor name goes into both maps, so scenario conditions and actions that name a
			// sensor directly resolve to its id.
			source_name_to_id.put(s.name, data.ip);
			sensor_name_to_id.put(data.name, data.ip);
		}
		return msg;
	}

	/**
	 * Reads ids from sensor_name_to_id, so getPublicIPSensorCreateMessage must run first;
	 * otherwise every sensorID here is null. Sidefire sources carry a lane, and doppler sources
	 * use lane 0.
	 */
	public MsgItsDataSources getPublicIPSourceCreateMessage(String orgID)
	{
		List<SensorSourceData> source_data = new ArrayList<>();

		//sidefire wavetronix
		String namews1 = "Wavetronix sidefire [10.1.1.2000]";
		String sensorIDws1 = sensor_name_to_id.get(namews1);
		source_data.add(new SensorSourceData(sensorIDws1, 10, 1, namews1 + " Vehicle Gap - Lane 2", sensorIDws1, 2));
		source_data.add(new SensorSourceData(sensorIDws1, 0, 1, namews1 + " Average Speed - Lane 1", sensorIDws1, 1));

		//sidefire houston radar
		String namehrs1 = "Houston Radar sidefire [10.1.1.2001]";
		String sensorIDhrs1 = sensor_name_to_id.get(namehrs1);
		source_data.add(new SensorSourceData(sensorIDhrs1, 0, 1, namehrs1 + " Average Speed - Lane 1", sensorIDhrs1, 1));

		//doppler houston radar
		String namehrd1 = "Houston Radar doppler [10.1.1.2002]";
		String sensorIDhrd1 = sensor_name_to_id.get(namehrd1);
		source_data.add(new SensorSourceData(sensorIDhrd1, 0, 0, namehrd1 + " Average Speed", sensorIDhrd1, 0));

		//doppler decataur
		String namedd1 = "Decataur doppler [10.1.1.2003]";
		String sensorIDdd1 = sensor_name_to_id.get(namedd1);
		source_data.add(new SensorSourceData(sensorIDdd1, 8, 0, namedd1 + " Vehicle Count", sensorIDdd1, 0));

		MsgItsDataSources msg = new MsgItsDataSources();
		msg.orgID = orgID;


		msg.createList = new ItsSource[source_data.size()];
		for(int i = 0; i < source_data.size(); i++)
		{
			SensorSourceData data = source_data.get(i);

			ItsSource s = new ItsSource();
			s.readingType = data.readingType;
			s.sensorType = data.sensorType;
			s.name = data.name;
			// The source id is the bare sensor id, unlike getBlueToadSourceCreateMessage, which
			// appends "::" and the reading type.
			s.id = data.sensorID;
			s.lane = data.lane;

			msg.createList[i] = s;
		}
		return msg;
	}
	/**
	 * Saves one group sensor followed by one sensor per listed station id, storing each as a
	 * type-2 PhysicalSensor. It fills sensorIDs slots 16–48 and both name maps for later source
	 * and scenario lookups. The MsgItsDataSources built here is not returned.
	 */
	public void storeBlueToadSensors(String orgID)
	{
		List<BlueToadSensorData> sensor_data = new ArrayList<>();

		// Only this first entry has a non-empty group id, which routes it to the branch that sets
		// group access fields instead of a travel-time source.
		sensor_data.add(new BlueToadSensorData(2, "BlueTOAD-group-sensor-" + orgID, "BlueTOAD-group-FTE", "FTE","demo_group_user", "CHANGE_ME", ""));
		sensorIDs[16] ="BlueTOAD-group-sensor-" + orgID;

		String[] sensor_pairs = {
				"23484", "23485",
				"23486", "23489",
				"23490", "23493",
				"23500", "23501",
				"23502", "23503",
				"23504", "23505",
				"25238", "25239",
				"25240", "25241",
				"29065", "29066",
				"29823", "29824",
				"55850", "55852",
				"55854", "55856",
				"55858", "55860",
				"56404", "56406",
				"56408", "56410",
				"56412", "56414"};

		// The list holds 32 ids, so slots 17 through 48 are filled; 17 + 32 = 49 is exactly the
		// sensorIDs length. The slot for list entry k is 17 + k.
		for(int i=0;i<sensor_pairs.length;i++)
		{
			sensor_data.add(new BlueToadSensorData(2, "BlueTOAD-FTE-"+sensor_pairs[i]+orgID, "BlueTOAD-FTE-"+sensor_pairs[i], "", "", "", ""));
			sensorIDs[17+i] =  "BlueTOAD-FTE-"+sensor_pairs[i] + orgID;
		}

		MsgItsDataSources msg = new MsgItsDataSources();
		msg.sensorCreateList = new ItsSensor[sensor_data.size()];
		msg.orgID = orgID;

		for(int i = 0; i < sensor_data.size(); i++)
		{
			BlueToadSensorData data = sensor_data.get(i);
			// A fresh PhysicalSensor per entry is tied to orgID and given type 2 before saving.
			SmartzoneSensor sensor = new PhysicalSensor();
			sensor.type = 2;
			sensor.id = data.id;
			sensor.organizationID = orgID;

			ItsSensor s = new ItsSensor();
			s.id = data.id;
			s.name = data.name;
			s.type = data.type;
			s.description = data.description;

			// An empty group id marks a per-station sensor, which gets one travel-time source
			// (reading type 5) whose id equals the sensor id.
			if(!data.groupID.isEmpty())
			{
				s.groupID = data.groupID;
				s.accessUsername = data.username;
				s.accessPassword = data.password;
			}
			else
			{
				try
				{
					s.sourcesProvided = new ArrayList<ItsSource>();
					//Need to add one travel time data source
					ItsSource source = new ItsSource();
					source.readingType = 5; // travel time
					source.sensorType = 2;
					source.name = s.name + " Travel Time";
					source.id = data.id;
					s.sourcesProvided.add(source);

					// sensor.sensor is assigned only in this per-station branch; the group entry
					// is saved with just type, id and organization.
					sensor.sensor = s;
				}
				catch(Exception e)
				{
					Log.error("SmartZoneDemoBasestoreDataSource", e);
				}
			}

			sensor.save();

			// Keys are the names without orgID, while values carry orgID. This lets
			// getBlueToadSourceCreateMessage and getRules look sensors up by fixed names.
			sensor_name_to_id.put(s.name, s.id);
			source_name_to_id.put(s.name, s.id);
		}

	}

	/**
	 * Builds travel-time sources for three of the stored station sensors. It depends on
	 * storeBlueToadSensors having run, or each looked-up id is null.
	 */
	public MsgItsDataSources getBlueToadSourceCreateMessage(String orgID)
	{
		List<SensorSourceData> source_data = new ArrayList<>();

		String name1 = "BlueTOAD-FTE-29065";
		String sensorID1 = sensor_name_to_id.get(name1);
		source_data.add(new SensorSourceData(sensorID1, 5, 2, name1 + " Travel Time", sensorID1, 0));

		String name2 = "BlueTOAD-FTE-23484";
		String sensorID2 = sensor_name_to_id.get(name2);
		source_data.add(new SensorSourceData(sensorID2, 5, 2, name2 + " Travel Time", sensorID2, 0));

		String name3 = "BlueTOAD-FTE-56404";
		String sensorID3 = sensor_name_to_id.get(name3);
		source_data.add(new SensorSourceData(sensorID3, 5, 2, name3 + " Travel Time", sensorID3, 0));

		MsgItsDataSources msg = new MsgItsDataSources();
		msg.orgID = orgID;


		msg.createList = new ItsSource[source_data.size()];
		for(int i = 0; i < source_data.size(); i++)
		{
			SensorSourceData data = source_data.get(i);

			ItsSource s = new ItsSource();
			s.readingType = data.readingType;
			s.sensorType = data.sensorType;
			s.name = data.name;
			// For example, sensor id "X" with reading type 5 gives source id "X::5"; a missing
			// sensor gives "null::5".
			s.id = data.sensorID+"::"+data.readingType;

			msg.createList[i] = s;
		}

		return msg;
	}

	//////////////////////////////////////////////////////////////////// This is for the jobsite and the scenarios demo.

	public MsgJobsiteList.JobsiteMsg createJobsite(String orgID)
	{
		// Loads a stored template jobsite by fixed organization and jobsite ids and copies its
		// equipment lists and description into a new revision-0 jobsite.
		JobsiteMsg base = JobsiteMessageDBContainer.getJobsite("5c12d452e3274056f3ce16df","admin:1544738446303");

		JobsiteMsg msg = new JobsiteMsg();
		// The id comes from the current time, so two calls in the same millisecond would produce
		// the same jobsite id.
		msg.jobsiteID = "demo:" + System.currentTimeMillis();

		msg.revision = 0;
		msg.title = "SmartZone Demo Jobsite";

		// These are reference assignments, so the new message and the template refer to the same
		// sensor, board, RST and camera objects.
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
	 * Appended to on each getScenarioCreateMessages call and never cleared, so a second call
	 * returns fourteen messages including the first seven again.
	 */
	public ArrayList<DemoScenarioData> scenarios = new ArrayList<>();

	/**
	 * Makes seven scenarios, each copying its rules from a stored template scenario via getRules.
	 * getRules rewrites source and target ids to this organization's, so the slot array and maps
	 * must already be filled.
	 */
	public MsgScenarioList.ScenarioMsg[] getScenarioCreateMessages(String orgID)
	{
		DemoScenarioData scenario1 =  new DemoScenarioData("SmartZone Demo 1");
		scenario1.rules = scenario1.getRules("admin:1550008216368");

		DemoScenarioData scenario2 =  new DemoScenarioData("SmartZone Demo 2");
		scenario2.rules = scenario2.getRules("admin:1549394347889");

		DemoScenarioData scenario3 =  new DemoScenarioData("SmartZone Demo 3");
		scenario3.rules = scenario3.getRules("admin:1549401587679");
		
		DemoScenarioData scenario4 =  new DemoScenarioData("SmartZone Demo 4 - Average Speed (public IP sidefire)");
		scenario4.rules = scenario4.getRules("admin:1553547710294");
		
		DemoScenarioData scenario5 =  new DemoScenarioData("SmartZone Demo 5 - Vehicle Count");
		scenario5.rules = scenario5.getRules("admin:1553548683468");
		
		DemoScenarioData scenario6 =  new DemoScenarioData("SmartZone Demo 6 - Vehicle Gap");
		scenario6.rules = scenario6.getRules("admin:1553548955815");
		
		DemoScenarioData scenario7 =  new DemoScenarioData("SmartZone Demo 7 - BlueTooth Travel Time");
		scenario7.rules = scenario7.getRules("admin:1553551755193");

		scenarios.add(scenario1);
		scenarios.add(scenario2);
		scenarios.add(scenario3);
		scenarios.add(scenario4);
		scenarios.add(scenario5);
		scenarios.add(scenario6);
		scenarios.add(scenario7);

		MsgScenarioList.ScenarioMsg[] msgs = new MsgScenarioList.ScenarioMsg[scenarios.size()];
		for (int i=0; i < scenarios.size(); i++)
		{
			DemoScenarioData sd = scenarios.get(i);

			MsgScenarioList.ScenarioMsg msg = new MsgScenarioList.ScenarioMsg();
			// Adding i keeps ids distinct within one call; for example, a clock reading of 1000
			// gives "demo:1000" through "demo:1006".
			msg.scenarioID = "demo:" + (System.currentTimeMillis() + i); //needs to be unique
			// This matches the title set by createJobsite, linking each scenario to that jobsite
			// by title.
			msg.jobsiteTitle = "SmartZone Demo Jobsite";
			msg.currentPrecedence  = 0;
			msg.revision = 0;
			msg.title = sd.title;
			msg.active = true;
			msg.rules = sd.rules;

			msgs[i] = msg;
		}
		return msgs;
	}

	/**
	 * Non-static, so getRules reads the enclosing instance's sensorIDs and name maps directly.
	 */
	private class DemoScenarioData
	{
		String title;
		ScenarioRule[] rules;
		
		public DemoScenarioData(String title)
		{
			this.title = title;
		}
		
		/**
		 * Loads the template scenario's rules and edits them in place. Each condition's sourceID
		 * is chosen by the first matching name token, and every action's target is looked up by
		 * target name. The edited array is returned.
		 */
		public ScenarioRule[] getRules(String scenarioID)
		{
			ScenarioMsg s = ScenarioMessageDBContainer.getScenario("5c12d452e3274056f3ce16df", scenarioID);
			ScenarioRule[] rules = s.rules;
			
			for (ScenarioRule rule: rules)
			{
				for (ScenarioCondition sc : rule.sources)
				{
					//WaveTronix
					if(sc.source.name.contains("10.1.1.2000")) {
						// The four public-IP tokens map to slots 12–15, the same slots
						// getPublicIPSensorCreateMessage wrote.
						sc.source.sourceID = sensorIDs[12];
					}
					// HoustonRadar
					else if (sc.source.name.contains("10.1.1.2001")) {
						sc.source.sourceID = sensorIDs[13];
					}
					// Houston Radar doppler
					else if (sc.source.name.contains("10.1.1.2002")) {
						sc.source.sourceID = sensorIDs[14];
					}
					// Decataur
					else if (sc.source.name.contains("10.1.1.2003")) {
						sc.source.sourceID = sensorIDs[15];
					}
					// BlueTOAD
					else if(sc.source.name.contains("BlueTOAD-FTE-29065")) {
						Log.info(LOG_ID, "setting the source ID to " + sensorIDs[33]);
						// Slot 33 is 17 + 16, the seventeenth entry of storeBlueToadSensors' id
						// list; slots 17 and 43 are entries 0 and 26.
						sc.source.sourceID = sensorIDs[33];
					}
					else if(sc.source.name.contains("BlueTOAD-FTE-23484")) {
						Log.info(LOG_ID, "setting the source ID to " +    sensorIDs[17]);
						sc.source.sourceID =sensorIDs[17];
					}
					else if(sc.source.name.contains("BlueTOAD-FTE-56404")) {
						Log.info(LOG_ID, "setting the source ID to " +  sensorIDs[43] );
						sc.source.sourceID =sensorIDs[43];
					}
					//everything else
					else {
						// Any other source resolves through source_name_to_id, giving null when no
						// earlier method registered that name.
						sc.source.sourceID = source_name_to_id.get(sc.source.name);
					}
				}
				for(ScenarioAction ac : rule.actions)
				{
						// An action whose targetName was never put into sensor_name_to_id gets a
						// null target.
						ac.target = sensor_name_to_id.get(ac.targetName);
				}
			}
			return rules;
		}
	}

	/**
	 * Copies every Sequence in a fixed template library into the organization's library. Each
	 * loaded object gets a new ObjectId and the organization's library id, then the whole list is
	 * saved in one call.
	 */
	public void createLibraryMessages(Organization org)
	{
		List<Sequence> seq = SolarNetServer.getMorphiaDS().find(Sequence.class).filter("libraryID", new ObjectId("5c12d452e3274056f3ce16dc")).asList();

		for (int i = 0; i < seq.size(); i++)
		{
			seq.get(i).mongoID = new ObjectId();
			seq.get(i).libraryID = org.library.id;
		}

		SolarNetServer.getMorphiaDS().save(seq);
		Log.info(LOG_ID, "Added " + seq.size() + " messages to the " + org.name + " organization library.");
	}


	/**
	 * Slots 0–19 hold board ids from createSensors, 12–15 are then replaced by public-IP sensor
	 * ids, 16 holds the travel-time group id, and 17–48 hold station ids. Unfilled slots stay
	 * null.
	 */
	String[] sensorIDs = new String[49]; // ids of the demo sensors, indexed by demo position

	/**
	 * Returns sixteen simulators covering slots 0–15 once each. Five sidefire units use slots 1,
	 * 3, 6, 9 and 11 with 3, 2, 4, 2 and 2 lanes. Seven doppler units use the remaining board
	 * slots 0–10, and four more cover the public-IP slots 12–15. orgName is not used.
	 */
	public SmartZoneDemoRadarUnit[] getRadarSimulators(String orgName)
	{
		SmartZoneDemoRadarUnit[] sims = new SmartZoneDemoRadarUnit[16];

		ArrayList<TransientSidefireRadarReading.Lane> lanes = new ArrayList<>();


		// Each sidefire unit is given its own new list, so lane objects are never shared between
		// units.
		lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, (double) 40, 2500.0, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(2, 27, 25, 60, (double) 40, 3000.0, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(3, 29, 24, 60, (double) 40, 2000.0, 8, 40, 12, 0));

		// 0 = sidefire radar, 1 = doppler radar
		sims[0] = new SmartZoneDemoRadarUnit(0, sensorIDs[1], lanes);

		lanes = new ArrayList<>();
		lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, (double) 40, 2500.0, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, (double) 40, 2500.0, 8, 40, 12, 0));

		sims[1] = new SmartZoneDemoRadarUnit(0, sensorIDs[3], lanes);

		lanes = new ArrayList<>();
		lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, (double) 40, 2500.0, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, (double) 40, 2500.0, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(3, 25, 23, 60, (double) 40, 2500.0, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(4, 25, 23, 60, (double) 40, 2500.0, 8, 40, 12, 0));

		sims[2] = new SmartZoneDemoRadarUnit(0, sensorIDs[6], lanes);

		lanes = new ArrayList<>();
		lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, (double) 40, 2500.0, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, (double) 40, 2500.0, 8, 40, 12, 0));

		sims[3] = new SmartZoneDemoRadarUnit(0, sensorIDs[9], lanes);

		lanes = new ArrayList<>();
		lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, (double) 40, 2500.0, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, (double) 40, 2500.0, 8, 40, 12, 0));

		sims[4] = new SmartZoneDemoRadarUnit(0, sensorIDs[11], lanes);

		// Doppler units take four numbers instead of a lane list, all using the same values.
		sims[5] = new SmartZoneDemoRadarUnit(1, sensorIDs[0], 20, 15, 25, 40);
		sims[6] = new SmartZoneDemoRadarUnit(1, sensorIDs[2], 20, 15, 25, 40);
		sims[7] = new SmartZoneDemoRadarUnit(1, sensorIDs[4], 20, 15, 25, 40);
		sims[8] = new SmartZoneDemoRadarUnit(1, sensorIDs[5], 20, 15, 25, 40);
		sims[9] = new SmartZoneDemoRadarUnit(1, sensorIDs[7], 20, 15, 25, 40);
		sims[10] = new SmartZoneDemoRadarUnit(1, sensorIDs[8], 20, 15, 25, 40);
		sims[11] = new SmartZoneDemoRadarUnit(1, sensorIDs[10], 20, 15, 25, 40);

		// Wavetronix SmartSensor HD sidefire
		lanes = new ArrayList<>();
		lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, (double) 40, 2500.0, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, (double) 40, 2500.0, 8, 40, 12, 0));

		// These four use slots 12–15, so they read the public-IP ids only if
		// getPublicIPSensorCreateMessage ran before this method.
		sims[12] = new SmartZoneDemoRadarUnit(0, sensorIDs[12], lanes);

		// Houston Radar sidefire SpeedLanePro
		lanes = new ArrayList<>();
		lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, (double) 40, 2500.0, 8, 40, 12, 0));
		lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, (double) 40, 2500.0, 8, 40, 12, 0));

		sims[13] = new SmartZoneDemoRadarUnit(0, sensorIDs[13], lanes);

		sims[14] = new SmartZoneDemoRadarUnit(1, sensorIDs[14], 20, 15, 25, 40); // Houston Radar doppler
		sims[15] = new SmartZoneDemoRadarUnit(1, sensorIDs[15], 20, 15, 25, 40); // Decataur doppler



		return sims;
	}


	/**
	 * Holds one data source row; the public-IP and travel-time builders read sensorID for the
	 * source id and ignore id.
	 */
	public class SensorSourceData
	{
		String sensorID;
		int readingType;
		int sensorType;
		String name;
		String id;
		int lane;

		public SensorSourceData( String sensorID, int readingType, int sensorType, String name, String id, int lane)
		{
			this.sensorID = sensorID;
			this.readingType = readingType;
			this.sensorType = sensorType;
			this.name = name;
			this.id = id;
			this.lane = lane;
		}
	}

	/**
	 * Holds one public-IP sensor row; the constructor never sets id, and the builder uses ip as
	 * the sensor id instead.
	 */
	public class PublicIpSensorData
	{
		public String id;
		public int type;
		public String name;
		public String make;
		public String model;
		public String ip;
		public String port;
		public String description;

		public PublicIpSensorData(int type, String name, String make, String model, String ip, String port, String desc)
		{
			this.type = type;
			this.name = name;
			this.make = make;
			this.model = model;
			this.ip = ip;
			this.port = port;
			this.description = desc;
		}
	}


	/**
	 * Holds one travel-time sensor row; an empty groupID marks a per-station sensor in
	 * storeBlueToadSensors.
	 */
	public class BlueToadSensorData
	{
		public String id;
		public int type;
		public String name;
		public String groupID;
		public String username;
		public String password;
		public String description;

		public BlueToadSensorData(int type, String id, String name , String groupID, String username, String password, String desc)
		{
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
