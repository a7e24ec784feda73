package com.seltanex.commandcenter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltanex.info.Log;
import com.seltanex.smartzone.PolylineListener;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Asks an OpenStreetMap routing service (OSRM HTTP API) for the driving route between two
 * points and hands the route's polyline to the listener; failures go to
 * {@link PolylineListener#cancelWithError(Exception)}. It is submitted to a thread pool like
 * {@link OpenStreetMapOverpassClient}.
 * <p>
 * The service is a setting: system property {@code osm.route.url} (default
 * {@link #DEFAULT_ROUTE_ENDPOINT}).
 */
public class OpenStreetMapRouteClient implements Callable<Integer>
{
	private static final String LOG_ID = "OsmRouteClient";

	private static final int READ_TIMEOUT = 20000;
	private static final int CONNECT_TIMEOUT = 3000;

	public static final String DEFAULT_ROUTE_ENDPOINT = "http://router.mapservice.example/route/v1/driving";
	private static final String USER_AGENT_STRING = "SmartZone/1.0 Example Vendor, Inc. contact@vendor.example";

	private final PolylineListener listener;
	private final GeoPosition start;
	private final GeoPosition end;

	public OpenStreetMapRouteClient(PolylineListener listener, GeoPosition start, GeoPosition end)
	{
		this.listener = listener;
		this.start = start;
		this.end = end;
	}

	/** The request URL: OSRM takes longitude,latitude pairs separated by ';'. */
	String requestUrl()
	{
		String endpoint = System.getProperty("osm.route.url", DEFAULT_ROUTE_ENDPOINT);
		return String.format(Locale.ROOT, "%s/%.6f,%.6f;%.6f,%.6f?overview=full&geometries=geojson", endpoint,
		                     start.getLongitude(), start.getLatitude(), end.getLongitude(), end.getLatitude());
	}

	/** The polyline of the first route of an OSRM answer (GeoJSON coordinates are [lon, lat]). */
	static List<GeoPosition> parseRoute(JsonObject answer) throws Exception
	{
		String code = answer.has("code") ? answer.get("code").getAsString() : "";
		if (!"Ok".equals(code))
			throw new Exception("route service answered " + code);
		JsonArray routes = answer.getAsJsonArray("routes");
		if (routes == null || routes.size() == 0)
			throw new Exception("no route found");
		JsonArray coordinates = routes.get(0).getAsJsonObject().getAsJsonObject("geometry").getAsJsonArray("coordinates");
		List<GeoPosition> points = new ArrayList<>();
		for (JsonElement e : coordinates) {
			JsonArray c = e.getAsJsonArray();
			points.add(new GeoPosition(c.get(1).getAsDouble(), c.get(0).getAsDouble()));
		}
		return points;
	}

	@Override
	public Integer call()
	{
		if (listener == null)
			return 0;
		if (start == null || end == null) {
			listener.cancelWithError(new IllegalArgumentException("start and end of the route are needed"));
			return 0;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(requestUrl()).openConnection();
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setRequestProperty("User-Agent", USER_AGENT_STRING);
			JsonObject answer;
			try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				answer = JsonParser.parseReader(in).getAsJsonObject();
			}
			listener.setPolyline(parseRoute(answer));
			return connection.getResponseCode();
		} catch (Exception ex) {
			Log.error(LOG_ID, "route request failed", ex);
			listener.cancelWithError(ex);
			return -1;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
