package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.net.MemoryMessageCache;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.stubs.NtcipAgent;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.smi.OctetString;

/**
 * An NTCIP sign (the stand-in stubs/java/com/seltanex/stubs/NtcipAgent with the objects of
 * stubs/ntcip-sign.txt) registered as an NTCIP unit: a client that selects it through the server
 * is told the sign's size and, when it asks, the sign's battery voltage; the unit pane's
 * communicator gets a message of the sign to edit; a message composed in the client is shown.
 */
public class NtcipSignThroughServerTest
{
	static NtcipAgent sign;
	static String unitID;

	@BeforeClass
	public static void start() throws Exception
	{
		ServerFixture.start();
		sign = new NtcipAgent("public");
		sign.load("stubs/ntcip-sign.txt");
		sign.makeMessageSlots();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		sign.close();
	}

	/**
	 * Registers the sign (once) and selects it for the client until the server, connected to the
	 * sign, passes its size on.
	 */
	static synchronized CapabilitiesPacket selectSign(SolarNetTestClient root) throws Exception
	{
		if (unitID == null) {
			MsgCreateUnit unit = new MsgCreateUnit();
			unit.assetType = 0;
			unit.name = "NTCIP 1";
			unit.connectionType = "ntcip";
			unit.ntcipTransportType = "udp";
			unit.connectionAddress = "127.0.0.1:" + sign.getPort();
			unit.password = "public";
			unit.active = true;
			root.send(unit);
			MsgResponse created = root.next(MsgResponse.class);
			assertTrue(created.reason, created.success);
			unitID = created.reason;
		}
		CapabilitiesPacket size = null;
		long end = System.currentTimeMillis() + 120_000;
		while (size == null && System.currentTimeMillis() < end) {
			MsgSetCurrentUnit select = new MsgSetCurrentUnit();
			select.unitID = unitID;
			root.send(select);
			if (root.next(MsgUnitConnected.class).connected)
				size = root.capabilities.poll(5, TimeUnit.SECONDS);
			else
				Thread.sleep(3000);
		}
		assertNotNull("no sign size", size);
		return size;
	}

	@Test
	public void sizeAndBatteryOfTheSignReachTheClient() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			CapabilitiesPacket size = selectSign(root);
			assertEquals(48, size.boardWidth);
			assertEquals(27, size.boardHeight);

			root.info.requestConfiguration("Battery Voltage");
			InfoConfigurationPacket battery;
			do
				battery = root.nextInfo(InfoConfigurationPacket.class);
			while (!"Battery Voltage".equals(battery.getID()));
			assertEquals(12.9, Double.parseDouble(battery.getValue()), 0.001);
		}
	}

	/** As the unit pane does: a message not held yet is asked for, and is there to edit once it came. */
	@Test
	public void messageOfTheSignComesToEdit() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			selectSign(root);
			SolartechCommunicator comm = new SolartechCommunicator(root.sp, new UnitData(unitID, "ntcip", "127.0.0.1", "", "NTCIP 1"));
			MemoryMessageCache cache = new MemoryMessageCache();
			comm.setMessageCache(cache);
			Sequence message = comm.getMessage("Working", "NTCIP Library-3-2");
			long end = System.currentTimeMillis() + 60_000;
			while (message == null && System.currentTimeMillis() < end) {
				Thread.sleep(500);
				message = cache.getMessage("Working", "NTCIP Library-3-2");
			}
			assertNotNull("the message of slot 2 never came", message);
			assertEquals("LANE / CLOSED", message.getMessageText());
		}
	}

	/**
	 * As Instant Message does: plain text set as the default message reaches the sign as MULTI laid
	 * out in the sign's font, in the slot the sign then shows; the next instant message replaces it.
	 */
	@Test
	public void composedMessageIsShownByTheSign() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			selectSign(root);
			SolartechCommunicator comm = new SolartechCommunicator(root.sp, new UnitData(unitID, "ntcip", "127.0.0.1", "", "NTCIP 1"));
			for (String text : new String[] { "ROAD WORK", "ICE AHEAD" }) {
				SequenceBuffer composed = new SequenceBuffer("Instant Message");
				composed.addStage(new Message(new StaticString(text)), 2000, 0);
				comm.setDefaultMessage(0, composed);

				String expected = "[jl3][fo1]" + text.replace(" ", "[nl]"), shown = null;
				long end = System.currentTimeMillis() + 60_000;
				while (!expected.equals(shown) && System.currentTimeMillis() < end) {
					Thread.sleep(500);
					// dmsMsgTableSource: memory type, message number (2 bytes) and CRC of what is shown
					byte[] source = ((OctetString) sign.get("1.3.6.1.4.1.1206.4.2.3.6.5.0")).getValue();
					if (source[0] == 3)
						shown = sign.get("1.3.6.1.4.1.1206.4.2.3.5.8.1.3.3." + (((source[1] & 0xff) << 8) | (source[2] & 0xff))).toString();
				}
				assertEquals(expected, shown);
			}
		}
	}
}
