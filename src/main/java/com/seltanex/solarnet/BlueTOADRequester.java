/*
 * Polls a remote traffic service once a minute for travel-time readings and stores them as sensors
 * and readings. For each distinct BlueTOAD group among the type-2 sensors, it logs in over HTTP
 * and fetches a device XML feed and then a pair XML feed, parsing each with a SAX handler. The
 * device handler writes timezone, latitude and longitude into outer fields. getPairFeed forwards
 * those fields into the pair handler through processingInstruction calls before parsing, so the
 * device feed must be read first. Each finished Pair element creates or updates a sensor record,
 * and saves the reading when a matching source exists.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.its.PhysicalSensor;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.util.Utilities;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs as its own thread. The constructor only prepares the parser and handlers, and polling
 * starts when start() invokes run().
 */
public class BlueTOADRequester extends Thread {

	private static final String LOG_ID = "BlueTOADRequester";

	/**
	 * Polling continues while this is true. Setting it false ends the loop after the current
	 * sleep, because it is read only at the top of each pass.
	 */
	volatile boolean running = true;
	
	// Set to true to stop it from saving database values.
	public static boolean testing_feed_retrieval = false;

	private final boolean debug = false;

	private final String LOG_IN_URL = "https://bluetoad.trafficcast.com/user/login";
	private final String DEVICE_INFO_URL = "https://bluetoad.trafficcast.com/xml/bt_devices";
	private final String PAIR_INFO_URL = "https://bluetoad.trafficcast.com/xml/bt_pairs/live";
	private final String TRAVEL_DATA_URL = "https://bluetoad.trafficcast.com/xml/traveldata";

	/**
	 * One parser, built in the constructor, is reused for every device and pair parse.
	 */
	SAXParser saxParser;

	DefaultHandler device_information_handler;
	DefaultHandler pair_information_handler;

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * These three fields hold the last device feed's values and outlive a single group, so a pair
	 * feed is given whatever the most recent device parse left here.
	 */
	String timezone_value = "";
	String latitude_value;
	String longitude_value;

	/**
	 * If parser setup throws, the error is only logged and the handlers stay unassigned.
	 */
	public BlueTOADRequester() {
		Log.info(LOG_ID, "Starting up the BlueTOAD requester");
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The feeds come from a remote server; never resolve external entities or DTDs.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			saxParser = factory.newSAXParser();
			defineDeviceFeedHandler();
			definePairFeedHandler();
		}
		catch (Exception e) {
			Log.error(LOG_ID, e);
		}

