package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.carrier.MsgAuthenticate;
import com.seltanex.util.FileUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web portal backend (2015): a portal proves itself with the server's pool password (which
 * it reads from the server_state collection, as the portal does), then authenticates users over
 * the carrier control protocol.
 */
public class PortalBackendTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerFixture.start();
	}

	private static String serverPassword()
	{
		MongoCredential cred = MongoCredential.createCredential("solarnet", "SolarNetTest", "solarnet-db-pw".toCharArray());
		try (MongoClient c = new MongoClient(new ServerAddress("127.0.0.1", ServerFixture.mongo.getLocalAddress().getPort()), cred, MongoClientOptions.builder().build())) {
			Document state = c.getDatabase("SolarNetTest").getCollection("server_state").find(new Document("name", "127.0.0.1")).first();
			assertNotNull("no server_state for 127.0.0.1", state);
			return state.getString("password");
		}
	}

	@Test
	public void portalAuthenticatesUsers() throws Exception
	{
		DirectConnectionManager cm = new DirectConnectionManager("127.0.0.1", 0, null, false);
		cm.start();
		cm.connect(null);
		ConnectionManagerConnection c = cm.getConnection(2015);
		FileUtils.writeUTF(c.getOutputStream(), "portal.test");
		FileUtils.writeUTF(c.getOutputStream(), serverPassword());
		c.getOutputStream().flush();

		LinkedBlockingQueue<MsgAuthenticate> answers = new LinkedBlockingQueue<>();
		CarrierProtocol carrier = new CarrierProtocol();
		CarrierControlProtocol control = new CarrierControlProtocol(carrier, true);
		control.addListener(new CarrierControlPacketHandler() {
			@Override public void authenticate(MsgAuthenticate msg) { answers.add(msg); }
		});
		control.start();
		carrier.connect(c, true);
		carrier.start();
		try {
			MsgAuthenticate ok = new MsgAuthenticate();
			ok.orgName = "SolarTech";
			ok.username = "root";
			ok.password = ServerFixture.ROOT_PASSWORD;
			control.send(ok);
			MsgAuthenticate okAnswer = answers.poll(30, TimeUnit.SECONDS);
			assertNotNull("no answer from the portal backend", okAnswer);
			assertTrue(okAnswer.reason, okAnswer.success);
			assertNotNull(okAnswer.userID);

			MsgAuthenticate bad = new MsgAuthenticate();
			bad.orgName = "SolarTech";
			bad.username = "root";
			bad.password = "wrong";
			control.send(bad);
			MsgAuthenticate badAnswer = answers.poll(30, TimeUnit.SECONDS);
			assertFalse(badAnswer.success);
			assertEquals("Bad Username or Password", badAnswer.reason);
		} finally {
			cm.disconnect();
		}
	}
}
