package com.seltanex.protocols.connectionless;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.seltanex.net.ConnectionManager;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoPingPacket;
import com.seltanex.util.SerialWorkQueue;
import com.seltanex.util.TestingLongTermStorage;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A unit end and a server end of the connectionless protocol on two UDP ports of loopback,
 * encrypting with AES-CBC and signing with HMAC-MD5. A ping sent on the info channel of one end
 * is answered by the other end's info protocol.
 */
public class ConnectionlessPingTest
{
	private static int freeUdpPort() throws Exception
	{
		try(DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			return s.getLocalPort();
		}
	}

	private static ConnectionlessProtocol end(DirectConnectionManager cm, int listenPort, int peerPort, InfoPacketHandler handler) throws Exception
	{
		byte[] key = "0123456789abcdef".getBytes("US-ASCII");
		byte[] iv = "fedcba9876543210".getBytes("US-ASCII");
		byte[] signingKey = "signing key".getBytes("US-ASCII");
		File packets = Files.createTempDirectory("hp-packets").toFile();
		ConnectionlessProtocol p = new ConnectionlessProtocol(new TestingLongTermStorage(), new String[] {"127.0.0.1"}, new int[] {listenPort},
				key, iv, signingKey, cm, false, packets.getPath() + "/", new SerialWorkQueue<>(64));
		p.setDestinationPortForTesting(peerPort);
		EmbededInfoProtocol info = new EmbededInfoProtocol(p, 1);
		info.addListener(handler);
		p.setInfoProtocol(info);
		p.connect(-1);
		return p;
	}

	@Test
	public void pingIsAnsweredOverUdp() throws Exception
	{
		DirectConnectionManager cm = new DirectConnectionManager("127.0.0.1", ConnectionManager.CONN_TYPE_INET, null, false);
		int unitPort = freeUdpPort();
		int serverPort = freeUdpPort();
		BlockingQueue<InfoPingPacket> pongs = new ArrayBlockingQueue<>(4);

		ConnectionlessProtocol unit = end(cm, unitPort, serverPort, new InfoPacketHandler() {});
		ConnectionlessProtocol server = end(cm, serverPort, unitPort, new InfoPacketHandler() {
			@Override public void ping(InfoPingPacket p) { if(!p.query) pongs.add(p); }
		});
		try
		{
			server.infoProtocol.ping(true);
			InfoPingPacket pong = pongs.poll(10, TimeUnit.SECONDS);
			assertNotNull("no pong within 10 seconds", pong);
			assertFalse(pong.query);
		}
		finally
		{
			unit.dispose();
			server.dispose();
		}
	}
}