		// In test mode the constructor itself performs one pair fetch, and store() then prints
		// readings instead of saving them.
		if (testing_feed_retrieval) {
			String user = "USERNAME";
			String password = "PASSWORD";
			getPairFeed(user, password, "TESTGROUP", "");
		}

	}

	@Override
	public void run() {
		while (running) {
			try {

				// Skips a pass while a fetch is still marked in progress, so the loop does not
				// queue behind doFetch's lock.
				if (!fetching)
					doFetch();

			}
			catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
			}
			finally {
				// The sleep sits in finally so that even a failed pass waits 60000 ms, one minute,
				// before retrying.
				Utilities.sleep(60000);
			}
		}
	}

	boolean fetching = false;

	/**
	 * Each sensor whose name begins with "BlueTOAD-group-" contributes one group, and the set
	 * ensures each groupID is fetched only once per pass. For example, three sensors with groupID
	 * "A", "A" and "B" produce two device fetches and two pair fetches.
	 */
	public synchronized void doFetch() {
		fetching = true;
		try {
		HashSet<String> groupIDs = new HashSet<String>();
		SmartzoneSensor[] sensors = SmartzoneSensor.getSensors(2);
		for (SmartzoneSensor sensor : sensors) {
			try {
				if (sensor.sensor != null && sensor.sensor.name.startsWith("BlueTOAD-group-") && !groupIDs.contains(sensor.sensor.groupID)) {
					groupIDs.add(sensor.sensor.groupID);
					// The device fetch runs before the pair fetch because the pair feed is given
					// the timezone and position that the device parse just stored.
					getDeviceFeed(sensor.sensor.accessUsername, sensor.sensor.accessPassword, sensor.sensor.groupID, sensor.organizationID);
					getPairFeed(sensor.sensor.accessUsername, sensor.sensor.accessPassword, sensor.sensor.groupID, sensor.organizationID);
				}
			}
			catch (Exception | Error ex) {
				// A failure for one group is logged, and the loop moves on to the remaining
				// groups.
				Log.error(LOG_ID, ex);
			}
		}
		}
		finally {
			// Cleared in a finally block so a failed sensor query or failing group cannot leave
			// this flag set.
			fetching = false;
		}
	}

	private void getDeviceFeed(String user, String password, String groupID, String organizationID) {		
		// The login and feed requests share this client, so the session the login returns is sent
		// along with the feed request. The try-with-resources closes the client after one group.
		try (CloseableHttpClient httpclient = HttpClientBuilder.create().build()) {

			// get the login page
			HttpGet httpget = new HttpGet(LOG_IN_URL);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			// The body is consumed so the connection is released before the next request on the
			// same client.
			EntityUtils.consume(entity);

			// log in
			HttpPost httpost = new HttpPost(LOG_IN_URL);
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("name", user));
			nvps.add(new BasicNameValuePair("pass", password));
			nvps.add(new BasicNameValuePair("op", "Log in"));
			nvps.add(new BasicNameValuePair("form_id", "user_login"));
			// Posts the credentials as a UTF-8 URL-encoded login form.
			httpost.setEntity(new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));

			response = httpclient.execute(httpost);
			entity = response.getEntity();
			EntityUtils.consume(entity);

			// Get the device XML feed.	
			HttpGet xml = new HttpGet(DEVICE_INFO_URL+"/"+groupID);
			ResponseHandler<String> xml_handler = new BasicResponseHandler();

			// BasicResponseHandler returns the body as a string, and it throws for error statuses,
			// which the catch below prints.
			String xml_response = httpclient.execute(xml, xml_handler);

			device_information_handler.processingInstruction("organizationID", organizationID);

			// An empty body is not parsed, so the fields from the previous device parse stay
			// unchanged.
			if (!xml_response.isEmpty())
				saxParser.parse(new InputSource(new StringReader(xml_response)), device_information_handler);
		}
		catch (Exception e) {
			// Errors are printed and not rethrown, so doFetch goes on to the pair feed and the
			// remaining groups.
			e.printStackTrace();
		}
	}

	private void getPairFeed(String user, String password, String groupID, String organizationID) {
		try (CloseableHttpClient httpclient = HttpClientBuilder.create().build()) {

			// get the login page
			HttpGet httpget = new HttpGet(LOG_IN_URL);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			EntityUtils.consume(entity);

			// log in
			HttpPost httpost = new HttpPost(LOG_IN_URL);
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("name", user));
			nvps.add(new BasicNameValuePair("pass", password));
			nvps.add(new BasicNameValuePair("op", "Log in"));
			nvps.add(new BasicNameValuePair("form_id", "user_login"));
			httpost.setEntity(new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));

			response = httpclient.execute(httpost);
			entity = response.getEntity();
			EntityUtils.consume(entity);

			// Get the pair XML feed.	
			String feed_url;
			// A group ID beginning with "temp" fetches the ungrouped live feed. The handler is
			// told the temporary ID so that, on reading the Pairs element, it can rename the
			// stored group sensor to the real group name.
			if (groupID.startsWith("temp")) {
				feed_url = PAIR_INFO_URL;
				pair_information_handler.processingInstruction("updateStoredGroupID", groupID);
			}
			else {
				feed_url = PAIR_INFO_URL+"/"+groupID;
			}
			HttpGet xml = new HttpGet(feed_url);

			ResponseHandler<String> xml_handler = new BasicResponseHandler();
			String xml_response = httpclient.execute(xml, xml_handler);

			// These calls pass values directly to the handler rather than through the XML. The
			// handler parses latitude and longitude with Double.parseDouble.
			pair_information_handler.processingInstruction("organizationID", organizationID);
			pair_information_handler.processingInstruction("timezone_value", timezone_value);
			pair_information_handler.processingInstruction("latitude_value", latitude_value);
			pair_information_handler.processingInstruction("longitude_value", longitude_value);

			if (!xml_response.isEmpty())
				saxParser.parse(new InputSource(new StringReader(xml_response)), pair_information_handler);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void defineDeviceFeedHandler() {
		device_information_handler = new DefaultHandler() {

			// Reads the Timezone, Latitude and Longitude elements of the device feed.

			boolean timezone = false;
			boolean latitude = false;
			boolean longitude = false;

			// Each flag marks that the parser is inside that element, so characters() knows which
			// field the text belongs to.
			public void startElement(String uri, 
					String localName, String qName, Attributes attributes)
							throws SAXException {
				try {
					if(qName.equals("Timezone")) {
						timezone = true;
					}
					if (qName.equals("Latitude")) {
						latitude = true;
					}
					if (qName.equals("Longitude")) {
						longitude = true;
					}
				}
				catch (Exception e) {
					Log.error(LOG_ID, "Issue starting element %s", qName);
				}
			}

			public void endElement(String uri, 
					String localName, String qName) throws SAXException {
				try {
					if(qName.equals("Timezone")) {
						timezone = false;
					}

					if (qName.equals("Latitude")) {
						latitude = false;
					}

					if (qName.equals("Longitude")) {
						longitude = false;
					}							
				}
				catch (Exception e) {
					Log.error(LOG_ID, "Issue ending element %s", qName);
				}
			}

			// Only the first true flag is used, in the order timezone, latitude, longitude. The
			// text is stored raw as strings in the outer fields.
			public void characters(char ch[], 
					int start, int length) throws SAXException {
				try {
					if(timezone) {								
						timezone_value = new String(ch, start, length);
					}
					else if (latitude) {
						try {
							latitude_value = new String(ch, start, length);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					else if (longitude) {
						try {
							longitude_value = new String(ch, start, length);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				catch (Exception e) {
					Log.error(LOG_ID, "Issue processing characters: " + new String(ch));
				}
			}
		};
	}


	private void definePairFeedHandler() {
		pair_information_handler = new DefaultHandler() {

			// Reads each Pair element of the pair feed into a travel time reading and stores it when the Pair ends.

			String organizationID;
			String groupID;
			// An empty value means no stored group sensor is renamed.
			String updateStoredGroupID = "";

			// This field shadows the outer timezone_value of the same name. It receives the outer
			// value only through processingInstruction.
			String timezone_value = "";

			double latitude_value;
			double longitude_value;

			TransientTravelTimeReading ttr;

			boolean isMPH = false;

			boolean date = false;
			boolean pairID = false;
			boolean name = false;
			boolean fromDeviceID = false;
			boolean toDeviceID = false;
			boolean deviceID = false;
			boolean distance = false;
			boolean direction = false;
			boolean speedLimit = false;
			boolean roadClass = false;
			boolean method = false;
			boolean status = false;
			boolean lastMatchTime = false;
			boolean speedKPH = false;
			boolean histSpeedKPH = false;
			boolean travelTime = false;

			int from_device_id_value;
			int to_device_id_value;

			String name_value;

			// Names that do not match any of these branches are ignored.
			@Override
			public void processingInstruction(String name, String value) {
				if (name.equals("organizationID")) {
					organizationID = value;
				}
				else if (name.equals("updateStoredGroupID")) {
					updateStoredGroupID = value;
				}
				else if (name.equals("timezone_value")) {
					timezone_value = value;
				}
				else if (name.equals("latitude_value")) {
					latitude_value = Double.parseDouble(value);
				}
				else if (name.equals("longitude_value")) {
					longitude_value = Double.parseDouble(value);
				}
			}


			public void startElement(String uri, 
					String localName, String qName, Attributes attributes)
							throws SAXException {
				try {

					if (qName.equals("AsOf")) {
						date = true;
					}

					// Reads the units attribute, where "mi" selects the conversion from miles to
					// kilometres for speeds. The groupName attribute becomes the group ID used in
					// pair IDs.
					if(qName.equals("Pairs")) {
						isMPH = attributes.getValue("units").equals("mi");
						groupID = attributes.getValue("groupName");
						if (!updateStoredGroupID.isEmpty()) {
							updateStoredGroupSensor(updateStoredGroupID, groupID);
						}
					}
					// A new reading is started for each Pair, and store() saves it when the Pair
					// element closes.
					if (qName.equals("Pair")) {
						ttr = new TransientTravelTimeReading();
					}

					if (qName.equals("PairID")) {
						pairID = true;
					}

					if (qName.equals("Name")) {
						name = true;
					}

					if (qName.equals("FromDevice")) {
						fromDeviceID = true;
					}

					if (qName.equals("ToDevice")) {
						toDeviceID = true;
					}

					// DeviceID appears inside both FromDevice and ToDevice. characters() pairs
					// this flag with the outer one to tell which device ID is being read.
					if (qName.equals("DeviceID")) {
						deviceID = true;
					}

					if (qName.equals("Distance")) {
						distance = true;
					}

					if (qName.equals("Direction")) {
						direction = true;
					}

					if (qName.equals("SpeedLimit")) {
						speedLimit = true;
					}

					if (qName.equals("RoadClass")) {
						roadClass = true;
					}

					if (qName.equals("Method")) {
						method = true;
					}
												
					if (qName.equals("Status")) {
						status = true;
					}

					if (qName.equals("LastMatch")) {
						lastMatchTime = true;
					}
					
					if (qName.equals("Speed")) {
						speedKPH = true;
					}
					
					if (qName.equals("HistSpeed")) {
						histSpeedKPH = true;
					}
					
					if (qName.equals("TravelTime")) {
						travelTime = true;
					}
				}
				catch (Exception e) {
					Log.error(LOG_ID, "Issue starting element %s", qName);
				}
			}

			public void endElement(String uri, 
					String localName, String qName) throws SAXException {
				try {

					if (qName.equals("AsOf")) {
						date = false;
					}
					
					// store() runs at the Pair end tag, after all child elements have filled the
					// reading.
					if (qName.equals("Pair")) {
						store();
					}

					if (qName.equals("PairID")) {
						pairID = false;
					}

					if (qName.equals("Name")) {
						name = false;
					}

					if (qName.equals("FromDevice")) {
						fromDeviceID = false;
					}

					if (qName.equals("ToDevice")) {
						toDeviceID = false;
					}

					if (qName.equals("DeviceID")) {
						deviceID = false;
					}

					if (qName.equals("Distance")) {
						distance = false;
					}

					if (qName.equals("Direction")) {
						direction = false;
					}

					if (qName.equals("SpeedLimit")) {
						speedLimit = false;
					}

					if (qName.equals("RoadClass")) {
						roadClass = false;
					}

					if (qName.equals("Method")) {
						method = false;
					}
						
					if (qName.equals("Status")) {
						status = false;
					}

					if (qName.equals("LastMatch")) {
						lastMatchTime = false;
					}

					if (qName.equals("Speed")) {
						speedKPH = false;
					}
					
					if (qName.equals("HistSpeed")) {
						histSpeedKPH = false;
					}
					
					if (qName.equals("TravelTime")) {
						travelTime = false;
					}
				}
				catch (Exception e) {
					Log.error(LOG_ID, "Issue ending element %s", qName);
					e.printStackTrace();
				}
			}

			public void characters(char ch[], 
					int start, int length) throws SAXException {
				try {
					if (date) {
					}
					if (pairID) {
						// The numeric ID is parsed so that leading zeros are dropped. For example,
						// group "G1" with PairID text "0042" becomes "BlueTOAD-G1-42".
						ttr.pairID = "BlueTOAD-" + groupID + "-" + Integer.parseInt(new String(ch, start, length));
					}
					if (name) {
						name_value = new String(ch, start, length);
					}
					if (fromDeviceID && deviceID) {
						from_device_id_value = Integer.parseInt(new String(ch, start, length));								
					}
					if (toDeviceID && deviceID) {
						to_device_id_value = Integer.parseInt(new String(ch, start, length));
					}
					if (distance) {
					}
					if (direction) {
					}
					if (speedLimit) {
					}
					if (roadClass) {
					}
					if (method) {
					}
					if (status) {
					}
					// A LastMatch text ending in an offset such as "-05:00" has those six
					// characters removed before parsing.
					if (lastMatchTime) {
						// The last six characters hold the UTC offset; the feed's timezone is used instead.
						ttr.date = getDateMs(new String(ch, start, length-6), localDateFormat, timezone_value);

					}
					if (speedKPH) {
						// Speeds in miles are converted and truncated. For example, 50 mph becomes
						// 1.60934 × 50 = 80.467, which is stored as 80.
						int value = Integer.parseInt(new String(ch, start, length));
						if (isMPH) {
							value = (int) (1.60934 * value);
						}
						ttr.speedKPH = value;
					}
					if (histSpeedKPH) {
						try {
							double value = Double.parseDouble(new String(ch, start, length));
							if (isMPH) {
								value = (int) (1.60934 * value);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (travelTime) {
						// The feed gives whole seconds. For example, 125 s becomes 125/60 =
						// 2.0833, then ×100 = 208.33, rounded to 208 and divided by 100 to give
						// 2.08 minutes.
						double seconds = Integer.parseInt(new String(ch, start, length));
						ttr.travelTime = Math.round(seconds/60 * 100.0)/100.0; // store in minutes rounded to the hundredths place
					}
				}

				catch (Exception e) {
					Log.error("BlueTOADRequester while processing characters.", e);
				}
			}

			// The sensor record is created or updated for every Pair. The reading itself is saved
			// only when some type-2 sensor has a source whose name contains this pair ID.
			private void store() {
				if (testing_feed_retrieval) {
					System.out.println("Would save " + ttr.toString());
				}
				else {
					storeOrUpdateSensor(organizationID, ttr.pairID, name_value, latitude_value, longitude_value, from_device_id_value, to_device_id_value);

					// If there is a source that this reading is meant to be saved for then save it.
	        boolean shouldSave = false;
	        // The sensors are queried again for every Pair, so a sensor created by the call above
	        // is included in this check.
	        SmartzoneSensor[] sensors = SmartzoneSensor.getSensors(2);
	        for (SmartzoneSensor sensor : sensors) {
	        	if (sensor.source != null && sensor.source.name.contains(""+ttr.pairID)) {
	        		shouldSave = true;
	        	}

	        }
	        if (shouldSave) {
	        	ttr.save();
	        }
				}
			}
		};
	}
	
	/**
	 * The format's time zone is set before parsing, so the local time text is read in the feed's
	 * zone. TimeZone.getTimeZone falls back to GMT for an empty or unknown ID. A parse failure
	 * returns 0.
	 */
	private long getDateMs(String date, SimpleDateFormat format, String timezone_value) {
		try {
			format.setTimeZone(TimeZone.getTimeZone(timezone_value));
			Date d = format.parse(date);
			return d.getTime();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Finds every type-2 sensor still named with the temporary group ID, and saves it with the
	 * real group name and ID. Later passes of doFetch then request the group-specific feed.
	 */
	private void updateStoredGroupSensor(String tempGroupID, String groupID) {
		for (SmartzoneSensor sensor : SmartzoneSensor.getSensors(2)) {
			if (sensor.sensor != null && sensor.sensor.name.equals("BlueTOAD-group-" + tempGroupID)) {
				sensor.sensor.name = "BlueTOAD-group-" + groupID;
				sensor.sensor.groupID = groupID;
				sensor.save();
			}
		}
	}

	/**
	 * A match on the sensor's id updates position, description and device IDs in place, then
	 * returns. Otherwise a new sensor is built with one source named after the pair ID plus "
	 * Travel Time". Any failure is logged under a combined log ID.
	 */
	public void storeOrUpdateSensor(String organizationID, String blueToadID, String name, double lat, double lon, int fromDevice, int toDevice) {		
		try {	
			// Check to see if a SmartzoneSensor has already been made.
			for (SmartzoneSensor sensor : SmartzoneSensor.getSensors(2)) {
				if (sensor.sensor != null && sensor.sensor.id.equals(blueToadID)) {
					sensor.sensor.latitude = lat;
					sensor.sensor.longitude = lon;
					sensor.sensor.description = name;
					sensor.sensor.fromDeviceID = fromDevice;
					sensor.sensor.toDeviceID = toDevice;
					sensor.save();
					return;
				}
			}
			
			Log.info(LOG_ID, "Storing a new BlueTOAD sensor for: %s", blueToadID);

			// The new record uses type 2, the same value every lookup in this class passes to
			// getSensors, so later passes find and update it.
			SmartzoneSensor sensor = new PhysicalSensor();
			sensor.type = 2;
			sensor.id = blueToadID;
			sensor.organizationID = organizationID;
			MsgItsDataSources.ItsSensor pairSensor = new MsgItsDataSources.ItsSensor(); 
			pairSensor.id = blueToadID;
			pairSensor.name = blueToadID;
			pairSensor.type = 2;
			pairSensor.sourcesProvided = new ArrayList<MsgItsDataSources.ItsSource>();
			MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
			s.readingType = 5;
			s.sensorType = 2;
			s.name = blueToadID+" Travel Time";
			s.id = blueToadID;
			pairSensor.sourcesProvided.add(s);
			sensor.sensor = pairSensor;
			// A new sensor is saved through the server's datastore, while existing sensors are
			// saved with their own save() method.
			SolarNetServer.getSmartzoneMorphiaDS().save(sensor);	
		}
		catch (Exception e) {
			Log.error(LOG_ID + "storeDataSource", e);
		}			
	}

	/**
	 * Turns on test mode before construction, so the constructor's single pair fetch prints
	 * readings instead of storing them, and no polling thread is started.
	 */
	public static void main(String args[]) {
		testing_feed_retrieval = true;
		new BlueTOADRequester();
	}

}
