/*
 * Queries a route service over HTTPS for a start and end position and turns the JSON reply into a
 * traffic sensor payload. Loading the class registers it with TrafficServiceClientFactory under
 * provider id TTAR. A caller first passes a request and a listener to setupRouteClient, which
 * builds the URL and keeps both. It then runs call, which fetches and parses the route, fills the
 * request's responseData, and hands either the result message or the failure to the listener. The
 * main method drives one query from the command line and appends the result to a CSV file.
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrafficAwareRouteTomtomServiceClient implements TrafficServiceClient {
    private static String LOG_ID = TrafficAwareRouteTomtomServiceClient.class.getSimpleName();
    /**
     * When true, the request, raw response, polyline points and route summary are logged at info
     * level.
     */
    private static boolean isDebug = true;

    // in milliseconds
    private static int READ_TIMEOUT = 20000;
    private static int CONNECT_TIMEOUT = 3000;


    /**
     * One descriptor shared by all instances of this class, filled once in the static block and
     * returned by getClientInfo.
     */
    private static final TrafficServiceClientInfo classClientInfo;
    // the service returns meters but the payload is in miles
    private static double METERS_TO_MILES=0.000621371;

    /**
     * The four %7.5f slots take start latitude, start longitude, end latitude and end longitude,
     * in that order.
     */
    private final static String REQUEST_PROTOTYPE = "https://api.tomtom.com/routing/1/calculateRoute/%7.5f,%7.5f:%7.5f,%7.5f/json?instructionsType=text&language=en-US&vehicleHeading=90&sectionType=traffic&report=effectiveSettings&routeType=shortest&traffic=true&avoid=unpavedRoads&travelMode=car&vehicleMaxSpeed=120&vehicleCommercial=false&vehicleEngineType=combustion&key=YOUR_TOMTOM_API_KEY\n";

    private static String USER_AGENT_STRING = "SmartZone/1.0";

    static {
	// Runs once when the class is initialized. The descriptor must be filled before register is
	// called, because register keys the entry by providerId.
	classClientInfo = new TrafficServiceClientInfo();
	classClientInfo.providerId = "TTAR";
	classClientInfo.logoFileName="tt_logo.png";
	classClientInfo.logoUrlName=null;
	classClientInfo.description="TOMTOM Traffic Aware Route Service";
	classClientInfo.uiProviderClass="com.seltanex.commandcenter.TrafficAwareRouteServiceProvider";

	TrafficServiceClientFactory.register(TrafficAwareRouteTomtomServiceClient.class, classClientInfo);
	// Appended during class initialization, so every request this class sends carries the longer
	// User-Agent value.
	USER_AGENT_STRING += " Example Vendor, inc. contact@vendor.example";
    }

    @Override
    public TrafficServiceClientInfo getClientInfo() {
	return classClientInfo;
    }

    /**
     * Set by setupRouteClient and read by call. Each instance holds one pending request, and a
     * second setup replaces it.
     */
    private CompletionListener completionListener;
    private String requestString;
    TrafficServiceSensorPayload requestMessage;

    /**
     * REQUEST_PROTOTYPE, with its "https://api.tomtom.com" part replaced by the first line of
     * traffic_service_endpoint_tomtom.txt when that file exists (e.g. a stand-in on 127.0.0.1).
     */
    static String getRequestPrototype() {
	// Resolved against the process working directory and read again on every call, so the endpoint
	// can change between requests.
	File f = new File("traffic_service_endpoint_tomtom.txt");
	if (f.exists()) {
	    try {
		// The whole file content is trimmed, so a trailing newline is dropped. Only the
		// scheme-and-host prefix is swapped, keeping the path and query. A blank file or a read
		// error falls back to REQUEST_PROTOTYPE.
		String e = FileUtils.slurp(f).trim();
		if (!e.isEmpty())
		    return REQUEST_PROTOTYPE.replace("https://api.tomtom.com", e);
	    }
	    catch (IOException ioe) {
		Log.error(LOG_ID, "error reading the traffic service endpoint", ioe);
	    }
	}
	return REQUEST_PROTOTYPE;
    }

    @Override
    public void setupRouteClient(CompletionListener completionListener, TrafficServiceSensorPayload requestMessage) {
	// Locale.ROOT keeps a dot as the decimal separator. Under a locale that uses commas, 52.50931
	// would become 52,50931, which would clash with the commas separating each coordinate pair.
	requestString = String.format(Locale.ROOT, getRequestPrototype(), 
				      requestMessage.startPosition.getLatitude(),
				      requestMessage.startPosition.getLongitude(),
				      requestMessage.endPosition.getLatitude(),
				      requestMessage.endPosition.getLongitude());
	
	// The regex masks everything after key= up to the next & or whitespace, so the key value is
	// not printed.
	System.out.println("\n\n\nTOMTOM request="+requestString.replaceAll("key=[^&\\s]*", "key=***") +"\n\n");
	System.out.flush();

	this.completionListener = completionListener;
	this.requestMessage = requestMessage;
    }

    @Override
    public Integer call() throws Exception {
	// On failure, the exception is logged, passed to the listener as the Exception object, and
	// rethrown, so both the listener and whoever runs this Callable see it. On success the
	// listener was already notified inside makeRequest.
	try {
	    return makeRequest();
	}
	catch (Exception e) {
	    Log.error(LOG_ID, "traffic service error", e);
	    completionListener.operationCompleted(e);
	    throw e;
	}
    }

    /**
     * Must run after setupRouteClient, since it reads requestString, requestMessage and
     * completionListener. It returns the HTTP status code, which is only reached once the body has
     * been parsed and the listener notified.
     */
    private Integer makeRequest() throws Exception {
	URL connector = new URL(requestString);

	long t1 = System.currentTimeMillis();

	if (isDebug) {
	    Log.info(LOG_ID, "HERE request\n"+requestString.replaceAll("key=[^&\\s]*", "key=***"));
	}

	HttpURLConnection connection = (HttpURLConnection)connector.openConnection();

	// Connecting waits at most 3 s and each read at most 20 s. An expiry surfaces as an exception
	// from getInputStream or the parse and goes through the error branch below.
	connection.setReadTimeout(READ_TIMEOUT); /*milliseconds*/
	connection.setConnectTimeout(CONNECT_TIMEOUT); /*milliseconds*/
	connection.setRequestProperty("User-Agent", USER_AGENT_STRING);

	Map<String,Object> responseData = null;
	
	// getInputStream throws on HTTP error statuses, so a 4xx or 5xx reply lands in the catch,
	// where its error body is logged before rethrowing. Parsing into Map.class makes Gson turn
	// JSON numbers into Double, which the casts below rely on.
	try (InputStreamReader isr = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
	    responseData = (Map<String,Object>) new Gson().fromJson(isr, Map.class);

	} catch (Exception e) {
	    Log.error(LOG_ID, "query api\n", e);
	    // try-with-resources skips close when getErrorStream returns null. A failure while reading
	    // the error stream is only logged, so the exception rethrown is still the original e.
	    try(InputStream is = connection.getErrorStream()) {
		Log.error(LOG_ID, "error stream\n"+inputStreamToString(is));
	    }
	    catch (Exception nestedEx) {
		Log.error(LOG_ID, "no error stream available\n", e);
	    }
	    throw e;
	}
	
	if(isDebug) {
	    String mes = "response "+(System.currentTimeMillis()- t1)+"ms";	
	    mes += "\ndata="+responseData;
	    
	    Log.info("\n\n\n"+LOG_ID, mes+"\n\n");
	}

	TrafficServiceSensorPayload.ResponseData servicePayload = new TrafficServiceSensorPayload.ResponseData();
	// The stamp is taken after the reply is parsed, not when the request was sent.
	servicePayload.readingTimeMillis = new Date().getTime();

	// expected response shape:
	// {"routes":
	// 	[{"summary":
	// 	    {"lengthInMeters":...,
	// 		"travelTimeInSeconds":...,
	// 		"trafficDelayInSeconds":...}
	// 		,"legs":[{"points":[
	// 				    {"latitude":...,"longitude":...},

	List<Map<String,Object>> legs = (List<Map<String,Object>>)JsonUtil.delveForPath(responseData, "routes.0.legs");
		
	// Points from every leg are appended in order into one polyline. A missing legs list, a leg
	// without points, a null point, or a point lacking either coordinate is skipped rather than
	// causing a failure.
	if(legs != null) {
	    List<Map<String,Object>> points;
	    Map<String, Object> leg, point;
	    Double lat, lon;

	    for(int i = 0; i< legs.size(); ++i) {
		leg = legs.get(i);
		points = (List<Map<String,Object>>)leg.get("points");

		if(points != null)  {
		    for(int j=0; j<points.size(); j++) {
			point = points.get(j);
			if(point != null) {
			    lat = (Double)JsonUtil.delveForPath(point, "latitude");
			    lon = (Double)JsonUtil.delveForPath(point, "longitude");

			    if((lat !=null) && (lon != null)){
				servicePayload.polyline.add(new TrafficServiceSensorPayload.TSSPGeoPosition(lat.doubleValue(),lon.doubleValue()));
			    }
			}
		    }
		}
	    }
	}

	if(isDebug) {
	    Log.info(LOG_ID, "POINTS:\n"+servicePayload.polyline);
	}

	// Times are in seconds and distance is converted to miles, so speeds come out in miles per
	// hour. Example: 1609.344 m, 120 s travel time and 30 s delay give distance ≈1.0, baseTime 90,
	// mph ≈30 and basemph ≈40.
	Map summary = (Map<String,Object>)JsonUtil.delveForPath(responseData, "routes.0.summary");
	Double distance = (Double)JsonUtil.delveForPath(summary, "lengthInMeters") * METERS_TO_MILES;
	Double time = (Double)JsonUtil.delveForPath(summary, "travelTimeInSeconds");
	// Base time is the reported travel time minus the reported traffic delay.
	Double baseTime = time -(Double)JsonUtil.delveForPath(summary, "trafficDelayInSeconds");
	Double mph = distance/time * 3600;
	Double basemph = distance/baseTime* 3600;

	if(isDebug) {
	    Log.info("\n\n\n"+LOG_ID, "summary"
		     +"\n    length="+distance
		     +"\n    trafficTime="+time
		     +"\n    baseTime="+baseTime
		     +"\n    MPH="+mph);
	}

	servicePayload.distance = distance;
	servicePayload.travelTime = time;
	servicePayload.baseTravelTime = baseTime;
	servicePayload.averageSpeed = mph;
	servicePayload.baseAverageSpeed = basemph;

	// The result is stored on the caller's own request object, which is then wrapped in a
	// MsgTrafficServiceSensor and handed to the listener.
	requestMessage.responseData = servicePayload;

	MsgTrafficServiceSensor controlMessage = new MsgTrafficServiceSensor();
	controlMessage.servicePayload = requestMessage;
	completionListener.operationCompleted(controlMessage);

	// The response has already been read at this point, so this returns the status of that same
	// reply.
	return connection.getResponseCode();
    }

    /**
     * Copies the stream in 8 KB chunks until read reports end of stream. A read failure is logged
     * and whatever was read so far is returned. Bytes are decoded with the platform default
     * charset.
     */
    private String inputStreamToString(InputStream is) {
	byte[] buff = new byte[8192];
	int l = 0;
	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	try {
	    while ((l = is.read(buff, 0, buff.length)) > 0) {
		baos.write(buff, 0, l);
	    }
	}
	catch (Exception e) {
	    Log.error(LOG_ID, "error reading input stream "+e);
	}

	return baos.toString();
    }

    /**
     * Runs one query synchronously on the calling thread. The listener writes the CSV row, and
     * call is invoked directly rather than through an executor.
     */
    private void callService(String name, double startLat, double startLon, double endLat, double endLon, String fileName) {
	System.out.println("calling route service for '" + name + "' (" + startLat + ", " + startLon + ") -> (" + endLat + ", " + endLon + ")");
	TrafficServiceSensorPayload request = new TrafficServiceSensorPayload();

	request.startPosition = new TrafficServiceSensorPayload.TSSPGeoPosition(startLat, startLon);
	request.endPosition = new TrafficServiceSensorPayload.TSSPGeoPosition(endLat, endLon);
    
	setupRouteClient(new CompletionListener() {
		@Override
		public void operationCompleted(Object resultData) {
		    SolarNetControlMessage message = (SolarNetControlMessage) resultData;

		    // FileWriter is opened in append mode, so repeated runs add rows to the same file.
		    try (PrintWriter csvout = new PrintWriter(new FileWriter(new File(fileName), true))){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			TrafficServiceSensorPayload tsm = ((MsgTrafficServiceSensor)message).servicePayload;
	    
			// Row columns are dataset name, local time to the minute, distance in miles, base time
			// and traffic time in seconds, and average speed in mph.
			csvout.printf(Locale.ROOT, "%s,%s,%4.4f,%6.2f,%6.2f,%6.2f\n", 
				      name, sdf.format(new Date()), 
				      tsm.responseData.distance, tsm.responseData.baseTravelTime, tsm.responseData.travelTime, tsm.responseData.averageSpeed);
		    }
		    catch (IOException e) {
			System.err.println("IO Error saving result "+e);
		    }

		    System.out.println("saved to csv "+message);
		}
	    }, request);

	try {
	    call();
	}
	catch( Exception ee) {
	    System.err.println("error calling the service "+ee);
	}
    }

    public static void main(String args[]) {
	String name;
	double startLat;
	double startLon;
	double endLat;
	double endLon;
	String fileName;

	// With no arguments a built-in sample route is queried. Otherwise the first six arguments are
	// read by position, and any extra arguments are ignored.
	if (args.length == 0) {

	    // name is the dataset name
	    name = "tomtomtest";

	    // default sample route
	    startLat = 52.50931;
	    startLon = 13.42936;
	    endLat = 52.50274;
	    endLon = 13.43872;

	    fileName = "tomtomtest.csv";
	}
	else {
	    // A missing argument or an unparsable number prints the usage line and rethrows, which
	    // ends the program.
	    try {
		name = args[0];
		startLat = Double.parseDouble(args[1]);
		startLon = Double.parseDouble(args[2]);
		endLat = Double.parseDouble(args[3]);
		endLon = Double.parseDouble(args[4]);
		fileName = args[5];
	    }
	    catch (Exception e) {
		System.err.println("usage name startLat startLon endLat endLog fileName");
		throw e;
	    }
	}

	TrafficAwareRouteTomtomServiceClient me = new TrafficAwareRouteTomtomServiceClient();

	me.callService(name, startLat, startLon, endLat, endLon, fileName);
    }
}
