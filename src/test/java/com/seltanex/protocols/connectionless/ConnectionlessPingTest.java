package com.seltanex.protocols.connectionless;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.events.SourceDaemon2;
import com.seltanex.info.InformationDaemon;
import com.seltanex.librarian.Librarian;
import com.seltanex.librarian.LibrarianServer;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoPingPacket;
import com.seltanex.scheduler.SchedulerServer;
import com.seltanex.server.FilesystemBackedLongTermStorage;
import com.seltanex.server.Server;
import com.seltanex.util.FileUtils;
import com.seltanex.util.SerialWorkQueue;
import com.seltanex.util.TestingLongTermStorage;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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

	/**
	 * The sign's Server builds its end of the link from /etc/connectionless/<name>/ (hosts, ports,
	 * keys, options) and wires it to the sign's info daemon, which answers the server end's ping.
	 * The sign's end sends to the port it listens on, so on one host it is pointed at the server
	 * end's port with the testing hook. The sign acks and answers at once from two threads, which
	 * also checks that their packets are signed correctly.
	 */
	@Test
	public void signServerLinkAnswersPing() throws Exception
	{
		DirectConnectionManager cm = new DirectConnectionManager("127.0.0.1", ConnectionManager.CONN_TYPE_INET, null, false);
		int signPort = freeUdpPort();
		int serverPort = freeUdpPort();
		String name = "test-link-" + signPort;
		Path config = new File("/etc/connectionless", name).toPath();
		Files.createDirectories(config);
		Files.write(config.resolve("hosts"), "127.0.0.1\n".getBytes(StandardCharsets.US_ASCII));
		Files.write(config.resolve("ports"), (signPort + "\n").getBytes(StandardCharsets.US_ASCII));
		Files.write(config.resolve("server_key"), "0123456789abcdef".getBytes(StandardCharsets.US_ASCII));
		Files.write(config.resolve("iv"), "fedcba9876543210".getBytes(StandardCharsets.US_ASCII));
		Files.write(config.resolve("signing_key"), "signing key".getBytes(StandardCharsets.US_ASCII));
		Files.write(config.resolve("options"), new byte[0]);
		new File("/etc/solartech/long_term_storage").mkdirs();

		byte[] secret = "network secret".getBytes("UTF-8");
		Constructor<DisplayController> c = DisplayController.class.getDeclaredConstructor();
		c.setAccessible(true);
		DisplayController sign = c.newInstance();
		sign.infoDaemon = new InformationDaemon(cm, secret);
		sign.sourceDaemon = new SourceDaemon2(cm, secret);
		sign.displayDrivers = new DisplayDriver[0];
		sign.schedulerServers = new SchedulerServer[0];
		DisplayController.dc = sign;
		File library = Files.createTempDirectory("hp-library").toFile();
		Server server = new Server(cm, new LibrarianServer(new Librarian(library.getPath()), cm, secret));

		BlockingQueue<InfoPingPacket> pongs = new ArrayBlockingQueue<>(4);
		ConnectionlessProtocol serverEnd = end(cm, serverPort, signPort, new InfoPacketHandler() {
			@Override public void ping(InfoPingPacket p) { if(!p.query) pongs.add(p); }
		});
		try
		{
			server.start();
			long deadline = System.currentTimeMillis() + 10000;
			while(server.connectionlessProtocols.isEmpty() && System.currentTimeMillis() < deadline)
				Thread.sleep(50);
			FileUtils.deleteDirectory(config.toFile()); // read once at start; no other sign should pick it up
			assertFalse("the Server built no connectionless link", server.connectionlessProtocols.isEmpty());
			server.connectionlessProtocols.get(0).setDestinationPortForTesting(serverPort);

			serverEnd.infoProtocol.ping(true);
			InfoPingPacket pong = pongs.poll(10, TimeUnit.SECONDS);
			assertNotNull("no pong from the sign within 10 seconds", pong);
		}
		finally
		{
			FileUtils.deleteDirectory(config.toFile());
			for(ConnectionlessProtocol p : server.connectionlessProtocols) p.dispose();
			// What the Server's teardown of a link removes: its packet numbers and packet directory.
			ConnectionlessProtocol.clearData(new FilesystemBackedLongTermStorage("/etc/solartech/long_term_storage"),
					new String[] {"127.0.0.1"}, new int[] {signPort}, "/trafix/packets/" + name + "/");
			new File("/trafix/packets", name).delete();
			serverEnd.dispose();
			DisplayController.dc = null;
		}
	}
}
