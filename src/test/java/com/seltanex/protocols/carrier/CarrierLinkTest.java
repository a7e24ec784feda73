package com.seltanex.protocols.carrier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A carrier link on loopback set up as the desktop client and the server's carrier port set it
 * up: the client connects through DirectConnectionManager, the server accepts through its
 * listen, and both run a CarrierProtocol with a CarrierControlProtocol on channel 0. The client
 * then opens a channel for the stateless unit multiplexer, and over it the unit-less secure
 * protocol that carries the SolarNet control channel.
 */
public class CarrierLinkTest
{
	private final BlockingQueue<Object> serverReceived = new ArrayBlockingQueue<>(16);
	private final BlockingQueue<Object> clientReceived = new ArrayBlockingQueue<>(16);
	private DirectConnectionManager serverManager, clientManager;
	private CarrierProtocol serverCarrier, clientCarrier;
	private CarrierControlProtocol serverControl, clientControl;

	/** What the server end does with carrier control packets (as ClientCarrierConnection does). */
	private final class ServerHandler extends CarrierControlPacketHandler
	{
		@Override public void connectToUnit(CarrierConnectToUnit msg)
		{
			if(!"StatelessUnitMultiplexerProtocol".equals(msg.unitID)) {
				send(serverControl, new CarrierNoSuchUnit(msg));
				return;
			}
			StatelessUnitMultiplexerProtocol p = new StatelessUnitMultiplexerProtocol((unitID, multiplexer) -> {
				StatelessUnitMultiplexedSecureProtocol sp = new StatelessUnitMultiplexedSecureProtocol(unitID);
				multiplexer.registerUnit(sp);
				SolarNetControlProtocol control = new SolarNetControlProtocol(sp, 4);
				control.addListener(new SolarNetControlPacketHandler() {
					@Override public void getUnitList(MsgGetUnitList request) {
						MsgUnitList list = new MsgUnitList();
						list.organization = request.organization;
						MsgCreateUnit unit = new MsgCreateUnit();
						unit.id = "unit-42";
						unit.name = "I-35 north";
						list.units = new MsgCreateUnit[] {unit};
						try { control.sendMessage(list); } catch(IOException ex) { throw new RuntimeException(ex); }
					}
				});
				sp.setSolarNetControlProtocol(control);
				sp.connect(-1);
				return sp;
			});
			if(serverCarrier.registerChannel(p, msg.channelID))
				send(serverControl, new CarrierRegistrationSucceeded(msg));
			else {
				CarrierChannelInUse r = new CarrierChannelInUse();
				r.channel = msg.channelID;
				send(serverControl, r);
			}
		}

		@Override public void getRemoteFile(MsgGetRemoteFile msg)
		{
			if(msg.isRequest()) {
				serverReceived.add(msg);
				MsgGetRemoteFile resp = new MsgGetRemoteFile();
				resp.setURL(msg.getURL());
				resp.setData("upgrade payload".getBytes());
				send(serverControl, resp);
			}
		}
	}

	private static void send(CarrierControlProtocol control, CarrierControlPacket p)
	{
		try {
			control.send(p);
			control.flush();
		} catch(IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Before
	public void connect() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		int port;
		try(ServerSocket probe = new ServerSocket(0, 1, loopback)) {
			port = probe.getLocalPort();
		}

		BlockingQueue<ConnectionManagerConnection> accepted = new ArrayBlockingQueue<>(1);
		serverManager = new DirectConnectionManager(loopback.getHostAddress(), 0, null, false);
		serverManager.listen(accepted::add, port, false, loopback);

		clientManager = new DirectConnectionManager(loopback.getHostAddress(), 0, null, false);
		clientManager.connect(null);
		ConnectionManagerConnection clientConnection = clientManager.getConnection(port);
		ConnectionManagerConnection serverConnection = accepted.poll(5, TimeUnit.SECONDS);
		if(serverConnection == null) throw new AssertionError("The server did not accept the connection");

		serverCarrier = new CarrierProtocol();
		serverControl = new CarrierControlProtocol(serverCarrier, true);
		serverControl.addListener(new ServerHandler());
		serverCarrier.connect(serverConnection, false);
		serverCarrier.start();
		serverControl.start();

		clientCarrier = new CarrierProtocol();
		clientControl = new CarrierControlProtocol(clientCarrier, false);
		clientControl.addListener(new CarrierControlPacketHandler() {
			@Override public void getRemoteFile(MsgGetRemoteFile msg) { clientReceived.add(msg); }
		});
		clientCarrier.connect(clientConnection, true);
		clientCarrier.start();
		clientControl.start();
	}

	@After
	public void close()
	{
		clientControl.dispose();
		serverControl.dispose();
		clientCarrier.dispose();
		serverCarrier.dispose();
		serverManager.closeListeningPorts();
	}

	private static Object next(BlockingQueue<Object> q) throws InterruptedException
	{
		Object o = q.poll(5, TimeUnit.SECONDS);
		if(o == null) throw new AssertionError("Nothing received within 5 seconds");
		return o;
	}

	@Test
	public void controlPacketWithBlobCrossesTheLink() throws Exception
	{
		MsgGetRemoteFile request = new MsgGetRemoteFile();
		request.requestURL(new URL("http://127.0.0.1/upgrades/trafix_1.2.0.stu"));
		send(clientControl, request);

		MsgGetRemoteFile atServer = (MsgGetRemoteFile) next(serverReceived);
		assertEquals("trafix_1.2.0.stu", atServer.getFileName());

		MsgGetRemoteFile answer = (MsgGetRemoteFile) next(clientReceived);
		assertTrue(answer.isResponse());
		assertArrayEquals("upgrade payload".getBytes(), answer.getData());
		CRC32 crc = new CRC32();
		crc.update(answer.getData());
		assertEquals(crc.getValue(), answer.getChecksum());
	}

	@Test
	public void multiplexerChannelCarriesTheSolarNetControlChannel() throws Exception
	{
		StatelessUnitMultiplexerProtocol multiplexer = new StatelessUnitMultiplexerProtocol();
		StatelessUnitMultiplexedSecureProtocol main = new StatelessUnitMultiplexedSecureProtocol("");
		SolarNetControlProtocol control = new SolarNetControlProtocol(main, 4);
		control.addListener(new SolarNetControlPacketHandler() {
			@Override public void unitList(MsgUnitList msg) { clientReceived.add(msg); }
		});
		main.setSolarNetControlProtocol(control);

		assertTrue(clientControl.registerChannel(multiplexer));
		multiplexer.registerUnit(main);
		main.connect();

		MsgGetUnitList request = new MsgGetUnitList();
		request.organization = "org-3";
		control.sendMessage(request);

		MsgUnitList list = (MsgUnitList) next(clientReceived);
		assertEquals("org-3", list.organization);
		assertEquals("unit-42", list.units[0].id);
		assertEquals("I-35 north", list.units[0].name);
	}
}
