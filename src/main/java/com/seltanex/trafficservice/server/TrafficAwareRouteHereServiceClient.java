/*
 * Queries a routing web service for a car route between two positions, turns its JSON reply into a
 * polyline plus distance, travel times and average speeds, and passes the filled request, wrapped
 * in a MsgTrafficServiceSensor, to a CompletionListener. setupRouteClient must run before call():
 * it stores the listener and request and builds the endpoint and query string that makeRequest
 * reads. When call() fails, the exception object itself goes to the listener and is then rethrown.
 * A static initializer registers the class with TrafficServiceClientFactory when the class is
 * initialized, and main appends one CSV line per query to a file.
 */
package com.seltanex.trafficservice.server;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.trafficservice.TrafficServiceClientInfo;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.util.FileUtils;
import com.seltanex.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 
 * Implementation of TrafficServiceClient, which sends routes to Here's services and passes the results to a CompletionListener.
 */
public class TrafficAwareRouteHereServiceClient implements TrafficServiceClient {
	private static String LOG_ID = "TrafficAwareRouteHereServiceClient";
	/**
	 * When true, the request URL with the key masked, the whole parsed response and a summary are
	 * logged.
	 */
	private static boolean isDebug = true;
	
	/**
	 * Both timeouts are in milliseconds, as HttpURLConnection expects: 20 s to read, 3 s to
	 * connect.
	 */
	private static int READ_TIMEOUT = 20000;
	private static int CONNECT_TIMEOUT = 3000;

	/**
	 * One shared instance for the class; getClientInfo hands out this same object, so any change
	 * to its public fields is seen by every caller.
	 */
	private static final TrafficServiceClientInfo classClientInfo;

	static {
		classClientInfo = new TrafficServiceClientInfo();
		
		classClientInfo.providerId = "HTAR";  // unique ID of this particular traffic service provider
		
		classClientInfo.logoFileName = "here_logo.png";
		classClientInfo.logoUrlName = null;

		classClientInfo.description = "HERE Traffic Aware Route Service";
		
		/* 
		 * provide the UI code with the ability to configure this service
		 */
		classClientInfo.uiProviderClass = "com.seltanex.commandcenter.TrafficAwareRouteServiceProvider";
		
		// Registration runs once, during static initialization of this class.
		TrafficServiceClientFactory.register(TrafficAwareRouteHereServiceClient.class, classClientInfo);
	}
	
	@Override
	public TrafficServiceClientInfo getClientInfo() {
		return classClientInfo;
	}
	
	// for Here route servcice v7.2
	private static double METERS_TO_MILES = 0.000621371;
	
	private static String DEFAULT_ROUTE_ENDPOINT = "https://route.ls.hereapi.com/routing/7.2";
	private static String USER_AGENT_STRING = "SmartZone/1.0 Acme Signs, inc. traffic@vendor.example";
	private static String ROUTE_OPERATION = "calculateroute.json";
	
	
	/**
	 * The routing service's address: the first line of traffic_service_endpoint_here.txt when that
	 * file exists (e.g. a stand-in on 127.0.0.1), otherwise DEFAULT_ROUTE_ENDPOINT.
	 */
	static String getRouteEndpoint() {
		// Relative path, resolved against the process working directory.
		File f = new File("traffic_service_endpoint_here.txt");
		if (f.exists()) {
			try {
				// The whole file content, trimmed of surrounding whitespace, becomes the endpoint;
				// an empty or whitespace-only file falls back to the default.
				String e = FileUtils.slurp(f).trim();
				if (!e.isEmpty())
					return e;
			} catch (IOException ioe) {
				// A read failure is only logged, and the default endpoint is used.
				Log.error(LOG_ID, "error reading the traffic service endpoint", ioe);
			}
		}
		return DEFAULT_ROUTE_ENDPOINT;
	}

	/**
	 * These three fields are set by setupRouteClient and read by makeRequest, so an instance
	 * serves one request at a time.
	 */
	private String endpoint;
	private String queryString;
	private CompletionListener completionListener;
	
	// the request being served
	TrafficServiceSensorPayload requestMessage;

	@Override
	public void setupRouteClient(CompletionListener completionListener, TrafficServiceSensorPayload requestMessage) {

		// Resolved on every setup, so a changed endpoint file takes effect on the next request.
		endpoint = getRouteEndpoint() + "/" + ROUTE_OPERATION;
		
		this.completionListener = completionListener;
		this.requestMessage = requestMessage;
		
		
		StringBuilder sb = new StringBuilder();

		String enc = "utf-8";
		
		// If the key file can't be read, the error is logged and the query has no apiKey
		// parameter, starting instead with "&waypoint0=".
		try {
			sb.append("apiKey=" +  FileUtils.slurp("traffic_service_api_key_here.txt").trim());
		}
		catch(IOException ioe) {
			Log.error(LOG_ID, "error reading the traffic service API key", ioe);
		}
		
		// Coordinates are written with Double's default text form, e.g. 40.5 and -73.25 give
		// "geo!40.5,-73.25"; a null startPosition or endPosition throws NullPointerException here.
		sb.append("&waypoint0=geo!" + requestMessage.startPosition.getLatitude() + "," + requestMessage.startPosition.getLongitude());
		sb.append("&waypoint1=geo!" + requestMessage.endPosition.getLatitude() + "," + requestMessage.endPosition.getLongitude());

		// shortest car route using live traffic
		sb.append("&mode=shortest;car;traffic:enabled");
		// Requests the route geometry that makeRequest later reads from response.route.0.shape.
		sb.append("&routeattributes=shape");
		
		queryString = sb.toString();
		
	}

