package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.seltanex.commandcenter.UnitData;
import com.seltanex.display.DisplayController;
import com.seltanex.formats.Message;
import com.seltanex.formats.StaticString;
import com.seltanex.info.InformationDaemon;
import com.seltanex.librarian.Librarian;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A sign controller (started in this JVM by the sign part's SignControllerFixture, on TCPMUX port
 * 1 with its stand-ins) is registered as a message board; the server connects to it as a unit,
 * and a client that selects the unit through the server is told that it is connected. A user who
 * asked for "Message Changes" notifications of the sign gets the notification e-mail once the
 * server has evaluated the sign's conditions (the first message shown counts as a change). A
 * client's info command reaches the sign through the server and the sign's answer comes back.
 */
public class SignThroughServerTest
{
	static String signPassword;
	/** The sign's unit ID once it is registered (by whichever test runs first). */
	static String signUnitID;

	@BeforeClass
	public static void start() throws Exception
	{
		ServerFixture.start();
		Class<?> fixture = Class.forName("com.seltanex.display.SignControllerFixture");
		Method start = fixture.getDeclaredMethod("start");
		start.setAccessible(true);
		start.invoke(null);
		Field pw = fixture.getDeclaredField("ROOT_PASSWORD");
		pw.setAccessible(true);
		signPassword = (String) pw.get(null);
	}

	/** Registers the sign as a unit (once) and selects it for the client until it is connected. */
	static synchronized String selectConnectedSign(SolarNetTestClient root) throws Exception
	{
		if (signUnitID == null) {
			MsgCreateUnit unit = new MsgCreateUnit();
			unit.assetType = 0;
			unit.name = "Sign 1";
			unit.connectionType = "secure";
			unit.connectionAddress = "127.0.0.1:1";
			unit.password = signPassword;
			unit.active = true;
			root.send(unit);
			MsgResponse created = root.next(MsgResponse.class);
			assertTrue(created.reason, created.success);
			signUnitID = created.reason;
		}
		boolean connected = false;
		long end = System.currentTimeMillis() + 120_000;
		while (!connected && System.currentTimeMillis() < end) {
			MsgSetCurrentUnit select = new MsgSetCurrentUnit();
			select.unitID = signUnitID;
			root.send(select);
			connected = root.next(MsgUnitConnected.class).connected;
			if (!connected)
				Thread.sleep(3000);
		}
		assertTrue("the server did not connect to the sign", connected);
		return signUnitID;
	}

	@Test
	public void serverConnectsToTheSignForItsClient() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			String unitID = selectConnectedSign(root);


			if (ServerFixture.mail == null)
				return; // no SMTP server on localhost:25: the notification e-mail cannot be checked
			MsgCreateAccount ops = new MsgCreateAccount();
			ops.enabled = true;
			ops.username = "ops";
			ops.password = "ops-pw";
			ops.fullName = "Operations";
			ops.email = "ops@mailer.example";
			ops.canConfigureUnit = true;
			ops.notificationWindowMillis = 1000;
			Thread.sleep(1000);
			root.received.clear(); // the answers to the unit selections above
			root.send(ops);
			MsgResponse opsDone = root.next(MsgResponse.class);
			assertTrue(opsDone.reason, opsDone.success);

