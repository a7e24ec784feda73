package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlPacket;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierConnectToUnit;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierNoSuchUnit;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.carrier.MsgAuthenticate;
import com.seltanex.protocols.carrier.MsgLoginHelper;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.util.FileUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web portal backend (2015): a portal proves itself with the server's pool password (which
 * it reads from the server_state collection, as the portal does), then authenticates users over
 * the carrier control protocol and helps them with forgotten passwords.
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

	/** A portal connection to 2015 that has proved itself; its answers are queued. */
	private static final class Portal implements AutoCloseable
	{
		final LinkedBlockingQueue<CarrierControlPacket> answers = new LinkedBlockingQueue<>();
		final CarrierControlProtocol control;
		private final DirectConnectionManager cm;

		Portal() throws Exception
		{
			cm = new DirectConnectionManager("127.0.0.1", 0, null, false);
			cm.start();
			cm.connect(null);
			ConnectionManagerConnection c = cm.getConnection(2015);
			FileUtils.writeUTF(c.getOutputStream(), "portal.test");
			FileUtils.writeUTF(c.getOutputStream(), serverPassword());
			c.getOutputStream().flush();
			CarrierProtocol carrier = new CarrierProtocol();
			control = new CarrierControlProtocol(carrier, true);
			control.addListener(new CarrierControlPacketHandler() {
				@Override public void authenticate(MsgAuthenticate msg) { answers.add(msg); }
				@Override public void loginHelper(MsgLoginHelper msg) { answers.add(msg); }
				@Override public void noSuchUnit(CarrierNoSuchUnit msg) { answers.add(msg); }
			});
			control.start();
			carrier.connect(c, true);
			carrier.start();
		}

		<T extends CarrierControlPacket> T ask(T msg) throws Exception
		{
			control.send(msg);
			CarrierControlPacket answer = answers.poll(30, TimeUnit.SECONDS);
			assertNotNull("no answer from the portal backend", answer);
			@SuppressWarnings("unchecked") T t = (T) answer;
			return t;
		}

		MsgAuthenticate authenticate(String org, String user, String password) throws Exception
		{
			MsgAuthenticate m = new MsgAuthenticate();
			m.orgName = org;
			m.username = user;
			m.password = password;
			return ask(m);
		}

		@Override
		public void close()
		{
			cm.disconnect();
		}
	}

	@Test
	public void portalAuthenticatesUsers() throws Exception
	{
		try (Portal portal = new Portal()) {
			MsgAuthenticate okAnswer = portal.authenticate("SolarTech", "root", ServerFixture.ROOT_PASSWORD);
			assertTrue(okAnswer.reason, okAnswer.success);
			assertNotNull(okAnswer.userID);

			MsgAuthenticate badAnswer = portal.authenticate("SolarTech", "root", "wrong");
			assertFalse(badAnswer.success);
			assertEquals("Bad Username or Password", badAnswer.reason);
		}
	}

	@Test
	public void connectToUnitWithoutUnitIsAnsweredNoSuchUnit() throws Exception
	{
		try (Portal portal = new Portal()) {
			CarrierConnectToUnit connect = new CarrierConnectToUnit();
			connect.channelID = 5;
			assertTrue(portal.<CarrierControlPacket>ask(connect) instanceof CarrierNoSuchUnit);
		}
	}

	/**
	 * Forgotten password: the reset link mailed in one portal request is used in a later one (a
	 * new connection); then the new password logs in and the old one no longer does.
	 */
	@Test
	public void passwordResetIsFinishedInALaterRequest() throws Exception
	{
		assumeTrue("needs the SMTP server on port 25", ServerFixture.mail != null);
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			MsgCreateAccount acct = new MsgCreateAccount();
			acct.organization = root.login.organizationID;
			acct.enabled = true;
			acct.username = "forgetful";
			acct.password = "old-pw";
			acct.email = "forgetful@mailer.example";
			root.send(acct);
			MsgResponse done = root.next(MsgResponse.class);
			assertTrue(done.reason, done.success);
		}

		try (Portal first = new Portal()) {
			MsgLoginHelper forgot = new MsgLoginHelper();
			forgot.forgotPassword = true;
			forgot.currentEmail = "forgetful@mailer.example";
			assertTrue(first.ask(forgot).emailSent);
		}
		ServerFixture.mail.waitForIncomingEmail(30_000, 1);
		String token = null;
		for (MimeMessage m : ServerFixture.mail.getReceivedMessages()) {
			Matcher link = Pattern.compile("passwordreset/(\\S+)").matcher(String.valueOf(m.getContent()));
			if (link.find())
				token = link.group(1);
		}
		assertNotNull("no reset link mailed", token);

		try (Portal later = new Portal()) {
			MsgLoginHelper reset = new MsgLoginHelper();
			reset.resetPassword = true;
			reset.token = token;
			reset.newPassword = "new-pw";
			assertEquals("success", later.ask(reset).newPassword);
			assertTrue(later.authenticate("SolarTech", "forgetful", "new-pw").success);
			assertFalse(later.authenticate("SolarTech", "forgetful", "old-pw").success);
		}
	}
}