	@Override
	public Integer call() throws Exception {
		try {
		// The result is the HTTP status code returned by makeRequest.
		return makeRequest();
		}
		catch(Exception e) {
			Log.error(LOG_ID, "traffic service error", e);
			// The listener gets the Exception itself instead of a message, so a listener must
			// check the type of what it receives.
			completionListener.operationCompleted(e);
			throw e;
		}
	}
	
	/**
	 * makes the request and calls the CompletionListener with the result
	 */
	private Integer makeRequest() throws Exception {

		URL connector = new URL(endpoint + "?" + queryString);

		long t1 = System.currentTimeMillis();

		if ( isDebug ) {
			// the API key is masked
			String mes = endpoint + "?" + queryString.replaceFirst("apiKey=[^&]*", "apiKey=***");
			Log.info(LOG_ID, "HERE request\n" + mes);
		}
		

		// openConnection does not contact the server; the GET is sent when getInputStream is
		// called below.
		HttpURLConnection connection  = (HttpURLConnection) connector.openConnection();
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setRequestProperty("User-Agent", USER_AGENT_STRING);
		
		/**
		 * the response
		 */
		Map<String,Object> responseData = null;
		
		// HttpURLConnection throws an IOException from getInputStream for error statuses, which
		// leads to the catch block that logs the error stream.
		try (InputStreamReader isr = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
			Gson gson = new Gson();
			
			// Parsed into a plain Map, in which Gson represents every JSON number as a Double; the
			// Double casts below rely on this.
			responseData = gson.fromJson(isr, Map.class);
		}
		catch(Exception e) {
			Log.error(LOG_ID, "query api\n", e);
			// log the error stream as well as the exception
			try (InputStream is = connection.getErrorStream()) {
				Log.error(LOG_ID, "error stream\n" + inputStreamToString(is));
			}
			catch(Exception ignored) {
				Log.error(LOG_ID, "no error stream available\n", e);
			}
			// The original exception is rethrown so call() can notify the listener.
			throw e;
		}
		
		if (isDebug) {
			String mes = "response " + (System.currentTimeMillis()-t1) + "ms";
			mes += "\ndata=" + responseData;
			Log.info("\n\n\n" + LOG_ID, mes + "\n\n");
		}
		
		List<TrafficServiceSensorPayload.TSSPGeoPosition> polyline = new ArrayList<>();
		
		TrafficServiceSensorPayload.ResponseData servicePayload = new TrafficServiceSensorPayload.ResponseData();
		
		// Reading time is the local clock when the reply is parsed, not a time taken from the
		// response.
		servicePayload.readingTimeMillis = new Date().getTime();
		

		/*
		 * the route shape is a list of "lat,lon" strings
		 */
		Object shape = JsonUtil.delveForPath(responseData, "response.route.0.shape");

		// Only the first route is used; each shape entry is a "lat,lon" string, e.g. "52.5,13.4"
		// gives latitude 52.5 and longitude 13.4.
		for (Object o : (List<Object>)shape) {
			
			String[] parts = ((String)o).split(",");

			Double lat = Double.parseDouble(parts[0]);
			Double lon = Double.parseDouble(parts[1]);

			servicePayload.polyline.add(new TrafficServiceSensorPayload.TSSPGeoPosition(lat, lon));
			
			
		}
		
		
		 /*
		  * SUMMARY used to get the speed
		  */

		Map<String, Object> summary = (Map<String, Object>)JsonUtil.delveForPath(responseData, "response.route.0.summary");
		
		// length is in meters
		Double distance = ((Double)JsonUtil.delveForPath(summary, "distance")) * METERS_TO_MILES;
		// trafficTime and baseTime are in seconds, matching the units documented on ResponseData.
		Double time = (Double)JsonUtil.delveForPath(summary, "trafficTime");
		// travel time without traffic
		Double baseTime = (Double)JsonUtil.delveForPath(summary, "baseTime");
		
		/*
		 * average speed along the route with traffic, in mph
		 */
		Double mph = (distance / time) * 3600.0;
		
		/*
		 * average speed along the route without traffic, in mph
		 */
		Double basemph = (distance / baseTime * 3600.0);
		
		
		if(isDebug) {
			Log.info("\n\n\n" + LOG_ID, "summary\n"
								+ "    length=" + distance + "\n"
								+ "    trafficTime=" + time + "\n"
								+ "    baseTime=" + baseTime + "\n"
								+ "    MPH=" + mph
								);
		}
		
		// Example: a distance of 16093.4 m gives about 10.0 miles; with trafficTime 900 s the
		// speed is 10/900*3600 = 40 mph, and with baseTime 600 s it is 60 mph. A time of zero
		// yields Infinity, not an exception.
		servicePayload.distance = distance;
		servicePayload.travelTime = time;
		servicePayload.baseTravelTime = baseTime;
		servicePayload.averageSpeed = mph;
		servicePayload.baseAverageSpeed = basemph;
		
		// The response is attached to the caller's own request object, which is then wrapped and
		// passed on.
		requestMessage.responseData = servicePayload;

		MsgTrafficServiceSensor controlMessage = new MsgTrafficServiceSensor();
		controlMessage.servicePayload = requestMessage;
		
		// On success the listener is called once, before the status code is read.
		completionListener.operationCompleted(controlMessage);

		return connection.getResponseCode();
	}