			try (SolarNetTestClient user = new SolarNetTestClient("SolarTech", "ops", "ops-pw")) {
				assertTrue(user.login.explanation, user.login.success);
				MsgSetNotifications.NotificationGroup group = new MsgSetNotifications.NotificationGroup();
				group.unitIDs = new String[] { unitID };
				group.addNotifications = new MsgSetNotifications.NotificationGroup.Notification[] {
						new MsgSetNotifications.NotificationGroup.Notification("Message Changes", null, null, null) };
				MsgSetNotifications set = new MsgSetNotifications();
				set.notifications = new MsgSetNotifications.NotificationGroup[] { group };
				user.send(set);

				boolean mailed = false;
				long mailEnd = System.currentTimeMillis() + 180_000;
				while (!mailed && System.currentTimeMillis() < mailEnd) {
					for (MimeMessage m : ServerFixture.mail.getReceivedMessages())
						mailed |= "ops@mailer.example".equals(m.getAllRecipients()[0].toString())
								&& GreenMailUtil.getBody(m).contains("Sign 1:  now showing");
					if (!mailed)
						Thread.sleep(2000);
				}
				assertTrue("no notification e-mail for the sign", mailed);
			}
		}
	}

	@Test
	public void infoCommandReachesTheSignThroughTheServer() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			root.info.addListener(new InfoPacketHandler() {
				@Override public void commandPacket(InfoCommandPacket p) { root.infoReceived.add(p); }
			});
			selectConnectedSign(root);
			root.info.sendCommand("Clear Debug Logs", 7, "");
			InfoCommandPacket answer = root.nextInfo(InfoCommandPacket.class);
			assertEquals(7, answer.getId());
			assertEquals("success", answer.getParameter());
		}
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(250);
		}
	}

	/** A unit registered with a password the sign refuses: the client is told so when it selects the unit. */
	@Test
	public void wrongSignPasswordReachesTheClient() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			MsgCreateUnit unit = new MsgCreateUnit();
			unit.assetType = 0;
			unit.name = "Sign with a wrong password";
			unit.connectionType = "secure";
			unit.connectionAddress = "127.0.0.1:1";
			unit.password = signPassword + "-wrong";
			unit.active = true;
			root.send(unit);
			MsgResponse created = root.next(MsgResponse.class);
			assertTrue(created.reason, created.success);

			MsgUnitConnected status = null;
			long end = System.currentTimeMillis() + 120_000;
			while ((status == null || status.lastConnectionAttemptTime == 0) && System.currentTimeMillis() < end) {
				Thread.sleep(1000);
				MsgSetCurrentUnit select = new MsgSetCurrentUnit();
				select.unitID = created.reason;
				root.send(select);
				status = root.next(MsgUnitConnected.class);
			}
			assertEquals(false, status.connected);
			assertEquals("The unit rejected the password provided.", status.explanation);
		}
	}

	/**
	 * A message saved into the sign's own library (a library item without a library name) is
	 * stored in the sign's working library; one the sign refuses comes back with the sign's reason.
	 */
	@Test
	public void messageSavedIntoTheSignsOwnLibrary() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			selectConnectedSign(root);
			root.librarian.sendItem(new Message(new StaticString("SAVED"), "saved-through-server", 3000));
			LibrarianPacket answer = root.nextLibrarian();
			assertTrue(answer.toString(), answer instanceof LibrarianInsertionAcknowledgementPacket);
			Field librarian = DisplayController.class.getDeclaredField("librarian");
			librarian.setAccessible(true);
			assertNotNull(((Librarian) librarian.get(DisplayController.dc)).getItem("saved-through-server"));

			root.librarian.sendItem(new Message(new StaticString("REFUSED"), "NTCIP-refused", 3000));
			answer = root.nextLibrarian();
			assertTrue(answer.toString(), answer instanceof LibrarianErrorPacket
					&& ((LibrarianErrorPacket) answer).getError().contains("\"NTCIP Messages\" library"));
		}
	}

	/** Instant Message as the Map page sends it (an override of the same title each time): the sign shows each new text. */
	@Test
	public void eachInstantMessageIsShown() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			SolartechCommunicator comm = new SolartechCommunicator(root.sp, new UnitData(selectConnectedSign(root), "secure", "127.0.0.1:1", "", "Sign 1"));
			for (String text : new String[] { "ICE AHEAD", "FOG AHEAD", "SLOW DOWN" }) {
				comm.setOverrideMessage(0, new Message(new StaticString(text), "Instant Message", 3000));
				waitFor("\"" + text + "\" on the sign", () -> {
					com.seltanex.formats.Sequence shown = DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence();
					return shown != null && text.equals(shown.getMessageText().trim());
				});
			}
		}
	}

	/** A message of the sign's library made the default by its title (the unit page's Default): the server gets it from the sign at once. */
	@Test
	public void signLibraryMessageMadeDefaultByTitle() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			selectConnectedSign(root);
			Field librarian = DisplayController.class.getDeclaredField("librarian");
			librarian.setAccessible(true);
			String title = "on-sign-" + System.currentTimeMillis();
			((Librarian) librarian.get(DisplayController.dc)).insertItem(new Message(new StaticString("ON SIGN"), title, 3000));
			long start = System.currentTimeMillis();
			root.sp.schedulerProtocol[0].setDefaultSequence(title);
			waitFor("the message as the sign's default", () -> {
				com.seltanex.formats.Sequence shown = DisplayController.dc.displayDrivers[0].getScheduler().getDefaultSequence();
				return shown != null && title.equals(shown.getTitle());
			});
			assertTrue("took " + (System.currentTimeMillis() - start) + " ms", System.currentTimeMillis() - start < 5000);
		}
	}

	/** A configuration variable a client sets through the server is set on the sign. */
	@Test
	public void configurationVariableReachesTheSign() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			selectConnectedSign(root);
			String value = "set-through-server-" + System.currentTimeMillis(); // the sign keeps its variables from run to run
			root.info.sendConfiguration("Web Interface Username", value);
			waitFor("the variable on the sign", () -> value.equals(InformationDaemon.getConfiguration("Web Interface Username")));
		}
	}

	/** Photocell limits a client sets through the server are the ones the sign works with. */
	@Test
	public void photocellLimitsApplyOnTheSign() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			selectConnectedSign(root);
			int min = InformationDaemon.getPhotocellMin() == 1200 ? 1300 : 1200; // the sign keeps its limits from run to run
			root.info.setPhotocellLimits(min, 3000);
			waitFor("the limits on the sign", () -> InformationDaemon.getPhotocellMin() == min && InformationDaemon.getPhotocellMax() == 3000);
		}
	}

	/**
	 * Update System Status shows the sign's run-time hours (both the sign's answer and the server's report of it);
	 * System Reset > Run-Time Counter: the counter on the sign is zero, and the sign's answer reaches the client.
	 */
	@Test
	public void runtimeCounterResetReachesTheSign() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			selectConnectedSign(root);
			InformationDaemon.setConfiguration("Current Runtime", "17");
			root.info.requestConfiguration("Current Runtime");
			InfoConfigurationPacket answer;
			for (int i = 0; i < 2; i++) {
				do answer = root.nextInfo(InfoConfigurationPacket.class); while (!"Current Runtime".equals(answer.getID()));
				assertEquals("17", answer.getValue());
			}
			root.info.sendConfiguration("Current Runtime", "0");
			do answer = root.nextInfo(InfoConfigurationPacket.class); while (!"Current Runtime".equals(answer.getID()));
			assertEquals("0", answer.getValue());
			assertEquals("0", InformationDaemon.getConfiguration("Current Runtime"));
		}
	}

	/**
	 * File requests a client makes while another waits for the sign are answered (a missing file's MD5 too); a
	 * deletion, which the sign does not answer, gets the server's action 11 at once and not the MD5 of its file.
	 */
	@Test
	public void overlappingFileRequestsAreAnswered() throws Exception
	{
		Files.write(Paths.get("/tmp/through-server.txt"), "network".getBytes());
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			root.info.addListener(new InfoPacketHandler() {
				@Override public void fileManagementPacket(InfoFileManagementPacket p) { root.infoReceived.add(p); }
			});
			selectConnectedSign(root);
			root.info.deleteFile("/tmp/no-such-file");
			root.info.requestMD5("/tmp/no-such-file");
			root.info.getFile("/tmp/through-server.txt");
			Set<String> answers = new HashSet<>();
			for (int i = 0; i < 3; i++) {
				InfoFileManagementPacket p = root.nextInfo(InfoFileManagementPacket.class);
				answers.add(p.getAction() + " " + p.getFile() + " " + new String(p.getData()));
			}
			assertEquals(Set.of("11 /tmp/no-such-file ", "9 /tmp/no-such-file ", "1 /tmp/through-server.txt network"), answers);
		}
	}
}
