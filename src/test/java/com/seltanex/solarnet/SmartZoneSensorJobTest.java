package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SmartZone sensors: a sign registered as a unit the usual way ("host:port") and used as a radar
 * sensor sends its doppler readings as UDP datagrams to the server (22290), and the client reads
 * them back as the sensor's history; a virtual sensor made from its source is listed among the
 * data sources that scenarios are built from.
 */
public class SmartZoneSensorJobTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerFixture.start();
	}

	/** A message board at host:1 configured as a SmartZone radar sensor; its unit ID. */
	private static String radarSign(SolarNetTestClient root, String name, String host) throws Exception
	{
		MsgCreateUnit unit = new MsgCreateUnit();
		unit.assetType = 0;
		unit.name = name;
		unit.connectionType = "secure";
		unit.connectionAddress = host + ":1";
		unit.password = "unused";
		unit.active = true;
		root.send(unit);
		MsgResponse created = root.next(MsgResponse.class);
		assertTrue(created.reason, created.success);

		MsgItsDataSources.ItsSensor sensor = new MsgItsDataSources.ItsSensor();
		sensor.id = created.reason;
		sensor.type = MsgItsDataSources.ItsSensor.DOPPLER_RADAR;
		sensor.name = name;
		MsgItsDataSources configure = new MsgItsDataSources();
		configure.sensorCreateList = new MsgItsDataSources.ItsSensor[] { sensor };
		root.send(configure);
		root.next(MsgItsDataSources.class);
		return created.reason;
	}

	@Test
	public void radarDatagramsBecomeTheSignsSensorHistory() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			String unitID = radarSign(root, "Radar Sign", "127.0.0.1");

			// one lane: average 45, quartiles 40 and 50, 3 vehicles (variable-length integers)
			byte[] reading = { 45, 40, 50, 3 };
			try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
				s.send(new DatagramPacket(reading, reading.length, InetAddress.getByName("127.0.0.1"), 22290));
			}

			double[] values = {};
			long end = System.currentTimeMillis() + 20_000;
			while (values.length == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(500);
				MsgSensorHistory history = new MsgSensorHistory();
				history.query = true;
				history.sensorID = unitID;
				history.readingType = MsgItsDataSources.ItsSource.RADAR;
				history.lane = -1;
				history.startDate = System.currentTimeMillis() - 600_000;
				history.endDate = System.currentTimeMillis() + 60_000;
				root.send(history);
				values = root.next(MsgSensorHistory.class).values;
			}
			assertEquals("[45.0]", Arrays.toString(values));
		}
	}

	@Test
	public void virtualSensorIsOfferedAsADataSource() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			String unitID = radarSign(root, "Queue Sign", "127.0.0.2");

			MsgItsDataSources.ItsSource speed = new MsgItsDataSources.ItsSource();
			speed.id = unitID;
			speed.readingType = MsgItsDataSources.ItsSource.RADAR;
			speed.sensorType = MsgItsDataSources.ItsSensor.DOPPLER_RADAR;
			speed.name = "Queue Sign Average Speed";
			MsgItsDataSources.ItsSource average = new MsgItsDataSources.ItsSource();
			average.readingType = MsgItsDataSources.ItsSource.AVERAGE;
			average.name = "Work zone average";
			average.sourceIDs = new ArrayList<>(Arrays.asList(unitID));
			for (MsgItsDataSources.ItsSource s : new MsgItsDataSources.ItsSource[] { speed, average }) {
				MsgItsDataSources create = new MsgItsDataSources();
				create.createList = new MsgItsDataSources.ItsSource[] { s };
				root.send(create);
				root.next(MsgItsDataSources.class);
			}

			MsgItsDataSources query = new MsgItsDataSources();
			query.query = true;
			root.send(query);
			MsgItsDataSources.ItsSource listed = Arrays.stream(root.next(MsgItsDataSources.class).sources)
					.filter(s -> "Work zone average".equals(s.name)).findFirst().orElse(null);
			assertTrue("the virtual sensor is not listed", listed != null && listed.id != null && !listed.id.isEmpty());
			assertEquals(MsgItsDataSources.ItsSource.AVERAGE, listed.readingType);
			assertEquals(Arrays.asList(unitID), listed.sourceIDs);
		}
	}
}
