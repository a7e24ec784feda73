package com.seltanex.trafficservice.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.stubs.RoutingStandIn;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The HERE and TomTom route clients against the routing stand-in on loopback (reached through
 * traffic_service_endpoint_*.txt): one route request each, checking that distance, travel times
 * and speeds are read and converted (meters to miles, seconds to mph).
 */
public class TrafficRouteClientsTest
{
	private static final String[] FILES = { "traffic_service_endpoint_here.txt", "traffic_service_endpoint_tomtom.txt", "traffic_service_api_key_here.txt" };

	private HttpServer standIn;
	private final byte[][] saved = new byte[FILES.length][];

	@Before
	public void setUp() throws Exception
	{
		for (int i = 0; i < FILES.length; i++) {
			File f = new File(FILES[i]);
			saved[i] = f.exists() ? Files.readAllBytes(f.toPath()) : null;
		}
		standIn = RoutingStandIn.start(0);
		int port = standIn.getAddress().getPort();
		write(FILES[0], "http://127.0.0.1:" + port + "/routing/7.2");
		write(FILES[1], "http://127.0.0.1:" + port);
		write(FILES[2], "test-key");
	}

	@After
	public void tearDown() throws Exception
	{
		standIn.stop(0);
		for (int i = 0; i < FILES.length; i++) {
			File f = new File(FILES[i]);
			if (saved[i] != null)
				Files.write(f.toPath(), saved[i]);
			else
				f.delete();
		}
	}

	private static void write(String name, String text) throws Exception
	{
		Files.write(new File(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static TrafficServiceSensorPayload route(TrafficServiceClient client) throws Exception
	{
		TrafficServiceSensorPayload request = new TrafficServiceSensorPayload();
		request.startPosition = new TrafficServiceSensorPayload.TSSPGeoPosition(52.50931, 13.42936);
		request.endPosition = new TrafficServiceSensorPayload.TSSPGeoPosition(52.50274, 13.43872);
		AtomicReference<Object> result = new AtomicReference<>();
		client.setupRouteClient(result::set, request);
		assertEquals(200, (int) client.call());
		assertTrue(result.get() instanceof MsgTrafficServiceSensor);
		return ((MsgTrafficServiceSensor) result.get()).servicePayload;
	}

	private static void checkRoute(TrafficServiceSensorPayload p)
	{
		double meters = 968.0; // great-circle distance of the two points, about 0.968 km
		assertEquals(meters / 1609.344, p.responseData.distance, 0.01);
		assertEquals(30.0, p.responseData.baseAverageSpeed, 0.5);   // free flow in the stand-in
		assertEquals(24.0, p.responseData.averageSpeed, 0.5);       // 25% slower with traffic
		assertEquals(p.responseData.baseTravelTime * 1.25, p.responseData.travelTime, 0.5);
		assertTrue(p.responseData.polyline.size() >= 2);
	}

	@Test
	public void hereRouteIsReadAndConverted() throws Exception
	{
		checkRoute(route(new TrafficAwareRouteHereServiceClient()));
	}

	@Test
	public void tomtomRouteIsReadAndConverted() throws Exception
	{
		checkRoute(route(new TrafficAwareRouteTomtomServiceClient()));
	}
}
