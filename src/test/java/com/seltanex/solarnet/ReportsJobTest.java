package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.carrier.MsgGetBadBatteryReport;
import com.seltanex.protocols.carrier.MsgSoftwareVersionReport;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgReportConnectedness;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.solarnet.messages.MsgLogin;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.FileUtils;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reports: the connectedness report of a unit (from its stored connectedness records, an
 * outage is reported with its length), and the bad-battery and software-version reports a
 * super user of SolarTech asks for over the carrier connection (2006).
 */
public class ReportsJobTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerFixture.start();
	}

	private static void insertConnectedness(String unitID, long time, boolean connected)
	{
		MongoCredential cred = MongoCredential.createCredential("solarnet", "SolarNetTest", "solarnet-db-pw".toCharArray());
		try (MongoClient c = new MongoClient(new ServerAddress("127.0.0.1", ServerFixture.mongo.getLocalAddress().getPort()), cred, MongoClientOptions.builder().build())) {
			c.getDatabase("SolarNetTest").getCollection("UnitConnectednessRecord")
					.insertOne(new Document("u", unitID).append("t", time).append("c", connected).append("p", 0));
		}
	}

	@Test
	public void connectednessReportGivesTheOutage() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			MsgCreateUnit unit = new MsgCreateUnit();
			unit.assetType = 0;
			unit.name = "Report Board";
			unit.connectionType = "secure";
			unit.connectionAddress = "127.0.0.1:3002";
			root.send(unit);
			MsgResponse created = root.next(MsgResponse.class);
			assertTrue(created.reason, created.success);
			String id = created.reason;

			long t0 = System.currentTimeMillis() - 3_600_000L;
			insertConnectedness(id, t0, true);
			insertConnectedness(id, t0 + 300_000L, false);   // lost at +5 min
			insertConnectedness(id, t0 + 1_200_000L, true);  // back at +20 min

			MsgReportConnectedness q = new MsgReportConnectedness();
			q.query = true;
			q.units = new String[] { id };
			q.startDate = t0 - 1000;
			q.endDate = System.currentTimeMillis();
			root.send(q);
			MsgReportConnectedness r = root.next(MsgReportConnectedness.class);
			ArrayList<MsgReportConnectedness.ConnectionReport> reports = r.map.get(id);
			assertNotNull(reports);
			assertEquals(1, reports.size());
			assertTrue(reports.get(0).connected);
			assertEquals(t0 + 300_000L, reports.get(0).time);
			assertEquals(900_000L, reports.get(0).disconnectLength);
		}
	}

	@Test
	public void carrierReportsAnswerTheSuperUser() throws Exception
	{
		DirectConnectionManager cm = new DirectConnectionManager("127.0.0.1", 5, null, false);
		cm.start();
		cm.connect(null);
		ConnectionManagerConnection c = cm.getConnection(2006);
		Gson gson = new Gson();
		MsgLogin login = new MsgLogin();
		login.organization = "SolarTech";
		login.username = "root";
		login.password = ServerFixture.ROOT_PASSWORD;
		login.version = "test";
		FileUtils.writeLongUTF(c.getOutputStream(), gson.toJson(login));
		c.getOutputStream().flush();
		MsgLoginResponse response = gson.fromJson(FileUtils.readLongUTF(c.getInputStream()), MsgLoginResponse.class);
		assertTrue(response.explanation, response.success);

		LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();
		CarrierProtocol carrier = new CarrierProtocol();
		CarrierControlProtocol control = new CarrierControlProtocol(carrier, true);
		control.addListener(new CarrierControlPacketHandler() {
			@Override public void badBatteryReport(MsgGetBadBatteryReport msg) { answers.add(msg); }
			@Override public void getSoftwareVersionReport(MsgSoftwareVersionReport msg) { answers.add(msg); }
		});
		control.start();
		carrier.connect(c, true);
		carrier.start();
		try {
			MsgGetBadBatteryReport battery = new MsgGetBadBatteryReport();
			battery.isRequest(true);
			control.send(battery);
			Object a = answers.poll(30, TimeUnit.SECONDS);
			assertTrue(String.valueOf(a), a instanceof MsgGetBadBatteryReport);
			assertTrue(((MsgGetBadBatteryReport) a).isResponse());
			assertTrue(((MsgGetBadBatteryReport) a).getReport().isEmpty()); // no unit has a bad battery record

			MsgSoftwareVersionReport versions = new MsgSoftwareVersionReport();
			versions.setTargetSoftwareVersion("TRAFIX-3.0.0");
			versions.setIncludeDisconnectedUnits(true);
			control.send(versions);
			Object v = answers.poll(30, TimeUnit.SECONDS);
			assertTrue(String.valueOf(v), v instanceof MsgSoftwareVersionReport);
			assertFalse(((MsgSoftwareVersionReport) v).isRequest());
		} finally {
			cm.disconnect();
		}
	}
}
