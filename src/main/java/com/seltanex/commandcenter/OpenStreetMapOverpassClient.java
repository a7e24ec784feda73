/*
 * Runs one Overpass API query as a Callable. call sends a GET request with the URL-encoded query
 * in the data parameter, reads the JSON body with Gson into OverpassResponse and passes it to the
 * listener. If reading or parsing fails, it logs the exception and the error body, reports through
 * setOverpassError and still returns the HTTP status. makeQueryString builds a query for ways
 * within 90 meters of a point plus their nodes, the element mix parseOverpassResponse expects.
 */
package com.seltanex.commandcenter;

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


public class OpenStreetMapOverpassClient implements Callable<Integer>
{
	private static String LOG_ID="OverpassClient";
	private static boolean isDebug = false;
	
	/**
	 * Milliseconds: 20 s for reading and 3 s for connecting.
	 */
	private static int READ_TIMEOUT = 20000;
	private static int CONNECT_TIMEOUT = 3000;
	
	private static String DEFAULT_OVERPASS_QUERY_ENDPOINT = "http://overpass.mapservice.example/cgi-bin/interpreter";
	private static String USER_AGENT_STRING = "SmartZone/1.0 Example Vendor, Inc. contact@vendor.example";
	
	
	private String endpoint;
	private String queryString;
	
	private OverpassResponseListener listener;
	
	
	/**
	 * Exceptions raised before the body is read, such as a malformed URL, leave call without
	 * invoking either method.
	 */
	public interface OverpassResponseListener
	{
		public void setOverpassResponse(OverpassResponse response);
		public void setOverpassError(Exception e);
	}
	
	
	
	
	
	public class OverpassElement
	{
		public String type;
		public long id;
		public double lat;
		public double lon;
		public Map<String, String> tags; //give name, source, maxspeed, oneway, ref, highway, lanes(sometimes), is_sidepath(sometimes), rp:gps(some times)
		public long[] nodes;
	}
	
	
	public class OverpassResponse
	{
		public String version;
		public String generator;
		public Object osm3s = new Object() {
			public String timestamp_osm_base;
			public String copyright;
		};
		public OverpassElement[] elements;
	}
	
	
	
	
	//some helper methods
	
	public static String makeQueryString(double latitude, double longitude)
	{
		// For 47.5, -122.3 this gives
		// "[out:json][timeout:25];(way(around:90,47.5,-122.3);>;);out;", where ">;" adds each
		// way's nodes.
		String query = new StringBuilder("[out:json][timeout:25];(way(around:90,")
		.append(latitude)
		.append(",")
		.append(longitude)
		.append(");>;);out;")
		.toString();
		
		return query;
	}
	
	
	
	
	
	public OpenStreetMapOverpassClient(OverpassResponseListener listener, String queryString)
	{
		this(listener, DEFAULT_OVERPASS_QUERY_ENDPOINT, queryString);
	}
	
	
	
	public OpenStreetMapOverpassClient(OverpassResponseListener listener, String endpoint, String queryString)
	{
		this.endpoint = endpoint;
		this.queryString = queryString;
		this.listener = listener;
	}
	
	
	
	@Override
	public Integer call() throws Exception
	{
		URL overpassConnector = new URL(endpoint + "?data=" + URLEncoder.encode(queryString, "utf-8"));
		
		long t1 = System.currentTimeMillis();
		
		if(isDebug)
		{
			String mes = "request " + endpoint + "?data=" + queryString;
			Log.info(LOG_ID, mes);
		}
		
		HttpURLConnection overpassConnection = (HttpURLConnection)overpassConnector.openConnection();
		
		//assign timeout
		overpassConnection.setReadTimeout(READ_TIMEOUT);
		overpassConnection.setConnectTimeout(CONNECT_TIMEOUT);
		
		//set informative user-agent
		overpassConnection.setRequestProperty("User-Agent", USER_AGENT_STRING);
		
		OverpassResponse responseData = null;
		
		// getInputStream throws for 4xx and 5xx statuses, so the catch handles HTTP errors as well
		// as JSON failures.
		try(InputStreamReader isr = new InputStreamReader(overpassConnection.getInputStream(), StandardCharsets.UTF_8))
		{
			responseData = new Gson().fromJson(isr, OverpassResponse.class);
		}
		catch(Exception e)
		{
			Log.error(LOG_ID, "query api error\n", e);
			
			try(InputStream is = overpassConnection.getErrorStream())
			{
				Log.error(LOG_ID, "error stream\n" + inputStreamToString(is));
			}
			catch(Exception e2)
			{
				Log.error(LOG_ID, "no error stream available\n", e);
			}
			
			listener.setOverpassError(e);
			return overpassConnection.getResponseCode();
		}
		
		// In debug mode the response is parsed a second time only to log each road; the listener
		// still gets the unparsed response.
		if(isDebug)
		{
			String mes = "response " + (System.currentTimeMillis()-t1) + "ms";
			
			for(OpenStreetMapHelper.OsmRoad r : OpenStreetMapHelper.parseOverpassResponse(responseData))
			{
				mes += "\n    " + r.label + " " + r.speedLimit + " " + r.id;
			}
			
			Log.info(LOG_ID, mes);
		}
		
		listener.setOverpassResponse(responseData);
		
		return overpassConnection.getResponseCode();
	}
	
	
	
	
	/**
	 * Reads until read returns 0 or less and decodes with the platform charset; a read error is
	 * logged and whatever was read so far is returned.
	 */
	private String inputStreamToString(InputStream is)
	{
		byte[] buff = new byte[8192];
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int l;
		
		try
		{
			while((l = is.read(buff, 0, buff.length)) > 0)
				baos.write(buff, 0, l);
		}
		catch(Exception e)
		{
			Log.error(LOG_ID, "error reading input stream " + e);
		}
		
		return baos.toString();
	}
}
