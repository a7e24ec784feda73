/*
 * Fetches OpenStreetMap data from an Overpass API endpoint and hands it to a listener rather than
 * returning it. The static builders produce Overpass QL strings, and the constructor stores the
 * listener, endpoint and query. call() then sends one HTTP GET and binds the JSON body to
 * OverpassResponse. It passes that to setOverpassResponse, or a read failure to setOverpassError,
 * and returns the HTTP status code.
 */
package com.seltanex.streetmatch;

import com.google.gson.Gson;
import com.seltanex.info.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

public class OpenStreetMapOverpassClient implements Callable<Integer> {
	
	private static String				LOG_ID						= "OpenStreetMapOverpassClient";

	private static boolean isDebug = false;
	
	/**
	 * Timeouts are in milliseconds, as HttpURLConnection expects: up to 20 s waiting for data and
	 * 3 s to connect.
	 */
	private static int READ_TIMEOUT = 20000;
	private static int CONNECT_TIMEOUT = 3000;
	
	private static String DEFAULT_OVERPASS_QUERY_ENDPOINT = "http://overpass.mapquery.example/cgi-bin/interpreter";

	private static String USER_AGENT_STRING = "SmartZone/1.0 Example Vendor contact@vendor.example";

	/**
	 * Mirrors one entry of the Overpass JSON elements array.
	 * OpenStreetMapHelper.parseOverpassResponse reads lat and lon from "node" entries, and nodes
	 * and tags from "way" entries.
	 */
	public class OverpassElement {
		public String type;
		public long id;

		// if type = way
		public long[] nodes;

		// optional fields below
		public double lat;
		public double lon;

		public Map<String,String> tags;
	}

	public class OverpassResponse {
		public String version;
		public String generator;

		public Object osm3s = new Object() { public String timestamp_osm_base; public String copyright; };

		public OverpassElement elements[];
	}


	/**
	 * The ">;" step adds the ways' nodes to the result, which parseOverpassResponse needs to fill
	 * each road's points.
	 */
	public static String makeQueryString(double latitude, double longitude) {
		// ways within 90 meters of the point, along with their nodes
		return "[out:json][timeout:25];(way(around:90," + latitude + "," + longitude + ");>;);out;";
	}
	public static String makeQueryStringToFindState(double latitude, double longitude) {
		return "[out:json][timeout:25];(is_in(" + latitude + "," + longitude + ");>;);out;";	// is_in() returns the areas containing the point
	}

	private String						endpoint;

	private OverpassResponseListener	listener;

	public interface OverpassResponseListener {
		public void setOverpassResponse(OverpassResponse response);

		public void setOverpassError(Exception e);
	}
	
        private String queryString;

	public OpenStreetMapOverpassClient(OverpassResponseListener listener, String queryString) {
		this(listener, DEFAULT_OVERPASS_QUERY_ENDPOINT, queryString);
	}

	public OpenStreetMapOverpassClient(OverpassResponseListener listener, String endpoint, String queryString) {
		this.endpoint = endpoint;
		this.queryString = queryString;
		this.listener = listener;
	}

	@Override
	public Integer call() throws Exception
	{
		// The query is URL-encoded as UTF-8 into a single data parameter of a GET request.
		URL overpassConnector = new URL(endpoint + "?data=" + URLEncoder.encode(queryString, "utf-8"));

		long t1 = System.currentTimeMillis();

		if(isDebug) {
			String mes = "Overpass request " + endpoint + "?data=" + queryString;
			Log.info(LOG_ID, mes);
		}

		HttpURLConnection overpassConnection = (HttpURLConnection) overpassConnector.openConnection();

		overpassConnection.setReadTimeout(READ_TIMEOUT);
		overpassConnection.setConnectTimeout(CONNECT_TIMEOUT);
		overpassConnection.setRequestProperty("User-Agent", USER_AGENT_STRING);
		OverpassResponse responseData = null;

		try(InputStreamReader isr = new InputStreamReader(overpassConnection.getInputStream(), StandardCharsets.UTF_8))
		{
			Gson gson = new Gson();
			// The body is read into a generic Gson tree first, then re-serialized and bound to
			// OverpassResponse.
			Object tempObject = gson.fromJson(isr, Object.class);
			responseData = gson.fromJson(gson.toJson(tempObject), OverpassResponse.class);
		}
		catch(Exception e) {
			Log.error(LOG_ID, "query api error for " + overpassConnection + "\n", e);
                	try { 
			                InputStream is = overpassConnection.getErrorStream();
						try 
						{ 
						Log.error(LOG_ID, "error stream\n" + inputStreamToString(is));
						 
							}
						finally  { if(is != null) is.close(); }
					}
					catch(Exception e3) { 
						Log.error(LOG_ID, "no error stream available\n", e); 
					}
			
			// The listener learns of the failure here, and the method still returns the HTTP
			// status code instead of throwing the read exception.
			listener.setOverpassError(e);
			return overpassConnection.getResponseCode();
		}
		
		// The logged time covers the request and the JSON binding. The roads are parsed again only
		// to build this log line.
		if(isDebug) {
			String mes = "response " + (System.currentTimeMillis() - t1) + "ms";
			for(OpenStreetMapHelper.OsmRoad r : OpenStreetMapHelper.parseOverpassResponse(responseData)) {
				mes += "\n    " + r.label + " " + r.speedLimit + " " + r.id;
			}
			Log.info(LOG_ID, mes);
		}
		
		listener.setOverpassResponse(responseData);
		
		return overpassConnection.getResponseCode();
	}
	
	/**
	 * Reads in 8 KB chunks until read returns no more bytes. A read failure, including a null
	 * stream, is logged, and whatever was buffered is returned, decoded with the platform default
	 * charset.
	 */
	private String inputStreamToString(InputStream is)  {
        byte[] buff = new byte[8 * 1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	  try  {
        int l = 0;
        while((l = is.read(buff, 0, buff.length)) > 0)
            baos.write(buff, 0, l);
        } catch (Exception e) {
            Log.error(LOG_ID, "error reading input stream " + e);
            
        }
        return baos.toString();
    }
	
}
