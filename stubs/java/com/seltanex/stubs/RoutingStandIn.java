package com.seltanex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the traffic-aware routing services the SmartZone traffic sensors use (HERE routing
 * 7.2 "calculateroute.json" and TomTom "routing/1/calculateRoute"), on the loopback interface.
 * It answers with a straight route between the two requested points: its length is the
 * great-circle distance, the free-flow time assumes 30 mph and the traffic time is 25% longer.
 *
 * Usage: java com.seltanex.stubs.RoutingStandIn [port]   (default 8089); then
 * traffic_service_endpoint_here.txt = http://127.0.0.1:PORT/routing/7.2 and
 * traffic_service_endpoint_tomtom.txt = http://127.0.0.1:PORT
 */
public class RoutingStandIn
{
	private static final double FREE_FLOW_METERS_PER_SECOND = 30 * 1609.344 / 3600.0;
	private static final double TRAFFIC_FACTOR = 1.25;

	public static HttpServer start(int port) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/routing/7.2/calculateroute.json", RoutingStandIn::here);
		server.createContext("/routing/1/calculateRoute/", RoutingStandIn::tomtom);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port);
		System.out.println("Routing stand-in listening on 127.0.0.1:" + port);
	}

	static double meters(double lat1, double lon1, double lat2, double lon2)
	{
		double r = 6371000.0;
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	private static void here(HttpExchange ex)
	{
		String q = ex.getRequestURI().getRawQuery();
		q = q == null ? "" : URLDecoder.decode(q, StandardCharsets.UTF_8);
		Matcher w0 = Pattern.compile("waypoint0=geo!([-0-9.]+),([-0-9.]+)").matcher(q);
		Matcher w1 = Pattern.compile("waypoint1=geo!([-0-9.]+),([-0-9.]+)").matcher(q);
		if (!w0.find() || !w1.find() || !q.contains("apiKey=")) {
			reply(ex, 400, "{\"error\":\"waypoint0, waypoint1 and apiKey are required\"}");
			return;
		}
		double la0 = Double.parseDouble(w0.group(1)), lo0 = Double.parseDouble(w0.group(2));
		double la1 = Double.parseDouble(w1.group(1)), lo1 = Double.parseDouble(w1.group(2));
		double m = meters(la0, lo0, la1, lo1);
		double base = m / FREE_FLOW_METERS_PER_SECOND;
		String body = String.format(Locale.US,
				"{\"response\":{\"route\":[{\"shape\":[\"%f,%f\",\"%f,%f\"],\"summary\":{\"distance\":%.1f,\"trafficTime\":%.1f,\"baseTime\":%.1f}}]}}",
				la0, lo0, la1, lo1, m, base * TRAFFIC_FACTOR, base);
		reply(ex, 200, body);
	}

	private static void tomtom(HttpExchange ex)
	{
		String path = ex.getRequestURI().getPath();
		Matcher p = Pattern.compile("calculateRoute/\\s*([-0-9.]+),\\s*([-0-9.]+):\\s*([-0-9.]+),\\s*([-0-9.]+)/json").matcher(URLDecoder.decode(path, StandardCharsets.UTF_8));
		if (!p.find()) {
			reply(ex, 400, "{\"error\":\"bad route\"}");
			return;
		}
		double la0 = Double.parseDouble(p.group(1)), lo0 = Double.parseDouble(p.group(2));
		double la1 = Double.parseDouble(p.group(3)), lo1 = Double.parseDouble(p.group(4));
		double m = meters(la0, lo0, la1, lo1);
		double base = m / FREE_FLOW_METERS_PER_SECOND;
		double travel = base * TRAFFIC_FACTOR;
		String body = String.format(Locale.US,
				"{\"routes\":[{\"summary\":{\"lengthInMeters\":%.1f,\"travelTimeInSeconds\":%.1f,\"trafficDelayInSeconds\":%.1f},"
				+ "\"legs\":[{\"points\":[{\"latitude\":%f,\"longitude\":%f},{\"latitude\":%f,\"longitude\":%f}]}]}]}",
				m, travel, travel - base, la0, lo0, la1, lo1);
		reply(ex, 200, body);
	}

	private static void reply(HttpExchange ex, int status, String body)
	{
		try {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(status, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		} catch (Exception ignore) {
		} finally {
			ex.close();
		}
	}
}