	/**
	 * Reads 8 KB chunks until read returns 0 or less and decodes with the platform default
	 * charset; errors, including a null stream, are logged and whatever was read so far is
	 * returned.
	 */
	private  String inputStreamToString(InputStream is) {
		byte[] buff = new byte[8192];
		int l;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			while ((l=is.read(buff, 0, buff.length))>0) {
				baos.write(buff, 0, l);
			}
		}
		catch(Exception e) {
			Log.error(LOG_ID, "error reading input stream " + e );
		}
		return baos.toString();

	}

	/**
	 * queries the route and appends a comma separated line to the file:
	 * name, timestamp(yyyy-MM-dd HH:mm), distance, baseTravelTime, travelTime, averageSpeed
	 */
	private void callService(String name, double startLat, double startLon, double endLat, double endLon, String fileName) {
		System.out.println("calling route service for '" + name + "' ("+ startLat + ", " + startLon + ") -> (" + endLat + ", " + endLon + ")");
		
		// Only the two positions are set; the remaining request fields stay null or false.
		TrafficServiceSensorPayload request = new TrafficServiceSensorPayload();

		request.startPosition = new TrafficServiceSensorPayload.TSSPGeoPosition(startLat, startLon);
		request.endPosition = new TrafficServiceSensorPayload.TSSPGeoPosition(endLat, endLon);
			

		
		setupRouteClient( new CompletionListener() {
			
			@Override
			public void operationCompleted(Object o) {
				SolarNetControlMessage message = (SolarNetControlMessage)o;
				// FileWriter's true flag opens the file in append mode, so each completion adds
				// one line.
				try (PrintWriter csvout = new PrintWriter(new FileWriter(new File(fileName), true))) {
					// The date uses the default time zone; Locale.ROOT keeps '.' as the decimal
					// separator, e.g. distance 10.0 prints as "10.0000" and a travel time of 600
					// as "600.00".
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					TrafficServiceSensorPayload tsm = ((MsgTrafficServiceSensor) message ).servicePayload;
						 
					// "name, timestamp, distance, baseTravelTime, travelTime, averageSpeed"
					csvout.printf(Locale.ROOT, "%s,%s,%4.4f,%6.2f,%6.2f,%6.2f\n", name, sdf.format(new Date()),
							tsm.responseData.distance,
							tsm.responseData.baseTravelTime,
							tsm.responseData.travelTime,
							tsm.responseData.averageSpeed); 
				}
				catch(IOException ioe) {
					System.err.println("IO Error saving result " + ioe );
				}
				
				
				System.out.println("saved to csv " + message);
			}
		}, request);
		
		try {
			// Errors already passed to the listener are caught here and printed, so main still
			// ends normally.
			call();
		}
		catch(Exception e) {
			System.err.println("error calling the service " + e);
		}

	}
	
	/**
	 * Expects six arguments: name, start latitude, start longitude, end latitude, end longitude
	 * and the CSV file name; a missing or unparsable one prints the usage text and rethrows.
	 */
	public static void main(String[] args) {

		String name;
		double startLat;
		double startLon;
		double endLat;
		double endLon;
		String fileName;
		
		try {
			name = args[0];
			startLat = Double.parseDouble(args[1]);
			startLon = Double.parseDouble(args[2]);
			endLat = Double.parseDouble(args[3]);
			endLon = Double.parseDouble(args[4]);
			fileName = args[5];
		}
		catch(Exception e) {
			System.err.println("usage name startLat startLon endLat endLog fileName");
			throw e;
		}
		
		TrafficAwareRouteHereServiceClient me = new TrafficAwareRouteHereServiceClient();
		me.callService(name, startLat, startLon, endLat, endLon, fileName);

	}
	
	
}
