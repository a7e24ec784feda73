package com.seltanex.solarnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.seltanex.commandcenter.SmartZoneSensorGroupDriver;
import com.seltanex.its.ArchivedSensorMetadata;
import com.seltanex.its.ExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecordsMonitoring;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgSensorArchive;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SmartZone sensors: a sign registered as a unit the usual way ("host:port") and used as a radar
 * sensor sends its doppler readings as UDP datagrams to the server (22290), and the client reads
 * them back as the sensor's history; a virtual sensor made from its source is listed among the
 * data sources that scenarios are built from; an "Average" group of two radars made in the SmartZone
 * client's dialog is tested as the average of their speeds by a scenario.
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
		return radarSignAt(root, name, host + ":1");
	}

	/** A message board at the connection address configured as a SmartZone radar sensor; its unit ID. */
	private static String radarSignAt(SolarNetTestClient root, String name, String address) throws Exception
	{
		MsgCreateUnit unit = new MsgCreateUnit();
		unit.assetType = 0;
		unit.name = name;
		unit.connectionType = "secure";
		unit.connectionAddress = address;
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

	/** One doppler reading (average speed, quartiles, count) sent from the sign's host. */
	private static void sendSpeed(String host, int speed) throws Exception
	{
		byte[] reading = { (byte) speed, (byte) (speed - 5), (byte) (speed + 5), 3 };
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(host))) {
			s.send(new DatagramPacket(reading, reading.length, InetAddress.getByName("127.0.0.1"), 22290));
		}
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
	public void radarDatagramsOfASignReachedThroughTheVpnBecomeItsHistory() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			String unitID = radarSignAt(root, "VPN Radar Sign", "vpn:127.0.0.5"); // no port: the default one
			sendSpeed("127.0.0.5", 35);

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
			assertEquals("[35.0]", Arrays.toString(values));
		}
	}

	@Test
	public void radarHistoryOfAnUnknownSensorIsEmpty() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			MsgSensorHistory history = new MsgSensorHistory();
			history.query = true;
			history.sensorID = "No Such Sensor";
			history.readingType = MsgItsDataSources.ItsSource.RADAR;
			history.lane = -1;
			history.startDate = System.currentTimeMillis() - 600_000;
			history.endDate = System.currentTimeMillis() + 60_000;
			root.send(history);
			assertEquals(0, root.next(MsgSensorHistory.class).values.length);
		}
	}

	/** An archive entry of the sensor for the file, as the archiver lists it. */
	private static ArchivedSensorMetadata archiveEntry(String sensorID, File file) throws Exception
	{
		ArchivedSensorMetadata md = new ArchivedSensorMetadata();
		md.sensorID = sensorID;
		md.sensorName = sensorID;
		md.compressedSize = (int) file.length();
		md.b2FileId = file.getName();
		md.b2URL = file.toURI().toString();
		return md;
	}

	@Test
	public void archiveFetchReturnsOnlyTheArchivesTheServerRecorded() throws Exception
	{
		// One archive of the sensor as the archiver records it (a file and its metadata document),
		// and an entry for a file of the same sensor that the server never archived.
		File archived = new File(ServerFixture.workDir, "archived-sensor-1.csv.gz");
		Files.write(archived.toPath(), new byte[] { 1, 2, 3, 4 });
		File other = new File(ServerFixture.workDir, "other-sensor-1.csv.gz");
		Files.write(other.toPath(), new byte[] { 5, 6, 7, 8 });
		ArchivedSensorMetadata recorded = archiveEntry("archived-sensor", archived);
		MongoCredential cred = MongoCredential.createCredential("smartzone", "SmartZoneTest", "smartzone-db-pw".toCharArray());
		try (MongoClient c = new MongoClient(new ServerAddress("127.0.0.1", ServerFixture.mongo.getLocalAddress().getPort()), cred, MongoClientOptions.builder().build())) {
			c.getDatabase("SmartZoneTest").getCollection("DBArchivedSensorMetadata").insertOne(new Document("orgID", "archive-org")
					.append("metadata", new Document("sensorID", recorded.sensorID).append("sensorName", recorded.sensorName)
							.append("compressedSize", recorded.compressedSize).append("b2FileId", recorded.b2FileId).append("b2URL", recorded.b2URL)));
		}

		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			MsgSensorArchive fetch = new MsgSensorArchive();
			fetch.fetchArchives = true;
			fetch.metadata = new ArrayList<>(Arrays.asList(recorded, archiveEntry("archived-sensor", other)));
			root.send(fetch);
			MsgSensorArchive answer = root.next(MsgSensorArchive.class);
			assertTrue(answer.archivesPresent);
			assertEquals(1, answer.compressedArchives.length);
			assertArrayEquals(new byte[] { 1, 2, 3, 4 }, answer.compressedArchives[0]);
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

	@Test
	public void averageGroupMadeInTheClientIsTestedAsTheAverage() throws Exception
	{
		assumeTrue("the client needs a display (run under xvfb-run)",
				!GraphicsEnvironment.isHeadless() && System.getenv("DISPLAY") != null);
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			for (String[] sign : new String[][] { { "North", "127.0.0.3" }, { "South", "127.0.0.4" } }) {
				MsgItsDataSources.ItsSource speed = new MsgItsDataSources.ItsSource();
				speed.id = radarSign(root, sign[0], sign[1]);
				speed.sensorType = MsgItsDataSources.ItsSensor.DOPPLER_RADAR;
				speed.name = sign[0] + " Average Speed";
				speed.lane = 0;
				MsgItsDataSources create = new MsgItsDataSources();
				create.createList = new MsgItsDataSources.ItsSource[] { speed };
				root.send(create);
				root.next(MsgItsDataSources.class);
			}

			File dir = Files.createTempDirectory("smartzone-client").toFile();
			new File(dir, "no_auto_upgrade").createNewFile();
			Files.copy(new File(ServerFixture.workDir, "solarnet_public_keys.jks").toPath(),
					new File(dir, "solarnet_public_keys.jks").toPath(), StandardCopyOption.REPLACE_EXISTING);
			Process client = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), SmartZoneSensorGroupDriver.class.getName(),
					"--server=127.0.0.1", "--login=SolarTech:root:" + ServerFixture.ROOT_PASSWORD,
					"Approach average", "North Average Speed", "South Average Speed")
					.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "client.log")).start();
			if (!client.waitFor(150, TimeUnit.SECONDS))
				client.destroyForcibly();
			assertEquals("client run, log " + dir + "/client.log", 0, client.exitValue());

			MsgItsDataSources query = new MsgItsDataSources();
			query.query = true;
			root.send(query);
			MsgItsDataSources.ItsSource group = Arrays.stream(root.next(MsgItsDataSources.class).sources)
					.filter(s -> "Approach average".equals(s.name)).findFirst().get();

			sendSpeed("127.0.0.3", 45);
			sendSpeed("127.0.0.4", 55);
			root.send(new MsgExecutionRecordsMonitoring());
			MsgScenarioList.ScenarioMsg scenario = new MsgScenarioList.ScenarioMsg();
			scenario.scenarioID = "scenario-group-average";
			scenario.title = "Approach speed";
			scenario.active = true;
			scenario.rules = new MsgScenarioList.ScenarioRule[] { rule(group, 49, 51, "average@mailer.example"),
					rule(group, 54, 56, "fastest@mailer.example") };
			MsgScenarioList list = new MsgScenarioList();
			list.updates = new MsgScenarioList.ScenarioMsg[] { scenario };
			root.send(list);

			ExecutionRecord record = null;
			long end = System.currentTimeMillis() + 150_000;
			while (record == null && System.currentTimeMillis() < end) {
				ExecutionRecord r = root.next(MsgExecutionRecord.class, end - System.currentTimeMillis()).executionRecord;
				if (r != null && scenario.scenarioID.equals(r.scenarioID))
					record = r;
			}
			assertNotNull("the scenario on the group did not run", record);
			assertEquals(1, record.emailResults.size());
			assertEquals("average@mailer.example", record.emailResults.get(0).address);
		}
	}

	/** A rule as the scenario editor makes it: the source's speed within min..max mails address. */
	private static MsgScenarioList.ScenarioRule rule(MsgItsDataSources.ItsSource s, double min, double max, String address)
	{
		MsgScenarioList.ScenarioCondition condition = new MsgScenarioList.ScenarioCondition();
		condition.id = "condition-" + address;
		condition.source = new MsgScenarioList.ScenarioSource();
		condition.source.sourceID = s.id;
		condition.source.type = s.readingType;
		condition.source.lane = s.lane;
		condition.source.name = s.name;
		condition.min = min;
		condition.max = max;
		MsgScenarioList.ScenarioAction mail = new MsgScenarioList.ScenarioAction();
		mail.id = "action-" + address;
		mail.type = MsgScenarioList.ScenarioAction.EMAIL;
		mail.target = address;
		mail.subject = "Approach speed";
		mail.message = "The approach speed is in range.";
		MsgScenarioList.ScenarioRule rule = new MsgScenarioList.ScenarioRule();
		rule.sources = new MsgScenarioList.ScenarioCondition[] { condition };
		rule.actions = new MsgScenarioList.ScenarioAction[] { mail };
		return rule;
	}
}
